/*
 * Runs one HTTP GET, POST or HEAD request at a time on a background thread and reports the outcome
 * to an Android Handler. The message's what is a kConnectionState value and its obj is the
 * response or null. connect() turns away new work while _connectionThread is set. The thread opens
 * the connection, writes any POST body, then reads the body in chunks into one growing buffer
 * until the stream ends or disconnect() raises the break flag. Protected did... hooks run in a
 * fixed order: thread setup, pre-connect, per-chunk processing, final state, then the callback.
 */
package com.melvolix.game717090;

import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class GSBaseHTTPConnector {

	/**
	 * Size in bytes of the read buffer, and of the slack added each time the accumulated response
	 * buffer grows; 1024*1024 is 1 MiB.
	 */
	protected int _responseBytesBufferDefaultSize = (1024*1024);
	
	public static enum kRequestMethod {
		get, 
		post, 
		head,
	}
	
	public static enum kConnectionState {
		unknow(0), 
		connectorIsBusying(1), 
		progress(2),
		finished(3),
		completed(4), 
		failed(5);
		private kConnectionState(int value) {
			_value = value;
		}
		private int _value = 0;
		/**
		 * Maps a stored int back to its state: 0 to 4 pick their constants, and anything else,
		 * including 5 or -1, yields failed.
		 */
		public static kConnectionState valueOf(int value) {
			kConnectionState returnCodeResult = failed;
			switch (value) {
			case 0:
				returnCodeResult = unknow;
				break;
			case 1:
				returnCodeResult = connectorIsBusying;
				break;
			case 2:
				returnCodeResult = progress;
				break;
			case 3:
				returnCodeResult = finished;
				break;
			case 4:
				returnCodeResult = completed;
				break;				
			default:
				break;
			}
			return returnCodeResult;
		}
		public int value() {
			return _value;
		}
	}
	
	/**
	 * Written by the connection thread: progress at start, then finished, completed, or the state
	 * chosen by didGetFinalConnectionStateFromLastConnectionState.
	 */
	public kConnectionState connectionState = kConnectionState.unknow;
	
	// 连接处理相关
	protected String _requestURL = null;
	protected kRequestMethod _requestMethod = kRequestMethod.get;
	protected byte[] _postParamBytes = null;
	protected HttpURLConnection _httpURLConnection = null;
	protected Handler _connectionCallBackHandler = null;
	protected boolean _needBreakFromConnection = false;
	protected Thread _connectionThread = null;
	
	// 连接处理(Connection)
	protected synchronized void connect(
			String requestURL, 
			kRequestMethod requestMethod, 
			byte[] postParamBytes,
			Handler connectionCallBackHandler){
		// A set thread means a request is still running, so the new request is dropped. Only the
		// new caller's handler gets connectorIsBusying; the running request keeps its own handler.
		if (_connectionThread != null) {
			if (connectionCallBackHandler != null) {
				Message msg = new Message();
				msg.what = kConnectionState.connectorIsBusying.value();
				connectionCallBackHandler.sendMessage(msg);
			}
			return;
		}
		_requestURL = requestURL;
		_requestMethod = requestMethod;
		_postParamBytes = postParamBytes;
		_connectionCallBackHandler = connectionCallBackHandler;
		// Reset so that a disconnect() aimed at the previous request does not stop this one.
		_needBreakFromConnection = false;
		_connectionThread = new Thread(){
			@Override
			public void run() {
				GSBaseHTTPResponse httpResponse = null;
				try {

					// 初始化相关状态
					connectionState = kConnectionState.progress;
					// A null or empty URL skips the request entirely; the state stays progress and
					// is resolved below to failed, or to finished after a disconnect.
					response: if (_requestURL != null && _requestURL.length() > 0) {
					
						URL url = new URL(_requestURL);
						URLConnection urlConn = url.openConnection();
						// A URL whose connection is not an HttpURLConnection is abandoned the same
						// way as an empty URL.
						if (urlConn == null || (urlConn instanceof HttpURLConnection) == false) {
							break response;
						}
						_httpURLConnection = (HttpURLConnection) urlConn;
						
						
						// 设置连接
						switch (_requestMethod) {
						case get:
							_httpURLConnection.setRequestMethod("GET");
							break;
						case post:
							_httpURLConnection.setRequestMethod("POST");
							break;
						case head:
							_httpURLConnection.setRequestMethod("HEAD");
							break;
						}
						
						// Runs after the method is set and before any body is written, so request
						// settings can still be changed here.
						didHTTPURLConnectionWillConnect(_httpURLConnection);
						
						// 设置Post参数
						do{
							// The GET helper passes null, so no body is sent; a POST with an empty
							// array is also sent without output.
							if (_postParamBytes == null || _postParamBytes.length <= 0) {
								break;
							}
							OutputStream postOutputStream = null;
							try{
								_httpURLConnection.setDoOutput(true);
								postOutputStream = _httpURLConnection.getOutputStream();
								if (postOutputStream != null){
									postOutputStream.write(_postParamBytes);
									postOutputStream.flush();
								}
							}catch (Exception e) {
								// A failed body write is only logged, and the code still goes on
								// to read the response.
								GSBaseLog.error("GSBaseHTTPConnector设置Post参数错误:\n" + e.toString());
							}finally{
								if (postOutputStream != null) {
									postOutputStream.close();
								}
							}
						}while(false);
						
						// 读取返回数据
						InputStream responseInputStream = null;
						try{
							byte[] dataBytes = null;
							responseInputStream = _httpURLConnection.getInputStream();
							if (responseInputStream != null) {
								int readedBytesCount = 0;
								int totalReadedBytesCount = 0;
								// One buffer is reused for every read, so each chunk is copied
								// into dataBytes before the next read overwrites it.
								byte[] bytesBuffer = new byte[_responseBytesBufferDefaultSize];
								readedBytesCount = responseInputStream.read(bytesBuffer);
								// Stops when read returns -1 or 0, or once disconnect() has set
								// the flag; the flag is checked only between reads, so a read
								// already in progress finishes first.
								while(readedBytesCount > 0 && _needBreakFromConnection == false){
									// 处理接收到的数据
									GSBaseValidBytes realValidBytes = new GSBaseValidBytes(bytesBuffer, readedBytesCount);
									
									// The hook may return changed bytes or null; null or a zero
									// count drops this chunk from the response.
									realValidBytes = didProcessBytesRecivedFromServer(_httpURLConnection, realValidBytes);
									if (realValidBytes != null 
											&& realValidBytes.bytes != null 
											&& realValidBytes.validBytesCount > 0) {
										byte[] addBytes = realValidBytes.bytes;
										int addBytesCount = realValidBytes.validBytesCount;


										// 放到数据总Buffer中
										if (dataBytes == null) {
											// On the first chunk, room is made for the chunk plus
											// 1 MiB of slack: for example, a 4096-byte chunk
											// allocates 1052672 bytes.
											dataBytes = new byte[_responseBytesBufferDefaultSize + addBytesCount];
											System.arraycopy(addBytes, 0, dataBytes, 0, addBytesCount);
										} else if (dataBytes.length - totalReadedBytesCount > addBytesCount){
											System.arraycopy(addBytes, 0, dataBytes, totalReadedBytesCount, addBytesCount);
										} else {
											byte[] newDataBytes = new byte[dataBytes.length + addBytesCount + _responseBytesBufferDefaultSize];
											System.arraycopy(dataBytes, 0, newDataBytes, 0, totalReadedBytesCount);
											System.arraycopy(addBytes, 0, newDataBytes, totalReadedBytesCount, addBytesCount);
											dataBytes = newDataBytes;
										}

										totalReadedBytesCount += addBytesCount;
									}

									
									// 继续读
									readedBytesCount = responseInputStream.read(bytesBuffer);
								}
								
								// Trims off the slack, so 5000 kept bytes in a 1052672-byte buffer
								// become a 5000-byte array. If no bytes were kept, dataBytes stays
								// null.
								if (dataBytes != null && dataBytes.length > totalReadedBytesCount) {
									byte[] newDataBytes = new byte[totalReadedBytesCount];
									System.arraycopy(dataBytes, 0, newDataBytes, 0, totalReadedBytesCount);
									dataBytes = newDataBytes;
								}

								// A disconnected read builds no response object; only a full read
								// yields completed, with progress 1.0.
								if (_needBreakFromConnection) {
									connectionState = kConnectionState.finished;
								}else{
									connectionState = kConnectionState.completed;
									httpResponse = new GSBaseHTTPResponse(_httpURLConnection, 1.0f, dataBytes);
								}
							}
						}catch (Exception e) {
							GSBaseLog.error("GSBaseHTTPConnector读取Response错误:\n" + e.toString());
							// No response reads this connection, so its socket and error stream
							// are released at once.
							_httpURLConnection.disconnect();
						}finally{
							if (responseInputStream != null ) {
								responseInputStream.close();
							}
							if (_httpURLConnection != null ) {
								// Only the field is cleared. A response still reads the connection's
								// headers, so a read that succeeded is not disconnected here.
								_httpURLConnection = null;
							}
						}
					}
				} catch (Exception e) {
					httpResponse = null;
					GSBaseLog.error("GSBaseHTTPConnector获取数据失败:\nURL:" + _requestURL + "\n" + e.toString());
				}
				// 连接状态（是否是断开、连接失败、连接完成）
				if (connectionState != kConnectionState.completed) {
					// A completed state is left as is; any other state, including progress after
					// an early exit or an exception, is resolved by the hook.
					connectionState = didGetFinalConnectionStateFromLastConnectionState(connectionState);
				}

				// Cleared before the callback, so a new connect() made once its message arrives
				// is not rejected as busy.
				_connectionThread = null;
				// 回调函数
				didReciveResponseFinishedWithConnectionState(connectionState, httpResponse, true);
				
			}
		};
		// 初始化及启动线程
		didInitialConnectionThreadProperties(_connectionThread);
		_connectionThread.start();
	}
	
	/**
	 * Only raises the flag; the thread checks it between reads and then ends as finished without a
	 * response object.
	 */
	public synchronized void disconnect() {
		_needBreakFromConnection = true;
	}
	
	public void getToURLWithHandler(String url, Handler connectionCallBackHandler) {
		connect(url, kRequestMethod.get, null, connectionCallBackHandler);
	}
	
	public void postToURLWithHandler(String url, byte[] postData, Handler connectionCallBackHandler) {
		connect(url, kRequestMethod.post, postData, connectionCallBackHandler);
	}
	
	/**
	 * Encodes the string as UTF-8. A null or empty string, or a failed encoding, sends the POST
	 * without a body.
	 */
	public void postToURLWithHandler(String url, String postDataString, Handler connectionCallBackHandler) {
		byte[] postDataBytes = null;
		if (postDataString != null && postDataString.length() > 0) {
			try {
				postDataBytes = postDataString.getBytes("UTF-8");
			} catch (Exception e) {
				postDataBytes = null;
				GSBaseLog.error("GSBaseHTTPConnector转换Post参数时发生错误:\n" + e.toString());
			}
		}
		connect(url, kRequestMethod.post, postDataBytes, connectionCallBackHandler);
	}
	
	// 连接事件及过程中断事件
	protected synchronized void didInitialConnectionThreadProperties(Thread connectionThread){
		
	}
	
	protected synchronized void didHTTPURLConnectionWillConnect(HttpURLConnection httpURLConnection){
		
	}
	
	// Do what with bytes received from HTTP Server
	// 返回值表示可用于回调函数使用的数据
	protected synchronized GSBaseValidBytes didProcessBytesRecivedFromServer(
			HttpURLConnection httpURLConnection, 
			GSBaseValidBytes bytesRecivedFromServer){
		return bytesRecivedFromServer;
	}
	
	
	protected synchronized void didReciveResponseFinishedWithConnectionState(
			kConnectionState connectionState, 
			GSBaseHTTPResponse httpResponse, 
			boolean invokeHandlerBack){
		// With invokeHandlerBack false or no handler, the result is dropped. The message is built
		// on the connection thread and handled on the handler's own thread.
		if (invokeHandlerBack && _connectionCallBackHandler != null) {
			Message connectionCallBackMessage = new Message();
			connectionCallBackMessage.what = connectionState.value();
			connectionCallBackMessage.obj = httpResponse;
			_connectionCallBackHandler.sendMessage(connectionCallBackMessage);
		}
	}
	
	/**
	 * Unless the request completed, a raised disconnect flag gives finished and anything else
	 * gives failed.
	 */
	protected synchronized kConnectionState didGetFinalConnectionStateFromLastConnectionState(kConnectionState lastConnectionState){
		if (lastConnectionState == kConnectionState.completed) {
			return kConnectionState.completed;
		}else if (_needBreakFromConnection) {
			return kConnectionState.finished;
		}else{
			return kConnectionState.failed;
		}
	}
}
