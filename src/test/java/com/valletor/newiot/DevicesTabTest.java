/*
 * Drives MainActivity's devices tab under Robolectric against a BoxStandIn, then checks what the
 * list rows, toasts, started intents and the box's own state show after each user job. Before each
 * test, startBox points the app's search at the box and resets the static flags
 * DeviceFragment.searching and IotApplication.loginSuccess. After each test, stop joins the app's
 * search threads, exits the shared IOTComm instance and stops every box, so no answer or
 * connection reaches the next test. openDevicesTab, row and refreshUntil build the tab, read a
 * shown row's text, and tap refresh then poll through StandIns.waitUntil, which runs the main
 * looper between checks.
 */
package com.valletor.newiot;

import static com.valletor.newiot.StandIns.shown;
import static com.valletor.newiot.StandIns.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valletor.autolink.AutoLinkActivity;
import com.valletor.iotcommunication.IOTComm;
import com.valletor.newiot.net.UrlUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.box.BoxStandIn;

/** The devices tab: each job run from its screen against the box stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTabTest {

	private BoxStandIn box;
	/**
	 * A second box, started only by the two tests that need two rows; it stays null elsewhere,
	 * which is why stop checks it.
	 */
	private BoxStandIn box2;
	/**
	 * Set by openDevicesTab, or directly by the restart tests that keep their own controller;
	 * refreshUntil and row read both fields.
	 */
	private MainActivity main;
	private ListView list;

	@Before
	public void startBox() throws Exception {
		UrlUtil.URL_HOME = "http://127.0.0.1:9/api.php/"; // MainActivity's update check stays here
		box = StandIns.startBox();
		DeviceFragment.searching = false; // static; a refresh of the last test may have left it set
		IotApplication.loginSuccess = false; // static too; these are LAN jobs, no remote check
	}

	@After
	public void stop() throws Exception {
		// Searches are joined first, so none is still answering while IOTComm exits and the boxes
		// stop.
		StandIns.awaitSearches();
		IOTComm.getIOTCommInstance(RuntimeEnvironment.getApplication()).exit(); // a singleton
		box.stop();
		if (box2 != null) {
			box2.stop();
		}
	}

	/**
	 * setup() takes the activity through create, start, resume and visible, so the tab's views
	 * exist when lv_device is looked up.
	 */
	private void openDevicesTab() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = (ListView) main.findViewById(R.id.lv_device);
	}

	/**
	 * getChildAt counts only rows laid out on screen, so null means that row is not shown yet;
	 * waitUntil conditions treat that as not yet true rather than as a failure.
	 */
	private String row(int row, int id) {
		View v = list.getChildAt(row);
		return v == null ? null : ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps refresh and waits until that many rows show the state text. */
	private void refreshUntil(int state, int rows) throws Exception {
		// One tap starts the search; the condition below is then checked after each idle of the
		// main looper until it holds or ten seconds pass.
		main.findViewById(R.id.imRefresh).performClick();
		StandIns.waitUntil(rows + " rows " + main.getString(state), () -> {
			// Each of the first rows must show the state text; for rows 2, children 0 and 1 must
			// both read it.
			for (int i = 0; i < rows; i++) {
				if (!main.getString(state).equals(row(i, R.id.tv_item_dev_state))) {
					return false;
				}
			}
			// Checked last so that too many rows also keeps it waiting: rows 1 with two rows shown
			// stays false.
			return list.getChildCount() == rows;
		});
	}

	@Test
	public void refreshListsTheBoxWithNameMacAndOnlineState() throws Exception {
		openDevicesTab();
		refreshUntil(R.string.state_online, 1);
		assertEquals(BoxStandIn.DEFAULT_NAME, row(0, R.id.tv_item_dev_name));
		assertEquals(BoxStandIn.DEFAULT_MAC, row(0, R.id.tv_item_dev_mac));
		// One successful login, made by the refresh's check with the stored default password.
		assertEquals(1, box.getLoginsOk());
	}

	@Test
	public void wrongStoredPasswordShowsPasswordErrorAndTappingAsksForItAgain() throws Exception {
		// The box now expects a password the app does not hold, so the refresh's login fails and
		// the row shows state_pasd_err.
		box.state().setPassword("s3cret");
		openDevicesTab();
		refreshUntil(R.string.state_pasd_err, 1);
		// Tapping a row in password error opens the password dialog instead of the control screen.
		list.performItemClick(list.getChildAt(0), 0, 0);
		type(R.id.et_input_pasd_dialog_pasd, "s3cret");
		shown(R.id.btn_input_pasd_dialog_ok).performClick();
		StandIns.waitUntil("online after the right password",
				() -> main.getString(R.string.state_online).equals(row(0, R.id.tv_item_dev_state)));
		// The failed login is not counted, so the one success is the login made with the typed
		// password.
		assertEquals(1, box.getLoginsOk());
	}

	@Test
	public void tappingTheBoxOpensCtrlDevAct() throws Exception {
		openDevicesTab();
		refreshUntil(R.string.state_online, 1);
		// The count below is 2: the refresh's login plus a second one made for this tap.
		list.performItemClick(list.getChildAt(0), 0, 0);
		// peek leaves the intent queued, so getNextStartedActivity can take it next.
		StandIns.waitUntil("CtrlDevAct started", () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(CtrlDevAct.class.getName(), intent.getComponent().getClassName());
		assertEquals(BoxStandIn.DEFAULT_MAC, intent.getStringExtra("mac"));
		assertEquals(BoxStandIn.DEFAULT_NAME, intent.getStringExtra("dev_name"));
		assertEquals(2, box.getLoginsOk());
	}

	@Test
	public void plusPopupSwitchesAllOutputsOfEveryConnectedBoxOnAndOff() throws Exception {
		// A second box with its own address, name and MAC; as a search peer of the first box it is
		// expected to make one refresh list two rows.
		box2 = new BoxStandIn("127.0.0.3", "IO Box 2", "AC-CF-23-00-11-23", "admin").start();
		box.addSearchPeer(box2);
		openDevicesTab();
		refreshUntil(R.string.state_online, 2);
		// k 0 taps open_all and expects every output on; k 1 taps close_all and expects every
		// output off.
		int[] popupRows = { R.id.open_all, R.id.close_all };
		for (int k = 0; k < 2; k++) {
			boolean on = k == 0;
			main.findViewById(R.id.imAdd).performClick();
			shown(popupRows[k]).performClick();
			StandIns.waitUntil("all outputs " + (on ? "on" : "off"), () -> {
				for (BoxStandIn b : new BoxStandIn[] { box, box2 }) {
					// Channels run from 1 to getOutputCount on each box.
					for (int ch = 1; ch <= b.state().getOutputCount(); ch++) {
						if (b.state().isOutputOn(ch) != on) {
							return false;
						}
					}
				}
				return true;
			});
		}
	}

	@Test
	public void allOnGoesOnPastABoxThatNoLongerAnswers() throws Exception {
		box2 = new BoxStandIn("127.0.0.3", "IO Box 2", "AC-CF-23-00-11-23", "admin").start();
		box.addSearchPeer(box2);
		openDevicesTab();
		refreshUntil(R.string.state_online, 2);
		// Row order is not fixed, so whichever box shows in row 0 is stopped; row 0 showing
		// DEFAULT_MAC makes box gone and box2 left.
		BoxStandIn gone = BoxStandIn.DEFAULT_MAC.equals(row(0, R.id.tv_item_dev_mac)) ? box : box2;
		BoxStandIn left = gone == box ? box2 : box;
		gone.stop(); // the first box in the list is gone before all on
		main.findViewById(R.id.imAdd).performClick();
		shown(R.id.open_all).performClick();
		// Only the box still running is checked: all on has to keep going after the stopped box
		// fails.
		StandIns.waitUntil("the other box all on", () -> {
			for (int ch = 1; ch <= left.state().getOutputCount(); ch++) {
				if (!left.state().isOutputOn(ch)) {
					return false;
				}
			}
			return true;
		});
	}

	@Test
	public void linkNewDeviceChecksMacAndIpThenListsTheBox() throws Exception {
		openDevicesTab();
		main.findViewById(R.id.imAdd).performClick();
		shown(R.id.link_new_dev).performClick();
		// Each entry holds MAC, IP and the resource name of the expected error: a MAC one group
		// short, an octet of 256, and an IP with three octets.
		String[][] entries = { { "AC-CF-23-00-11", "127.0.0.2", "mac_error" },
				{ BoxStandIn.DEFAULT_MAC, "127.0.0.256", "ip_error" }, { BoxStandIn.DEFAULT_MAC, "127.0.0", "ip_error" } };
		for (String[] e : entries) {
			type(R.id.et_add_dev_mac, e[0]);
			type(R.id.et_add_dev_ip, e[1]);
			type(R.id.et_add_dev_port, "8899");
			type(R.id.et_add_dev_pasd, "admin");
			shown(R.id.btn_add_dev_ok).performClick();
			// The error string is looked up by name, so the table can hold plain resource names.
			int res = main.getResources().getIdentifier(e[2], "string", main.getPackageName());
			assertEquals(main.getString(res), ShadowToast.getTextOfLatestToast());
		}
		// Only the IP is typed again; the MAC, port and password from the last entry stay in their
		// fields.
		type(R.id.et_add_dev_ip, "127.0.0.2");
		shown(R.id.btn_add_dev_ok).performClick();
		StandIns.waitUntil("the box listed", () -> BoxStandIn.DEFAULT_MAC.equals(row(0, R.id.tv_item_dev_mac)));
		// A box added by hand leaves one connection open to it.
		StandIns.waitUntil("the app connects to it", () -> box.getOpenConnections() == 1);
		// a refresh that finds it on the LAN closes that connection before its own check
		refreshUntil(R.string.state_online, 1);
		StandIns.waitUntil("no connection open", () -> box.getOpenConnections() == 0);
	}

	@Test
	public void theListAndATypedPasswordComeBackAfterARestart() throws Exception {
		box.state().setPassword("s3cret");
		// The controller is kept so this first activity can be paused, stopped and destroyed
		// below.
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		main = first.get();
		list = (ListView) main.findViewById(R.id.lv_device);
		refreshUntil(R.string.state_pasd_err, 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		type(R.id.et_input_pasd_dialog_pasd, "s3cret");
		shown(R.id.btn_input_pasd_dialog_ok).performClick();
		StandIns.waitUntil("online", () -> main.getString(R.string.state_online).equals(row(0, R.id.tv_item_dev_state)));
		// With the first activity destroyed, the row that comes back in openDevicesTab has to come
		// from saved data.
		first.pause().stop().destroy();
		openDevicesTab();
		StandIns.waitUntil("the box listed again", () -> BoxStandIn.DEFAULT_MAC.equals(row(0, R.id.tv_item_dev_mac)));
		// Online rather than a password error shows that the typed password was kept along with
		// the row.
		refreshUntil(R.string.state_online, 1);
	}

	@Test
	public void searchAnswersAfterTheAppClosesKeepTheSavedList() throws Exception {
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		main = first.get();
		list = (ListView) main.findViewById(R.id.lv_device);
		refreshUntil(R.string.state_online, 1);
		// The static flag is cleared so this second tap starts a new search even if the first one
		// left it set.
		DeviceFragment.searching = false;
		main.findViewById(R.id.imRefresh).performClick();
		first.pause().stop().destroy(); // the answers come after the tab is gone
		// Joins the search threads, so every answer has arrived before the looper delivers it with
		// no tab open.
		StandIns.awaitSearches();
		ShadowLooper.idleMainLooper();
		openDevicesTab();
		// The saved row is still listed, so answers delivered after the tab closed did not wipe
		// the list.
		StandIns.waitUntil("the box listed again", () -> BoxStandIn.DEFAULT_MAC.equals(row(0, R.id.tv_item_dev_mac)));
	}

	@Test
	public void deleteFromTheDeviceMenuAsksToLogInFirst() throws Exception {
		openDevicesTab();
		refreshUntil(R.string.state_online, 1);
		// The long-click listener is called directly to open the device menu for row 0.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		shown(R.id.ly6_dev).performClick();
		// Deleting from this menu with no account login shows tcpdatamessage1 instead of removing
		// the row.
		assertEquals(main.getString(R.string.tcpdatamessage1), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFastLeftFlingOnARowShowsDeleteAndDeleteRemovesTheRow() throws Exception {
		openDevicesTab();
		refreshUntil(R.string.state_online, 1);
		long t = SystemClock.uptimeMillis();
		// Each pair is an action and an x position: down at 250, moves to 200 and 120, up at 50, a
		// 200-pixel drag to the left.
		float[][] moves = { { MotionEvent.ACTION_DOWN, 250 }, { MotionEvent.ACTION_MOVE, 200 },
				{ MotionEvent.ACTION_MOVE, 120 }, { MotionEvent.ACTION_UP, 50 } };
		for (int i = 0; i < moves.length; i++) {
			// Events are 10 ms apart (t to t + 30), all at y 20; the int cast turns each stored
			// action back into a MotionEvent action.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, (int) moves[i][0], moves[i][1], 20, 0));
		}
		StandIns.waitUntil("the delete button", () -> list.getChildAt(0).findViewById(R.id.tv_deleter).isShown());
		list.getChildAt(0).findViewById(R.id.tv_deleter).performClick();
		StandIns.waitUntil("the row removed", () -> list.getChildCount() == 0);
	}

	@Test
	public void modifyNameAndPasswordReachTheBoxAndTheListShowsTheName() throws Exception {
		openDevicesTab();
		refreshUntil(R.string.state_online, 1);
		// The drag handle opens the row's menu, and ly1_dev starts ModifyNameIconAct with the
		// intent taken next.
		list.getChildAt(0).findViewById(R.id.drag_handle).performClick();
		shown(R.id.ly1_dev).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		// Robolectric does not start activities itself, so the screen is built from the captured
		// intent.
		ModifyNameIconAct modify = Robolectric.buildActivity(ModifyNameIconAct.class, open).setup().get();
		modify.findViewById(R.id.rl_modify_name).performClick();
		((EditText) modify.findViewById(R.id.et_modify_name)).setText("Kitchen");
		modify.findViewById(R.id.btn_modify_name_confirm).performClick();
		modify.findViewById(R.id.rl_modify_pasd).performClick();
		((EditText) modify.findViewById(R.id.et_modify_old_pasd)).setText("admin");
		((EditText) modify.findViewById(R.id.et_modify_new_pasd1)).setText("123456");
		((EditText) modify.findViewById(R.id.et_modify_new_pasd2)).setText("123456");
		modify.findViewById(R.id.btn_modify_pasd_confirm).performClick();
		// Six digits are refused with dev_pwd_max_5, so both new-password fields are typed again
		// with five.
		assertEquals(modify.getString(R.string.dev_pwd_max_5), ShadowToast.getTextOfLatestToast());
		((EditText) modify.findViewById(R.id.et_modify_new_pasd1)).setText("12345");
		((EditText) modify.findViewById(R.id.et_modify_new_pasd2)).setText("12345");
		modify.findViewById(R.id.btn_modify_pasd_confirm).performClick();
		// The overall confirm finishes the screen; its result is handed back to MainActivity by
		// hand, and the waits below expect that to send the changes to the box.
		modify.findViewById(R.id.btn_modify_confirm).performClick();
		assertTrue(modify.isFinishing());
		shadowOf(main).receiveResult(open, shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
		StandIns.waitUntil("the new password on the box", () -> "12345".equals(box.state().getPassword()));
		assertEquals("Kitchen", box.state().getName());
		StandIns.waitUntil("the list shows the new name", () -> "Kitchen".equals(row(0, R.id.tv_item_dev_name)));
		assertEquals(main.getString(R.string.changepwdsucc), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void networkConfigurationSendsSsidAndPasswordAndListsTheAnsweringBox() throws Exception {
		// AutoLinkActivity runs on its own, without MainActivity, so its own sending and device
		// list are what is tested.
		ActivityController<AutoLinkActivity> controller = Robolectric.buildActivity(AutoLinkActivity.class).setup();
		AutoLinkActivity link = controller.get();
		EditText ssid = (EditText) link.findViewById(R.id.et_auto_link_ssid);
		// An empty SSID is refused with a toast before anything is sent.
		ssid.setText("");
		link.findViewById(R.id.btn_auto_link_start).performClick();
		assertEquals(link.getString(R.string.autolink_ssid_empty), ShadowToast.getTextOfLatestToast());
		ssid.setText("lab-net");
		((EditText) link.findViewById(R.id.et_auto_link_pasd)).setText("wifi pass");
		link.findViewById(R.id.btn_auto_link_start).performClick();
		ListView found = (ListView) link.findViewById(R.id.lv_auto_link_devices);
		StandIns.waitUntil("the box listed", () -> found.getChildCount() == 1);
		// The box read the SSID and password out of the network-configuration datagram.
		assertEquals("lab-net", box.state().getWifiSsid());
		assertEquals("wifi pass", box.state().getWifiPassword());
		View r = found.getChildAt(0);
		assertEquals(BoxStandIn.DEFAULT_NAME, ((TextView) r.findViewById(android.R.id.text1)).getText().toString());
		// Only the start of the second line is checked: it must begin with the MAC.
		assertTrue(((TextView) r.findViewById(android.R.id.text2)).getText().toString().startsWith(BoxStandIn.DEFAULT_MAC));
		controller.destroy(); // closes its socket on port 1901 before the next test searches
	}
}
