/*
 * Shows one post whose numeric id is taken from the path of a VIEW intent's URI. onCreate and
 * onNewIntent both parse the id and restart loader 0 with it, and the callbacks place a detail
 * fragment once the post arrives. An intent that yields no id finishes the activity. The ad view
 * is destroyed with the activity, and Up returns to the home activity, clearing activities above
 * it.
 */
package com.dalvito.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdView;
import com.dalvito.R;
import com.dalvito.api.model.Post;
import com.dalvito.ui.loaders.PostLoader;

/**
 * An activity representing a single post.
 */
public class SinglePostActivity extends SherlockFragmentActivity {

    private static final int REQUEST_CODE_GOOGLE_PLUS_RESOLVE_ERR = 9000;

    private PostLoaderCallbacks mPostLoaderCallbacks = new PostLoaderCallbacks();
    /**
     * -1 means no post id has been parsed yet.
     */
    private long mPostId = -1;
    private AdView mAdView;

    /**
     * Used to commit the fragment transaction after the loader callback has returned.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_post);

        mAdView = (AdView) findViewById(R.id.admob);

        // show the up button in action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A first launch goes through the same parse-and-load path as a later intent.
        onNewIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action) && Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri uriDalviTo = intent.getData();
                if (uriDalviTo != null) {
                    String path = uriDalviTo.getPath();
                    if (!TextUtils.isEmpty(path)) {
                        // The post id follows the last '-' of the path
                        int start = path.lastIndexOf('-');
                        // For the path "/a-b-1234/" the last '-' is at index 3, and the substring
                        // runs from 4 up to the trailing slash, giving "1234"; a path with no '-'
                        // or with it only at index 0 is rejected.
                        if (start > 0) {
                            String postIdValue = path.substring(
                                        start+1,
                                        (path.endsWith("/")
                                         ? path.length()-1
                                         : path.length()));
                            if (!TextUtils.isEmpty(postIdValue) && TextUtils.isDigitsOnly(postIdValue)) {
                                long postId = Long.parseLong(postIdValue);
                                if (postId >= 0) {
                                    mPostId = postId;
                                    // Destroying the loader first keeps the previous post's result
                                    // from being delivered after the new id is set.
                                    getSupportLoaderManager().destroyLoader(0);
                                    Bundle args = new Bundle();
                                    args.putLong(PostLoaderCallbacks.POST_ID, mPostId);
                                    getSupportLoaderManager().restartLoader(0, args, mPostLoaderCallbacks);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached for any intent that yields no usable id, including a new intent delivered to a
        // running activity.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.home, menu);
        // The search item from the shared menu is hidden on this screen.
        menu.findItem(R.id.menu_search).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                Intent intent = new Intent(this, HomeActivity.class);
                // CLEAR_TOP brings an existing home activity to the front and closes the
                // activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
                break;

            case R.id.menu_about:
                AboutDialog.showAboutDialog(SinglePostActivity.this);
                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    private void displayPost(Post post) {
        // Show the detail information by adding a fragment
        Bundle arguments = new Bundle();
        arguments.putParcelable(PostFragment.EXTRA_POST, post);
        PostFragment fragment = new PostFragment();
        fragment.setArguments(arguments);
        getSupportFragmentManager()
            .beginTransaction()
            .disallowAddToBackStack()
            .replace(R.id.post_content_fragment, fragment)
            .commit();
    }

    private class PostLoaderCallbacks implements LoaderManager.LoaderCallbacks<Post> {
        public static final String POST_ID = "postId";
        @Override
        public Loader<Post> onCreateLoader(int id, Bundle args) {
            return new PostLoader(SinglePostActivity.this, args.getLong(POST_ID));
        }
        @Override
        public void onLoadFinished(Loader<Post> loader, Post post) {
            long postId = ((PostLoader) loader).getPostId();
            // Results for an id other than the current one are ignored. -1 means no id has been
            // set, so any result is accepted. A failed load (null) shows no post.
            if (post != null && (mPostId == -1 || postId == mPostId)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The post is placed by replacing the fragment in the detail container,
                        // without a back-stack entry.
                        displayPost(post);
                    }
                });
            }
        }
        @Override
        public void onLoaderReset(Loader<Post> loader) {
        }
    }
}
