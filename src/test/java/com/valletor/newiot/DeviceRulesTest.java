/*
 * Checks devices-tab messages that a normal box session never produces: search answers that are
 * damaged or cut short, a local check against a port where nothing answers, and connects with a
 * wrong password or to an unreachable port. Each case goes through the application's entry point
 * and is judged by the first handler message it posts. recordMessages formats every message as
 * "what,arg1,obj" and spells out a Device as its name, mac, ip and type, so the expected strings
 * can be compared whole.
 */
package com.valletor.newiot;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valletor.iotcommunication.IOTComm;
import com.valletor.newiot.bean.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.box.BoxStandIn;

/**
 * The answers under the devices tab that the stand-in's jobs do not give: bad search answers, a
 * box that does not answer the local check, and a connect refused or failed.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {

	private final IotApplication app = (IotApplication) RuntimeEnvironment.getApplication();
	private final List<String> got = new ArrayList<String>();
	private BoxStandIn box;

	private void recordMessages() {
		app.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				// A Device in obj is written as name, mac, ip and type, and any other obj,
				// including null, is written with its own string form.
				got.add(m.what + "," + m.arg1 + "," + (m.obj instanceof Device ? ((Device) m.obj).getName()
						+ " " + ((Device) m.obj).getMac() + " " + ((Device) m.obj).getIp() + " "
						+ ((Device) m.obj).getType() : m.obj));
			}
		});
	}

	@After
	public void stop() {
		// The connection layer is exited before the box stops, and the search test runs with no
		// box started at all.
		IOTComm.getIOTCommInstance(app).exit();
		if (box != null) {
			box.stop();
		}
	}

	@Test
	public void searchAnswersAreDecodedAndBadOnesIgnored() {
		recordMessages();
		BoxStandIn hall = new BoxStandIn("127.0.0.7", "Hall", "AC-CF-23-00-11-77", "admin");
		hall.state().setDeviceType(3);
		byte[] frame = hall.searchFrame();
		byte[] badSum = frame.clone();
		// Changing the byte at index 35 is expected to make the frame fail its check, so no
		// message may come from it.
		badSum[35]++;
		app.receivedSearchResultData(badSum);
		// A copy cut to the first 35 bytes is also dropped.
		app.receivedSearchResultData(Arrays.copyOf(frame, 35));
		app.receivedSearchResultData(frame);
		ShadowLooper.idleMainLooper();
		// Only the intact frame gives a message: what 0, arg1 0, and the decoded device.
		assertEquals(Arrays.asList("0,0,Hall AC-CF-23-00-11-77 127.0.0.7 3"), got);
	}

	@Test
	public void localCheckAndConnectAnswerOfflineWrongPasswordOrFailure() throws Exception {
		box = StandIns.startBox();
		app.getIotComm();
		recordMessages();
		String mac = BoxStandIn.DEFAULT_MAC;
		// check or connect, password, port -> the message the devices tab gets (what, arg1, mac)
		Object[][] cases = { { "check", "admin", 9, "2,0," + mac }, { "connect", "wrong", BoxStandIn.TCP_PORT, "4,0,null" },
				{ "connect", "admin", 9, "3,0,null " + mac + " 127.0.0.2 0" } };
		for (Object[] c : cases) {
			Device dev = new Device();
			dev.setMac(mac);
			dev.setIp(BoxStandIn.DEFAULT_ADDRESS);
			dev.setPasd((String) c[1]);
			dev.setPort((Integer) c[2]);
			// The list is cleared per case, so got.get(0) is that case's first message.
			got.clear();
			if ("check".equals(c[0])) {
				app.checkLocalDeviceState(dev);
			} else {
				app.connectDevice(dev, dev.getPasd(), 1000);
			}
			// The case itself is the wait label, so a timeout names the case that failed.
			StandIns.waitUntil(Arrays.toString(c), () -> !got.isEmpty());
			assertEquals(Arrays.toString(c), c[3], got.get(0));
		}
	}
}
