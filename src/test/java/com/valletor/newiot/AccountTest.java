/*
 * Drives the account flows through their screens under Robolectric, against a CloudStandIn started
 * before each test. The flows covered are register, login and auto-login, wrong password, no
 * server with a retry, password mail, server change, profile and password change, account info
 * with switch and logout, and the older LoginAct and RegisterAct screens. Activities are built one
 * at a time: the intent one screen starts is read from its shadow and used to build the next, so
 * each test follows the same path a user would. Network answers arrive on other threads and are
 * awaited with StandIns.waitUntil. Assertions then read the cloud's snapshot JSON and static app
 * state such as IotApplication.loginSuccess, IotApplication.user and the UrlUtil fields. Because
 * that state is static, setUp resets it before each test. The package-private helpers at the end
 * are also used by AccountRulesTest.
 */
package com.valletor.newiot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valletor.iotcommunication.IOTComm;
import com.valletor.iotcommunication.search.IotSearch;
import com.valletor.newiot.net.UrlUtil;
import com.valletor.newiot.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import stubs.box.BoxStandIn;
import stubs.cloud.CloudStandIn;

/** The account jobs, run from their screens against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Started in setUp and stopped in tearDown; noServerGivesNetErrorAndTheAppRetries replaces it
	 * with a new one, so tearDown stops whichever is current.
	 */
	private CloudStandIn cloud;

	@Before
	public void setUp() throws Exception {
		// A static flag, so the value left by the previous test would carry over without this
		// reset.
		IotApplication.loginSuccess = false;
		// one app per process on a phone; here each test has its own, so drop the last one's
		Field comm = IOTComm.class.getDeclaredField("instance");
		// The private static instance field of IOTComm is cleared through reflection.
		comm.setAccessible(true);
		comm.set(null, null);
		// Sends device searches to the address that BoxStandIn uses by default.
		IotSearch.SEARCH_ADDRESS = BoxStandIn.DEFAULT_ADDRESS;
		cloud = StandIns.startCloud(false);
	}

	@After
	public void tearDown() throws Exception {
		// Waits for searches the test started before the cloud goes down.
		StandIns.awaitSearches();
		cloud.stop();
	}

	@Test
	public void registerReturnsToLoginFilledAndLogsIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_register).performClick();
		// The login screen starts RegisterActivity for a result; the recorded intent both builds
		// that screen and later routes its result back.
		ShadowActivity.IntentForResult toRegister = shadowOf(login).getNextStartedActivityForResult();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, toRegister.intent)
				.setup().get();
		type(reg, R.id.et_register_account, "newuser");
		type(reg, R.id.et_register_nick, "Newbie");
		type(reg, R.id.et_register_pasd, "secret1");
		type(reg, R.id.et_register_confirm, "secret1");
		type(reg, R.id.et_register_email, "new@example.com");
		reg.findViewById(R.id.btn_register_reg).performClick();
		StandIns.waitUntil("the registration", reg::isFinishing);

		JSONObject account = account(cloud, "newuser");
		assertEquals("new@example.com", account.getString("email"));
		assertEquals("Newbie", account.getString("nickname"));
		// The cloud stores the MD5 of the password, not the text typed.
		assertEquals(StringUtil.MD5("secret1"), account.getString("password"));
		Intent result = shadowOf(reg).getResultIntent();
		// Result code 1 and the result intent are handed back to the login screen, which must then
		// fill both fields and turn auto_login on.
		assertEquals(1, shadowOf(reg).getResultCode());
		shadowOf(login).receiveResult(toRegister.intent, 1, result);
		assertEquals("newuser", text(login, R.id.username));
		assertEquals("secret1", text(login, R.id.password));
		assertTrue(AndroidSharedPreferences.getBoolean("auto_login", false));

		// After the result, the login screen starts MainActivity itself; building that activity is
		// what runs the login.
		Intent toMain = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		Robolectric.buildActivity(MainActivity.class, toMain).setup();
		StandIns.waitUntil("the login", () -> IotApplication.loginSuccess);
		// The logged-in user carries the id that the cloud gave the new account.
		assertEquals(account.getInt("id"), IotApplication.user.getId());
	}

	@Test
	public void autoLoginSyncsTheServersDevicesIntoTheList() throws Exception {
		MainActivity main = loginThroughScreens("demo", "demo123");
		ListView list = (ListView) main.findViewById(R.id.lv_device);
		// The device list fills only after login and sync finish, so the test waits for exactly
		// one row.
		StandIns.waitUntil("the synced device", () -> list.getAdapter().getCount() == 1);
		TextView name = (TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.tv_item_dev_name);
		assertEquals("IO Box 1", name.getText().toString());
		assertEquals("demo", IotApplication.user.getAccount());
		// The cloud records a login time on every successful login.
		assertTrue(account(cloud, "demo").getLong("last_login_time") > 0);
	}

	@Test
	public void wrongPasswordReturnsToLogin() throws Exception {
		MainActivity main = loginThroughScreens("demo", "wrong12");
		// A wrong password finishes MainActivity, which starts LoginActivity, toasts loginresult1
		// and turns auto_login off.
		StandIns.waitUntil("the way back to login", main::isFinishing);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(str(R.string.loginresult1), ShadowToast.getTextOfLatestToast());
		assertFalse(AndroidSharedPreferences.getBoolean("auto_login", true));
		assertFalse(IotApplication.loginSuccess);
	}

	@Test
	public void noServerGivesNetErrorAndTheAppRetries() throws Exception {
		// Stopped before the login, so every call fails.
		cloud.stop();
		MainActivity main = loginThroughScreens("demo", "demo123");
		// the start-up version check fails too, and its toast may come last
		StandIns.waitUntil("net_error", () -> ShadowToast.showedToast(str(R.string.net_error)));
		// A net error keeps MainActivity open, so it can try again.
		assertFalse(main.isFinishing());
		cloud = StandIns.startCloud(false);
		// Runs the main-thread tasks posted up to 20 seconds ahead, so a retry delayed within that
		// span fires and finds the new cloud.
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		StandIns.waitUntil("the retried login", () -> IotApplication.loginSuccess);
		assertTrue(account(cloud, "demo").getLong("last_login_time") > 0);
	}

	@Test
	public void findPasswordMailsAKnownAddress() throws Exception {
		FindPwdActivity act = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
		assertEquals(str(R.string.email_send_succ), findPassword(act, "demo@example.com"));
		JSONArray mails = cloud.snapshot().getJSONArray("sent_mails");
		assertEquals(1, mails.length());
		assertEquals("demo@example.com", mails.getJSONObject(0).getString("email"));
		// The mail lists the accounts that use the address, here only "demo".
		assertEquals("demo", mails.getJSONObject(0).getJSONArray("accounts").getString(0));
		// an address no account has
		assertEquals(str(R.string.email_not_found), findPassword(act, "nobody@example.com"));
		// An unknown address sends no mail, so the count stays at one.
		assertEquals(1, cloud.snapshot().getJSONArray("sent_mails").length());
	}

	@Test
	public void findPasswordLeftBeforeTheAnswerCanAskAgainOnReturn() throws Exception {
		// The controller is kept so the test can drive the lifecycle after the click.
		ActivityController<FindPwdActivity> c = Robolectric.buildActivity(FindPwdActivity.class).setup();
		type(c.get(), R.id.et_find_pasd_email, "demo@example.com");
		EditText code = (EditText) c.get().findViewById(R.id.et_find_pasd_code);
		// The hint holds the check code among other characters; removing every non-digit, as \D
		// does, leaves the code to type back.
		code.setText(code.getHint().toString().replaceAll("\\D", ""));
		c.get().findViewById(R.id.btn_find_pasd).performClick();
		// The screen is left and reopened before the answer arrives.
		c.pause().stop().restart().resume();
		ShadowLooper.idleMainLooper();
		// On return the button is enabled again, so a second request can go out.
		assertTrue(c.get().findViewById(R.id.btn_find_pasd).isEnabled());
		assertEquals(str(R.string.email_send_succ), findPassword(c.get(), "demo@example.com"));
	}

	@Test
	public void userCentreTabLogsInOnTheSameMainScreen() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rl_btn_tab_user_center).performClick();
		ShadowActivity.IntentForResult toLogin = shadowOf(main).getNextStartedActivityForResult();
		// Cleared so the later null check on started activities sees only what the login screen
		// starts.
		shadowOf(main).clearNextStartedActivities();
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, toLogin.intent);
		// With a calling activity set, the login screen finishes with a result instead of starting
		// a new MainActivity, as the null check below shows.
		shadowOf(c.get()).setCallingActivity(main.getComponentName());
		LoginActivity login = c.setup().get();
		type(login, R.id.username, "demo");
		type(login, R.id.password, "demo123");
		login.findViewById(R.id.btn_login).performClick();
		assertTrue(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		// Handing the result to the existing MainActivity makes it log in; tab index 1 stays
		// selected afterwards.
		shadowOf(main).receiveResult(toLogin.intent, shadowOf(login).getResultCode(), null);
		StandIns.waitUntil("the login", () -> IotApplication.loginSuccess);
		assertEquals(1, ((ViewPager) main.findViewById(R.id.tab_viewpager)).getCurrentItem());
	}

	@Test
	public void changeServerPointsTheAppAtThatHost() throws Exception {
		CloudStandIn other = new CloudStandIn();
		other.start("127.0.0.1", 0, 0);
		try {
			ChangeServerActivity act = Robolectric.buildActivity(ChangeServerActivity.class)
					.setup().get();
			// The field starts with the host currently in use.
			assertEquals("127.0.0.1", text(act, R.id.et_serv_url));
			String host = "127.0.0.1:" + other.getHttpPort();
			type(act, R.id.et_serv_url, host);
			act.findViewById(R.id.btn_change_serv).performClick();
			assertTrue(act.isFinishing());
			assertServerIs(host, other);
		} finally {
			other.stop();
		}
	}

	@Test
	public void moresSetServerDialogPointsTheAppAtThatHost() throws Exception {
		CloudStandIn other = new CloudStandIn();
		other.start("127.0.0.1", 0, 0);
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			main.findViewById(R.id.rl_more_server).performClick();
			// The server dialog shows the current host and takes the new one.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(((TextView) dialog.findViewById(R.id.tv_current_server)).getText()
					.toString().contains("127.0.0.1"));
			String host = "127.0.0.1:" + other.getHttpPort();
			((EditText) dialog.findViewById(R.id.et_ser_server)).setText(host);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Runs the main-thread work posted by the positive button before the checks.
			ShadowLooper.idleMainLooper();
			assertServerIs(host, other);
		} finally {
			other.stop();
		}
	}

	@Test
	public void modifyAccountInfoSavesTheProfile() throws Exception {
		// Logs in first, because the profile screen shows the logged-in user's fields.
		login("demo", "demo123");
		ModifyAccountInfoAct act = Robolectric.buildActivity(ModifyAccountInfoAct.class).setup()
				.get();
		assertEquals("demo", text(act, R.id.chaAccount));
		assertEquals("Demo", text(act, R.id.chaNickName));
		type(act, R.id.chaNickName, "Dee");
		type(act, R.id.chaTelephone, "5550199");
		act.findViewById(R.id.btn_modify_account_save).performClick();
		StandIns.waitUntil("the saved profile", act::isFinishing);
		assertEquals(1, shadowOf(act).getResultCode());
		JSONObject account = account(cloud, "demo");
		assertEquals("Dee", account.getString("nickname"));
		assertEquals("5550199", account.getString("tel"));
		// Fields not on the form keep their cloud values: the real name and the password hash.
		assertEquals("Dana Demo", account.getString("name"));
		assertEquals(StringUtil.MD5("demo123"), account.getString("password"));
		// The in-memory user is updated along with the cloud.
		assertEquals("Dee", IotApplication.user.getNickName());
	}

	@Test
	public void changePwdChangesThePasswordAndLoginTakesTheNewOne() throws Exception {
		login("demo", "demo123");
		ChangePwdActivity act = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
		type(act, R.id.original_pwd, "demo123");
		type(act, R.id.new_pwd, "fresh12");
		type(act, R.id.repeat_pwd, "fresh12");
		act.findViewById(R.id.pwd_save).performClick();
		StandIns.waitUntil("the changed password", act::isFinishing);
		assertEquals(str(R.string.changepwdsucc), ShadowToast.getTextOfLatestToast());
		assertEquals(StringUtil.MD5("fresh12"), account(cloud, "demo").getString("password"));
		assertEquals("Demo", account(cloud, "demo").getString("nickname"));
		// Logging in again with the new password must succeed, and the user then keeps the
		// plain-text password.
		login("demo", "fresh12");
		assertEquals("fresh12", IotApplication.user.getPasdNormal());
	}

	@Test
	public void accountInfoShowsLoginTimeAndSwitchesAndLogsOut() throws Exception {
		MainActivity main = loginThroughScreens("demo", "demo123");
		StandIns.waitUntil("the login", () -> IotApplication.loginSuccess);
		AccountInfoAct info = Robolectric.buildActivity(AccountInfoAct.class).setup().get();
		// The login time is held in seconds, so it is multiplied by 1000 for Date and shown in
		// local time as yyyy-MM-dd HH:mm:ss.
		long shown = IotApplication.user.getLastLoginTime() * 1000;
		assertTrue(shown > 0);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(shown)),
				text(info, R.id.tv_login_time));
		assertEquals("Demo", text(info, R.id.tv_nick_name));
		info.findViewById(R.id.rl_account_info_modify).performClick();
		assertEquals(ModifyAccountInfoAct.class.getName(), nextStarted(info));
		// Switch account starts the login screen, closes this screen and clears the login flag.
		info.findViewById(R.id.rl_account_info_switch).performClick();
		Intent toLogin = shadowOf(info).getNextStartedActivity();
		assertTrue(info.isFinishing());
		assertFalse(IotApplication.loginSuccess);
		// the login screen stays, for another account
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		// The login screen stays open with the last account filled in.
		assertFalse(login.isFinishing());
		assertEquals("demo", text(login, R.id.username));

		AccountInfoAct again = Robolectric.buildActivity(AccountInfoAct.class).setup().get();
		// Exit starts the login screen and turns auto_login off; MainActivity closes later, on
		// login_out.
		again.findViewById(R.id.btn_exit).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(again));
		assertFalse(AndroidSharedPreferences.getBoolean("auto_login", true));
		StandIns.waitUntil("MainActivity closed by login_out", main::isFinishing);
	}

	@Test
	public void oldRegisterScreenChecksTheAccountAndRegistersWithDetails() throws Exception {
		LoginAct old = Robolectric.buildActivity(LoginAct.class).setup().get();
		// The old login screen opens registration from its overflow menu.
		shadowOf(old).clickMenuItem(R.id.action_overflow_register);
		RegisterAct reg = Robolectric.buildActivity(RegisterAct.class, shadowOf(old).getNextStartedActivity())
				.setup().get();
		// "ab" is too short, so confirm only toasts pleaseinputaccount.
		type(reg, R.id.et_register_account, "ab");
		reg.findViewById(R.id.btn_register_confirm).performClick();
		assertEquals(str(R.string.pleaseinputaccount), ShadowToast.getTextOfLatestToast());
		type(reg, R.id.et_register_account, "olduser");
		type(reg, R.id.et_register_pasd, "secret1");
		type(reg, R.id.et_register_email, "old@example.com");
		// The detail button shows the extra fields, among them the nick name.
		reg.findViewById(R.id.btn_register_detail).performClick();
		type(reg, R.id.et_register_nick_name, "Oldie");
		reg.findViewById(R.id.btn_register_confirm).performClick();
		StandIns.waitUntil("the registration", reg::isFinishing);
		assertEquals("Oldie", account(cloud, "olduser").getString("nickname"));
	}

	@Test
	public void logOutAfterSwitchingAccountClosesBothMainScreens() throws Exception {
		MainActivity first = loginThroughScreens("demo", "demo123");
		StandIns.waitUntil("the login", () -> IotApplication.loginSuccess);
		AccountInfoAct info = Robolectric.buildActivity(AccountInfoAct.class).setup().get();
		info.findViewById(R.id.rl_account_info_switch).performClick();
		Robolectric.buildActivity(LoginActivity.class, shadowOf(info).getNextStartedActivity()).setup();
		// A second login builds a second MainActivity while the first is still open.
		MainActivity second = loginThroughScreens("demo", "demo123");
		StandIns.waitUntil("the second login", () -> IotApplication.loginSuccess);
		// One logout must close both MainActivity instances.
		Robolectric.buildActivity(AccountInfoAct.class).setup().get().findViewById(R.id.btn_exit).performClick();
		StandIns.waitUntil("both closed by login_out", () -> first.isFinishing() && second.isFinishing());
		assertFalse(IotApplication.loginSuccess);
	}

	// ---------------------------------------------------------------- helpers

	/** Types into LoginActivity and taps login; returns the MainActivity it starts. */
	static MainActivity loginThroughScreens(String account, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.username, account);
		type(login, R.id.password, password);
		login.findViewById(R.id.btn_login).performClick();
		// With no calling activity, the login screen finishes and starts MainActivity.
		assertTrue(login.isFinishing());
		Intent toMain = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		// The returned MainActivity is built from that intent, so it performs the login itself.
		return Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
	}

	/** Logs in the way MainActivity does, through LoginActivity.login. */
	static void login(String account, String password) throws Exception {
		// Reset so that the wait below reflects this login and not an earlier one.
		IotApplication.loginSuccess = false;
		// A plain Handler on the main looper takes login's messages without acting on them.
		LoginActivity.login(account, password, (IotApplication) RuntimeEnvironment.getApplication(),
				new Handler(Looper.getMainLooper()));
		StandIns.waitUntil("the login of " + account, () -> IotApplication.loginSuccess);
	}

	/** Asks for the password mail of an address; returns the text of the dialog that answers. */
	private static String findPassword(FindPwdActivity act, String email) throws Exception {
		// The dialog shown before the click is kept, so a new answer is spotted by identity even
		// when its text repeats.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		type(act, R.id.et_find_pasd_email, email);
		EditText code = (EditText) act.findViewById(R.id.et_find_pasd_code);
		code.setText(code.getHint().toString().replaceAll("\\D", ""));
		act.findViewById(R.id.btn_find_pasd).performClick();
		StandIns.waitUntil("the answer to " + email,
				() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		// The answer's message text, for example email_send_succ or email_not_found.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The setting names host, and the app's next call reaches the stand-in there. */
	private static void assertServerIs(String host, CloudStandIn there) throws Exception {
		assertEquals(host, UrlUtil.REMOTE_IP);
		assertEquals("http://" + host + "/api.php/", UrlUtil.URL_HOME);
		assertEquals("http://" + host + "/Public/Device/", UrlUtil.URL_IMG_PREFFIX);
		assertEquals(host, AndroidSharedPreferences.getString("server_home", null));
		FindPwdActivity act = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
		// A password mail then has to land on that cloud, which proves the next real call goes
		// there.
		assertEquals(str(R.string.email_send_succ), findPassword(act, "other@example.com"));
		assertEquals(1, there.snapshot().getJSONArray("sent_mails").length());
	}

	static JSONObject account(CloudStandIn cloud, String name) throws Exception {
		// Finds the entry whose "account" field matches name; when none does, the test fails with
		// an AssertionError instead of returning null.
		JSONArray accounts = cloud.snapshot().getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			if (name.equals(accounts.getJSONObject(i).getString("account"))) {
				return accounts.getJSONObject(i);
			}
		}
		throw new AssertionError("no account " + name + " on the stand-in");
	}

	private static String nextStarted(Activity act) {
		return shadowOf(act).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Package-private, so AccountRulesTest can import it statically.
	 */
	static void type(Activity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	private static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/**
	 * Resolves a string resource through the test application, so expected texts match the toasts
	 * and dialogs exactly.
	 */
	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
