/*
 * Launches HomeActivity under Robolectric with a launcher intent, then waits for the stub server's
 * first page and for the images. It prints the menu entries, marking the checked one, and each
 * post row's date and title. It then draws the whole window into a bitmap and writes it as a PNG
 * to inspect by eye. It asserts nothing.
 */
package com.dalvito;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvito.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its launcher would, against the stub API server, prints what the start
 * screen shows and saves a screenshot to target/start.png. Not part of the default test run:
 * mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Has to run before the activity is built, because the first load reads dalvito.api.
        StubApi.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.dalvito", HomeActivity.class.getName());
        // setup drives the activity through create, start and resume, so the menu fragment is in
        // place when this returns.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        ListView menu = (ListView) home.findViewById(R.id.menu_fragment).findViewById(android.R.id.list);
        ListView posts = StubApi.waitForPostList(home);
        // Lets the featured images arrive
        StubApi.runFor(1500);

        System.out.println("Menu:");
        for (int i = 0; i < menu.getChildCount(); i++) {
            System.out.println("  " + ((TextView) menu.getChildAt(i)).getText()
                    + (menu.isItemChecked(i) ? "  (selected)" : ""));
        }
        System.out.println("Posts:");
        for (int i = 0; i < posts.getChildCount(); i++) {
            TextView date = posts.getChildAt(i).findViewById(R.id.date);
            TextView title = posts.getChildAt(i).findViewById(R.id.title);
            // A row without a title view is the loading footer after the posts.
            System.out.println("  " + (title != null ? date.getText() + "  " + title.getText() : "(loading more)"));
        }

        View screen = home.getWindow().getDecorView();
        // The window was laid out by setup, so its size is the emulated screen's. Native graphics
        // mode makes draw render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
