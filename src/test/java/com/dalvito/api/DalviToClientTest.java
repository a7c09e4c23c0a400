/*
 * Checks the client against the stub server's fixed data. It covers paging of the news section,
 * the field mapping of a post including the optional fields, search scoping, and loaders that
 * deliver null when a call fails. The expected ids and counts are what the stub serves: 23 news
 * posts, numbered from 122 at the newest down to 100.
 */
package com.dalvito.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvito.StubApi;
import com.dalvito.api.model.Post;
import com.dalvito.api.model.PostsResponse;
import com.dalvito.ui.loaders.PostLoader;
import com.dalvito.ui.loaders.PostsLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DalviToClientTest {

    @Before
    public void startApi() throws Exception {
        // Runs before every test, but only the first call starts the server.
        StubApi.start();
    }

    @Test
    public void pagesOfASectionAndOnePost() throws Exception {
        PostsResponse first = DalviToClient.getPosts(DalviToClient.FEED_NEWS, 1);
        assertEquals(23, first.found);
        assertEquals(20, first.posts.length);
        Post newest = first.posts[0];
        assertEquals(122, newest.id);
        // The title is kept exactly as sent, HTML entity included. The client unescapes nothing.
        assertEquals("News 23: tips &amp; tricks for the new Android", newest.title);
        assertEquals("http://www.dalvito.com/news-23-tips-tricks-for-the-new-android-122/", newest.url);
        assertEquals("2013-05-23T10:02:00+00:00", newest.creationDate);
        assertEquals("2013-05-23T11:02:00+00:00", newest.lastModified);
        assertEquals("Alice Martin", newest.author.name);
        assertTrue(newest.featuredImage.endsWith("/images/blue.png"));
        // Content keeps the image tags that point at the stub server.
        assertTrue(newest.content.contains("<img src=\"http://127.0.0.1:"));

        PostsResponse second = DalviToClient.getPosts(DalviToClient.FEED_NEWS, 2);
        // 23 found and 20 on page 1, so page 2 holds 3 and ends with the oldest post, 100.
        assertEquals(3, second.posts.length);
        assertEquals(100, second.posts[2].id);

        Post post = DalviToClient.getPost(105);
        assertEquals("News 6: the new Update", post.title);
        assertEquals("Bob Durand", post.author.name);
        // This post has no featured image, so optString's empty string passes through unchanged.
        assertEquals("", post.featuredImage);
    }

    @Test
    public void searchMatchesTitleOrContentInTheSection() throws Exception {
        PostsResponse found = DalviToClient.searchPosts(DalviToClient.FEED_NEWS, "tablet", 1);
        assertEquals(3, found.found);
        // 122 holds the word only in its content
        assertEquals(122, found.posts[0].id);
        assertEquals(113, found.posts[1].id);
        // The same word in another section finds nothing, so the category filters the search.
        assertEquals(0, DalviToClient.searchPosts(DalviToClient.FEED_TESTS, "tablet", 1).found);
    }

    @Test
    public void failedCallsMakeTheLoadersDeliverNull() throws Exception {
        // An unknown id makes getPost throw, and the loader logs the failure and returns null.
        assertNull(new PostLoader(RuntimeEnvironment.getApplication(), 999).loadInBackground());

        String api = System.getProperty("dalvito.api");
        // Points the client at an address where the request fails. The finally block restores the
        // stub URL, because later tests read the same property.
        System.setProperty("dalvito.api", "http://127.0.0.1:9");
        try {
            assertNull(new PostsLoader(RuntimeEnvironment.getApplication(), DalviToClient.FEED_NEWS, 1).loadInBackground());
        } finally {
            System.setProperty("dalvito.api", api);
        }
    }
}
