/*
 * Adapts an array of posts to list rows, adding a trailing "loading more" row while the listener
 * reports more items. Each post row shows its title rendered from HTML, a relative creation time
 * parsed from a fixed UTC timestamp format, and a featured image loaded with Picasso. Rows are
 * reused through a ViewHolder stored under a view tag. As the list's RecyclerListener, the adapter
 * also clears the image of each row moved to the scrap heap.
 */
package com.dalvito.ui;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvito.R;
import com.dalvito.api.model.Post;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class PostsAdapter extends BaseAdapter implements AbsListView.RecyclerListener
{
	private final static int VIEW_TYPE_ITEM = 0;
	private final static int VIEW_TYPE_LOADING_FOOTER = 1;

	/**
	 * Held by reference: swapData stores the caller's array and getData returns it unchanged.
	 */
	private Post[] mPosts;
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	private int mPaddingTop;
	private SimpleDateFormat mDateFormat;
	/**
	 * Asked on every getCount whether a footer row is needed; it may be null.
	 */
	private InfiniteScrollListener mListener;

	public static interface InfiniteScrollListener
	{
		boolean hasMoreItems();
	}

	public PostsAdapter( Context context, ListView listView, InfiniteScrollListener listener )
	{
		mContext = context;
		mListener = listener;
		mLayoutInflater = LayoutInflater.from( context );

		mPaddingTop = context.getResources().getDimensionPixelSize( R.dimen.padding_top );

		// The adapter registers itself here so that onMovedToScrapHeap runs for this list's rows.
		listView.setRecyclerListener( this );

		// The "+00:00" offset is matched as literal text, not parsed as a zone, so the zone is set to UTC.
		mDateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss+00:00" );
		mDateFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
	}

	/**
	 * Cached child views of a post row, attached with setTag under R.id.itemview_data.
	 */
	public static class ViewHolder
	{
		public ImageView featuredImage;
		TextView date, title;
	}

	public void swapData( Post[] posts )
	{
		mPosts = posts;

		if( mPosts == null ) {
			// An invalidated adapter is treated by the list as holding no valid data, while a
			// changed one is simply redrawn.
			notifyDataSetInvalidated();
		}
		else {
			notifyDataSetChanged();
		}
	}

	public Post[] getData()
	{
		return mPosts;
	}

	public int getCount()
	{
		// A null array gives 0 rows even when the listener reports more items.
		if( mPosts == null ) {
			return 0;
		}
		// Example: 20 posts with more to come gives 21 rows, the last being the footer.
		int itemCount = mPosts.length;
		// Extra row for the "loading more" footer
		if( mListener != null && mListener.hasMoreItems() ) {
			itemCount++;
		}

		return itemCount;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType( int position ) {
		// The index one past the last post is the footer row.
		int lastIndex = mPosts == null ? 0 : mPosts.length;
		return position == lastIndex ? VIEW_TYPE_LOADING_FOOTER : VIEW_TYPE_ITEM;
	}

	@Override
	public boolean isEnabled( int position )
	{
		int size = mPosts == null ? 0 : mPosts.length;
		// The footer and any row of an empty array are disabled, so clicks reach onItemClick only
		// for post positions.
		return getItemViewType( position ) == VIEW_TYPE_ITEM && size > 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	public Object getItem( int position )
	{
		return( position < 0 || mPosts == null || position >= mPosts.length ? null : mPosts[ position ] );
	}

	public long getItemId( int position )
	{
		return position;
	}

	public View getView( int position, View convertView, ViewGroup parent )
	{
		View view;
		// The footer is inflated on each call; its own view type keeps it from being handed back
		// as convertView for a post row.
		if( mPosts != null && position == mPosts.length ) {
			view = mLayoutInflater.inflate( R.layout.row_default_loading_more, parent, false );
		}
		else
		{
			ViewHolder viewHolder;
			if( convertView == null )
			{
				convertView = mLayoutInflater.inflate( R.layout.row_default_post_list_item, parent, false );
				viewHolder = new ViewHolder();
				convertView.setTag( R.id.itemview_data, viewHolder );
				viewHolder.featuredImage = (ImageView)convertView.findViewById( R.id.featured_image );
				viewHolder.date = (TextView)convertView.findViewById( R.id.date );
				viewHolder.title = (TextView)convertView.findViewById( R.id.title );
			}
			else
			{
				viewHolder = (ViewHolder)convertView.getTag( R.id.itemview_data );
			}

			Post post = mPosts[ position ];
			GregorianCalendar cal = (GregorianCalendar)GregorianCalendar.getInstance();
			try
			{
				// The parsed time is a UTC instant, shown relative to now in abbreviated units
				// with a minimum resolution of one second.
				cal.setTime( mDateFormat.parse( post.creationDate ) );
				viewHolder.date.setText(
						DateUtils.getRelativeTimeSpanString(
								cal.getTimeInMillis(),
								System.currentTimeMillis(),
								DateUtils.SECOND_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE ) );
			}
			catch( ParseException e )
			{
				// A parse failure is logged and clears the date; the title and image are still set.
				e.printStackTrace();
				viewHolder.date.setText( null );
			}

			viewHolder.title.setText( Html.fromHtml( post.title ) );

			if( !TextUtils.isEmpty( post.featuredImage ) )
			{
				// Picasso replaces any earlier request still pending for the same ImageView.
				Picasso.with( mContext ).load( post.featuredImage ).into( viewHolder.featuredImage );
			}
			else
			{
				// A load still pending for the reused row would show another post's image.
				Picasso.with( mContext ).cancelRequest( viewHolder.featuredImage );
			}

			view = convertView;
		}

		return view;
	}

	public void onMovedToScrapHeap( View view )
	{
		// Clearing the drawable keeps a reused row from showing its previous image. Footer rows
		// carry no holder tag and are skipped.
		ViewHolder vh = (ViewHolder)view.getTag( R.id.itemview_data );
		if( vh != null ) {
			vh.featuredImage.setImageDrawable( null );
		}
	}
}
