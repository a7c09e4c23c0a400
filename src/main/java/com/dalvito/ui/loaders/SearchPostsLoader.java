package com.dalvito.ui.loaders;

import android.content.Context;

import com.dalvito.api.DalviToClient;
import com.dalvito.api.model.PostsResponse;

/**
 * Loads one page of the posts of a section that match a query.
 */
public class SearchPostsLoader extends ApiLoader<PostsResponse>
{
	private final String mCategory, mQuery;
	private final long mPage;

	public SearchPostsLoader( Context context, String category, String query, long page )
	{
		super( context );
		mCategory = category;
		mQuery = query;
		mPage = page;
	}

	public long getCurrentPage()
	{
		return mPage;
	}

	@Override
	protected PostsResponse call() throws Exception
	{
		return DalviToClient.searchPosts( mCategory, mQuery, mPage );
	}
}
