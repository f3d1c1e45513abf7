/*
 * Discovers devices on the local network over UDP. One probe is sent to port 1901 at
 * SEARCH_ADDRESS. This same thread object then collects replies on that port until none arrives
 * within the timeout. Each reply is scanned for a 36-byte frame with a valid checksum, and the
 * first such frame becomes a UsrDevice that is handed to the callback with the raw frame. When
 * listening ends, the socket is closed and searchFinish is called; search() can start the listener
 * only once per instance, because a Thread may be started once.
 */
package com.valletor.iotcommunication.search;

import android.content.Context;
import android.util.Log;

import com.valletor.iotcommunication.bean.UsrDevice;
import com.valletor.iotcommunication.util.DeviceInfoUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class IotSearch extends Thread {
	/**
	 * Both callbacks run on the search thread started by search(), not on the caller's thread.
	 */
	public interface SearchDataCallBack {
		void onDataCallBack(Context context, byte[] dat, UsrDevice rDev);
		void searchFinish(Context context);
	};
	private final String TAG = IotSearch.class.getSimpleName();
	private SearchDataCallBack searchDataCallBack;
	private DatagramSocket dSocket;
	private final int PORT = 1901;
	/** Where the search goes; runs and tests point it at a box on loopback. */
	public static String SEARCH_ADDRESS = System.getProperty("iot.search.address", "255.255.255.255");
	/**
	 * Milliseconds each receive may wait. The one-argument constructor keeps this 4000 default and
	 * leaves context null, so callbacks then get a null Context.
	 */
	private int timeOut = 4000;
	static byte[] sCode = new byte[] { (byte) 0xff, (byte) 0x01, (byte) 0x01,
			(byte) 0x02 };
	private Context context;
	public IotSearch(Context context, int timeOut,SearchDataCallBack searchDataCallBack) {
		this.timeOut = timeOut;
		this.searchDataCallBack = searchDataCallBack;
		this.context=context;
		init();
	}

	public IotSearch(SearchDataCallBack searchDataCallBack) {
		this.searchDataCallBack = searchDataCallBack;
		init();
	}

	private void init() {
		try {
			// Created unbound so that broadcast and address reuse can be set before bind; reuse
			// set after binding would not take effect. If any step throws, search() and run()
			// still act only on a non-null socket.
			dSocket = new DatagramSocket(null);
			dSocket.setBroadcast(true);
			dSocket.setReuseAddress(true);
			dSocket.bind(new InetSocketAddress(PORT));
		} catch (SocketException e) {
			e.printStackTrace();
			Log.d(TAG,"------------>socket config fail");
		}
	}

	public void search() {
		if (dSocket != null) {
			try {
				DatagramPacket pack = new DatagramPacket(sCode, sCode.length,
						InetAddress.getByName(SEARCH_ADDRESS), PORT);
				dSocket.send(pack);
			} catch (UnknownHostException e) {
				dSocket.close();
				e.printStackTrace();
				Log.d(TAG,"------------>search fail");
			} catch (IOException e) {
				dSocket.close();
				e.printStackTrace();
				Log.d(TAG,"------------>search fail");
			}
			// The listener starts even after a failed send; a second call on the same instance
			// throws IllegalThreadStateException.
			this.start();
		}
	}


	@Override
	public void run() {
		if (dSocket != null) {
			byte[] rData = new byte[100];
			DatagramPacket rPack = new DatagramPacket(rData, rData.length);
			int rLen = 1;
			while (rLen > 0) {
				// receive shrinks the packet length to the size of the last datagram, so it is
				// reset to the full 100 bytes before each wait; otherwise a later, longer reply
				// would be cut short.
				rPack.setLength(rData.length);
				try {
					dSocket.setSoTimeout(timeOut);
					// A timeout raises SocketTimeoutException, an IOException, which sets rLen to
					// 0 and ends the loop; datagrams longer than 100 bytes are truncated.
					dSocket.receive(rPack);
					rLen = rPack.getLength();
				} catch (SocketException e) {
					rLen = 0;
					dSocket.close();
					e.printStackTrace();
				} catch (IOException e) {
					rLen = 0;
					dSocket.close();
					e.printStackTrace();
				}
				// Replies of 35 bytes or fewer cannot hold a 36-byte frame and are skipped.
				if (rLen > 35)
					filter(rData, rLen, rPack);
			}
			dSocket.close();
			if (searchDataCallBack != null)
				searchDataCallBack.searchFinish(context);
		}
	}

	/**
	 * Returns null for null or empty input, otherwise two lowercase hex digits per byte; for
	 * example {0x0A, (byte) 0xFF} gives "0aff".
	 */
	public String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}

		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}

		return stringBuilder.toString();
	}

	private void filter(byte[] sData, int len, DatagramPacket rPack) {
		int stInx = 0;
		int sPcnt = 0; //校验值计算结果
		for (; stInx < len; stInx++) {
			if (sData[stInx] == (byte) 0xff) {
				// Fewer than 36 bytes remain from this marker, so no complete frame can follow and
				// scanning stops.
				if ((len - stInx) <= 35) {
					return;
				}
				if ((sData[stInx + 1] != (byte) 0x24)
					 || (sData[stInx + 2] != (byte) 0x01)) {
					continue;
				}
				sPcnt = 0;
				// Takes the negated sum of the first 35 bytes, so a frame is valid when all 36
				// bytes add up to 0 mod 256. For example, if the 35 bytes sum to 0x1F3, sPcnt is
				// -499, whose low byte 0x0D must equal byte 35.
				for (int i = 0; i < 35; i++) {
					sPcnt -= sData[stInx + i];
				}
				if ((byte) (sPcnt & 0x00000000ff) == sData[stInx + 35]) {
					byte[] rev = new byte[36];
					System.arraycopy(sData, stInx, rev, 0, rev.length);
					UsrDevice uDev = new UsrDevice();
					uDev.setDevIp(rPack.getAddress().toString().replace("/", ""));
					uDev.setDevName(DeviceInfoUtil.byteToNameStr(rev, 19, 16));
					uDev.setDevMac(DeviceInfoUtil.getMacFromByte(rev, 9));
					if (searchDataCallBack != null)
						searchDataCallBack.onDataCallBack(context, rev, uDev);
					
				} else {
					// A bad checksum ends the scan without looking for a later marker.
					return;
				}
				// Only the first valid frame in a datagram is reported.
				break;
			}
		}
	}
}
