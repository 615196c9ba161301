/*
 * Models a 32-byte header of four longs stored in a file ahead of a downloaded part. It records
 * where the part begins in the downloaded data, the part's total size and how much of it is
 * already saved. headInfoFromFileWithFileOperator reads a header at the current file pointer and
 * remembers that position. headInfoToFileWithFileOperator writes one at the current pointer, so
 * the caller must seek there first. The Service methods turn these fields into download ranges,
 * file positions and progress.
 */
package com.melvolix.game717090;

import java.io.RandomAccessFile;

public class GSBaseHTTPDownloadFileHeaderInfo {

	/**
	 * Header size on disk: a length field plus three data fields, which is four longs of 8 bytes
	 * each.
	 */
	public static final long kBytesCount = 32;
	protected static final long kSizeOfLong = 8;
	protected static final long kCountOfLongInDownloadHeader = 4;
	
	/**
	 * File position where this header starts; it is set on read or by the constructor and is never
	 * written into the file.
	 */
	public long headerBeginByteIndex = 0;
	
	public long downloadBeginByteIndex = 0;
	public long downloadBytesCountTotal = 0;
	public long downloadBytesCountDownloaded = 0;
	
	public GSBaseHTTPDownloadFileHeaderInfo() {
		super();
	}

	public GSBaseHTTPDownloadFileHeaderInfo(long headerBeginByteIndex,
			long downloadBeginByteIndex, long downloadBytesCountTotal,
			long downloadBytesCountDownloaded) {
		super();
		this.headerBeginByteIndex = headerBeginByteIndex;
		this.downloadBeginByteIndex = downloadBeginByteIndex;
		this.downloadBytesCountTotal = downloadBytesCountTotal;
		this.downloadBytesCountDownloaded = downloadBytesCountDownloaded;
	}
	
	// InOut
	public static GSBaseHTTPDownloadFileHeaderInfo headInfoFromFileWithFileOperator(RandomAccessFile fileOperator){
		GSBaseHTTPDownloadFileHeaderInfo headInfo = new GSBaseHTTPDownloadFileHeaderInfo();
		if (fileOperator != null) {
			try {
				headInfo.headerBeginByteIndex = fileOperator.getFilePointer();
				// Skip the stored header size
				fileOperator.readLong();
				// If a read fails, the fields read so far keep their values and the rest stay 0.
				headInfo.downloadBeginByteIndex = fileOperator.readLong();
				headInfo.downloadBytesCountTotal = fileOperator.readLong();
				headInfo.downloadBytesCountDownloaded = fileOperator.readLong();
			} catch (Exception e) {
				GSBaseLog.error("GSBaseHTTPDownloadFileHeaderInfo从文件中读取出错:\n" + e.toString());
			}
		}
		return headInfo;
	}
	public void headInfoToFileWithFileOperator(RandomAccessFile fileOperator){
		if (fileOperator != null) {
			try {
				// Count
				fileOperator.writeLong(kCountOfLongInDownloadHeader * kSizeOfLong);
				// HeaderInfo
				fileOperator.writeLong(downloadBeginByteIndex);
				// Written in the same order the reader expects, directly after the length field,
				// which stores 32.
				fileOperator.writeLong(downloadBytesCountTotal);
				fileOperator.writeLong(downloadBytesCountDownloaded);
			} catch (Exception e) {
				GSBaseLog.error("GSBaseHTTPDownloadFileHeaderInfo 写入文件时出错:\n" + e.toString());
			}
		}
	}
	
	// Service
	public long getDownloadEndByteIndex(){
		// Inclusive last index: begin 1000 and total 500 give 1499, the form used for the end of
		// an HTTP Range.
		return downloadBeginByteIndex + downloadBytesCountTotal - 1;
	}
	
	public long getDownloadNextByteIndex(){
		return downloadBeginByteIndex + downloadBytesCountDownloaded;
	}
	
	public long getFileBeginByteIndexForDownload(){
		// Part data starts right after the header, so a header at 64 puts the data at 96.
		return headerBeginByteIndex + kBytesCount;
	}
	
	public long getFileEndByteIndexForDownload(){
		return headerBeginByteIndex + kBytesCount + downloadBytesCountTotal;
	}
	
	public long getFileNextPartBeginByteIndex(){
		// Gives the same value as getFileEndByteIndexForDownload: the next header follows the
		// space reserved for the full total.
		return headerBeginByteIndex + kBytesCount + downloadBytesCountTotal;
	}
	
	public long getFileNextByteIndexNeedDownloaded(){
		return headerBeginByteIndex + kBytesCount + downloadBytesCountDownloaded;
	}
	
	public long getBytesCountNeedDownloaded(){
		return downloadBytesCountTotal - downloadBytesCountDownloaded;
	}
	
	public boolean isNeedDownloaded(){
		// Returns true when the total is 0, or when any bytes remain.
		if (downloadBytesCountTotal == 0 || getBytesCountNeedDownloaded() > 0) {
			return true;
		}else{
			return false;
		}
	}
	
	public float getDownloadProgress(){
		float progress = 0.0f;
		// Returns 0 when the total or the downloaded count is 0; 250 of 1000 gives 0.25.
		if (downloadBytesCountTotal > 0 && downloadBytesCountDownloaded > 0 ) {
			progress = ((float)downloadBytesCountDownloaded)/downloadBytesCountTotal;
		}
		return progress;
	}
	
	public void addBytesCountDownloaded(long bytesCountOfAddDownloaded){
		downloadBytesCountDownloaded += bytesCountOfAddDownloaded;
	}
}
