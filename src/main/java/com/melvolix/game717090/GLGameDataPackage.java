/*
 * Extracts a game data zip, given as a stream or a file path, on a background thread. It reports
 * progress and outcome to an Android Handler as Messages whose what field is a kUncompressState
 * value. Entries are routed by path keys matched without regard to case: names containing
 * android/data/, android/obb/ or shuJuBao/ go under matching folders on external storage, and
 * other names are skipped. The GSBaseZip created on the thread is kept in _zip so pauseUncompress
 * and resumeUncompress can act on it.
 */
package com.melvolix.game717090;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

public class GLGameDataPackage {
	/**
	 * Lowercase key searched for in the lowercased entry name. Each Offset string is appended to
	 * the external storage root to form a destination folder.
	 */
	public static String kKeyFilePath_Android_Data = "android/data/"; 
	public static String kObjectFolderPathOffsetExternalStorageDirectory_Data = "Android/data/";
	/**
	 * Filled on the first accepted uncompress call and shared by all instances.
	 */
	public static String kObjectFolderPath_Android_Data = null;
	
	public static String kKeyFilePath_Android_OBB = "android/obb/";
	public static String kObjectFolderPathOffsetExternalStorageDirectory_OBB = "Android/obb/";
	public static String kObjectFolderPath_Android_OBB = null;
	
	public static String kKeyFilePath_GameData = "shuJuBao/";
	/**
	 * An empty offset means shuJuBao/ entries land directly under the external storage root.
	 */
	public static String kObjectFolderPathOffsetExternalStorageDirectory_GameData = "";
	public static String kObjectFolderPath_GameData = null;
	
	public static enum kUncompressState {
		unknow(0),
		ignored(1),
		progress(2),
		completed(3),
		failed(4);
		
		private int _value = 0;
		
		kUncompressState(int value) {
			_value = value;
		}
		
		public int value() {
			return _value;
		}
		
		/**
		 * Any number outside 0 to 3, including 4, maps to failed.
		 */
		public static kUncompressState valueOf(int value) {
			switch (value) {
			case 0:
				return kUncompressState.unknow;
			case 1:
				return kUncompressState.ignored;
			case 2:
				return kUncompressState.progress;
			case 3:
				return kUncompressState.completed;
			}
			
			return kUncompressState.failed;
		}
	}
	
	protected String _gameDataFilePath = null;
	
	protected InputStream _gameDataFileReadStream = null;
	
	public kUncompressState lastUncompressState = kUncompressState.unknow;
	
	protected Thread _uncompressThread = null;
	
	protected GSBaseZip _zip = null ;

	/**
	 * Set by uncompressWithContext before the worker starts; the worker reads it for each message
	 * it sends.
	 */
	public Handler uncompressHandler = null;
	
	public GLGameDataPackage() {
		
	}
	
	public GLGameDataPackage(InputStream gameDataFileReadStream) {
		super();
	
		this._gameDataFileReadStream = gameDataFileReadStream;
	}	
	
	public GLGameDataPackage(String gameDataFilePath) {
		super();
		
		this._gameDataFilePath = gameDataFilePath;
	}

