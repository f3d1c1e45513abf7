/*
 * Part of the cloud STAND-IN (see CloudStandIn): draws the small pictures the data file names
 * (type icons, news and product images) as real PNG files, so the app's image decoding has
 * something to decode. No AWT: the PNG is written by hand (IHDR, one zlib IDAT, IEND).
 */
package stubs.cloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

class Png {

	static final int SIZE = 48;

	/**
	 * A SIZE x SIZE picture for name in one colour taken from the name's hash, so each name looks
	 * different and stays the same between runs.
	 */
	static byte[] draw(String name) {
		int h = name.hashCode();
		int r = 64 + ((h >> 16) & 0x7f);
		int g = 64 + ((h >> 8) & 0x7f);
		int b = 64 + (h & 0x7f);
		byte[] raw = new byte[SIZE * (1 + SIZE * 3)];
		int k = 0;
		for (int y = 0; y < SIZE; y++) {
			raw[k++] = 0; // filter: none
			for (int x = 0; x < SIZE; x++) {
				raw[k++] = (byte) r;
				raw[k++] = (byte) g;
				raw[k++] = (byte) b;
			}
		}
		try {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			writeInt(ihdr, SIZE);
			writeInt(ihdr, SIZE);
			ihdr.write(8); // bit depth
			ihdr.write(2); // colour type: RGB
			ihdr.write(0); // compression
			ihdr.write(0); // filter
			ihdr.write(0); // no interlace
			chunk(png, "IHDR", ihdr.toByteArray());
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			DeflaterOutputStream dos = new DeflaterOutputStream(z);
			dos.write(raw);
			dos.close();
			chunk(png, "IDAT", z.toByteArray());
			chunk(png, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data)
			throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		writeInt(out, data.length);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write((v >>> 24) & 0xff);
		out.write((v >>> 16) & 0xff);
		out.write((v >>> 8) & 0xff);
		out.write(v & 0xff);
	}
}
