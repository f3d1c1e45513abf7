package com.valletor.newiot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valletor.iotcommunication.search.IotSearch;
import com.valletor.newiot.bean.Device;
import com.valletor.newiot.net.UrlUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import stubs.box.BoxStandIn;
import stubs.cloud.CloudStandIn;

/**
 * The README's start: runs the app from GuideAct inside Robolectric against the cloud stand-in
 * (127.0.0.1, HTTP on 80, relay on 8900) and two box stand-ins, as a user would, and prints what
 * each screen shows: IO Box 1 (127.0.0.2) on the LAN, and IO Box 2 (127.0.0.3), which answers no
 * LAN search and is reached through the relay. Not part of the test run (its name ends in neither Test nor
 * Tests): mvn -B test -Dtest=AppTour -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppTour {

	@Test
	public void tour() throws Exception {
		System.setProperty("cloud.quiet", "true");
		// the seed data, where the demo account also owns IO Box 2 (127.0.0.3), a box away from
		// this LAN: the app reaches it through the relay
		JSONObject data = new JSONObject(new String(
				Files.readAllBytes(Paths.get(CloudStandIn.DEFAULT_DATA)), StandardCharsets.UTF_8));
		data.getJSONArray("boxes").getJSONObject(1).put("owner", "demo");
		data.getJSONArray("accounts").getJSONObject(0).getJSONArray("devices").put(
				new JSONObject().put("mac", "ACCF23001123").put("name", "IO Box 2").put("pass", "admin"));
		CloudStandIn cloud = CloudStandIn.fromJson(data.toString());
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
		BoxStandIn remote = new BoxStandIn("127.0.0.3", "IO Box 2", "AC-CF-23-00-11-23", "admin");
		remote.setVerbose(false);
		remote.setAnswerSearch(false);
		remote.state().setRegister(1, 215);
		remote.start();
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
			final String online = main.getString(R.string.state_online);
			StandIns.waitUntil("the box on the LAN and the one through the relay online", () -> {
				int n = 0;
				for (int i = 0; i < list.getCount(); i++) {
					View row = list.getAdapter().getView(i, null, list);
					n += online.equals(((TextView) row.findViewById(R.id.tv_item_dev_state)).getText()) ? 1 : 0;
				}
				return n == 2;
			});
			show("Devices tab", devices.getView());

			for (int i = 0; i < list.getCount(); i++) {
				if (remote.getMac().equals(((Device) list.getAdapter().getItem(i)).getMac())) {
					list.performItemClick(null, i, 0);
				}
			}
			StandIns.waitUntil("CtrlDevAct", () -> shadowOf(main).peekNextStartedActivity() != null);
			ActivityController<CtrlDevAct> ctrl = Robolectric.buildActivity(CtrlDevAct.class,
					shadowOf(main).getNextStartedActivity()).setup();
			final CtrlDevAct screen = ctrl.get();
			StandIns.waitUntil("its lists, read through the relay", () -> {
				ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); // it reads a list 200 ms after the last
				return "OUT1".equals(text(screen, R.id.lv_soutce_out, R.id.tv_souce_out_name))
						&& "1000HZ".equals(text(screen, R.id.lv_soutce_pmw_rate, R.id.tv_souce_pwm_frequency))
						&& "21.5".equals(text(screen, R.id.lv_soutce_register, R.id.tv_souce_reg_value));
			});
			show("IO Box 2, away from the LAN, through the relay", ctrl.get().getWindow().getDecorView());
			ctrl.pause().stop().destroy();
			main.findViewById(R.id.rl_btn_tab_user_center).performClick();
			show("User centre tab", main.getList().get(1).getView());
			main.findViewById(R.id.rl_btn_tab_more).performClick();
			show("More tab", main.getList().get(2).getView());
			main.findViewById(R.id.rl_btn_tab_dev).performClick();
		} finally {
			box.stop();
			remote.stop();
			cloud.stop();
		}
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** The text of a view in the first row of a list, or null. */
	private static String text(Activity screen, int list, int id) {
		ListView lv = (ListView) screen.findViewById(list);
		return lv.getCount() == 0 ? null
				: ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(id)).getText().toString();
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
