// Stand-in for the app's two outside HTTP servers, run on a free local port by the tests and the
// README's run:
// - the package server poem-service.example: /package/zhujie.zip, yiwen.zip, shangxi.zip, the note
//   packages, zipped on request from the databases that stubs/data/build.sh builds in
//   target/packages (dict/zhujie.db, dict/guji_yiwen.db, dict/shangxi.db), with Range support
//   (each request is recorded in packageRequests for the tests);
// - the recommended-apps server app.example: /appRecommend/listkk.do?startIndex=..&limit=.. pages
//   the apps of stubs/data/apps.json as {"status":200,"data":[{appName, iconUrl, slogan, url}]},
//   and serves each app's icon (its iconUrl, a PNG drawn here).
// The app keeps its own urls; setProxy points the JVM's http.proxyHost/http.proxyPort here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer implements HttpHandler {

	/** Where build.sh puts the package databases, from the project folder. */
	private static final String PACKAGE_DIR = "target/packages/";
	private static final String APPS_FILE = "stubs/data/apps.json";

	/** Each package request, in order, as its file name and its Range header if it had one. */
	public static final List<String> packageRequests = Collections.synchronizedList(new ArrayList<String>());

	private static HttpServer server;
	private static JSONArray apps;

	/** Starts the server on 127.0.0.1 and a free port (once per class loader); returns the port. */
	public static synchronized int start() throws IOException {
		if (server == null) {
			try {
				apps = new JSONArray(new String(Files.readAllBytes(new File(APPS_FILE).toPath()), StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(APPS_FILE, e);
			}
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", new StandInServer());
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		return server.getAddress().getPort();
	}

	/** Sends this JVM's plain HTTP requests, whatever their host, through the server on port. */
	public static void setProxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("http.nonProxyHosts", "");
	}

	public static void main(String[] args) throws IOException {
		int port = start();
		System.out.println("StandInServer: http://127.0.0.1:" + port + "/ (use it as the HTTP proxy)");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			// Through a proxy the request line holds the whole url; otherwise the Host header names it.
			String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			String path = uri.getPath();
			if (host.equals("poem-service.example") && path.startsWith("/package/")) {
				servePackage(exchange, path.substring("/package/".length()));
			} else if (host.equals("app.example") && path.equals("/appRecommend/listkk.do")) {
				serveAppList(exchange, uri.getRawQuery());
			} else if (host.equals("app.example")) {
				serveIcon(exchange, "http://app.example" + path);
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			// the client went away, e.g. a paused download
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The zip of a package, whole (200) or from the Range's first byte (206). */
	private static void servePackage(HttpExchange exchange, String name) throws IOException {
		String db = name.equals("zhujie.zip") ? "zhujie.db" : name.equals("yiwen.zip") ? "guji_yiwen.db"
				: name.equals("shangxi.zip") ? "shangxi.db" : null;
		File dbFile = db == null ? null : new File(PACKAGE_DIR + db);
		if (dbFile == null || !dbFile.exists()) {
			send(exchange, 404, "text/plain", "no such package".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] zip = zip("dict/" + db, dbFile);
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = exchange.getRequestHeaders().getFirst("Range");
		packageRequests.add(range == null ? name : name + " " + range);
		if (range == null) {
			send(exchange, 200, "application/zip", zip);
			return;
		}
		String[] bounds = range.replaceFirst("^bytes=", "").split("-", -1);
		int first = Integer.parseInt(bounds[0].trim());
		int last = bounds[1].trim().isEmpty() ? zip.length - 1 : Math.min(Integer.parseInt(bounds[1].trim()), zip.length - 1);
		if (first >= zip.length || first > last) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + zip.length);
			send(exchange, 416, "text/plain", new byte[0]);
			return;
		}
		exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + zip.length);
		byte[] part = new byte[last - first + 1];
		System.arraycopy(zip, first, part, 0, part.length);
		send(exchange, 206, "application/zip", part);
	}

	/** Zips the file as entry; the same file always gives the same bytes, so a Range can resume. */
	private static byte[] zip(String entry, File file) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		ZipEntry zipEntry = new ZipEntry(entry);
		zipEntry.setTime(file.lastModified());
		zip.putNextEntry(zipEntry);
		zip.write(Files.readAllBytes(file.toPath()));
		zip.closeEntry();
		zip.close();
		return bytes.toByteArray();
	}

	/** The page of apps from startIndex, at most limit of them. */
	private static void serveAppList(HttpExchange exchange, String query) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : (query == null ? "" : query).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		int startIndex;
		int limit;
		try {
			startIndex = Integer.parseInt(params.get("startIndex"));
			limit = Integer.parseInt(params.get("limit"));
		} catch (NumberFormatException e) {
			send(exchange, 400, "text/plain", "startIndex and limit are needed".getBytes(StandardCharsets.UTF_8));
			return;
		}
		JSONArray page = new JSONArray();
		int from = Math.max(startIndex, 0);
		int end = Math.min(apps.length(), from + Math.max(limit, 0));
		for (int i = from; i < end; i++) {
			page.put(apps.opt(i));
		}
		String json;
		try {
			json = new JSONObject().put("status", 200).put("data", page).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
		send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	/** A 72x72 PNG in a colour of its own for the app whose iconUrl this is. */
	private static void serveIcon(HttpExchange exchange, String url) throws IOException {
		for (int i = 0; i < apps.length(); i++) {
			if (url.equals(apps.optJSONObject(i).optString("iconUrl"))) {
				BufferedImage image = new BufferedImage(72, 72, BufferedImage.TYPE_INT_RGB);
				int rgb = Color.HSBtoRGB(i / (float) apps.length(), 0.6f, 0.9f);
				for (int y = 0; y < 72; y++) {
					for (int x = 0; x < 72; x++) {
						boolean border = x < 8 || y < 8 || x >= 64 || y >= 64;
						image.setRGB(x, y, border ? 0xffffff : rgb);
					}
				}
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(image, "png", png);
				send(exchange, 200, "image/png", png.toByteArray());
				return;
			}
		}
		send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}
}
