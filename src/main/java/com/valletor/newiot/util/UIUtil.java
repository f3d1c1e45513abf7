package com.valletor.newiot.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.valletor.newiot.bean.Device;

/**
 * UI helpers: toasts, the soft keyboard, list heights inside scroll views, the device web page.
 */
public class UIUtil {

	public static void toastShow(Context context, int resId) {
		show(context, context.getString(resId), Toast.LENGTH_SHORT);
	}

	public static void toastShow(Context context, String text) {
		show(context, text, Toast.LENGTH_SHORT);
	}

	public static void toastShowLong(Context context, int resId) {
		show(context, context.getString(resId), Toast.LENGTH_LONG);
	}

	/** Toasts are shown on the main thread, whichever thread asks. */
	private static void show(final Context context, final String text, final int duration) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, duration).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, text, duration).show();
				}
			});
		}
	}

	/** Hides the soft keyboard of the view that has the focus. */
	public static void hideInputMethodWindow(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus == null) {
			focus = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	/**
	 * Sets the height of a list that sits inside a ScrollView to the sum of its rows and dividers,
	 * so that every row shows.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		int totalHeight = 0;
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED));
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		int dividers = adapter.getCount() > 0 ? listView.getDividerHeight()
				* (adapter.getCount() - 1) : 0;
		params.height = totalHeight + dividers + listView.getPaddingTop()
				+ listView.getPaddingBottom();
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/** Opens the device's own web page (http://its-ip/) in a browser. */
	public static void openUrl(Context context, Device device) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + device.getIp().trim()
				+ "/"));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
