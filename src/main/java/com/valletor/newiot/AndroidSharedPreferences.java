package com.valletor.newiot;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, all in one preferences file. IotApplication.onCreate calls init before any
 * screen reads or writes.
 */
public class AndroidSharedPreferences {
	/** Name of the preferences file. */
	public static final String PREFS_NAME = "newiot_prefs";

	private static SharedPreferences sp;

	public static void init(Context context) {
		sp = context.getApplicationContext().getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
	}

	public static String getString(String key, String defValue) {
		return sp.getString(key, defValue);
	}

	public static void putString(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return sp.getBoolean(key, defValue);
	}

	public static void putBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}
}
