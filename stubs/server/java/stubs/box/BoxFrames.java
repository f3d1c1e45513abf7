/*
 * Part of the I/O box stand-in (see BoxStandIn): the byte formats the box and the app share.
 * Plain Java, no Android classes, so the stand-in also runs in a plain JVM.
 */
package stubs.box;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Command frames, the search answer and the network-configuration datagram, written and read
 * the way the box does it. Written from the frame rules below, not with the app's
 * StringUtil/CmdUtil, so a stand-in test also checks the app's encoders and decoders.
 *
 * <pre>
 * Command frame (both ways):  AA 55 | len hi | len lo | key (len bytes) | checksum
 *   key      = 00, command, parameters          (a reply's command is the request's | 0x80)
 *   checksum = low byte of the sum of the two length bytes and the key bytes
 *
 * Search request:  FF 01 01 02
 * Search answer (36 bytes):
 *   [0] FF [1] 24 [2] 01 [3..4] 0   [5..8] IP   [9..14] MAC   [15] device type
 *   [16..18] 0   [19..34] name, 16 bytes UTF-8, NUL padded
 *   [35] checksum: low byte of minus the sum of bytes 0..34
 *
 * Network configuration (AutoLinkActivity), UDP to the search port:
 *   FF 02 | n | SSID (n bytes UTF-8) | m | password (m bytes UTF-8) | checksum
 *   checksum = low byte of minus the sum of all bytes before it
 * </pre>
 */
public final class BoxFrames {

	public static final int HEAD1 = 0xAA;
	public static final int HEAD2 = 0x55;
	/** The app writes this lone byte every 15 s to keep the connection alive. */
	public static final int HEARTBEAT = 0xFF;
	/** Largest key the box accepts; longer length fields are taken as garbage. */
	public static final int MAX_KEY_LEN = 4096;

	public static final byte[] SEARCH_REQUEST = { (byte) 0xFF, 0x01, 0x01, 0x02 };
	public static final int SEARCH_ANSWER_LEN = 36;
	public static final int NET_CONFIG_CMD = 0x02;

	public static final int SEARCH_IP_OFFSET = 5;
	public static final int SEARCH_MAC_OFFSET = 9;
	public static final int SEARCH_TYPE_OFFSET = 15;
	public static final int SEARCH_NAME_OFFSET = 19;
	public static final int SEARCH_NAME_LEN = 16;

	private BoxFrames() {
	}

	/** AA 55, big-endian key length, the key, the checksum. */
	public static byte[] frame(byte[] key) {
		int len = key.length;
		byte[] f = new byte[len + 5];
		f[0] = (byte) HEAD1;
		f[1] = (byte) HEAD2;
		f[2] = (byte) ((len >> 8) & 0xff);
		f[3] = (byte) (len & 0xff);
		System.arraycopy(key, 0, f, 4, len);
		f[f.length - 1] = (byte) checksum(f[2], f[3], key);
		return f;
	}

	/** Low byte of the sum of the two length bytes and the key bytes. */
	public static int checksum(byte lenHi, byte lenLo, byte[] key) {
		int sum = (lenHi & 0xff) + (lenLo & 0xff);
		for (byte b : key) {
			sum += b & 0xff;
		}
		return sum & 0xff;
	}

	/**
	 * One frame's key out of a whole frame (AA 55 len key checksum); null when the bytes are not
	 * exactly one well-formed frame with a right checksum.
	 */
	public static byte[] keyOf(byte[] frame) {
		if (frame == null || frame.length < 5 || (frame[0] & 0xff) != HEAD1
				|| (frame[1] & 0xff) != HEAD2) {
			return null;
		}
		int len = ((frame[2] & 0xff) << 8) | (frame[3] & 0xff);
		if (frame.length != len + 5) {
			return null;
		}
		byte[] key = new byte[len];
		System.arraycopy(frame, 4, key, 0, len);
		if (checksum(frame[2], frame[3], key) != (frame[frame.length - 1] & 0xff)) {
			return null;
		}
		return key;
	}

	/** What FrameReader found in the stream. */
	public static final class Item {
		/** The key of a frame with a right checksum; null for a heartbeat or a bad frame. */
		public final byte[] key;
		/** True for a lone heartbeat byte. */
		public final boolean heartbeat;

		Item(byte[] key, boolean heartbeat) {
			this.key = key;
			this.heartbeat = heartbeat;
		}
	}

