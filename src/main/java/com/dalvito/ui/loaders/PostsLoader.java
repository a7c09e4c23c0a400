/*
 * Fetches one fixed page of one section. Feed and page are set at construction, so the next page
 * needs a new loader.
 */
package com.dalvito.ui.loaders;

import android.content.Context;

import com.dalvito.api.DalviToClient;
import com.dalvito.api.model.PostsResponse;

/**
 * Loads one page of a section's posts.
 */
public class PostsLoader extends ApiLoader<PostsResponse>
{
	/**
	 * Protected so that SearchPostsLoader can pass the section to its own request.
	 */
	protected final String mFeedId;
	private final long mPage;

	public PostsLoader( Context context, String feedId, long page )
	{
		super( context );
		mFeedId = feedId;
		mPage = page;
	}

	public long getCurrentPage()
	{
		return mPage;
	}

	@Override
	protected PostsResponse call() throws Exception
	{
		return DalviToClient.getPosts( mFeedId, mPage );
	}
}
