package com.valletor.newiot.util;

import android.content.Context;

import com.valletor.newiot.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * String and byte helpers: command frames, input checks, number/byte conversions, and the lock,
 * touch-mode and timer-week strings.
 */
public class StringUtil {

	/** Separator of the stored lock list and touch-mode list. MACs contain '-', never ','. */
	private static final String LIST_SEPARATOR = ",";

	/** Width of the account and password fields of the relay's 70-byte check block. */
	private static final int USR_PWD_FIELD_LEN = 32;

	private static final Pattern MAC_DASHED = Pattern
			.compile("^[0-9A-Fa-f]{2}(-[0-9A-Fa-f]{2}){5}$");
	private static final Pattern MAC_PLAIN = Pattern.compile("^[0-9A-Fa-f]{12}$");
	private static final Pattern IP_V4 = Pattern
			.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");
	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/**
	 * Frames a command for the box: AA 55, two length bytes (big-endian, the key's length), the
	 * key (00, command, parameters), and one checksum byte, the low byte of the sum of the length
	 * and key bytes. For key {00 0A}: AA 55 00 02 00 0A 0C.
	 */
	public static byte[] generateCmd(byte[] key) {
		int len = key.length;
		byte[] cmd = new byte[len + 5];
		cmd[0] = (byte) 0xaa;
		cmd[1] = (byte) 0x55;
		cmd[2] = (byte) ((len >> 8) & 0xff);
		cmd[3] = (byte) (len & 0xff);
		System.arraycopy(key, 0, cmd, 4, len);
		int sum = 0;
		for (int i = 2; i < cmd.length - 1; i++) {
			sum += cmd[i] & 0xff;
		}
		cmd[cmd.length - 1] = (byte) (sum & 0xff);
		return cmd;
	}

	/** True for null, "" or a string of white space only. */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/** A plain e-mail address: local part, '@', a domain with a dot and a 2+ letter ending. */
	public static boolean isEmail(String email) {
		if (email == null) {
			return false;
		}
		return EMAIL.matcher(email).matches();
	}

	/**
	 * A MAC written as the app shows it (AC-CF-23-00-11-22) or as 12 hex digits (ACCF23001122),
	 * in either case. Other separators are refused: Device.equals only ignores dashes.
	 */
	public static boolean isMAC(String mac) {
		if (mac == null) {
			return false;
		}
		return MAC_DASHED.matcher(mac).matches() || MAC_PLAIN.matcher(mac).matches();
	}

	/** A dotted IPv4 address, four decimal parts of 0..255. */
	public static boolean isIPAddress(String ip) {
		if (ip == null) {
			return false;
		}
		java.util.regex.Matcher m = IP_V4.matcher(ip);
		if (!m.matches()) {
			return false;
		}
		for (int i = 1; i <= 4; i++) {
			if (Integer.parseInt(m.group(i)) > 255) {
				return false;
			}
		}
		return true;
	}

	/** 32 lower-case hex digits; the same digest as Md5.get32MD5Str. */
	public static String MD5(String str) {
		return Md5.get32MD5Str(str);
	}

