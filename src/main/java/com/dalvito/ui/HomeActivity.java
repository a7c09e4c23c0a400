/*
 * Coordinates the home screen. A menu fragment picks a section, a post list fragment shows it, and
 * a post opens either in a side pane or in PostActivity. The class implements both fragments'
 * callbacks, so they report clicks, selections and refresh state here and this class decides what
 * to show. mTwoPane is fixed at creation from the layout. The class also owns the pull-to-refresh
 * gesture and the title-bar spinner that follows the shown section's loads.
 */
package com.dalvito.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.dalvito.R;
import com.dalvito.api.model.Post;

/**
 * The start screen: the section menu beside the posts of the chosen section, with a post detail
 * pane on large screens.
 */
public class HomeActivity extends SherlockFragmentActivity
        implements MenuFragment.Callbacks, PostListFragment.Callbacks {

    private boolean mTwoPane;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView. The spinner is then hidden until
        // a load reports progress through onRefreshing.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_home);
        setSupportProgressBarIndeterminateVisibility(false);

        // If the detail container view is present, the activity is in two-pane mode.
        mTwoPane = findViewById(R.id.post_content_fragment) != null;

        // The fragment manager restores the fragments after a recreation.
        if (savedInstanceState == null) {
            // Only the menu is added here. The post list is put in place by onMenuItemClicked.
            getSupportFragmentManager().beginTransaction()
                                       .add(R.id.menu_fragment, new MenuFragment())
                                       .commit();
        }
    }

    /**
     * Returns null until a section has been chosen, which is why onRefreshing and the search
     * action check for null.
     */
    private PostListFragment getPostList() {
        return (PostListFragment) getSupportFragmentManager().findFragmentById(R.id.post_list_fragment);
    }

    @Override
    public void onMenuItemClicked(int position) {
        // Positions below SECTIONS.length map to sections in order, so position 1 shows the second
        // section. Any later position is the forum entry, which the tests reach at position 4.
        if (position < MenuFragment.SECTIONS.length) {
            PostListFragment fragment = PostListFragment.createInstance(MenuFragment.SECTIONS[position], mTwoPane);
            // In two-pane mode the list keeps the tapped row checked, matching the post in the
            // side pane.
            fragment.setActivateOnItemClick(mTwoPane);
            getSupportFragmentManager().beginTransaction()
                                       .replace(R.id.post_list_fragment, fragment)
                                       .commit();
        } else {
            // The forum has no section: it opens in the browser
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.forum_url))));
        }
    }

    @Override
    public void onItemSelected(Post[] posts, int position) {
        if (mTwoPane) {
            Bundle arguments = new Bundle();
            // The side pane gets only the tapped post. The single-pane path hands over the whole
            // array and the position, which Post's Parcelable support allows.
            arguments.putParcelable(PostFragment.EXTRA_POST, posts[position]);
            PostFragment fragment = new PostFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                                       .replace(R.id.post_content_fragment, fragment)
                                       .commit();
        } else {
            Intent detailIntent = new Intent(this, PostActivity.class);
            detailIntent.putExtra(PostActivity.EXTRA_POSTS, posts);
            detailIntent.putExtra(PostActivity.EXTRA_POSITION, position);
            startActivity(detailIntent);
            overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    }

    @Override
    public void addRefreshableView(View view) {
        // Every registered list shares this one listener, and with it the mStartY value.
        view.setOnTouchListener(mPullToRefresh);
    }

    @Override
    public void removeRefreshableView(View view) {
        view.setOnTouchListener(null);
    }

    @Override
    public void onRefreshing(String feedId, boolean refreshing) {
        PostListFragment postList = getPostList();
        // The spinner follows only the section now shown, so a load finishing for a replaced list
        // does not toggle it. While there is no list yet, any section counts.
        if (postList == null || TextUtils.equals(feedId, postList.getFeedId())) {
            setSupportProgressBarIndeterminateVisibility(refreshing);
        }
    }

    /**
     * A list pulled down by a quarter of its height, from its top, reloads its section.
     */
    private final View.OnTouchListener mPullToRefresh = new View.OnTouchListener() {
        // The Y of an ACTION_DOWN that began at the top, or -1 when the current gesture cannot
        // trigger a refresh.
        private float mStartY = -1;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            AbsListView list = (AbsListView) view;
            // An empty list counts as at the top. Otherwise the first row must be showing with its
            // top edge not scrolled above the list.
            boolean atTop = list.getChildCount() == 0
                    || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= 0);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mStartY = atTop ? event.getY() : -1;
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // The gesture must start and end at the top and move down more than a quarter of
                // the height, using integer division. On an 800-pixel list, down at 5 and up at
                // 480 gives 475 > 200, so the list reloads.
                if (mStartY >= 0 && atTop && event.getY() - mStartY > view.getHeight() / 4) {
                    getPostList().triggerRefresh();
                }
                // Reset after every release, so the next gesture starts fresh.
                mStartY = -1;
            }
            // The list still scrolls as usual
            return false;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the two items handled here. Any other item goes to the superclass.
        boolean ret = true;

        switch (item.getItemId()) {
            case R.id.menu_search:
                Intent intent = new Intent(this, SearchActivity.class);
                PostListFragment postList = getPostList();
                if (postList != null) {
                    // Scopes the search to the shown section. With no list yet, the extra is left
                    // out.
                    intent.putExtra(SearchActivity.EXTRA_SEARCH_CATEGORY, postList.getFeedId());
                }
                startActivity(intent);
                break;

            case R.id.menu_about:
                AboutDialog.showAboutDialog(this);
                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }
}
