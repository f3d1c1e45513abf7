package com.valletor.newiot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valletor.newiot.bean.Device;
import com.valletor.newiot.util.CmdUtil;
import com.valletor.newiot.util.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The rules the classes added to the first commit hold: frames, checks, search answers, lists, weeks. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void commandFramesCarryLengthKeyAndChecksum() {
		assertArrayEquals(new byte[] { (byte) 0xAA, 0x55, 0x00, 0x02, 0x00, 0x0A, 0x0C },
				CmdUtil.getAllOutState());
		// channel 3 on: key 00 02 03, checksum = 3 + 0 + 2 + 3
		assertArrayEquals(new byte[] { (byte) 0xAA, 0x55, 0x00, 0x03, 0x00, 0x02, 0x03, 0x08 },
				CmdUtil.getCtrlOutOpenCmd(3));
	}

	@Test
	public void macIpAndEmailChecks() {
		assertTrue(StringUtil.isMAC("AC-CF-23-00-11-22"));
		assertFalse(StringUtil.isMAC("AC-CF-23-00-11"));
		assertFalse(StringUtil.isMAC("AC-CF-23-00-11-2G"));
		assertTrue(StringUtil.isIPAddress("192.168.1.20"));
		assertFalse(StringUtil.isIPAddress("192.168.1.256"));
		assertFalse(StringUtil.isIPAddress("192.168.1"));
		assertTrue(StringUtil.isEmail("alice@example.com"));
		assertFalse(StringUtil.isEmail("alice.example.com"));
	}

	@Test
	public void searchAnswerGivesNameMacIpAndType() {
		byte[] frame = new byte[36];
		frame[0] = (byte) 0xFF;
		frame[1] = 0x24;
		frame[2] = 0x01;
		byte[] ip = { 127, 0, 0, 2 };
		System.arraycopy(ip, 0, frame, 5, 4);
		byte[] mac = { (byte) 0xAC, (byte) 0xCF, 0x23, 0x00, 0x11, 0x22 };
		System.arraycopy(mac, 0, frame, 9, 6);
		frame[15] = 3;
		byte[] name = "Garage".getBytes();
		System.arraycopy(name, 0, frame, 19, name.length);
		Device device = new Device();
		device.decode(frame);
		assertEquals("Garage", device.getName());
		assertEquals("AC-CF-23-00-11-22", device.getMac());
		assertEquals("127.0.0.2", device.getIp());
		assertEquals(3, device.getType());
	}

	@Test
	public void lockAndTouchListsRoundTrip() {
		List<Integer> locked = StringUtil.getLockedSource(StringUtil.newLockedStr(Arrays.asList(0, 5)));
		assertEquals(Arrays.asList(0, 5), locked);
		assertTrue(StringUtil.getLockedSource("").isEmpty());
		List<String> touch = StringUtil.getTouchDev(StringUtil.newTouchModeStr(
				Arrays.asList("AC-CF-23-00-11-22", "AC-CF-23-00-11-23")));
		assertEquals(Arrays.asList("AC-CF-23-00-11-22", "AC-CF-23-00-11-23"), touch);
	}

	@Test
	public void weekByteText() {
		Context c = RuntimeEnvironment.getApplication();
		assertEquals(c.getString(R.string.week_once), StringUtil.decodeWeek(c, (byte) 0));
		assertEquals(c.getString(R.string.week_every_day), StringUtil.decodeWeek(c, (byte) 0x7F));
		assertEquals(c.getString(R.string.week_workdays), StringUtil.decodeWeek(c, (byte) 0x3E));
		assertEquals(c.getString(R.string.week_mon) + " " + c.getString(R.string.week_sun),
				StringUtil.decodeWeek(c, (byte) 0x03));
		assertEquals("07", StringUtil.formatSingleTime(7));
	}
}
