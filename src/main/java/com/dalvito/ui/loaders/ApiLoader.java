/*
 * Base for the loaders. A subclass supplies call(), which runs off the main thread, and this class
 * turns any exception into a logged null result. The last delivered result is kept in mResult, so
 * a restarted loader hands it back without a new request. A null result is stored but never
 * reused, so a failed load is fetched again on the next start.
 */
package com.dalvito.ui.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.dalvito.utils.Logger;

/**
 * Runs one API call in the background and keeps its result, so a restarted loader delivers it
 * again instead of fetching it anew. A failed call delivers null.
 */
abstract class ApiLoader<T> extends AsyncTaskLoader<T>
{
	private T mResult;

	ApiLoader( Context context )
	{
		super( context );
	}

	protected abstract T call() throws Exception;

	@Override
	public T loadInBackground()
	{
		try
		{
			return call();
		}
		catch( Exception e )
		{
			// Logs the exception's type and message only, with no stack trace.
			Logger.notify( "LOADER", getClass().getSimpleName() + " failed: " + e );
			return null;
		}
	}

	@Override
	public void deliverResult( T result )
	{
		mResult = result;
		super.deliverResult( result );
	}

	@Override
	protected void onStartLoading()
	{
		// This is the only place mResult is read. A non-null value skips the network entirely.
		if( mResult != null ) {
			deliverResult( mResult );
		}
		else {
			forceLoad();
		}
	}
}
