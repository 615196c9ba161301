/*
 * Game details fetched from the "TwoGetSyContent" endpoint by game id and filled from the "result"
 * object of the reply. The id is sent as the request body, which GLData wraps in its envelope, and
 * the reply's gameId then overwrites id.
 */
package com.melvolix.game717090;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GLGameInfo extends GLData {
	public String name = null;
	public String alias = null;
	public String developer = null;
	public String type = null;
	public String language = null;
	public ArrayList<String> tags = null;
	public String version = null;
	public String adId = null;
	public String iconURL = null;
	public ArrayList<String> previewImageURLs = null;
	public String detail = null;
	public String originURL = null;
	public String videoContent = null;
	public float gsScore = 0.0f;
	public float gsHotIndex = 0.0f;
	public float gsHotIndexLikeCount = 0.0f;
	public float gsHotIndexUnlikeCount = 0.0f;
	public String systemRequired = null;
	public String bundleId = null;
	public String fileURL = null;
	public String fileSize = null;
	public String dataPackageURL = null;
	
	public GLGameInfo(String id) {
		super(id);
	}
	
	@Override
	protected String didGetServerDataPort() {
		return "TwoGetSyContent";
	}
	
	@Override
	protected String didGetRequestParamsForPOST() {
		// A null id sends {"gameId":""}.
		String gameId = "";
		
		if (id != null) {
			gameId = id;
		}
		
		// Example: id "7" gives {"gameId":"7"}.
		return "{\"gameId\":\"" + gameId + "\"}";
	}
	
	@Override
	protected void didReciveJSONObjectFromServer(JSONObject jsonObject,	JSONArray jsonArray) {
		super.didReciveJSONObjectFromServer(jsonObject, jsonArray);
		
		do {
			JSONObject gameInfoJSON = jsonObject;
			
			// A null object, from a failed request or an array result, leaves every field
			// unchanged.
			if (gameInfoJSON == null) {
				break;
			}
			
			try {
				// Fields are read in order and any missing or mistyped key throws. Fields before
				// the failing key keep their new values and later fields keep their old ones.
				id = gameInfoJSON.getString("gameId");
				name = gameInfoJSON.getString("title");
				alias = gameInfoJSON.getString("subtitle");
				developer = gameInfoJSON.getString("developer");
				type = gameInfoJSON.getString("type");
				language = gameInfoJSON.getString("language");
				tags = getStringArrayInJSONObject(gameInfoJSON, "tags", false);
				version = gameInfoJSON.getString("version");
				// Read as an int and stored as text, so 305 becomes "305".
				adId = String.valueOf(gameInfoJSON.getInt("adId"));
				iconURL = gameInfoJSON.getString("iconURL");
				previewImageURLs = getStringArrayInJSONObject(gameInfoJSON, "previewImageURLs", false);
				detail = gameInfoJSON.getString("detail");
				originURL = gameInfoJSON.getString("originURL");
				videoContent = gameInfoJSON.getString("videoContent");
				// The reply key "score" fills gsScore; each double is narrowed to float.
				gsScore = (float) gameInfoJSON.getDouble("score");
				gsHotIndex = (float) gameInfoJSON.getDouble("gsHotIndex");
				gsHotIndexLikeCount = (float) gameInfoJSON.getDouble("gsHotIndexLikeCount");
				gsHotIndexUnlikeCount = (float) gameInfoJSON.getDouble("gsHotIndexUnlikeCount");
				systemRequired = gameInfoJSON.getString("systemRequired");
				bundleId = gameInfoJSON.getString("bundleId");
				fileURL = gameInfoJSON.getString("fileURL");
				fileSize = gameInfoJSON.getString("fileSize");
				// The reply key "dataPackage" fills dataPackageURL.
				dataPackageURL = gameInfoJSON.getString("dataPackage");
			} catch (JSONException ex) {
				GSBaseLog.log("GLGameInfo从JSON中建立出错:\n" + ex.toString());
			} 
		} while (false);
	}
}
