/*
 * Stands in for the web page, driving the activity through a Page: each test sends a command or
 * follows a link, then checks the result passed back to the page by a javascript: call, or the
 * Intent the activity starts. The helper changes the running activity's required system before
 * each check, so one started page can test several requirements.
 */
package com.melvolix.game717090;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;

public class PageCommandsTest extends AppTestBase
{
	/** Robolectric's device runs Android 15. */
	private static String checkInstallEnvironment(Page page, String systemRequired) throws Exception
	{
		// Written on the live activity, so the next checkInstallEnvironment: reads it without a
		// restart.
		page.activity._gameInfo.systemRequired = systemRequired;
		page.send("checkInstallEnvironment:");
		JSONObject result = page.lastArgument("glUpdateCheckInstallEnvironmentResult");
		assertEquals("yes", result.getString("isDiskSpaceEnough"));
		return result.getString("isValidSystem");
	}

	@Test
	public void checkInstallEnvironmentComparesTheVersionsSectionBySectionAsNumbers() throws Exception
	{
		Page page = startWithGameInfo();
		page.send("checkInstallEnvironment:");
		// The game info as started passes on the device.
		assertEquals("yes", page.lastArgument("glUpdateCheckInstallEnvironmentResult").getString("isValidSystem"));

		assertEquals("no", checkInstallEnvironment(page, "Android 16"));
		// A third section above the device's version makes the requirement higher, so it fails.
		assertEquals("no", checkInstallEnvironment(page, "Android 15.0.1"));
		assertEquals("yes", checkInstallEnvironment(page, "Android 15.0+"));
	}

	@Test
	public void shareSendsTheGamesNameAndLinkToTheShareSheet() throws Exception
	{
		Page page = startWithGameInfo();
		page.send("share:");

		Intent chooser = page.nextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		// The name and the link are joined by a single space.
		assertEquals("星河远航 http://www.example.com/games/717090", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void anHttpLinkOpensInTheBrowser() throws Exception
	{
		Page page = new Page();
		page.open("http://www.example.com/news/5001");

		Intent intent = page.nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://www.example.com/news/5001"), intent.getData());
	}
}
