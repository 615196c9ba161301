/*
 * Reads the game id and data package URL from the bundled gameconfig.json asset during
 * construction. Any failure is logged and leaves the fields null, or leaves only gameId set when
 * the URL key is missing.
 */
package com.melvolix.game717090;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;
import org.json.JSONTokener;

public class GLGameConfig {
	public String gameId = null;
	public String gameDataPackageURL = null;
	
	public GLGameConfig(AssetManager asset) {
		do {
			if (asset == null) {
				break;
			}
			
			try {
				InputStream inputStream = asset.open("gameconfig.json", AssetManager.ACCESS_BUFFER);

				do {
					if (inputStream == null) {
						break;
					}
					
					try {
						InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
						BufferedReader bufferReader = new BufferedReader(inputStreamReader);
						String str = null;
						StringBuffer sb = new StringBuffer();
						
						// readLine drops line breaks, so the lines are joined directly before
						// parsing.
						while((str = bufferReader.readLine()) != null) {
							sb.append(str);			
						}
						
						String rawJSONString = sb.toString();
						JSONTokener jsonParser = new JSONTokener(rawJSONString);
						
						do {
							if (jsonParser == null) {
								break;
							}
							
							// A top level that is not an object throws ClassCastException; a
							// missing key throws JSONException. Both are logged by the catch
							// below.
							JSONObject json = (JSONObject) jsonParser.nextValue();
							
							this.gameId = json.getString("gameId");
							this.gameDataPackageURL = json.getString("gameDataPackageURL");
						} while (false);

					} catch (Exception ex) {
						GSBaseLog.error("加载GameConfig出错:\n" + ex.toString());
					}

					// Runs after the inner catch, so the stream is closed even when reading or
					// parsing fails.
					inputStream.close();
				} while (false);
			} catch (Exception ex) {
				GSBaseLog.error("加载GameConfig出错:\n" + ex.toString());
			}
		} while (false);
	}
}
