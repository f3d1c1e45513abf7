/*
 * STAND-IN for the app's cloud server, which cannot be had here. It replaces both of its parts:
 *  - the HTTP JSON API at http://<server>/api.php/<Module/action> (accounts, each account's device
 *    list, activation, feedback, news, products, type icons, the current version) and the files
 *    under http://<server>/Public/ (device pictures under Public/Device/, the update text
 *    Public/AppVersion/version and its package, news and product pages);
 *  - the TCP relay at <server>:8900 that joins the app to a box away from its LAN (RelayServer).
 * It does the work for real, in memory (CloudState), seeded from stubs/server/cloud-data.json;
 * nothing is written back, so every start begins from that file. It talks to nothing outside
 * this machine: the relay only connects to the box addresses the data file names (loopback).
 *
 * Start (as root, since it listens on port 80 of 127.0.0.1; the relay on 8900), from the project's
 * root:
 *   mvn -B -q test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java \
 *       -Dexec.mainClass=stubs.cloud.CloudStandIn -Dexec.classpathScope=test
 * (with exec-maven-plugin declared in the pom, "exec:java" does instead of the long name).
 * Optional arguments: host httpPort relayPort dataFile, e.g. -Dexec.args="127.0.0.1 8080 8900".
 * It runs until killed. The app reaches it when its server setting ("server_home") is 127.0.0.1.
 *
 * In tests:
 *   CloudStandIn cloud = new CloudStandIn();          // or new CloudStandIn(file), fromJson(text)
 *   cloud.start("127.0.0.1", 0, 0);                   // 0 = any free port; see getHttpPort()
 *   UrlUtil.URL_HOME = "http://127.0.0.1:" + cloud.getHttpPort() + "/api.php/";
 *   ...
 *   cloud.stop();
 *
 * Every API answer is {"status":1|0,"info":"…","data":…} (JsonUtil.decodeJson); "data" is "" when
 * there is nothing to give. Fields are read from a JSON body (Volley), a form (NetTool.doPost) or
 * a multipart body (NetTool.uploadFile2, file field "img").
 * Passwords: User/login and every call made for a logged-in account take the MD5 of the password
 * ("password"); User/register and "newpassword" take it plain; User/edit takes the old one plain
 * or as MD5; the relay's block carries it plain.
 *
 * Routes (request fields -> data of a success):
 *   User/login            account, password(MD5) -> user {id, account, password(MD5), nickname,
 *                         name, tel, email, address, remark, last_login_time (s, the previous
 *                         login; now on a first one), feedback_count (unread replies),
 *                         news_count (news dated after the previous login)}
 *   User/register         account, password(plain), email, nickname [, name, tel, address,
 *                         remark] -> user; an account that exists, or a bad e-mail, fails
 *   User/edit             account, password(plain or MD5), id, nickname, email, name, tel,
 *                         address, remark, newpassword(plain; empty keeps the password) -> user
 *   Index/forgetpsdmobile email -> ""; fails with info "1" for a malformed e-mail, "3" for one no
 *                         account has ("2", a mail that cannot be sent, does not happen here)
 *   Device/download       account, password -> [device {name, img, type, uid, mac, pass}]
 *   Device/update         account, password, mac [, name, pass, file img] -> device; adds the MAC
 *                         to the account's list; the picture is served as Public/Device/<img>
 *   Device/delete         account, password, mac -> ""; also releases an activation it made
 *   Device/active         account, password, mac, devicepass -> device; a failure's info is
 *                         "code,detail": 0 no such box, 1 box disabled, 5 wrong serial, 4 no such
 *                         account / wrong password, 2 activated by another account (detail: that
 *                         account); 3 (could not store) does not happen here. devicepass is the
 *                         serial DeviceFragment derives from the MAC (serialFor).
 *   Index/getdeviceicons  - -> [{type, img}]
 *   Index/newslist        - -> [{id, title, date, img, url}]
 *   Index/productlist     - -> [{id, name, desc, img, url}]
 *   Index/feedback        msg [, contact, system] -> "" (anonymous)
 *   Feedback/add          account, password, msg [, contact, system] -> ""
 *   Feedback/feedList     account, password -> [{msg, date, type}] (0 sent by the account,
 *                         1 a reply); marks the replies read
 *   Index/getversion      - -> {version: "<versionCode>", url, name, description}
 * Files: Public/AppVersion/version is "<versionCode>&<versionName>&<description>&<package url>"
 * in GBK (UpdateVersionTool reads fields 1..3); Public/AppVersion/<apk> a placeholder package;
 * Public/Device/<name> the uploaded pictures and the data file's pictures (drawn as PNG);
 * the news and product "url" paths their pages.
 */
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valletor.newiot.util.Md5;
import com.valletor.newiot.util.QPC1Text;
import com.valletor.newiot.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudStandIn {

	/** The data file, relative to the project root. */
	public static final String DEFAULT_DATA = "stubs/server/cloud-data.json";

	private static final String API = "/api.php/";
	private static final String PUBLIC_DEVICE = "/Public/Device/";
	private static final String PUBLIC_VERSION = "/Public/AppVersion/";

	private final CloudState state;
	private HttpServer http;
	private ExecutorService httpPool;
	private RelayServer relay;
	private String host;
	private final AtomicInteger uploadCounter = new AtomicInteger();

	/** Seeded from the data file DEFAULT_DATA. */
	public CloudStandIn() throws IOException {
		this(defaultDataFile());
	}

	public CloudStandIn(File dataFile) throws IOException {
		this(load(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8),
				dataFile.getPath()));
	}

	private CloudStandIn(CloudState state) {
		this.state = state;
	}

	/** Seeded from data given as text, in the data file's format. */
	public static CloudStandIn fromJson(String json) throws IOException {
		return new CloudStandIn(load(json, "given data"));
	}

	private static CloudState load(String json, String where) throws IOException {
		try {
			return CloudState.fromJson(json);
		} catch (JSONException e) {
			throw new IOException("cannot read " + where + ": " + e.getMessage(), e);
		}
	}

	/** DEFAULT_DATA looked up from the working directory and its parents. */
	static File defaultDataFile() throws IOException {
		File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
		while (dir != null) {
			File f = new File(dir, DEFAULT_DATA);
			if (f.isFile()) {
				return f;
			}
			dir = dir.getParentFile();
		}
		throw new IOException(DEFAULT_DATA + " not found from " + System.getProperty("user.dir"));
	}

	// ---------------------------------------------------------------- start and stop

	/**
	 * Starts the HTTP API on host:httpPort and the relay on host:relayPort. A port of 0 takes any
	 * free one (see getHttpPort, getRelayPort).
	 */
	public synchronized void start(String host, int httpPort, int relayPort) throws IOException {
		if (http != null) {
			throw new IllegalStateException("already started");
		}
		this.host = host;
		HttpServer server = HttpServer.create(new InetSocketAddress(host, httpPort), 50);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		httpPool = Executors.newCachedThreadPool(daemonThreads("cloud-http"));
		server.setExecutor(httpPool);
		try {
			relay = new RelayServer(state, host, relayPort);
		} catch (IOException e) {
			httpPool.shutdownNow();
			throw e;
		}
		server.start();
		http = server;
		log("HTTP on http://" + host + ":" + getHttpPort() + API + ", relay on " + host + ":"
				+ getRelayPort());
	}

	public synchronized void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
		if (httpPool != null) {
			httpPool.shutdownNow();
			httpPool = null;
		}
		if (relay != null) {
			relay.stop();
			relay = null;
		}
	}

	public synchronized int getHttpPort() {
		return http == null ? -1 : http.getAddress().getPort();
	}

	public synchronized int getRelayPort() {
		return relay == null ? -1 : relay.getPort();
	}

	// ---------------------------------------------------------------- for tests

	/**
	 * The server's memory as JSON: accounts (MD5 passwords, devices, feedback with unread flags),
	 * boxes (with owners), anonymous_feedback, sent_mails, uploads, version.
	 */
	public JSONObject snapshot() {
		try {
			return state.snapshot();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Adds a box to the registry, or moves and renames a known one (its owner is kept), e.g. to
	 * point it at a box stand-in started on another address or port.
	 */
	public void putBox(String mac, String address, int port, String name, String password,
			int type) {
		String m = CloudState.normMac(mac);
		if (m == null) {
			throw new IllegalArgumentException("bad mac: " + mac);
		}
		synchronized (state) {
			CloudState.Box b = state.boxes.get(m);
			if (b == null) {
				b = new CloudState.Box();
				b.mac = m;
				state.boxes.put(m, b);
			}
			b.address = address;
			b.port = port;
			b.name = name;
			b.password = password;
			b.type = type;
			state.drawnImages.add(CloudState.typeIcon(type));
		}
	}

	/** Sets the version the API and the update text give. */
	public void setVersion(int code, String name, String description) {
		synchronized (state) {
			state.versionCode = code;
			state.versionName = name;
			state.versionDescription = description;
		}
	}

	/**
	 * The activation serial of a MAC, derived as DeviceFragment does (ly5): the MAC's six bytes
	 * (StringUtil.macToBytes_Doug), coded by QPC1Text.cryptPc1Text into letters, then the MD5 of
	 * those letters (Md5.get32MD5Str): 32 lower-case hex digits.
	 */
	public static String serialFor(String mac) {
		byte[] macBytes = StringUtil.macToBytes_Doug(mac);
		byte[] letters;
		// QPC1Text keeps its state in static fields
		synchronized (QPC1Text.class) {
			letters = QPC1Text.cryptPc1Text(macBytes);
		}
		return Md5.get32MD5Str(new String(letters, StandardCharsets.US_ASCII));
	}

	// ---------------------------------------------------------------- HTTP

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.startsWith(API)) {
				String action = path.substring(API.length());
				while (action.endsWith("/")) {
					action = action.substring(0, action.length() - 1);
				}
				Requests.Params p = Requests.read(ex);
				JSONObject answer = api(action, p, hostOf(ex));
				if (answer == null) {
					log(ex.getRequestMethod() + " " + path + " -> 404");
					sendJson(ex, 404, result(0, "no such action: " + action, null));
				} else {
					log(ex.getRequestMethod() + " " + path + " -> " + shorten(answer));
					sendJson(ex, 200, answer);
				}
				return;
			}
			Requests.readAll(ex.getRequestBody());
			if (path.startsWith(PUBLIC_DEVICE)) {
				String name = URLDecoder.decode(path.substring(PUBLIC_DEVICE.length()), "UTF-8");
				CloudState.Image img = image(name);
				if (img == null) {
					notFound(ex, path);
				} else {
					send(ex, 200, img.contentType, img.bytes);
				}
				return;
			}
			if (path.equals(PUBLIC_VERSION + "version")) {
				String text;
				synchronized (state) {
					text = state.versionCode + "&" + state.versionName + "&"
							+ state.versionDescription + "&" + apkUrl(hostOf(ex));
				}
				send(ex, 200, "text/plain; charset=GBK", text.getBytes(gbk()));
				return;
			}
			synchronized (state) {
				if (path.equals(PUBLIC_VERSION + state.versionApk)) {
					byte[] apk = ("placeholder package of version " + state.versionName
							+ " from the cloud stand-in\n").getBytes(StandardCharsets.UTF_8);
					send(ex, 200, "application/vnd.android.package-archive", apk);
					return;
				}
			}
			String page = page(path);
			if (page != null) {
				send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
				return;
			}
			notFound(ex, path);
		} catch (Exception e) {
			log(ex.getRequestMethod() + " " + path + " -> 500 " + e);
			try {
				sendJson(ex, 500, result(0, "server error: " + e.getMessage(), null));
			} catch (IOException ignored) {
				ex.close();
			}
		}
	}

	/** The answer of an API action, or null when there is no such action. */
	private JSONObject api(String action, Requests.Params p, String hostPort)
			throws JSONException {
		String a = action.toLowerCase(Locale.US);
		synchronized (state) {
			if (a.equals("user/login")) {
				return login(p);
			} else if (a.equals("user/register")) {
				return register(p);
			} else if (a.equals("user/edit")) {
				return edit(p);
			} else if (a.equals("index/forgetpsdmobile")) {
				return forgetPassword(p);
			} else if (a.equals("device/download")) {
				return download(p);
			} else if (a.equals("device/update")) {
				return update(p);
			} else if (a.equals("device/delete")) {
				return delete(p);
			} else if (a.equals("device/active")) {
				return active(p);
			} else if (a.equals("index/getdeviceicons")) {
				return result(1, "ok", new JSONArray(state.icons));
			} else if (a.equals("index/newslist")) {
				return result(1, "ok", list(state.news, "id", "title", "date", "img", "url"));
			} else if (a.equals("index/productlist")) {
				return result(1, "ok", list(state.products, "id", "name", "desc", "img", "url"));
			} else if (a.equals("index/feedback")) {
				return anonymousFeedback(p);
			} else if (a.equals("feedback/add")) {
				return feedbackAdd(p);
			} else if (a.equals("feedback/feedlist")) {
				return feedList(p);
			} else if (a.equals("index/getversion")) {
				JSONObject v = new JSONObject();
				v.put("version", String.valueOf(state.versionCode));
				v.put("url", apkUrl(hostPort));
				v.put("name", state.versionName);
				v.put("description", state.versionDescription);
				return result(1, "ok", v);
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- accounts

	private JSONObject login(Requests.Params p) throws JSONException {
		CloudState.Account a = state.authMd5(p.get("account"), p.get("password"));
		if (a == null) {
			return result(0, "wrong account or password", null);
		}
		long now = CloudState.nowSeconds();
		long previous = a.lastLogin;
		JSONObject user = state.userJson(a, previous > 0 ? previous : now,
				state.newsSince(previous));
		a.lastLogin = now;
		return result(1, "login ok", user);
	}

	private JSONObject register(Requests.Params p) throws JSONException {
		String account = p.text("account");
		String password = p.text("password");
		String email = p.text("email");
		if (account.length() == 0 || password.length() == 0) {
			return result(0, "account and password are needed", null);
		}
		if (!StringUtil.isEmail(email)) {
			return result(0, "a valid e-mail is needed", null);
		}
		if (state.accounts.containsKey(account)) {
			return result(0, "account already exists", null);
		}
		CloudState.Account a = new CloudState.Account();
		a.id = state.nextAccountId();
		a.account = account;
		a.passMd5 = CloudState.md5(password);
		a.email = email;
		a.nickname = p.text("nickname");
		a.name = p.text("name");
		a.tel = p.text("tel");
		a.address = p.text("address");
		a.remark = p.text("remark");
		state.accounts.put(account, a);
		return result(1, "register ok", state.userJson(a, 0, 0));
	}

	private JSONObject edit(Requests.Params p) throws JSONException {
		CloudState.Account a = state.authPlainOrMd5(p.get("account"), p.get("password"));
		if (a == null) {
			return result(0, "wrong account or password", null);
		}
		String id = p.text("id");
		if (id.length() > 0 && !id.equals("0") && !id.equals(String.valueOf(a.id))) {
			return result(0, "id " + id + " is not this account's", null);
		}
		if (p.has("email") && p.text("email").length() > 0 && !StringUtil.isEmail(p.text("email"))) {
			return result(0, "a valid e-mail is needed", null);
		}
		if (p.has("nickname")) {
			a.nickname = nz(p.get("nickname"));
		}
		if (p.has("email")) {
			a.email = p.text("email");
		}
		if (p.has("name")) {
			a.name = nz(p.get("name"));
		}
		if (p.has("tel")) {
			a.tel = nz(p.get("tel"));
		}
		if (p.has("address")) {
			a.address = nz(p.get("address"));
		}
		if (p.has("remark")) {
			a.remark = nz(p.get("remark"));
		}
		String newPassword = p.text("newpassword");
		if (newPassword.length() > 0) {
			a.passMd5 = CloudState.md5(newPassword);
		}
		return result(1, "modify ok", state.userJson(a, a.lastLogin, 0));
	}

	private JSONObject forgetPassword(Requests.Params p) throws JSONException {
		String email = p.text("email");
		if (!StringUtil.isEmail(email)) {
			return result(0, "1", null);
		}
		JSONArray owners = new JSONArray();
		for (CloudState.Account a : state.accounts.values()) {
			if (a.email.equalsIgnoreCase(email)) {
				owners.put(a.account);
			}
		}
		if (owners.length() == 0) {
			return result(0, "3", null);
		}
		JSONObject mail = new JSONObject();
		mail.put("email", email);
		mail.put("accounts", owners);
		mail.put("date", CloudState.now());
		state.sentMails.add(mail);
		log("mail to " + email + ": how to reset the password of " + owners);
		return result(1, "mail sent", null);
	}

	// ---------------------------------------------------------------- devices

	private JSONObject download(Requests.Params p) throws JSONException {
		CloudState.Account a = state.authMd5(p.get("account"), p.get("password"));
		if (a == null) {
			return result(0, "wrong account or password", null);
		}
		return result(1, "ok", state.devsJson(a));
	}

	private JSONObject update(Requests.Params p) throws JSONException {
		CloudState.Account a = state.authMd5(p.get("account"), p.get("password"));
		if (a == null) {
			return result(0, "wrong account or password", null);
		}
		String mac = CloudState.normMac(p.get("mac"));
		if (mac == null) {
			return result(0, "bad mac", null);
		}
		CloudState.Box box = state.boxes.get(mac);
		if (box != null && box.owner != null && !box.owner.equals(a.account)) {
			return result(0, "the device belongs to another account", null);
		}
		CloudState.Dev dev = a.devices.get(mac);
		if (dev == null) {
			dev = state.newDev(mac);
			a.devices.put(mac, dev);
		}
		if (p.text("name").length() > 0) {
			dev.name = p.text("name");
		}
		if (p.text("pass").length() > 0) {
			dev.pass = p.text("pass");
		}
		Requests.FilePart img = p.files.get("img");
		if (img != null && img.bytes.length > 0) {
			String ext = ".jpg";
			int dot = img.fileName.lastIndexOf('.');
			if (dot >= 0 && img.fileName.length() - dot <= 5) {
				ext = img.fileName.substring(dot).toLowerCase(Locale.US);
			}
			// a new name for each upload, so image caches do not keep the old picture
			String name = mac + "_" + uploadCounter.incrementAndGet() + ext;
			state.uploads.put(name, new CloudState.Image(imageType(img.bytes, img.contentType),
					img.bytes));
			dev.img = name;
		}
		return result(1, "upload ok", state.devJson(a, dev));
	}

	private JSONObject delete(Requests.Params p) throws JSONException {
		CloudState.Account a = state.authMd5(p.get("account"), p.get("password"));
		if (a == null) {
			return result(0, "wrong account or password", null);
		}
		String mac = CloudState.normMac(p.get("mac"));
		CloudState.Dev dev = mac == null ? null : a.devices.remove(mac);
		if (dev == null) {
			return result(0, "the device is not on this account", null);
		}
		CloudState.Box box = state.boxes.get(mac);
		if (box != null && a.account.equals(box.owner)) {
			box.owner = null;
		}
		return result(1, "delete ok", null);
	}

	private JSONObject active(Requests.Params p) throws JSONException {
		String mac = CloudState.normMac(p.get("mac"));
		CloudState.Box box = mac == null ? null : state.boxes.get(mac);
		if (box == null) {
			return result(0, "0,no such device", null);
		}
		if (!box.enabled) {
			return result(0, "1,device disabled", null);
		}
		if (!serialFor(mac).equalsIgnoreCase(p.text("devicepass"))) {
			return result(0, "5,wrong serial", null);
		}
		CloudState.Account a = state.authMd5(p.get("account"), p.get("password"));
		if (a == null) {
			return result(0, "4,no such user", null);
		}
		if (box.owner != null && !box.owner.equals(a.account)) {
			// activeError splits on ',' and needs exactly two parts
			return result(0, "2," + box.owner.replace(",", " "), null);
		}
		box.owner = a.account;
		CloudState.Dev dev = a.devices.get(mac);
		if (dev == null) {
			dev = state.newDev(mac);
			a.devices.put(mac, dev);
		}
		return result(1, "active ok", state.devJson(a, dev));
	}

	// ---------------------------------------------------------------- feedback

	private JSONObject anonymousFeedback(Requests.Params p) throws JSONException {
		CloudState.Chat c = chat(p);
		if (c == null) {
			return result(0, "empty message", null);
		}
		state.anonymousFeedback.add(c);
		return result(1, "thanks", null);
	}

	private JSONObject feedbackAdd(Requests.Params p) throws JSONException {
		CloudState.Account a = state.authMd5(p.get("account"), p.get("password"));
		if (a == null) {
			return result(0, "wrong account or password", null);
		}
		CloudState.Chat c = chat(p);
		if (c == null) {
			return result(0, "empty message", null);
		}
		a.chats.add(c);
		return result(1, "thanks", null);
	}

	private JSONObject feedList(Requests.Params p) throws JSONException {
		CloudState.Account a = state.authMd5(p.get("account"), p.get("password"));
		if (a == null) {
			return result(0, "wrong account or password", null);
		}
		JSONArray list = CloudState.chatsJson(a.chats);
		for (CloudState.Chat c : a.chats) {
			c.unread = false;
		}
		return result(1, "ok", list);
	}

	private static CloudState.Chat chat(Requests.Params p) {
		String msg = p.text("msg");
		if (msg.length() == 0) {
			return null;
		}
		CloudState.Chat c = new CloudState.Chat();
		c.msg = msg;
		c.date = CloudState.now();
		c.type = 0;
		c.contact = p.text("contact");
		c.system = p.text("system");
		return c;
	}

	// ---------------------------------------------------------------- news, products, files

	private static JSONArray list(List<JSONObject> items, String... keys) throws JSONException {
		JSONArray ja = new JSONArray();
		for (JSONObject item : items) {
			JSONObject o = new JSONObject();
			for (String k : keys) {
				if (item.has(k)) {
					o.put(k, item.get(k));
				}
			}
			ja.put(o);
		}
		return ja;
	}

	/** The page of the news or product entry whose "url" is this path, or null. */
	private String page(String path) {
		String wanted = path.startsWith("/") ? path.substring(1) : path;
		synchronized (state) {
			List<JSONObject> all = new ArrayList<JSONObject>(state.news);
			all.addAll(state.products);
			for (JSONObject item : all) {
				String url = item.optString("url", "");
				if (url.startsWith("/")) {
					url = url.substring(1);
				}
				if (url.length() > 0 && url.equals(wanted)) {
					String title = item.optString("title", item.optString("name", ""));
					String text = item.optString("body", item.optString("desc", ""));
					return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>"
							+ html(title) + "</title></head>\n<body><h1>" + html(title)
							+ "</h1>\n<p>" + html(item.optString("date", "")) + "</p>\n<p>"
							+ html(text) + "</p></body></html>\n";
				}
			}
		}
		return null;
	}

	private CloudState.Image image(String name) {
		synchronized (state) {
			CloudState.Image img = state.uploads.get(name);
			if (img != null) {
				return img;
			}
			if (state.drawnImages.contains(name)) {
				return new CloudState.Image("image/png", Png.draw(name));
			}
		}
		return null;
	}

	private String apkUrl(String hostPort) {
		return "http://" + hostPort + PUBLIC_VERSION + state.versionApk;
	}

	/** The Host the client asked for (with its port), else the bound address. */
	private String hostOf(HttpExchange ex) {
		String h = ex.getRequestHeaders().getFirst("Host");
		if (h != null && h.trim().length() > 0) {
			return h.trim();
		}
		int port = ex.getLocalAddress().getPort();
		return port == 80 ? host : host + ":" + port;
	}

	private static String imageType(byte[] b, String given) {
		if (b.length >= 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
			return "image/png";
		}
		if (b.length >= 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
			return "image/jpeg";
		}
		return given == null ? "application/octet-stream" : given;
	}

	// ---------------------------------------------------------------- answers

	/** {"status":…, "info":…, "data":…}; a null data is given as "". */
	static JSONObject result(int status, String info, Object data) {
		try {
			JSONObject o = new JSONObject();
			o.put("status", status);
			o.put("info", info);
			o.put("data", data == null ? "" : data);
			return o;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void sendJson(HttpExchange ex, int code, JSONObject o) throws IOException {
		send(ex, code, "application/json; charset=utf-8",
				o.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body)
			throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
		ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
		if (!head) {
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
		ex.close();
	}

	private static void notFound(HttpExchange ex, String path) throws IOException {
		log(ex.getRequestMethod() + " " + path + " -> 404");
		send(ex, 404, "text/plain; charset=utf-8",
				("not found: " + path + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private static Charset gbk() {
		try {
			return Charset.forName("GBK");
		} catch (Exception e) {
			return StandardCharsets.UTF_8;
		}
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	private static String shorten(JSONObject o) {
		String s = o.toString();
		return s.length() > 300 ? s.substring(0, 300) + "…" : s;
	}

	static void log(String msg) {
		if (!Boolean.getBoolean("cloud.quiet")) {
			System.out.println("[cloud] " + msg);
		}
	}

	static ThreadFactory daemonThreads(final String name) {
		final AtomicInteger n = new AtomicInteger();
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name + "-" + n.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		};
	}

	// ---------------------------------------------------------------- main

	/** Arguments, all optional: host (127.0.0.1) httpPort (80) relayPort (8900) dataFile. */
	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		int relayPort = args.length > 2 ? Integer.parseInt(args[2]) : 8900;
		File data = args.length > 3 ? new File(args[3]) : defaultDataFile();
		final CloudStandIn cloud = new CloudStandIn(data);
		cloud.start(host, httpPort, relayPort);
		log("data from " + data.getAbsolutePath() + "; running until killed");
		final CountDownLatch forever = new CountDownLatch(1);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				cloud.stop();
				forever.countDown();
			}
		});
		forever.await();
	}
}