	/**
	 * Reads a byte stream the way the box does: first, when asked, one password line ending in
	 * "\n" (a "\r" before it is dropped), then frames. Bytes between frames are skipped; a lone
	 * FF between frames is a heartbeat.
	 */
	public static final class FrameReader {
		private final InputStream in;

		public FrameReader(InputStream in) {
			this.in = in;
		}

		private int next() throws IOException {
			int b = in.read();
			if (b < 0) {
				throw new EOFException();
			}
			return b;
		}

		/** The password line without its line ending, decoded as UTF-8. */
		public String readLine() throws IOException {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			while (true) {
				int b = next();
				if (b == '\n') {
					break;
				}
				buf.write(b);
				if (buf.size() > 1024) {
					break;
				}
			}
			byte[] bytes = buf.toByteArray();
			int len = bytes.length;
			if (len > 0 && bytes[len - 1] == '\r') {
				len--;
			}
			return new String(bytes, 0, len, StandardCharsets.UTF_8);
		}

		/** The next frame or heartbeat; EOFException at the end of the stream. */
		public Item read() throws IOException {
			int b = next();
			while (true) {
				if (b == HEAD1) {
					int c = next();
					if (c == HEAD2) {
						break;
					}
					b = c;
					continue;
				}
				if (b == HEARTBEAT) {
					return new Item(null, true);
				}
				b = next();
			}
			int hi = next();
			int lo = next();
			int len = (hi << 8) | lo;
			if (len > MAX_KEY_LEN) {
				return new Item(null, false);
			}
			byte[] key = new byte[len];
			for (int i = 0; i < len; i++) {
				key[i] = (byte) next();
			}
			int chk = next();
			if (checksum((byte) hi, (byte) lo, key) != chk) {
				return new Item(null, false);
			}
			return new Item(key, false);
		}
	}

	/** True when the datagram starts with the search request FF 01 01 02. */
	public static boolean isSearchRequest(byte[] data, int len) {
		if (len < SEARCH_REQUEST.length) {
			return false;
		}
		for (int i = 0; i < SEARCH_REQUEST.length; i++) {
			if (data[i] != SEARCH_REQUEST[i]) {
				return false;
			}
		}
		return true;
	}

	/** The 36-byte search answer. name16 is the raw 16-byte name field. */
	public static byte[] searchAnswer(byte[] ip4, byte[] mac6, int type, byte[] name16) {
		byte[] f = new byte[SEARCH_ANSWER_LEN];
		f[0] = (byte) 0xFF;
		f[1] = (byte) 0x24;
		f[2] = (byte) 0x01;
		System.arraycopy(ip4, 0, f, SEARCH_IP_OFFSET, 4);
		System.arraycopy(mac6, 0, f, SEARCH_MAC_OFFSET, 6);
		f[SEARCH_TYPE_OFFSET] = (byte) (type & 0xff);
		System.arraycopy(name16, 0, f, SEARCH_NAME_OFFSET,
				Math.min(SEARCH_NAME_LEN, name16.length));
		f[SEARCH_ANSWER_LEN - 1] = (byte) minusSum(f, SEARCH_ANSWER_LEN - 1);
		return f;
	}

	/** Low byte of minus the sum of the first count bytes. */
	public static int minusSum(byte[] data, int count) {
		int sum = 0;
		for (int i = 0; i < count; i++) {
			sum -= data[i];
		}
		return sum & 0xff;
	}

	/**
	 * The SSID and password of a network-configuration datagram, or null when it is not one (wrong
	 * marker, lengths or checksum).
	 */
	public static String[] parseNetConfig(byte[] data, int len) {
		if (len < 5 || (data[0] & 0xff) != 0xFF || (data[1] & 0xff) != NET_CONFIG_CMD) {
			return null;
		}
		int n = data[2] & 0xff;
		if (3 + n >= len) {
			return null;
		}
		int m = data[3 + n] & 0xff;
		int end = 4 + n + m;
		if (end + 1 != len) {
			return null;
		}
		if (minusSum(data, end) != (data[end] & 0xff)) {
			return null;
		}
		String ssid = new String(data, 3, n, StandardCharsets.UTF_8);
		String pasd = new String(data, 4 + n, m, StandardCharsets.UTF_8);
		return new String[] { ssid, pasd };
	}

	/** "AA 55 00 02 00 0A 0C" */
	public static String hex(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02X", data[i] & 0xff));
		}
		return sb.toString();
	}
}
