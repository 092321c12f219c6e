/*
 * Answers the client's HTTP calls from in-memory maps that every handler shares under the
 * instance's lock, since the synchronized upload, download, attribute and api methods run on a
 * pool of daemon threads. A file reaches the tree only in order: "u" hands out an upload token,
 * chunks posted to it build the bytes and yield a handle, and "p" with that handle moves the bytes
 * into a node, removing them so that handle can be put once only. Attribute tokens from "ufa" are
 * removed on first use, while "g" makes a fresh download token on each call that stays valid
 * afterwards. Sessions come only from "us", and a command that fails on a missing or malformed
 * field turns into -2 for that command alone.
 */
package com.midanex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the storage service's API server, for runs and tests: the real one can't be had
 * here. Written from the client's own code (MegaApi, MegaRequester, MegaResponse, Uploader,
 * Downloader, ThumbnailService), it answers the commands the client sends, in the shapes the
 * client reads, and keeps everything in memory. Keys and names arrive encrypted by the client and
 * stay so: it never decrypts anything.
 *
 * - API: POST {@link #apiUrl()} "id=<seq>&sid=<session>" with [{"a": command, ...}, ...]; the
 *   answer holds one result per command (a number below zero is that command's error). A missing
 *   or unknown session answers the bare request error -15, which makes MegaRequester log in again.
 *   Unknown users, nodes, handles and codes answer -9 ("not found").
 * - uploads: POST <url>/<offset>, chunks in any order; the chunk that completes the file gets the
 *   upload handle, the others an empty body.
 * - downloads: GET <url>/<start>-<end> (inclusive) as application/octet-stream.
 * - file attributes: POST <url>/0 of "ufa" stores the bytes and answers the 8-byte attribute
 *   handle; the url of "ufa" with "fah" answers [handle][12 as 32-bit little endian][bytes].
 * - sign-up mail ("uc"): printed, and kept for {@link #lastConfirmationLink(String)}; the link is
 *   "http://127.0.0.1:<port>/#confirm<code>".
 * - billing: a price list, baskets and pay-page parameters; it answers unpaid: nothing ever
 *   marks an account as paid.
 */
public class ApiStubServer {
	static final long QUOTA = 50L << 30;
	static final long NOENT = -9, ARGS = -2, CIRCULAR = -10, ACCESS = -11, EXIST = -12, SID = -15, OVERQUOTA = -17;
	/** [id, account type, storage GB, transfer GB, months, price, currency] */
	static final Object[][] PLANS = {
		{"Pl1mAAAA", 1L, 500L, 1024L, 1L, 9.99, "EUR"},
		{"Pl1yAAAA", 1L, 500L, 1024L, 12L, 99.99, "EUR"},
		{"Pl2mAAAA", 2L, 2048L, 4096L, 1L, 19.99, "EUR"},
		{"Pl3mAAAA", 3L, 4096L, 8192L, 1L, 29.99, "EUR"}};

	static class Account {
		String handle, k, email, name, uh;
		byte[] ts;
		boolean confirmed;
		String root, inbox, trash;
	}

	static class Signup {
		Account account;
		String email, name;
		byte[] c; // the client's aes(pwkey, master key) + aes(pwkey, check block)
	}

	static class Node {
		String h, p, a = "", k = "", fa, ph, shareOk;
		Object shareCr;
		long t, ts;
		Account owner;
		byte[] data;
	}

	static class Upload {
		long size;
		Map<Long, byte[]> parts = new HashMap<>();
		String handle;
	}

	private final SecureRandom random = new SecureRandom();
	private final HttpServer http;
	private final ExecutorService executor;
	private final String base;

	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Account> byEmail = new HashMap<>();
	private final Map<String, Account> sessions = new HashMap<>();
	private final Map<String, Signup> signups = new HashMap<>();
	private final Map<String, String> confirmationLinks = new HashMap<>();
	private final Map<String, Node> nodes = new LinkedHashMap<>();
	private final Map<String, Node> publicHandles = new HashMap<>();
	private final Map<String, Upload> uploads = new HashMap<>();
	private final Map<String, byte[]> uploaded = new HashMap<>();
	private final Map<String, byte[]> downloads = new HashMap<>();
	private final Map<String, Long> attributeUploads = new HashMap<>();
	private final Map<String, String> attributeFetches = new HashMap<>();
	private final Map<String, byte[]> attributes = new HashMap<>();
	private final Map<String, Object[]> baskets = new HashMap<>();

	/** Starts a server on 127.0.0.1:port (0 picks a free port). */
	public ApiStubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "api-stub");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::handle);
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** What the client's mega.api.url must be set to. */
	public String apiUrl() {
		return base + "/cs?";
	}

	/** The link of the last sign-up mail sent to this address, or null. */
	public synchronized String lastConfirmationLink(String email) {
		return confirmationLinks.get(email.toLowerCase());
	}

	/** Ends every session, so the client's next request has to log in again. */
	public synchronized void expireSessions() {
		sessions.clear();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		ApiStubServer server = new ApiStubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8766);
		System.out.println("API server stand-in: " + server.apiUrl());
		Thread.currentThread().join();
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			String[] parts = path.split("/");
			if (path.startsWith("/ul/") && parts.length == 4) {
				reply(ex, 200, "text/plain", upload(parts[2], Long.parseLong(parts[3]), body));
			} else if (path.startsWith("/dl/") && parts.length >= 3) {
				byte[] data = download(parts[2], parts.length > 3 ? parts[3] : null);
				reply(ex, data == null ? 404 : 200, "application/octet-stream", data);
			} else if (path.startsWith("/fa/") && parts.length == 4) {
				byte[] data = attribute(parts[2], body);
				reply(ex, data == null ? 404 : 200, "application/octet-stream", data);
			} else if (path.equals("/cs") && ex.getRequestMethod().equals("POST")) {
				String sid = null;
				String query = ex.getRequestURI().getRawQuery();
				for (String kv : query == null ? new String[0] : query.split("&")) {
					if (kv.startsWith("sid=")) sid = java.net.URLDecoder.decode(kv.substring(4), "UTF-8");
				}
				reply(ex, 200, "application/json", api(sid, new String(body, StandardCharsets.ISO_8859_1)));
			} else {
				reply(ex, 200, "text/plain", "stand-in storage API server: POST " + apiUrl() + "\n");
			}
		} catch (RuntimeException e) {
			reply(ex, 400, "text/plain", String.valueOf(ARGS));
		}
	}

	private static void reply(HttpExchange ex, int code, String type, Object body) throws IOException {
		byte[] b = body == null ? new byte[0]
				: body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	private synchronized String upload(String token, long offset, byte[] body) {
		Upload up = uploads.get(token);
		if (up == null) return String.valueOf(NOENT);
		if (up.handle != null) return up.handle;
		if (offset < 0 || offset + body.length > up.size) return String.valueOf(ARGS);
		up.parts.put(offset, body);
		long total = 0;
		for (byte[] b : up.parts.values()) total += b.length;
		if (total < up.size) return "";
		byte[] data = new byte[(int) up.size];
		for (Map.Entry<Long, byte[]> e : up.parts.entrySet()) {
			System.arraycopy(e.getValue(), 0, data, (int) (long) e.getKey(), e.getValue().length);
		}
		up.handle = handle(27);
		up.parts = null;
		uploaded.put(up.handle, data);
		return up.handle;
	}

	private synchronized byte[] download(String token, String range) {
		byte[] data = downloads.get(token);
		if (data == null || range == null) return data;
		int dash = range.indexOf('-', 1);
		long start = Long.parseLong(range.substring(0, dash));
		long end = Math.min(Long.parseLong(range.substring(dash + 1)), data.length - 1);
		return start > end ? new byte[0] : Arrays.copyOfRange(data, (int) start, (int) end + 1);
	}

	private synchronized byte[] attribute(String token, byte[] body) {
		Long size = attributeUploads.remove(token);
		if (size != null) {
			byte[] h = bytes(8);
			attributes.put(b64(h), body);
			return h;
		}
		String fah = attributeFetches.remove(token);
		byte[] data = fah == null ? null : attributes.get(fah);
		if (data == null || body.length < 8 || !fah.equals(b64(Arrays.copyOf(body, 8)))) return null;
		ByteBuffer out = ByteBuffer.allocate(12 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		return out.put(body, 0, 8).putInt(12).put(data).array();
	}

	// ---- API ----

	private synchronized String api(String sid, String body) {
		Object request;
		try {
			request = Json.parse(body);
		} catch (IllegalArgumentException e) {
			return String.valueOf(ARGS);
		}
		if (!(request instanceof List)) return String.valueOf(ARGS);
		Account user = sid == null ? null : sessions.get(sid);
		if (sid != null && user == null) return String.valueOf(SID);
		List<Object> results = new ArrayList<>();
		for (Object o : (List<?>) request) {
			if (!(o instanceof Map)) return String.valueOf(ARGS);
			@SuppressWarnings("unchecked") Map<String, Object> cmd = (Map<String, Object>) o;
			String a = String.valueOf(cmd.get("a"));
			boolean open = a.equals("us") || a.equals("ud") || (a.equals("up") && !cmd.containsKey("name"))
					|| (a.equals("g") && cmd.containsKey("p"));
			if (user == null && !open) return String.valueOf(SID);
			Object result;
			try {
				result = command(a, cmd, user);
			} catch (RuntimeException e) {
				result = ARGS; // missing or malformed fields
			}
			results.add(result);
		}
		return Json.write(results);
	}

	private Object command(String a, Map<String, Object> c, Account user) {
		switch (a) {
			case "up": return up(c, user);
			case "us": return us(c);
			case "uc": return uc(c, user);
			case "ud": {
				Signup s = signups.get(str(c.get("c")));
				if (s == null) return NOENT;
				return List.of(b64(s.email.getBytes(StandardCharsets.UTF_8)), b64(s.name.getBytes(StandardCharsets.UTF_8)),
						s.account.handle, b64(Arrays.copyOf(s.c, 16)), b64(Arrays.copyOfRange(s.c, 16, 32)));
			}
			case "ug": return map("u", user.handle, "email", user.email, "name", user.name, "k", user.k,
					"c", user.confirmed ? 1L : 0L);
			case "f": return tree(user);
			case "p": return put(c, user);
			case "m": return move(c, user);
			case "a": {
				Node n = own(c.get("n"), user);
				if (n == null) return NOENT;
				if (n.t != 0 && n.t != 1) return ACCESS;
				n.a = nonEmpty(c.get("attr"));
				if (c.containsKey("key")) n.k = nonEmpty(c.get("key"));
				return 0L;
			}
			case "l": {
				Node n = own(c.get("n"), user);
				if (n == null) return NOENT;
				if (n.t != 0 && n.t != 1) return ACCESS;
				if (n.ph == null) {
					n.ph = handle(6);
					publicHandles.put(n.ph, n);
				}
				return n.ph;
			}
			case "s": {
				Node n = own(c.get("n"), user);
				if (n == null) return NOENT;
				if (n.t != 1) return ACCESS;
				if (n.shareOk == null) { // a folder shared before keeps its share key
					n.shareOk = nonEmpty(c.get("ok"));
					n.shareCr = c.get("cr");
				}
				return map("ok", n.shareOk);
			}
			case "g": {
				Node n = c.containsKey("p") ? publicHandles.get(str(c.get("p"))) : own(c.get("n"), user);
				if (n == null || n.t != 0) return NOENT;
				String token = handle(12);
				downloads.put(token, n.data);
				Map<String, Object> r = map("s", (long) n.data.length, "at", n.a, "g", base + "/dl/" + token);
				if (n.fa != null) r.put("fa", n.fa);
				return r;
			}
			case "u": {
				long size = num(c.get("s"));
				if (size < 0 || size > Integer.MAX_VALUE) return ARGS;
				if (used(user) + size > QUOTA) return OVERQUOTA;
				Upload up = new Upload();
				up.size = size;
				String token = handle(12);
				uploads.put(token, up);
				return map("p", base + "/ul/" + token);
			}
			case "ufa": {
				String token = handle(12);
				if (c.containsKey("fah")) {
					String fah = str(c.get("fah"));
					if (!attributes.containsKey(fah)) return NOENT;
					attributeFetches.put(token, fah);
				} else {
					attributeUploads.put(token, num(c.get("s")));
				}
				return map("p", base + "/fa/" + token);
			}
			case "pfa": {
				Node n = own(c.get("n"), user);
				String fa = str(c.get("fa"));
				if (n == null || n.t != 0 || !fa.startsWith("0*") || !attributes.containsKey(fa.substring(2))) return NOENT;
				n.fa = "1:" + fa;
				return n.fa;
			}
			case "uq": return map("utype", 0L, "mstrg", QUOTA, "cstrg", used(user));
			case "utqa": {
				List<Object> plans = new ArrayList<>();
				for (Object[] p : PLANS) plans.add(Arrays.asList(p));
				return plans;
			}
			case "uts": {
				Object[] plan = plan(str(c.get("si")));
				if (plan == null) return NOENT;
				if (Math.abs(Double.parseDouble(str(c.get("p"))) - (Double) plan[5]) > 0.005
						|| !plan[6].equals(str(c.get("c")))) return ARGS;
				String basket = handle(8);
				baskets.put(basket, new Object[] {plan, user});
				return basket;
			}
			case "utc": {
				List<?> s = (List<?>) c.get("s");
				Object[] basket = s.isEmpty() ? null : baskets.get(str(s.get(0)));
				if (basket == null || basket[1] != user) return NOENT;
				Object[] plan = (Object[]) basket[0];
				// the pay page's parameters; the stand-in never hears of a payment
				return map((String) plan[6], map("cmd", "_xclick", "business", "billing@stub.invalid",
						"item_name", "Level " + plan[1] + ", " + plan[4] + " month(s)", "item_number", plan[0],
						"amount", String.format(java.util.Locale.ROOT, "%.2f", (Double) plan[5]),
						"currency_code", plan[6], "invoice", s.get(0), "custom", user.handle,
						"return", base + "/"));
			}
			default: return ARGS;
		}
	}

	private Object up(Map<String, Object> c, Account user) {
		if (c.containsKey("k")) { // a new anonymous user
			byte[] ts = d64(str(c.get("ts")));
			if (ts.length != 32) return ARGS;
			Account acc = new Account();
			acc.handle = handle(8);
			acc.k = nonEmpty(c.get("k"));
			acc.ts = ts;
			acc.root = node(acc, 2, "").h;
			acc.inbox = node(acc, 3, "").h;
			acc.trash = node(acc, 4, "").h;
			accounts.put(acc.handle, acc);
			return acc.handle;
		}
		if (c.containsKey("uh") && c.containsKey("c")) { // confirm the sign-up
			Signup s = signups.get(str(c.get("c")));
			if (s == null) return NOENT;
			Account acc = s.account, other = byEmail.get(s.email);
			String uh = nonEmpty(c.get("uh"));
			if (acc.confirmed) return uh.equals(acc.uh) ? acc.handle : (Object) ACCESS;
			if (other != null) return EXIST;
			acc.confirmed = true;
			acc.email = s.email;
			acc.name = s.name;
			acc.uh = uh;
			// from now on the master key is handed out encrypted with the password key
			acc.k = b64(Arrays.copyOf(s.c, 16));
			byEmail.put(s.email, acc);
			return acc.handle;
		}
		if (user == null) return SID;
		user.name = str(c.get("name"));
		return 0L;
	}

	private Object us(Map<String, Object> c) {
		String name = str(c.get("user"));
		Account acc;
		if (c.containsKey("uh")) {
			acc = byEmail.get(name.toLowerCase());
			if (acc == null || !acc.uh.equals(str(c.get("uh")))) return NOENT;
		} else {
			acc = accounts.get(name);
			if (acc == null || acc.confirmed) return NOENT;
		}
		// a temporary session: ssc + aes(master key, ssc) as the client sent it, then random bytes
		byte[] sid = Arrays.copyOf(acc.ts, 43);
		System.arraycopy(bytes(11), 0, sid, 32, 11);
		String tsid = b64(sid);
		sessions.put(tsid, acc);
		return map("tsid", tsid, "k", acc.k);
	}

	private Object uc(Map<String, Object> c, Account user) {
		Signup s = new Signup();
		s.account = user;
		s.email = new String(d64(str(c.get("m"))), StandardCharsets.UTF_8).toLowerCase();
		s.name = new String(d64(str(c.get("n"))), StandardCharsets.UTF_8);
		s.c = d64(str(c.get("c")));
		if (s.c.length != 32 || s.email.isEmpty()) return ARGS;
		if (user.confirmed) return ACCESS;
		if (byEmail.containsKey(s.email)) return EXIST;
		String code = handle(32);
		signups.put(code, s);
		String link = base + "/#confirm" + code;
		confirmationLinks.put(s.email, link);
		System.out.println("[api stub] sign-up mail to " + s.email + ": " + link);
		return 0L;
	}

	private Object tree(Account user) {
		List<Object> f = new ArrayList<>();
		for (Node n : nodes.values()) {
			if (n.owner == user) f.add(json(n));
		}
		List<Object> u = new ArrayList<>();
		u.add(map("u", user.handle, "c", 2L, "m", user.email == null ? "" : user.email));
		return map("f", f, "ok", new ArrayList<>(), "s", new ArrayList<>(), "u", u, "sn", handle(8));
	}

	private Object put(Map<String, Object> c, Account user) {
		Node parent = own(c.get("t"), user);
		if (parent == null || parent.t == 0) return NOENT;
		List<Object> f = new ArrayList<>();
		for (Object o : (List<?>) c.get("n")) {
			Map<?, ?> item = (Map<?, ?>) o;
			long t = num(item.get("t"));
			byte[] data = null;
			if (item.containsKey("ph")) {
				Node src = publicHandles.get(str(item.get("ph")));
				if (src == null || src.t != 0) return NOENT;
				data = src.data;
			} else if (t == 0) {
				data = uploaded.remove(str(item.get("h")));
				if (data == null) return NOENT;
			} else if (t != 1) {
				return ARGS;
			}
			Node n = node(user, data == null ? 1 : 0, parent.h);
			n.a = nonEmpty(item.get("a"));
			n.k = nonEmpty(item.get("k"));
			n.data = data;
			f.add(json(n));
		}
		return map("f", f);
	}

	private Object move(Map<String, Object> c, Account user) {
		Node n = own(c.get("n"), user), to = own(c.get("t"), user);
		if (n == null || to == null) return NOENT;
		if (n.t > 1 || to.t == 0) return ACCESS;
		for (Node p = to; p != null; p = nodes.get(p.p)) {
			if (p == n) return CIRCULAR;
		}
		n.p = to.h;
		return 0L;
	}

	// ---- helpers ----

	private Node node(Account owner, long t, String parent) {
		Node n = new Node();
		n.h = handle(6);
		n.t = t;
		n.p = parent;
		n.owner = owner;
		n.ts = System.currentTimeMillis() / 1000;
		nodes.put(n.h, n);
		return n;
	}

	private Map<String, Object> json(Node n) {
		Map<String, Object> m = map("h", n.h, "p", n.p, "u", n.owner.handle, "t", n.t, "a", n.a,
				"k", n.k.isEmpty() ? "" : n.owner.handle + ":" + n.k, "ts", n.ts);
		if (n.t == 0) m.put("s", (long) n.data.length);
		if (n.fa != null) m.put("fa", n.fa);
		return m;
	}

	private Node own(Object handle, Account user) {
		Node n = nodes.get(str(handle));
		return n != null && n.owner == user ? n : null;
	}

	private long used(Account user) {
		long used = 0;
		for (Node n : nodes.values()) {
			if (n.owner == user && n.data != null) used += n.data.length;
		}
		return used;
	}

	private static Object[] plan(String id) {
		for (Object[] p : PLANS) {
			if (p[0].equals(id)) return p;
		}
		return null;
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static String str(Object o) {
		if (o == null) throw new IllegalArgumentException("missing field");
		return o instanceof Double && (Double) o == Math.rint((Double) o) ? String.valueOf(((Double) o).longValue()) : o.toString();
	}

	private static String nonEmpty(Object o) {
		String s = str(o);
		if (s.isEmpty()) throw new IllegalArgumentException("empty field");
		return s;
	}

	private static long num(Object o) {
		return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(str(o));
	}

	private byte[] bytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	/** A random base64 handle of n bytes that starts with a letter, so it never reads as a number. */
	private String handle(int n) {
		while (true) {
			String h = b64(bytes(n));
			if (Character.isLetter(h.charAt(0))) return h;
		}
	}

	static String b64(byte[] b) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	static byte[] d64(String s) {
		return Base64.getUrlDecoder().decode(s);
	}
}
