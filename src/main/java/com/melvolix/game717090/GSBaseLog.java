package com.melvolix.game717090;

import android.util.Log;

/**
 * The app's log lines, all under one tag.
 */
public class GSBaseLog
{
	/**
	 * Every level logs under this one tag, so one logcat filter shows them all.
	 */
	public static final String kTag = "GSBase";

	public static void log(String message)
	{
		Log.i(kTag, message);
	}

	public static void debug(String message)
	{
		Log.d(kTag, message);
	}

	public static void error(String message)
	{
		Log.e(kTag, message);
	}
}