	/**
	 * The check and the thread start run under the object lock, so two concurrent calls cannot
	 * both start a worker.
	 */
	synchronized public void uncompressWithContext(final Context context, Handler handler) {
		do {
			kUncompressState uncompressState = kUncompressState.unknow;
			
			if (context == null) {
				 uncompressState = kUncompressState.failed;
			}
			
			// _uncompressThread is not cleared in this class, so after the first accepted call
			// every later call reports ignored, even after extraction ends.
			if (_uncompressThread != null) {
				uncompressState = kUncompressState.ignored;
			}
			
			// A rejected call sends one message and returns without starting a thread. When both
			// checks apply, ignored wins because it is assigned later.
			if (uncompressState != kUncompressState.unknow) {
				if (handler != null) {
					Message message = new Message();
					message.what = uncompressState.value();
					
					handler.sendMessage(message);
				}
				
				break;
			}
			
			// A separator is appended if missing, so "/storage/emulated/0" becomes
			// "/storage/emulated/0/" and the offsets join cleanly.
			String externalStorageDirectoryPath = Environment.getExternalStorageDirectory().getPath();
			
			if (!externalStorageDirectoryPath.substring(externalStorageDirectoryPath.length() - 1).equals(File.separator)) {
				externalStorageDirectoryPath = externalStorageDirectoryPath + File.separator;
			}
			
			if (kObjectFolderPath_Android_Data == null) {
				kObjectFolderPath_Android_Data = externalStorageDirectoryPath + kObjectFolderPathOffsetExternalStorageDirectory_Data;
			}
			
			if (kObjectFolderPath_Android_OBB == null) {
				kObjectFolderPath_Android_OBB = externalStorageDirectoryPath + kObjectFolderPathOffsetExternalStorageDirectory_OBB;
			}
			
			if (kObjectFolderPath_GameData == null) {
				kObjectFolderPath_GameData = externalStorageDirectoryPath + kObjectFolderPathOffsetExternalStorageDirectory_GameData;
			}
			
			uncompressHandler = handler;
			
			_uncompressThread = new Thread() {
				@Override
				public void run() {
					super.run();
					
					do {
						try {
							_zip = new GSBaseZip() {
								@Override
								protected boolean didOutputZipEntryFromEntryReadStreamToObjectFolderPath(
										ZipEntry entry,
										InputStream entryReadStream,
										byte[] byteBufferReaded,
										String objectFolderPath,
										String objectFilePath,
										float progress) throws IOException {
									boolean result = false;
									
									do {
										if (entry == null) {
											break;
										}
										
										String entryFilePath = entry.getName();
										
										if (entryFilePath == null || entryFilePath.length() < 1) {
											break;
										}
										
										String lowEntryFilePath = entryFilePath.toLowerCase();
										int offset = -1;
										String baseFolderPath = null;
										
										// Keys are tried in the order data, obb, then shuJuBao/,
										// so a name holding several keys goes to the first match.
										// A name holding none returns false.
										offset = lowEntryFilePath.indexOf(kKeyFilePath_Android_Data);
										
										if (offset > -1) {
											// The relative part keeps its original case and starts
											// after the key. "Game/Android/data/x/y.bin" has
											// offset 5, so the target is
											// kObjectFolderPath_Android_Data + "x/y.bin".
											String relativeFilePath = entryFilePath.substring(kKeyFilePath_Android_Data.length() + offset);
											baseFolderPath = kObjectFolderPath_Android_Data;
											objectFilePath = kObjectFolderPath_Android_Data + relativeFilePath;
										} else {
											offset = lowEntryFilePath.indexOf(kKeyFilePath_Android_OBB);
											
											if (offset > -1) {
												String relativeFilePath = entryFilePath.substring(kKeyFilePath_Android_OBB.length() + offset);
												baseFolderPath = kObjectFolderPath_Android_OBB;
												objectFilePath = kObjectFolderPath_Android_OBB + relativeFilePath;
											} else {
												// This key has uppercase letters, so it is
												// lowercased before matching, unlike the other two
												// keys.
												offset = lowEntryFilePath.indexOf(kKeyFilePath_GameData.toLowerCase());
												
												if (offset > -1) {
													String relativeFilePath = entryFilePath.substring(kKeyFilePath_GameData.length() + offset);
													baseFolderPath = kObjectFolderPath_GameData;
													objectFilePath = kObjectFolderPath_GameData + relativeFilePath;
												} else {
													break;
												}
											}
										}
										
										// Entries whose canonical target falls outside the base
										// folder, e.g. with "../" after the key, are skipped.
										if (!isFilePathInsideFolderPath(objectFilePath, baseFolderPath)) {
											break;
										}
										
										// The computed objectFilePath replaces the one passed in;
										// objectFolderPath, the app cache directory, is passed
										// through unchanged.
										result = super.didOutputZipEntryFromEntryReadStreamToObjectFolderPath(entry, entryReadStream, byteBufferReaded, objectFolderPath, objectFilePath, progress);
										
										Handler handler = GLGameDataPackage.this.uncompressHandler;
										
										if (handler != null) {
											Message message = new Message();
											message.what = GLGameDataPackage.kUncompressState.progress.value();
											// Sent after each written entry, with the progress
											// value from GSBaseZip boxed as a Float in obj.
											message.obj = new Float(progress);
											handler.sendMessage(message);
										}
									} while (false);
									
									return result;
								}
							};
							
							do {
								if (_gameDataFileReadStream != null) {
									// For stream input, available() is passed as the total size,
									// and extraction is rooted at the app cache directory.
									String objectFolderPath = context.getCacheDir().getPath();
											
									if (!_zip.uncompressZipFileStream(_gameDataFileReadStream, _gameDataFileReadStream.available(), objectFolderPath)) {
										Handler handler = uncompressHandler;
										
										if (handler != null) {
											Message message = new Message();
											message.what = kUncompressState.failed.value();
											handler.sendMessage(message);
										}
										
										break;
									}
									
									Handler handler = uncompressHandler;
									
									if (handler != null) {
										Message message = new Message();
										message.what = kUncompressState.completed.value();
										handler.sendMessage(message);
									}
									
									break;
								}
								
								if (_gameDataFilePath != null) {
									File file = new File(_gameDataFilePath);
									
									String objectFolderPath = context.getCacheDir().getPath();
									
									if (!_zip.uncompressZipFile(file, objectFolderPath)) {
										Handler handler = uncompressHandler;
										
										if (handler != null) {
											Message message = new Message();
											message.what = kUncompressState.failed.value();
											handler.sendMessage(message);
										}
										
										break;
									}
									
									Handler handler = uncompressHandler;
									
									if (handler != null) {
										Message message = new Message();
										message.what = kUncompressState.completed.value();
										handler.sendMessage(message);
									}
									
									break;
								}
								
								// With neither a stream nor a path set, as after the no-argument
								// constructor, the run reports completed with nothing extracted.
								Handler handler = uncompressHandler;
								
								if (handler != null) {
									Message message = new Message();
									message.what = kUncompressState.completed.value();
									handler.sendMessage(message);
								}
							} while (false);
						} catch (Exception ex) {
							// Any exception in the run, including an IOException from the path
							// check, ends it with a failed message.
							GSBaseLog.error("GLGameDataPackage 解压缩游戏数据包出错:\n" + ex.toString());
							
							Handler handler = uncompressHandler;
							
							if (handler != null) {
								Message message = new Message();
								message.what = kUncompressState.failed.value();
								handler.sendMessage(message);
							}
						}
					} while(false);
				}
			};
			
			_uncompressThread.start();
		} while (false);
	}
	
