package com.valletor.newiot;

import com.valletor.iotcommunication.search.IotSearch;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import stubs.box.BoxStandIn;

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
}
