package com.valletor.newiot.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Push-service helpers: whether this install is bound to the push service, and the manifest
 * meta-data (e.g. api_key) it logs in with.
 */
public class Utils {
	/** Default-preferences key of the push bind flag. */
	public static final String KEY_BIND_FLAG = "bind_flag";

	/** True once the push service has confirmed the bind. */
	public static boolean hasBind(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(KEY_BIND_FLAG, false);
	}

	/**
	 * The value of the application's &lt;meta-data android:name="metaKey"&gt; in the manifest, as
	 * text; null when it is absent.
	 */
	public static String getMetaValue(Context context, String metaKey) {
		if (context == null || metaKey == null) {
			return null;
		}
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			if (metaData == null) {
				return null;
			}
			Object value = metaData.get(metaKey);
			return value == null ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
