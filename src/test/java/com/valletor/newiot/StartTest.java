/*
 * Walks the first-run path under Robolectric: GuideAct's four pages and its begin button lead to
 * LoginActivity, a login with the demo account leads to MainActivity, and each of the three tab
 * buttons then selects its page and fragment. The cloud started for that path is stopped after the
 * test. A separate test only feeds a drag to ScrollVewTestAct's first content view.
 */
package com.valletor.newiot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valletor.newiot.uiwidget.TabViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.cloud.CloudStandIn;

/** The start job: guide pages on the first run, begin, log in, the three tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Set only by the login test and null otherwise, hence the check in stop.
	 */
	private CloudStandIn cloud;

	@After
	public void stop() {
		if (cloud != null) {
			cloud.stop();
		}
	}

	@Test
	public void theScrollTestScreenTakesADrag() {
		ScrollVewTestAct act = Robolectric.buildActivity(ScrollVewTestAct.class).setup().get();
		// The first child of the content frame is the screen's root view; the test passes if the
		// drag throws nothing.
		View sv = ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
		// Down at y 10, a move to y 60, then up: a 50-pixel drag downward over 20 ms.
		sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		sv.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 60, 0));
		sv.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 60, 0));
	}

	@Test
	public void firstRunShowsGuideThenLoginThenTheThreeTabs() throws Exception {
		// false: no relay on 8900, only the HTTP API the login uses.
		cloud = StandIns.startCloud(false);
		GuideAct guide = Robolectric.buildActivity(GuideAct.class).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.vp_guide);
		assertEquals(4, pager.getAdapter().getCount());
		// Begin is pressed on the last page, index 3.
		pager.setCurrentItem(3);
		ShadowLooper.idleMainLooper();
		guide.findViewById(R.id.btn_begin).performClick();
		Intent toLogin = shadowOf(guide).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		((EditText) login.findViewById(R.id.username)).setText("demo");
		((EditText) login.findViewById(R.id.password)).setText("demo123");
		login.findViewById(R.id.btn_login).performClick();
		Intent toMain = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		// Waits for the login that setup starts to set the static flag.
		StandIns.waitUntil("auto-login", () -> IotApplication.loginSuccess);
		TabViewPager tabs = (TabViewPager) main.findViewById(R.id.tab_viewpager);
		int[] tabButtons = { R.id.rl_btn_tab_dev, R.id.rl_btn_tab_user_center, R.id.rl_btn_tab_more };
		Class<?>[] pages = { DeviceFragment.class, UserCenterFragment.class, MoreFragment.class };
		for (int i = 0; i < 3; i++) {
			main.findViewById(tabButtons[i]).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(i, tabs.getCurrentItem());
			// Tab i holds the fragment at index i of MainActivity's list, and that fragment's view
			// has been created.
			assertTrue(pages[i].isInstance(main.getList().get(i)));
			assertNotNull(main.getList().get(i).getView());
		}
	}
}
