package com.valletor.newiot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.valletor.iotcommunication.search.IotSearch;
import com.valletor.newiot.net.UrlUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.box.BoxStandIn;
import stubs.cloud.CloudStandIn;

/**
 * The README's start: runs the app from GuideAct inside Robolectric against the cloud stand-in
 * (127.0.0.1, HTTP on 80, relay on 8900) and the box stand-in (127.0.0.2), as a user would, and
 * prints what each screen shows. Not part of the test run (its name ends in neither Test nor
 * Tests): mvn -B test -Dtest=AppTour -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppTour {

	@Test
	public void tour() throws Exception {
		System.setProperty("cloud.quiet", "true");
		CloudStandIn cloud = new CloudStandIn();
		cloud.start("127.0.0.1", 80, 8900);
		// the server setting, as ChangeServerActivity stores it
		AndroidSharedPreferences.putString("server_home", "127.0.0.1");
		UrlUtil.REMOTE_IP = "127.0.0.1";
		UrlUtil.URL_HOME = "http://127.0.0.1/api.php/";
		UrlUtil.URL_IMG_PREFFIX = "http://127.0.0.1/Public/Device/";
		IotSearch.SEARCH_ADDRESS = BoxStandIn.DEFAULT_ADDRESS;
		BoxStandIn box = new BoxStandIn();
		box.setVerbose(false);
		box.start();
		try {
			GuideAct guide = Robolectric.buildActivity(GuideAct.class).setup().get();
			ViewPager pager = (ViewPager) guide.findViewById(R.id.vp_guide);
			for (int i = 0; i < pager.getAdapter().getCount(); i++) {
				pager.setCurrentItem(i);
				ShadowLooper.idleMainLooper();
			}
			show("Guide, " + pager.getAdapter().getCount() + " pages; the last ones", pager);
			guide.findViewById(R.id.btn_begin).performClick();

			LoginActivity login = start(LoginActivity.class, shadowOf(guide).getNextStartedActivity());
			((EditText) login.findViewById(R.id.username)).setText("demo");
			((EditText) login.findViewById(R.id.password)).setText("demo123");
			show("Login", login.getWindow().getDecorView());
			login.findViewById(R.id.btn_login).performClick();

			MainActivity main = start(MainActivity.class, shadowOf(login).getNextStartedActivity());
			StandIns.waitUntil("login on the cloud", () -> IotApplication.loginSuccess);
			System.out.println("Logged in on the cloud as " + IotApplication.user.getAccount());
			final DeviceFragment devices = (DeviceFragment) main.getList().get(0);
			devices.refresh();
			final AbsListView list = (AbsListView) devices.getView().findViewById(R.id.lv_device);
			StandIns.waitUntil("the box in the list", () -> list.getCount() > 0);
			Thread.sleep(1500);
			ShadowLooper.idleMainLooper();
			show("Devices tab", devices.getView());
			main.findViewById(R.id.rl_btn_tab_user_center).performClick();
			show("User centre tab", main.getList().get(1).getView());
			main.findViewById(R.id.rl_btn_tab_more).performClick();
			show("More tab", main.getList().get(2).getView());
			main.findViewById(R.id.rl_btn_tab_dev).performClick();
		} finally {
			box.stop();
			cloud.stop();
		}
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Prints the texts a screen shows, list rows included, one line a view. */
	static void show(String title, View root) {
		System.out.println("==== " + title);
		print(root, "  ");
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0) {
				System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
			}
		}
		if (view instanceof AbsListView) {
			AbsListView list = (AbsListView) view;
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println(indent + "row " + (i + 1) + ":");
				print(list.getAdapter().getView(i, null, list), indent + "  ");
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}
}