	/**
	 * Bits of each byte, most significant first, eight characters a byte. {0x81, 0x02} gives
	 * "1000000100000010", so character i is output/input i+1 in the state replies.
	 */
	public static String bytesToBinaryString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		if (bytes == null) {
			return sb.toString();
		}
		for (byte b : bytes) {
			for (int bit = 7; bit >= 0; bit--) {
				sb.append(((b >> bit) & 0x01) == 1 ? '1' : '0');
			}
		}
		return sb.toString();
	}

	/** Upper-case hex pairs separated by spaces ("AA 55 00 02"); "" for null or empty. */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		if (bytes == null) {
			return sb.toString();
		}
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			int v = bytes[i] & 0xff;
			if (v < 0x10) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(v).toUpperCase());
		}
		return sb.toString();
	}

	/** Unsigned big-endian value of up to four bytes: {0x01, 0xF4} gives 500. */
	public static int byteArray2int(byte[] bytes) {
		int value = 0;
		if (bytes == null) {
			return value;
		}
		for (byte b : bytes) {
			value = (value << 8) | (b & 0xff);
		}
		return value;
	}

	/**
	 * The four bytes of value, least significant first: 500 gives {0xF4, 0x01, 0x00, 0x00}.
	 * CmdUtil.getPwmFrequency sends [1] then [0], i.e. big-endian on the wire.
	 */
	public static byte[] int2byte(int value) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (value & 0xff);
		bytes[1] = (byte) ((value >> 8) & 0xff);
		bytes[2] = (byte) ((value >> 16) & 0xff);
		bytes[3] = (byte) ((value >> 24) & 0xff);
		return bytes;
	}

	/** The eight bytes of value, big-endian; bytes 4..7 hold a 32-bit seconds count. */
	public static byte[] LongToBytes8(long value) {
		byte[] bytes = new byte[8];
		for (int i = 7; i >= 0; i--) {
			bytes[i] = (byte) (value & 0xff);
			value >>= 8;
		}
		return bytes;
	}

	/** Big-endian value of up to eight bytes; the inverse of LongToBytes8. */
	public static long bytes8ToLong(byte[] bytes) {
		long value = 0;
		if (bytes == null) {
			return value;
		}
		for (byte b : bytes) {
			value = (value << 8) | (b & 0xff);
		}
		return value;
	}

	/** Two digits for 0..9 ("05"), the plain number otherwise. */
	public static String formatSingleTime(int value) {
		if (value >= 0 && value < 10) {
			return "0" + value;
		}
		return String.valueOf(value);
	}

	/**
	 * Text of a timer's week byte, as ClockDialog.getCmd builds it: bit 0 Sunday, bit 1 Monday …
	 * bit 6 Saturday; bit 7 is not a day. 0 is a one-off timer, 0x7F every day, 0x3E weekdays,
	 * 0x41 the weekend; any other set lists the days from Monday, e.g. 0x0A gives "Mon Wed".
	 */
	public static String decodeWeek(Context context, byte week) {
		int bits = week & 0x7f;
		if (bits == 0) {
			return context.getString(R.string.week_once);
		}
		if (bits == 0x7f) {
			return context.getString(R.string.week_every_day);
		}
		if (bits == 0x3e) {
			return context.getString(R.string.week_workdays);
		}
		if (bits == 0x41) {
			return context.getString(R.string.week_weekend);
		}
		// Monday (bit 1) to Saturday (bit 6), then Sunday (bit 0).
		int[] order = { 1, 2, 3, 4, 5, 6, 0 };
		int[] names = { R.string.week_sun, R.string.week_mon, R.string.week_tue,
				R.string.week_wed, R.string.week_thu, R.string.week_fri, R.string.week_sat };
		StringBuilder sb = new StringBuilder();
		for (int bit : order) {
			if ((bits & (1 << bit)) != 0) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(context.getString(names[bit]));
			}
		}
		return sb.toString();
	}

	/**
	 * The app's MAC form, upper case with dashes: "accf23001122" or "ac:cf:23:00:11:22" gives
	 * "AC-CF-23-00-11-22". A value without exactly 12 hex digits is returned unchanged.
	 */
	public static String formatMac(String mac) {
		if (mac == null) {
			return null;
		}
		String hex = hexDigitsOf(mac);
		if (hex.length() != 12) {
			return mac;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 12; i += 2) {
			if (i > 0) {
				sb.append('-');
			}
			sb.append(hex.substring(i, i + 2));
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * The six bytes of a MAC written with dashes, colons or nothing between the pairs.
	 * 
	 * @throws IllegalArgumentException
	 *             when the MAC is not 12 hex digits
	 */
	public static byte[] macToBytes(String mac) {
		if (mac == null) {
			throw new IllegalArgumentException("mac is null");
		}
		String hex = mac.trim().replace("-", "").replace(":", "");
		if (!MAC_PLAIN.matcher(hex).matches()) {
			throw new IllegalArgumentException("bad mac: " + mac);
		}
		return hexPairsToBytes(hex, 6);
	}

	/**
	 * The six bytes of a MAC, for the activation serial. Unlike macToBytes it never throws: only
	 * the hex digits are read, and missing bytes are 0.
	 */
	public static byte[] macToBytes_Doug(String mac) {
		String hex = mac == null ? "" : hexDigitsOf(mac);
		return hexPairsToBytes(hex, 6);
	}

	/**
	 * The account or password field of the relay check block: the UTF-8 bytes, zero-padded or cut
	 * to 32 bytes (account at 6..37, password at 38..69 of the 70 bytes).
	 */
	public static byte[] UsrOrPwdToByte8(String str) {
		byte[] field = new byte[USR_PWD_FIELD_LEN];
		if (str == null) {
			return field;
		}
		try {
			byte[] src = str.getBytes("utf-8");
			System.arraycopy(src, 0, field, 0, Math.min(src.length, field.length));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return field;
	}

	/**
	 * Parses a stored lock list: the 0-based positions of the locked outputs, comma separated
	 * ("0,2,5"). "" or null gives an empty list; unreadable entries are dropped. The list is
	 * modifiable.
	 */
	public static List<Integer> getLockedSource(String str) {
		List<Integer> list = new ArrayList<Integer>();
		if (isEmpty(str)) {
			return list;
		}
		for (String part : str.split(LIST_SEPARATOR)) {
			String p = part.trim();
			if (p.length() == 0) {
				continue;
			}
			try {
				list.add(Integer.valueOf(p));
			} catch (NumberFormatException e) {
				// skip
			}
		}
		return list;
	}

	/** Writes a lock list the way getLockedSource reads it: "0,2,5"; "" when empty. */
	public static String newLockedStr(List<Integer> list) {
		StringBuilder sb = new StringBuilder();
		if (list == null) {
			return sb.toString();
		}
		for (Integer i : list) {
			if (sb.length() > 0) {
				sb.append(LIST_SEPARATOR);
			}
			sb.append(i);
		}
		return sb.toString();
	}

	/**
	 * Parses the stored touch-mode list: the MACs of the devices in touch mode, comma separated
	 * ("AC-CF-23-00-11-22,AC-CF-23-00-11-23"). "" or null gives an empty list; blanks are
	 * dropped. The list is modifiable.
	 */
	public static List<String> getTouchDev(String str) {
		List<String> list = new ArrayList<String>();
		if (isEmpty(str)) {
			return list;
		}
		for (String part : str.split(LIST_SEPARATOR)) {
			String p = part.trim();
			if (p.length() > 0) {
				list.add(p);
			}
		}
		return list;
	}

	/** Writes a touch-mode list the way getTouchDev reads it; "" when empty. */
	public static String newTouchModeStr(List<String> macs) {
		StringBuilder sb = new StringBuilder();
		if (macs == null) {
			return sb.toString();
		}
		for (String mac : macs) {
			if (sb.length() > 0) {
				sb.append(LIST_SEPARATOR);
			}
			sb.append(mac);
		}
		return sb.toString();
	}

	private static String hexDigitsOf(String str) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (Character.digit(c, 16) >= 0) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static byte[] hexPairsToBytes(String hex, int count) {
		byte[] bytes = new byte[count];
		for (int i = 0; i < count && i * 2 + 1 < hex.length(); i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
