/*
 * Shows a dialog titled with the app name. Its message is about_version filled with the package's
 * versionName.
 */
package com.dalvito.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import com.dalvito.R;

/**
 * The About dialog: the app's name and version.
 */
public class AboutDialog {

    public static void showAboutDialog(Activity activity) {
        // Starts empty, so the dialog still opens, showing an empty version, if the package lookup
        // fails.
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The OK button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(activity.getString(R.string.about_version, version))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
