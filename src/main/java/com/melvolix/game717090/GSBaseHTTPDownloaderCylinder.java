/*
 * Downloads a URL into a local file and can resume partway. A header info object records the total
 * and downloaded byte counts and is stored inside the file at its headerBeginByteIndex.
 * downloadFromURLWithHandler either starts a GET or, when nothing remains, reports completion at
 * once. Before connecting, a Range header asks only for the missing bytes. Each received chunk is
 * written where the header says the next byte belongs, capped at the total, and progress goes to
 * the caller's handler. The file handle opens on the first chunk and closes on disconnect or when
 * the response finishes.
 */
package com.melvolix.game717090;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

public class GSBaseHTTPDownloaderCylinder extends GSBaseHTTPConnector
{
	protected String _objectFilePath = null;
	protected GSBaseHTTPDownloadFileHeaderInfo _downloadFileHeaderInfo = new GSBaseHTTPDownloadFileHeaderInfo();
	protected File _objectFile = null;
	/**
	 * Null means the file is not open yet for this connection, which makes the next chunk open it
	 * and seek to the resume position.
	 */
	protected RandomAccessFile _objectFileOperator = null;
	
	public synchronized void downloadFromURLWithHandler(String aURLString,String anObjectFilePath,GSBaseHTTPDownloadFileHeaderInfo aFileHeaderInfo,Handler aCallBackHandler)
	{
		// A running connection thread means a request is in progress, so the new one is refused
		// with connectorIsBusying and no field is changed.
		if (_connectionThread != null)
		{
			if(aCallBackHandler != null)
			{
				Message msg = new Message();
				msg.what = kConnectionState.connectorIsBusying.value();
				aCallBackHandler.sendMessage(msg);
			}
			return;
		}
		
		_objectFilePath = anObjectFilePath;
		_downloadFileHeaderInfo = aFileHeaderInfo;
		// A null header info stands for a fresh download with default values.
		if (_downloadFileHeaderInfo == null)
		{
			_downloadFileHeaderInfo = new GSBaseHTTPDownloadFileHeaderInfo();
		}	
		if (_downloadFileHeaderInfo.isNeedDownloaded())
		{
			super.getToURLWithHandler(aURLString, aCallBackHandler);
		}
		else
		{
			// No connection is made when nothing is left to fetch; the handler is stored here
			// because the finishing call reports completed through it.
			_connectionCallBackHandler = aCallBackHandler;
			connectionState = kConnectionState.completed;
			this.didReciveResponseFinishedWithConnectionState(kConnectionState.completed, null, true);
		}
	}
	
	public void didWriteObjectFileDownloadInfoHeaderWithFileOperator(RandomAccessFile aFileOperator)
	{
		if (aFileOperator != null)
		{
			try
			{
				// The file pointer is saved and restored so that writing the header does not move
				// the position where the next downloaded bytes go.
				long oldSeek = aFileOperator.getFilePointer();
				aFileOperator.seek(_downloadFileHeaderInfo.headerBeginByteIndex);
				_downloadFileHeaderInfo.headInfoToFileWithFileOperator(aFileOperator);
				aFileOperator.seek(oldSeek);
			}
			catch (Exception e)
			{
				GSBaseLog.error("GSBaseHTTPDownloaderCylinder 标记文件下载信息失败:\n" + e.toString());
			}
		}
	}
	
	public void didReadObjectFileDownloadInfoHeaderWithFileOperator(RandomAccessFile aFileOperator)
	{
		if (aFileOperator != null)
		{
			try
			{
				long oldSeek = aFileOperator.getFilePointer();
				aFileOperator.seek(_downloadFileHeaderInfo.headerBeginByteIndex);
				// The stored header replaces the current one; reading starts at the current
				// header's headerBeginByteIndex.
				_downloadFileHeaderInfo = GSBaseHTTPDownloadFileHeaderInfo.headInfoFromFileWithFileOperator(aFileOperator);
				aFileOperator.seek(oldSeek);
			}
			catch (Exception e)
			{
				GSBaseLog.error("GSBaseHTTPDownloaderCylinder 获取文件下载信息失败:\n" + e.toString());
			}
		}
	}
	
