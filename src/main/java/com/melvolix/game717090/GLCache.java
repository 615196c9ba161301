/*
 * Holds the launcher's cache locations: fixed folder and file names, plus absolute paths derived
 * from a root. The derived paths stay empty, or the bare "files" name for the files folder, until
 * initialWithRootCacheDirectoryPath fills them. That call must come before the two getters, which
 * append a per-game file name built from the game's id to kCacheDirectoryPath_Files.
 */
package com.melvolix.game717090;

import java.io.File;

public class GLCache {
	public static final String kCacheDirectoryName_Files = "files";
	
	public static final String kCacheDirectoryName_MainActivity = "mainActivity";

	public static final String kCacheFileName_MainActivityTemplate = "main.html";
	
	public static final String kCacheRelativeFilePath_MainActivityTemplate_GameIcon = "image/gameIcon.png";
	
	/**
	 * Starts empty; the init method writes it together with the four derived paths below.
	 */
	public static String kCacheDirectoryPath_Root = ""; 
	public static String kCacheDirectoryPath_MainActivity = "";
	public static String kCacheFilePath_MainActivityTemplate = ""; 
	public static String kCacheFilePath_MainActivityTemplate_GameIcon = "";
	
	/**
	 * Before initialization this is the relative name "files" with no trailing separator, so the
	 * getters would return e.g. "filesgame[7].apk".
	 */
	public static String kCacheDirectoryPath_Files = kCacheDirectoryName_Files;
	
	/**
	 * "%1s" pads to at least one character, so id "42" gives "game[42].apk" and a null id gives
	 * "game[null].apk".
	 */
	public static final String kCacheFileNameFormatter_Game_APK = "game[%1s].apk";
	public static final String kCacheFileNameFormatter_GameData_Data = "gameData[%1s].zip";
	
	public static void initialWithRootCacheDirectoryPath(String path) {
		do {
			// A null or empty root leaves every path unchanged.
			if (path == null || path.length() < 1) {
			    break;
			}
			
			String separator = File.separator;
			int separatorLength = separator.length();
			
			// Strip trailing separators from the root path
			while (path.length() > separatorLength && path.substring(path.length() - separatorLength).equals(separator)) {
				path = path.substring(0, path.length() - separatorLength);
			}
			
			// Example: "/cache//" becomes "/cache", giving "/cache/mainActivity/" and
			// "/cache/mainActivity/main.html". The length check keeps a root of just "/" as it is.
			kCacheDirectoryPath_Root = path;
			kCacheDirectoryPath_MainActivity = kCacheDirectoryPath_Root + separator + kCacheDirectoryName_MainActivity + separator;
			kCacheFilePath_MainActivityTemplate = kCacheDirectoryPath_MainActivity + kCacheFileName_MainActivityTemplate;
			kCacheFilePath_MainActivityTemplate_GameIcon = kCacheDirectoryPath_MainActivity + kCacheRelativeFilePath_MainActivityTemplate_GameIcon;
			kCacheDirectoryPath_Files = kCacheDirectoryPath_Root + separator + kCacheDirectoryName_Files + separator;
		} while (false);
	}
	
	public static String getGameAPKCacheFilePathWithGameInfo(GLGameInfo gameInfo) {
		String result = null;
		
		do {
			if (gameInfo == null) {
				break;
			}
			
			String fileName = String.format(kCacheFileNameFormatter_Game_APK, gameInfo.id);
			// After init with root "/cache", id "7" gives "/cache/files/game[7].apk". A null
			// gameInfo returns null.
			result = kCacheDirectoryPath_Files + fileName;
		} while (false);
		
		return result;
	}
	
	public static String getGameDataCacheFilePathWithGameInfo(GLGameInfo gameInfo) {
		String result = null;
		
		do {
			if (gameInfo == null) {
				break;
			}
			
			String fileName = String.format(kCacheFileNameFormatter_GameData_Data, gameInfo.id);
			// Same folder and id rule as the APK path, but the name is gameData[id].zip.
			result = kCacheDirectoryPath_Files + fileName;
		} while (false);
		
		return result;
	}
}
