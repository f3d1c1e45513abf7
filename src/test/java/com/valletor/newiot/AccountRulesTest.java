/*
 * Tests three rules the account flows depend on, using Robolectric. The first test runs a local
 * HttpServer that returns whatever JSON the answer field holds, points UrlUtil.URL_HOME at it and
 * calls LoginActivity.login directly. The second drives RegisterActivity against a CloudStandIn
 * that StandIns starts. The third calls Device.parser and Icon.parser with no network at all.
 * ShadowToast keeps every toast shown during a test, so the asynchronous answers are awaited by
 * counting toasts or by matching the latest toast's text.
 */
package com.valletor.newiot;

import static com.valletor.newiot.AccountTest.str;
import static com.valletor.newiot.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;
import com.valletor.newiot.bean.Device;
import com.valletor.newiot.bean.Icon;
import com.valletor.newiot.net.UrlUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.cloud.CloudStandIn;

/** The rules the account jobs rest on: login answers, register checks, the parsers' bad data. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

	/**
	 * Written by the test thread and read on the HttpServer's handler thread; volatile lets each
	 * new answer reach that thread.
	 */
	private volatile String answer;

	@Test
	public void loginAnswersTheAppCannotReadGiveDataError() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when URL_HOME is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every request, whatever its path, gets status 200 and the current answer; the body
		// length is passed up front, so the response has a fixed Content-Length.
		server.createContext("/", ex -> {
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			// URL_HOME is static, so this one assignment sends the login requests that follow to
			// the local server.
			UrlUtil.URL_HOME = "http://127.0.0.1:" + server.getAddress().getPort() + "/api.php/";
			List<Integer> told = new ArrayList<>();
			// Records the what code of each message that login sends, so the test can check what
			// MainActivity would be told.
			Handler handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					told.add(msg.what);
				}
			};
			IotApplication app = (IotApplication) RuntimeEnvironment.getApplication();
			// a user without its id: MainActivity is told LOGIN_ERROR1 (back to login)
			answer = "{\"status\":1,\"info\":\"ok\",\"data\":{\"account\":\"demo\"}}";
			LoginActivity.login("demo", "demo123", app, handler);
			// The wait is on the toast count, 1 here and 2 below, because toasts from earlier in
			// the test are still counted.
			StandIns.waitUntil("the first answer", () -> ShadowToast.shownToastCount() == 1);
			assertEquals(str(R.string.data_error), ShadowToast.getTextOfLatestToast());
			assertEquals(List.of(MainActivity.LOGIN_ERROR1), told);
			// not the API's shape at all
			answer = "{\"result\":\"ok\"}";
			LoginActivity.login("demo", "demo123", app, handler);
			StandIns.waitUntil("the second answer", () -> ShadowToast.shownToastCount() == 2);
			assertEquals(str(R.string.data_error), ShadowToast.getTextOfLatestToast());
			// An answer in the wrong shape leaves the login state untouched: the flag stays false
			// and no user is set.
			assertFalse(IotApplication.loginSuccess);
			assertNull(IotApplication.user);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void registerChecksStopBadFormsAndTheServerRefusesATakenAccount() throws Exception {
		CloudStandIn cloud = StandIns.startCloud(false);
		try {
			// One activity serves all five forms; each row retypes all five fields, so no value
			// from the previous row carries over.
			RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
			String[][] forms = { // account, nick, password, confirmation, e-mail -> toast
					{ "abcd", "Nick", "secret1", "secret1", "a@example.com", str(R.string.pleaseinputaccount) },
					{ "abcde", "", "secret1", "secret1", "a@example.com", str(R.string.pleaseinputnick) },
					{ "abcde", "Nick", "abcd", "abcd", "a@example.com", str(R.string.pwd_length_5) },
					{ "abcde", "Nick", "secret1", "secret2", "a@example.com", str(R.string.passwordnotmatch) },
					{ "abcde", "Nick", "secret1", "secret1", "a.example.com", str(R.string.pleaseinputemail) } };
			for (String[] f : forms) {
				type(reg, R.id.et_register_account, f[0]);
				type(reg, R.id.et_register_nick, f[1]);
				type(reg, R.id.et_register_pasd, f[2]);
				type(reg, R.id.et_register_confirm, f[3]);
				type(reg, R.id.et_register_email, f[4]);
				reg.findViewById(R.id.btn_register_reg).performClick();
				// Asserted right after the click with no wait, so each of these checks must toast
				// on the main thread.
				assertEquals(f[5], ShadowToast.getTextOfLatestToast());
			}
			// The last row left nick "Nick" and password "secret1"; retyping account, e-mail and
			// confirmation makes the form pass every check, so the request reaches the cloud.
			type(reg, R.id.et_register_account, "other");
			type(reg, R.id.et_register_email, "someone@example.com");
			type(reg, R.id.et_register_confirm, "secret1");
			reg.findViewById(R.id.btn_register_reg).performClick();
			StandIns.waitUntil("the refusal",
					() -> str(R.string.register_fail).equals(ShadowToast.getTextOfLatestToast()));
			// A refused registration keeps the screen open, and the cloud still lists two
			// accounts.
			assertFalse(reg.isFinishing());
			assertEquals(2, cloud.snapshot().getJSONArray("accounts").length());
		} finally {
			cloud.stop();
		}
	}

	@Test
	public void listParsersStopAtTheFirstBadEntry() {
		// The parser builds each device's IP and icon path from these statics: prefix plus "a.png"
		// gives the path checked below.
		UrlUtil.REMOTE_IP = "127.0.0.1";
		UrlUtil.URL_IMG_PREFFIX = "http://127.0.0.1/Public/Device/";
		// Entry B has no "mac", so parsing stops there; C is valid but is dropped with it.
		List<Device> devs = Device.parser("[{\"name\":\"A\",\"img\":\"a.png\",\"type\":1,\"uid\":1,"
				+ "\"mac\":\"accf23001122\",\"pass\":\"admin\"},{\"name\":\"B\",\"img\":\"b.png\","
				+ "\"type\":1,\"uid\":1,\"pass\":\"admin\"},{\"name\":\"C\",\"img\":\"c.png\","
				+ "\"type\":1,\"uid\":1,\"mac\":\"accf23001123\",\"pass\":\"admin\"}]");
		assertEquals(1, devs.size());
		// The raw mac "accf23001122" comes back upper-cased in dash-separated pairs.
		assertEquals("AC-CF-23-00-11-22", devs.get(0).getMac());
		assertEquals("http://127.0.0.1/Public/Device/a.png", devs.get(0).getIconNPath());
		assertEquals("127.0.0.1", devs.get(0).getIp());
		// No port is in the JSON, so 8900 comes from the parser, and a server-listed device is not
		// local.
		assertEquals(8900, devs.get(0).getPort());
		assertFalse(devs.get(0).isLocal());
		// An empty string gives an empty list, not an exception.
		assertEquals(0, Device.parser("").size());
		// The second icon has no "type"; only the first icon is kept.
		assertEquals(1, Icon.parser("[{\"type\":1,\"img\":\"i.png\"},{\"img\":\"j.png\"},"
				+ "{\"type\":3,\"img\":\"k.png\"}]").size());
	}
}
