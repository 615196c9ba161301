/*
 * Builds game info from the bundled gameinfo.json asset instead of the server, passing the file
 * through the same parser used for network replies. The asset must therefore follow the reply
 * layout, with errorCode, errorMessage and a result object.
 */
package com.melvolix.game717090;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GLGameInfoFromAssets extends GLGameInfo {
	public GLGameInfoFromAssets(AssetManager asset) {
		// id starts null and is later set from the asset's gameId.
		super(null);
		
		do {
			if (asset == null) {
				break;
			}
			
			try {
				InputStream inputStream = asset.open("gameinfo.json", AssetManager.ACCESS_BUFFER);

				do {
					if (inputStream == null) {
						break;
					}
					
					try {
						InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
						BufferedReader bufferReader = new BufferedReader(inputStreamReader);
						String str = null;
						StringBuffer sb = new StringBuffer();
						
						while((str = bufferReader.readLine()) != null) {
							sb.append(str);			
						}
						
						String rawJSONString = sb.toString();
						
						// Marked completed first, because the parser ignores replies unless the
						// fetch has completed.
						this.lastGetState = kOperateDataState.completed;
						this.didReciveResponseStringFromServer(rawJSONString);
					} catch (Exception ex) {
						GSBaseLog.error("加载GameInfoFromAssets出错:\n" + ex.toString());
					}
					
					inputStream.close();
				} while (false);
			} catch (Exception ex) {
				GSBaseLog.error("加载GameInfoFromAssets出错:\n" + ex.toString());
			}

		} while (false);
	}
	
	/**
	 * True only when parsing reached the "title" key and gave a non-empty name.
	 */
	public boolean isValid() {
		boolean value = this.name != null && this.name.length() > 0;
		return value;
	}
}
