/*
 * Drives the install flow through the page's commands against a local game server.
 * downloadGameFiles: downloads the APK in parts into a .gsdownload cache file, joins it, unpacks
 * the data package into external storage and starts the package installer. A PACKAGE_ADDED
 * broadcast for the game's package then completes the install. Further tests cover pause and
 * resume, the cache file's part layout, a cache whose parts are already done, failed downloads,
 * unpacking progress, a zip entry that climbs out of its folder, and GSBaseZip's pause and
 * truncated input. Install states are read from the glUpdateGameInstallState calls the page
 * receives.
 */
package com.melvolix.game717090;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import gameserver.GameServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class InstallTest extends AppTestBase
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private byte[] _apk = null;

	@Before
	public void unpackToThisTestsExternalStorage()
	{
		// Set once in the app's process; each test here has an external storage of its own.
		GLGameDataPackage.kObjectFolderPath_Android_Data = null;
		GLGameDataPackage.kObjectFolderPath_Android_OBB = null;
		GLGameDataPackage.kObjectFolderPath_GameData = null;
	}

	/** The stand-in's game, whose APK is big enough to be downloaded in three parts, with its info loaded. */
	private Page startWithBigAPK() throws Exception
	{
		File files = folder.newFolder("files");
		_apk = new byte[30 * 1024 * 1024 + 12345];
		// Seeded random bytes give the same APK in every run and let the joined file be compared
		// byte for byte.
		new Random(717090).nextBytes(_apk);
		Files.write(new File(files, "game.apk").toPath(), _apk);
		// Only the APK is enlarged; the data package is the server's usual one.
		Files.copy(new File(GameServer.kFilesFolder, "gameData.zip").toPath(), new File(files, "gameData.zip").toPath());
		Page page = start(GameServer.defaultData(), files);
		page.send("getGameInfo:");
		return page;
	}

	private static List<String> states(Page page)
	{
		List<String> states = new ArrayList<String>();
		for (String call : page.calls("glUpdateGameInstallState"))
		{
			// The state is the call's first quoted argument, so splitting on the quote mark puts
			// it at index 1.
			states.add(call.split("\"")[1]);
		}
		return states;
	}

	private static List<String> uncompressing(Page page)
	{
		List<String> uncompressing = new ArrayList<String>();
		for (String call : page.calls("glUpdateGameInstallState"))
		{
			if (call.contains("\"uncompressing\""))
			{
				uncompressing.add(call);
			}
		}
		return uncompressing;
	}

	private static float progress(String call)
	{
		// The progress is the last argument, between the last ", " and the closing parenthesis,
		// e.g. "(..., 0.5)" gives 0.5.
		return Float.parseFloat(call.substring(call.lastIndexOf(", ") + 2, call.lastIndexOf(')')));
	}

	private static <T> T last(List<T> list)
	{
		return list.get(list.size() - 1);
	}

	private static File apkFile(Page page)
	{
		// The APK's cache path comes from the loaded game info, so this needs getGameInfo: to have
		// run.
		return new File(GLCache.getGameAPKCacheFilePathWithGameInfo(page.activity._gameInfo));
	}

	@Test
	public void downloadGameFilesDownloadsUnpacksAndInstallsTheGameAndInstallGameInstallsItAgain() throws Exception
	{
		Page page = startWithBigAPK();
		page.send("downloadGameFiles:");

		// The joined parts must rebuild the served APK exactly.
		assertArrayEquals(_apk, Files.readAllBytes(apkFile(page).toPath()));
		File storage = Environment.getExternalStorageDirectory();
		// The data package's entries land in three places in the external storage.
		assertTrue(new File(storage, "Android/data/com.example.starriver/files/save.dat").isFile());
		assertTrue(new File(storage, "Android/obb/com.example.starriver/main.1.com.example.starriver.obb").isFile());
		assertTrue(new File(storage, "starriver/levels.dat").isFile());

		Intent intent = page.nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(apkFile(page)), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		// The installer is started once only.
		assertNull(page.nextStartedActivity());

		// The ordered set drops repeated states but keeps first-seen order, so the three phases
		// must come in this order, each possibly reported many times.
		assertEquals(Arrays.asList("downloading", "uncompressing", "installing"), new ArrayList<String>(new LinkedHashSet<String>(states(page))));
		List<String> uncompressing = uncompressing(page);
		// Unpacking progress rises from its first report to its last.
		assertTrue(progress(last(uncompressing)) > progress(uncompressing.get(0)));
		assertEquals("正在安装星河远航", last(page.notifications()).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// A broadcast for another package leaves the state at installing; only the game's own
		// package completes it.
		page.packageAdded("com.example.other");
		assertEquals("installing", last(states(page)));
		page.packageAdded("com.example.starriver");
		assertEquals("installCompleted", last(states(page)));

		page.send("installGame:");
		// installGame: starts the installer again on the same cached APK.
		assertEquals(Uri.fromFile(apkFile(page)), page.nextStartedActivity().getData());
	}

	@Test
	public void pauseInstallHoldsTheDownloadAndDownloadGameFilesResumesIt() throws Exception
	{
		final Page page = startWithBigAPK();
		// At 1 MB a second the download is still running when the pause arrives.
		server.filesBytesPerSecond = 1024 * 1024;
		// open instead of send, because send would settle and so wait for the whole download.
		page.open(page.activity.kAppURL_Start + "downloadGameFiles:");
		// Waits for a state call that reports more than 0.2 progress.
		assertTrue(Page.runUntil(() -> !states(page).isEmpty() && progress(last(page.calls("glUpdateGameInstallState"))) > 0.2f));

		page.send("pauseInstall:");
		assertEquals("pausing", last(states(page)));
		// A paused download leaves only the .gsdownload cache; the APK file appears once the parts
		// are joined.
		assertTrue(new File(apkFile(page) + ".gsdownload").isFile());
		assertFalse(apkFile(page).exists());

		server.filesBytesPerSecond = 0;
		page.send("downloadGameFiles:");
		// The resumed download ends in the exact APK and reaches installing.
		assertArrayEquals(_apk, Files.readAllBytes(apkFile(page).toPath()));
		assertEquals("installing", last(states(page)));
	}

	@Test
	public void aSplitDownloadHasEveryPartsHeaderInItsFileAtOnce() throws Exception
	{
		server = new GameServer(GameServer.defaultData(), GameServer.kFilesFolder);
		HttpURLConnection connection = (HttpURLConnection) new URL(server.url + "/files/game.apk").openConnection();
		GSBaseHTTPDownloader downloader = new GSBaseHTTPDownloader();
		// With so small a buffer size even the short APK is split into parts; one call must write
		// every part's header into the cache file.
		downloader._responseBytesBufferDefaultSize = 20;
		downloader._objectFilePath = new File(folder.getRoot(), "game.apk.gsdownload").getPath();
		downloader.didProcessBytesRecivedFromServer(connection, new GSBaseValidBytes(new byte[5], 5));

		// The stand-in's 84-byte APK in four parts of 21 bytes, each after its header.
		RandomAccessFile cache = new RandomAccessFile(downloader._objectFilePath, "r");
		for (int part = 0; part < 4; part++)
		{
			// Each part is a 32-byte header followed by its 21 data bytes, so part n starts at n ×
			// 53: 0, 53, 106 and 159.
			cache.seek(part * (32 + 21));
			GSBaseHTTPDownloadFileHeaderInfo header = GSBaseHTTPDownloadFileHeaderInfo.headInfoFromFileWithFileOperator(cache);
			// The headers hold the starts 0, 21, 42 and 63, each with 21 bytes in total.
			assertEquals(part * 21, header.downloadBeginByteIndex);
			assertEquals(21, header.downloadBytesCountTotal);
		}
		cache.close();
	}

	@Test
	public void downloadGameFilesJoinsACacheFileWhosePartsAreAllDoneOnce() throws Exception
	{
		Page page = startWithGameInfo();
		byte[] apk = Files.readAllBytes(new File(GameServer.kFilesFolder, "game.apk").toPath());
		// The two parts split at half the length; for an odd length the second part gets the extra
		// byte.
		int half = apk.length / 2;
		// As a pause leaves it when every part had its bytes: each part whole after its header.
		apkFile(page).getParentFile().mkdirs();
		RandomAccessFile cache = new RandomAccessFile(apkFile(page) + ".gsdownload", "rw");
		new GSBaseHTTPDownloadFileHeaderInfo(0, 0, half, half).headInfoToFileWithFileOperator(cache);
		cache.write(apk, 0, half);
		new GSBaseHTTPDownloadFileHeaderInfo(0, half, apk.length - half, apk.length - half).headInfoToFileWithFileOperator(cache);
		cache.write(apk, half, apk.length - half);
		cache.close();

		page.send("downloadGameFiles:");
		assertArrayEquals(apk, Files.readAllBytes(apkFile(page).toPath()));
		// The joined cache starts the installer exactly once.
		assertEquals(Uri.fromFile(apkFile(page)), page.nextStartedActivity().getData());
		assertNull(page.nextStartedActivity());
	}

	@Test
	public void theUnpackingProgressOfTheDataPackagesPartsRunsOverAllTheParts() throws Exception
	{
		Page page = startWithGameInfo();
		// Six entries of 1000 bytes each.
		byte[] zip = zip("android/data/a/1", "android/data/a/2", "android/data/a/3", "android/data/a/4", "android/data/a/5", "android/data/a/6");
		// The data package is given as two streams cut at half the zip's length, so unpacking has
		// to run across both.
		page.activity._gameFileReadStreams_Data = new ArrayList<InputStream>(Arrays.asList(new ByteArrayInputStream(zip, 0, zip.length / 2), new ByteArrayInputStream(zip, zip.length / 2, zip.length - zip.length / 2)));
		page.send("downloadGameFiles:");

		assertTrue(new File(Environment.getExternalStorageDirectory(), "Android/data/a/6").isFile());
		List<String> uncompressing = uncompressing(page);
		// One uncompressing call more than the six entries.
		assertEquals(1 + 6, uncompressing.size());
		for (int call = 1; call < uncompressing.size(); call++)
		{
			// Progress rises strictly from call to call, also where the second stream takes over.
			assertTrue(progress(uncompressing.get(call)) > progress(uncompressing.get(call - 1)));
		}
	}

	@Test
	public void aFileThatTheServerDoesNotHaveFailsTheInstallUntilItHasIt() throws Exception
	{
		// An empty files folder makes the server lack both files.
		File files = folder.newFolder("empty");
		Page page = start(GameServer.defaultData(), files);
		page.send("getGameInfo:");
		page.send("downloadGameFiles:");

		// The failure is the only state sent: no downloading state comes before it.
		assertEquals(Arrays.asList("installFailed"), states(page));

		for (String name : new String[] {"game.apk", "gameData.zip"})
		{
			Files.copy(new File(GameServer.kFilesFolder, name).toPath(), new File(files, name).toPath());
		}
		// Once the server has the files, the same command succeeds, so a failed attempt does not
		// block a retry.
		page.send("downloadGameFiles:");
		assertEquals("installing", last(states(page)));
		assertTrue(apkFile(page).isFile());
	}

	@Test
	public void aFileThatTheServerSendsWithoutItsLengthFailsTheInstallUntilItSendsIt() throws Exception
	{
		Page page = startWithGameInfo();
		server.filesWithoutLength = true;
		page.send("downloadGameFiles:");

		assertEquals("installFailed", last(states(page)));
		// A failed download leaves no APK and starts no installer.
		assertFalse(apkFile(page).exists());
		assertNull(page.nextStartedActivity());

		server.filesWithoutLength = false;
		page.send("downloadGameFiles:");
		assertArrayEquals(Files.readAllBytes(new File(GameServer.kFilesFolder, "game.apk").toPath()), Files.readAllBytes(apkFile(page).toPath()));
	}

	private static byte[] zip(String... names) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (String name : names)
		{
			byte[] content = new byte[1000];
			// Each entry's content is seeded by its name's hash, so the zip is the same in every
			// run.
			new Random(name.hashCode()).nextBytes(content);
			zip.putNextEntry(new ZipEntry(name));
			zip.write(content);
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	@Test
	public void gameDataPackageRefusesAnEntryThatClimbsOutOfItsFolder() throws Exception
	{
		final List<Integer> states = new ArrayList<Integer>();
		// The first entry's ".." segments lead out of the data folder; the second stays inside it.
		GLGameDataPackage gameData = new GLGameDataPackage(new ByteArrayInputStream(zip("android/data/../../../climbed.txt", "android/data/com.example/kept.txt")));
		gameData.uncompressWithContext(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper(), message -> states.add(message.what)));
		// The completed state arrives as its int value in the message's what.
		Page.runUntil(() -> states.contains(GLGameDataPackage.kUncompressState.completed.value()));

		File storage = Environment.getExternalStorageDirectory();
		assertTrue(new File(storage, "Android/data/com.example/kept.txt").isFile());
		// The climbing entry is skipped without ending the unpacking: the other entry is written
		// and the last state is completed.
		assertFalse(new File(storage.getParentFile(), "climbed.txt").exists());
		assertEquals(GLGameDataPackage.kUncompressState.completed.value(), (int) states.get(states.size() - 1));
	}

	@Test
	public void zipHoldsWhilePausedAndFailsOnATruncatedPackage() throws Exception
	{
		final byte[] zip = zip("a.txt", "b/c.txt");
		final File unpacked = folder.newFolder("unpacked");
		final GSBaseZip gsZip = new GSBaseZip();
		// Paused before it starts, so the thread holds at its first read.
		gsZip.pauseUncompressZipFile();
		Thread thread = new Thread(() -> gsZip.uncompressZipFileStream(new ByteArrayInputStream(zip), zip.length, unpacked.getPath()));
		thread.start();
		thread.join(300);
		// WAITING, because waitWhileUncompressPaused waits with no timeout.
		assertEquals(Thread.State.WAITING, thread.getState());
		assertFalse(new File(unpacked, "a.txt").exists());

		gsZip.resumeUncompressZipFile();
		thread.join(10000);
		// After resume the nested entry is written in full, 1000 bytes, and its folder is made.
		assertEquals(1000, new File(unpacked, "b/c.txt").length());

		// A zip cut in half makes the unpacking return false.
		assertFalse(new GSBaseZip().uncompressZipFileStream(new ByteArrayInputStream(Arrays.copyOf(zip, zip.length / 2)), zip.length, unpacked.getPath()));
	}
}
