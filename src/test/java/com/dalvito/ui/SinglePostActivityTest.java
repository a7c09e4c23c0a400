/*
 * Checks the screen that opens one post from a web link: each test starts the stub API, builds
 * SinglePostActivity from an ACTION_VIEW intent carrying the link, and looks for the post fragment
 * it adds.
 */
package com.dalvito.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.dalvito.R;
import com.dalvito.StubApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SinglePostActivityTest {

    @Before
    public void startApi() throws Exception {
        StubApi.start();
    }

    /**
     * Builds and fully sets up the activity, so any finish() called during creation is already
     * visible when this returns.
     */
    private static SinglePostActivity open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(SinglePostActivity.class, view).setup().get();
    }

    @Test
    public void linkShowsItsPostAndUpGoesHome() throws Exception {
        SinglePostActivity single = open("http://www.dalvito.com/news-6-the-new-update-105/");
        StubApi.waitUntil(() -> single.getSupportFragmentManager().findFragmentById(R.id.post_content_fragment) != null);
        PostFragment fragment = (PostFragment) single.getSupportFragmentManager().findFragmentById(R.id.post_content_fragment);
        WebView page = fragment.getView().findViewById(R.id.webview);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h1>News 6: the new Update</h1>"));

        shadowOf(single).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(single).getNextStartedActivity().getComponent().getClassName());
        // Up both starts the home screen and finishes this one, so it does not stay behind it.
        assertTrue(single.isFinishing());
    }

    @Test
    public void linkWithoutAnIdClosesTheActivityAndOneToAnUnknownPostShowsNone() throws Exception {
        // A link without the trailing number the post links carry finishes the activity within
        // setup.
        assertTrue(open("http://www.dalvito.com/forum/").isFinishing());

        SinglePostActivity unknown = open("http://www.dalvito.com/news-0-removed-999/");
        // With no fragment to wait for, this runs for a fixed span instead of waiting on a
        // condition, then requires that none was added.
        StubApi.runFor(1000);
        assertNull(unknown.getSupportFragmentManager().findFragmentById(R.id.post_content_fragment));
    }
}
