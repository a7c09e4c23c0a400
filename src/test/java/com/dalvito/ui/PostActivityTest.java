/*
 * Drives the post pager end to end under Robolectric. Setup opens the home screen, taps the first
 * News row and builds PostActivity from the intent that tap started, so every test begins on page
 * 0 of a live pager. The tests then read the HTML each page's WebView was given, swipe between
 * pages, press the Up and share items, and call the page's JavaScript bridge directly to open the
 * gallery.
 */
package com.dalvito.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalvito.R;
import com.dalvito.StubApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PostActivityTest {

    /**
     * Rebuilt before every test, so no test sees pages swiped or menus pressed by another.
     */
    private PostActivity post;

    /** Taps the first row of the News list, which opens the post pager. */
    @Before
    public void openFirstPost() throws Exception {
        StubApi.start();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView posts = StubApi.waitForPostList(home);
        posts.performItemClick(posts.getChildAt(0), 0, 0);
        // getNextStartedActivity takes the intent the tap passed to startActivity without
        // launching anything, so PostActivity is built by hand from that same intent to receive
        // its extras.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), intent.getComponent().getClassName());
        post = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
    }

    /**
     * Finds the page fragment by the tag FragmentPagerAdapter gives it, android:switcher: plus the
     * pager id and position. This only works while the pager's adapter keeps those default names
     * and the page has been created; otherwise the lookup gives null and the cast or getView
     * fails.
     */
    private WebView page(int position) {
        PostFragment fragment = (PostFragment) post.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.posts_pages + ":" + position);
        return fragment.getView().findViewById(R.id.webview);
    }

    @Test
    public void pageShowsThePostInTheTemplateAndSwipingShowsTheNext() {
        ViewPager pages = (ViewPager) post.findViewById(R.id.posts_pages);
        assertEquals(0, pages.getCurrentItem());
        // The shadow keeps the last loadDataWithBaseURL call, so this reads the whole HTML page
        // built from the template for the first post.
        String html = shadowOf(page(0)).getLastLoadDataWithBaseURL().data;
        // The title is HTML-escaped here (&amp;), while the share intent below carries the raw &
        // of the same title.
        assertTrue(html.contains("<h1>News 23: tips &amp; tricks for the new Android</h1>"));
        assertTrue(html.contains("Alice Martin - May 23, 2013"));
        assertTrue(html.contains("/images/blue.png"));
        assertTrue(html.contains("href=\"http://www.dalvito.com/news-2-the-new-tablet-101/\""));
        assertFalse(html.contains("<br style=\"clear: both\" />"));

        pages.setCurrentItem(1);
        assertTrue(shadowOf(page(1)).getLastLoadDataWithBaseURL().data.contains("<h1>News 22: the new Laptop</h1>"));
        assertTrue(shadowOf(page(0)).wasOnPauseCalled());

        // Swiping back resumes the page that was paused when it left the screen
        ReflectionHelpers.setField(shadowOf(page(0)), "onResumeCalled", false);
        pages.setCurrentItem(0);
        assertTrue(shadowOf(page(0)).wasOnResumeCalled());
    }

    @Test
    public void upGoesToTheListScreen() {
        shadowOf(post).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(post).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
    }

    @Test
    public void shareSendsTheTitleAndUrlThroughAChooser() {
        shadowOf(post).clickMenuItem(R.id.menu_share);
        Intent chooser = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Intent.createChooser wraps the real ACTION_SEND intent in EXTRA_INTENT, so the shared
        // subject and text are read from there.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("News 23: tips & tricks for the new Android", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("News 23: tips & tricks for the new Android\n"
                + "http://www.dalvito.com/news-23-tips-tricks-for-the-new-android-122/", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tappedImageOpensTheGalleryAtIt() throws Exception {
        // What the template's script does when the second image of the content is tapped
        String images = StubApi.images();
        String[] gallery = { images + "red.png", images + "green.png", images + "blue.png" };
        // Fetches the object the page registered with addJavascriptInterface under the name WebApp
        // and calls it as the page script would, with index 1 selecting green.png of the three.
        PostFragment.WebAppInterface webApp = (PostFragment.WebAppInterface) shadowOf(page(0)).getJavascriptInterface("WebApp");
        webApp.showImage(gallery, 1);

        Intent intent = shadowOf(post).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        GalleryActivity galleryActivity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        ViewPager pages = (ViewPager) galleryActivity.findViewById(R.id.gallery_pages);
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());
        // With the default offscreen limit of one and item 1 current, all three gallery pages are
        // attached; the wait covers the first image loading, and the last child must have its
        // image as well.
        StubApi.waitUntil(() -> ((ImageView) pages.getChildAt(0)).getDrawable() != null);
        assertNotNull(((ImageView) pages.getChildAt(pages.getChildCount() - 1)).getDrawable());
    }
}
