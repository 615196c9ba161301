package com.melvolix.game717090;

import gameserver.GameServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** The app under Robolectric, with the page's part played by Page, against the stand-in game server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.ShadowRecordingWebView.class, Page.ShadowRecordingNotificationManager.class})
public abstract class AppTestBase
{
	protected GameServer server = null;

	/** Starts the stand-in server with this data and these files, points the app at it, and starts the app. */
	protected Page start(String data, File files) throws Exception
	{
		server = new GameServer(data, files);
		// Set before Page builds the activity, so the app starts against this server.
		System.setProperty("serverURL", server.url + "/v2/");
		return new Page();
	}

	/** The same, with the stand-in's own data and files, and the game's info loaded by getGameInfo:. */
	protected Page startWithGameInfo() throws Exception
	{
		Page page = start(GameServer.defaultData(), GameServer.kFilesFolder);
		page.send("getGameInfo:");
		return page;
	}

	@After
	public void stopServer()
	{
		// A test that fails before start leaves server null.
		if (server != null)
		{
			server.stop();
		}
	}
}
