/*
 * Part of the cloud STAND-IN (see CloudStandIn): the server's memory. Accounts with their device
 * lists and feedback, the registry of boxes that exist, news, products, type icons, uploaded
 * images and the current app version. Seeded from stubs/server/cloud-data.json; nothing is
 * written back. Every access goes through the instance's lock (synchronized on this).
 */
package stubs.cloud;

import com.valletor.newiot.util.Md5;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CloudState {

	/** One registered account. The password is kept only as the MD5 the login sends. */
	static class Account {
		int id;
		String account;
		String passMd5;
		String nickname = "";
		String name = "";
		String tel = "";
		String email = "";
		String address = "";
		String remark = "";
		/** Seconds; 0 until the first login. */
		long lastLogin;
		/** Keyed by the MAC as 12 upper-case hex digits, in upload order. */
		final Map<String, Dev> devices = new LinkedHashMap<String, Dev>();
		final List<Chat> chats = new ArrayList<Chat>();
	}

	/** A device on an account's list, as Device/download gives it. */
	static class Dev {
		String mac;
		String name = "";
		String pass = "";
		String img = "";
		int type = 1;
	}

	/** A box that exists: where the relay reaches it, its own name and password, its owner. */
	static class Box {
		String mac;
		String address = "127.0.0.2";
		int port = 8899;
		String name = "";
		String password = "admin";
		int type = 1;
		boolean enabled = true;
		/** The account that activated it, or null. */
		String owner;
	}

	/** One feedback message. Type 0 was sent by the user, type 1 by the service side. */
	static class Chat {
		String msg;
		String date;
		int type;
		boolean unread;
		String contact = "";
		String system = "";
	}

	static class Image {
		final String contentType;
		final byte[] bytes;

		Image(String contentType, byte[] bytes) {
			this.contentType = contentType;
			this.bytes = bytes;
		}
	}

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, Box> boxes = new LinkedHashMap<String, Box>();
	final List<JSONObject> news = new ArrayList<JSONObject>();
	final List<JSONObject> products = new ArrayList<JSONObject>();
	final List<JSONObject> icons = new ArrayList<JSONObject>();
	/** Anonymous feedback (Index/feedback). */
	final List<Chat> anonymousFeedback = new ArrayList<Chat>();
	/** Password-reminder mails "sent" by Index/forgetpsdmobile: {"email","accounts","date"}. */
	final List<JSONObject> sentMails = new ArrayList<JSONObject>();
	/** Images uploaded with Device/update, by file name under Public/Device/. */
	final Map<String, Image> uploads = new LinkedHashMap<String, Image>();
	/** Image names the data refers to; Public/Device/ draws these on request. */
	final Set<String> drawnImages = new LinkedHashSet<String>();

	int versionCode = 1;
	String versionName = "1.0";
	String versionDescription = "";
	String versionApk = "app.apk";

	// ---------------------------------------------------------------- loading

	static CloudState fromJson(String text) throws JSONException {
		JSONObject root = new JSONObject(text);
		CloudState s = new CloudState();

		JSONObject v = root.optJSONObject("version");
		if (v != null) {
			s.versionCode = v.optInt("code", s.versionCode);
			s.versionName = v.optString("name", s.versionName);
			s.versionDescription = v.optString("description", s.versionDescription);
			s.versionApk = v.optString("apk", s.versionApk);
		}

		JSONArray ja = root.optJSONArray("icons");
		for (int i = 0; ja != null && i < ja.length(); i++) {
			JSONObject o = ja.getJSONObject(i);
			JSONObject icon = new JSONObject();
			icon.put("type", o.getInt("type"));
			icon.put("img", o.getString("img"));
			s.icons.add(icon);
			s.drawnImages.add(o.getString("img"));
		}

		ja = root.optJSONArray("boxes");
		for (int i = 0; ja != null && i < ja.length(); i++) {
			JSONObject o = ja.getJSONObject(i);
			Box b = new Box();
			b.mac = normMac(o.getString("mac"));
			if (b.mac == null) {
				throw new JSONException("bad box mac: " + o.getString("mac"));
			}
			b.address = o.optString("address", b.address);
			b.port = o.optInt("port", b.port);
			b.name = o.optString("name", b.name);
			b.password = o.optString("password", b.password);
			b.type = o.optInt("type", b.type);
			b.enabled = o.optBoolean("enabled", true);
			b.owner = o.isNull("owner") ? null : o.optString("owner", null);
			s.boxes.put(b.mac, b);
			s.drawnImages.add(typeIcon(b.type));
		}

		ja = root.optJSONArray("accounts");
		for (int i = 0; ja != null && i < ja.length(); i++) {
			JSONObject o = ja.getJSONObject(i);
			Account a = new Account();
			a.account = o.getString("account");
			a.id = o.optInt("id", s.nextAccountId());
			a.passMd5 = md5(o.getString("password").trim());
			a.nickname = o.optString("nickname", "");
			a.name = o.optString("name", "");
			a.tel = o.optString("tel", "");
			a.email = o.optString("email", "");
			a.address = o.optString("address", "");
			a.remark = o.optString("remark", "");
			a.lastLogin = o.optLong("last_login_time", 0);
			JSONArray devs = o.optJSONArray("devices");
			for (int j = 0; devs != null && j < devs.length(); j++) {
				JSONObject d = devs.getJSONObject(j);
				Dev dev = s.newDev(d.getString("mac"));
				if (dev == null) {
					throw new JSONException("bad device mac: " + d.getString("mac"));
				}
				dev.name = d.optString("name", dev.name);
				dev.pass = d.optString("pass", dev.pass);
				dev.type = d.optInt("type", dev.type);
				dev.img = d.optString("img", typeIcon(dev.type));
				s.drawnImages.add(dev.img);
				a.devices.put(dev.mac, dev);
			}
			JSONArray chats = o.optJSONArray("feedback");
			for (int j = 0; chats != null && j < chats.length(); j++) {
				JSONObject c = chats.getJSONObject(j);
				Chat chat = new Chat();
				chat.msg = c.getString("msg");
				chat.date = c.optString("date", now());
				chat.type = c.optInt("type", 0);
				chat.unread = c.optBoolean("unread", false);
				a.chats.add(chat);
			}
			s.accounts.put(a.account, a);
		}

		ja = root.optJSONArray("news");
		for (int i = 0; ja != null && i < ja.length(); i++) {
			JSONObject o = ja.getJSONObject(i);
			s.news.add(o);
			if (o.optString("img", "").length() > 0) {
				s.drawnImages.add(o.getString("img"));
			}
		}
		ja = root.optJSONArray("products");
		for (int i = 0; ja != null && i < ja.length(); i++) {
			JSONObject o = ja.getJSONObject(i);
			s.products.add(o);
			if (o.optString("img", "").length() > 0) {
				s.drawnImages.add(o.getString("img"));
			}
		}
		return s;
	}

	/** A device entry for mac, filled from the registry when the box is known. Null for a bad MAC. */
	Dev newDev(String mac) {
		String m = normMac(mac);
		if (m == null) {
			return null;
		}
		Dev dev = new Dev();
		dev.mac = m;
		Box box = boxes.get(m);
		if (box != null) {
			dev.name = box.name;
			dev.pass = box.password;
			dev.type = box.type;
		}
		dev.img = typeIcon(dev.type);
		drawnImages.add(dev.img);
		return dev;
	}

	int nextAccountId() {
		int max = 0;
		for (Account a : accounts.values()) {
			max = Math.max(max, a.id);
		}
		return max + 1;
	}

	// ---------------------------------------------------------------- checks

	/** The account when password is the MD5 of its password (case of the hex ignored), else null. */
	Account authMd5(String account, String password) {
		if (account == null || password == null) {
			return null;
		}
		Account a = accounts.get(account.trim());
		if (a == null || !a.passMd5.equalsIgnoreCase(password.trim())) {
			return null;
		}
		return a;
	}

	/** The account when password is its plain password or that password's MD5, else null. */
	Account authPlainOrMd5(String account, String password) {
		Account a = authMd5(account, password);
		if (a != null || account == null || password == null) {
			return a;
		}
		a = accounts.get(account.trim());
		if (a == null || !a.passMd5.equals(md5(password.trim()))) {
			return null;
		}
		return a;
	}

	/** The account when password is its plain password (the relay's check), else null. */
	Account authPlain(String account, String password) {
		if (account == null || password == null) {
			return null;
		}
		Account a = accounts.get(account.trim());
		if (a == null || !a.passMd5.equals(md5(password.trim()))) {
			return null;
		}
		return a;
	}

	// ---------------------------------------------------------------- JSON views

	/** The login answer's user object, the fields User.parser reads. */
	JSONObject userJson(Account a, long lastLoginShown, int newsCount) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", a.id);
		o.put("account", a.account);
		o.put("password", a.passMd5);
		o.put("nickname", a.nickname);
		o.put("name", a.name);
		o.put("tel", a.tel);
		o.put("email", a.email);
		o.put("address", a.address);
		o.put("remark", a.remark);
		o.put("last_login_time", lastLoginShown);
		o.put("feedback_count", unreadReplies(a));
		o.put("news_count", newsCount);
		return o;
	}

	/** A device object, the fields Device.parser reads. */
	JSONObject devJson(Account owner, Dev d) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("name", d.name);
		o.put("img", d.img);
		o.put("type", d.type);
		o.put("uid", owner.id);
		o.put("mac", d.mac);
		o.put("pass", d.pass);
		return o;
	}

	JSONArray devsJson(Account a) throws JSONException {
		JSONArray ja = new JSONArray();
		for (Dev d : a.devices.values()) {
			ja.put(devJson(a, d));
		}
		return ja;
	}

	/** Chat entries, the fields NotificationChat.parser reads. */
	static JSONArray chatsJson(List<Chat> chats) throws JSONException {
		JSONArray ja = new JSONArray();
		for (Chat c : chats) {
			JSONObject o = new JSONObject();
			o.put("msg", c.msg);
			o.put("date", c.date);
			o.put("type", c.type);
			ja.put(o);
		}
		return ja;
	}

	int unreadReplies(Account a) {
		int n = 0;
		for (Chat c : a.chats) {
			if (c.type == 1 && c.unread) {
				n++;
			}
		}
		return n;
	}

	/** News dated (yyyy-MM-dd…) after the day of the given login time; 0 before a first login. */
	int newsSince(long seconds) {
		if (seconds <= 0) {
			return 0;
		}
		String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(seconds * 1000));
		int n = 0;
		for (JSONObject o : news) {
			String date = o.optString("date", "");
			if (date.length() >= 10 && date.substring(0, 10).compareTo(day) > 0) {
				n++;
			}
		}
		return n;
	}

	/** The whole state as JSON, for tests and the log. Passwords appear as stored (MD5). */
	synchronized JSONObject snapshot() throws JSONException {
		JSONObject root = new JSONObject();
		JSONArray accs = new JSONArray();
		for (Account a : accounts.values()) {
			JSONObject o = userJson(a, a.lastLogin, 0);
			o.put("devices", devsJson(a));
			JSONArray chats = new JSONArray();
			for (Chat c : a.chats) {
				chats.put(chatJson(c));
			}
			o.put("feedback", chats);
			accs.put(o);
		}
		root.put("accounts", accs);
		JSONArray bs = new JSONArray();
		for (Box b : boxes.values()) {
			JSONObject o = new JSONObject();
			o.put("mac", b.mac);
			o.put("address", b.address);
			o.put("port", b.port);
			o.put("name", b.name);
			o.put("password", b.password);
			o.put("type", b.type);
			o.put("enabled", b.enabled);
			o.put("owner", b.owner == null ? JSONObject.NULL : b.owner);
			bs.put(o);
		}
		root.put("boxes", bs);
		JSONArray anon = new JSONArray();
		for (Chat c : anonymousFeedback) {
			anon.put(chatJson(c));
		}
		root.put("anonymous_feedback", anon);
		root.put("sent_mails", new JSONArray(sentMails));
		root.put("uploads", new JSONArray(uploads.keySet()));
		JSONObject v = new JSONObject();
		v.put("code", versionCode);
		v.put("name", versionName);
		v.put("description", versionDescription);
		v.put("apk", versionApk);
		root.put("version", v);
		return root;
	}

	private static JSONObject chatJson(Chat c) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("msg", c.msg);
		o.put("date", c.date);
		o.put("type", c.type);
		o.put("unread", c.unread);
		o.put("contact", c.contact);
		o.put("system", c.system);
		return o;
	}

	// ---------------------------------------------------------------- helpers

	/** The default picture of a device type, drawn by the stand-in: "icon_<type>.png". */
	static String typeIcon(int type) {
		return "icon_" + type + ".png";
	}

	/**
	 * A MAC as 12 upper-case hex digits; dashes, colons and spaces are dropped. Null when what is
	 * left is not 12 hex digits.
	 */
	static String normMac(String mac) {
		if (mac == null) {
			return null;
		}
		String m = mac.trim().replace("-", "").replace(":", "").replace(" ", "")
				.toUpperCase(Locale.US);
		if (!m.matches("[0-9A-F]{12}")) {
			return null;
		}
		return m;
	}

	static String md5(String s) {
		return Md5.get32MD5Str(s);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	static long nowSeconds() {
		return System.currentTimeMillis() / 1000;
	}
}