	/**
	 * Canonical paths resolve "..", "." and symbolic links. The trailing separator stops "/a/b"
	 * from matching a sibling "/a/bc". A path equal to the folder itself also counts as inside.
	 */
	private static boolean isFilePathInsideFolderPath(String filePath, String folderPath) throws IOException {
		String canonicalFolderPath = new File(folderPath).getCanonicalPath();
		String canonicalFilePath = new File(filePath).getCanonicalPath();
		String folderPrefix = canonicalFolderPath.endsWith(File.separator) ? canonicalFolderPath : canonicalFolderPath + File.separator;
		return canonicalFilePath.equals(canonicalFolderPath) || canonicalFilePath.startsWith(folderPrefix);
	}
	
	synchronized public void pauseUncompress() {
		do {
			// _zip is set only once the worker thread runs, so earlier calls do nothing.
			if (_zip == null) {
				break;
			}
			
			_zip.pauseUncompressZipFile();
		} while (false);
	}
	
	synchronized public void resumeUncompress() {
		do {
			if (_zip == null) {
				break;
			}
			
			// A resume failure is logged and reported to the handler as failed.
			try {
				_zip.resumeUncompressZipFile();
			} catch (Exception ex) {
				GSBaseLog.error("GLGameDataPackage 继续解压缩游戏数据包出错:\n" + ex.toString());
				
				Handler handler = uncompressHandler;
				
				if (handler != null) {
					Message message = new Message();
					message.what = kUncompressState.failed.value();
					handler.sendMessage(message);
				}
			}
		} while (false);
	}
}
