/*
 * Sends every message to the Android log at debug level under the caller's tag.
 */
package com.dalvito.utils;

import android.util.Log;

/**
 * Writes the app's diagnostic messages to the Android log.
 */
public class Logger
{
	public static void notify( String tag, String message )
	{
		Log.d( tag, message );
	}
}
