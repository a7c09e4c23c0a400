/*
 * Exercises the News search screen: setup opens SearchActivity for the News feed, and each test
 * submits a query through the action bar's search view, waits for the list to fill from the stub
 * API, then checks rows, notices, paging or the two-pane layout. The controller is kept so tests
 * can recreate the activity as a rotation does, after which recreated() must run because the old
 * activity and its list are gone.
 */
package com.dalvito.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.dalvito.R;
import com.dalvito.StubApi;
import com.dalvito.api.DalviToClient;
import com.dalvito.api.model.Post;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Held across recreate() calls; get() then returns the new activity instance.
     */
    private ActivityController<SearchActivity> controller;
    private SearchActivity search;
    private ListView results;

    /** Opens the search of the News section, as the home screen's Search action does. */
    @Before
    public void openSearch() throws Exception {
        StubApi.start();
        Intent intent = new Intent().putExtra(SearchActivity.EXTRA_SEARCH_CATEGORY, DalviToClient.FEED_NEWS);
        controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        recreated();
    }

    /**
     * Refreshes both fields from the controller; a list read from the destroyed activity would no
     * longer change.
     */
    private void recreated() {
        search = controller.get();
        results = (ListView) search.findViewById(android.R.id.list);
    }

    /**
     * Depth-first search of the view tree that returns the first SearchView met, or null; the loop
     * condition also ends at once on views that are not ViewGroups.
     */
    private static SearchView findSearchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = findSearchView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void submit(String query) throws InterruptedException {
        // The search view sits in the action bar, which may not be built when setup returns, so
        // this waits until it can be found.
        StubApi.waitUntil(() -> findSearchView(search.getWindow().getDecorView()) != null);
        // Passing true submits the query, as pressing the search key would.
        findSearchView(search.getWindow().getDecorView()).setQuery(query, true);
    }

    private String notice() {
        return ((TextView) search.findViewById(R.id.notice_text)).getText().toString();
    }

    @Test
    public void queryListsTheMatchesAndAResultOpensItsPost() throws Exception {
        submit("tablet");
        StubApi.waitUntil(() -> results.getCount() == 3);
        assertEquals(113, ((Post) results.getItemAtPosition(1)).id);

        // Clicks the second result, id 113; the post screen must get position 1, with -1 as the
        // default so a missing extra fails.
        results.performItemClick(results.getChildAt(1), 1, 1);
        Intent post = shadowOf(search).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(1, post.getIntExtra(PostActivity.EXTRA_POSITION, -1));
    }

    @Test
    public void scrollingNearTheEndAppendsTheNextPageOfResults() throws Exception {
        submit("the new");
        // 20 results and the loading footer
        StubApi.waitUntil(() -> results.getCount() == 21);
        // Selecting row 19, the last result, brings the end of the list into view, which asks for
        // the next page.
        results.setSelection(19);
        StubApi.waitUntil(() -> results.getCount() == 23);
        // Twenty-three rows whose last is a Post mean three results were added and the footer no
        // longer trails the list; the cast would fail on a footer row.
        assertEquals(100, ((Post) results.getItemAtPosition(22)).id);
    }

    @Test
    public void resultsArriveAfterARotationAndKeepTheirAddedPage() throws Exception {
        submit("the new");
        // Recreated before the first results are awaited, so those results must reach the new
        // activity.
        controller.recreate();
        recreated();
        StubApi.waitUntil(() -> results.getCount() == 21);
        results.setSelection(19);
        StubApi.waitUntil(() -> results.getCount() == 23);
        controller.recreate();
        recreated();
        // Waits on a condition that is already true, then requires all 23 rows, so the added page
        // must survive the second recreation rather than the list falling back to 21.
        StubApi.waitUntil(() -> true);
        assertEquals(23, results.getCount());
    }

    @Test
    public void upGoesToTheHomeScreen() {
        shadowOf(search).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noticesForNoQueryAndForNoMatch() throws Exception {
        // Before any query the notice shows the search_notice string; an unmatched query replaces
        // it with a message naming the section opened in setup.
        assertEquals(search.getString(R.string.search_notice), notice());
        submit("nothing-like-this");
        StubApi.waitUntil(() -> notice().equals("Nothing found in News"));
    }

    @Test
    @Config(qualifiers = "large")
    public void twoPaneShowsTheFirstResultBesideTheList() throws Exception {
        submit("tablet");
        StubApi.waitUntil(() -> search.getSupportFragmentManager()
                .findFragmentById(R.id.post_content_fragment) instanceof PostFragment);
        PostFragment shown = (PostFragment) search.getSupportFragmentManager().findFragmentById(R.id.post_content_fragment);
        // Post 122 is the first of the three results for tablet, and row 0 is checked to mark it
        // as the one shown.
        assertEquals(122, ((Post) shown.getArguments().getParcelable(PostFragment.EXTRA_POST)).id);
        assertTrue(results.isItemChecked(0));
    }
}
