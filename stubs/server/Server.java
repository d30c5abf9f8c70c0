// Stand-in for the app's own server, for this project's build: a small HTTP server on this machine
// (JDK com.sun.net.httpserver, no other library) answering the service map, STATUS, LOGIN, TIMELINE,
// TIMELINE_DELETE_ITEM, MAIL, SCAN_REPORT, files, uploads and /add from what it was sent and holds.
// Start: java stubs/server/Server.java [port]   (port also from -Dserver.port or SERVER_PORT; default 8765)
// In-process: Server.start(port) / Server.stop(), plus the static accessors below.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class Server {
	/** Items per TIMELINE page (-Dserver.pagesize). */
	public static int pageSize = Integer.getInteger("server.pagesize", 20);
	/** Lifetime of a utoken in ms (-Dserver.utoken.ttl, seconds); STATUS renews it. */
	public static long tokenTtl = Long.getLong("server.utoken.ttl", 30L * 24 * 3600) * 1000;

	static final Object LOCK = new Object();
	static HttpServer http;
	static boolean verbose;
	static final SecureRandom RANDOM = new SecureRandom();

	static final Map<String, User> users = new LinkedHashMap<>();
	static final Map<String, Token> tokens = new HashMap<>();
	static final Map<String, Blob> files = new LinkedHashMap<>();
	static final List<String> reports = new ArrayList<>();
	static final List<Map<String, String>> mails = new ArrayList<>();
	static final List<Upload> uploads = new ArrayList<>();
	static final List<String> deleted = new ArrayList<>();
	static long seq, lastSent;

	static class User {
		final String uid;
		String name, accessToken, utoken;
		final List<Item> items = new ArrayList<>();
		User(String uid) { this.uid = uid; }
	}

	static class Token {
		final String uid;
		long expires;
		Token(String uid, long expires) { this.uid = uid; this.expires = expires; }
	}

	/** A stored timeline item: json as posted (flat, or wrapping "item"), body is the part holding id/sent. */
	static class Item {
		final Map<String, Object> json, body;
		final long sent, seq;
		Item(Map<String, Object> json, Map<String, Object> body, long sent, long seq) {
			this.json = json; this.body = body; this.sent = sent; this.seq = seq;
		}
		boolean before(long s, long q) { return sent < s || (sent == s && this.seq < q); }
	}

	static class Blob {
		final byte[] data;
		final String type;
		Blob(byte[] data, String type) { this.data = data; this.type = type; }
	}

	public static class Part {
		public final String field, filename, type, url;
		public final byte[] data;
		Part(String field, String filename, String type, byte[] data, String url) {
			this.field = field; this.filename = filename; this.type = type; this.data = data; this.url = url;
		}
	}

	public static class Upload {
		public final Map<String, String> fields = new LinkedHashMap<>();
		public final List<Part> files = new ArrayList<>();
	}

	public static void main(String[] args) throws IOException {
		verbose = true;
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : configuredPort());
		System.out.println("server listening on http://127.0.0.1:" + port);
	}

	public static int configuredPort() {
		String env = System.getenv("SERVER_PORT");
		return Integer.getInteger("server.port", env != null ? Integer.parseInt(env) : 8765);
	}

	public static int start() throws IOException {
		return start(configuredPort());
	}

	/** Starts on 127.0.0.1:port (0 picks a free port) and returns the port; a running server is kept. */
	public static int start(int port) throws IOException {
		synchronized (LOCK) {
			if (http == null) {
				http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
				http.createContext("/", Server::handle);
				http.start();
			}
			return http.getAddress().getPort();
		}
	}

	public static void stop() {
		synchronized (LOCK) {
			if (http != null) {
				http.stop(0);
				http = null;
			}
		}
	}

	/** Forgets everything it holds. */
	public static void reset() {
		synchronized (LOCK) {
			users.clear(); tokens.clear(); files.clear(); reports.clear(); mails.clear(); uploads.clear(); deleted.clear();
		}
	}

	public static String url(String path) {
		synchronized (LOCK) {
			return "http://127.0.0.1:" + (http != null ? http.getAddress().getPort() : configuredPort()) + path;
		}
	}

	// ---- accessors for tests (copies) ----

	/** SCAN_REPORT bodies as received. */
	public static List<String> reports() { synchronized (LOCK) { return new ArrayList<>(reports); } }

	/** MAIL calls: from (uid), name, to, time. */
	public static List<Map<String, String>> mails() { synchronized (LOCK) { return new ArrayList<>(mails); } }

	public static List<Upload> uploads() { synchronized (LOCK) { return new ArrayList<>(uploads); } }

	/** Ids received by TIMELINE_DELETE_ITEM, found or not. */
	public static List<String> deleted() { synchronized (LOCK) { return new ArrayList<>(deleted); } }

	/** The user's stored items as JSON text, newest first. */
	public static List<String> items(String uid) {
		synchronized (LOCK) {
			List<String> rv = new ArrayList<>();
			User u = users.get(uid);
			if (u != null) for (Item i : sorted(u.items)) rv.add(Json.write(i.json));
			return rv;
		}
	}

	/** Same as POST /add?user=uid: returns the stored item(s) as JSON text. */
	public static String addItem(String uid, String json) {
		synchronized (LOCK) {
			return Json.write(add(uid, Json.parse(json), "add"));
		}
	}

	/** Keeps bytes served at /files/name; returns their URL. */
	public static String putFile(String name, byte[] data, String type) {
		synchronized (LOCK) {
			files.put(name, new Blob(data, type));
			return url("/files/" + name);
		}
	}

	/** The last utoken issued to uid at LOGIN, or null. */
	public static String utoken(String uid) {
		synchronized (LOCK) {
			User u = users.get(uid);
			return u != null ? u.utoken : null;
		}
	}

	/** Makes a utoken expired, so STATUS and the other calls answer 119. */
	public static void expire(String utoken) {
		synchronized (LOCK) {
			Token t = tokens.get(utoken);
			if (t != null) t.expires = 0;
		}
	}

	// ---- HTTP ----

	static void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = readAll(ex.getRequestBody());
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String path = ex.getRequestURI().getPath();
			String base = "http://" + ex.getRequestHeaders().getFirst("Host");
			if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
			synchronized (LOCK) {
				route(ex, path, q, body, base);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), "no-cache");
		} finally {
			ex.close();
		}
	}

	static void route(HttpExchange ex, String path, Map<String, String> q, byte[] body, String base) throws IOException {
		String method = ex.getRequestMethod();
		if (path.equals("/servicemap")) {
			json(ex, serviceMap(base));
		} else if (path.equals("/login")) {
			json(ex, login(q));
		} else if (path.equals("/status")) {
			json(ex, status(q));
		} else if (path.equals("/timeline")) {
			json(ex, timeline(q, base));
		} else if (path.equals("/timeline/delete")) {
			json(ex, delete(q));
		} else if (path.equals("/mail")) {
			json(ex, mail(q));
		} else if (path.equals("/report")) {
			json(ex, report(body));
		} else if (path.equals("/upload")) {
			json(ex, upload(ex.getRequestHeaders().getFirst("Content-Type"), body, base));
		} else if (path.equals("/add")) {
			json(ex, addCall(q, body));
		} else if (path.equals("/image")) {
			byte[] png = png(intOr(q.get("w"), 64), intOr(q.get("h"), 64), Integer.parseInt(q.getOrDefault("color", "808080"), 16));
			file(ex, new Blob(png, "image/png"));
		} else if (path.startsWith("/files/") && (method.equals("POST") || method.equals("PUT"))) {
			String name = path.substring("/files/".length());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			files.put(name, new Blob(body, type != null ? type : "application/octet-stream"));
			json(ex, ok(map("url", base + path)));
		} else if (path.startsWith("/files/") && files.containsKey(path.substring("/files/".length()))) {
			file(ex, files.get(path.substring("/files/".length())));
		} else {
			send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8), "no-cache");
		}
	}

	// ---- services ----

	/** The document ServiceMap.loadServices reads: result.services[] of name, url, method. */
	static Map<String, Object> serviceMap(String base) {
		List<Object> services = new ArrayList<>();
		services.add(service("STATUS", base + "/status?utoken={@GLOBAL_UTOKEN}", "GET"));
		services.add(service("LOGIN", base + "/login?access_token={@access_token:h}&name={@name:h}&uid={@GLOBAL_SOCIAL_ID:h}", "GET"));
		services.add(service("TIMELINE", base + "/timeline?utoken={@GLOBAL_UTOKEN}&from={@from}", "GET"));
		services.add(service("TIMELINE_DELETE_ITEM", base + "/timeline/delete?utoken={@GLOBAL_UTOKEN}&id={@id:h}", "GET"));
		services.add(service("MAIL", base + "/mail?utoken={@GLOBAL_UTOKEN}&mail={@mail:h}", "GET"));
		services.add(service("SCAN_REPORT", base + "/report", "POST"));
		return map("url", base + "/servicemap", "result", map("services", services));
	}

	static Map<String, Object> service(String name, String url, String method) {
		return map("name", name, "url", url, "method", method);
	}

	static Map<String, Object> login(Map<String, String> q) {
		String token = q.get("access_token"), uid = q.get("uid");
		if (empty(token)) return error(118);
		if (empty(uid)) return error(102);
		User u = user(uid);
		u.name = q.get("name");
		u.accessToken = token;
		u.utoken = newToken();
		tokens.put(u.utoken, new Token(uid, System.currentTimeMillis() + tokenTtl));
		return ok(map("utoken", u.utoken, "uid", uid, "name", u.name));
	}

	static Map<String, Object> status(Map<String, String> q) {
		String utoken = q.get("utoken");
		int code = check(utoken);
		if (code != 0) return error(code);
		Token t = tokens.get(utoken);
		t.expires = System.currentTimeMillis() + tokenTtl;
		User u = users.get(t.uid);
		Map<String, Object> rv = ok(map("uid", u.uid, "name", u.name));
		rv.put("message", utoken);
		return rv;
	}

	/** Items with sent > from, newest first, pageSize a page; "next" resumes below the page's last item. */
	static Map<String, Object> timeline(Map<String, String> q, String base) {
		String utoken = q.get("utoken");
		int code = check(utoken);
		if (code != 0) return error(code);
		User u = users.get(tokens.get(utoken).uid);
		long from = longOr(q.get("from"), 0);
		String before = q.get("before");
		long bs = Long.MAX_VALUE, bq = Long.MAX_VALUE;
		if (before != null) {
			String[] p = before.split("\\.");
			bs = Long.parseLong(p[0]);
			bq = Long.parseLong(p[1]);
		}
		List<Object> page = new ArrayList<>();
		int total = 0;
		boolean more = false;
		Item last = null;
		for (Item i : sorted(u.items)) {
			if (i.sent <= from) break;
			total++;
			if (!i.before(bs, bq)) continue;
			if (page.size() < pageSize) {
				page.add(i.json);
				last = i;
			} else {
				more = true;
			}
		}
		Map<String, Object> data = map("items", page, "total", total);
		if (more) {
			data.put("next", base + "/timeline?utoken=" + utoken + "&from=" + from + "&before=" + last.sent + "." + last.seq);
		}
		return ok(data);
	}

	static Map<String, Object> delete(Map<String, String> q) {
		String utoken = q.get("utoken"), id = q.get("id");
		int code = check(utoken);
		if (code != 0) return error(code);
		if (empty(id)) return error(114);
		deleted.add(id);
		User u = users.get(tokens.get(utoken).uid);
		for (Item i : u.items) {
			if (id.equals(String.valueOf(i.body.get("id")))) {
				u.items.remove(i);
				return ok(map("id", id));
			}
		}
		return error(252);
	}

	static Map<String, Object> mail(Map<String, String> q) {
		String utoken = q.get("utoken"), to = q.get("mail");
		int code = check(utoken);
		if (code != 0) return error(code);
		if (to == null || !to.contains("@")) return error(116);
		User u = users.get(tokens.get(utoken).uid);
		Map<String, String> m = new LinkedHashMap<>();
		m.put("from", u.uid);
		m.put("name", u.name);
		m.put("to", to);
		m.put("time", String.valueOf(System.currentTimeMillis()));
		mails.add(m);
		return ok(map("to", to));
	}

	/** Keeps the posted bucket ({"device":..,"timestamp":..,"reports":[{"type","report"}..]}). */
	static Map<String, Object> report(byte[] body) {
		String text = new String(body, StandardCharsets.UTF_8);
		Object bucket = Json.parse(text);
		if (!(bucket instanceof Map)) return error(116);
		reports.add(text);
		Object list = ((Map<?, ?>) bucket).get("reports");
		return ok(map("received", list instanceof List ? ((List<?>) list).size() : 0));
	}

	static Map<String, Object> addCall(Map<String, String> q, byte[] body) {
		String uid = q.get("user");
		if (empty(uid)) return error(102);
		Object json = Json.parse(new String(body, StandardCharsets.UTF_8));
		if (!(json instanceof Map) && !(json instanceof List)) return error(116);
		return ok(map("items", add(uid, json, q.getOrDefault("origin", "add"))));
	}

	/** Stores one item or a list of items for uid, giving each a numeric id, a unique "sent" and an origin when missing. */
	@SuppressWarnings("unchecked")
	static List<Object> add(String uid, Object json, String origin) {
		User u = user(uid);
		List<Object> rv = new ArrayList<>();
		for (Object o : json instanceof List ? (List<Object>) json : Arrays.asList(json)) {
			Map<String, Object> item = (Map<String, Object>) o;
			Map<String, Object> body = item.get("item") instanceof Map ? (Map<String, Object>) item.get("item") : item;
			seq++;
			if (!body.containsKey("id")) body.put("id", String.valueOf(seq));
			if (!body.containsKey("sent")) body.put("sent", lastSent = Math.max(System.currentTimeMillis(), lastSent + 1));
			if (!body.containsKey("origin")) body.put("origin", origin);
			u.items.add(new Item(item, body, Long.parseLong(String.valueOf(body.get("sent"))), seq));
			rv.add(item);
		}
		return rv;
	}

	/** Multipart form: text parts become fields, parts with a filename are kept and served at /files/uploads/n/filename. */
	static Map<String, Object> upload(String contentType, byte[] body, String base) {
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0) return error(116);
		String boundary = contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
		Upload up = new Upload();
		byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
		while (pos >= 0) {
			int start = pos + delim.length - 2;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			start += 2;
			int end = indexOf(body, delim, start);
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (end < 0 || headEnd < 0) break;
			String name = null, filename = null, type = "application/octet-stream";
			for (String h : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
				String lower = h.toLowerCase();
				if (lower.startsWith("content-disposition:")) {
					name = param(h, "name");
					filename = param(h, "filename");
				} else if (lower.startsWith("content-type:")) {
					type = h.substring(h.indexOf(':') + 1).trim();
				}
			}
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, end);
			if (filename == null) {
				up.fields.put(name, new String(data, StandardCharsets.UTF_8));
			} else {
				String file = "uploads/" + (uploads.size() + 1) + "/" + filename;
				files.put(file, new Blob(data, type));
				up.files.add(new Part(name, filename, type, data, base + "/files/" + file));
			}
			pos = end + 2;
		}
		uploads.add(up);
		List<Object> list = new ArrayList<>();
		for (Part p : up.files) list.add(map("name", p.field, "filename", p.filename, "type", p.type, "size", p.data.length, "url", p.url));
		return ok(map("files", list, "fields", new LinkedHashMap<String, Object>(up.fields)));
	}

	static String param(String header, String key) {
		for (String part : header.split(";")) {
			String p = part.trim();
			if (p.startsWith(key + "=")) return p.substring(key.length() + 1).replace("\"", "");
		}
		return null;
	}

	// ---- helpers ----

	/** 0 when the utoken is valid, else the error code: 225 none given, 115 unknown, 119 expired. */
	static int check(String utoken) {
		if (empty(utoken)) return 225;
		Token t = tokens.get(utoken);
		if (t == null) return 115;
		return t.expires < System.currentTimeMillis() ? 119 : 0;
	}

	static User user(String uid) {
		User u = users.get(uid);
		if (u == null) users.put(uid, u = new User(uid));
		return u;
	}

	static String newToken() {
		byte[] b = new byte[16];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	static List<Item> sorted(List<Item> items) {
		List<Item> rv = new ArrayList<>(items);
		rv.sort((a, b) -> a.sent != b.sent ? Long.compare(b.sent, a.sent) : Long.compare(b.seq, a.seq));
		return rv;
	}

	static Map<String, Object> ok(Map<String, Object> data) {
		return map("status", "ok", "data", data);
	}

	static Map<String, Object> error(int code) {
		return map("status", "error", "error_code", code);
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	static int intOr(String s, int d) {
		return s == null ? d : Integer.parseInt(s);
	}

	static long longOr(String s, long d) {
		return empty(s) ? d : Long.parseLong(s);
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int eq = kv.indexOf('=');
				String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
				q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	static void json(HttpExchange ex, Map<String, Object> value) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8), "no-cache");
	}

	/** Bytes with an ETag; a matching If-None-Match gets 304. */
	static void file(HttpExchange ex, Blob blob) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(blob.data);
		String etag = "\"" + Long.toHexString(crc.getValue()) + "-" + blob.data.length + "\"";
		ex.getResponseHeaders().set("ETag", etag);
		if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
			send(ex, 304, blob.type, null, "max-age=3600");
		} else {
			send(ex, 200, blob.type, blob.data, "max-age=3600");
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] body, String cache) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Cache-Control", cache);
		boolean noBody = body == null || body.length == 0 || ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(code, noBody ? -1 : body.length);
		if (!noBody) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** A w x h PNG of one RGB colour, encoded here (8-bit RGB, unfiltered rows). */
	static byte[] png(int w, int h, int rgb) {
		byte[] raw = new byte[h * (1 + 3 * w)];
		for (int y = 0, i = 0; y < h; y++) {
			raw[i++] = 0;
			for (int x = 0; x < w; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { (byte) 137, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(out, "IHDR", new byte[] { (byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
				(byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		int n = data.length;
		out.writeBytes(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
		out.writeBytes(t);
		out.writeBytes(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		out.writeBytes(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}

	/** Minimal JSON: objects as LinkedHashMap, arrays as ArrayList, numbers as Long or Double. */
	static class Json {
		final String s;
		int i;

		Json(String s) { this.s = s; }

		/** The parsed value, or null when the text is not JSON. */
		static Object parse(String text) {
			try {
				Json p = new Json(text);
				Object v = p.value();
				p.ws();
				return p.i == text.length() ? v : null;
			} catch (RuntimeException e) {
				return null;
			}
		}

		void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}

		Object value() {
			ws();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				ws();
				if (s.charAt(i) == '}') { i++; return m; }
				do {
					ws();
					String k = string();
					ws();
					expect(':');
					m.put(k, value());
					ws();
				} while (s.charAt(i++) == ',');
				if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("at " + i);
				return m;
			} else if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				ws();
				if (s.charAt(i) == ']') { i++; return l; }
				do {
					l.add(value());
					ws();
				} while (s.charAt(i++) == ',');
				if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("at " + i);
				return l;
			} else if (c == '"') {
				return string();
			} else if (s.startsWith("true", i)) {
				i += 4; return Boolean.TRUE;
			} else if (s.startsWith("false", i)) {
				i += 5; return Boolean.FALSE;
			} else if (s.startsWith("null", i)) {
				i += 4; return null;
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
			String n = s.substring(start, i);
			return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
		}

		void expect(char c) {
			if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c + " at " + i);
		}

		String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			for (char c; (c = s.charAt(i++)) != '"';) {
				if (c == '\\') {
					c = s.charAt(i++);
					switch (c) {
						case 'n': sb.append('\n'); break;
						case 't': sb.append('\t'); break;
						case 'r': sb.append('\r'); break;
						case 'b': sb.append('\b'); break;
						case 'f': sb.append('\f'); break;
						case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
						default: sb.append(c);
					}
				} else {
					sb.append(c);
				}
			}
			return sb.toString();
		}

		static String write(Object v) {
			StringBuilder sb = new StringBuilder();
			write(sb, v);
			return sb.toString();
		}

		static void write(StringBuilder sb, Object v) {
			if (v instanceof Map) {
				sb.append('{');
				String sep = "";
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					sb.append(sep);
					write(sb, String.valueOf(e.getKey()));
					sb.append(':');
					write(sb, e.getValue());
					sep = ",";
				}
				sb.append('}');
			} else if (v instanceof List) {
				sb.append('[');
				String sep = "";
				for (Object o : (List<?>) v) {
					sb.append(sep);
					write(sb, o);
					sep = ",";
				}
				sb.append(']');
			} else if (v instanceof String) {
				sb.append('"');
				for (char c : ((String) v).toCharArray()) {
					if (c == '"' || c == '\\') sb.append('\\').append(c);
					else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
					else sb.append(c);
				}
				sb.append('"');
			} else {
				sb.append(v);
			}
		}
	}
}
