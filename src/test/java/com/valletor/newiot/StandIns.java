package com.valletor.newiot;

import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;

import com.valletor.iotcommunication.search.IotSearch;
import com.valletor.newiot.net.UrlUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import stubs.box.BoxStandIn;
import stubs.cloud.CloudStandIn;

/** Starts the stand-ins for a test and waits for the app, running its main looper meanwhile. */
public final class StandIns {

	private StandIns() {
	}

	/** One box on 127.0.0.2 with the defaults; the app's search goes to it. */
	public static BoxStandIn startBox() throws Exception {
		IotSearch.SEARCH_ADDRESS = BoxStandIn.DEFAULT_ADDRESS;
		BoxStandIn box = new BoxStandIn();
		box.setVerbose(false);
		return box.start();
	}

	/**
	 * The cloud on 127.0.0.1 with the seed data, HTTP on a free port; the relay on 8900 (the
	 * port the app gives remote boxes) when withRelay, else on a free port. The app's server
	 * setting points at it.
	 */
	public static CloudStandIn startCloud(boolean withRelay) throws Exception {
		System.setProperty("cloud.quiet", "true");
		CloudStandIn cloud = new CloudStandIn();
		cloud.start("127.0.0.1", 0, withRelay ? 8900 : 0);
		UrlUtil.REMOTE_IP = "127.0.0.1";
		UrlUtil.URL_HOME = "http://127.0.0.1:" + cloud.getHttpPort() + "/api.php/";
		UrlUtil.URL_IMG_PREFFIX = "http://127.0.0.1:" + cloud.getHttpPort() + "/Public/Device/";
		return cloud;
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** The view with this id in the topmost window that shows it (popups and dialogs included). */
	public static View shown(int id) {
		WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
		String[] names = wm.getViewRootNames();
		for (int i = names.length - 1; i >= 0; i--) {
			View v = wm.getRootView(names[i]).findViewById(id);
			if (v != null && v.isShown()) {
				return v;
			}
		}
		throw new AssertionError("not shown: " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
	}

	/** Types into the shown field with this id. */
	public static void type(int id, String text) {
		((EditText) shown(id)).setText(text);
	}

	/** Waits for the app's LAN searches to end, so none answers into the next test's app. */
	public static void awaitSearches() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof IotSearch) {
				t.join();
			}
		}
	}
}
