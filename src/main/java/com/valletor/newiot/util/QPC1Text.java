package com.valletor.newiot.util;

/**
 * PC1 加密，每个输入字节输出为两个小写字母('a'+高4位, 'a'+低4位)
 */
public class QPC1Text {

	private static char c, d, e;

	private static char cfc, cfd, mixer, keyIndex;
	private static char[] cle = new char[16];

	private static char temp, ax, bx, cx, dx;

	private static char[] x1a0 = new char[8];

	private static char si = '\0';

	private static char x1a2 = '\0';

	private static char i = '\0';

	private static char res;

	private static char codeForText() {
		dx = (char) (x1a2 + i);
		ax = x1a0[i];
		cx = 0x015A;
		bx = 0x4E35;
		temp = ax;
		ax = si;
		si = temp;
		temp = ax;
		ax = dx;
		dx = temp;
		if (ax != '\0') {
			ax *= bx;
		}
		temp = ax;
		ax = cx;
		cx = temp;
		if (ax != '\0') {
			ax *= si;
			cx += ax;
		}
		temp = ax;
		ax = si;
		si = temp;
		ax *= bx;
		dx += cx;
		ax++;
		x1a2 = dx;
		x1a0[i] = ax;
		res = (char) (ax ^ dx);
		i++;
		return '\0';
	}

	private static int assemble() {
		x1a0[0] = (char) ((cle[0] << 8) + cle[1]);
		codeForText();
		mixer = res;
		x1a0[1] = (char) (x1a0[0] ^ (cle[2] << 8) + cle[3]);
		codeForText();
		mixer ^= res;
		x1a0[2] = (char) (x1a0[1] ^ (cle[4] << 8) + cle[5]);
		codeForText();
		mixer ^= res;
		x1a0[3] = (char) (x1a0[2] ^ (cle[6] << 8) + cle[7]);
		codeForText();
		mixer ^= res;
		x1a0[4] = (char) (x1a0[3] ^ (cle[8] << 8) + cle[9]);
		codeForText();
		mixer ^= res;
		x1a0[5] = (char) (x1a0[4] ^ (cle[10] << 8) + cle[11]);
		codeForText();
		mixer ^= res;
		x1a0[6] = (char) (x1a0[5] ^ (cle[12] << 8) + cle[13]);
		codeForText();
		mixer ^= res;
		x1a0[7] = (char) (x1a0[6] ^ (cle[14] << 8) + cle[15]);
		codeForText();
		mixer ^= res;
		i = 0;
		return 0;
	}

	public static byte[] cryptPc1Text(byte[] buff) {
		byte[] ret = new byte[buff.length * 2];
		String str = "vXTmM5SrNEKXseLH";
		cle = str.toCharArray();
		si = '\0';
		x1a2 = '\0';
		i = '\0';
		for (int index = 0; index < buff.length; index++) {
			c = (char) (buff[index] & 0xFF);
			assemble();
			cfc = (char) (mixer >> 8 & 0xFFFF);
			cfd = (char) (mixer & 0xFF & 0xFFFF);
			keyIndex = '\0';
			while (keyIndex <= '\u000F') {
				cle[keyIndex] = (char) (cle[keyIndex] ^ c);
				keyIndex++;
			}
			c = (char) (c ^ cfc ^ cfd);
			d = (char) (c >> 4 & 0xFFFF);
			e = (char) (c & 0x0F & 0xFFFF);
			ret[index * 2] = (byte) (d + 97);
			ret[index * 2 + 1] = (byte) (e + 97);
		}
		return ret;
	}

}
