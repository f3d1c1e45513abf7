package com.valletor.iotcommunication.util;

import java.io.UnsupportedEncodingException;

/**
 * Reads the fields of a device's 36-byte search answer:
 * <pre>
 * [0] FF  [1] 24  [2] 01  [3..4] unused
 * [5..8]   IP address
 * [9..14]  MAC
 * [15]     device type (1..255; 0 = no type, never listed)
 * [16..18] unused
 * [19..34] name, 16 bytes UTF-8, NUL padded
 * [35]     checksum: low byte of minus the sum of bytes 0..34
 * </pre>
 * Device.decode and IotSearch both read through these methods, so they agree.
 */
public class DeviceInfoUtil {

	/** Offset of the device type byte in the search answer. */
	public static final int TYPE_OFFSET = 15;

	/**
	 * The name stored in len bytes from offset: UTF-8, ending at the first NUL byte (or at the
	 * end of the field).
	 */
	public static String byteToNameStr(byte[] data, int offset, int len) {
		if (data == null || offset >= data.length) {
			return "";
		}
		int end = Math.min(data.length, offset + len);
		int stop = offset;
		while (stop < end && data[stop] != 0) {
			stop++;
		}
		try {
			return new String(data, offset, stop - offset, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return new String(data, offset, stop - offset);
		}
	}

	/** The six bytes from offset as an upper-case MAC with dashes: "AC-CF-23-00-11-22". */
	public static String getMacFromByte(byte[] data, int offset) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			if (i > 0) {
				sb.append('-');
			}
			int v = data[offset + i] & 0xff;
			if (v < 0x10) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(v).toUpperCase());
		}
		return sb.toString();
	}

	/** The four bytes from offset as a dotted IPv4 address: "192.168.1.10". */
	public static String getIpFromByte(byte[] data, int offset) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			if (i > 0) {
				sb.append('.');
			}
			sb.append(data[offset + i] & 0xff);
		}
		return sb.toString();
	}

	/** The device type, byte 15 of the answer (unsigned); 0 when the answer is too short. */
	public static int getTypeFromByte(byte[] data) {
		if (data == null || data.length <= TYPE_OFFSET) {
			return 0;
		}
		return data[TYPE_OFFSET] & 0xff;
	}
}
