/*
 * Runs a paged post search for one category. A submitted query restarts loader 0 with a reload
 * flag, and the callbacks fetch page mPage + 1. Each finished page replaces or extends the shared
 * mPosts array that feeds the list adapter. Scrolling near the end restarts the same loader
 * without the flag while fewer posts are held than the reported total. With a detail container, a
 * click fills a fragment in that pane and a fresh result selects its first post. Otherwise the
 * array and position go to another activity. All of this state is saved to the Bundle and restored
 * in onCreate.
 */
package com.dalvito.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.dalvito.R;
import com.dalvito.api.DalviToClient;
import com.dalvito.api.model.Post;
import com.dalvito.api.model.PostsResponse;
import com.dalvito.ui.loaders.SearchPostsLoader;
import com.dalvito.utils.Logger;

/**
 * An activity that searches posts and lists the results, with a post detail pane on large screens.
 */
public class SearchActivity extends SherlockFragmentActivity
        implements AdapterView.OnItemClickListener,
                   SearchView.OnQueryTextListener {

    /**
     * Intent extra holding the category passed to the loader and used to pick the search hint and
     * the nothing-found label; it is read only when there is no saved state.
     */
    public static final String EXTRA_SEARCH_CATEGORY = "com.dalvito.extra.SEARCH_CATEGORY";

    /**
     * Variables for state management
     */
    private static final String STATE_SEARCH_CATEGORY = "search_category";
    /**
     * Keys for the values written in onSaveInstanceState and read back in onCreate, one per field
     * below.
     */
    private static final String STATE_POSTS = "posts";
    private static final String STATE_TOTAL_POSTS = "total_posts";
    private static final String STATE_PAGE = "page";
    private static final String STATE_SEARCH_QUERY = "search_query";
    private static final String STATE_ACTIVATE_ON_ITEM_CLICK = "activate_on_item_click";
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * Results of every page merged so far for the current query; null before any result, after a
     * failed load and after a new submission.
     */
    private Post[] mPosts;
    private String mSearchCategory;
    /**
     * Total hit count from the last response; -1 means unknown, which stops paging in both the
     * scroll listener and hasMoreItems.
     */
    private long mTotalPosts;
    /**
     * Number of the last page merged into mPosts; 0 means none, so the next request asks for page
     * 1.
     */
    private long mPage;
    private String mSearchQuery;
    private boolean mTwoPane;
    /**
     * Used to run the first-post selection after onLoadFinished has returned.
     */
    private Handler mHandler;
    private ListView mListView;
    private PostsAdapter mAdapter;
    private SearchView mSearchView;
    private View mNoticeLoader;
    private TextView mNoticeText;
    private PostsLoaderCallbacks mPostsLoaderCallbacks;

    /**
     * Holds the flag only when setActivateOnItemClick runs before the list exists; otherwise the
     * flag goes straight to the list's choice mode.
     */
    private boolean mActivateOnItemClick;
    /**
     * Checked list position, or INVALID_POSITION when nothing is selected; the automatic selection
     * of the first post runs only while it is invalid.
     */
    private int mActivatedPosition;

    /**
     * The starting values mean no known total, no page loaded and no selection; onCreate
     * overwrites them from a saved Bundle.
     */
    public SearchActivity() {
        mHandler = new Handler();
        mPostsLoaderCallbacks = new PostsLoaderCallbacks();
        mTotalPosts = -1;
        mPage = 0;
        mActivateOnItemClick = false;
        mActivatedPosition = ListView.INVALID_POSITION;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        if (findViewById(R.id.post_content_fragment) != null) {
            // If the detail container view is present, the activity is in two-pane mode.
            mTwoPane = true;
        } else {
            mTwoPane = false;
        }

        mListView = (ListView) findViewById(android.R.id.list);
        mNoticeLoader = findViewById(R.id.notice_loader);
        mNoticeText = (TextView) findViewById(R.id.notice_text);

        // Saved state wins over the intent, so a recreated activity keeps its query and results
        // instead of starting again from the extra.
        if (savedInstanceState != null) {
            mSearchCategory = savedInstanceState.getString(STATE_SEARCH_CATEGORY);
            // The restored array is copied element by element into a Post array rather than cast;
            // an empty saved array leaves mPosts null.
            Parcelable[] tmp = savedInstanceState.getParcelableArray(STATE_POSTS);
            if (tmp != null && tmp.length > 0) {
                mPosts = new Post[tmp.length];
                System.arraycopy(tmp, 0, mPosts, 0, tmp.length);
            }
            mTotalPosts = savedInstanceState.getLong(STATE_TOTAL_POSTS);
            mPage = savedInstanceState.getLong(STATE_PAGE);
            mSearchQuery = savedInstanceState.getString(STATE_SEARCH_QUERY);
            if (savedInstanceState.containsKey(STATE_ACTIVATE_ON_ITEM_CLICK)) {
                mActivateOnItemClick = savedInstanceState.getBoolean(STATE_ACTIVATE_ON_ITEM_CLICK);
            }
        }
        else if (getIntent() != null && getIntent().hasExtra(EXTRA_SEARCH_CATEGORY)) {
            mSearchCategory = getIntent().getStringExtra(EXTRA_SEARCH_CATEGORY);
            // Activation mode is switched on only for a fresh start in two-pane mode; a recreation
            // uses the saved flag instead.
            if (mTwoPane) {
                mActivateOnItemClick = true;
            }
        }

        setActivateOnItemClick(mActivateOnItemClick);

        mListView.setOnItemClickListener(this);
        // Same test as the scroll listener: a total of 45 with 20 posts held gives true, while a
        // total of -1 or no posts gives false.
        mAdapter = new PostsAdapter(this, mListView, new PostsAdapter.InfiniteScrollListener() {
            @Override
            public boolean hasMoreItems() {
                return (mTotalPosts != -1
                        && mPosts != null
                        && mPosts.length < mTotalPosts);
            }
        });
        mListView.setAdapter(mAdapter);

        // Restored results are shown at once, without a new request.
        if (mPosts != null) {
            mAdapter.swapData(mPosts);
        }
        mListView.setEmptyView(findViewById(android.R.id.empty));

        // A loader kept through a recreation reports to this instance's callbacks
        if (getSupportLoaderManager().getLoader(0) != null) {
            getSupportLoaderManager().initLoader(0, null, mPostsLoaderCallbacks);
        }

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last visible row is within two of the end: with 20 rows, first
                // visible 12 and 6 visible, 12 + 6 + 2 = 20 starts a load.
                if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount + 2) >= totalItemCount) {
                    // We are at the end of the list, let's get a new page and organize it
                    if (mTotalPosts != -1 && mPosts != null && mPosts.length < mTotalPosts) {
                        // We have more items to fetch
                        Bundle args = new Bundle();
                        // Without the RELOAD flag onCreateLoader keeps mPage and asks for the next
                        // page; the query is passed because the callbacks read it from the
                        // arguments.
                        args.putString(PostsLoaderCallbacks.SEARCH_QUERY, mSearchQuery);
                        getSupportLoaderManager().restartLoader(0, args, mPostsLoaderCallbacks);
                    }
                }
            }
        });

        // No query shows the prompt, and a query with no restored posts shows the nothing-found
        // text; otherwise the list and its empty view decide what is seen.
        if (TextUtils.isEmpty(mSearchQuery)) {
            showSearchNotice();
        } else if (mPosts == null || mPosts.length == 0) {
            showNothingFound();
        }

        // The selection is restored only in two-pane mode, after the adapter already has its data.
        if (mTwoPane && savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }

        Logger.notify(SearchActivity.class.getSimpleName(), "onCreate: searchQuery=" + mSearchQuery);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.notify(SearchActivity.class.getSimpleName(), "onSaveInstanceState: searchQuery=" + mSearchQuery);
        if (outState != null) {
            outState.putString(STATE_SEARCH_CATEGORY, mSearchCategory);
            // mPosts may be null here; onCreate then leaves it null.
            outState.putParcelableArray(STATE_POSTS, mPosts);
            outState.putLong(STATE_TOTAL_POSTS, mTotalPosts);
            outState.putLong(STATE_PAGE, mPage);
            outState.putString(STATE_SEARCH_QUERY, mSearchQuery);
            outState.putBoolean(STATE_ACTIVATE_ON_ITEM_CLICK, mActivateOnItemClick);
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final boolean ret = super.onCreateOptionsMenu(menu);

        // The search view is added expanded and non-iconified, so the query field is open as soon
        // as the menu is built.
        MenuItem menuItem = menu.add(R.string.menu_search);
        mSearchView = new SearchView(this);
        mSearchView.setIconified(false);
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnQueryTextListener(this);
        menuItem.setIcon(R.drawable.ic_action_search);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setActionView(mSearchView);
        menuItem.expandActionView();

        // Puts the restored query back into the new search view without submitting it (second
        // argument false), so no new search starts.
        if (!TextUtils.isEmpty(mSearchQuery)) {
            CharSequence currentQuery = mSearchView.getQuery();
            if (currentQuery == null || currentQuery.length() == 0 || !mSearchQuery.equals(currentQuery)) {
                mSearchView.setQuery(mSearchQuery, false);
            }
        }

        // Categories other than these three keep the search view's default hint.
        if (DalviToClient.FEED_VIDEOS.equals(mSearchCategory)) {
            mSearchView.setQueryHint(getString(R.string.search_in_videos));
        } else if (DalviToClient.FEED_DOSSIERS.equals(mSearchCategory)) {
            mSearchView.setQueryHint(getString(R.string.search_in_dossiers));
        } else if (DalviToClient.FEED_NEWS.equals(mSearchCategory)) {
            mSearchView.setQueryHint(getString(R.string.search_in_news));
        }

        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpTo(this, new Intent(this, HomeActivity.class));
                overridePendingTransition(R.anim.activity_close_enter, R.anim.search_activity_close_exit);
                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onBackPressed() {
        // The custom close animation is applied only in single-pane mode.
        super.onBackPressed();
        if (!mTwoPane) {
            overridePendingTransition(R.anim.activity_close_enter, R.anim.search_activity_close_exit);
        }
    }

    /**
     * Called when a post of the result list is clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            setActivatedPosition(position);
            
            Bundle arguments = new Bundle();
            // The clicked position indexes mPosts directly, as the adapter is fed that same array.
            arguments.putParcelable(PostFragment.EXTRA_POST, mPosts[position]);
            PostFragment fragment = new PostFragment();
            fragment.setArguments(arguments);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // No back-stack entry, so Back leaves the activity instead of stepping through earlier
            // posts.
            fragmentTransaction.disallowAddToBackStack();
            fragmentTransaction.replace(R.id.post_content_fragment, fragment);
            fragmentTransaction.commit();

        } else {
            // In single-pane mode, simply start the detail activity
            // for the selected item.
            Intent detailIntent = new Intent(this, PostActivity.class);
            // The whole result array goes along with the position.
            detailIntent.putExtra(PostActivity.EXTRA_POSTS, mPosts);
            detailIntent.putExtra(PostActivity.EXTRA_POSITION, position);
            startActivity(detailIntent);
            overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        mSearchQuery = query;

        // Destroying loader 0 first drops a request still running for the previous query, so its
        // result cannot reach onLoadFinished.
        getSupportLoaderManager().destroyLoader(0);

        // The old results are cleared from both the field and the adapter before the new search.
        mPosts = null;
        mAdapter.swapData(null);

        // The detail pane and selection are cleared so the first post of the new result can be
        // selected automatically.
        if (mTwoPane) {
            Fragment postContent = getSupportFragmentManager().findFragmentById(R.id.post_content_fragment);
            if (postContent != null) {
                getSupportFragmentManager().beginTransaction()
                                           .disallowAddToBackStack()
                                           .remove(postContent)
                                           .commit();
            }
            setActivatedPosition(ListView.INVALID_POSITION);
        }

        if (!TextUtils.isEmpty(query)) {
            // Restart the loader
            Bundle args = new Bundle();
            // RELOAD makes onCreateLoader reset mPage to 0, so page 1 is requested.
            args.putBoolean(PostsLoaderCallbacks.RELOAD, true);
            args.putString(PostsLoaderCallbacks.SEARCH_QUERY, mSearchQuery);
            getSupportLoaderManager().restartLoader(0, args, mPostsLoaderCallbacks);

            // Hide the soft keyboard
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);

        } else {
            // Don't even try to get posts
            showSearchNotice();
        }

        // Returning true marks the submission as handled here.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Nothing happens while typing; a search starts only on submit.
        return false;
    }

    private void showLoading() {
        mNoticeLoader.setVisibility(View.VISIBLE);
        mNoticeText.setText(R.string.search_looking_up);
    }

    /**
     * An unknown or null category returns early and leaves the notice text unchanged, but the
     * spinner is hidden in every case; for the videos category the text is formatted with the
     * videos feed label.
     */
    private void showNothingFound() {
        int refID;
        mNoticeLoader.setVisibility(View.GONE);
        if (DalviToClient.FEED_VIDEOS.equals(mSearchCategory)) {
            refID = R.string.menu_feed_videos;
        } else if (DalviToClient.FEED_DOSSIERS.equals(mSearchCategory)) {
            refID = R.string.menu_feed_dossiers;
        } else if (DalviToClient.FEED_NEWS.equals(mSearchCategory)) {
            refID = R.string.menu_feed_news;
        } else {
            return;
        }
        mNoticeText.setText(getResources().getString(R.string.search_nothing_found, getResources().getString(refID)));
    }

    private void showSearchNotice() {
        mNoticeLoader.setVisibility(View.GONE);
        mNoticeText.setText(R.string.search_notice);
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // Once the list exists the mode is applied to it directly and the field is left unchanged;
        // before that the value is only stored.
        if (mListView != null) {
            mListView.setChoiceMode(activateOnItemClick
                    ? ListView.CHOICE_MODE_SINGLE
                    : ListView.CHOICE_MODE_NONE);
        } else {
            mActivateOnItemClick = activateOnItemClick;
        }
    }

    /**
     * Checks the given row, or with INVALID_POSITION unchecks the previously activated one, then
     * records the position; mListView must already be set.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            mListView.setItemChecked(mActivatedPosition, false);
        } else {
            mListView.setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    /**
     * Loader callbacks for id 0 that read and write the activity's fields: onCreateLoader shows
     * the spinner and builds a loader for page mPage + 1, reset to page 1 when RELOAD is present;
     * onLoadFinished merges the page into mPosts and updates mPage and the total; onLoaderReset
     * empties the adapter. The arguments must carry SEARCH_QUERY.
     */
    private class PostsLoaderCallbacks implements LoaderManager.LoaderCallbacks<PostsResponse> {
        public static final String RELOAD       = "reload";
        public static final String SEARCH_QUERY = "search_query";
        @Override
        public Loader<PostsResponse> onCreateLoader(int id, Bundle args) {
            showLoading();
            if (args != null && args.containsKey(RELOAD)) {
                mPage = 0;
            }
            // The query comes from the arguments rather than the field, so each loader keeps the
            // query it was started with.
            String searchQuery = args.getString(SEARCH_QUERY);
            // After page 2 is merged mPage is 2, so a scroll asks for page 3; a submission sets
            // mPage to 0 and asks for page 1.
            return new SearchPostsLoader(SearchActivity.this, mSearchCategory, searchQuery, (mPage + 1));
        }
        @Override
        public void onLoadFinished(Loader<PostsResponse> loader, PostsResponse postsResponse) {
            // The page number is taken from the loader that produced the result, which is what
            // lets a redelivered page be recognised against mPage.
            long page = ((SearchPostsLoader) loader).getCurrentPage();

            if (postsResponse == null) {
                // A failed load resets total, posts and page, so paging stops and the next request
                // starts from page 1.
                mTotalPosts = -1;
                mPosts = null;
                mPage = 0;
            } else {
                mTotalPosts = postsResponse.found;
                // Page 1 replaces the list, including with a null or empty array. Later pages are
                // appended, and an empty later page leaves the list as it was. A page already held,
                // as the retained loader delivers it again after a recreation, is not appended twice.
                if (page == 1) {
                    mPosts = postsResponse.posts;
                } else {
                    // With mPage 2 and 20 posts, page 3 with 10 posts gives a 30-element array;
                    // page 2 arriving again is skipped.
                    if (page > mPage && postsResponse.posts != null && postsResponse.posts.length > 0) {
                        if (mPosts == null) {
                            mPosts = postsResponse.posts;
                        } else {
                            Post[] tmp = new Post[mPosts.length + postsResponse.posts.length];
                            System.arraycopy(mPosts, 0, tmp, 0, mPosts.length);
                            System.arraycopy(postsResponse.posts, 0, tmp, mPosts.length, postsResponse.posts.length);
                            mPosts = tmp;
                        }
                    }
                }
                mPage = page;
            }

            mAdapter.swapData(mPosts);

            // No list at all always shows the nothing-found text; an empty list shows it only when
            // a query is set.
            if (mPosts == null || (mPosts.length == 0 && !TextUtils.isEmpty(mSearchQuery))) {
                showNothingFound();
            } else {
                if (mTwoPane) {
                    // Select the first post of a fresh result list in the detail pane
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The state is checked again inside the runnable because it may change
                            // before it runs, for example when the user selects a post first.
                            if (mTwoPane
                                    && mPage == 1
                                    && mPosts != null && mPosts.length > 0
                                    && mActivatedPosition == ListView.INVALID_POSITION) {
                                mListView.setSelection(0);
                                setActivatedPosition(0);
                                // The view argument is null; onItemClick does not read it.
                                onItemClick(mListView, null, 0, 0);
                            }
                        }
                    });
                }
            }
        }
        @Override
        public void onLoaderReset(Loader<PostsResponse> loader) {
            // Only the adapter is emptied; mPosts keeps its contents.
            mAdapter.swapData(null);
        }
    }
}
