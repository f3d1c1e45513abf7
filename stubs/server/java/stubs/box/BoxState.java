/*
 * Part of the I/O box stand-in (see BoxStandIn): the box's state, kept in memory, and the command
 * interpreter that changes it and computes every reply from it. Plain Java, no Android classes.
 */
package stubs.box;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * State of one I/O box and its TCP command set. Channels are 1-based on the wire and in every
 * accessor here. Source types on the wire: 0 output, 1 input, 2 PWM, 3 register, 4 infrared.
 *
 * <p>Commands (request key = 00, cmd, params; reply key = 00, cmd | 0x80, params):
 * <pre>
 * 7E            read counts         FE out in pwm reg ir
 * 63            read source names   E3 per source (out.., in.., pwm.., reg.., ir..):
 *                                      icon, flags (= type), name 12 bytes UTF-8 NUL padded
 * 0A            read outputs        8A bit bytes, MSB first: bit 7 of byte 0 = output 1
 * 14            read inputs         94 bit bytes, same order
 * 24            read PWM            A4 per channel: duty, frequency hi, frequency lo
 * 40            read registers      C0 per register: value hi, lo (signed, tenths)
 * 01 ch         output off          81 ch 00
 * 02 ch         output on           82 ch 01
 * 03 ch         output toggle       83 ch new-state
 * 04            all outputs off     84 00
 * 05            all outputs on      85 01
 * 22 ch duty    PWM duty (0..100)   A2 ch duty
 * 32 ch fh fl   PWM frequency       B2 ch fh fl
 * 60 type ch icon 00 name12         E0 type ch icon 00 name12 (as stored)
 * 72 out in pwm reg ir  set counts  F2 out in pwm reg ir (the counts now in force)
 * 7A            save                FA 01  (counts and output states become the start state)
 * 73 old5 00 new5 00  password      F3 01 changed / F3 00 old password wrong
 * 74 name16     set box name        F4 name16
 * 75            read box name       F5 name16
 * 50 ch         read timers         D0 n, n records of 11 bytes:
 *                                      id, mode, time 4 bytes (big-endian box-local seconds),
 *                                      action, ch, 00, 00, week
 * 51 mode t4 action ch 00 00 week   add timer: D1 id, or D1 FF when refused
 * 52 id op      timer 1 on/2 off/3 delete   D2 id op, or D2 id FF for an unknown id
 * 54 t4         set clock (box-local seconds)   D4 t4 (the box clock after setting)
 * </pre>
 * A malformed request or an out-of-range channel gets no reply and changes nothing.
 *
 * <p>Timer mode byte: bit 7 = enabled; low bits 0 = once, 3 = repeat on the week days. Week
 * byte: bit 0 Sunday, bit 1 Monday ... bit 6 Saturday. Actions: 1 off, 2 on, 3 toggle. tick()
 * runs due timers against the box clock (box-local seconds = host UTC seconds + clock offset;
 * the offset starts as the host's raw time-zone offset, which is what 0x54 sets from the app).
 */
public class BoxState {

	public static final int TYPE_OUT = 0;
	public static final int TYPE_IN = 1;
	public static final int TYPE_PWM = 2;
	public static final int TYPE_REG = 3;
	public static final int TYPE_INFRARED = 4;
	private static final int TYPES = 5;

	/** Hardware limits: 24 digital points shared by outputs and inputs, 2 PWM channels. */
	public static final int MAX_OUT_PLUS_IN = 24;
	public static final int MAX_PWM = 2;
	public static final int MAX_REG = 16;
	public static final int MAX_INFRARED = 8;

	public static final int NAME_LEN = 16;
	public static final int SOURCE_NAME_LEN = 12;
	/** Width of each password field of 0x73 (5 characters and a NUL). */
	public static final int PASD_FIELD_LEN = 6;

	public static final int MAX_TIMERS_PER_OUTPUT = 8;
	/** Timer ids stay within 1..127: the app keeps them in a signed byte. */
	public static final int MAX_TIMER_ID = 127;
	public static final int TIMER_ENABLED = 0x80;
	public static final int TIMER_REPEAT = 0x03;
	public static final int ACTION_OFF = 1;
	public static final int ACTION_ON = 2;
	public static final int ACTION_TOGGLE = 3;

	public static final int DEFAULT_PWM_FREQUENCY = 1000;

	/** One named source: its icon number and its 12-byte name field. */
	private static final class Source {
		int icon;
		byte[] name = new byte[SOURCE_NAME_LEN];
	}

	/** One timer as the box keeps it. */
	public static final class Timer {
		private final int id;
		private int mode;
		private final long time;
		private final int action;
		private final int output;
		private final int extra1;
		private final int extra2;
		private final int week;
		/** Box-local minute of the last run, so a timer runs once per minute at most. */
		private long lastRunMinute = Long.MIN_VALUE;

		Timer(int id, int mode, long time, int action, int output, int extra1, int extra2,
				int week) {
			this.id = id;
			this.mode = mode;
			this.time = time;
			this.action = action;
			this.output = output;
			this.extra1 = extra1;
			this.extra2 = extra2;
			this.week = week;
		}

		public int getId() {
			return id;
		}

		/** The mode byte as stored: bit 7 enabled, low bits 0 once / 3 repeat. */
		public int getMode() {
			return mode;
		}

		public boolean isEnabled() {
			return (mode & TIMER_ENABLED) != 0;
		}

		public boolean isRepeat() {
			return (mode & 0x7f) != 0;
		}

		/** Start, in box-local seconds since 1970 (as the app sends it). */
		public long getTime() {
			return time;
		}

		/** 1 off, 2 on, 3 toggle. */
		public int getAction() {
			return action;
		}

		/** The 1-based output it switches. */
		public int getOutput() {
			return output;
		}

		/** Week bits: bit 0 Sunday ... bit 6 Saturday. */
		public int getWeek() {
			return week;
		}

		byte[] record() {
			byte[] r = new byte[11];
			r[0] = (byte) id;
			r[1] = (byte) mode;
			r[2] = (byte) (time >> 24);
			r[3] = (byte) (time >> 16);
			r[4] = (byte) (time >> 8);
			r[5] = (byte) time;
			r[6] = (byte) action;
			r[7] = (byte) output;
			r[8] = (byte) extra1;
			r[9] = (byte) extra2;
			r[10] = (byte) week;
			return r;
		}
	}

	private final byte[] mac;
	private byte[] name = new byte[NAME_LEN];
	private String password;
	private int deviceType = 1;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private final List<Source>[] sources = new List[TYPES];
	private final List<Boolean> outputs = new ArrayList<Boolean>();
	private final List<Boolean> inputs = new ArrayList<Boolean>();
	private final List<Integer> pwmDuty = new ArrayList<Integer>();
	private final List<Integer> pwmFrequency = new ArrayList<Integer>();
	private final List<Integer> registers = new ArrayList<Integer>();

	private int[] savedCounts;
	private boolean[] savedOutputs;

	private final Map<Integer, Timer> timers = new LinkedHashMap<Integer, Timer>();
	/** Box-local seconds minus host UTC seconds. */
	private long clockOffset = TimeZone.getDefault().getRawOffset() / 1000;

	private String wifiSsid;
	private String wifiPassword;

	private final List<byte[]> commandLog = new ArrayList<byte[]>();
	private static final int LOG_MAX = 10000;

	/**
	 * A box with 8 outputs, 4 inputs, 2 PWM channels, 2 registers and no infrared, all off and 0,
	 * PWM at 1000 Hz, sources named OUT1.., IN1.., PWM1.., REG1.. with icon 0; that layout saved
	 * as the start state.
	 */
	public BoxState(byte[] mac6, String name, String password) {
		if (mac6 == null || mac6.length != 6) {
			throw new IllegalArgumentException("a MAC has 6 bytes");
		}
		this.mac = mac6.clone();
		setName(name);
		this.password = password == null ? "" : password;
		for (int t = 0; t < TYPES; t++) {
			sources[t] = new ArrayList<Source>();
		}
		applyCounts(8, 4, 2, 2, 0);
		save();
	}

	// ---------------------------------------------------------------- commands

	/**
	 * Runs one request key (00, cmd, params) and returns the reply key (00, cmd | 0x80, params),
	 * or null when the box does not answer it.
	 */
	public synchronized byte[] execute(byte[] key) {
		if (commandLog.size() >= LOG_MAX) {
			commandLog.remove(0);
		}
		commandLog.add(key.clone());
		if (key.length < 2 || key[0] != 0) {
			return null;
		}
		int cmd = key[1] & 0xff;
		byte[] p = new byte[key.length - 2];
		System.arraycopy(key, 2, p, 0, p.length);
		byte[] r = run(cmd, p);
		if (r == null) {
			return null;
		}
		byte[] reply = new byte[r.length + 2];
		reply[0] = 0;
		reply[1] = (byte) (cmd | 0x80);
		System.arraycopy(r, 0, reply, 2, r.length);
		return reply;
	}

	private byte[] run(int cmd, byte[] p) {
		switch (cmd) {
		case 0x7E:
			return countBytes();
		case 0x63:
			return allSourceNames();
		case 0x0A:
			return bits(outputs);
		case 0x14:
			return bits(inputs);
		case 0x24:
			return allPwm();
		case 0x40:
			return allRegisters();
		case 0x01:
		case 0x02:
		case 0x03:
			return switchOutput(cmd, p);
		case 0x04:
		case 0x05: {
			boolean on = cmd == 0x05;
			for (int i = 0; i < outputs.size(); i++) {
				outputs.set(i, on);
			}
			return new byte[] { (byte) (on ? 1 : 0) };
		}
		case 0x22: {
			if (p.length < 2 || !inRange(p[0], pwmDuty.size())) {
				return null;
			}
			int ch = p[0] & 0xff;
			int duty = Math.min(100, p[1] & 0xff);
			pwmDuty.set(ch - 1, duty);
			return new byte[] { (byte) ch, (byte) duty };
		}
		case 0x32: {
			if (p.length < 3 || !inRange(p[0], pwmFrequency.size())) {
				return null;
			}
			int ch = p[0] & 0xff;
			int freq = ((p[1] & 0xff) << 8) | (p[2] & 0xff);
			pwmFrequency.set(ch - 1, freq);
			return new byte[] { (byte) ch, (byte) (freq >> 8), (byte) freq };
		}
		case 0x60:
			return renameSource(p);
		case 0x72: {
			if (p.length < 4) {
				return null;
			}
			int ir = p.length > 4 ? p[4] & 0xff : sources[TYPE_INFRARED].size();
			setCounts(p[0] & 0xff, p[1] & 0xff, p[2] & 0xff, p[3] & 0xff, ir);
			return countBytes();
		}
		case 0x7A:
			save();
			return new byte[] { 1 };
		case 0x73:
			return changePassword(p);
		case 0x74: {
			byte[] n = new byte[NAME_LEN];
			System.arraycopy(p, 0, n, 0, Math.min(NAME_LEN, p.length));
			name = n;
			return name.clone();
		}
		case 0x75:
			return name.clone();
		case 0x50: {
			if (p.length < 1) {
				return null;
			}
			return timerList(p[0] & 0xff);
		}
		case 0x51:
			return addTimer(p);
		case 0x52:
			return optionTimer(p);
		case 0x54: {
			if (p.length < 4) {
				return null;
			}
			long t = u32(p, 0);
			clockOffset = t - System.currentTimeMillis() / 1000;
			long now = clockSeconds(System.currentTimeMillis());
			return new byte[] { (byte) (now >> 24), (byte) (now >> 16), (byte) (now >> 8),
					(byte) now };
		}
		default:
			return null;
		}
	}

	private static boolean inRange(byte ch, int count) {
		int c = ch & 0xff;
		return c >= 1 && c <= count;
	}

	private static long u32(byte[] p, int off) {
		return ((long) (p[off] & 0xff) << 24) | ((p[off + 1] & 0xff) << 16)
				| ((p[off + 2] & 0xff) << 8) | (p[off + 3] & 0xff);
	}

	private byte[] countBytes() {
		int[] c = counts();
		byte[] b = new byte[c.length];
		for (int i = 0; i < c.length; i++) {
			b[i] = (byte) c[i];
		}
		return b;
	}

	private byte[] allSourceNames() {
		int total = 0;
		for (int t = 0; t < TYPES; t++) {
			total += sources[t].size();
		}
		byte[] b = new byte[total * 14];
		int k = 0;
		for (int t = 0; t < TYPES; t++) {
			for (Source s : sources[t]) {
				b[k] = (byte) s.icon;
				b[k + 1] = (byte) t;
				System.arraycopy(s.name, 0, b, k + 2, SOURCE_NAME_LEN);
				k += 14;
			}
		}
		return b;
	}

	private static byte[] bits(List<Boolean> states) {
		int n = Math.max(1, (states.size() + 7) / 8);
		byte[] b = new byte[n];
		for (int i = 0; i < states.size(); i++) {
			if (states.get(i)) {
				b[i / 8] |= (byte) (0x80 >> (i % 8));
			}
		}
		return b;
	}

	private byte[] allPwm() {
		byte[] b = new byte[pwmDuty.size() * 3];
		for (int i = 0; i < pwmDuty.size(); i++) {
			int f = pwmFrequency.get(i);
			b[i * 3] = (byte) (int) pwmDuty.get(i);
			b[i * 3 + 1] = (byte) (f >> 8);
			b[i * 3 + 2] = (byte) f;
		}
		return b;
	}

	private byte[] allRegisters() {
		byte[] b = new byte[registers.size() * 2];
		for (int i = 0; i < registers.size(); i++) {
			int v = registers.get(i);
			b[i * 2] = (byte) (v >> 8);
			b[i * 2 + 1] = (byte) v;
		}
		return b;
	}

	private byte[] switchOutput(int cmd, byte[] p) {
		if (p.length < 1 || !inRange(p[0], outputs.size())) {
			return null;
		}
		int ch = p[0] & 0xff;
		boolean on;
		if (cmd == 0x01) {
			on = false;
		} else if (cmd == 0x02) {
			on = true;
		} else {
			on = !outputs.get(ch - 1);
		}
		outputs.set(ch - 1, on);
		return new byte[] { (byte) ch, (byte) (on ? 1 : 0) };
	}

	private byte[] renameSource(byte[] p) {
		if (p.length < 4) {
			return null;
		}
		int type = p[0] & 0xff;
		if (type >= TYPES || !inRange(p[1], sources[type].size())) {
			return null;
		}
		int ch = p[1] & 0xff;
		Source s = sources[type].get(ch - 1);
		s.icon = p[2] & 0xff;
		byte[] n = new byte[SOURCE_NAME_LEN];
		if (p.length > 4) {
			System.arraycopy(p, 4, n, 0, Math.min(SOURCE_NAME_LEN, p.length - 4));
		}
		s.name = n;
		byte[] r = new byte[4 + SOURCE_NAME_LEN];
		r[0] = (byte) type;
		r[1] = (byte) ch;
		r[2] = (byte) s.icon;
		r[3] = 0;
		System.arraycopy(s.name, 0, r, 4, SOURCE_NAME_LEN);
		return r;
	}

	private byte[] changePassword(byte[] p) {
		String old = field(p, 0, PASD_FIELD_LEN);
		String neu = field(p, PASD_FIELD_LEN, PASD_FIELD_LEN);
		if (!old.equals(password) || neu.length() == 0) {
			return new byte[] { 0 };
		}
		password = neu;
		return new byte[] { 1 };
	}

	/** UTF-8 text of p[off..off+len), ending at the first NUL. */
	private static String field(byte[] p, int off, int len) {
		int end = Math.min(p.length, off + len);
		int stop = off;
		while (stop < end && p[stop] != 0) {
			stop++;
		}
		if (stop <= off) {
			return "";
		}
		return new String(p, off, stop - off, StandardCharsets.UTF_8);
	}

	private byte[] timerList(int ch) {
		List<Timer> list = timersOf(ch);
		byte[] b = new byte[1 + list.size() * 11];
		b[0] = (byte) list.size();
		int k = 1;
		for (Timer t : list) {
			System.arraycopy(t.record(), 0, b, k, 11);
			k += 11;
		}
		return b;
	}

	private byte[] addTimer(byte[] p) {
		if (p.length < 10) {
			return null;
		}
		int mode = p[0] & 0xff;
		long time = u32(p, 1);
		int action = p[5] & 0xff;
		int ch = p[6] & 0xff;
		int week = p[9] & 0xff;
		int id = freeTimerId();
		boolean ok = ch >= 1 && ch <= outputs.size() && action >= ACTION_OFF
				&& action <= ACTION_TOGGLE && id > 0
				&& timersOf(ch).size() < MAX_TIMERS_PER_OUTPUT;
		if (!ok) {
			return new byte[] { (byte) 0xFF };
		}
		timers.put(id, new Timer(id, mode, time, action, ch, p[7] & 0xff, p[8] & 0xff, week));
		return new byte[] { (byte) id };
	}

	private int freeTimerId() {
		for (int id = 1; id <= MAX_TIMER_ID; id++) {
			if (!timers.containsKey(id)) {
				return id;
			}
		}
		return -1;
	}

	private byte[] optionTimer(byte[] p) {
		if (p.length < 2) {
			return null;
		}
		int id = p[0] & 0xff;
		int op = p[1] & 0xff;
		Timer t = timers.get(id);
		if (t == null) {
			return new byte[] { (byte) id, (byte) 0xFF };
		}
		if (op == 1) {
			t.mode |= TIMER_ENABLED;
		} else if (op == 2) {
			t.mode &= ~TIMER_ENABLED;
		} else {
			timers.remove(id);
		}
		return new byte[] { (byte) id, (byte) op };
	}

	// ---------------------------------------------------------------- timers running

	/**
	 * Runs the timers that are due at host time nowMillis (the stand-in calls this every
	 * second). A once timer runs when the box clock reaches its time and is then disabled; a
	 * repeat timer runs on its week days at its hour and minute, from its start time on.
	 */
	public synchronized void tick(long nowMillis) {
		long now = clockSeconds(nowMillis);
		long minute = Math.floorDiv(now, 60);
		int weekday = (int) Math.floorMod(Math.floorDiv(now, 86400) + 4, 7L); // 1970-01-01: Thu
		for (Timer t : timers.values()) {
			if (!t.isEnabled() || t.lastRunMinute == minute || now < t.time) {
				continue;
			}
			boolean due;
			if (!t.isRepeat()) {
				due = true;
			} else {
				due = (t.week & (1 << weekday)) != 0
						&& Math.floorMod(now, 86400) / 60 == Math.floorMod(t.time, 86400) / 60;
			}
			if (!due) {
				continue;
			}
			t.lastRunMinute = minute;
			if (!t.isRepeat()) {
				t.mode &= ~TIMER_ENABLED;
			}
			if (t.output >= 1 && t.output <= outputs.size()) {
				int i = t.output - 1;
				if (t.action == ACTION_OFF) {
					outputs.set(i, false);
				} else if (t.action == ACTION_ON) {
					outputs.set(i, true);
				} else if (t.action == ACTION_TOGGLE) {
					outputs.set(i, !outputs.get(i));
				}
			}
		}
	}

	/** The box clock: box-local seconds since 1970 at host time nowMillis. */
	public synchronized long clockSeconds(long nowMillis) {
		return nowMillis / 1000 + clockOffset;
	}

	// ---------------------------------------------------------------- counts and saving

	/**
	 * Sets the counts as 0x72 does. Counts over the hardware limits (outputs + inputs over 24,
	 * PWM over 2, registers over 16, infrared over 8) are refused and nothing changes. Existing
	 * sources keep their names and states; new ones get the defaults.
	 *
	 * @return true when the counts were taken
	 */
	public synchronized boolean setCounts(int out, int in, int pwm, int reg, int ir) {
		if (out < 0 || in < 0 || pwm < 0 || reg < 0 || ir < 0 || out + in > MAX_OUT_PLUS_IN
				|| pwm > MAX_PWM || reg > MAX_REG || ir > MAX_INFRARED) {
			return false;
		}
		applyCounts(out, in, pwm, reg, ir);
		return true;
	}

	private void applyCounts(int out, int in, int pwm, int reg, int ir) {
		int[] c = { out, in, pwm, reg, ir };
		String[] prefix = { "OUT", "IN", "PWM", "REG", "IR" };
		for (int t = 0; t < TYPES; t++) {
			List<Source> list = sources[t];
			while (list.size() > c[t]) {
				list.remove(list.size() - 1);
			}
			while (list.size() < c[t]) {
				Source s = new Source();
				byte[] n = (prefix[t] + (list.size() + 1)).getBytes(StandardCharsets.UTF_8);
				System.arraycopy(n, 0, s.name, 0, Math.min(SOURCE_NAME_LEN, n.length));
				list.add(s);
			}
		}
		resize(outputs, out, Boolean.FALSE);
		resize(inputs, in, Boolean.FALSE);
		resize(pwmDuty, pwm, 0);
		resize(pwmFrequency, pwm, DEFAULT_PWM_FREQUENCY);
		resize(registers, reg, 0);
	}

	private static <T> void resize(List<T> list, int size, T fill) {
		while (list.size() > size) {
			list.remove(list.size() - 1);
		}
		while (list.size() < size) {
			list.add(fill);
		}
	}

	/** What 0x7A does: the counts and the output states now in force become the start state. */
	public synchronized void save() {
		savedCounts = counts();
		savedOutputs = new boolean[outputs.size()];
		for (int i = 0; i < savedOutputs.length; i++) {
			savedOutputs[i] = outputs.get(i);
		}
	}

	// ---------------------------------------------------------------- accessors

	/** {outputs, inputs, PWM, registers, infrared} in force now. */
	public synchronized int[] counts() {
		return new int[] { outputs.size(), inputs.size(), pwmDuty.size(), registers.size(),
				sources[TYPE_INFRARED].size() };
	}

	/** {outputs, inputs, PWM, registers, infrared} of the start state (last 0x7A). */
	public synchronized int[] savedCounts() {
		return savedCounts.clone();
	}

	/** The start state of output ch (last 0x7A). */
	public synchronized boolean savedOutput(int ch) {
		return ch >= 1 && ch <= savedOutputs.length && savedOutputs[ch - 1];
	}

	public synchronized int getOutputCount() {
		return outputs.size();
	}

	public synchronized int getInputCount() {
		return inputs.size();
	}

	public synchronized boolean isOutputOn(int ch) {
		return outputs.get(ch - 1);
	}

	public synchronized void setOutput(int ch, boolean on) {
		outputs.set(ch - 1, on);
	}

	public synchronized boolean isInputOn(int ch) {
		return inputs.get(ch - 1);
	}

	/** What a wire on input ch does. */
	public synchronized void setInput(int ch, boolean on) {
		inputs.set(ch - 1, on);
	}

	public synchronized int getPwmDuty(int ch) {
		return pwmDuty.get(ch - 1);
	}

	public synchronized int getPwmFrequency(int ch) {
		return pwmFrequency.get(ch - 1);
	}

	public synchronized void setPwm(int ch, int duty, int frequency) {
		pwmDuty.set(ch - 1, Math.max(0, Math.min(100, duty)));
		pwmFrequency.set(ch - 1, frequency & 0xffff);
	}

	/** Register ch in tenths, as sent (signed 16 bits): 235 is 23.5. */
	public synchronized int getRegister(int ch) {
		return registers.get(ch - 1);
	}

	/** What a sensor on register ch does; tenths, kept to a signed 16-bit value. */
	public synchronized void setRegister(int ch, int tenths) {
		registers.set(ch - 1, (int) (short) tenths);
	}

	/** Name of source ch of a type (TYPE_OUT ...), UTF-8 up to the first NUL. */
	public synchronized String getSourceName(int type, int ch) {
		byte[] n = sources[type].get(ch - 1).name;
		return field(n, 0, n.length);
	}

	public synchronized int getSourceIcon(int type, int ch) {
		return sources[type].get(ch - 1).icon;
	}

	public synchronized void setSource(int type, int ch, int icon, String name) {
		Source s = sources[type].get(ch - 1);
		s.icon = icon & 0xff;
		s.name = fixed(name, SOURCE_NAME_LEN);
	}

	/** The timers of output ch, in the order they were added. */
	public synchronized List<Timer> timersOf(int ch) {
		List<Timer> list = new ArrayList<Timer>();
		for (Timer t : timers.values()) {
			if (t.output == ch) {
				list.add(t);
			}
		}
		return list;
	}

	public synchronized String getName() {
		return field(name, 0, name.length);
	}

	public synchronized void setName(String name) {
		this.name = fixed(name, NAME_LEN);
	}

	/** The raw 16-byte name field, as sent in the search answer and F4/F5. */
	public synchronized byte[] nameField() {
		return name.clone();
	}

	public synchronized String getPassword() {
		return password;
	}

	public synchronized void setPassword(String password) {
		this.password = password == null ? "" : password;
	}

	public synchronized boolean checkPassword(String line) {
		return password.equals(line);
	}

	public synchronized int getDeviceType() {
		return deviceType;
	}

	/** The type byte of the search answer; the app never lists type 0. */
	public synchronized void setDeviceType(int type) {
		this.deviceType = type & 0xff;
	}

	public byte[] macBytes() {
		return mac.clone();
	}

	/** "AC-CF-23-00-11-22", the form the app shows. */
	public String getMac() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			if (i > 0) {
				sb.append('-');
			}
			sb.append(String.format("%02X", mac[i] & 0xff));
		}
		return sb.toString();
	}

	/** Set from AutoLinkActivity's datagram. */
	public synchronized void setWifi(String ssid, String password) {
		this.wifiSsid = ssid;
		this.wifiPassword = password;
	}

	/** The SSID the last network configuration gave, or null. */
	public synchronized String getWifiSsid() {
		return wifiSsid;
	}

	/** The Wi-Fi password the last network configuration gave, or null. */
	public synchronized String getWifiPassword() {
		return wifiPassword;
	}

	/** Every request key received (00, cmd, params), oldest first; heartbeats are not in it. */
	public synchronized List<byte[]> commandLog() {
		List<byte[]> copy = new ArrayList<byte[]>();
		for (byte[] k : commandLog) {
			copy.add(k.clone());
		}
		return copy;
	}

	/** The command byte of every request received, oldest first. */
	public synchronized List<Integer> commandCodes() {
		List<Integer> codes = new ArrayList<Integer>();
		for (byte[] k : commandLog) {
			codes.add(k.length > 1 ? k[1] & 0xff : -1);
		}
		return Collections.unmodifiableList(codes);
	}

	public synchronized void clearCommandLog() {
		commandLog.clear();
	}

	/** The text as a NUL-padded UTF-8 field of len bytes, cut at len bytes. */
	static byte[] fixed(String text, int len) {
		byte[] f = new byte[len];
		if (text != null) {
			byte[] b = text.getBytes(StandardCharsets.UTF_8);
			System.arraycopy(b, 0, f, 0, Math.min(len, b.length));
		}
		return f;
	}

	/** A one-line summary for logs and the command-line start. */
	public synchronized String describe() {
		StringBuilder sb = new StringBuilder();
		sb.append(getMac()).append(" \"").append(getName()).append("\" type ").append(deviceType);
		int[] c = counts();
		sb.append(" out ").append(c[0]).append(" in ").append(c[1]).append(" pwm ").append(c[2])
				.append(" reg ").append(c[3]).append(" ir ").append(c[4]);
		sb.append(" outputs ");
		for (boolean b : outputs) {
			sb.append(b ? '1' : '0');
		}
		sb.append(" inputs ");
		for (boolean b : inputs) {
			sb.append(b ? '1' : '0');
		}
		return sb.toString();
	}
}
