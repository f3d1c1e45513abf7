package com.valletor.newiot;

import static com.valletor.newiot.AccountTest.account;
import static com.valletor.newiot.StandIns.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.iot.zxing.view.CaptureActivity;
import com.valletor.iotcommunication.IOTComm;
import com.valletor.iotcommunication.search.IotSearch;
import com.valletor.newiot.bean.Device;
import com.valletor.newiot.bean.User;
import com.valletor.newiot.net.NetTool;
import com.valletor.newiot.net.UrlUtil;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import stubs.box.BoxStandIn;
import stubs.cloud.CloudStandIn;

/** The cloud jobs of the content and device side, each run from its screen against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

	/**
	 * The server for the current test; some tests stop it and put a StandIns.startCloud(true)
	 * instance in its place.
	 */
	private CloudStandIn cloud;

	@Before
	public void setUp() throws Exception {
		// These statics outlive a test in the same JVM; clearing them keeps an earlier login from
		// satisfying this test's waitUntil("login").
		IotApplication.user = null;
		IotApplication.loginSuccess = false;
		DeviceFragment.searching = false;
		IotSearch.SEARCH_ADDRESS = BoxStandIn.DEFAULT_ADDRESS;
		cloud = StandIns.startCloud(false);
	}

	@After
	public void tearDown() throws Exception {
		// Lets the searches this test started finish before the communication singleton and the
		// cloud are shut beneath them.
		StandIns.awaitSearches();
		// Being a singleton, it keeps its state into the next test unless exited here.
		IOTComm.getIOTCommInstance(RuntimeEnvironment.getApplication()).exit(); // a singleton
		cloud.stop();
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void notificationShowsHistoryAndSends() throws Exception {
		MainActivity main = login();
		final NotificationAct act = open(main, fragmentView(main, 1), R.id.rl_user_center_notification,
				NotificationAct.class);
		final ListView lv = (ListView) act.findViewById(R.id.lv_notification);
		// The seed history holds two messages, and row 1 is the welcome text.
		waitUntil("history", () -> lv.getAdapter().getCount() == 2);
		assertEquals("Welcome! Write to us here with any question.", rowText(lv, 1, R.id.tv_item_chat_msg));
		((EditText) act.findViewById(R.id.et_notification_msg_input)).setText("Timers stop at midnight");
		// The sent message is asserted as row 2 at once, without waiting, so the screen adds it
		// before the server confirms; only the server side is polled after.
		act.findViewById(R.id.btn_notification_send).performClick();
		assertEquals("Timers stop at midnight", rowText(lv, 2, R.id.tv_item_chat_msg));
		waitUntil("message on the server", () -> account(cloud, "demo").getJSONArray("feedback").toString()
				.contains("Timers stop at midnight"));
	}

	@Test
	public void feedbackAnonymousAndLoggedIn() throws Exception {
		// Built directly, with no login, so this feedback is anonymous.
		FeedBackAct anon = Robolectric.buildActivity(FeedBackAct.class).setup().get();
		submitFeedback(anon, "Nice app", "");
		// An anonymous message with an empty contact is refused with this toast and not sent.
		assertEquals(anon.getString(R.string.input_feed_contract), ShadowToast.getTextOfLatestToast());
		submitFeedback(anon, "Nice app", "me@example.com");
		waitUntil("anonymous feedback sent", anon::isFinishing);
		// The first anonymous entry on the server; message and contact are joined so one assertion
		// checks both.
		JSONObject sent = cloud.snapshot().getJSONArray("anonymous_feedback").getJSONObject(0);
		assertEquals("Nice app me@example.com", sent.getString("msg") + " " + sent.getString("contact"));

		MainActivity main = login();
		FeedBackAct act = open(main, fragmentView(main, 2), R.id.btn_feed_back, FeedBackAct.class);
		// Unlike the anonymous case, an empty contact is accepted once logged in, and the message
		// lands in the account's feedback array.
		submitFeedback(act, "Add a weekly timer", "");
		waitUntil("feedback sent", act::isFinishing);
		assertEquals(act.getString(R.string.feedback_messagesucc), ShadowToast.getTextOfLatestToast());
		assertTrue(account(cloud, "demo").getJSONArray("feedback").toString().contains("Add a weekly timer"));
	}

	@Test
	public void cloudDevicesListAndDelete() throws Exception {
		MainActivity main = login();
		CheckNetCloudDevAct act = open(main, fragmentView(main, 1), R.id.rl_user_center_server_device,
				CheckNetCloudDevAct.class);
		final ListView lv = (ListView) act.findViewById(R.id.lv_net_device);
		waitUntil("cloud list", () -> lv.getAdapter().getCount() == 1);
		View row = lv.getAdapter().getView(0, null, lv);
		// Row 0 is the seed device: its name, then its MAC in dashed form.
		assertEquals("IO Box 1 AC-CF-23-00-11-22", text(row, R.id.tv_item_net_dev_name) + " "
				+ text(row, R.id.tv_item_net_dev_mac));
		row.findViewById(R.id.btn_item_net_dev_delete).performClick();
		// Delete asks for confirmation; only the dialog's OK removes the row and the server's
		// entry.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete_dialog_ok).performClick();
		waitUntil("deleted", () -> lv.getAdapter().getCount() == 0);
		assertEquals(0, account(cloud, "demo").getJSONArray("devices").length());
	}

	@Test
	public void cloudDevicesStillComeAfterLeavingTheScreenBriefly() throws Exception {
		MainActivity main = login();
		fragmentView(main, 1).findViewById(R.id.rl_user_center_server_device).performClick();
		Field f = CloudStandIn.class.getDeclaredField("state");
		f.setAccessible(true);
		ActivityController<CheckNetCloudDevAct> c;
		// Holding this object's monitor keeps the cloud from answering until the screen has been
		// created and stopped, so its answer arrives while the user is away.
		synchronized (f.get(cloud)) { // the cloud answers only after the user has left
			c = Robolectric.buildActivity(CheckNetCloudDevAct.class, shadowOf(main).getNextStartedActivity()).setup();
			c.pause().stop(); // the home button
		}
		// The list must still fill after restart and resume, with the answer that came in while
		// stopped.
		c.restart().resume(); // and back
		final ListView lv = (ListView) c.get().findViewById(R.id.lv_net_device);
		waitUntil("cloud list", () -> lv.getAdapter().getCount() == 1);
	}

	@Test
	public void iconsDownloadFromMoreAndUserCentre() throws Exception {
		MainActivity main = login();
		// downloadIcons deletes the three icon files first, so the user centre's run downloads
		// them again rather than finding them.
		downloadIcons(main, fragmentView(main, 2));
		downloadIcons(main, fragmentView(main, 1));
	}

	@Test
	public void iconFailuresAfterTheMainScreenClosesAreIgnored() throws Exception {
		// Nothing listens on port 1, so every icon fetch fails.
		UrlUtil.URL_IMG_PREFFIX = "http://127.0.0.1:1/"; // the pictures can't be fetched
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Each pass builds its own MainActivity without logging in, since only the icon row is
		// used.
		for (int tab = 2; tab >= 1; tab--) { // More, then the user centre
			ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
			ProgressBar pb = (ProgressBar) fragmentView(c.get(), tab).findViewById(R.id.pb_icon_download);
			fragmentView(c.get(), tab).findViewById(R.id.rl_more_download_icons).performClick();
			// the first failure shows; the other two come after the screen has closed
			long end = System.currentTimeMillis() + 10000;
			// Runs the main looper one task at a time until the bar moves or 10 seconds pass,
			// sleeping when no task is queued.
			while (pb.getProgress() == 0 && System.currentTimeMillis() < end) {
				if (looper.isIdle()) {
					Thread.sleep(10);
				} else {
					looper.runOneTask();
				}
			}
			// 33 means the first of the three failures reached the bar while the screen was open.
			assertEquals(33, pb.getProgress());
			// The screen is destroyed, then the other two failures get half a second to arrive and
			// the looper runs them; the test passes if none of them throws.
			c.pause().stop().destroy();
			Thread.sleep(500);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void versionCheckAtStartAndFromMore() throws Exception {
		// Sets the version record the cloud reports, so the app has an update to offer.
		cloud.setVersion(3, "1.2", "Faster sync.");
		MainActivity main = login();
		// The start-up dialog is found by its title text, which carries the version name 1.2.
		waitUntil("start-up dialog", () -> dialog("发现新版本 1.2") != null);
		assertEquals("Faster sync.", shadowOf(dialog("发现新版本 1.2")).getMessage().toString());
		// the stand-in's file is no package signed as this app: downloaded, then not offered
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// From the start-up dialog the file is downloaded by the app, refused with update_error,
		// and no install screen is started.
		dialog("发现新版本 1.2").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("refused", () -> main.getString(R.string.update_error).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(main).getNextStartedActivity());
		fragmentView(main, 2).findViewById(R.id.rl_more_update_version).performClick();
		// More's dialog uses the found_new_version string as its title.
		final String title = main.getString(R.string.found_new_version);
		waitUntil("More's dialog", () -> dialog(title) != null);
		dialog(title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the click's work so the request is queued before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(UrlUtil.URL_HOME.replace("api.php/", "Public/AppVersion/")
				+ cloud.snapshot().getJSONObject("version").getString("apk"),
				shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
	}

	@Test
	public void infosListsAndDetailPage() throws Exception {
		InfosAct act = Robolectric.buildActivity(InfosAct.class).setup().get();
		List<Fragment> pages = act.getSupportFragmentManager().getFragments();
		// Both pages use the same list id, so they are told apart by fragment order: news first,
		// products second.
		final ListView news = (ListView) pages.get(0).getView().findViewById(R.id.lv_fragment_news);
		final ListView products = (ListView) pages.get(1).getView().findViewById(R.id.lv_fragment_news);
		waitUntil("lists", () -> news.getAdapter().getCount() == 2 && products.getAdapter().getCount() == 2);
		assertEquals("Timers on every output", rowText(news, 0, R.id.tv_item_news_title));
		assertEquals("IO-2 relay box", rowText(products, 1, R.id.tv_item_info_device_name));
		// Clicking product row 1 starts the detail screen, whose WebView loads that product's
		// page.
		products.performItemClick(null, 1, 1);
		Intent detail = shadowOf(act).getNextStartedActivity();
		NewsProductDetailInfoAct page = Robolectric.buildActivity(NewsProductDetailInfoAct.class, detail)
				.setup().get();
		assertEquals("http://127.0.0.1/Public/Product/2.html",
				shadowOf((WebView) page.findViewById(R.id.wv_about_us)).getLastLoadedUrl());
	}

	@Test
	public void deviceMenuActivatesBySerialAndDeletes() throws Exception {
		// A second box on the LAN, beside the seed's IO Box 1.
		BoxStandIn box = startBox("IO Box 2", BOX2);
		try {
			MainActivity main = login();
			ListView lv = (ListView) fragmentView(main, 0).findViewById(R.id.lv_device);
			// Both rows must be listed and IO Box 2 in state 1 before its menu is used.
			waitUntil("both boxes", () -> row(lv, BOX1) >= 0 && row(lv, BOX2) >= 0
					&& device(lv, BOX2).getState() == 1);
			// ly5: the local box's menu activates it with the serial derived from its MAC
			lv.getAdapter().getView(row(lv, BOX2), null, lv).findViewById(R.id.drag_handle).performClick();
			popup().findViewById(R.id.ly5_dev).performClick();
			// the server stores the activation before the app reads its answer and shows the toast
			waitUntil("activated", () -> account(cloud, "demo").getJSONArray("devices").toString().contains("ACCF23001123")
					&& main.getString(R.string.jihuochenggong).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("demo", boxOwner("ACCF23001123"));
			// ly6: a long press offers delete, which unbinds the box on the server and drops its row
			int r = row(lv, BOX1);
			// The long-press listener is called directly, with the row's view and r passed as both
			// position and id.
			lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(r, null, lv), r, r);
			popup().findViewById(R.id.ly6_dev).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete_dialog_ok).performClick();
			waitUntil("deleted", () -> row(lv, BOX1) < 0);
			assertFalse(account(cloud, "demo").getJSONArray("devices").toString().contains("ACCF23001122"));
			// The owner becomes JSON null, which boxOwnerObject returns raw so it is not confused
			// with the text "null".
			assertEquals(JSONObject.NULL, boxOwnerObject("ACCF23001122"));
		} finally {
			box.stop();
		}
	}

	@Test
	public void activationWithTheServerDownShowsTheFailure() throws Exception {
		MainActivity main = login();
		ListView lv = (ListView) fragmentView(main, 0).findViewById(R.id.lv_device);
		waitUntil("box listed", () -> row(lv, BOX1) >= 0);
		// Nothing listens on port 9, so the activation request fails and the failed toast must
		// appear.
		UrlUtil.URL_HOME = "http://127.0.0.1:9/api.php/"; // the server no longer answers
		lv.getAdapter().getView(row(lv, BOX1), null, lv).findViewById(R.id.drag_handle).performClick();
		popup().findViewById(R.id.ly5_dev).performClick();
		waitUntil("the failure", () -> main.getString(R.string.failed).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void scanActivatesAndAddsToList() throws Exception {
		MainActivity main = login();
		ListView lv = (ListView) fragmentView(main, 0).findViewById(R.id.lv_device);
		// The add button's popup offers activation, which starts the scanner for a result.
		fragmentView(main, 0).findViewById(R.id.imAdd).performClick();
		popup().findViewById(R.id.active_dev).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
		// The scanner starts ActiveAct, where the MAC and its serial are typed by hand.
		ActiveAct act = Robolectric.buildActivity(ActiveAct.class, shadowOf(capture).getNextStartedActivity())
				.setup().get();
		((EditText) act.findViewById(R.id.et_active_dev_mac)).setText(BOX2);
		((EditText) act.findViewById(R.id.et_active_dev_key)).setText(CloudStandIn.serialFor(BOX2));
		act.findViewById(R.id.btn_active_dev_ok).performClick();
		waitUntil("activated", act::isFinishing);
		// CaptureActivity forwarded the result: Android hands ActiveAct's result to the scan's requester
		shadowOf(main).receiveResult(scan.intent, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
		// The activated box appears in the device list under its server name.
		assertEquals("IO Box 2", rowText(lv, row(lv, BOX2), R.id.tv_item_dev_name));
		assertEquals("demo", boxOwner("ACCF23001123"));
	}

	@Test
	public void userCentreSyncsToAndFromServer() throws Exception {
		BoxStandIn box = startBox("IO Box 2", BOX2);
		try {
			MainActivity main = login();
			ListView lv = (ListView) fragmentView(main, 0).findViewById(R.id.lv_device);
			waitUntil("both boxes", () -> row(lv, BOX1) >= 0 && row(lv, BOX2) >= 0);
			// Uploads the local list, so IO Box 2, known only from the LAN, reaches the account.
			fragmentView(main, 1).findViewById(R.id.rl_user_center_syn_to_server).performClick();
			waitUntil("uploaded", () -> account(cloud, "demo").getJSONArray("devices").toString().contains("IO Box 2"));
			// another phone adds a box to the account; syncing from the server lists it here
			Map<String, String> p = new HashMap<String, String>();
			p.put("account", "demo");
			p.put("password", IotApplication.user.getPasd());
			p.put("mac", "ACCF23001124");
			p.put("name", "Cellar");
			NetTool.doPost(UrlUtil.URL_HOME + "Device/update", p);
			fragmentView(main, 1).findViewById(R.id.rl_user_center_syn_from_server).performClick();
			// The MAC was posted undashed, but row() compares with the list's form, ignoring case.
			waitUntil("synced", () -> row(lv, "AC-CF-23-00-11-24") >= 0);
			assertEquals("Cellar", rowText(lv, row(lv, "AC-CF-23-00-11-24"), R.id.tv_item_dev_name));
		} finally {
			box.stop();
		}
	}

	@Test
	public void syncToServerEndsItsDialogWhenTheServerIsUnreachable() throws Exception {
		// Restarts the cloud with startCloud(true) for this test.
		cloud.stop();
		cloud = StandIns.startCloud(true);
		BoxStandIn box = startBox("IO Box 1", BOX1);
		// The box answers no LAN search, so the app does not find it on the LAN.
		box.setAnswerSearch(false);
		try {
			MainActivity main = login();
			ListView lv = (ListView) fragmentView(main, 0).findViewById(R.id.lv_device);
			// the last answer of the list's checks, so no other answer closes the dialog below
			waitUntil("remote box online", () -> row(lv, BOX1) >= 0 && device(lv, BOX1).getState() == 1);
			// The server becomes unreachable only after the list's checks are done.
			UrlUtil.URL_HOME = "http://127.0.0.1:9/api.php/";
			fragmentView(main, 1).findViewById(R.id.rl_user_center_syn_to_server).performClick();
			// The sync shows a progress dialog that must close even when the upload fails.
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress.isShowing());
			waitUntil("the dialog gone", () -> !progress.isShowing());
		} finally {
			box.stop();
		}
	}

	@Test
	public void modifyNameIconUploadsRemoteBox() throws Exception {
		// Same setup as the test above: cloud restarted with true, and a box that answers no LAN
		// search.
		cloud.stop();
		cloud = StandIns.startCloud(true);
		BoxStandIn box = startBox("IO Box 1", BOX1);
		box.setAnswerSearch(false);
		// Mounted external storage for storing the new icon.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try {
			MainActivity main = login();
			ListView lv = (ListView) fragmentView(main, 0).findViewById(R.id.lv_device);
			waitUntil("remote box online", () -> row(lv, BOX1) >= 0 && device(lv, BOX1).getState() == 1);
			lv.getAdapter().getView(row(lv, BOX1), null, lv).findViewById(R.id.drag_handle).performClick();
			// The menu's first entry opens ModifyNameIconAct for a result.
			popup().findViewById(R.id.ly1_dev).performClick();
			ShadowActivity.IntentForResult modify = shadowOf(main).getNextStartedActivityForResult();
			ModifyNameIconAct act = Robolectric.buildActivity(ModifyNameIconAct.class, modify.intent).setup().get();
			act.findViewById(R.id.rl_modify_name).performClick();
			((EditText) act.findViewById(R.id.et_modify_name)).setText("Garage");
			act.findViewById(R.id.btn_modify_name_confirm).performClick();
			act.findViewById(R.id.rl_take_pho).performClick();
			// A 40 by 30 bitmap in "data" plays the camera's result.
			Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
			shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivity(), Activity.RESULT_OK, photo);
			// A busy dialog shows while the icon is stored; its closing means the file is written.
			Dialog busy = ShadowDialog.getLatestDialog();
			waitUntil("icon stored", () -> !busy.isShowing());
			act.findViewById(R.id.btn_modify_confirm).performClick();
			waitUntil("uploaded", act::isFinishing);
			JSONObject dev = account(cloud, "demo").getJSONArray("devices").getJSONObject(0);
			assertEquals("Garage", dev.getString("name"));
			// The image the server serves must match, byte for byte, the file the app stored as
			// the MAC plus ".jpg".
			byte[] served = NetTool.getImageByteArray(dev.getString("img"));
			assertArrayEquals(Files.readAllBytes(act.getFileStreamPath(BOX1 + ".jpg").toPath()), served);
			assertEquals(act.getString(R.string.modify_succ), ShadowToast.getTextOfLatestToast());
			// back on the list, the new name goes to the box through the relay
			shadowOf(main).receiveResult(modify.intent, Activity.RESULT_OK, shadowOf(act).getResultIntent());
			waitUntil("the new name in the list and in the box", () -> "Garage".equals(rowText(lv, row(lv, BOX1),
					R.id.tv_item_dev_name)) && "Garage".equals(box.state().getName()));
		} finally {
			box.stop();
		}
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void activeActGivesEachActivationErrorItsMessage() throws Exception {
		// No login here; the user is set as LoginActivity sets it before the server answers.
		IotApplication.user = typedUser("demo", "demo123");
		ActiveAct act = Robolectric.buildActivity(ActiveAct.class).setup().get();
		// Each case expects its own toast: unknown MAC, disabled box, wrong serial, box owned by
		// another account (the server's text shown as is), and then a wrong password.
		assertEquals(act.getString(R.string.nodeviceInDB), activate(act, "AC-CF-23-00-99-99", null));
		assertEquals(act.getString(R.string.deviceDisable), activate(act, "AC-CF-23-00-00-04", null));
		assertEquals(act.getString(R.string.snWrong), activate(act, BOX2, "0123456789abcdef"));
		assertEquals("This device is already activated by other", activate(act, "AC-CF-23-00-00-03", null));
		IotApplication.user = typedUser("demo", "wrong-password");
		assertEquals(act.getString(R.string.activedButNoUser), activate(act, BOX2, null));
		// After the failed activations, IO Box 2's owner is still JSON null.
		assertEquals(JSONObject.NULL, boxOwnerObject("ACCF23001123"));
	}

	@Test
	public void deviceMenuShowsWhoActivatedTheBox() throws Exception {
		// A box with the MAC of the seed box owned by "other".
		BoxStandIn box = startBox("Workshop", "AC-CF-23-00-00-03");
		try {
			MainActivity main = login();
			ListView lv = (ListView) fragmentView(main, 0).findViewById(R.id.lv_device);
			waitUntil("box listed", () -> row(lv, "AC-CF-23-00-00-03") >= 0);
			lv.getAdapter().getView(row(lv, "AC-CF-23-00-00-03"), null, lv).findViewById(R.id.drag_handle)
					.performClick();
			// Cleared so the count below sees only the toast of this click.
			ShadowToast.reset();
			popup().findViewById(R.id.ly5_dev).performClick();
			waitUntil("answer", () -> ShadowToast.shownToastCount() > 0);
			assertEquals("This device is already activated by other", ShadowToast.getTextOfLatestToast());
			// The answer leaves the owner unchanged.
			assertEquals("other", boxOwner("ACCF23000003"));
		} finally {
			box.stop();
		}
	}

	// ------------------------------------------------------------------ helpers

	/** Logs in as demo as a user does: LoginActivity, then MainActivity's auto-login. */
	private MainActivity login() throws Exception {
		// Drives LoginActivity, then waits for MainActivity's login to reach the server.
		MainActivity main = AccountTest.loginThroughScreens("demo", "demo123");
		waitUntil("login", () -> IotApplication.loginSuccess);
		return main;
	}

	private static View fragmentView(MainActivity main, int tab) {
		// Tab 0 is the device list, 1 the user centre and 2 More, as the tests use them.
		return main.getList().get(tab).getView();
	}

	/** Clicks the row and starts the screen it asks for. */
	private static <T extends Activity> T open(Activity from, View parent, int row, Class<T> type) {
		parent.findViewById(row).performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Asserting the target first makes a wrong row fail here rather than inside the build.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The text a list row shows, bound by the list's adapter. */
	private static String rowText(ListView lv, int position, int id) {
		// A null convertView makes the adapter bind a fresh row for this position.
		return text(lv.getAdapter().getView(position, null, lv), id);
	}

	/**
	 * MACs in the list's dashed form; the server's data holds them undashed.
	 */
	private static final String BOX1 = "AC-CF-23-00-11-22";
	private static final String BOX2 = "AC-CF-23-00-11-23";

	private static BoxStandIn startBox(String name, String mac) throws Exception {
		// Each box listens on the default search address with the password "admin".
		BoxStandIn box = new BoxStandIn(BoxStandIn.DEFAULT_ADDRESS, name, mac, "admin");
		box.setVerbose(false);
		return box.start();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The content of the popup the app showed last. */
	private static View popup() {
		// The popup the app showed last, as a device menu or the add menu.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** The showing alert dialog with this title or message, or null. */
	private static AlertDialog dialog(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only AlertDialogs still showing count, matched on title or message; String.valueOf
			// turns a missing title into "null", which matches no text used here.
			if (d instanceof AlertDialog && d.isShowing() && (text.equals(String.valueOf(shadowOf((AlertDialog) d)
					.getTitle())) || text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/** The device list's row of this MAC, or -1. */
	private static int row(ListView lv, String mac) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Matches the MAC ignoring case; -1 if no row has it, so callers check row() before
			// device().
			if (((Device) lv.getAdapter().getItem(i)).getMac().equalsIgnoreCase(mac)) {
				return i;
			}
		}
		return -1;
	}

	private static Device device(ListView lv, String mac) {
		return (Device) lv.getAdapter().getItem(row(lv, mac));
	}

	private Object boxOwnerObject(String mac) throws Exception {
		JSONArray boxes = cloud.snapshot().getJSONArray("boxes");
		for (int i = 0; i < boxes.length(); i++) {
			if (boxes.getJSONObject(i).getString("mac").equals(mac)) {
				// Returns the raw value, so an unowned box gives JSONObject.NULL.
				return boxes.getJSONObject(i).get("owner");
			}
		}
		// A MAC missing from the server's data fails the test rather than returning null.
		throw new AssertionError("no box " + mac);
	}

	private String boxOwner(String mac) throws Exception {
		// JSONObject.NULL becomes the text "null" here.
		return String.valueOf(boxOwnerObject(mac));
	}

	private static void submitFeedback(FeedBackAct act, String msg, String contact) {
		((EditText) act.findViewById(R.id.et_feedback)).setText(msg);
		((EditText) act.findViewById(R.id.et_contact)).setText(contact);
		act.findViewById(R.id.btn_feed_back_submit).performClick();
	}

	/** Downloads the type icons from this page: files written, the bar moving, the done dialog. */
	private static void downloadIcons(MainActivity main, View page) throws Exception {
		for (int type = 1; type <= 3; type++) {
			// Deleting the files first means their nonzero sizes afterwards prove the download
			// wrote them.
			main.getFileStreamPath(type + ".jpg").delete();
		}
		ProgressBar pb = (ProgressBar) page.findViewById(R.id.pb_icon_download);
		page.findViewById(R.id.rl_more_download_icons).performClick();
		final String done = main.getString(R.string.icon_down_complete);
		// Sorted and without duplicates, so the recorded values compare as a list.
		Set<Integer> progress = new TreeSet<Integer>();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 10000;
		// Runs the looper one task at a time while the bar shows, recording the progress after
		// each task, for up to 10 seconds.
		while (pb.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
			if (looper.isIdle()) {
				Thread.sleep(10);
			} else {
				looper.runOneTask();
				progress.add(pb.getProgress());
			}
		}
		// The recorded values must be exactly 0, 33 and 66, one step per icon.
		assertEquals("progress " + progress, Arrays.asList(0, 33, 66), new ArrayList<Integer>(progress));
		for (int type = 1; type <= 3; type++) {
			assertTrue(main.getFileStreamPath(type + ".jpg").length() > 0);
		}
		assertNotNull("done dialog", dialog(done));
		// Dismissed so a later call does not find this dialog still showing.
		dialog(done).dismiss();
	}

	/** The user LoginActivity sets before the server answers: the account and the typed password. */
	private static User typedUser(String account, String password) {
		User user = new User();
		user.setAccount(account);
		// The typed password is set in plain form, as typed.
		user.setPasdNormal(password);
		return user;
	}

	/** Activates on ActiveAct (the MAC's own serial unless one is given); the toast it shows. */
	private static String activate(ActiveAct act, String mac, String serial) throws Exception {
		((EditText) act.findViewById(R.id.et_active_dev_mac)).setText(mac);
		((EditText) act.findViewById(R.id.et_active_dev_key)).setText(serial != null ? serial
				: CloudStandIn.serialFor(mac));
		// Cleared so shownToastCount counts only this click's answer.
		ShadowToast.reset();
		act.findViewById(R.id.btn_active_dev_ok).performClick();
		waitUntil("answer", () -> ShadowToast.shownToastCount() > 0);
		return ShadowToast.getTextOfLatestToast();
	}
}
