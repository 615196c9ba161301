/*
 * Tests the getGameInfo: command and the data classes behind it. These cover the page's glUpdate
 * calls for related news, related games and game info, and the null answer for a game the server
 * lacks. They also cover how a server reply is read by its errorCode, the JSON that GLGameInfo and
 * GSBase write, and a second fetch after the first ends. The tests that use the server start from
 * its default data, whose game id is 717090.
 */
package com.melvolix.game717090;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Message;

import gameserver.GameServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GetGameInfoTest extends AppTestBase
{
	@Test
	public void getGameInfoAnswersRelatedContentAndTheGameInfoWithTheSizeOfItsFiles() throws Exception
	{
		Page page = startWithGameInfo();

		JSONArray news = page.lastArgument("glUpdateRelatedNews").getJSONArray("relatedContentElements");
		assertEquals(2, news.length());
		assertEquals("星河远航新手攻略", news.getJSONObject(1).getString("title"));
		// The adId is read as text; the reply test below sends a number and expects its string
		// form.
		assertEquals("8", news.getJSONObject(1).getString("adId"));
		JSONObject game = page.lastArgument("glUpdateRelatedGames").getJSONArray("relatedContentElements").getJSONObject(0);
		assertEquals("shouyou", game.getString("type"));
		assertEquals("星河远航2", game.getString("title"));

		JSONObject info = page.lastArgument("glUpdateGameInfo");
		assertEquals("星河远航", info.getString("name"));
		assertEquals("Android 4.4", info.getString("systemRequired"));
		assertEquals(server.url + "/files/gameData.zip", info.getString("dataPackageURL"));
		File files = GameServer.kFilesFolder;
		// fileSize is the APK plus the data package in KB with one decimal, e.g. 3174 bytes give
		// 3174 / 1024 = 3.0996, shown as "3.1KB".
		long size = new File(files, "game.apk").length() + new File(files, "gameData.zip").length();
		assertEquals(String.format("%.1fKB", size / 1024.0f), info.getString("fileSize"));
	}

	@Test
	public void aGameThatTheServerDoesNotHoldAnswersNull() throws Exception
	{
		// With the id replaced in the data, the server holds no game 717090, so glUpdateGameInfo
		// gets null and no related news is sent.
		Page page = start(GameServer.defaultData().replace("\"717090\"", "\"1\""), GameServer.kFilesFolder);
		page.send("getGameInfo:");

		assertEquals(Collections.singletonList("glUpdateGameInfo(null);"), page.calls("glUpdateGameInfo"));
		assertTrue(page.calls("glUpdateRelatedNews").isEmpty());
	}

	@Test
	public void gameDataFailsOnANonZeroErrorCodeAndReadsTheResultOtherwise() throws Exception
	{
		// The data's file URLs hold a {server} placeholder; it is filled in before the first game
		// is cut out to serve as a reply's result.
		String result = GameServer.defaultData().replace("{server}", "http://127.0.0.1");
		result = new JSONObject(result).getJSONArray("games").getJSONObject(0).toString();

		GLGameInfo refused = new GLGameInfo("717090");
		// Each object starts as completed, so a change to failed can only come from reading the
		// reply.
		refused.lastGetState = GSBaseData.kOperateDataState.completed;
		// A nonzero errorCode fails the read even with a full result, and no field is filled.
		refused.didReciveResponseStringFromServer("{\"errorCode\":1, \"errorMessage\":\"not found\", \"result\":" + result + "}");
		assertEquals(GSBaseData.kOperateDataState.failed, refused.lastGetState);
		assertNull(refused.name);

		GLGameInfo notJSON = new GLGameInfo("717090");
		notJSON.lastGetState = GSBaseData.kOperateDataState.completed;
		// A reply that is not JSON, such as a network sign-in page, fails as well.
		notJSON.didReciveResponseStringFromServer("<html><body>Sign in to this network</body></html>");
		assertEquals(GSBaseData.kOperateDataState.failed, notJSON.lastGetState);

		GLGameInfo answered = new GLGameInfo("717090");
		answered.lastGetState = GSBaseData.kOperateDataState.completed;
		answered.didReciveResponseStringFromServer("{\"errorCode\":0, \"errorMessage\":\"\", \"result\":" + result + "}");
		assertEquals(GSBaseData.kOperateDataState.completed, answered.lastGetState);
		assertEquals("星河远航", answered.name);
		assertEquals("31", answered.adId);
		assertEquals(Arrays.asList("冒险", "单机"), answered.tags);

		GLRelatedContent related = new GLRelatedContent("717090", GLRelatedContent.kGLRelatedContentType.news);
		related.lastGetState = GSBaseData.kOperateDataState.completed;
		// The second element, with only a title, is dropped; the numeric adId 5 of the first is
		// kept as "5".
		related.didReciveResponseStringFromServer("{\"errorCode\":0, \"errorMessage\":\"\", \"result\":[{\"contentId\":\"1\", \"contentType\":\"news\", \"title\":\"t\", \"thumbnailUrl\":\"u\", \"adId\":5}, {\"title\":\"incomplete\"}]}");
		assertEquals(1, related.relatedContentElements.size());
		assertEquals("5", related.relatedContentElements.get(0).adId);
	}

	@Test
	public void gameInfoJSONEscapesItsTextAndLeavesOutNullElements() throws Exception
	{
		GLGameInfo info = new GLGameInfo("1");
		info.name = "A \"B\" C\\D";
		// The CR LF pair is removed from detail rather than escaped, so the two lines are joined.
		info.detail = "line 1\r\nline 2";
		// The null tag is left out of the array, which keeps one element.
		info.tags = new ArrayList<String>(Arrays.asList("x", null));
		info.gsScore = 8.5f;

		JSONObject json = new JSONObject(info.toJSON());
		assertEquals("A \"B\" C\\D", json.getString("name"));
		assertEquals("line 1line 2", json.getString("detail"));
		assertEquals(1, json.getJSONArray("tags").length());
		assertEquals(8.5, json.getDouble("gsScore"), 0);
		// A field that was never set is written as JSON null, not left out.
		assertTrue(json.isNull("alias"));
	}

	@Test
	public void gameInfoIsFetchedAgainOnceItsRequestIsOver() throws Exception
	{
		start(GameServer.defaultData(), GameServer.kFilesFolder);
		final List<Integer> states = new ArrayList<Integer>();
		// The Handler collects the what of each message, the state's int value.
		Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				states.add(msg.what);
			}
		};
		GLGameInfo info = new GLGameInfo("717090");
		info.getDataWithHandler(handler);
		assertTrue(Page.runUntil(() -> states.size() == 1));
		// The second fetch starts only after the first has posted its state, and it must post
		// completed again, so a finished request does not block the next.
		info.getDataWithHandler(handler);
		assertTrue(Page.runUntil(() -> states.size() == 2));
		int completed = GSBaseData.kOperateDataState.completed.value();
		assertEquals(Arrays.asList(completed, completed), states);
	}

	@Test
	public void dataJSONHoldsArraysBooleansLongsAndNullValues() throws Exception
	{
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		values.put("names", new String[] {"a", "b"});
		values.put("installed", true);
		values.put("size", 31469625L);
		values.put("detail", null);

		// convertObjectToJSON writes a String array as a JSON array, keeps booleans and longs
		// typed, and writes a null map value as null instead of leaving it out.
		JSONObject json = new JSONObject(GSBase.convertObjectToJSON(values));
		assertEquals("b", json.getJSONArray("names").getString(1));
		assertTrue(json.getBoolean("installed"));
		assertEquals(31469625L, json.getLong("size"));
		assertTrue(json.isNull("detail"));
	}
}
