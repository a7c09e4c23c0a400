/*
 * Pages horizontally through an array of posts, one PostFragment per page. On first creation the
 * posts and starting index come from the launching intent; after recreation the posts come from
 * the saved bundle and no starting index is applied. The array is kept in mPosts, handed to
 * PostsPagesAdapter and written back in onSaveInstanceState. Up and Back both leave with the same
 * closing animation, Up by navigating to HomeActivity.
 */
package com.dalvito.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dalvito.R;
import com.dalvito.api.model.Post;

public class PostActivity extends SherlockFragmentActivity 
{
	public static final String EXTRA_POSTS = "com.dalvito.EXTRA.POSTS";
	public static final String EXTRA_POSITION = "com.dalvito.EXTRA.POSITION";
	
	private static final String SAVED_POSTS = "saved_posts";
	private static final int REQUEST_CODE_GOOGLE_PLUS_RESOLVE_ERR = 9000;
	
	private PostsPagesAdapter mAdapter;
	private ViewPager mPostsPages;
	private Post[] mPosts;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// -1 means no explicit page; it stays -1 whenever the activity is restored from saved
		// state.
		int moveToPosition = -1;
		if (savedInstanceState != null)
		{
			Parcelable[] tmp = savedInstanceState.getParcelableArray(SAVED_POSTS);
			// A null or empty array leaves mPosts null, giving the pager zero pages. The copy
			// turns Parcelable[] into Post[]; System.arraycopy throws ArrayStoreException if an
			// element is not a Post.
			if (tmp != null && tmp.length > 0)
			{
				mPosts = new Post[tmp.length];
				System.arraycopy(tmp, 0, mPosts, 0, tmp.length);
			}
		}
		else 
		{
			Parcelable[] tmp = getIntent().getParcelableArrayExtra(EXTRA_POSTS);
			if (tmp != null && tmp.length > 0)
			{
				mPosts = new Post[tmp.length];
				System.arraycopy(tmp, 0, mPosts, 0, tmp.length);
			}
			// A missing extra yields -1, which leaves the pager on its first page.
			moveToPosition = getIntent().getIntExtra(EXTRA_POSITION, -1);
		}
		
		mPostsPages = (ViewPager) findViewById(R.id.posts_pages);
		mPostsPages.setPageMarginDrawable(R.drawable.vp_margin);
        mPostsPages.setPageMargin(getResources().getDimensionPixelSize(R.dimen.pager_margin));
        mAdapter = new PostsPagesAdapter(getSupportFragmentManager());
		mPostsPages.setAdapter(mAdapter);
		mAdapter.swapData(mPosts);
        
		// Runs only after the data is in place, because setCurrentItem limits the index to the
		// adapter's count.
		if (moveToPosition != -1)
			mPostsPages.setCurrentItem(moveToPosition);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// mPosts may be null, in which case the next onCreate finds no array and shows no pages.
		if (outState != null)
			outState.putParcelableArray(SAVED_POSTS, mPosts);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result;
		
	    switch (item.getItemId()) 
	    {
	        case android.R.id.home:
	            // This is called when the Home (Up) button is pressed
	            // in the Action Bar.
	            Intent parentActivityIntent = new Intent(this, HomeActivity.class);
	            // navigateUpTo returns to HomeActivity and finishes this one; the transition
	            // override follows it so the closing animation replaces the default.
	            NavUtils.navigateUpTo(this, parentActivityIntent);
	            overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
	            result = true;
	            break;
	            
	        default:
	        	result = super.onOptionsItemSelected(item);
	        	break;
	    }
	    
	    return result;
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		// Called after super has finished the activity so the closing animation is used instead of
		// the default one.
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
	}
	
	/**
	 * Builds pages on demand from the array given to swapData; FragmentPagerAdapter keeps
	 * fragments it has created and calls getItem only for a position that has none.
	 */
	public static class PostsPagesAdapter extends FragmentPagerAdapter 
	{
		private Post[] mPosts;
		
		public PostsPagesAdapter(FragmentManager fm)
		{
			super(fm);
		}
		
		public void swapData(Post[] posts)
		{
			mPosts = posts;
			// A null array skips the notification, and getCount then reports 0.
			if (mPosts != null)
				notifyDataSetChanged();
		}
		
		@Override
		public Fragment getItem(int position) 
		{
			Bundle arguments = new Bundle();
			// The post reaches PostFragment through its arguments, which it reads in onCreate.
			arguments.putParcelable(PostFragment.EXTRA_POST, mPosts[position]);
			
			Fragment fragment = new PostFragment();
			fragment.setArguments(arguments);
			
			return fragment;
		}

		@Override
		public int getCount() 
		{
			return mPosts != null ? mPosts.length : 0;
		}
	}
}
