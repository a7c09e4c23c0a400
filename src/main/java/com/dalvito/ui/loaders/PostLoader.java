/*
 * Fetches one post by its id with DalviToClient.getPost, off the main thread. ApiLoader turns any
 * failure, such as an unknown id, into null. getPostId exposes the id the loader was built for.
 */
package com.dalvito.ui.loaders;

import android.content.Context;

import com.dalvito.api.DalviToClient;
import com.dalvito.api.model.Post;

/**
 * Loads one post by its id.
 */
public class PostLoader extends ApiLoader<Post>
{
	private final long mPostId;

	public PostLoader( Context context, long postId )
	{
		super( context );
		mPostId = postId;
	}

	public long getPostId()
	{
		return mPostId;
	}

	@Override
	protected Post call() throws Exception
	{
		return DalviToClient.getPost( mPostId );
	}
}
