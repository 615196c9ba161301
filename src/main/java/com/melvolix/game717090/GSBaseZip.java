package com.melvolix.game717090;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip file or stream into a folder, entry by entry, through
 * didOutputZipEntryFromEntryReadStreamToObjectFolderPath, which a subclass may override to place or
 * skip an entry. Both uncompress methods return false when the unpacking fails. A paused unpacking
 * holds before its next read until it is resumed.
 */
public class GSBaseZip
{
	/**
	 * One buffer of 64 KB, reused for every entry's copy.
	 */
	protected int _bytesBufferSize = 64 * 1024;
	protected boolean _needPause = false;
	/**
	 * Counts packed bytes taken from the source stream, not bytes written out; reset at the start
	 * of each uncompressZipFileStream.
	 */
	protected long _readedBytesCount = 0;

	public boolean uncompressZipFile(File zipFile, String objectFolderPath)
	{
		boolean result = false;
		try
		{
			InputStream zipFileReadStream = new FileInputStream(zipFile);
			try
			{
				// The file's length is the total that progress is measured against.
				result = uncompressZipFileStream(zipFileReadStream, zipFile.length(), objectFolderPath);
			}
			finally
			{
				zipFileReadStream.close();
			}
		}
		catch (Exception ex)
		{
			GSBaseLog.error("GSBaseZip 解压缩文件出错:\n" + ex.toString());
		}
		return result;
	}

	/**
	 * totalBytesCount is the size of the whole stream; the progress handed on with each entry is the
	 * share of it read so far, 0 to 1.
	 */
	public boolean uncompressZipFileStream(InputStream zipReadStream, long totalBytesCount, String objectFolderPath)
	{
		boolean result = false;
		_readedBytesCount = 0;
		try
		{
			// The filter sits under the ZipInputStream, so every read of packed bytes first waits
			// out a pause and then adds to the count.
			ZipInputStream zipInputStream = new ZipInputStream(new FilterInputStream(zipReadStream)
			{
				@Override
				public int read() throws IOException
				{
					waitWhileUncompressPaused();
					int byteReaded = super.read();
					// The -1 at end of stream is not counted.
					if (byteReaded >= 0)
					{
						_readedBytesCount++;
					}
					return byteReaded;
				}

				@Override
				public int read(byte[] buffer, int offset, int length) throws IOException
				{
					waitWhileUncompressPaused();
					int bytesCountReaded = super.read(buffer, offset, length);
					if (bytesCountReaded > 0)
					{
						_readedBytesCount += bytesCountReaded;
					}
					return bytesCountReaded;
				}
			});
			byte[] bytesBuffer = new byte[_bytesBufferSize];
			for (ZipEntry entry = zipInputStream.getNextEntry(); entry != null; entry = zipInputStream.getNextEntry())
			{
				float progress = 0;
				// An unknown or zero total leaves progress at 0 rather than dividing by it.
				if (totalBytesCount > 0)
				{
					// E.g. 30 of 120 bytes read gives 0.25; the cap keeps a total given too small
					// from passing 1.
					progress = Math.min(1.0f, (float) _readedBytesCount / totalBytesCount);
				}
				// An entry that is not written (false) is skipped; the unpacking goes on.
				didOutputZipEntryFromEntryReadStreamToObjectFolderPath(entry, zipInputStream, bytesBuffer, objectFolderPath, objectFolderPath + File.separator + entry.getName(), progress);
				// Skips whatever the entry method left unread, so the next entry starts at its own
				// header.
				zipInputStream.closeEntry();
			}
			// Reached only when every entry was handled; a truncated stream throws first and the
			// result stays false.
			result = true;
		}
		catch (Exception ex)
		{
			GSBaseLog.error("GSBaseZip 解压缩数据流出错:\n" + ex.toString());
		}
		return result;
	}

	/**
	 * Writes the entry to objectFilePath; a folder entry makes the folder.
	 */
	protected boolean didOutputZipEntryFromEntryReadStreamToObjectFolderPath(ZipEntry entry, InputStream entryReadStream, byte[] byteBufferReaded, String objectFolderPath, String objectFilePath, float progress) throws IOException
	{
		File objectFile = new File(objectFilePath);
		if (entry.isDirectory())
		{
			objectFile.mkdirs();
			// mkdirs is false when the folder already exists, so the folder itself is checked.
			return objectFile.isDirectory();
		}
		// A file's folder may have no entry of its own, or come later, so the parent is made here.
		objectFile.getParentFile().mkdirs();
		OutputStream objectFileWriteStream = new FileOutputStream(objectFile);
		try
		{
			// Stops at -1, the end of this entry.
			for (int bytesCountReaded = entryReadStream.read(byteBufferReaded); bytesCountReaded > 0; bytesCountReaded = entryReadStream.read(byteBufferReaded))
			{
				objectFileWriteStream.write(byteBufferReaded, 0, bytesCountReaded);
			}
		}
		finally
		{
			objectFileWriteStream.close();
		}
		return true;
	}

	public synchronized void pauseUncompressZipFile()
	{
		_needPause = true;
	}

	public synchronized void resumeUncompressZipFile()
	{
		_needPause = false;
		// Wakes every read held in waitWhileUncompressPaused.
		this.notifyAll();
	}

	protected synchronized void waitWhileUncompressPaused() throws IOException
	{
		try
		{
			// A loop, so a wake-up while still paused waits again.
			while (_needPause)
			{
				this.wait();
			}
		}
		catch (InterruptedException ex)
		{
			// Leaves through the read that waited, so the unpacking ends and returns false.
			throw new InterruptedIOException(ex.toString());
		}
	}
}
