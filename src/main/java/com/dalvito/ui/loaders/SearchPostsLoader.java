/*
 * Keeps PostsLoader's section and page but overrides call to send the query too, so search results
 * are paged like a section.
 */
package com.dalvito.ui.loaders;

import android.content.Context;

import com.dalvito.api.DalviToClient;
import com.dalvito.api.model.PostsResponse;

/**
 * Loads one page of the posts of a section that match a query.
 */
public class SearchPostsLoader extends PostsLoader
{
	private final String mQuery;

	public SearchPostsLoader( Context context, String category, String query, long page )
	{
		super( context, category, page );
		mQuery = query;
	}

	@Override
	protected PostsResponse call() throws Exception
	{
		return DalviToClient.searchPosts( mFeedId, mQuery, getCurrentPage() );
	}
}