	public synchronized void didUpdateDownloadProgress(GSBaseHTTPDownloadFileHeaderInfo aDownloadFileHeaderInfo)
	{
		// Progress is dropped when there is no callback handler; the message carries the progress
		// value and no content bytes.
		if ((aDownloadFileHeaderInfo != null) && (_connectionCallBackHandler != null))
		{
			Message msg = new Message();
			float progress = aDownloadFileHeaderInfo.getDownloadProgress();
			GSBaseHTTPResponse response = new GSBaseHTTPResponse(this._httpURLConnection, progress, null);
			msg.what = kConnectionState.progress.value();
			msg.obj = response;
			_connectionCallBackHandler.sendMessage(msg);
		}
	}
	
	@Override
	synchronized protected void didInitialConnectionThreadProperties(Thread aConnectionThread)
	{
		super.didInitialConnectionThreadProperties(aConnectionThread);
		if (aConnectionThread != null)
		{
			aConnectionThread.setPriority(Thread.MIN_PRIORITY);
		}
	}
	
	@Override
	synchronized protected void didHTTPURLConnectionWillConnect(HttpURLConnection aConnection)
	{
		// A Range header is sent only when bytes remain; for example, next index 1000 and end
		// index 4999 give "bytes=1000-4999", an inclusive range.
		if ((aConnection != null) && (_downloadFileHeaderInfo.getBytesCountNeedDownloaded() > 0))
		{
			long nextDownloadByteIndex = _downloadFileHeaderInfo.getDownloadNextByteIndex();
			long endDownloadByteIndex = _downloadFileHeaderInfo.getDownloadEndByteIndex();
			String rangeValue = null;
			if (nextDownloadByteIndex >= endDownloadByteIndex)
			{
				rangeValue = "bytes=-0";
				
			}
			else
			{
				rangeValue = "bytes="+ String.valueOf(nextDownloadByteIndex) + "-" + String.valueOf(endDownloadByteIndex);
			}
			String rangeKey = "range";
			aConnection.setRequestProperty(rangeKey, rangeValue);
		}
	}
	
	@Override
	synchronized public void disconnect()
	{
		try
		{
			super.disconnect();
			// The file is closed after the base disconnect; an exception in either step is logged
			// and not rethrown.
			if (_objectFileOperator != null)
			{
				_objectFileOperator.close();
				_objectFileOperator = null;
			}
		}
		catch (Exception e)
		{
			GSBaseLog.error("GSBaseHTTPDownloaderCylinder 断开连接时发生错误:\n" + e.toString());
		}
	}

