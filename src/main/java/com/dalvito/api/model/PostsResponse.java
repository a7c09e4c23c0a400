/*
 * Pairs one page of posts with found, the total across all pages, which can exceed posts.length.
 */
package com.dalvito.api.model;

/**
 * One page of posts and the total number of posts that match the request.
 */
public class PostsResponse
{
	public long found;
	public Post[] posts;
}
