/*
 * Fetches a remote file's size with a HEAD request and reports it to the caller's handler in the
 * message's what field. The internal handler gets connection states from the base connector. For
 * connectorIsBusying, completed, failed and unknow it sends one message: Content-Length on
 * completed, otherwise 0. Other states are ignored.
 */
package com.melvolix.game717090;

import android.os.Handler;
import android.os.Message;

public class GSBaseHTTPFileSizeGetter extends GSBaseHTTPConnector
{
	protected Handler _connectionHandler = null;
	protected Handler _fileSizeHandler = null;
	public GSBaseHTTPFileSizeGetter()
	{
		// A Handler made this way binds to the constructing thread's Looper, so the constructor
		// must run on a thread that has one.
		_connectionHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				kConnectionState connectionState = kConnectionState.valueOf(msg.what);
				GSBaseHTTPResponse response = null;
				if ((msg.obj != null) && (msg.obj instanceof GSBaseHTTPResponse))
				{
					response = (GSBaseHTTPResponse)msg.obj; 
				}
				switch (connectionState)
				{
				case connectorIsBusying:
				case completed:
				case failed:
				case unknow:
					long fileSize = 0;
					if ((connectionState == kConnectionState.completed) && (response != null))
					{
						fileSize = response.getContentLength();
					}
					
					if (_fileSizeHandler != null)
					{
						Message backMessage = new Message();
						// The size is narrowed to int to fit in what; -1 from a missing
						// Content-Length passes through.
						backMessage.what = (int) fileSize;
						_fileSizeHandler.sendMessage(backMessage);
					}
					break;
				default:
					break;
				}
			}
		};
	}
	
	public void getFileSizeFromURLWithHandler(String aURLString,Handler aCallBackHandler)
	{
		// A null or empty URL is answered at once with 0, the same value a failure gives.
		if (aURLString == null || aURLString.length() < 1)
		{
			if(aCallBackHandler != null)
			{
				Message msg = new Message();
				msg.what = 0;
				aCallBackHandler.sendMessage(msg);
			}
			return;
		}
		// Only one caller handler is kept; a later call replaces it.
		_fileSizeHandler = aCallBackHandler;
		super.connect(aURLString, kRequestMethod.head,null, _connectionHandler);
		
	}
}
