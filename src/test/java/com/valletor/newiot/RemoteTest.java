/*
 * Drives the devices tab against CloudStandIn's HTTP API and relay, plus a BoxStandIn that answers
 * TCP but not the LAN search, so a box listed for the account can come online only through the
 * relay. setUp clears static app state: the search flag, login flag, user and IOTComm instance.
 * tearDown waits for searches and stops both servers before exiting IOTComm. Rows are read through
 * the adapter's getView, so rows off screen count too. Relay answers and finished searches are
 * counted from the application's broadcast intents. The tests wait with await, which also moves
 * the main looper's clock so that delayed steps run.
 */
package com.valletor.newiot;

import static com.valletor.newiot.StandIns.shown;
import static com.valletor.newiot.StandIns.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valletor.iotcommunication.IOTComm;
import com.valletor.newiot.bean.User;
import com.valletor.newiot.net.UrlUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.box.BoxStandIn;
import stubs.box.BoxState;
import stubs.cloud.CloudStandIn;

/**
 * Remote boxes through the cloud relay, run from the devices tab. The demo account owns
 * the box stand-in on 127.0.0.2 (seed data); here it answers TCP only, so the LAN search misses it.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {

	private static final String BOX2_MAC = "AC-CF-23-00-11-23"; // in the seed data, not the account's

	private CloudStandIn cloud;
	private BoxStandIn box;
	private MainActivity main;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// true puts the relay on 8900, the port the app gives remote boxes.
		cloud = StandIns.startCloud(true);
		box = StandIns.startBox();
		// The box stays reachable over TCP but ignores the search, so only the relay reaches it.
		box.setAnswerSearch(false);
		DeviceFragment.searching = false; // statics other tests may have left set
		IotApplication.loginSuccess = false;
		IotApplication.user = null;
		ReflectionHelpers.setStaticField(IOTComm.class, "instance", null); // tied to a former test's app
	}

	@After
	public void tearDown() throws Exception {
		StandIns.awaitSearches();
		box.stop();
		cloud.stop();
		IOTComm.getIOTCommInstance(RuntimeEnvironment.getApplication()).exit();
	}

	/** Runs the main looper, its clock moving on (the screens' delayed steps), until cond holds. */
	private static void await(String what, Callable<Boolean> cond) throws Exception {
		StandIns.waitUntil(what, () -> {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			return cond.call();
		});
	}

	/** A returning user, or nobody: MainActivity's auto-login, then the sync and its refresh. */
	private void openDevicesTab(boolean loggedIn) throws Exception {
		// Only a returning user is seeded, with the demo account and its password.
		if (loggedIn) {
			User user = new User();
			user.setAccount("demo");
			user.setPasdNormal("demo123");
			IotApplication.user = user;
		}
		// The auto_login preference tells MainActivity whether to log in on setup; with false,
		// IotApplication.user stays null from setUp.
		AndroidSharedPreferences.putBoolean("auto_login", loggedIn);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = (ListView) main.findViewById(R.id.lv_device);
	}

	private int position(String mac) {
		// Scans every adapter position, not just laid-out children; -1 means no row has that MAC.
		for (int i = 0; i < list.getCount(); i++) {
			if (text(row(list, i), R.id.tv_item_dev_mac).equals(mac)) {
				return i;
			}
		}
		return -1;
	}

	private static View row(ListView lv, int i) {
		// Built fresh with no recycled view, so it reflects the adapter's current data even for a
		// row off screen.
		return lv.getAdapter().getView(i, null, lv);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int image(View row, int id) {
		// The drawable resource the image was created from, read through Robolectric's shadow.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private boolean shows(String mac, String name, int state) {
		int i = position(mac);
		// False at once when the MAC is not listed, before any row is built.
		return i >= 0 && text(row(list, i), R.id.tv_item_dev_name).equals(name)
				&& text(row(list, i), R.id.tv_item_dev_state).equals(main.getString(state));
	}

	private void awaitOnline(String mac, String name) throws Exception {
		await(name + " online", () -> shows(mac, name, R.string.state_online));
	}

	/** How often the app has heard this answer about mac from the relay. */
	private static int heard(String mac, String answer) {
		int n = 0;
		// Iterates over an array copy of the application's recorded broadcasts.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray(new Intent[0])) {
			byte[] data = i.getByteArrayExtra("data");
			// Counts an intent only when its mac extra matches and its data bytes, read as a
			// String, equal answer; intents with no data are skipped.
			n += mac.equals(i.getStringExtra("mac")) && data != null && answer.equals(new String(data)) ? 1 : 0;
		}
		return n;
	}

	/** How many LAN searches have ended. */
	private static int searches() {
		int n = 0;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray(new Intent[0])) {
			n += "search_finish".equals(i.getStringExtra("search_info")) ? 1 : 0;
		}
		return n;
	}

	private void refreshAgain() {
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the last refresh's guard runs out
		main.findViewById(R.id.imRefresh).performClick();
	}

	@Test
	public void refreshAsksTheRelayAboutOfflineBoxesAndShowsNameAndState() throws Exception {
		openDevicesTab(true);
		// The row shows the name the account's data gives the box, IO Box 1, not DEFAULT_NAME.
		awaitOnline(box.getMac(), "IO Box 1");
		assertEquals(1, box.getLoginsOk()); // the relay's, with the password the server holds
	}

	@Test
	public void boxNotOwnedOrNotAnsweringStaysOffline() throws Exception {
		box.stop(); // the account's box does not answer
		openDevicesTab(true);
		// Waits for one $2 answer about the account's box before a second device is added.
		await("the relay on IO Box 1", () -> heard(box.getMac(), "$2") == 1);
		main.findViewById(R.id.imAdd).performClick(); // a box of another's, added by hand
		shown(R.id.link_new_dev).performClick();
		type(R.id.et_add_dev_mac, BOX2_MAC);
		// Added at REMOTE_IP and port 8900, the cloud's address and relay port.
		type(R.id.et_add_dev_ip, UrlUtil.REMOTE_IP);
		type(R.id.et_add_dev_port, "8900");
		type(R.id.et_add_dev_pasd, "admin");
		shown(R.id.btn_add_dev_ok).performClick();
		refreshAgain();
		// After the second refresh, the account's box has been answered twice and BOX2_MAC once.
		await("the relay on both", () -> heard(BOX2_MAC, "$4") == 1 && heard(box.getMac(), "$2") == 2);
		// Runs the looper once more so those answers reach the rows before they are read.
		ShadowLooper.idleMainLooper();
		String offline = main.getString(R.string.state_Offline);
		assertEquals(offline, text(row(list, position(BOX2_MAC)), R.id.tv_item_dev_state));
		assertEquals(offline, text(row(list, position(box.getMac())), R.id.tv_item_dev_state));
	}

	@Test
	public void notLoggedInTappingARemoteBoxAsksToLogIn() throws Exception {
		// At first the box answers the search, so it is listed from the LAN with no account login.
		box.setAnswerSearch(true);
		openDevicesTab(false);
		main.findViewById(R.id.imRefresh).performClick();
		awaitOnline(box.getMac(), BoxStandIn.DEFAULT_NAME);
		box.setAnswerSearch(false); // it leaves the LAN
		refreshAgain();
		// Two finished searches: the first tap's and refreshAgain's.
		await("the search", () -> searches() == 2);
		// A null view is enough, since the click is taken by position.
		list.performItemClick(null, position(box.getMac()), 0);
		await("the toast", () -> main.getString(R.string.login_control_remote_dev)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, box.getLoginsOk()); // the LAN check only
		// Nobody is logged in, so no activity is started for the remote box.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void tapOpensCtrlDevActThroughTheRelayAndSwitchesAnOutput() throws Exception {
		BoxState st = box.state();
		// Set before the tab opens, so the first reads through the relay find output 3 on and
		// named Pump, input 2 on, a PWM and register 1.
		st.setOutput(3, true);
		st.setSource(BoxState.TYPE_OUT, 3, 2, "Pump");
		st.setInput(2, true);
		st.setPwm(1, 40, 500);
		st.setRegister(1, 235);
		openDevicesTab(true);
		awaitOnline(box.getMac(), "IO Box 1");
		list.performItemClick(null, position(box.getMac()), 0);
		await("CtrlDevAct started", () -> shadowOf(main).peekNextStartedActivity() != null);
		CtrlDevAct ctrl = Robolectric.buildActivity(CtrlDevAct.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		ListView outs = (ListView) ctrl.findViewById(R.id.lv_soutce_out);
		ListView ins = (ListView) ctrl.findViewById(R.id.lv_soutce_in);
		ListView pwms = (ListView) ctrl.findViewById(R.id.lv_soutce_pmw_rate);
		ListView regs = (ListView) ctrl.findViewById(R.id.lv_soutce_register);
		// Rows count from 0 and box channels from 1, so outs row 2 is output 3 and ins row 1 is
		// input 2; register value 235 shows as 23.5, frequency 500 as 500HZ.
		await("the lists read through the relay", () -> outs.getCount() == st.getOutputCount()
				&& text(row(outs, 2), R.id.tv_souce_out_name).equals("Pump")
				&& image(row(outs, 2), R.id.ib_source_switch) == R.drawable.icon_power_on
				&& ins.getCount() == st.getInputCount()
				&& image(row(ins, 1), R.id.iv_source_in_state) == R.drawable.icon_signal_on
				&& pwms.getCount() > 0 && text(row(pwms, 0), R.id.tv_souce_pwm_frequency).equals("500HZ")
				&& regs.getCount() > 0 && text(row(regs, 0), R.id.tv_souce_reg_value).equals("23.5"));
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // the start-up reads end
		View sw = row(outs, 1).findViewById(R.id.ib_source_switch);
		// A down then an up on the switch in outs row 1, which is output 2 on the box.
		sw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		sw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		await("output 2 on in the box", () -> box.state().isOutputOn(2));
		// The screen is checked only after the box has switched.
		await("and on the screen", () -> image(row(outs, 1), R.id.ib_source_switch) == R.drawable.icon_power_on);
	}
}
