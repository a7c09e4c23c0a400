/*
 * Exercises the home screen against the stub server. It covers the first news list, switching
 * sections and the forum entry, paging by scrolling, pull-to-refresh, and state kept over
 * recreation. It also checks the row adapter's date and image handling, the large-screen two-pane
 * layout and both menu actions. Every test starts from a home screen whose first page has arrived:
 * 20 posts plus the loading footer, hence the wait for 21 rows.
 */
package com.dalvito.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvito.R;
import com.dalvito.StubApi;
import com.dalvito.api.DalviToClient;
import com.dalvito.api.model.Post;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private ActivityController<HomeActivity> controller;

    @Before
    public void startHome() throws Exception {
        StubApi.start();
        // setup takes the activity to resumed, and the menu then starts the first load on a real
        // thread.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        waitForPosts(21);
    }

    private ListView menu() {
        return (ListView) controller.get().findViewById(R.id.menu_fragment).findViewById(android.R.id.list);
    }

    private ListView posts() {
        return (ListView) controller.get().findViewById(R.id.post_list_fragment).findViewById(android.R.id.list);
    }

    private void waitForPosts(int rows) throws InterruptedException {
        // Waits for an exact count that includes the footer: 21 means page 1 with more to come,
        // and 23 means all posts with no footer.
        StubApi.waitUntil(() -> posts() != null && posts().getCount() == rows);
    }

    private static long id(ListView list, int position) {
        // The list's items are Post objects, so a position is read back through its id.
        return ((Post) list.getItemAtPosition(position)).id;
    }

    @Test
    public void startListsTheFirstPageOfNews() {
        assertTrue(menu().isItemChecked(0));
        assertEquals("News", ((TextView) menu().getChildAt(0)).getText().toString());
        // 20 posts and the loading footer, newest first
        assertEquals(122, id(posts(), 0));
        TextView title = posts().getChildAt(0).findViewById(R.id.title);
        // On screen, the row shows the &amp; entity from the API as a plain &.
        assertEquals("News 23: tips & tricks for the new Android", title.getText().toString());
        assertEquals(R.id.featured_image, posts().getChildAt(0).findViewById(R.id.featured_image).getId());
    }

    @Test
    public void menuSwitchesSectionAndForumOpensTheBrowser() throws Exception {
        // The second section holds three posts in the stub, the newest being 202.
        menu().performItemClick(menu().getChildAt(1), 1, 1);
        waitForPosts(3);
        assertEquals(202, id(posts(), 0));

        // Position 4 lies past the sections, so it starts a VIEW intent for the forum URL instead
        // of showing a list.
        menu().performItemClick(menu().getChildAt(4), 4, 4);
        Intent forum = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forum.getAction());
        assertEquals(controller.get().getString(R.string.forum_url), forum.getDataString());
    }

    @Test
    public void scrollingAppendsTheNextPageAndPullingDownReloadsTheFirst() throws Exception {
        // Scrolling to the last post of page 1 makes the list load page 2.
        posts().setSelection(19);
        // All 23 posts and no footer
        waitForPosts(23);
        assertEquals(100, id(posts(), 22));

        posts().setSelection(0);
        // The list must be back at the top, or the touch listener will not record the starting
        // point.
        StubApi.waitUntil(() -> posts().getFirstVisiblePosition() == 0);
        long time = SystemClock.uptimeMillis();
        float bottom = posts().getHeight() * 0.6f;
        // Down at y 5 while at the top sets mStartY in HomeActivity's listener.
        posts().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 5, 0));
        posts().dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 50, bottom / 2, 0));
        // Up at 60% of the height: on an 800-pixel list, 480 - 5 = 475 > 200, so a refresh fires.
        posts().dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, 50, bottom, 0));
        // The reload replaces the 23 rows with page 1 and its footer again.
        waitForPosts(21);
    }

    @Test
    public void listKeepsItsPostsAndPageAfterRecreation() throws Exception {
        // No wait follows, so 21 rows right after recreate mean the data was handed back, not
        // fetched again.
        controller.recreate();
        assertEquals(21, posts().getCount());
        assertTrue(menu().isItemChecked(0));

        posts().setSelection(19);
        waitForPosts(23);
        controller.recreate();
        // A single looper pump lets the restored loader deliver its kept result.
        StubApi.waitUntil(() -> true);
        assertEquals(23, posts().getCount());
        // Page 2 also survives the recreation, and the list does not fall back to page 1.
        assertEquals(100, id(posts(), 22));
    }

    @Test
    public void rowReadsItsDateAsUtcAndDropsAPendingImageWhenReused() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Five hours behind UTC. A date read as local time would be five hours off, so only a UTC
        // parse yields "2 hr. ago".
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        try {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+00:00");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            Post withImage = new Post();
            withImage.title = "With image";
            // Two hours ago, written with a literal +00:00 suffix like the API's dates.
            withImage.creationDate = utc.format(new Date(System.currentTimeMillis() - 2 * 3600 * 1000));
            // The nanoTime query gives a URL no earlier test used, so the image has to come from
            // the server.
            withImage.featuredImage = StubApi.images() + "green.png?" + System.nanoTime();
            Post withoutImage = new Post();
            withoutImage.title = "Without image";
            withoutImage.creationDate = withImage.creationDate;

            ListView list = new ListView(controller.get());
            PostsAdapter adapter = new PostsAdapter(controller.get(), list, null);
            adapter.swapData(new Post[] { withImage, withoutImage });
            View reused = adapter.getView(0, null, list);
            assertEquals("2 hr. ago", ((TextView) reused.findViewById(R.id.date)).getText().toString());
            // Reuses the row of the post with an image for the post without one. The final check
            // shows that its pending load was dropped.
            adapter.getView(1, reused, list);
            // A fresh row for the same URL shows when that image has surely arrived.
            View other = adapter.getView(0, null, list);
            StubApi.waitUntil(() -> ((ImageView) other.findViewById(R.id.featured_image)).getDrawable() != null);
            // Picasso delivers loads in batches, 200 ms apart
            StubApi.runFor(1000);
            assertNull(((ImageView) reused.findViewById(R.id.featured_image)).getDrawable());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    @Config(qualifiers = "large")
    public void twoPaneShowsTheFirstPostBesideTheList() throws Exception {
        // On a large screen the side pane fills without any tap.
        StubApi.waitUntil(() -> controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.post_content_fragment) instanceof PostFragment);
        PostFragment shown = (PostFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.post_content_fragment);
        // The pane shows the newest post, 122, and its row stays checked.
        assertEquals(122, ((Post) shown.getArguments().getParcelable(PostFragment.EXTRA_POST)).id);
        assertTrue(posts().isItemChecked(0));
    }

    @Test
    public void searchActionSearchesTheCurrentSection() {
        shadowOf(controller.get()).clickMenuItem(R.id.menu_search);
        Intent search = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // At start, the shown section is news.
        assertEquals(DalviToClient.FEED_NEWS, search.getStringExtra(SearchActivity.EXTRA_SEARCH_CATEGORY));
    }

    @Test
    public void aboutShowsTheAppNameAndVersion() {
        shadowOf(controller.get()).clickMenuItem(R.id.menu_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals("DalviTo", shadowOf(about).getTitle().toString());
        // The message is about_version filled with the test build's versionName.
        assertEquals("Version 1.0", shadowOf(about).getMessage().toString());
    }
}
