package com.valletor.newiot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.valletor.iotcommunication.IOTComm;
import com.valletor.newiot.bean.Clock;
import com.valletor.newiot.bean.Device;
import com.valletor.newiot.dialog.ClockDialog;
import com.valletor.newiot.util.CmdUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.box.BoxFrames;
import stubs.box.BoxStandIn;
import stubs.box.BoxState;

/** The control screen (CtrlDevAct) and the screens it opens, against the box stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {

	private BoxStandIn box;
	private BoxState st;
	private IotApplication app;
	/**
	 * Set only while a control screen is open; tearDown closes it when non-null.
	 */
	private ActivityController<CtrlDevAct> ctrl;

	@Before
	public void setUp() throws Exception {
		app = (IotApplication) RuntimeEnvironment.getApplication();
		app.onResume(); // as MainActivity does
		box = StandIns.startBox();
		st = box.state();
	}

	@After
	public void tearDown() {
		if (ctrl != null) {
			// The screen is ended before the connection layer exits and the box stops, so it drops
			// its connection against a box that is still running.
			close();
		}
		IOTComm.getIOTCommInstance(app).exit();
		if (box != null) {
			box.stop();
		}
	}

	/** StandIns.waitUntil with the main looper's clock kept in step, so delayed posts run. */
	static void await(String what, Callable<Boolean> condition) throws Exception {
		StandIns.waitUntil(what, () -> {
			// Each poll advances the main looper's clock by 20 ms, so handler posts delayed by the
			// screen fire while the condition is being waited for.
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			return condition.call();
		});
	}

	/** Connects as the devices list does on a tap, then opens CtrlDevAct with the list's extras. */
	CtrlDevAct open() throws Exception {
		final Device dev = new Device();
		dev.decode(box.searchFrame());
		final Message[] connected = new Message[1];
		app.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				if (m.what == DeviceFragment.DEVICE_CONNECT) {
					// The message is copied because the looper recycles the original once
					// handleMessage returns, and the wait below reads it later.
					connected[0] = Message.obtain(m);
				}
			}
		});
		app.connectDevice(dev, dev.getPasd(), 3000);
		await("the box's ok", () -> connected[0] != null);
		// An arg1 of 1 is taken as a connect the box accepted, and obj carries the mac that is
		// passed to the screen.
		assertEquals(1, connected[0].arg1);
		Intent i = new Intent(app, CtrlDevAct.class).putExtra("mac", (String) connected[0].obj)
				.putExtra("dev_name", dev.getName()).putExtra("dev_type", dev.getType());
		ctrl = Robolectric.buildActivity(CtrlDevAct.class, i).setup();
		final CtrlDevAct a = ctrl.get();
		// open() returns only after every row of all four lists matches the box, so tests start
		// from a fully drawn screen.
		await("the box's state on the screen", () -> showsBox(a));
		// 300 ms of looper time covers the 200 ms start-up tail, so later commands are not mixed
		// with start-up reads.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // start-up ends 200 ms later
		return a;
	}

	/** Back to the devices list: the screen ends and drops its connection. */
	void close() {
		ctrl.pause().stop().destroy();
		// Cleared so tearDown does not end the same screen a second time.
		ctrl = null;
	}

	/** Row i as the list's adapter draws it (the lists are taller than the screen). */
	static View row(CtrlDevAct a, int list, int i) {
		ListView lv = (ListView) a.findViewById(list);
		// A null convertView makes the adapter build a fresh row, which works even for rows
		// scrolled out of view, and the returned view is wired to the same listeners as a drawn
		// row.
		return lv.getAdapter().getView(i, null, lv);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static int image(View row, int id) {
		// Robolectric records which resource each drawable was loaded from, so icons are compared
		// by resource id.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static int count(CtrlDevAct a, int list) {
		return ((ListView) a.findViewById(list)).getAdapter().getCount();
	}

	static final int OUT = R.id.lv_soutce_out;

	/** A finger on the switch of output row i; returns the row so the same switch is released. */
	static View press(CtrlDevAct a, int i) {
		View r = row(a, OUT, i);
		touch(r, MotionEvent.ACTION_DOWN);
		return r;
	}

	static void touch(View row, int action) {
		row.findViewById(R.id.ib_source_switch)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}

	static void tap(CtrlDevAct a, int i) {
		// Down and up are sent to the same row view, so the switch sees a complete tap.
		touch(press(a, i), MotionEvent.ACTION_UP);
	}

	/** Opens the overflow popup and picks the item, as a finger does. */
	static void menu(CtrlDevAct a, int item) {
		shadowOf(a).clickMenuItem(R.id.action_overflow);
		// The popup's content is searched for its ListView, and each item is matched by menu id
		// rather than by position.
		ListView lv = popupList(shadowOf(a.getApplication()).getLatestPopupWindow().getContentView());
		for (int p = 0; p < lv.getAdapter().getCount(); p++) {
			if (((MenuItem) lv.getAdapter().getItem(p)).getItemId() == item) {
				lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, p);
				return;
			}
		}
		// Reaching the end without a match fails the test, so a missing menu item is not passed
		// over silently.
		throw new AssertionError("no such menu item");
	}

	static String menuTitle(CtrlDevAct a, int item) {
		shadowOf(a).clickMenuItem(R.id.action_overflow);
		ListView lv = popupList(shadowOf(a.getApplication()).getLatestPopupWindow().getContentView());
		for (int p = 0; p < lv.getAdapter().getCount(); p++) {
			MenuItem mi = (MenuItem) lv.getAdapter().getItem(p);
			if (mi.getItemId() == item) {
				return mi.getTitle().toString();
			}
		}
		// A null return means the popup has no item with that id.
		return null;
	}

	static ListView popupList(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		// Depth-first search through nested view groups, returning the first ListView found, or
		// null when the tree has none.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView lv = popupList(((ViewGroup) v).getChildAt(i));
			if (lv != null) {
				return lv;
			}
		}
		return null;
	}

	/** Builds the screen the last click started, from the intent the app sent. */
	static <T extends Activity> T started(Activity from, Class<T> type) {
		// getNextStartedActivity consumes the recorded intent, so each call sees the next screen
		// that was started.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	/** Every row of the four lists shows the box's name, icon and state. */
	boolean showsBox(CtrlDevAct a) {
		// counts()[0..3] are taken as the output, input, PWM and register counts. Any row count
		// that differs returns false at once, so await keeps polling until the lists are rebuilt.
		int[] c = st.counts();
		if (count(a, R.id.lv_soutce_out) != c[0] || count(a, R.id.lv_soutce_in) != c[1]
				|| count(a, R.id.lv_soutce_pmw_rate) != c[2]
				|| count(a, R.id.lv_soutce_register) != c[3]) {
			return false;
		}
		for (int ch = 1; ch <= c[0]; ch++) {
			View r = row(a, R.id.lv_soutce_out, ch - 1);
			if (!text(r, R.id.tv_souce_out_name).equals(st.getSourceName(BoxState.TYPE_OUT, ch))
					|| image(r, R.id.iv_source_out) != IotApplication.devSourceIcon[st
							.getSourceIcon(BoxState.TYPE_OUT, ch)]
					|| image(r, R.id.ib_source_switch) != (st.isOutputOn(ch)
							? R.drawable.icon_power_on : R.drawable.icon_power_off)) {
				return false;
			}
		}
		for (int ch = 1; ch <= c[1]; ch++) {
			View r = row(a, R.id.lv_soutce_in, ch - 1);
			if (!text(r, R.id.tv_souce_in_name).equals(st.getSourceName(BoxState.TYPE_IN, ch))
					|| image(r, R.id.iv_source_in_state) != (st.isInputOn(ch)
							? R.drawable.icon_signal_on : R.drawable.icon_signal_off)) {
				return false;
			}
		}
		for (int ch = 1; ch <= c[2]; ch++) {
			View r = row(a, R.id.lv_soutce_pmw_rate, ch - 1);
			if (!text(r, R.id.tv_souce_pwm_name).equals(st.getSourceName(BoxState.TYPE_PWM, ch))
					|| !text(r, R.id.tv_source_pwm_zkb).equals("" + st.getPwmDuty(ch))
					|| !text(r, R.id.tv_souce_pwm_frequency).equals(st.getPwmFrequency(ch) + "HZ")) {
				return false;
			}
		}
		for (int ch = 1; ch <= c[3]; ch++) {
			View r = row(a, R.id.lv_soutce_register, ch - 1);
			if (!text(r, R.id.tv_souce_reg_name).equals(st.getSourceName(BoxState.TYPE_REG, ch))
					|| !text(r, R.id.tv_souce_reg_value).equals("" + st.getRegister(ch) / 10f)) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void showsCountsNamesStatesPwmAndRegisters() throws Exception {
		// Output channel 2 is named Pump with icon 4, and rows are zero-based, so row 1 of the
		// output list shows it.
		st.setCounts(5, 3, 2, 2, 0);
		st.setSource(BoxState.TYPE_OUT, 2, 4, "Pump");
		st.setSource(BoxState.TYPE_IN, 3, 0, "Door");
		st.setSource(BoxState.TYPE_PWM, 2, 0, "Fan");
		st.setSource(BoxState.TYPE_REG, 1, 0, "Temp");
		st.setOutput(2, true);
		st.setOutput(5, true);
		st.setInput(1, true);
		st.setPwm(1, 40, 500);
		st.setPwm(2, 100, 40000);
		st.setRegister(1, 235);
		st.setRegister(2, -125);
		// open() has already waited for showsBox, so the assertions below only spot-check the
		// extremes and the scaling.
		CtrlDevAct a = open();
		assertEquals(BoxStandIn.DEFAULT_NAME, ((TextView) a.findViewById(R.id.tv_devname)).getText().toString());
		View pwm2 = row(a, R.id.lv_soutce_pmw_rate, 1);
		assertEquals("40000HZ", text(pwm2, R.id.tv_souce_pwm_frequency));
		assertEquals("-12.5", text(row(a, R.id.lv_soutce_register, 1), R.id.tv_souce_reg_value));
		assertEquals("Pump", text(row(a, R.id.lv_soutce_out, 1), R.id.tv_souce_out_name));
	}

	@Test
	public void switchesInToggleAndTouchModeAndTheModeSurvivesReopening() throws Exception {
		final CtrlDevAct a = open();
		tap(a, 0);
		// Each tap toggles the output, and the wait needs both the box and the redrawn row to
		// agree.
		await("output 1 on", () -> st.isOutputOn(1) && showsBox(a));
		tap(a, 0);
		await("output 1 off", () -> !st.isOutputOn(1) && showsBox(a));
		menu(a, R.id.menu_touch_mode);
		// The mode is switched in one screen and checked in a fresh one, so it is proven to
		// persist beyond the activity.
		close();

		CtrlDevAct b = open();
		// In touch mode the menu item's title is the name of the mode it switches back to.
		assertEquals(b.getString(R.string.normal_mode), menuTitle(b, R.id.menu_touch_mode));
		View r = press(b, 2);
		ShadowLooper.idleMainLooper();
		// The switch icon turns on at once on the press, before the box answers.
		assertEquals(R.drawable.icon_power_on, image(r, R.id.ib_source_switch));
		await("output 3 on while held", () -> st.isOutputOn(3));
		st.clearCommandLog();
		// While the switch is held the screen keeps resending, so three or more commands show up
		// after the log is cleared.
		await("the held output sent again", () -> st.commandCodes().size() >= 3);
		// Per the assertion message, code 0x04 is the all-off command, and it must not appear
		// while a finger is down.
		assertFalse("all off while held", st.commandCodes().contains(0x04));
		assertTrue(st.isOutputOn(3));
		touch(r, MotionEvent.ACTION_UP);
		// Releasing the finger redraws the switch as off straight away, and the box follows.
		assertEquals(R.drawable.icon_power_off, image(r, R.id.ib_source_switch));
		await("output 3 off on release", () -> !st.isOutputOn(3));
	}

	@Test
	public void aLockedOutputStaysLockedAfterReopeningAndDoesNotSwitch() throws Exception {
		CtrlDevAct a = open();
		View r = row(a, OUT, 1);
		// Row 1 is output channel 2, and clicking its lock icon closes it.
		r.findViewById(R.id.iv_source_out_lock).performClick();
		assertEquals(R.drawable.lock_close, image(r, R.id.iv_source_out_lock));
		close();

		CtrlDevAct b = open();
		assertEquals(R.drawable.lock_close, image(row(b, OUT, 1), R.id.iv_source_out_lock));
		// Only the row that was locked comes back locked, and its neighbour stays open.
		assertEquals(R.drawable.lock_open, image(row(b, OUT, 0), R.id.iv_source_out_lock));
		st.clearCommandLog();
		tap(b, 1);
		tap(b, 0);
		await("output 1 on", () -> st.isOutputOn(1));
		assertFalse(st.isOutputOn(2));
		// The tap on the locked row sends nothing, so exactly one command (output 1) is logged.
		assertEquals(1, st.commandLog().size());
	}

	@Test
	public void allOnAllOffAndTheStartStateFromTheMenu() throws Exception {
		final CtrlDevAct a = open();
		menu(a, R.id.menu_turn_on);
		await("all on", () -> allOutputs(true) && showsBox(a));
		menu(a, R.id.menu_start_state);
		// Per the later savedOutput checks, 0x7A is the command that stores the current outputs as
		// the box's start state.
		await("saved as start state", () -> st.commandCodes().contains(0x7A));
		menu(a, R.id.menu_turn_off);
		await("all off", () -> allOutputs(false) && showsBox(a));
		// The start state saved while every output was on stays on after the all-off, and channels
		// 1 to 8 are checked.
		for (int ch = 1; ch <= 8; ch++) {
			assertTrue(st.savedOutput(ch));
		}
	}

	@Test
	public void theBoxEndingTheConnectionShowsTheBreakAtOnce() throws Exception {
		final CtrlDevAct a = open();
		box.stop();
		await("the break dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing() && a.getString(R.string.connect_break)
						.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	boolean allOutputs(boolean on) {
		// Returns true only when every output channel from 1 to the box's count is in the given
		// state.
		for (int ch = 1; ch <= st.getOutputCount(); ch++) {
			if (st.isOutputOn(ch) != on) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void sourceControlChecksItsRulesAndKeepsTheSaveChoice() throws Exception {
		final CtrlDevAct a = open();
		menu(a, R.id.menu_source_control);
		SorceCtrlAct sc = started(a, SorceCtrlAct.class);
		// The form opens with the box's current output count of 8 and with the save box ticked.
		assertEquals("8", field(sc, R.id.et_source_ctrl_out_num));
		assertTrue(((CheckBox) sc.findViewById(R.id.cb_source_ctrl_save)).isChecked());
		// Each row holds the out, in, PWM and register counts plus the name of the string resource
		// the refusal toast must show.
		String[][] refused = { { "20", "5", "1", "2", "total_24" }, { "6", "4", "3", "2", "pwm_max_num" },
				{ "6", "", "1", "2", "input_in_num" } };
		for (String[] f : refused) {
			fill(sc, f);
			sc.findViewById(R.id.btn_source_ctrl_ok).performClick();
			assertEquals(sc.getString(sc.getResources().getIdentifier(f[4], "string", sc.getPackageName())),
					ShadowToast.getTextOfLatestToast());
			// A refused form stays open, so the user can correct it.
			assertFalse(sc.isFinishing());
		}
		((CheckBox) sc.findViewById(R.id.cb_source_ctrl_save)).setChecked(false);
		fill(sc, new String[] { "6", "4", "1", "2" });
		sc.findViewById(R.id.btn_source_ctrl_ok).performClick();
		assertTrue(sc.isFinishing());
		await("the new counts on the box and the screen", () -> st.getOutputCount() == 6 && showsBox(a));
		// With save unticked the new counts reach the box but not its saved counts, and no 0x7A is
		// sent.
		assertEquals(8, st.savedCounts()[0]);
		assertFalse(st.commandCodes().contains(0x7A));

		menu(a, R.id.menu_source_control);
		sc = started(a, SorceCtrlAct.class);
		assertEquals("6", field(sc, R.id.et_source_ctrl_out_num));
		CheckBox save = (CheckBox) sc.findViewById(R.id.cb_source_ctrl_save);
		// The unticked save choice is remembered for the next time the form opens.
		assertFalse(save.isChecked());
		save.setChecked(true);
		sc.findViewById(R.id.btn_source_ctrl_ok).performClick();
		await("the counts saved as the start state", () -> st.savedCounts()[0] == 6);
	}

	static String field(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	static void fill(Activity a, String[] f) {
		int[] ids = { R.id.et_source_ctrl_out_num, R.id.et_source_ctrl_in_num, R.id.et_source_ctrl_pwm,
				R.id.et_source_ctrl_reg_num };
		// Only the first four entries are used, so a fifth entry that names a toast is ignored.
		for (int i = 0; i < ids.length; i++) {
			((EditText) a.findViewById(ids[i])).setText(f[i]);
		}
	}

	@Test
	public void longPressRenamesAndSetsPwmFrequencyAndAnIconIsPicked() throws Exception {
		final CtrlDevAct a = open();
		// Output row 1 is channel 2, and PWM row 1 is PWM channel 2.
		rename(a, OUT, 1, "Pump", null);
		rename(a, R.id.lv_soutce_pmw_rate, 1, "Fan", "2000");
		row(a, OUT, 2).findViewById(R.id.iv_source_out).performClick();
		SelectSourceAct pick = started(a, SelectSourceAct.class);
		GridView gv = (GridView) pick.findViewById(R.id.gv_dialog_sel);
		// Grid position 5 is picked, so output 3's icon index becomes 5.
		gv.performItemClick(gv.getAdapter().getView(5, null, gv), 5, 5);
		pick.findViewById(R.id.btn_dialog_selector_source_confim).performClick();
		await("the names, frequency and icon on the box and the screen",
				() -> "Pump".equals(st.getSourceName(BoxState.TYPE_OUT, 2))
						&& "Fan".equals(st.getSourceName(BoxState.TYPE_PWM, 2))
						&& st.getPwmFrequency(2) == 2000 && st.getSourceIcon(BoxState.TYPE_OUT, 3) == 5
						&& showsBox(a));
		// Picking an icon leaves the name of output 3 at the box's default.
		assertEquals("OUT3", st.getSourceName(BoxState.TYPE_OUT, 3));
	}

	/** Long press on a row, then the dialog: a name and, for PWM, a frequency. */
	static void rename(CtrlDevAct a, int list, int i, String name, String frequency) {
		ListView lv = (ListView) a.findViewById(list);
		// The long-click listener is called directly with a freshly built row, which works even
		// when the row is off screen.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(a, list, i), i, i);
		Dialog d = ShadowDialog.getLatestDialog();
		// The frequency field is visible only when a frequency is given, which these tests do only
		// for PWM rows.
		assertEquals(frequency == null ? View.GONE : View.VISIBLE,
				d.findViewById(R.id.ll_modify_source_frequency).getVisibility());
		((EditText) d.findViewById(R.id.et_modify_source_name)).setText(name);
		if (frequency != null) {
			((EditText) d.findViewById(R.id.et_modify_source_frequency)).setText(frequency);
		}
		d.findViewById(R.id.btn_modify_source_ok).performClick();
	}

	@Test
	public void timersAreListedAddedSwitchedAndDeleted() throws Exception {
		long t = LocalDateTime.of(2031, 1, 6, 8, 15).toEpochSecond(ZoneOffset.UTC);
		st.execute(new byte[] { 0, 0x51, (byte) 0x83, (byte) (t >> 24), (byte) (t >> 16), (byte) (t >> 8),
				(byte) t, 2, 2, 0, 0, 0x41 }); // set earlier: output 2 on at weekends
		CtrlDevAct a = open();
		row(a, OUT, 1).findViewById(R.id.iv_btn_source_out_clock).performClick();
		final SourceClockAct sc = started(a, SourceClockAct.class);
		final ListView lv = (ListView) sc.findViewById(R.id.lv_source_clock);
		await("the timer list", () -> lv.getAdapter().getCount() == 1);
		assertEquals("[2031-01-06 08:15, ON, Weekend]", clockRow(lv, 0));

		sc.findViewById(R.id.iv_btn_add).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// The new timer is tomorrow at 07:30, so its time is in the future whatever day the test
		// runs.
		LocalDate day = LocalDate.now().plusDays(1);
		d.findViewById(R.id.tv_start_time_date).performClick();
		ShadowLooper.idleMainLooper();
		DatePickerDialog dp = (DatePickerDialog) sc.getSupportFragmentManager().findFragmentByTag("datepicker");
		// The date picker takes a zero-based month, hence the minus one.
		dp.onDayOfMonthSelected(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		dp.getView().findViewById(R.id.done).performClick();
		d.findViewById(R.id.tv_start_time_time).performClick();
		ShadowLooper.idleMainLooper();
		TimePickerDialog tp = (TimePickerDialog) sc.getSupportFragmentManager().findFragmentByTag("timepicker");
		((RadialPickerLayout) tp.getView().findViewById(R.id.time_picker)).setTime(7, 30);
		tp.getView().findViewById(R.id.done_button).performClick();
		assertEquals("07:30", ((TextView) d.findViewById(R.id.tv_start_time_time)).getText().toString());
		d.findViewById(R.id.control3).performClick(); // weekdays
		d.findViewById(R.id.setWeek1).performClick(); // but not Monday
		d.findViewById(R.id.btControl0).performClick(); // off
		d.findViewById(R.id.btn_clock_ok).performClick();
		await("the new timer listed", () -> lv.getAdapter().getCount() == 2);
		BoxState.Timer added = st.timersOf(2).get(1);
		// The box stores the chosen local wall-clock time as if it were UTC seconds.
		assertEquals(day.atTime(7, 30).toEpochSecond(ZoneOffset.UTC), added.getTime());
		// Weekdays minus Monday is expected as week byte 0x3C, and the row lists Tue to Fri.
		assertEquals(0x3C, added.getWeek());
		assertEquals(BoxState.ACTION_OFF, added.getAction());
		// A new timer is stored enabled and repeating.
		assertTrue(added.isEnabled() && added.isRepeat());
		assertEquals("[" + day + " 07:30, OFF, Tue Wed Thu Fri]", clockRow(lv, 1));

		final View r = lv.getAdapter().getView(1, null, lv);
		// The clock icon on the row toggles the timer's enabled flag, which is checked on both the
		// box and a freshly drawn row.
		r.findViewById(R.id.iv_item_source_clock_clock).performClick();
		await("disabled", () -> !st.timersOf(2).get(1).isEnabled()
				&& image(lv.getAdapter().getView(1, null, lv), R.id.iv_item_source_clock_clock) == R.drawable.icon_clock2_nor);
		r.findViewById(R.id.iv_item_source_clock_clock).performClick();
		await("enabled", () -> st.timersOf(2).get(1).isEnabled()
				&& image(lv.getAdapter().getView(1, null, lv), R.id.iv_item_source_clock_clock) == R.drawable.icon_clock2_sel);
		// Deleting the preset timer at row 0 leaves the new timer, which moves up to row 0.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv_item_source_clock_del).performClick();
		await("deleted", () -> st.timersOf(2).size() == 1 && lv.getAdapter().getCount() == 1);
		assertEquals("[" + day + " 07:30, OFF, Tue Wed Thu Fri]", clockRow(lv, 0));
	}

	static String clockRow(ListView lv, int i) {
		View r = lv.getAdapter().getView(i, null, lv);
		return "[" + text(r, R.id.tv_item_source_clock_time) + ", " + text(r, R.id.tv_item_source_clock_option)
				+ ", " + text(r, R.id.tv_item_source_clock_week) + "]";
	}

	// ---------------------------------------------------------------- rules

	/** The box's reply to a request key, framed as it goes on the wire. */
	byte[] reply(int... key) {
		// Each int is narrowed to a byte, so values above 0x7F wrap to negative bytes.
		byte[] k = new byte[key.length];
		for (int i = 0; i < k.length; i++) {
			k[i] = (byte) key[i];
		}
		return BoxFrames.frame(st.execute(k));
	}

	@Test
	public void repliesDecodeAsTheBoxSendsThem() {
		// A count reply without the infrared count.
		byte[] noInfrared = BoxFrames.frame(new byte[] { 0, (byte) 0xFE, 12, 3, 2, 2 });
		// A count reply that stops before the infrared count decodes that field as -1.
		assertEquals(-1, (int) CmdUtil.decode_FE_F2_Data(noInfrared).get("s_infrared"));

		// Two replies read at once reach the screen one by one.
		final List<byte[]> got = new ArrayList<byte[]>();
		app.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				got.add(m.getData().getByteArray("data"));
			}
		});
		byte[] one = reply(0, 0x0A);
		byte[] two = reply(0, 0x14);
		// The two framed replies are joined end to end into one buffer, as a single socket read
		// could deliver them.
		byte[] both = Arrays.copyOf(one, one.length + two.length);
		System.arraycopy(two, 0, both, one.length, two.length);
		app.tcpDidReceivedData(both, BoxStandIn.DEFAULT_MAC);
		ShadowLooper.idleMainLooper();
		// The receive path splits the buffer and sends one message per frame, in arrival order.
		assertEquals(2, got.size());
		assertArrayEquals(one, got.get(0));
		assertArrayEquals(two, got.get(1));
	}

	@Test
	public void startUpReadsCountsThenNamesThenEachKindOnceAndSkipsEmptyKinds() throws Exception {
		st.setCounts(4, 0, 2, 1, 0);
		st.setSource(BoxState.TYPE_PWM, 1, 0, "Fan");
		CtrlDevAct a = open();
		List<Integer> codes = st.commandCodes();
		// Counts are read first, then names, and after that the per-kind reads may come in any
		// order.
		assertEquals(Arrays.asList(0x7E, 0x63), codes.subList(0, 2));
		assertEquals(new HashSet<Integer>(Arrays.asList(0x0A, 0x24, 0x40)),
				new HashSet<Integer>(codes.subList(2, codes.size())));
		// Five codes in all means each non-empty kind is read once and the empty input kind is not
		// read.
		assertEquals(5, codes.size());
		// With zero inputs, both the input list and its header are hidden.
		assertEquals(View.GONE, a.findViewById(R.id.lv_soutce_in).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.tv_source_in).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.lv_soutce_pmw_rate).getVisibility());
	}

	@Test
	public void channelsAreOneBasedOnTheWire() throws Exception {
		final CtrlDevAct a = open();
		// Row 7 must switch output channel 8, since rows count from 0 and channels from 1.
		tap(a, 7);
		View pwm = row(a, R.id.lv_soutce_pmw_rate, 1);
		pwm.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// The row is measured and laid out at 480 px so the seek bar has a real width for the
		// touch below.
		pwm.layout(0, 0, 480, pwm.getMeasuredHeight());
		SeekBar bar = (SeekBar) pwm.findViewById(R.id.sb_souce_PWM);
		// Touching the last pixel of the bar moves it to its maximum, which gives a duty of 100.
		int x = bar.getWidth() - 1;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
		await("output 8 on and PWM 2 at 100", () -> st.isOutputOn(8) && st.getPwmDuty(2) == 100 && showsBox(a));
		assertFalse(st.isOutputOn(7));
		// PWM row 1 reaches channel 2 only, and channel 1 keeps its duty of 0.
		assertEquals(0, st.getPwmDuty(1));
	}

	@Test
	public void timerFramesCarryModeTimeActionOutputAndWeekBits() throws Exception {
		Intent i = new Intent(app, SourceClockAct.class).putExtra("mac", BoxStandIn.DEFAULT_MAC)
				.putExtra("index", 3);
		// The timer screen is opened directly for index 3, without the control screen or a
		// connection.
		SourceClockAct sc = Robolectric.buildActivity(SourceClockAct.class, i).setup().get();
		ClockDialog d = new ClockDialog(sc, R.style.dialog, sc.getSupportFragmentManager(), 3,
				BoxStandIn.DEFAULT_MAC);
		d.show();
		LocalDateTime at = LocalDateTime.of(2031, 1, 6, 8, 15);
		// The dialog takes a local Date, while the frame is expected to carry the same wall-clock
		// time as UTC seconds.
		Date when = Date.from(at.atZone(ZoneId.systemDefault()).toInstant());
		long t = at.toEpochSecond(ZoneOffset.UTC);
		// Clicks accumulate on one dialog, so the last entry starts from weekend mode and then
		// adds a day and changes the action.
		int[][] picks = { { R.id.control1 }, { R.id.control2 }, { R.id.control3 }, { R.id.control4 },
				{ R.id.control4, R.id.setWeek3, R.id.btControl_ } };
		// Each expected entry gives the mode byte, the week byte and the action byte, and the week
		// bytes pair with the week text in the listing at the end.
		int[][] expect = { { 0x80, 0x00, 2 }, { 0x83, 0x7F, 2 }, { 0x83, 0x3E, 2 }, { 0x83, 0x41, 2 },
				{ 0x83, 0x49, 3 } };
		for (int k = 0; k < picks.length; k++) {
			for (int id : picks[k]) {
				d.findViewById(id).performClick();
			}
			// keyOf strips the framing from the dialog's command, so the comparison is made on the
			// bare key.
			byte[] key = BoxFrames.keyOf(d.getCmd(3, when));
			byte[] want = { 0, 0x51, (byte) expect[k][0], (byte) (t >> 24), (byte) (t >> 16), (byte) (t >> 8),
					(byte) t, (byte) expect[k][2], 3, 0, 0, (byte) expect[k][1] };
			assertArrayEquals(want, key);
			st.execute(key);
		}
		// The box's listing for output 3 is decoded back into clocks, so the encoder and decoder
		// are checked against each other.
		List<Clock> clocks = CmdUtil.decode_d0_data(reply(0, 0x50, 3), sc);
		StringBuilder sb = new StringBuilder();
		for (Clock c : clocks) {
			sb.append(c.getIndex()).append(' ').append(c.getTime()).append(' ').append(c.getOption())
					.append(' ').append(c.getEnable()).append(' ').append(c.getWeek()).append('\n');
		}
		assertEquals("1 2031-01-06 08:15 2 1 Once\n2 2031-01-06 08:15 2 1 Every day\n"
				+ "3 2031-01-06 08:15 2 1 Weekdays\n4 2031-01-06 08:15 2 1 Weekend\n"
				+ "5 2031-01-06 08:15 3 1 Wed Sat Sun\n", sb.toString());
	}

	@Test
	public void lockAndTouchListsKeepTheOtherEntries() throws Exception {
		String other = "AC-CF-23-00-11-2";
		// Another box's mac is already in the touch list, and the toggles below must leave it in
		// place.
		AndroidSharedPreferences.putString("iot_touch_dev", other);
		CtrlDevAct a = open();
		// A mac that is absent from the list shows the item that turns touch mode on.
		assertEquals(a.getString(R.string.touch_mode), menuTitle(a, R.id.menu_touch_mode));
		menu(a, R.id.menu_touch_mode);
		// Turning touch mode on appends this box's mac after a comma.
		assertEquals(other + "," + BoxStandIn.DEFAULT_MAC, AndroidSharedPreferences.getString("iot_touch_dev", ""));
		menu(a, R.id.menu_touch_mode);
		// Turning it off removes only this box's mac.
		assertEquals(other, AndroidSharedPreferences.getString("iot_touch_dev", ""));

		View r2 = row(a, OUT, 2);
		r2.findViewById(R.id.iv_source_out_lock).performClick();
		row(a, OUT, 0).findViewById(R.id.iv_source_out_lock).performClick();
		// Rows 2 and 0 are locked and row 2 is then unlocked, so the stored list for this mac
		// keeps only row index 0.
		r2.findViewById(R.id.iv_source_out_lock).performClick();
		assertEquals("0", AndroidSharedPreferences.getString("lock_" + BoxStandIn.DEFAULT_MAC, ""));
		assertEquals(R.drawable.lock_open, image(row(a, OUT, 2), R.id.iv_source_out_lock));
		assertEquals(R.drawable.lock_close, image(row(a, OUT, 0), R.id.iv_source_out_lock));
	}
}
