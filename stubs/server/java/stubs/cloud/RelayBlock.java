/*
 * Part of the cloud STAND-IN (see CloudStandIn): reads the 70-byte block the app sends the relay
 * first (CmdUtil.getCheckRemoteDeviceData). Before coding, the block is the MAC (bytes 0..5), the
 * account (6..37) and the plain password (38..69), each text field UTF-8 and zero-padded
 * (StringUtil.UsrOrPwdToByte8). QPC1Util.decode then reverses the 70 bytes and runs them through
 * its PC1 stream coding with an all-zero 16-byte key. The coding feeds each plain byte back into
 * the key, so it is undone byte by byte with the same key schedule: here it is written out again
 * with its own state, because QPC1Util keeps its state in static fields the app uses meanwhile.
 */
package stubs.cloud;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

class RelayBlock {

	static final int LENGTH = 70;
	static final int FIELD = 32;

	final String mac;
	final String account;
	final String password;

	RelayBlock(String mac, String account, String password) {
		this.mac = mac;
		this.account = account;
		this.password = password;
	}

	/** Decodes a coded block. Throws IllegalArgumentException when it is not 70 bytes. */
	static RelayBlock decode(byte[] coded) {
		if (coded == null || coded.length != LENGTH) {
			throw new IllegalArgumentException("the relay block has 70 bytes");
		}
		Pc1 pc1 = new Pc1();
		byte[] reversed = new byte[LENGTH];
		for (int i = 0; i < LENGTH; i++) {
			reversed[i] = (byte) pc1.decodeByte(coded[i] & 0xff);
		}
		byte[] plain = new byte[LENGTH];
		for (int i = 0; i < LENGTH; i++) {
			plain[i] = reversed[LENGTH - 1 - i];
		}
		StringBuilder mac = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			mac.append(String.format(Locale.US, "%02X", plain[i] & 0xff));
		}
		return new RelayBlock(mac.toString(), text(plain, 6), text(plain, 6 + FIELD));
	}

	private static String text(byte[] b, int off) {
		int len = 0;
		while (len < FIELD && b[off + len] != 0) {
			len++;
		}
		return new String(b, off, len, StandardCharsets.UTF_8);
	}

	/** The PC1 key schedule of QPC1Util (PC1assemble128 / PC1Enc128Byte), run backwards. */
	static class Pc1 {
		private final int[] key = new int[16];
		private final int[] x1a0 = new int[9];
		private int inter;
		private int si;
		private int x1a2;

		private void assemble() {
			inter = 0;
			x1a0[0] = 0;
			for (int i = 0; i < 8; i++) {
				x1a0[i + 1] = x1a0[i] ^ (key[i * 2] * 256 + key[i * 2 + 1]);
				int dx = x1a2 + i;
				int ax = x1a0[i + 1];
				int cx = 346;
				int bx = 20021;
				int tmp = ax;
				ax = si;
				si = tmp;
				tmp = ax;
				ax = dx;
				dx = tmp;
				if (ax != 0) {
					ax *= bx;
				}
				tmp = ax;
				ax = cx;
				cx = tmp;
				if (ax != 0) {
					ax = si * 346;
					cx += ax;
				}
				tmp = ax;
				ax = si;
				si = tmp;
				ax *= bx;
				dx += cx;
				ax++;
				x1a2 = dx;
				x1a0[i + 1] = ax;
				inter ^= (ax ^ dx);
			}
		}

		/** One coded byte in, the plain byte out; the key then takes the plain byte. */
		int decodeByte(int coded) {
			assemble();
			int cfc = inter >> 8;
			int cfd = inter & 0xff;
			int plain = (cfc ^ cfd ^ coded) & 0xff;
			for (int k = 0; k < 16; k++) {
				key[k] = (key[k] ^ plain) & 0xff;
			}
			return plain;
		}
	}
}
