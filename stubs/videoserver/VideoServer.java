/*
 * Stand-in server (stubs/) for the three calls the app makes to the video site: the Data API's
 * /youtube/v3/videos and /youtube/v3/channels (part=snippet, id) and the channel feed
 * /feeds/videos.xml?channel_id=. It answers from a tab-separated data file that it reads again on
 * each request (see sample-data.tsv), so a video added to the file shows up at the next check.
 * Start: java -cp <classes and android-all> videoserver.VideoServer PORT DATAFILE; it binds to
 * 127.0.0.1 only. Point the app at it with -Dytchecker.server=http://127.0.0.1:PORT.
 */
package videoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoServer {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	/** Starts the server on 127.0.0.1:port (0 picks a free port); getAddress() tells which. */
	public static HttpServer start(int port, final File data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, data);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", String.valueOf(e));
			}
		});
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange, File data) throws IOException, JSONException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				rows.add(line.split("\t", -1));
			}
		}
		switch (path) {
		case "/youtube/v3/videos":
			send(exchange, 200, "application/json", videos(rows, query.get("id")));
			break;
		case "/youtube/v3/channels":
			send(exchange, 200, "application/json", channels(rows, query.get("id")));
			break;
		case "/feeds/videos.xml":
			String feed = feed(rows, query.get("channel_id"));
			send(exchange, feed == null ? 404 : 200, "application/atom+xml", feed == null ? "" : feed);
			break;
		default:
			send(exchange, 404, "text/plain", "");
		}
	}

	// video <TAB> id <TAB> channel id <TAB> published <TAB> title <TAB> description
	private static String videos(List<String[]> rows, String id) throws JSONException {
		JSONArray items = new JSONArray();
		for (String[] r : rows) {
			if (r[0].equals("video") && r[1].equals(id)) {
				items.put(new JSONObject().put("id", r[1]).put("snippet", new JSONObject()
						.put("channelId", r[2]).put("publishedAt", r[3])
						.put("title", r[4]).put("description", r[5])));
			}
		}
		return new JSONObject().put("items", items).toString();
	}

	// channel <TAB> id <TAB> title <TAB> description <TAB> default, medium, high thumbnail URLs
	private static String channels(List<String[]> rows, String id) throws JSONException {
		JSONArray items = new JSONArray();
		for (String[] r : rows) {
			if (r[0].equals("channel") && r[1].equals(id)) {
				items.put(new JSONObject().put("id", r[1]).put("snippet", new JSONObject()
						.put("title", r[2]).put("description", r[3])
						.put("thumbnails", new JSONObject()
								.put("default", new JSONObject().put("url", r[4]))
								.put("medium", new JSONObject().put("url", r[5]))
								.put("high", new JSONObject().put("url", r[6])))));
			}
		}
		return new JSONObject().put("items", items).toString();
	}

	/** The channel's Atom feed, newest video first; null for an unknown channel. */
	private static String feed(List<String[]> rows, String channelId) {
		String title = null;
		for (String[] r : rows) {
			if (r[0].equals("channel") && r[1].equals(channelId)) {
				title = r[2];
			}
		}
		if (title == null) {
			return null;
		}
		List<String[]> videos = new ArrayList<>();
		for (String[] r : rows) {
			if (r[0].equals("video") && r[2].equals(channelId)) {
				videos.add(r);
			}
		}
		videos.sort((a, b) -> b[3].compareTo(a[3]));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\""
				+ " xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\">\n"
				+ "<yt:channelId>" + xml(channelId) + "</yt:channelId>\n<title>" + xml(title) + "</title>\n");
		for (String[] v : videos) {
			String url = "https://www.youtube.com/watch?v=" + v[1];
			sb.append("<entry>\n<id>yt:video:").append(xml(v[1])).append("</id>\n")
				.append("<yt:videoId>").append(xml(v[1])).append("</yt:videoId>\n")
				.append("<yt:channelId>").append(xml(v[2])).append("</yt:channelId>\n")
				.append("<title>").append(xml(v[4])).append("</title>\n")
				.append("<link rel=\"alternate\" href=\"").append(xml(url)).append("\"/>\n")
				.append("<published>").append(xml(v[3])).append("</published>\n")
				.append("<media:group>\n<media:title>").append(xml(v[4])).append("</media:title>\n")
				.append("<media:thumbnail url=\"https://i.ytimg.com/vi/").append(xml(v[1]))
				.append("/hqdefault.jpg\" width=\"480\" height=\"360\"/>\n")
				.append("<media:description>").append(xml(v[5])).append("</media:description>\n")
				.append("</media:group>\n</entry>\n");
		}
		return sb.append("</feed>\n").toString();
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}
}
