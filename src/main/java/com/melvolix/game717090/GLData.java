/*
 * Base class for the launcher's server requests. It supplies the server URL, where a "serverURL"
 * system property overrides the built-in default, and it always uses POST. It wraps each request
 * body in an envelope carrying device and app details, then unpacks the reply. The superclass
 * drives the exchange. Subclasses provide the request body and receive the parsed "result" through
 * didReciveJSONObjectFromServer.
 */
package com.melvolix.game717090;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GLData extends GSBaseData {
	protected final String kServerURL = "https://appapi2.melvolix.com/v2/";
	
	public String id = null;
	
	public GLData(String id) {
		super();
		
		this.id = id;
	}
	
	/**
	 * Hook for subclasses. It receives the result as an object or an array, or both null when
	 * errorCode is nonzero or result is some other type.
	 */
	protected void didReciveJSONObjectFromServer(JSONObject jsonObject, JSONArray jsonArray) {
		
	}
	
	@Override
	protected String didGetServerURL() {
		return System.getProperty("serverURL", kServerURL);
	}
	
	@Override
	protected GSBaseHTTPConnector.kRequestMethod didGetConnectionHTTPMethod() {
		return GSBaseHTTPConnector.kRequestMethod.post;
	}
	
	@Override
	protected byte[] didConvertRequestParamsFromStringToBytesForPOST(String params) {
		do {
			// Null or empty params skip the envelope and reach the superclass unchanged.
			if (params == null) {
				break;
			}
			
			if (params.length() <= 0) {
				break;
			}
			
			// params is inserted raw as the "request" value, so it must already be JSON:
			// {"gameId":"7"} becomes {..., "request":{"gameId":"7"}}. Device and app values come
			// from the shared GameLauncher objects.
			String newParams = "{\"deviceType\":\""+ GameLauncher.device.deviceModel +"\", " +
					"\"deviceId\":\"" + GameLauncher.device.deviceId + "\"," +
					"\"os\":\"Android\",\"osVersion\":\""+ GameLauncher.device.systemFullVersion +"\"," +
					"\"app\":\"GameLauncher\",\"appVersion\":\""+ GameLauncher.app.version +"\"," +
					"\"request\":" + params + "}";
			params = newParams;
		} while (false);
		
		return super.didConvertRequestParamsFromStringToBytesForPOST(params);
	}
	
	@Override
	protected void didReciveResponseStringFromServer(String rtn) {
		super.didReciveResponseStringFromServer(rtn);
		
		do {
			try {
				// Only a completed fetch, a state the superclass sets, is parsed; any other state
				// is left as it is.
				if (lastGetState != kOperateDataState.completed) {
					break;
				}

				if (rtn == null || rtn.length() < 1) {
					break;
				}
				
				JSONTokener jsonParser = new JSONTokener(rtn);
				// A reply that is a JSON array or a scalar throws ClassCastException here and is
				// marked failed in the catch.
				JSONObject returnJSON = (JSONObject) jsonParser.nextValue();
				
				if (returnJSON == null) {
					break;
				}
				
				int errorCode = returnJSON.getInt("errorCode");
				// Required field; a missing message is treated as a parse error
				returnJSON.getString("errorMessage");
				
				JSONObject networkJSONObject = null;
				JSONArray networkJSONArray = null;
				
				do {
					// A nonzero errorCode marks the request failed, but the hook below still runs
					// with both arguments null.
					if (errorCode != 0) {
						lastGetState = kOperateDataState.failed;
						break;
					}
					
					Object result = returnJSON.get("result");
					
					if (result instanceof JSONObject) {
						networkJSONObject = (JSONObject)result;
						break;
					}
					
					if (result instanceof JSONArray) {
						networkJSONArray = (JSONArray)result;
						break;
					}
				} while (false);
				
				didReciveJSONObjectFromServer(networkJSONObject, networkJSONArray);
			} catch (JSONException | ClassCastException ex) {
				// A reply without its required fields, or not a JSON object, is a failed request
				lastGetState = kOperateDataState.failed;
				GSBaseLog.log("GLData从JSON中建立出错:\n" + ex.toString());
			} 
		} while (false);
	}
}
