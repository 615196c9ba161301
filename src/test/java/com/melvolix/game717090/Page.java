package com.melvolix.game717090;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the parts that Robolectric, the app's host here, does not: the page in MainActivity's
 * WebView (it sends the page's commands to the WebViewClient and reads the javascript: calls), and
 * the package installer (its PACKAGE_ADDED broadcast). Background threads post to the main Looper,
 * so the page lets each command settle: the Looper is idled until the background work is done.
 */
public class Page
{
	/** Keeps every URL that a WebView loads, where ShadowWebView keeps only the last. */
	@Implements(WebView.class)
	public static class ShadowRecordingWebView extends ShadowWebView
	{
		/**
		 * Static, so the list outlives each shadow; synchronized, since URLs can be added while a
		 * test reads it.
		 */
		static final List<String> loadedURLs = Collections.synchronizedList(new ArrayList<String>());

		@Implementation
		@Override
		protected void loadUrl(String url, java.util.Map<String, String> additionalHttpHeaders)
		{
			super.loadUrl(url, additionalHttpHeaders);
			loadedURLs.add(url);
		}
	}

	/** Keeps every notification posted, where ShadowNotificationManager keeps the current ones. */
	@Implements(NotificationManager.class)
	public static class ShadowRecordingNotificationManager extends ShadowNotificationManager
	{
		static final List<Notification> posted = Collections.synchronizedList(new ArrayList<Notification>());

		@Implementation
		@Override
		protected void notify(String tag, int id, Notification notification)
		{
			super.notify(tag, id, notification);
			posted.add(notification);
		}
	}

	public final MainActivity activity;

	public Page()
	{
		// Cleared before the activity is built, so the template is the first URL kept.
		ShadowRecordingWebView.loadedURLs.clear();
		ShadowRecordingNotificationManager.posted.clear();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Sends a command as the page's app:// link does, and lets it settle. */
	public void send(String command)
	{
		open(activity.kAppURL_Start + command);
		settle();
	}

	/** Follows a link of the page. */
	public void open(String url)
	{
		WebView webView = (WebView) activity.findViewById(R.id.mainWebView);
		// The app's WebViewClient decides what a link does; calling it is the tap.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	/** Every URL loaded in the WebView so far, the template and the javascript: calls. */
	public List<String> loadedURLs()
	{
		synchronized (ShadowRecordingWebView.loadedURLs)
		{
			// A copy, so the caller can loop while more calls arrive.
			return new ArrayList<String>(ShadowRecordingWebView.loadedURLs);
		}
	}

	/** The javascript: calls to the page's function, in order, without "javascript:". */
	public List<String> calls(String function)
	{
		List<String> calls = new ArrayList<String>();
		for (String url : loadedURLs())
		{
			if (url.startsWith("javascript:" + function + "("))
			{
				calls.add(url.substring("javascript:".length()));
			}
		}
		return calls;
	}

	/** The argument of the last call to the function, as JSON, or null. */
	public JSONObject lastArgument(String function) throws Exception
	{
		List<String> calls = calls(function);
		// Throws when the function was never called.
		String call = calls.get(calls.size() - 1);
		// Cuts between the "(" after the name and the last ")", e.g. "f({...})" gives {...}.
		String argument = call.substring(function.length() + 1, call.lastIndexOf(')'));
		return argument.equals("null") ? null : new JSONObject(argument);
	}

	public List<Notification> notifications()
	{
		synchronized (ShadowRecordingNotificationManager.posted)
		{
			return new ArrayList<Notification>(ShadowRecordingNotificationManager.posted);
		}
	}

	/** The next intent that the app started, or null. */
	public Intent nextStartedActivity()
	{
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The package installer's broadcast once it has installed the package. */
	public void packageAdded(String packageName)
	{
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
		settle();
	}

	/** Idles the main Looper until the background work is done: no message queued, no app thread running. */
	public static void settle()
	{
		// Never holds, so it returns once the work has been quiet for 300 ms, or after 120 s.
		runUntil(() -> false);
	}

	/** Idles the main Looper until the condition holds, or the work settles without it. */
	public static boolean runUntil(BooleanSupplier condition)
	{
		// The cap keeps a hung thread from blocking the test run.
		long deadline = System.currentTimeMillis() + 120000;
		// 0 means the work has not yet been seen quiet.
		long quietSince = 0;
		while (System.currentTimeMillis() < deadline)
		{
			// Runs what background threads posted, which may start more work.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
			{
				return true;
			}
			if (isWorking())
			{
				quietSince = 0;
			}
			else if (quietSince == 0)
			{
				quietSince = System.currentTimeMillis();
			}
			else if (System.currentTimeMillis() - quietSince > 300)
			{
				return false;
			}
			try
			{
				// Gives background threads time to run between idles.
				Thread.sleep(5);
			}
			catch (InterruptedException ex)
			{
				// An interrupted wait counts as the condition not reached.
				return false;
			}
		}
		return false;
	}

	/** The app's threads are unnamed ("Thread-N"); one waiting or sleeping is held, not working. */
	private static boolean isWorking()
	{
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			Thread.State state = thread.getState();
			// Only threads left with their default name; RUNNABLE or BLOCKED means work remains.
			if (thread.getName().matches("Thread-\\d+") && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED))
			{
				return true;
			}
		}
		// after the threads: one that posts its reply and ends between the two looks leaves it queued
		return !shadowOf(Looper.getMainLooper()).isIdle();
	}
}
