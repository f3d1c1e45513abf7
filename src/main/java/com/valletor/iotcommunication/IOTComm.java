/*
 * Keeps one process-wide manager that finds devices on the LAN, opens TCP connections to them by
 * MAC address and reports events to a single delegate. Search and connection callbacks arrive on
 * worker threads. They are rebroadcast as intents limited to this app's package, and two receivers
 * registered in the constructor pick them up on the main thread and call the delegate. The devices
 * map, keyed by MAC, is shared by those receivers and the public methods: search results add or
 * replace records, connecting attaches a connection, and the remove and clear methods close
 * connections before dropping entries. Call exit() to unregister the receivers and close every
 * connection.
 */
package com.valletor.iotcommunication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.valletor.iotcommunication.bean.BaseConnect;
import com.valletor.iotcommunication.bean.ErrorInfo;
import com.valletor.iotcommunication.bean.LocalConnect;
import com.valletor.iotcommunication.bean.RemoteConnect;
import com.valletor.iotcommunication.bean.UsrDevice;
import com.valletor.iotcommunication.search.IotSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IOTComm {
	private final String TAG = IOTComm.class.getSimpleName();
	/**
	 * Single shared instance; exit() resets it to null so that the next getIOTCommInstance call
	 * builds a fresh one.
	 */
	private static IOTComm instance = null;

	/**
	 * Receives every event; the receivers and sendData check it for null, so events are dropped
	 * while none is set.
	 */
	private IOTCommDelegate cDelegete;

	private ConnectDeviceReceiver connectDeviceReceiver;
	private FindADeviceReceiver findADeviceReceiver;
	private Context context;

	/**
	 * Known devices keyed by MAC. A record can come from a search with no connection, or carry one
	 * attached by connectDeviceWithMAC.
	 */
	private Map<String, UsrDevice> devices = new HashMap<String, UsrDevice>();

	public static final String FIND_A_DEVICE = "com.valletor.iotcommunication.search.FIND_A_DEVICE";
	private final String ACTION_CONNECT_DEVICE = "com.valletor.iotcommunication.IOTComm.CONNECT";

	/**
	 * Values of the "action" extra on connect broadcasts, which ConnectDeviceReceiver uses to pick
	 * the delegate call.
	 */
	private final String CONNECT_RECEIVE = "connect_receive";
	private final String CONNECT_SUCCESS = "connect_success";
	private final String CONNECT_BREAK = "connect_break";

	/**
	 * Turns IotSearch results into broadcasts: each found device becomes a FIND_A_DEVICE intent
	 * with the raw reply under "data" and the device under "dev", and the end of a search becomes
	 * one carrying only search_info=search_finish.
	 */
	private IotSearch.SearchDataCallBack searchDataCallBack = new IotSearch.SearchDataCallBack() {


		@Override
		public void onDataCallBack(Context context, byte[] data, UsrDevice uDev) {
			if (context != null) {
				Intent intent = new Intent(FIND_A_DEVICE);// 绑定隐式意图
				Bundle bundle = new Bundle();
				bundle.putByteArray("data", data);
				bundle.putSerializable("dev", uDev);
				intent.putExtras(bundle);
				// Limiting the intent to this package keeps it out of other apps' receivers.
				intent.setPackage(context.getPackageName());

				context.sendBroadcast(intent);
			}
		}


		@Override
		public void searchFinish(Context context) {
			if (context != null) {
				Intent intent = new Intent(FIND_A_DEVICE);// 绑定隐式意图
				intent.putExtra("search_info", "search_finish");
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent);
			}
		}

	};

	private ErrorInfo errorInfo = new ErrorInfo();

	/**
	 * Both receivers are registered here, so search and connect broadcasts are heard from the
	 * first use.
	 */
	private IOTComm(Context context) {
		this.context = context;
		registerNeededReceiver();
	}

	/**
	 * Synchronized so concurrent first calls create only one instance; the context from that first
	 * call is kept and later ones are ignored.
	 */
	public static synchronized IOTComm getIOTCommInstance(Context context) {
		if (instance == null) {
			instance = new IOTComm(context);
		}
		return instance;
	}

	/**
	 * 局域网广播搜索设备
	 *
	 */
	public void searchDevicesWithTimeout(Context context, int timeOut) {
		// Each call starts a new IotSearch; results come back through searchDataCallBack and
		// FindADeviceReceiver, not as a return value.
		IotSearch iotSearc = new IotSearch(context, timeOut,
				searchDataCallBack);
		iotSearc.search();
	}

	/**
	 * 注册反馈接收器
	 *
	 */
	private void registerNeededReceiver() {
		findADeviceReceiver = new FindADeviceReceiver();
		IntentFilter filter = new IntentFilter(FIND_A_DEVICE);
		registerAppReceiver(findADeviceReceiver, filter);
		connectDeviceReceiver = new ConnectDeviceReceiver();
		IntentFilter connFilter = new IntentFilter(
				ACTION_CONNECT_DEVICE);
		registerAppReceiver(connectDeviceReceiver, connFilter);
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From TIRAMISU on the receivers are registered as not exported, so only broadcasts from
		// inside the app reach them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * 连接指定的设备
	 *
	 */
	public boolean connectDeviceWithMAC(Context context, Boolean isLocal,
			final String mac, String pasd, String address, int port,
			int timeOut) {
		BaseConnect connect = null;
		// isLocal is unboxed here, so it must not be null. Local connections also send the
		// password after connecting; remote ones do not.
		if (isLocal) {
			connect = new LocalConnect(address, mac, pasd, port, isLocal);
		} else {
			connect = new RemoteConnect(address, mac, pasd, port, isLocal);
		}
		// These callbacks run on connection threads, so each event is rebroadcast with an "action"
		// extra and the delegate is called from ConnectDeviceReceiver instead.
		connect.setrListener(new BaseConnect.ReceiveDataListener() {

			@Override
			public void onReceive(byte[] data, String mac) {
				Intent intent = new Intent(ACTION_CONNECT_DEVICE);// 绑定隐式意图
				Bundle bundle = new Bundle();
				bundle.putByteArray("data", data);
				bundle.putString("action", CONNECT_RECEIVE);
				bundle.putString("mac", mac);
				intent.putExtras(bundle);
				intent.setPackage(context.getPackageName());

				context.sendBroadcast(intent);
			}

			@Override
			public void connectSuccess(String mac) {
				Intent intent = new Intent(ACTION_CONNECT_DEVICE);// 绑定隐式意图
				Bundle bundle = new Bundle();
				bundle.putString("action", CONNECT_SUCCESS);
				bundle.putString("mac", mac);
				intent.putExtras(bundle);
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent);

			}

			@Override
			public void connectBreak(String info, String mac) {

				Intent intent = new Intent(ACTION_CONNECT_DEVICE);// 绑定隐式意图
				Bundle bundle = new Bundle();
				bundle.putString("action", CONNECT_BREAK);
				bundle.putString("mac", mac);
				bundle.putString("info", info);

				intent.putExtras(bundle);
				intent.setPackage(context.getPackageName());

				context.sendBroadcast(intent);

			}
		});
		// An existing record keeps its search data but has its old connection closed first, which
		// sends a "Connect is closed" break for this MAC before the new socket opens.
		if (devices.containsKey(mac)) {
			Log.d(TAG, "------------>contains:" + mac);
			if (devices.get(mac).getBaseConnect() != null) {
				devices.get(mac).getBaseConnect().closeConnect();
			}
			devices.get(mac).setBaseConnect(connect);
		} else {
			Log.d(TAG, "------------>not contains:" + mac);
			UsrDevice uDev = new UsrDevice();
			uDev.setDevMac(mac);
			uDev.setDevIp(address);
			uDev.setBaseConnect(connect);
			devices.put(mac, uDev);
		}
		// Blocks for up to timeOut ms. The record stays in the map even if this returns false, so
		// a later sendData gets error_006 from the break broadcast and error_007 directly.
		boolean isConnected = connect.connect(timeOut);
		Log.d(TAG, "------------>connected:" + isConnected + " mac:" + mac);
		return isConnected;
	}

	/**
	 * Dispatches connect broadcasts by their "action" extra to the success, data or info callback.
	 * Every intent this class sends to that action carries the extra.
	 */
	private class ConnectDeviceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getStringExtra("action");
			if (action.equals(CONNECT_SUCCESS)) {
				if (cDelegete != null) {
					String mac = intent.getStringExtra("mac");
					cDelegete.tcpDidConnectSuccessWithMAC(mac);
				}
			}
			if (action.equals(CONNECT_RECEIVE)) {
				if (cDelegete != null) {
					byte[] data = intent.getByteArrayExtra("data");
					String mac = intent.getStringExtra("mac");
					cDelegete.tcpDidReceivedData(data, mac);
				}
			}
			if (action.equals(CONNECT_BREAK)) {
				if (cDelegete != null) {
					String mac = intent.getStringExtra("mac");
					String info = intent.getStringExtra("info");
					cDelegete.iotCommunicateInfo(info, mac);
				}
			}
		}

	}

	/**
	 * 根据MAC地址来向设备发送数据
	 */
	public void sendData(String mac, byte[] data) {
		for (String devMac : devices.keySet()) {
			Log.d(TAG, devMac);
		}
		// An unknown MAC, or a record without a connection such as one only found by search, is
		// reported as error_007 without trying to send.
		if (!devices.containsKey(mac) || devices.get(mac).getBaseConnect() == null) {
			Log.d(TAG, "-------->send data fail not contains dev  mac:" + mac);
			if (cDelegete != null) {
				cDelegete.iotCommunicateInfo("error_007", mac);
			}
			return;
		}
		try {
			// send returns false when the connection is down or the write fails; both become
			// error_007, while success is reported as plain text.
			boolean isSend = devices.get(mac).getBaseConnect().send(data);
			if (cDelegete != null) {
				if (isSend) {
					cDelegete.iotCommunicateInfo("Success to send data", mac);
				} else {
					cDelegete.iotCommunicateInfo("error_007", mac);
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * 根据MAC地址来移除指定的设备连接
	 */
	public void removeConnectWithMAC(String mac) {
		if (!devices.containsKey(mac)) {
			Log.d(TAG, "-------->break connect fail not contains dev  mac:"
					+ mac);
			return;
		}
		// Closing fires a "Connect is closed" broadcast that reaches the delegate after the entry
		// is already gone.
		if (devices.get(mac).getBaseConnect() != null) {
			devices.get(mac).getBaseConnect().closeConnect();
		}
		devices.remove(mac);

		Log.d(TAG, "-------->break connect  mac:" + mac);
	}

	/**
	 * 清楚所有设备连接
	 */
	public void clearAllConnect() {
		if (devices == null) {
			return;
		}
		// Closes every connection, then empties the map in one step after the loop.
		Iterator<String> iterator = devices.keySet().iterator();
		while (iterator.hasNext()) {
			String mac = iterator.next();
			BaseConnect connect = devices.get(mac).getBaseConnect();
			if (connect != null) {
				connect.closeConnect();
				Log.d(TAG, "-------->break connect mac:" + mac);
			}

		}
		devices.clear();
	}

	/**
	 * 清楚局域网设备连接
	 */
	public void clearAllLocalConnect() {
		if (devices == null) {
			return;
		}
		// Keys to drop are collected and removed after the loop, because removing from the map
		// while iterating its keySet would throw ConcurrentModificationException. Records without
		// a connection stay.
		ArrayList<String> list = new ArrayList<String>();
		Iterator<String> iterator = devices.keySet().iterator();
		while (iterator.hasNext()) {
			String mac = iterator.next();
			BaseConnect connect = devices.get(mac).getBaseConnect();
			if (connect != null) {
				if (connect.isLocal()) {
					connect.closeConnect();
					list.add(mac);
				}
				Log.d(TAG, "-------->break connect  mac:" + mac);
			}

		}
		for (String mac : list) {
			devices.remove(mac);
		}

	}

	/**
	 * 清楚远端设备连接
	 */
	public void clearAllRemoteConnect() {
		if (devices == null) {
			return;
		}
		// Same scheme as clearAllLocalConnect, but selects connections whose isLocal() is false.
		ArrayList<String> list = new ArrayList<String>();
		Iterator<String> iterator = devices.keySet().iterator();
		while (iterator.hasNext()) {
			String mac = iterator.next();
			BaseConnect connect = devices.get(mac).getBaseConnect();
			if (connect != null) {
				if (!connect.isLocal()) {
					connect.closeConnect();
					list.add(mac);
				}
				Log.d(TAG, "-------->break connect  dev  mac:" + mac);
			}

		}
		for (String mac : list) {
			devices.remove(mac);
		}

	}

	public void setcDelegete(IOTCommDelegate cDelegete) {
		this.cDelegete = cDelegete;
	}

	private class FindADeviceReceiver extends BroadcastReceiver {



		@Override
		public void onReceive(Context context, Intent intent) {

			// A broadcast without the search_finish marker is treated as a found-device result.
			String searchInfo = intent.getStringExtra("search_info");

			if (searchInfo != null && searchInfo.equals("search_finish")) {
				if (cDelegete != null) {
					cDelegete.searchFinish();
				}
			} else {
				Bundle bundle = intent.getExtras();
				byte[] data = bundle.getByteArray("data");
				UsrDevice uDev = (UsrDevice) bundle.getSerializable("dev");
				// If the MAC is already known, its connection moves onto the new record, so a
				// repeated search keeps an open connection.
				if (devices.containsKey(uDev.getDevMac())) {
					uDev.setBaseConnect(devices.get(uDev.getDevMac()).getBaseConnect());
				}
				devices.put(uDev.getDevMac(), uDev);
				if (cDelegete != null) {
					cDelegete.receivedSearchResultData(data);
				}
			}
		}

	}

	/**
	 * 根据状态码获取详细信息
	 */
	public String getErrorInfo(String errorCode) {
		return errorInfo.getErrorInfo(errorCode);
	}

	/**
	 * Receivers are unregistered before connections close, so the break broadcasts from closing no
	 * longer reach the delegate. Clearing the instance lets the next getIOTCommInstance register
	 * fresh receivers.
	 */
	public void exit() {
		if (findADeviceReceiver != null) {
			context.unregisterReceiver(findADeviceReceiver);
		}
		if (connectDeviceReceiver != null) {
			context.unregisterReceiver(connectDeviceReceiver);
		}
		clearAllConnect();
		instance = null;
	}

}
