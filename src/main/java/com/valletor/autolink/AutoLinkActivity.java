package com.valletor.autolink;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valletor.iotcommunication.search.IotSearch;
import com.valletor.newiot.R;
import com.valletor.newiot.bean.Device;
import com.valletor.newiot.util.UIUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * 网络配置
 * Network configuration: sends the Wi-Fi name (SSID) and password once by UDP to port 1901 at
 * IotSearch.SEARCH_ADDRESS, as FF 02, the SSID's length, the SSID, the password's length, the
 * password (UTF-8) and a checksum (low byte of minus the sum of the bytes before it). The boxes
 * that take it answer with their 36-byte search frame and are listed for LISTEN_TIME ms.
 */
public class AutoLinkActivity extends ActionBarActivity implements View.OnClickListener {

	/** UDP port of the LAN search; the boxes listen on it. */
	private static final int SEARCH_PORT = 1901;
	/** How long answers are collected after the datagram is sent. */
	private static final int LISTEN_TIME = 3000;
	private static final int MARKER = 0xFF;
	private static final int CMD_NET_CONFIG = 0x02;
	private static final int FRAME_LEN = 36;

	private static final int MSG_DEVICE = 1;
	private static final int MSG_FINISH = 2;

	private EditText etSsid;
	private EditText etPasd;
	private Button btnStart;
	private ProgressBar pbLinking;
	private TextView tvState;
	private ListView lvDevices;
	private List<Device> devices = new ArrayList<Device>();
	private DeviceListAdapter adapter;
	/** The socket of the running send, closed in onDestroy to end the listening thread. */
	private volatile DatagramSocket socket;
	private boolean linking = false;
	private boolean destroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_auto_link);
		ActionBar actionBar = getSupportActionBar();
		View view = LayoutInflater.from(this).inflate(R.layout.layout_action_bar_custom_view, null);
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_action_bar_title);
		tvTitle.setText(R.string.autolink_title);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		actionBar.setCustomView(view, lp);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(R.string.back);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_item_sel));

		etSsid = (EditText) findViewById(R.id.et_auto_link_ssid);
		etPasd = (EditText) findViewById(R.id.et_auto_link_pasd);
		btnStart = (Button) findViewById(R.id.btn_auto_link_start);
		pbLinking = (ProgressBar) findViewById(R.id.pb_auto_link);
		tvState = (TextView) findViewById(R.id.tv_auto_link_state);
		lvDevices = (ListView) findViewById(R.id.lv_auto_link_devices);

		adapter = new DeviceListAdapter();
		lvDevices.setAdapter(adapter);
		btnStart.setOnClickListener(this);
		pbLinking.setVisibility(View.GONE);
		etSsid.setText(getSSid());
	}

	/**
	 * The SSID of the Wi-Fi the phone is on, without its quotes, or "" when there is none.
	 */
	private String getSSid() {
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		if (wm != null) {
			WifiInfo wi = wm.getConnectionInfo();
			if (wi != null) {
				String s = "";
				try {
					s = wi.getSSID().replace("\"", "");
				} catch (Exception e) {

				}
				// Android names a missing or hidden network this way; it is not a network name.
				if ("<unknown ssid>".equals(s)) {
					s = "";
				}
				return s;
			}
		}
		return "";
	}

	@Override
	public void onClick(View v) {
		if (v == btnStart) {
			start();
		}
	}

	private void start() {
		if (linking) {
			return;
		}
		String ssid = etSsid.getText().toString();
		if (ssid.trim().length() == 0) {
			UIUtil.toastShow(this, R.string.autolink_ssid_empty);
			return;
		}
		Charset utf8 = Charset.forName("UTF-8");
		byte[] ssidBytes = ssid.getBytes(utf8);
		byte[] pasdBytes = etPasd.getText().toString().getBytes(utf8);
		linking = true;
		devices.clear();
		adapter.notifyDataSetChanged();
		btnStart.setEnabled(false);
		pbLinking.setVisibility(View.VISIBLE);
		tvState.setText(R.string.autolink_waiting);
		new LinkThread(buildConfigData(ssidBytes, pasdBytes)).start();
	}

	/**
	 * The datagram described at the top of the class.
	 */
	private static byte[] buildConfigData(byte[] ssid, byte[] pasd) {
		byte[] data = new byte[5 + ssid.length + pasd.length];
		int i = 0;
		data[i++] = (byte) MARKER;
		data[i++] = (byte) CMD_NET_CONFIG;
		data[i++] = (byte) ssid.length;
		System.arraycopy(ssid, 0, data, i, ssid.length);
		i += ssid.length;
		data[i++] = (byte) pasd.length;
		System.arraycopy(pasd, 0, data, i, pasd.length);
		i += pasd.length;
		int sum = 0;
		for (int k = 0; k < i; k++) {
			sum -= data[k];
		}
		data[i] = (byte) (sum & 0xff);
		return data;
	}

	/**
	 * Finds a search answer in the received bytes: FF 24 01, 36 bytes, and byte 35 the low byte
	 * of minus the sum of bytes 0..34, the check IotSearch makes. Returns the decoded box, or null
	 * when there is none (our own datagram, looped back, is one of those).
	 */
	private static Device parseAnswer(byte[] buf, int len) {
		for (int start = 0; start + FRAME_LEN <= len; start++) {
			if (buf[start] != (byte) 0xff || buf[start + 1] != (byte) 0x24
					|| buf[start + 2] != (byte) 0x01) {
				continue;
			}
			int sum = 0;
			for (int i = 0; i < FRAME_LEN - 1; i++) {
				sum -= buf[start + i];
			}
			if ((byte) (sum & 0xff) != buf[start + FRAME_LEN - 1]) {
				continue;
			}
			byte[] frame = new byte[FRAME_LEN];
			System.arraycopy(buf, start, frame, 0, FRAME_LEN);
			Device dev = new Device();
			dev.decode(frame);
			return dev;
		}
		return null;
	}

	/**
	 * Port 1901, reusable, as IotSearch binds it.
	 */
	private static DatagramSocket openSocket() throws SocketException {
		DatagramSocket ds = new DatagramSocket(null);
		ds.setReuseAddress(true);
		ds.bind(new InetSocketAddress(SEARCH_PORT));
		ds.setBroadcast(true);
		return ds;
	}

	/**
	 * Sends the datagram once, then collects answers until LISTEN_TIME has passed.
	 */
	private class LinkThread extends Thread {
		private final byte[] data;

		LinkThread(byte[] data) {
			this.data = data;
		}

		@Override
		public void run() {
			boolean sent = false;
			DatagramSocket ds = null;
			try {
				ds = openSocket();
				socket = ds;
				if (destroyed) {
					return;
				}
				ds.send(new DatagramPacket(data, data.length,
						InetAddress.getByName(IotSearch.SEARCH_ADDRESS), SEARCH_PORT));
				sent = true;
				long end = System.currentTimeMillis() + LISTEN_TIME;
				byte[] buf = new byte[100];
				DatagramPacket pack = new DatagramPacket(buf, buf.length);
				while (true) {
					long left = end - System.currentTimeMillis();
					if (left <= 0) {
						break;
					}
					ds.setSoTimeout((int) left);
					pack.setLength(buf.length);
					try {
						ds.receive(pack);
					} catch (SocketTimeoutException e) {
						break;
					}
					Device dev = parseAnswer(buf, pack.getLength());
					if (dev != null) {
						handler.obtainMessage(MSG_DEVICE, dev).sendToTarget();
					}
				}
			} catch (IOException e) {
				// Also the way out when onDestroy closes the socket.
				e.printStackTrace();
			} finally {
				if (ds != null) {
					ds.close();
				}
				socket = null;
				handler.obtainMessage(MSG_FINISH, sent ? 1 : 0, 0).sendToTarget();
			}
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (destroyed) {
				return;
			}
			switch (msg.what) {
			case MSG_DEVICE:
				devices.add((Device) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			case MSG_FINISH:
				linking = false;
				btnStart.setEnabled(true);
				pbLinking.setVisibility(View.GONE);
				if (msg.arg1 == 0) {
					tvState.setText(R.string.autolink_send_fail);
				} else if (devices.size() == 0) {
					tvState.setText(R.string.autolink_none);
				} else {
					tvState.setText(getString(R.string.autolink_found, devices.size()));
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Rows of two lines: the box's name, then its MAC and IP.
	 */
	private class DeviceListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(AutoLinkActivity.this).inflate(
						android.R.layout.simple_list_item_2, parent, false);
			}
			Device dev = devices.get(position);
			TextView tvName = (TextView) convertView.findViewById(android.R.id.text1);
			TextView tvMac = (TextView) convertView.findViewById(android.R.id.text2);
			tvName.setText(dev.getName());
			tvMac.setText(dev.getMac() + "  " + dev.getIp());
			return convertView;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (android.R.id.home == item.getItemId()) {
			finish();
			overridePendingTransition(0, android.R.anim.fade_out);
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, android.R.anim.fade_out);
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		DatagramSocket ds = socket;
		if (ds != null) {
			ds.close();
		}
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
