/*
 * Shows one feed's posts in a list that is fetched a page at a time through loader 0 and handed to
 * PostsAdapter for display. The loader callbacks own mPosts, mPage and mTotalPosts. The adapter's
 * infinite-scroll check and the scroll listener both read these fields to decide whether another
 * page exists, and a scroll near the end restarts the loader to fetch page mPage+1. Clicks,
 * automatic first selection and refresh state are reported to the host activity through Callbacks,
 * which onAttach requires and onDetach replaces with a no-op set. Posts, page counters, feed id
 * and the activated row are saved to the instance state and restored in onViewCreated.
 */
package com.dalvito.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dalvito.R;
import com.dalvito.api.model.Post;
import com.dalvito.api.model.PostsResponse;
import com.dalvito.ui.loaders.PostsLoader;
import com.dalvito.utils.Logger;

/**
 * A fragment representing a list of posts. This fragment
 * also supports tablet devices by allowing list items to be given an
 * 'activated' state upon selection.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class PostListFragment extends SherlockFragment
		implements AdapterView.OnItemClickListener
{
	/**
	 * The host activity must implement this, or onAttach throws IllegalStateException.
	 * onRefreshing(true) is sent when a loader is created, and onRefreshing(false) when it
	 * finishes or resets.
	 */
	public interface Callbacks
	{
		public void addRefreshableView( View view );
		public void removeRefreshableView( View view );
		public void onItemSelected( Post[] posts, int position );
		public void onRefreshing( String feedId, boolean refreshing );
	}

	/**
	 * No-op callbacks used before attach and after detach, so loader and click code can call
	 * mCallbacks without a null check.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks()
	{
		public void addRefreshableView( View view ) { }
		public void removeRefreshableView( View view ) { }
		public void onItemSelected( Post[] posts, int position ) { }
		public void onRefreshing( String feedId, boolean refreshing ) { }
	};

	private final static String STATE_ACTIVATED_POSITION = "activated_position";
	private final static String STATE_ACTIVATE_ON_ITEM_CLICK = "activate_on_item_click";
	private final static String STATE_TOTAL_POSTS = "total_posts";
	private final static String STATE_PAGE = "page", STATE_FEED_ID = "feed_id";
	private final static String STATE_AUTO_SELECT_FIRST = "auto_select_first";
	private final static String SAVED_POSTS = "saved_posts";

	private Callbacks mCallbacks = sDummyCallbacks;
	private int mActivatedPosition = ListView.INVALID_POSITION;
	private String mFeedId;
	/**
	 * mTotalPosts is the total reported by the last response, or -1 while it is unknown. mPage is
	 * the last page loaded, 0 before any page, and each fetch asks for mPage+1.
	 */
	private long mTotalPosts, mPage;
	/**
	 * Used by onLoadFinished to defer the automatic first selection until after the callback
	 * returns.
	 */
	private Handler mHandler = new Handler();
	private PostsAdapter mAdapter;
	private Post[] mPosts;
	private PostsLoaderCallbacks mPostsLoaderCallbacks = new PostsLoaderCallbacks();
	private ListView mListView;
	private boolean mActivateOnItemClick = false, mAutoSelectFirst;

	public PostListFragment()
	{
		Logger.notify( "LIST", "PostListFragment CTOR" );
	}

	/**
	 * Fields are set directly rather than through fragment arguments, so an instance the system
	 * recreates gets them back only from the bundle written in onSaveInstanceState. A total of -1
	 * means no further pages are assumed until the first response.
	 */
	public static PostListFragment createInstance( String feedId, boolean autoSelectFirst )
	{
		PostListFragment f = new PostListFragment();
		f.mFeedId = feedId;
		f.mAutoSelectFirst = autoSelectFirst;
		f.mTotalPosts = -1;
		f.mPage = 0;

		return f;
	}

	public String getFeedId()
	{
		return mFeedId;
	}

	/**
	 * The RELOAD key makes onCreateLoader reset mPage to 0, so the restarted loader fetches page 1
	 * and onLoadFinished replaces the whole list.
	 */
	public void triggerRefresh()
	{
		Bundle args = new Bundle();
		args.putBoolean( PostsLoaderCallbacks.RELOAD, true );
		getLoaderManager().restartLoader( 0, args, mPostsLoaderCallbacks );
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		Logger.notify( "LIST", "onCreate" );

		if( savedInstanceState != null ) {
			// The feed id is restored here so that onCreateLoader, reached later from
			// onActivityCreated, has it.
			mFeedId = savedInstanceState.getString( STATE_FEED_ID );
		}
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View v = inflater.inflate( R.layout.fragment_post_list, container, false );
		mListView = (ListView)v.findViewById( android.R.id.list );
		mListView.setOnItemClickListener( this );

		return v;
	}

	@Override
	public void onViewCreated( final View view, Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );

		// Applies the flag that setActivateOnItemClick stored when it was called before the list
		// existed.
		mListView.setChoiceMode( mActivateOnItemClick ? AbsListView.CHOICE_MODE_SINGLE : AbsListView.CHOICE_MODE_NONE );

		if( savedInstanceState != null )
		{
			Parcelable[] tmp = savedInstanceState.getParcelableArray( SAVED_POSTS );
			if( tmp != null && tmp.length > 0 )
			{
				mPosts = new Post[ tmp.length ];
				// System.arraycopy type-checks each element, so an element that is not a Post
				// throws ArrayStoreException.
				System.arraycopy( tmp, 0, mPosts, 0, tmp.length );
			}
			mTotalPosts = savedInstanceState.getLong( STATE_TOTAL_POSTS );
			mPage = savedInstanceState.getLong( STATE_PAGE );
			mFeedId = savedInstanceState.getString( STATE_FEED_ID );
			mAutoSelectFirst = savedInstanceState.getBoolean( STATE_AUTO_SELECT_FIRST );
			if( savedInstanceState.containsKey( STATE_ACTIVATE_ON_ITEM_CLICK ) )
			{
				mActivateOnItemClick = savedInstanceState.getBoolean( STATE_ACTIVATE_ON_ITEM_CLICK );
			}
			setActivateOnItemClick( mActivateOnItemClick );
		}

		mAdapter = new PostsAdapter( getActivity(), mListView, new PostsAdapter.InfiniteScrollListener()
				{
					@Override
					public boolean hasMoreItems()
					{
						// This is the same condition the scroll listener uses. For example, 40
						// posts held of 57 found gives true, and the adapter adds a footer row.
						return( mTotalPosts != -1 && mPosts != null && mPosts.length < mTotalPosts );
					}
				});
		mListView.setAdapter( mAdapter );

		// Restored posts are shown at once, before any loader delivers.
		if( mPosts != null ) {
			mAdapter.swapData( mPosts );
		}
		mListView.setEmptyView( view.findViewById( android.R.id.empty ) );

		if( savedInstanceState != null )
		{
			if( savedInstanceState.containsKey( STATE_ACTIVATED_POSITION ) )
			{
				Logger.notify( "LIST", "onViewCreated" );
				// This runs after setAdapter and swapData, so the restored position refers to the
				// restored rows.
				setActivatedPosition( savedInstanceState.getInt( STATE_ACTIVATED_POSITION ) );
			}
		}

		mListView.setOnScrollListener( new AbsListView.OnScrollListener()
        {
			public void onScrollStateChanged( AbsListView view, int scrollState )
			{
			}

			public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount )
			{
				// Load the next page when the end of the list is near
				if( firstVisibleItem+visibleItemCount+2 >= totalItemCount )
				{
					// Example: with 40 rows and row 33 first of 5 visible, 33+5+2 = 40 >= 40
					// triggers the check. Null args keep mPage, so the new loader requests the
					// next page.
					if( mTotalPosts != -1 && mPosts != null && mPosts.length < mTotalPosts ) {
						getLoaderManager().restartLoader( 0, null, mPostsLoaderCallbacks );
					}
				}
			}
        });
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );

		// initLoader reuses a loader 0 that survived recreation and redelivers its last result;
		// otherwise onCreateLoader builds a new loader for page mPage+1.
		getLoaderManager().initLoader( 0, null, mPostsLoaderCallbacks );
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if( mCallbacks != null ) {
			// Registers the list with the host while the fragment is resumed; onPause removes it
			// again.
			mCallbacks.addRefreshableView( mListView );
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if( mCallbacks != null ) {
			mCallbacks.removeRefreshableView( mListView );
		}
	}

	@Override
	public void onAttach( Activity activity )
	{
		super.onAttach( activity );

		// Activities containing this fragment must implement its callbacks.
		if( !(activity instanceof Callbacks) ) {
			throw new IllegalStateException( "Activity must implement fragment's callbacks." );
		}

		mCallbacks = (Callbacks)activity;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onItemClick( AdapterView<?> listView, View view, int position, long id )
	{
		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		mActivatedPosition = position;
		// The host receives the adapter's whole array plus the index, not a single post.
		mCallbacks.onItemSelected( mAdapter.getData(), position );
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		// mPosts may be null here; onViewCreated then finds no array and leaves mPosts unset.
		outState.putParcelableArray( SAVED_POSTS, mPosts );
		outState.putString( STATE_FEED_ID, mFeedId );
		outState.putBoolean( STATE_AUTO_SELECT_FIRST, mAutoSelectFirst );
		outState.putLong( STATE_TOTAL_POSTS, mTotalPosts );
		outState.putLong( STATE_PAGE, mPage );

		Logger.notify( "LIST", "onSaveInstanceState: mActivatedPosition=" + mActivatedPosition );

		// Stored only when true, and onViewCreated keeps the field's current value when the key is
		// absent.
		if( mActivateOnItemClick ) {
			outState.putBoolean( STATE_ACTIVATE_ON_ITEM_CLICK, mActivateOnItemClick );
		}
		if( mActivatedPosition != ListView.INVALID_POSITION ) {
			outState.putInt( STATE_ACTIVATED_POSITION, mActivatedPosition );
		}
	}

	/**
	 * Before onCreateView the flag is only stored and is applied in onViewCreated; after that the
	 * choice mode is set on the list directly.
	 */
	public void setActivateOnItemClick( boolean activateOnItemClick )
	{
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		if( mListView != null ) {
			mListView.setChoiceMode(
					activateOnItemClick ? AbsListView.CHOICE_MODE_SINGLE : AbsListView.CHOICE_MODE_NONE );
		}
		else {
			mActivateOnItemClick = activateOnItemClick;
		}
	}

	/**
	 * INVALID_POSITION unchecks the previously activated row; any other value checks that row, and
	 * in single choice mode the list unchecks the previous one.
	 */
	private void setActivatedPosition( int position )
	{
		Logger.notify( "LIST", "setActivatedPosition(position=" + position + ") mActivatedPosition=" + mActivatedPosition + " autoSelectFirst=" + mAutoSelectFirst  );
		if( position == ListView.INVALID_POSITION ) {
			mListView.setItemChecked( mActivatedPosition, false );
		}
		else {
			mListView.setItemChecked( position, true );
		}

		mActivatedPosition = position;
		Logger.notify( "LIST", "setActivatedPosition -- mActivatedPosition=" + mActivatedPosition );
	}

	// ################################################################################
	// LOADER MANAGER METHODS
	// ################################################################################

	private class PostsLoaderCallbacks implements LoaderManager.LoaderCallbacks<PostsResponse>
	{
		/**
		 * onCreateLoader tests only whether this key is present, not its value.
		 */
		public static final String RELOAD = "reload";

		public Loader<PostsResponse> onCreateLoader( int id, Bundle args )
		{
			mCallbacks.onRefreshing( mFeedId, true );
			if( args != null && args.containsKey( RELOAD ) ) {
				mPage = 0;
			}
			Logger.notify( "LOADER", "onCreateLoader: mActivatedPosition=" + mActivatedPosition );
			// Page numbers sent to the loader are 1-based.
			return( new PostsLoader( getActivity(), mFeedId, mPage+1 ) );
		}

		public void onLoadFinished( Loader<PostsResponse> loader, PostsResponse postsResponse )
		{
			Logger.notify( "LOADER", "onLoadFinished: mActivatedPosition=" + mActivatedPosition  );
			// The page is read from the loader rather than mPage, because a retained loader can
			// deliver a result for the page it was created with.
			long currentPage = ((PostsLoader)loader).getCurrentPage();
			if( postsResponse == null )
			{
				// A null response returns to the unloaded state. With no posts and an unknown
				// total there is no footer and no scroll fetch until a refresh.
				mTotalPosts = -1;
				mPosts = null;
				mPage = 0;
			}
			else
			{
				mTotalPosts = postsResponse.found;
				// Page 1 replaces the list. Later pages are appended, so 20 held plus 20 returned
				// gives a 40-element array. An empty later page leaves the posts unchanged but
				// still advances mPage. A page already held, as the retained loader delivers it
				// again after a recreation, is not appended twice.
				if( currentPage == 1 )
				{
					mPosts = postsResponse.posts;
				}
				else
				if( currentPage > mPage && postsResponse.posts != null && postsResponse.posts.length > 0 )
				{
					if( mPosts == null )
					{
						mPosts = postsResponse.posts;
					}
					else
					{
						Post[] tmp = new Post[ mPosts.length+postsResponse.posts.length ];
						System.arraycopy( mPosts, 0, tmp, 0, mPosts.length );
						System.arraycopy( postsResponse.posts, 0, tmp, mPosts.length, postsResponse.posts.length );
						mPosts = tmp;
					}
				}

				mPage = currentPage;
			}

			// A null array makes the adapter invalidate itself and report 0 rows, so the empty
			// view shows.
			mAdapter.swapData( mPosts );
			mCallbacks.onRefreshing( mFeedId, false );

			Logger.notify( "LOADER", "mActivatedPosition=" + mActivatedPosition + " autoSelectFirst=" + mAutoSelectFirst );

			// The posted runnable runs on a later pass of the message loop. Row 0 is activated and
			// reported like a click only when page 1 is loaded, it has posts, nothing is activated
			// yet and autoSelectFirst was requested.
			mHandler.post( new Runnable()
			{
				public void run()
				{
					Logger.notify( "RUNNABLE", "mActivatedPosition=" + mActivatedPosition + " autoSelectFirst=" + mAutoSelectFirst );
					if( mPage == 1
						&& mPosts != null && mPosts.length > 0
						&& mActivatedPosition == ListView.INVALID_POSITION
						&& mAutoSelectFirst )
					{
						mListView.setSelection( 0 );

						setActivatedPosition( 0 );
						mCallbacks.onItemSelected( mAdapter.getData(), 0 );
					}
				}
			});
		}

		public void onLoaderReset( Loader<PostsResponse> loader )
		{
			// Only the adapter's reference is cleared; mPosts and the page counters keep their
			// values.
			mAdapter.swapData( null );
			mCallbacks.onRefreshing( mFeedId, false );
		}
	}
}
