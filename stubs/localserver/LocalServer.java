package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stands in for the app's server, which can't be had: a small HTTP server on 127.0.0.1 (port 18080,
 * or the system property localserver.port) that computes every reply the app reads from the data
 * set in stubs/localserver/data (LocalData). The URL strings in res/values point at its paths.
 * Backups, share reports and the parameters of every request are kept in memory.
 *
 * <p>Use: {@code LocalServer.start()} (returns when listening; does nothing when already running),
 * {@code LocalServer.stop()}, or run {@code main} to serve alone. The data folder is the system
 * property localserver.data, else stubs/localserver/data under the working folder or a parent.
 */
public final class LocalServer {

	public static final int DEFAULT_PORT = 18080;

	private static volatile LocalData data;

	// Each Robolectric sandbox loads its own copy of this class, and only the first one serves the port: the
	// state lives in the JVM's system properties, so every copy sees what the serving one records.
	/** e-mail to {password, form fields of the backup, create_time}. */
	private static final Map<String, Map<String, String>> backups = shared("localserver.backups");
	/** device id to the time of its last share report. */
	private static final Map<String, Long> shares = shared("localserver.shares");
	private static final Map<String, List<Map<String, String>>> received = shared("localserver.received");
	/** "server" and "executor" of the running server, whichever copy started it. */
	private static final Map<String, Object> running = shared("localserver.running");

	@SuppressWarnings("unchecked")
	private static <K, V> Map<K, V> shared(String key) {
		synchronized (System.getProperties()) {
			Object map = System.getProperties().get(key);
			if (map == null) {
				map = new HashMap<K, V>();
				System.getProperties().put(key, map);
			}
			return (Map<K, V>) map;
		}
	}

