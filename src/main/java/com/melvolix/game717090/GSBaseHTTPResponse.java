/*
 * Bundles a connection with a progress value and optional body bytes; its getters read headers
 * from the connection and return null or 0 when there is none.
 */
package com.melvolix.game717090;

import java.net.HttpURLConnection;

public class GSBaseHTTPResponse
{
	protected HttpURLConnection _httpURLConnection = null;
	public float downloadProgress = 0;
	public byte[] contentBytes = null;
	
	public GSBaseHTTPResponse(HttpURLConnection aHttpURLConnection,float aDownloadProgress,byte[] aResponseBytes)
	{
		_httpURLConnection = aHttpURLConnection;
		downloadProgress = aDownloadProgress;
		contentBytes = aResponseBytes;
	}
	public String getContentType()
	{
		if (_httpURLConnection != null)
		{
			return _httpURLConnection.getContentType();
		}
		return null;
	}
	
	public long getContentLength()
	{
		if (_httpURLConnection != null)
		{
			return _httpURLConnection.getContentLength();
		}
		// 0 means no connection; a connection itself gives -1 for an unknown length.
		return 0;
	}
}