	@Override
	synchronized protected GSBaseValidBytes didProcessBytesRecivedFromServer(HttpURLConnection aOwnerConnection,GSBaseValidBytes aByteBuffer)
	{
		try
		{
			// On the first chunk of a connection the file and any missing parent folders are
			// created, the file is opened, and the pointer moves to the next missing byte.
			if (_objectFileOperator == null)
			{
				_objectFile = new File(_objectFilePath);
				if (_objectFile.exists() == false)
				{//文件不存在
					//创建上级目录
					String parentPath = _objectFilePath.substring(0,_objectFilePath.lastIndexOf(File.separator));
					File parentFolder = new File(parentPath);
					if ((parentFolder != null) && (parentFolder.exists() == false))
					{
						parentFolder.mkdirs();
					}
					_objectFile.createNewFile();
				}
				// A total of zero means unknown, so the response Content-Length is taken; it is -1
				// when the server sends none. Without it the part can't be placed or resumed, so
				// the download fails before a header is written.
				if (_downloadFileHeaderInfo.downloadBytesCountTotal == 0)
				{
					_downloadFileHeaderInfo.downloadBytesCountTotal = aOwnerConnection.getContentLength();
				}
				if (_downloadFileHeaderInfo.downloadBytesCountTotal < 0)
				{
					throw new IOException("GSBaseHTTPDownloaderCylinder 服务器没有给出文件长度");
				}
				// In "rwd" mode each write of file content goes to the device synchronously, so
				// the header and data are on disk after every chunk.
				_objectFileOperator  = new RandomAccessFile(_objectFile, "rwd");
				// a file no larger than the header has no download info written yet
				if(_objectFile.length() <= GSBaseHTTPDownloadFileHeaderInfo.kBytesCount)
				{
					this.didWriteObjectFileDownloadInfoHeaderWithFileOperator(_objectFileOperator);
				}
				_objectFileOperator.seek(_downloadFileHeaderInfo.getFileNextByteIndexNeedDownloaded());
			}
			int validWriteBytesCount = aByteBuffer.validBytesCount;
			// Bytes beyond the total are dropped; for example, with a total of 10000, 9000 already
			// downloaded and a 4096-byte chunk, only 1000 bytes are written.
			if ((_downloadFileHeaderInfo.downloadBytesCountDownloaded + validWriteBytesCount) > _downloadFileHeaderInfo.downloadBytesCountTotal)
			{
				validWriteBytesCount = (int)(_downloadFileHeaderInfo.downloadBytesCountTotal - _downloadFileHeaderInfo.downloadBytesCountDownloaded);
			}
			byte[] validWriteBytes = new byte[validWriteBytesCount];
			System.arraycopy(aByteBuffer.bytes, 0, validWriteBytes, 0, validWriteBytesCount);
			_objectFileOperator.write(validWriteBytes);
			_downloadFileHeaderInfo.addBytesCountDownloaded(validWriteBytesCount);
			// When all bytes are in, the connection is dropped, which also closes the file;
			// otherwise the header records the new count so a restart resumes after this chunk.
			if (_downloadFileHeaderInfo.downloadBytesCountDownloaded >= _downloadFileHeaderInfo.downloadBytesCountTotal)
			{
				this.disconnect();
			}
			else
			{
				this.didWriteObjectFileDownloadInfoHeaderWithFileOperator(_objectFileOperator);
			}
			this.didUpdateDownloadProgress(_downloadFileHeaderInfo);
		}
		catch (Exception e)
		{
			GSBaseLog.error("GSBaseHTTPDownloaderCylinder 写入文件失败:\n" + e.toString());
			// A chunk that can't be written fails the connection, so that no later chunk lands at a
			// shifted offset.
			throw new RuntimeException(e);
		}
		return null;
	}
	
	@Override
	synchronized protected GSBaseHTTPConnector.kConnectionState didGetFinalConnectionStateFromLastConnectionState (GSBaseHTTPConnector.kConnectionState aLastConnectionState)
	{
		// A finished transfer becomes completed only when the header says nothing more is needed;
		// otherwise finished goes to the base unchanged.
		if ((aLastConnectionState == GSBaseHTTPConnector.kConnectionState.finished) && (_downloadFileHeaderInfo.isNeedDownloaded() == false))
		{//文件下载完成
			aLastConnectionState = GSBaseHTTPConnector.kConnectionState.completed;
		}
		return super.didGetFinalConnectionStateFromLastConnectionState(aLastConnectionState);
	}
	
	@Override
	synchronized protected void didReciveResponseFinishedWithConnectionState(GSBaseHTTPConnector.kConnectionState connectionState,GSBaseHTTPResponse aHttpResonse, boolean aIsCallBackNeedMessage)
	{
		// The file is closed before the base class handles the final state.
		if (_objectFileOperator != null)
		{
			try
			{
				_objectFileOperator.close();
				_objectFileOperator = null;
			}
			catch (Exception e)
			{
				GSBaseLog.error("GSBaseHTTPDownloaderCylinder 关闭文件失败:\n" + e.toString());
			}
		}
		super.didReciveResponseFinishedWithConnectionState(connectionState, aHttpResonse, aIsCallBackNeedMessage);
	}
}
