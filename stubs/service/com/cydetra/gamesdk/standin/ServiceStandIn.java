/*
 * A stand-in for the game platform's service (Constants.HOST, http://m.sdkservice.example/service), for
 * the SDK's tests and the example game: an in-memory HTTP server on 127.0.0.1 that the SDK reaches as its
 * HTTP proxy (system properties http.proxyHost/http.proxyPort), so requests arrive with absolute URIs and
 * are routed by path. It keeps accounts, login keys, captcha codes and unread counts in memory and serves
 * the games, pushes, platform app and SDK update of its catalogue (stubs/catalogue/catalogue.json, or the
 * folder named by the system property sdkservice.catalogue) with their files under /files/.
 * Every answer is computed from the request and this state.
 */
package com.cydetra.gamesdk.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceStandIn {

	public static final String HOST = "http://m.sdkservice.example";
	public static final String FILES = HOST + "/files/";
	/** The same key as the SDK's string resource ckey: login passwords arrive DES-encrypted with it. */
	public static final String CKEY = "vgsdk2026ckey";
	private static final int CHUNK = 8 * 1024;
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private static final Pattern PASSWORD = Pattern.compile("[A-Za-z0-9]{6,12}");
	private static final String LETTERS = "abcdefghijkmnpqrstuvwxyz23456789";

	private static ServiceStandIn shared;

	private final HttpServer server;
	private final JSONObject catalogue;
	private final File filesDir;
	private final SecureRandom random = new SecureRandom();

	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, String> keys = new HashMap<>();
	private final Map<String, String> captchas = new HashMap<>();
	private final Map<String, Integer> refusals = new HashMap<>();
	private final Map<String, Integer> unread = new HashMap<>();
	private final Map<String, Boolean> officialSites = new HashMap<>();
	private final List<JSONObject> actives = new ArrayList<>();
	private final List<String> requests = new ArrayList<>();
	private final List<String> posts = new ArrayList<>();
	private int lastAccountId;
	private String lastCaptcha;
	private String platformUrl;
	private volatile long fileDelayMillis;
	private volatile boolean ignoreRange;

	private static class Account {
		int id;
		String code;
		String name;
		String password;
		String email;
		boolean emailValidated;
	}

	/** The one stand-in of this JVM (class loader), started on first use. */
	public static synchronized ServiceStandIn shared() {
		if (shared == null) {
			shared = start();
		}
		return shared;
	}

	/** Starts a new stand-in on a free port of 127.0.0.1. */
	public static ServiceStandIn start() {
		try {
			return new ServiceStandIn(new File(System.getProperty("sdkservice.catalogue", "stubs/catalogue")));
		} catch (Exception e) {
			throw new IllegalStateException("service stand-in did not start", e);
		}
	}

	private ServiceStandIn(File dir) throws IOException, JSONException {
		catalogue = new JSONObject(new String(Files.readAllBytes(new File(dir, "catalogue.json").toPath()), StandardCharsets.UTF_8));
		filesDir = new File(dir, "files");
		reset();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "service-stand-in");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Points the SDK at this stand-in: it is the HTTP proxy of every request. */
	public void setAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
	}

	public void stop() {
		server.stop(0);
	}

	/** Forgets accounts, keys, captchas, refusals and records; unread counts back to the catalogue's. */
	public synchronized void reset() {
		accounts.clear();
		keys.clear();
		captchas.clear();
		refusals.clear();
		actives.clear();
		requests.clear();
		posts.clear();
		unread.clear();
		officialSites.clear();
		JSONObject counts = catalogue.optJSONObject("unread");
		if (counts != null) {
			for (Iterator<String> it = counts.keys(); it.hasNext(); ) {
				String code = it.next();
				unread.put(code, counts.optInt(code));
			}
		}
		lastCaptcha = null;
		platformUrl = null;
		fileDelayMillis = 0;
		ignoreRange = false;
	}

	/** Adds or replaces an account; a null password makes an account without password (accountState 0). */
	public synchronized void addAccount(String code, String password) {
		Account a = new Account();
		a.id = ++lastAccountId;
		a.code = code;
		a.name = code;
		a.password = password;
		accounts.put(code, a);
	}

	/** A new login key (LKEY) for an existing account, as a login would give. */
	public synchronized String loginKey(String code) {
		if (!accounts.containsKey(code)) {
			throw new IllegalArgumentException("no account " + code);
		}
		String key = token(32);
		keys.put(key, code);
		return key;
	}

	public synchronized void setEmail(String code, String email, boolean validated) {
		Account a = accounts.get(code);
		a.email = email;
		a.emailValidated = validated;
	}

	public synchronized String password(String code) {
		Account a = accounts.get(code);
		return a == null ? null : a.password;
	}

	public synchronized String email(String code) {
		Account a = accounts.get(code);
		return a == null ? null : a.email;
	}

	/** The captcha code issued last, to any client. */
	public synchronized String lastCaptcha() {
		return lastCaptcha;
	}

	public synchronized void setUnread(String code, int count) {
		unread.put(code, count);
	}

	/** Overrides the catalogue's hasOfficialSite of a game (by id) until the next reset. */
	public synchronized void setOfficialSite(String gameId, boolean has) {
		officialSites.put(gameId, has);
	}

	/** The platform download URL that a successful login answers with (platformUrl); null for none. */
	public synchronized void setLoginPlatformUrl(String url) {
		platformUrl = url;
	}

	/** A pause before each 8 KB chunk of a file, so that a download can be caught midway. */
	public void setFileDelayMillis(long millis) {
		fileDelayMillis = millis;
	}

	/** Files answered whole (200) even to a Range request, as a server without range support does. */
	public void setIgnoreRange(boolean ignore) {
		ignoreRange = ignore;
	}

	/** The bodies of the push/sdkActive requests received. */
	public synchronized List<JSONObject> actives() {
		return new ArrayList<>(actives);
	}

	/** Every request received, as "METHOD /path" (query left out). */
	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	/** The body of every service request received, as "path body" (path without /service/). */
	public synchronized List<String> posts() {
		return new ArrayList<>(posts);
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			synchronized (this) {
				requests.add(ex.getRequestMethod() + " " + path);
			}
			if (path.startsWith("/files/")) {
				serveFile(ex, path.substring("/files/".length()));
				return;
			}
			if (!path.startsWith("/service/")) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			String sid = clientId(ex);
			if (path.equals("/service/auth/validate")) {
				sendCaptcha(ex, sid);
				return;
			}
			String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			JSONObject body;
			try {
				body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
			} catch (JSONException e) {
				ex.sendResponseHeaders(400, -1);
				return;
			}
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			JSONObject answer;
			int status;
			synchronized (this) {
				status = 200;
				answer = null;
				String name = path.substring("/service/".length());
				posts.add(name + " " + text);
				if (name.startsWith("account/")) {
					Account a = accounts.get(keys.get(query.get("LKEY")));
					if (a == null) {
						status = 401;
					} else {
						answer = account(name, a, body);
					}
				} else {
					answer = answer(name, body, sid);
				}
				if (answer == null && status == 200) {
					status = 404;
				}
			}
			if (answer == null) {
				ex.sendResponseHeaders(status, -1);
				return;
			}
			byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (IOException ignored) {
				// the headers were already sent or the client left
			}
		} finally {
			ex.close();
		}
	}

	/** The client's id: its SID cookie, else the SID query parameter, else a new one set as a cookie. */
	private String clientId(HttpExchange ex) {
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String part : header.split(";")) {
					int eq = part.indexOf('=');
					if (eq > 0 && part.substring(0, eq).trim().equals("SID") && !part.substring(eq + 1).trim().isEmpty()) {
						return part.substring(eq + 1).trim();
					}
				}
			}
		}
		String sid = query(ex.getRequestURI().getRawQuery()).get("SID");
		if (sid == null || sid.isEmpty()) {
			sid = token(24);
			ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
		}
		return sid;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	private void serveFile(HttpExchange ex, String name) throws IOException, InterruptedException {
		File file = new File(filesDir, name);
		if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		long length = file.length();
		long start = 0;
		long end = length - 1;
		int status = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null || ignoreRange ? null : RANGE.matcher(range.trim());
		if (m != null && m.matches()) {
			start = Long.parseLong(m.group(1));
			if (!m.group(2).isEmpty()) {
				end = Math.min(Long.parseLong(m.group(2)), length - 1);
			}
			if (start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			status = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		ex.getResponseHeaders().set("Content-Type", contentType(name));
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.sendResponseHeaders(status, end - start + 1);
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			OutputStream out = ex.getResponseBody();
			byte[] buffer = new byte[CHUNK];
			in.seek(start);
			long left = end - start + 1;
			while (left > 0) {
				if (fileDelayMillis > 0) {
					Thread.sleep(fileDelayMillis);
				}
				int n = in.read(buffer, 0, (int) Math.min(CHUNK, left));
				out.write(buffer, 0, n);
				out.flush();
				left -= n;
			}
		} catch (IOException e) {
			// the client stopped reading (a paused download)
		}
	}

	private static String contentType(String name) {
		if (name.endsWith(".apk")) {
			return "application/vnd.android.package-archive";
		} else if (name.endsWith(".png")) {
			return "image/png";
		} else if (name.endsWith(".jar")) {
			return "application/java-archive";
		}
		return "application/octet-stream";
	}

	private void sendCaptcha(HttpExchange ex, String sid) throws IOException {
		String code;
		synchronized (this) {
			code = String.format("%04d", random.nextInt(10000));
			captchas.put(sid, code);
			lastCaptcha = code;
		}
		byte[] png = captchaPicture(code);
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		ex.sendResponseHeaders(200, png.length);
		ex.getResponseBody().write(png);
	}

	/** Bits a..g of a seven-segment digit, and where each segment lies in a 14x24 cell. */
	private static final int[] DIGITS = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
	private static final int[][] SEGMENTS = {
			{0, 0, 14, 3}, {11, 0, 3, 12}, {11, 12, 3, 12}, {0, 21, 14, 3}, {0, 12, 3, 12}, {0, 0, 3, 12}, {0, 10, 14, 3}};

	private byte[] captchaPicture(String code) throws IOException {
		BufferedImage image = new BufferedImage(80, 32, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(235, 240, 250));
		g.fillRect(0, 0, 80, 32);
		g.setColor(new Color(180, 190, 210));
		for (int i = 0; i < 40; i++) {
			g.fillRect(random.nextInt(80), random.nextInt(32), 2, 2);
		}
		g.setColor(new Color(30, 60, 140));
		for (int i = 0; i < code.length(); i++) {
			int bits = DIGITS[code.charAt(i) - '0'];
			int x = 6 + i * 18;
			int y = 3 + random.nextInt(3);
			for (int s = 0; s < 7; s++) {
				if ((bits & (1 << s)) != 0) {
					g.fillRect(x + SEGMENTS[s][0], y + SEGMENTS[s][1], SEGMENTS[s][2], SEGMENTS[s][3]);
				}
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- answers

	private JSONObject answer(String name, JSONObject body, String sid) throws Exception {
		switch (name) {
			case "auth/oneKeyReg":
				return register(body, sid);
			case "auth/login":
				return login(body, sid);
			case "auth/checkCode":
				return accounts.containsKey(body.optString("code")) ? ok() : fail("No such account");
			case "game/show": {
				JSONObject game = findGame("packageName", body.optString("packageName"));
				return game == null ? fail("No such game") : ok().put("game", gameJson(game));
			}
			case "platform/down":
				return ok().put("platform", platformJson());
			case "push/sdklist":
				return pushList(body);
			case "push/sdkgame":
				return pushDetail(body.optString("refId"));
			case "push/sdkActive":
				actives.add(new JSONObject(body.toString()));
				return ok();
			case "ofOffline/offlineNum":
				return ok().put("totalCnt", unread.getOrDefault(body.optString("code"), 0));
			case "sdk/upgrade":
				return upgrade(body);
			default:
				return null;
		}
	}

	private JSONObject register(JSONObject body, String sid) throws JSONException {
		String expected = captchas.get(sid);
		if (expected == null || !expected.equalsIgnoreCase(body.optString("validateCode").trim())) {
			return fail("Wrong picture code");
		}
		captchas.remove(sid);
		String code;
		do {
			code = "vg" + (1000000 + random.nextInt(9000000));
		} while (accounts.containsKey(code));
		addAccount(code, token(8));
		Account a = accounts.get(code);
		return ok().put("LKEY", loginKey(code)).put("account", accountJson(a).put("password", a.password));
	}

	private JSONObject login(JSONObject body, String sid) throws JSONException {
		String code = body.optString("code");
		int refused = refusals.getOrDefault(code, 0);
		if (refused >= 3) {
			String expected = captchas.get(sid);
			if (expected == null || !expected.equalsIgnoreCase(body.optString("loginValidateCode").trim())) {
				return fail("Enter the code in the picture").put("loginValidate", true);
			}
			captchas.remove(sid);
		}
		Account a = accounts.get(code);
		if (a == null || a.password == null || !a.password.equals(decrypt(body.optString("password")))) {
			refusals.put(code, refused + 1);
			JSONObject no = fail(a == null ? "No such account" : "Wrong password");
			if (refused + 1 >= 3) {
				no.put("loginValidate", true);
			}
			return no;
		}
		refusals.remove(code);
		JSONObject yes = ok().put("LKEY", loginKey(code)).put("account", accountJson(a));
		if (platformUrl != null) {
			yes.put("platformUrl", platformUrl);
		}
		return yes;
	}

	private static String decrypt(String base64) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			DESKeySpec spec = new DESKeySpec(CKEY.getBytes(StandardCharsets.UTF_8));
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(spec));
			return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private JSONObject account(String name, Account a, JSONObject body) throws JSONException {
		switch (name) {
			case "account/info":
				return ok().put("account", accountJson(a));
			case "account/resetPassword":
				if (body.optInt("act") == 11) {
					String newPassword = body.optString("newPassword");
					if (a.password != null && !a.password.equals(body.optString("password"))) {
						return fail("Wrong password");
					}
					if (!PASSWORD.matcher(newPassword).matches()) {
						return fail("The new password must be 6-12 letters or digits");
					}
					a.password = newPassword;
					return ok().put("msg", "Password changed");
				} else if (body.optInt("act") == 131) {
					String email = body.optString("email").trim();
					if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
						return fail("Not an e-mail address");
					}
					if (a.email != null) {
						if (a.password != null && !a.password.equals(body.optString("password"))) {
							return fail("Wrong password");
						}
						if (body.has("oldEmail") && !a.email.equalsIgnoreCase(body.optString("oldEmail").trim())) {
							return fail("The old e-mail address does not match");
						}
					}
					a.email = email;
					a.emailValidated = false;
					return ok().put("msg", "A validation mail was sent to " + email);
				}
				return fail("Unknown act");
			case "account/validateMail":
				if (a.email != null && a.email.equalsIgnoreCase(body.optString("email").trim())) {
					return ok().put("msg", "A validation mail was sent to " + a.email);
				}
				return fail("Not the account's e-mail address");
			default:
				return null;
		}
	}

	private static JSONObject accountJson(Account a) throws JSONException {
		JSONObject json = new JSONObject()
				.put("id", String.valueOf(a.id))
				.put("code", a.code)
				.put("name", a.name)
				.put("accountState", a.password == null ? 0 : 1)
				.put("type", a.emailValidated ? 1 : 0);
		if (a.email != null) {
			json.put("email", a.email);
		}
		return json;
	}

	private JSONObject pushList(JSONObject body) throws JSONException {
		int appId = body.optInt("appId");
		int size = body.optInt("ps", 1);
		Set<String> seen = new HashSet<>(Arrays.asList(body.optString("ids").split(",")));
		JSONArray list = new JSONArray();
		JSONArray pushes = catalogue.getJSONArray("pushes");
		for (int i = 0; i < pushes.length() && list.length() < size; i++) {
			JSONObject push = pushes.getJSONObject(i);
			if (push.optInt("appId") == appId && !seen.contains(push.getString("id"))) {
				list.put(pushJson(push));
			}
		}
		return ok().put("list", list).put("gameList", gameList());
	}

	private JSONObject pushJson(JSONObject push) throws JSONException {
		JSONObject json = new JSONObject()
				.put("id", push.getString("id"))
				.put("type", push.getString("type"))
				.put("platformUrl", fileUrl(catalogue.getJSONObject("platform").getString("file")));
		for (String key : new String[] {"pushTitle", "pushAD"}) {
			if (push.has(key)) {
				json.put(key, push.getString(key));
			}
		}
		for (String key : new String[] {"pushLogo", "identifyIcon", "gameBannerIcon"}) {
			if (push.has(key)) {
				json.put(key, fileUrl(push.getString(key)));
			}
		}
		if (push.has("gameId")) {
			json.put("game", gameJson(findGame("id", push.getString("gameId"))));
		}
		if (push.has("news")) {
			JSONObject news = new JSONObject(push.getJSONObject("news").toString());
			news.put("content", news.optString("content").replace("{files}", FILES));
			json.put("news", news);
		}
		return json;
	}

	private JSONObject pushDetail(String gameId) throws JSONException {
		JSONObject game = findGame("id", gameId);
		if (game == null) {
			return fail("No such game");
		}
		JSONObject json = ok()
				.put("id", gameId)
				.put("type", "2")
				.put("pushTitle", game.getString("name"))
				.put("pushLogo", fileUrl(game.getString("logo")))
				.put("platformUrl", fileUrl(catalogue.getJSONObject("platform").getString("file")))
				.put("game", gameJson(game))
				.put("gameList", gameList());
		JSONArray pushes = catalogue.getJSONArray("pushes");
		for (int i = 0; i < pushes.length(); i++) {
			JSONObject push = pushes.getJSONObject(i);
			if (gameId.equals(push.optString("gameId")) && "2".equals(push.optString("type"))) {
				for (String key : new String[] {"identifyIcon", "gameBannerIcon"}) {
					if (push.has(key)) {
						json.put(key, fileUrl(push.getString(key)));
					}
				}
			}
		}
		return json;
	}

	private JSONObject upgrade(JSONObject body) throws JSONException {
		JSONObject sdk = catalogue.getJSONObject("sdk");
		int asked;
		try {
			asked = Integer.parseInt(body.optString("version").trim());
		} catch (NumberFormatException e) {
			asked = 0;
		}
		JSONObject json = new JSONObject();
		if (sdk.getInt("version") > asked) {
			json.put("url", fileUrl(sdk.getString("file")));
		}
		return ok().put("sdk", json);
	}

	private JSONObject findGame(String key, String value) throws JSONException {
		JSONArray games = catalogue.getJSONArray("games");
		for (int i = 0; i < games.length(); i++) {
			if (games.getJSONObject(i).getString(key).equals(value)) {
				return games.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONArray gameList() throws JSONException {
		JSONArray list = new JSONArray();
		JSONArray games = catalogue.getJSONArray("games");
		for (int i = 0; i < games.length(); i++) {
			list.put(gameJson(games.getJSONObject(i)));
		}
		return list;
	}

	private JSONObject gameJson(JSONObject game) throws JSONException {
		JSONObject json = new JSONObject();
		for (String key : new String[] {"id", "name", "packageName", "versionCode", "versionName", "categoryName", "introduce"}) {
			json.put(key, game.getString(key));
		}
		return json.put("hasOfficialSite", officialSites.getOrDefault(game.getString("id"), game.optBoolean("hasOfficialSite")))
				.put("logo", fileUrl(game.getString("logo")))
				.put("url", fileUrl(game.getString("file")))
				.put("size", new File(filesDir, game.getString("file")).length());
	}

	private JSONObject platformJson() throws JSONException {
		JSONObject platform = catalogue.getJSONObject("platform");
		return new JSONObject()
				.put("packageName", platform.getString("packageName"))
				.put("versionCode", platform.getString("versionCode"))
				.put("versionName", platform.getString("versionName"))
				.put("url", fileUrl(platform.getString("file")))
				.put("size", new File(filesDir, platform.getString("file")).length());
	}

	private static String fileUrl(String name) {
		return FILES + name;
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("success", true);
	}

	private static JSONObject fail(String msg) throws JSONException {
		return new JSONObject().put("success", false).put("msg", msg);
	}

	private String token(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
		}
		return sb.toString();
	}
}