	private LocalServer() {
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Local server listening at " + baseUrl()
				+ (data != null ? " (data: " + data.dir + ")" : " (served by another process)"));
		try {
			Thread.currentThread().join(); // serves until the process is ended
		} catch (InterruptedException e) {
			stop();
		}
	}

	public static synchronized void start() throws IOException {
		start(dataDir(), Integer.getInteger("localserver.port", DEFAULT_PORT));
	}

	public static synchronized void start(File dataDir, int port) throws IOException {
		if (running.get("server") != null) {
			return;
		}
		LocalData loaded = new LocalData(dataDir);
		HttpServer s;
		try {
			s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (BindException e) {
			// Already served on this port, e.g. by a copy of this class in another class loader.
			if (answers(port)) {
				return;
			}
			throw e;
		}
		ExecutorService executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "localserver");
			t.setDaemon(true);
			return t;
		});
		s.setExecutor(executor);
		s.createContext("/", LocalServer::handle);
		data = loaded;
		// Started from a daemon thread, so its dispatcher thread is a daemon too and a test run that
		// never calls stop() can still end.
		Thread starter = new Thread(s::start);
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		running.put("executor", executor);
		running.put("server", s);
	}

	public static synchronized void stop() {
		HttpServer server = (HttpServer) running.remove("server");
		if (server != null) {
			server.stop(0);
			((ExecutorService) running.remove("executor")).shutdownNow();
		}
	}

	/** Forgets backups, share reports and received requests. */
	public static synchronized void reset() {
		synchronized (backups) {
			backups.clear();
		}
		synchronized (shares) {
			shares.clear();
		}
		synchronized (received) {
			received.clear();
		}
	}

	public static String baseUrl() {
		HttpServer server = (HttpServer) running.get("server");
		return "http://127.0.0.1:" + (server != null ? server.getAddress().getPort() : Integer.getInteger("localserver.port", DEFAULT_PORT));
	}

	/** The parameters (query and form) of each request received at a path, e.g. "/feedback". */
	public static List<Map<String, String>> received(String path) {
		synchronized (received) {
			List<Map<String, String>> list = received.get(path);
			return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
		}
	}

	private static File dataDir() {
		String prop = System.getProperty("localserver.data");
		if (prop != null) {
			return new File(prop);
		}
		for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
			File f = new File(d, "stubs/localserver/data");
			if (f.isDirectory()) {
				return f;
			}
		}
		return new File("stubs/localserver/data");
	}

	private static boolean answers(int port) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/init_wave").openConnection();
			c.setConnectTimeout(2000);
			c.setReadTimeout(2000);
			return c.getResponseCode() == 200;
		} catch (IOException e) {
			return false;
		}
	}

	// ---- routing

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> params = params(ex);
			synchronized (received) {
				List<Map<String, String>> list = received.get(path);
				if (list == null) {
					list = new ArrayList<Map<String, String>>();
					received.put(path, list);
				}
				list.add(Collections.unmodifiableMap(params));
			}
			// pictures and links of the ad feeds name this server as the app reached it
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = host != null ? "http://" + host : baseUrl();
			switch (path) {
			case "/pglist":
				xml(ex, data.programList(params.get("area"), params.get("date"), false));
				break;
			case "/pglist_bscs":
				xml(ex, data.programList(params.get("area"), params.get("date"), true));
				break;
			case "/myarea":
			case "/myarea_old":
				xml(ex, data.myArea(params.get("area"), params.get("date")));
				break;
			case "/pglist_channel":
				xml(ex, data.channelWeek(String.valueOf(params.get("channel")), params.get("date")));
				break;
			case "/init":
				xml(ex, data.initialData(false));
				break;
			case "/init_bscs":
				xml(ex, data.initialData(true));
				break;
			case "/init_wave":
				xml(ex, data.waves());
				break;
			case "/search":
				xml(ex, data.search(params, true, false));
				break;
			case "/search_new":
			case "/search_new_post":
			case "/search_new_post_start_app":
				xml(ex, data.search(params, false, true));
				break;
			case "/api/back_up":
				json(ex, backUp(params));
				break;
			case "/api/restore":
				json(ex, restore(params));
				break;
			case "/api/color_gene":
				json(ex, data.colorGenes());
				break;
			case "/api/app_setting":
				json(ex, data.appSetting(sharedWithin(params.get("device_id"), data.setting("share_days", 30)), base));
				break;
			case "/share":
				if (params.get("device_id") != null && params.get("device_id").length() > 0) {
					synchronized (shares) {
						shares.put(params.get("device_id"), Instant.now().toEpochMilli());
					}
				}
				text(ex, "OK");
				break;
			case "/enquete":
			case "/feedback":
				text(ex, "OK");
				break;
			case "/ads/long.xml":
				xml(ex, data.adFeed("long", base));
				break;
			case "/ads/short.xml":
				xml(ex, data.adFeed("short", base));
				break;
			case "/ads/link":
				LocalData.Ad ad = data.ad(null, LocalData.toInt(String.valueOf(params.get("tag")), -1));
				html(ex, ad == null ? null : "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Ad "
						+ ad.tag + "</title></head><body><p>" + ad.text + "</p></body></html>");
				break;
			case "/help/":
				html(ex, page("help.html"));
				break;
			case "/terms/":
				html(ex, page("terms.html"));
				break;
			case "/app/":
				html(ex, page("app.html"));
				break;
			case "/update/feed.xml":
				updateFeed(ex);
				break;
			default:
				if (path.startsWith("/ads/img/") && path.endsWith(".png")) {
					adImage(ex, path.substring("/ads/img/".length(), path.length() - 4));
				} else {
					send(ex, 404, "text/xml; charset=UTF-8", LocalData.error("Not found").getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** Query and url-encoded form fields, UTF-8; a form field wins over a query one. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		decode(ex.getRequestURI().getRawQuery(), params);
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		decode(new String(body.toByteArray(), StandardCharsets.UTF_8), params);
		return params;
	}

	private static void decode(String form, Map<String, String> params) {
		if (form == null || form.length() == 0) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (IllegalArgumentException | IOException e) {
				params.put(name, value);
			}
		}
	}

	// ---- accounts and shares

	/** E8: a known e-mail needs its password; the backup then replaces the stored one. */
	private static String backUp(Map<String, String> params) {
		String email = params.get("email");
		String password = params.get("password");
		if (email == null || email.length() == 0 || password == null) {
			return "{\"status\":\"Invalid parameters\"}";
		}
		synchronized (backups) {
			Map<String, String> old = backups.get(email);
			if (old != null && !old.get("password").equals(password)) {
				return "{\"status\":\"Wrong password\"}";
			}
			Map<String, String> backup = new LinkedHashMap<String, String>(params);
			backup.put("create_time", LocalDateTime.now(LocalData.VIETNAM).format(
					DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
			backups.put(email, backup);
		}
		return "{\"status\":\"OK\"}";
	}

	/** E9: the stored backup of an e-mail and password. */
	private static String restore(Map<String, String> params) {
		String email = params.get("email");
		String password = params.get("password");
		if (email == null || email.length() == 0 || password == null) {
			return "{\"status\":\"Invalid parameters\"}";
		}
		Map<String, String> backup;
		synchronized (backups) {
			backup = backups.get(email);
		}
		if (backup == null) {
			return "{\"status\":\"Item Not Found\"}";
		}
		if (!backup.get("password").equals(password)) {
			return "{\"status\":\"Wrong password\"}";
		}
		StringBuilder sb = new StringBuilder("{\"status\":\"OK\"");
		for (String name : new String[] { "keyword", "current_area", "old_area", "my_area", "create_time",
				"alarm_setting", "main_setting" }) {
			String value = backup.get(name);
			sb.append(',').append(LocalData.json(name)).append(':').append(LocalData.json(value == null ? "" : value));
		}
		return sb.append('}').toString();
	}

	private static boolean sharedWithin(String deviceId, int days) {
		Long time;
		synchronized (shares) {
			time = deviceId == null ? null : shares.get(deviceId);
		}
		return time != null && Instant.now().toEpochMilli() - time < days * 86400000L;
	}

	// ---- update feed, pages, pictures

	/** E16: 304 when If-Modified-Since is not older than the feed file's last change. */
	private static void updateFeed(HttpExchange ex) throws IOException {
		File feed = data.file("update_feed.xml");
		long changed = feed.lastModified() / 1000 * 1000;
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		ex.getResponseHeaders().set("Date", http.format(new Date()));
		ex.getResponseHeaders().set("Last-Modified", http.format(new Date(changed)));
		String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
		if (since != null) {
			try {
				if (http.parse(since.trim()).getTime() >= changed) {
					ex.sendResponseHeaders(304, -1);
					return;
				}
			} catch (java.text.ParseException e) {
				// answered in full
			}
		}
		send(ex, 200, "text/xml; charset=UTF-8", Files.readAllBytes(feed.toPath()));
	}

	private static String page(String name) throws IOException {
		return new String(Files.readAllBytes(data.file(name).toPath()), StandardCharsets.UTF_8);
	}

	/** A picture of the ad's colour with a darker frame: 120x240 for the long feed, 120x120 for the short one. */
	private static void adImage(HttpExchange ex, String name) throws IOException {
		String feed = name.startsWith("long") ? "long" : name.startsWith("short") ? "short" : "";
		LocalData.Ad ad = data.ad(feed, LocalData.toInt(name.substring(feed.length()), -1));
		if (ad == null) {
			send(ex, 404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int w = 120;
		int h = "long".equals(feed) ? 240 : 120;
		int frame = (ad.rgb >> 1) & 0x7f7f7f;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0); // no filter
			for (int x = 0; x < w; x++) {
				int c = (x < 4 || y < 4 || x >= w - 4 || y >= h - 4) ? frame : ad.rgb;
				raw.write(c >> 16);
				raw.write(c >> 8);
				raw.write(c);
			}
		}
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(idat);
		z.write(raw.toByteArray());
		z.close();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(png, "IHDR", new byte[] { 0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 });
		chunk(png, "IDAT", idat.toByteArray());
		chunk(png, "IEND", new byte[0]);
		send(ex, 200, "image/png", png.toByteArray());
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] body) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		int n = body.length;
		png.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
		png.write(t);
		png.write(body);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		long c = crc.getValue();
		png.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}

	// ---- sending

	private static void xml(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "text/xml; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void json(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void text(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void html(HttpExchange ex, String body) throws IOException {
		if (body == null) {
			body = "<!DOCTYPE html><html><head><title>ERROR</title></head><body>Not found</body></html>";
			send(ex, 404, "text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 200, "text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
