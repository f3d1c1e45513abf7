/*
 * STAND-IN for the push service's custom notification builder. The app is built and run here
 * without the vendor's push SDK. It holds the layout, view ids, flags and icons the app gives it
 * for push notifications; since the stand-in PushManager never receives a push, nothing is ever
 * built or shown from it.
 */
package com.baidu.android.pushservice;

public class CustomPushNotificationBuilder {

	private final int layoutId;
	private final int iconId;
	private final int titleId;
	private final int textId;
	private int notificationFlags;
	private int notificationDefaults;
	private int statusbarIcon;
	private int layoutDrawable;

	/**
	 * The notification layout and, inside it, the ids of its icon, title and text views. MainActivity
	 * looks them up by name, so each may be 0 when the resource is absent.
	 */
	public CustomPushNotificationBuilder(int layoutId, int iconId, int titleId, int textId) {
		this.layoutId = layoutId;
		this.iconId = iconId;
		this.titleId = titleId;
		this.textId = textId;
	}

	public void setNotificationFlags(int flags) {
		this.notificationFlags = flags;
	}

	public void setNotificationDefaults(int defaults) {
		this.notificationDefaults = defaults;
	}

	public void setStatusbarIcon(int icon) {
		this.statusbarIcon = icon;
	}

	public void setLayoutDrawable(int drawable) {
		this.layoutDrawable = drawable;
	}
}
