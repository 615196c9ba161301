package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the game server (GLData.kServerURL), which can't be reached from here. It runs
 * in-process on a free loopback port and answers the app's two API calls from its data file
 * (data.json beside it): POST v2/TwoGetSyContent looks up the request's gameId, POST
 * v2/TwoCorrelation the request's contentId with its contentType. Each answer is
 * {"errorCode", "errorMessage", "result"}, with errorCode 1 for what the data doesn't hold.
 * It serves the game's files (files/ beside it, or a folder given) to HEAD, GET and Range
 * requests, at full speed or at filesBytesPerSecond. "{server}" in the data stands for its own
 * address.
 */
public class GameServer
{
	public static final String kFolder = "stubs/gameserver";
	public static final File kFilesFolder = new File(kFolder, "files");

	public final String url;
	/** Bytes a second that each file transfer may send, as over a slow network; 0 for no limit. */
	public volatile long filesBytesPerSecond = 0;
	/** Sends the files' bytes chunked, without a Content-Length, as some servers do. */
	public volatile boolean filesWithoutLength = false;
	private final JSONObject _data;
	private final File _filesFolder;
	private final HttpServer _server;
	private final ExecutorService _executor = Executors.newCachedThreadPool();

	public GameServer(String dataText, File filesFolder) throws IOException, JSONException
	{
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		url = "http://127.0.0.1:" + _server.getAddress().getPort();
		_data = new JSONObject(dataText.replace("{server}", url));
		_filesFolder = filesFolder;
		_server.createContext("/v2/TwoGetSyContent", exchange -> answer(exchange, "games", "gameId", null));
		_server.createContext("/v2/TwoCorrelation", exchange -> answer(exchange, "related", "contentId", "contentType"));
		_server.createContext("/files/", this::serveFile);
		_server.setExecutor(_executor);
		_server.start();
	}

	/** The server with its own data file and files. */
	public static GameServer start() throws IOException, JSONException
	{
		return new GameServer(defaultData(), kFilesFolder);
	}

	public static String defaultData() throws IOException
	{
		return new String(Files.readAllBytes(new File(kFolder, "data.json").toPath()), StandardCharsets.UTF_8);
	}

	public void stop()
	{
		_server.stop(0);
		_executor.shutdownNow();
	}

	/** Finds the entry of the data's list whose keys match the request's, and sends it (or its elements) as the result. */
	private void answer(HttpExchange exchange, String listName, String idKey, String typeKey) throws IOException
	{
		Object result = null;
		String errorMessage = "not found";
		try
		{
			JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("request");
			JSONArray list = _data.getJSONArray(listName);
			for (int i = 0; i < list.length() && result == null; i++)
			{
				JSONObject entry = list.getJSONObject(i);
				if (entry.getString(idKey).equals(request.getString(idKey))
						&& (typeKey == null || entry.getString(typeKey).equals(request.getString(typeKey))))
				{
					result = typeKey == null ? entry : entry.getJSONArray("elements");
				}
			}
		}
		catch (JSONException ex)
		{
			errorMessage = "bad request: " + ex;
		}
		byte[] body;
		try
		{
			body = new JSONObject()
					.put("errorCode", result == null ? 1 : 0)
					.put("errorMessage", result == null ? errorMessage : "")
					.put("result", result == null ? JSONObject.NULL : result)
					.toString().getBytes(StandardCharsets.UTF_8);
		}
		catch (JSONException ex)
		{
			throw new IOException(ex);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	/** A whole file (200), a byte range of it (206) or its size alone (HEAD). */
	private void serveFile(HttpExchange exchange) throws IOException
	{
		String name = exchange.getRequestURI().getPath().substring("/files/".length());
		File file = new File(_filesFolder, name);
		if (name.contains("/") || !file.isFile())
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		long length = file.length();
		long first = 0;
		long last = length - 1;
		int status = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null)
		{
			Matcher matcher = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
			if (matcher.matches() && !matcher.group(1).isEmpty())
			{
				first = Long.parseLong(matcher.group(1));
				if (!matcher.group(2).isEmpty())
				{
					last = Math.min(last, Long.parseLong(matcher.group(2)));
				}
			}
			else if (matcher.matches() && !matcher.group(2).isEmpty())
			{
				first = length - Math.min(length, Long.parseLong(matcher.group(2)));
			}
			if (!matcher.matches() || first > last)
			{
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				exchange.sendResponseHeaders(416, -1);
				exchange.close();
				return;
			}
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + length);
		}
		long count = last - first + 1;
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (exchange.getRequestMethod().equals("HEAD"))
		{
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(count));
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(status, filesWithoutLength ? 0 : count);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody())
		{
			in.seek(first);
			byte[] buffer = new byte[64 * 1024];
			long began = System.nanoTime();
			for (long left = count; left > 0; )
			{
				int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
				if (n < 0)
				{
					break;
				}
				out.write(buffer, 0, n);
				left -= n;
				if (filesBytesPerSecond > 0)
				{
					LockSupport.parkNanos(began + (count - left) * 1000000000L / filesBytesPerSecond - System.nanoTime());
				}
			}
		}
		catch (IOException ex)
		{
			// the client closed the connection before the end, as a paused or finished part does
		}
	}

}
