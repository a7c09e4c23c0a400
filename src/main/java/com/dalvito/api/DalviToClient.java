/*
 * Fetches posts from the site's REST API over HTTP and turns the JSON answers into Post and
 * PostsResponse objects. Each public call builds a path from a section, page size and page, or
 * from a post id. get then prepends the base URL and returns the body as UTF-8 text, and
 * parsePosts and parsePost map the fields. Nothing is cached or shared between calls, so every
 * call makes a fresh request.
 */
package com.dalvito.api;

import com.dalvito.api.model.Post;
import com.dalvito.api.model.PostsResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Reads the site's posts through its REST API (WordPress REST API v1 posts endpoints).
 * The base URL is the system property dalvito.api, read at each call.
 */
public class DalviToClient
{
	public static final String FEED_NEWS = "news";
	public static final String FEED_TESTS = "tests";
	public static final String FEED_DOSSIERS = "dossiers";
	public static final String FEED_VIDEOS = "videos";

	/**
	 * Holds no trailing slash, because every path passed to get starts with one.
	 */
	private static final String DEFAULT_API = "https://public-api.wordpress.com/rest/v1/sites/www.dalvito.com";
	/**
	 * Sent as number. With 23 posts, page 1 holds 20 and page 2 the remaining 3, as the tests
	 * check.
	 */
	private static final int POSTS_PER_PAGE = 20;

	/** Page (1-based) of the posts of a section, newest first. */
	public static PostsResponse getPosts( String category, long page ) throws IOException, JSONException
	{
		// The category is URL-encoded but the page is appended as a plain number. The page is not
		// checked, so 0 or a negative value reaches the server as is.
		return parsePosts( get( "/posts/?category=" + encode( category ) + "&number=" + POSTS_PER_PAGE + "&page=" + page ) );
	}

	/** Page (1-based) of the posts of a section that match the query. */
	public static PostsResponse searchPosts( String category, String query, long page ) throws IOException, JSONException
	{
		// The query is encoded the same way as the category, so spaces and & in it stay inside the
		// search parameter.
		return parsePosts( get( "/posts/?category=" + encode( category ) + "&number=" + POSTS_PER_PAGE + "&page=" + page
				+ "&search=" + encode( query ) ) );
	}

	/** One post; an unknown id fails with an IOException. */
	public static Post getPost( long postId ) throws IOException, JSONException
	{
		// A single post comes back as a bare object, not inside a posts array, so it goes straight
		// to parsePost.
		return parsePost( new JSONObject( get( "/posts/" + postId ) ) );
	}

	private static String encode( String value ) throws IOException
	{
		// Every Java platform must support UTF-8, so the checked exception cannot occur here in
		// practice.
		return URLEncoder.encode( value, "UTF-8" );
	}

	private static String get( String path ) throws IOException
	{
		// The property is read on every call, so a test that sets it at run time redirects the
		// very next request.
		URL url = new URL( System.getProperty( "dalvito.api", DEFAULT_API ) + path );
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		try
		{
			// An error status makes getInputStream throw
			InputStream input = connection.getInputStream();
			// The whole response is held in memory before anything is parsed.
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[ 8192 ];
			for( int read; (read = input.read( buffer )) != -1; ) {
				body.write( buffer, 0, read );
			}
			// The text is decoded only once all bytes are in, so a multi-byte character split
			// across two reads stays intact.
			return body.toString( "UTF-8" );
		}
		finally
		{
			// Runs whether reading succeeded or threw.
			connection.disconnect();
		}
	}

	/**
	 * found is the server's total for the whole query, not the length of posts: 23 against 20 on a
	 * first page of news. A missing posts or found key throws JSONException.
	 */
	private static PostsResponse parsePosts( String body ) throws JSONException
	{
		JSONObject json = new JSONObject( body );
		JSONArray posts = json.getJSONArray( "posts" );
		PostsResponse response = new PostsResponse();
		response.found = json.getLong( "found" );
		response.posts = new Post[ posts.length() ];
		for( int i = 0; i < posts.length(); i++ ) {
			response.posts[ i ] = parsePost( posts.getJSONObject( i ) );
		}
		return response;
	}

	/**
	 * The required fields use get*, so one missing field throws and fails the whole page.
	 * featured_image and author are optional: optString gives "" when the key is absent.
	 */
	private static Post parsePost( JSONObject json ) throws JSONException
	{
		Post post = new Post();
		post.id = json.getLong( "ID" );
		post.title = json.getString( "title" );
		post.url = json.getString( "URL" );
		post.content = json.getString( "content" );
		post.creationDate = json.getString( "date" );
		post.lastModified = json.getString( "modified" );
		post.featuredImage = json.optString( "featured_image" );
		JSONObject author = json.optJSONObject( "author" );
		// The author object may be missing, and the name then falls back to the empty string
		// instead of staying null.
		post.author.name = author != null ? author.optString( "name" ) : "";
		return post;
	}
}
