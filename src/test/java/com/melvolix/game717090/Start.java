package com.melvolix.game717090;

import android.app.Notification;
import android.content.Intent;
import android.os.Environment;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.util.List;

/**
 * The start: runs the app under Robolectric, as Robolectric creates activities, against the
 * stand-in game server (stubs/), and plays the page's part: it sends the commands named on the
 * command line, follows an http:// URL named there as the page's link, and prints every
 * javascript: call that the activity makes to the page, every Intent that it starts and every
 * notification that it posts. When the app starts the package
 * installer, it plays the installer's part too and sends PACKAGE_ADDED for the game's bundleId.
 * Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.ShadowRecordingWebView.class, Page.ShadowRecordingNotificationManager.class})
public class Start
{
	public static void main(String[] args)
	{
		// JUnitCore hands a test no arguments, so the command line reaches start() through this
		// property.
		System.setProperty("start.commands", String.join(" ", args));
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures())
		{
			System.err.println(failure.getTrace());
		}
		// Exit status 1 means at least one failure; its trace was printed above.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	// These count what show() has already printed. Each call then prints only what is new, and the
	// recursive call shares them.
	private int _urlsShown = 0;
	private int _notificationsShown = 0;

	@Test
	public void start() throws Exception
	{
		GameServer server = GameServer.start();
		// Set before any Page is created, so the value is already in place when the app starts.
		System.setProperty("serverURL", server.url + "/v2/");
		System.out.println("game server stand-in at " + server.url);
		try
		{
			Page page = new Page();
			page.settle();
			show(page);
			// With no commands, split gives one empty string, which the isEmpty check skips.
			for (String command : System.getProperty("start.commands", "").trim().split("\\s+"))
			{
				if (command.isEmpty())
				{
					continue;
				}
				if (command.startsWith("http://"))
				{
					System.out.println("\n> page follows the link " + command);
					page.open(command);
				}
				else
				{
					System.out.println("\n> page sends " + command);
					page.send(command);
				}
				show(page);
			}
			System.out.println();
			Files.walk(Environment.getExternalStorageDirectory().toPath()).filter(Files::isRegularFile)
					.forEach(file -> System.out.println("external storage holds " + file));
		}
		finally
		{
			// Stopped even when a command throws, which frees the port and the executor threads.
			server.stop();
		}
	}

	private void show(Page page) throws Exception
	{
		List<String> urls = page.loadedURLs();
		for (; _urlsShown < urls.size(); _urlsShown++)
		{
			System.out.println("WebView loads " + urls.get(_urlsShown));
		}
		List<Notification> notifications = page.notifications();
		for (; _notificationsShown < notifications.size(); _notificationsShown++)
		{
			Notification notification = notifications.get(_notificationsShown);
			System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		// Drains every Intent started since the last call; a null means none is left.
		for (Intent intent = page.nextStartedActivity(); intent != null; intent = page.nextStartedActivity())
		{
			System.out.println("starts " + intent + (intent.getData() != null ? " for " + intent.getData() : "") + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
			// Present only when the Intent is a chooser.
			Intent chosen = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			if (chosen != null)
			{
				System.out.println("  to choose for " + chosen + " " + chosen.getExtras());
			}
			// Only an APK install gets the installer's part, using the bundleId the page last
			// received.
			if ("application/vnd.android.package-archive".equals(intent.getType()))
			{
				JSONObject gameInfo = page.lastArgument("glUpdateGameInfo");
				System.out.println("\n> the package installer installs " + intent.getData().getPath() + " and sends PACKAGE_ADDED for " + gameInfo.getString("bundleId"));
				page.packageAdded(gameInfo.getString("bundleId"));
				// Prints what the app did in answer to PACKAGE_ADDED before the loop goes on.
				show(page);
			}
		}
	}
}
