/*
 * Holds one post as plain public fields. Android can pass it between components through CREATOR,
 * which writes the fields to a Parcel and reads them back in the same order.
 */
package com.dalvito.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A post of the site. Dates are GMT ISO 8601 strings such as 2013-05-22T10:32:00+00:00.
 */
public class Post implements Parcelable
{
	public long id;
	public String title, url, content, creationDate, lastModified;
	/** The featured image URL, "" when the post has none. */
	public String featuredImage = "";
	/**
	 * Created together with the post, so author.name can be set without a null check. The Parcel
	 * constructor relies on this.
	 */
	public Author author = new Author();

	public static class Author
	{
		public String name;
	}

	public Post()
	{
	}

	/**
	 * Reads in exactly the order writeToParcel writes. A new field has to be added at the same
	 * place in both.
	 */
	private Post( Parcel in )
	{
		id = in.readLong();
		title = in.readString();
		url = in.readString();
		content = in.readString();
		creationDate = in.readString();
		lastModified = in.readString();
		featuredImage = in.readString();
		author.name = in.readString();
	}

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel( Parcel out, int flags )
	{
		out.writeLong( id );
		out.writeString( title );
		out.writeString( url );
		out.writeString( content );
		out.writeString( creationDate );
		out.writeString( lastModified );
		out.writeString( featuredImage );
		out.writeString( author.name );
	}

	/**
	 * Android finds this field by its name when it rebuilds a post, or an array of posts, from an
	 * intent extra or a Bundle.
	 */
	public static final Parcelable.Creator<Post> CREATOR = new Parcelable.Creator<Post>()
	{
		public Post createFromParcel( Parcel in )
		{
			return new Post( in );
		}

		public Post[] newArray( int size )
		{
			return new Post[ size ];
		}
	};
}
