/*
 * STAND-IN for the push service's client library (PushManager). The app is built and run here
 * without the vendor's push SDK and without its push server. This class keeps the calls the app
 * makes (start, notification builder, tags) in memory and sends nothing anywhere; no message is
 * ever pushed back, so the app's push receiver is never called.
 */
package com.baidu.android.pushservice;

import android.content.Context;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushManager {

	private static boolean started = false;
	private static int loginType;
	private static String apiKey;
	private static final Set<String> tags = new LinkedHashSet<String>();
	private static final Map<Integer, CustomPushNotificationBuilder> builders =
			new HashMap<Integer, CustomPushNotificationBuilder>();

	/**
	 * Remembers that the push work was started, with the login type and the api key read from
	 * the manifest meta-data.
	 */
	public static synchronized void startWork(Context context, int loginValue, String key) {
		started = true;
		loginType = loginValue;
		apiKey = key;
	}

	/**
	 * Keeps the builder under its id.
	 */
	public static synchronized void setNotificationBuilder(Context context, int id,
			CustomPushNotificationBuilder builder) {
		builders.put(id, builder);
	}

	/**
	 * Adds the tags (the app uses the account name) to the kept set.
	 */
	public static synchronized void setTags(Context context, List<String> tagList) {
		if (tagList != null) {
			tags.addAll(tagList);
		}
	}

	/**
	 * Removes the tags from the kept set.
	 */
	public static synchronized void delTags(Context context, List<String> tagList) {
		if (tagList != null) {
			tags.removeAll(tagList);
		}
	}
}
