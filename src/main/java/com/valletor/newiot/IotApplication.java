/*
 * Connects the app's screens to the IOTComm device layer. It receives IOTComm callbacks, turns
 * device replies into Handler messages for the screen registered through setHandler, and queues
 * outgoing commands onto one background SendMsgThread. onCreate restores the saved user and server
 * address. onResume must run before sendData has any effect, because it creates the IOTComm
 * instance, the send thread and the Wi-Fi and multicast locks; loginOut releases the locks, saves
 * the user and stops the thread. The shared connectDev flag tells the reply parsers whether a
 * reply answers a user-started connectDevice or a background state check. Static helpers cover
 * icon lookup, bitmap downscaling and caching, and Wi-Fi status, while a seven-thread pool runs
 * checks, uploads and icon downloads.
 */
package com.valletor.newiot;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.valletor.iotcommunication.IOTComm;
import com.valletor.iotcommunication.IOTCommDelegate;
import com.valletor.newiot.bean.DMessage;
import com.valletor.newiot.bean.Device;
import com.valletor.newiot.bean.Icon;
import com.valletor.newiot.bean.User;
import com.valletor.newiot.net.NetTool;
import com.valletor.newiot.net.UrlUtil;
import com.valletor.newiot.net.VolleyManager;
import com.valletor.newiot.util.CmdUtil;
import com.valletor.newiot.util.JsonUtil;
import com.valletor.newiot.util.StringUtil;
import com.valletor.newiot.util.UIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IotApplication extends Application implements IOTCommDelegate {

	/**
	 * Set by onResume or lazily by getIotComm, and cleared by loginOut. Methods that use it
	 * directly, such as the check methods, must run while one of those has set it.
	 */
	private IOTComm iotComm;

	/**
	 * Message.what used by tcpDidReceivedData for each framed command it forwards; the receiver
	 * reads the bundle keys "mac" and "data".
	 */
	public static final int RECEIVE_DATA = 128;

	/**
	 * Broadcast by iotCommunicateInfo when a connection error code arrives; the "mac" extra names
	 * the affected device.
	 */
	public static final String ACTION_CONNECT_BREAK = "iot_application_connect_break";

	/**
	 * Single receiver of all device events: whichever screen called setHandler last gets them. The
	 * check, connect, search and reply-parsing paths send to it directly, so it must be set before
	 * any of them start.
	 */
	private Handler handler;
	/**
	 * True while a user-started connectDevice waits for its reply. The reply parsers then report
	 * DEVICE_CONNECT or an error and reset it; when false, a reply is reported as a state update
	 * instead. Both check methods clear it before probing.
	 */
	private boolean connectDev = false;

	private SendMsgThread sendMsgThread;

	/**
	 * Twelve background drawables: index 0 is sourceiconbg and indices 1 to 11 are the numbered
	 * p_iconbg variants.
	 */
	public static int[] devSourceIcon = { R.drawable.sourceiconbg,
			R.drawable.p_iconbg1, R.drawable.p_iconbg2, R.drawable.p_iconbg3,
			R.drawable.p_iconbg4, R.drawable.p_iconbg5, R.drawable.p_iconbg6,
			R.drawable.p_iconbg7, R.drawable.p_iconbg8, R.drawable.p_iconbg9,
			R.drawable.p_iconbg10, R.drawable.p_iconbg11 };

	private VolleyManager volleyManager;

	private Context context;

	/**
	 * Seven workers shared by the device checks, both uploads and saveIcons, so an eighth
	 * concurrent task waits for a free thread.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(7);

	/**
	 * Held from onResume until loginOut so the Wi-Fi stack keeps delivering multicast packets to
	 * the app.
	 */
	private WifiManager.MulticastLock lock;

	/**
	 * Held over the same span as the multicast lock, keeping the Wi-Fi radio from going to sleep.
	 */
	private WifiManager.WifiLock wifiLock;

	/**
	 * Logged-in account. onCreate restores it from the private file login_user and loginOut saves
	 * it back; it is null when that file is absent or unreadable.
	 */
	public static User user;

	/**
	 * Gate for remote devices: while false, connectDevice refuses any non-local device with
	 * PLEASE_LOGIN_FIRST. loginOut resets it.
	 */
	public static boolean loginSuccess = false;

	@Override
	public void onCreate() {
		super.onCreate();

		System.out.println("WifiControl------------->onCreate");
		// The application itself serves as the Context passed to connect calls made on worker
		// threads.
		context = this;
		AndroidSharedPreferences.init(this);
		volleyManager = new VolleyManager(this);

		// readObject yields null for a missing or unreadable file, so user may still be null after
		// this line.
		user = (User) readObject("login_user");

		// A stored server host replaces UrlUtil's defaults by being formatted into the API base
		// and into the device image prefix; with nothing stored, the defaults stay.
		String server = AndroidSharedPreferences.getString("server_home", null);
		if (!StringUtil.isEmpty(server)) {
			UrlUtil.REMOTE_IP = server;
			UrlUtil.URL_HOME = String.format("http://%s/api.php/", server);
			UrlUtil.URL_IMG_PREFFIX = String
					.format("http://%s/Public/Device/", server);
		}

		// Must run before any screen calls ImageLoader.getInstance() to display images.
		initImageLoader(getApplicationContext());
	}

	/**
	 * Configures the shared image loader with below-normal thread priority, one cached size per
	 * image in memory, MD5-hashed disk cache file names and last-in-first-out task order, so the
	 * newest request is served first.
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs()
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Application has no onResume of its own, so a caller must invoke this explicitly. Each call
	 * starts a new SendMsgThread and acquires new locks, replacing the earlier references.
	 */
	public void onResume() {
		iotComm = IOTComm.getIOTCommInstance(this);
		iotComm.setcDelegete(this);

		sendMsgThread = new SendMsgThread(iotComm);
		sendMsgThread.start();

		WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		lock = manager.createMulticastLock("wifi_ctrl_sim");
		lock.acquire();

		wifiLock = manager.createWifiLock("wifi_iot_lock");
		wifiLock.acquire();
	}

	/**
	 * Creates IOTComm lazily and registers this object as its delegate, but it does not start the
	 * send thread. sendData therefore stays a no-op until onResume runs.
	 */
	public IOTComm getIotComm() {
		if (iotComm == null) {
			iotComm = IOTComm.getIOTCommInstance(this);
			iotComm.setcDelegete(this);
		}
		return iotComm;
	}

	/**
	 * 通信出现异常，通知界面
	 * 
	 * */
	@Override
	public void iotCommunicateInfo(String errinfo, String mac) {
		// errinfo must be non-null, since equals is called on it. Only the codes error_002 and
		// error_006 raise ACTION_CONNECT_BREAK, and only the exact text "Success to send data"
		// raises SEND_SUCCESS; any other text is only printed.
		System.out.println("errinfo------->" + errinfo + " mac:" + mac);
		if (errinfo.equals("error_002") || errinfo.equals("error_006")) {
			Intent intent = new Intent(ACTION_CONNECT_BREAK);
			intent.putExtra("mac", mac);
			sendBroadcast(intent);
		}

		if ("Success to send data".equals(errinfo)) {
			Intent intent = new Intent(SEND_SUCCESS);
			intent.putExtra("mac", mac);
			sendBroadcast(intent);
		}
	}

	@Override
	public void receivedSearchResultData(byte[] data) {

		// A search reply needs at least 36 bytes; only the first 36 are checked and decoded, and
		// any extra bytes are ignored.
		if (data == null || data.length < 36) {
			return;
		}

		int stInx = 0;
		int sum = 0;
		// The checksum is the negated sum of the signed bytes 0 to 34, truncated to 8 bits. For
		// example, bytes summing to 300 give (byte)(-300 & 0xff) = 0xD4, which must equal byte 35.
		for (int i = 0; i < 35; i++) {
			sum -= data[stInx + i];
		}

		if (((byte) (sum & 0xff)) == data[stInx + 35]) {

			byte[] rev = new byte[36];
			System.arraycopy(data, stInx, rev, 0, 36);
			final Device device = new Device();
			device.decode(rev);

			// Frames that fail the checksum, or that arrive while no handler is set, produce no
			// DEVICE_ADD.
			if (handler != null) {
				Message msg = handler.obtainMessage(DeviceFragment.DEVICE_ADD, device);
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * 检查本地设备
	 * 
	 * */
	public void checkLocalDeviceState(final Device device) {
		// Probes a local device on the pool with timeout 500. A failed connect reports
		// DEVICE_STATE with arg1 0. A successful one reports nothing here; the device's later ok
		// or no reply makes localDeviceState send DEVICE_STATE 1 or 2.
		System.out.println("checkLocalDev-------------->" + device.getMac());

		// Clearing the flag makes the coming reply count as a state check rather than a user
		// connect.
		connectDev = false;

		executor.execute(new Thread() {

			@Override
			public void run() {
				boolean isConnect = iotComm.connectDeviceWithMAC(context,
						device.isLocal(), device.getMac(), device.getPasd(),
						device.getIp(), device.getPort(), 500);

				if (!isConnect) {
					Message msg = handler.obtainMessage(DeviceFragment.DEVICE_STATE, 0, 0,
							device.getMac());
					handler.sendMessage(msg);
				}
			}
		});

	}

	/**
	 * 检查远程设备
	 * 
	 * */
	public void checkRemoteDeviceState(final Device device) {

		// Probes a remote device with timeout 3000 and requires user to be non-null. On connect it
		// sends the account check command, whose $-coded reply remoteDeviceState parses; on
		// failure it reports DEVICE_REMOTE_STATE with arg1 0.
		connectDev = false;

		executor.execute(new Thread() {

			@Override
			public void run() {
				boolean isConnect = iotComm.connectDeviceWithMAC(context,
						device.isLocal(), device.getMac(), device.getPasd(),
						device.getIp(), device.getPort(), 3000);

				if (isConnect) {
					byte[] data = CmdUtil.getCheckRemoteDeviceData(
							device.getMac(), user.getAccount(),
							user.getPasdNormal());
					sendData(device.getMac(), data);
				} else {
					Message msg = handler.obtainMessage(DeviceFragment.DEVICE_REMOTE_STATE, 0, 0,
							device.getMac());
					handler.sendMessage(msg);
				}

			}
		});

	}

	/**
	 * 连接设备，获取连接结果。检查设置密码
	 * 
	 * */
	public void connectDevice(final Device device, final String pasd,
			final int timeOut) {

		// Runs on a new thread of its own rather than on the shared pool, so it does not queue
		// behind pool tasks.
		new Thread() {
			@Override
			public void run() {

				// The login check runs before connectDev is set, so a refused attempt leaves the
				// flag as it was.
				if (!device.isLocal() && !loginSuccess) {
					handler.sendEmptyMessage(DeviceFragment.PLEASE_LOGIN_FIRST);
					return;
				}

				// Set before connecting so that the reply parsers treat the answer as this user
				// connect.
				connectDev = true;

				boolean isConnect = iotComm.connectDeviceWithMAC(context,
						device.isLocal(), device.getMac(), device.getPasd(),
						device.getIp(), device.getPort(), timeOut);

				System.out.println("connnect--------->dev.toString:"
						+ device.toString());

				// On remote success it sends the account check, and the outcome arrives later
				// through remoteDeviceState. On local success nothing is sent and the code waits
				// for ok or no. Only a failed connect, local or remote, reports DEVICE_CONNECT
				// with arg1 0 and the Device object.
				if (!device.isLocal() && isConnect) {
					if (user != null) {
						byte[] data = CmdUtil.getCheckRemoteDeviceData(
								device.getMac(), user.getAccount(),
								user.getPasdNormal());
						sendData(device.getMac(), data);
					}
				} else {
					System.out.println("WifiApplication---------->isConnect:"
							+ isConnect);
					if (!isConnect) {
						Message msg = handler.obtainMessage(DeviceFragment.DEVICE_CONNECT, 0, 0, device);
						handler.sendMessage(msg);
					}
				}
			}
		}.start();
	}

	@Override
	public void tcpDidReceivedData(byte[] data, String mac) {

		System.out.println("Application rec data------->"
				+ StringUtil.bytesToHexString(data));

		// 判断设备状态
		if (localDeviceState(data, mac)) {
			return;
		} else if (remoteDeviceState(data, mac)) {
			return;
		}

		List<byte[]> cmds = CmdUtil.unPackData(data);

		for (byte[] cmd : cmds) {

			if ((cmd[0] & 0xff) == 0xaa && (cmd[1] & 0xff) == 0x55) {
				if (handler != null) {
					Message msg = handler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putString("mac", mac);
					bundle.putByteArray("data", cmd);
					msg.setData(bundle);
					msg.what = RECEIVE_DATA;
					handler.sendMessage(msg);
				}
			} else {
				// The first frame without that header ends the loop, so it and all later frames in
				// this packet are dropped.
				break;
			}
		}
	}

	/**
	 * Connect success is not handled here; outcomes come from connectDeviceWithMAC's return value
	 * and from the device's reply.
	 */
	@Override
	public void tcpDidConnectSuccessWithMAC(String mac) {

	}

	/**
	 * 判断本地设备回复数据
	 * 
	 * */
	private boolean localDeviceState(byte[] data, String mac) {
		// Recognises the local replies "no" and "ok" in any case and returns true when it handled
		// one. For no, a pending user connect gets DEVICE_PASD_ERROR and a state check gets
		// DEVICE_STATE 2; the connection is dropped either way. For ok, a user connect gets
		// DEVICE_CONNECT 1 and the link stays open, while a state check gets DEVICE_STATE 1 and
		// the link is dropped.
		boolean isPasd = false;
		Message msg;
		try {
			// The whole packet is decoded as text, so only a reply made of exactly these letters
			// matches.
			String resultCode = new String(data, "utf-8").toLowerCase();

			if ("no".equals(resultCode)) {
				System.out.println("no----------->" + mac);
				if (connectDev) {
					msg = handler.obtainMessage(DeviceFragment.DEVICE_PASD_ERROR);
					connectDev = false;
				} else {
					msg = handler.obtainMessage(DeviceFragment.DEVICE_STATE, 2, 0, mac);
				}

				handler.sendMessage(msg);
				isPasd = true;

				iotComm.removeConnectWithMAC(mac);

			} else if ("ok".equals(new String(data, "utf-8").toLowerCase(
					Locale.getDefault()))) {
				System.out.println("ok----------->" + mac);
				isPasd = true;
				if (connectDev) {
					connectDev = false;
					msg = handler.obtainMessage(DeviceFragment.DEVICE_CONNECT, 1, 0, mac);
					handler.sendMessage(msg);
				} else {
					msg = handler.obtainMessage(DeviceFragment.DEVICE_STATE, 1, 0, mac);
					handler.sendMessage(msg);
					iotComm.removeConnectWithMAC(mac);
				}

			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			isPasd = false;
		}
		return isPasd;
	}

	/**
	 * 判断远程设备回复数据
	 * */
	private boolean remoteDeviceState(byte[] data, String mac) {

		// Returns true for any of the remote codes $0 to $5. $0 reports DEVICE_OFFLINE to a user
		// connect, or DEVICE_REMOTE_STATE 0 to a state check. $2, $3 and $4 always report
		// DEVICE_REMOTE_STATE 0. All four of these drop the connection, and $5 is consumed without
		// any message.
		System.out.println("remoteDeviceState----------->mac:" + mac);

		boolean isPasd = false;
		Message msg;

		try {
			String resultCode = new String(data, "utf-8").toLowerCase(Locale
					.getDefault());

			if ("$0".equals(resultCode)) {
				System.out.println("$0------------->" + " in");
				if (connectDev) {
					connectDev = false;
					msg = handler.obtainMessage(DeviceFragment.DEVICE_OFFLINE);
				} else {
					msg = handler.obtainMessage(DeviceFragment.DEVICE_REMOTE_STATE, 0, 0, mac);
				}
				handler.sendMessage(msg);
				iotComm.removeConnectWithMAC(mac);
				isPasd = true;

			} else if ("$2".equals(resultCode)) {

				System.out.println("no----------->" + mac);

				msg = handler.obtainMessage(DeviceFragment.DEVICE_REMOTE_STATE, 0, 0, mac);
				handler.sendMessage(msg);
				iotComm.removeConnectWithMAC(mac);
				isPasd = true;

			} else if (resultCode.startsWith("$1")) {

				System.out.println("ok----------->" + mac);

				if (connectDev) {
					connectDev = false;
					msg = handler.obtainMessage(DeviceFragment.DEVICE_CONNECT, 1, 0, mac);
					handler.sendMessage(msg);
				} else {
					iotComm.removeConnectWithMAC(mac);
				}
				msg = handler.obtainMessage(DeviceFragment.DEVICE_REMOTE_STATE, 1, 0, mac);
				Bundle bundle = new Bundle();
				bundle.putString("dev_name", new String(data, "utf-8").substring(2));
				msg.setData(bundle);
				handler.sendMessage(msg);

				isPasd = true;

			} else if ("$3".equals(resultCode)) {
				isPasd = true;
				msg = handler.obtainMessage(DeviceFragment.DEVICE_REMOTE_STATE, 0, 0, mac);
				handler.sendMessage(msg);
				iotComm.removeConnectWithMAC(mac);
			} else if ("$4".equals(resultCode)) {
				isPasd = true;
				msg = handler.obtainMessage(DeviceFragment.DEVICE_REMOTE_STATE, 0, 0, mac);
				handler.sendMessage(msg);
				iotComm.removeConnectWithMAC(mac);
			} else if ("$5".equals(resultCode)) {
				isPasd = true;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return isPasd;
	}

	@Override
	public void searchFinish() {
		// Forwards the end of a device search as DEVICE_FINISH.
		handler.sendEmptyMessage(DeviceFragment.DEVICE_FINISH);
		System.out.println("---------------收索完毕---------------");
	}

	/**
	 * Replaces any earlier receiver rather than adding one.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Wifi 通信接口方法
	 * 
	 * @param mac
	 */
	public void removeConnnectWithMac(String mac) {
		// Does nothing after loginOut, because iotComm is null by then.
		if (iotComm != null) {
			iotComm.removeConnectWithMAC(mac);
		}
	}

	/**
	 * Hands the command to the send thread instead of writing on the caller's thread. It is
	 * silently dropped when no thread exists, that is before onResume or after loginOut.
	 */
	public void sendData(String mac, byte[] data) {
		if (sendMsgThread != null) {
			DMessage msg = new DMessage(mac, data);
			sendMsgThread.putMsg(msg);
		}
	}

	/**
	 * 设置发送线程的运行状态
	 */
	private void closeReceiv() {

		// Clears the loop flag and wakes the thread, so run() leaves its wait and ends without
		// sending anything more.
		if (sendMsgThread != null) {
			sendMsgThread.setReceive(false);
		}
	}

	/**
	 * 发送线程
	 * 
	 * */
	private class SendMsgThread extends Thread {

		private Queue<DMessage> sendMsgQuene = new LinkedList<DMessage>();
		private boolean receive = true;

		private IOTComm iotComm;

		public SendMsgThread(IOTComm iotComm) {
			this.iotComm = iotComm;
		}

		/**
		 * Notifies only when the queue is empty, because a non-empty queue means run() has not yet
		 * drained it. The woken thread cannot proceed until this method releases the monitor, so
		 * offering after the notify still works.
		 */
		public synchronized void putMsg(DMessage msg) {
			if (sendMsgQuene.size() == 0) {
				notify();
			}
			sendMsgQuene.offer(msg);
		}

		@Override
		public void run() {
			synchronized (this) {
				// Drains every queued message in order, whatever its MAC, then waits. An interrupt
				// is printed and the loop carries on while receive stays true.
				while (receive) {
					while (sendMsgQuene.size() > 0) {

						DMessage msg = sendMsgQuene.poll();
						if (iotComm != null) {
							iotComm.sendData(msg.getMac(), msg.getData());

							System.out.println("send cmd--->"
									+ StringUtil.bytesToHexString(msg.getData()));
							Log.e("tttt",
									StringUtil.bytesToHexString(msg.getData()));
						}
					}
					try {
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		public synchronized void setReceive(boolean receive) {
			this.receive = receive;
			notify();
		}
	}

	/**
	 * 退出时，保存数据
	 * 
	 * @param ser
	 * @param file
	 * @return
	 */
	public boolean saveObject(Serializable ser, String file) {
		// Serializes one object into a private file, replacing its contents. It returns true only
		// when the write and flush succeed; any exception is printed and yields false. Close
		// errors are ignored, including a null stream when opening failed, and a null object is
		// written as a serialized null.
		boolean isSuccess = false;
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = openFileOutput(file, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(ser);
			oos.flush();
			isSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				oos.close();
			} catch (Exception e) {
			}
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
		return isSuccess;
	}

	public Serializable readObject(String file) {
		// Returns null when the file is absent, unreadable or not a valid serialized object. An
		// InvalidClassException, raised when the stored class description no longer matches the
		// current class, deletes the file so that later reads stop failing.
		if (!isExistDataCache(file))
			return null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = openFileInput(file);
			ois = new ObjectInputStream(fis);
			return (Serializable) ois.readObject();
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof InvalidClassException) {
				File data = getFileStreamPath(file);
				data.delete();
			}
		} finally {
			try {
				ois.close();
			} catch (Exception e) {
			}
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * 判断当前缓存是否存在：缓存的目录+缓存的文件名
	 * 
	 * @param cachefile
	 * @return
	 */
	private boolean isExistDataCache(String cachefile) {
		// Checks the same app-private directory that openFileInput and openFileOutput use.
		boolean exist = false;
		File data = getFileStreamPath(cachefile);
		if (data.exists())
			exist = true;
		return exist;
	}

	public void exit() {
		// Logs out and then kills the process, so code after a call to exit never runs.
		loginOut();
		System.gc();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void loginOut() {

		// Requires onResume to have run, since both locks are read directly; each lock is released
		// only if it is still held.
		if (wifiLock.isHeld()) {
			wifiLock.release();
		}

		if (lock.isHeld()) {
			lock.release();
		}

		if (user != null) {
			// The normal password also goes to preferences. The user object is saved even when
			// null, which makes the next onCreate restore null.
			AndroidSharedPreferences
					.putString("pasd_normal", user.getPasdNormal());
		}
		saveObject(user, "login_user");

		loginSuccess = false;

		if (iotComm != null) { // a second MainActivity's log out finds it gone
			iotComm.exit();
		}
		closeReceiv();
		// Dropping both references lets a later onResume build a fresh connection and send thread.
		iotComm = null;
		sendMsgThread = null;
	}

	public static int devTypeIcon(int type) {
		// Maps device types 1 to 5 to the drawables dev1 to dev5. Any other type returns -1, so
		// callers must check the result before using it as a resource.
		int resId = -1;
		switch (type) {
		case 1:
			resId = R.drawable.dev1;
			break;
		case 2:
			resId = R.drawable.dev2;
			break;
		case 3:
			resId = R.drawable.dev3;
			break;
		case 4:
			resId = R.drawable.dev4;
			break;
		case 5:
			resId = R.drawable.dev5;
			break;
		}

		return resId;
	}

	public static String deyTypeIconPath(String fileName, String filesPath) {
		StringBuffer bpsStringFile = new StringBuffer();
		bpsStringFile.append(filesPath).append("/");
		bpsStringFile.append(fileName);
		return "file://" + bpsStringFile.toString();
	}

	public static Bitmap getBitmap2(String fileName) {

		// Decodes a file downsampled toward 200 px on its longer side. A first pass reads only the
		// size; the scale is that side divided by 200 and truncated. A 1000x600 image gives scale
		// 5, which BitmapFactory rounds down to the power of two 4, decoding at 250x150. Square
		// images and images within 200 px keep scale 1.
		BitmapFactory.Options options = new BitmapFactory.Options();

		// 设置只解码图片边沿数据
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, options);

		options.inJustDecodeBounds = false;
		int w = options.outWidth;
		int h = options.outHeight;
		float hh = 200;// 这里设置高度为200f
		float ww = 200;// 这里设置宽度为200f

		// 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
		int scale = 1;
		if (w > h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
			scale = (int) (options.outWidth / ww);
		} else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
			scale = (int) (options.outHeight / hh);
		}
		if (scale <= 0)
			scale = 1;
		options.inSampleSize = scale;// 设置缩放比例

		options.inSampleSize = scale;// 设置缩放比例
		options.inPreferredConfig = Bitmap.Config.RGB_565;// 不保存透明度，默认为ARGB_8888，可以节省一半内存
		options.inPurgeable = true; // Tell to gc that whether it needs free
									// memory, the Bitmap can be cleared
		options.inInputShareable = true; // Which kind of reference will be used
											// to recover the Bitmap data after
											// being clear, when it will be used
											// in the future
		return BitmapFactory.decodeFile(fileName, options);
	}

	/**
	 * Decodes a file from the app-private directory at full size, returning null when the file is
	 * missing or cannot be decoded.
	 */
	public static Bitmap getBitmap(String fileName, Context context) {
		Bitmap bitmap = null;
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(fileName);
			bitmap = BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return bitmap;
	}

	public static Bitmap saveToCatch(String fileName, String catchName,
			Context context) {

		// Downsamples with the same 200 px rule as getBitmap2, then stores the result as a
		// quality-100 JPEG in the private file catchName. It returns null only when decoding
		// fails; write errors are printed and the bitmap is still returned.
		BitmapFactory.Options options = new BitmapFactory.Options();

		// 设置只解码图片边沿数据
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, options);
		options.inJustDecodeBounds = false;
		int w = options.outWidth;
		int h = options.outHeight;
		float hh = 200;// 这里设置高度为200f
		float ww = 200;// 这里设置宽度为200f

		// 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
		int scale = 1;
		if (w > h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
			scale = (int) (options.outWidth / ww);
		} else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
			scale = (int) (options.outHeight / hh);
		}
		if (scale <= 0)
			scale = 1;
		options.inSampleSize = scale;// 设置缩放比例

		options.inSampleSize = scale;// 设置缩放比例
		options.inPreferredConfig = Bitmap.Config.RGB_565;// 不保存透明度，默认为ARGB_8888，可以节省一半内存
		options.inPurgeable = true; // Tell to gc that whether it needs free
									// memory, the Bitmap can be cleared
		options.inInputShareable = true; // Which kind of reference will be used
											// to recover the Bitmap data after
											// being clear, when it will be used
											// in the future
		Bitmap bitmap = null;// 位图
		bitmap = BitmapFactory.decodeFile(fileName, options);
		if (bitmap == null) {
			return null;
		}
		try {

			FileOutputStream fos = context.openFileOutput(catchName,
					Context.MODE_PRIVATE);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public static void saveIconCatch(String catchName, Bitmap bitmap,
			Context context) {

		// Stores the bitmap as a quality-100 JPEG in the private file catchName, replacing earlier
		// contents; errors are printed, not thrown.
		try {

			FileOutputStream fos = context.openFileOutput(catchName,
					Context.MODE_PRIVATE);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存设备Icon到sd卡
	 * 
	 * @param bitmap
	 * @return
	 */
	public static String saveBitmapToSdcard(String fileName, Bitmap bitmap,
			Context context) {
		// Saves to iot/images/<fileName>.jpg on external storage as a quality-30 JPEG, creating
		// the directory on first use. It returns the absolute path, or null when storage is
		// unmounted (with a toast) or the write fails.
		String path = null;
		// 判断sdcard是否挂载
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			UIUtil.toastShow(context, R.string.camerauutilmessage1);
			return path;
		}
		String SD_PATH = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		File file = new File(SD_PATH + "/iot/images");
		if (!file.exists()) {
			file.mkdirs();
		}
		String jpegName = fileName + ".jpg";// 图片名字
		File jpegFile = new File(SD_PATH + "/iot/images/" + jpegName);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(jpegFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 30, fos);
			fos.flush();
			path = jpegFile.getAbsolutePath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				System.gc();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return path;
	}

	public VolleyManager getVolleyManager() {
		return volleyManager;
	}

	public void upload(final int current, final int total, final Device dev,
			Context context, final Handler handler) {

		// Requires a non-null user, since the account and password are read from it.
		final Map<String, String> params = new HashMap<String, String>();

		params.put("account", user.getAccount());
		params.put("password", user.getPasd());
		// The MAC is sent without dashes; for example 12-34-56 becomes 123456.
		params.put("mac", dev.getMac().replace("-", ""));
		params.put("name", dev.getName());
		params.put("pass", dev.getPasd());

		final Map<String, File> fileMap = new HashMap<String, File>();

		// A relative icon path is resolved inside the app files directory. Paths starting with
		// http are already on the server and are not sent again.
		if (dev.getIconNPath() != null && !dev.getIconNPath().startsWith("http")) {
			String filePath = context.getFilesDir().getAbsolutePath() + "/"
					+ dev.getIconNPath();
			File imgFile = new File(filePath);
			fileMap.put("img", imgFile);
		}

		executor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					String result = NetTool.uploadFile2(UrlUtil.URL_HOME
							+ "Device/update", params, fileMap);
					Object[] obs = JsonUtil.decodeJson(result);

					// In a batch numbered 0 to total-1, only the call with current == total - 1
					// closes the dialog and reports UPLOAD_INFO, carrying element 1 of the decoded
					// reply, or no object on failure. For example, with total 3 only current 2
					// reports.
					if (current == total - 1) {
						DeviceFragment.dissmissDialog();
						Message msg = handler.obtainMessage(DeviceFragment.UPLOAD_INFO, obs[1]);
						handler.sendMessage(msg);
					}

				} catch (Exception e) {
					e.printStackTrace();
					if (current == total - 1) {
						DeviceFragment.dissmissDialog();
						handler.sendEmptyMessage(DeviceFragment.UPLOAD_INFO);
					}
				}
			}
		});

	}

	/**
	 * Posts the given fields and files to the same Device/update endpoint and sends the decoded
	 * reply array under the caller's what code. Failures are only printed, so the handler gets no
	 * message on error.
	 */
	public void upload(final Map<String, String> params,
			final Map<String, File> fileMap, final Context context,
			final Handler handler, final int what) {

		executor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					String result = NetTool.uploadFile2(UrlUtil.URL_HOME
							+ "Device/update", params, fileMap);
					Object[] obs = JsonUtil.decodeJson(result);
					Message msg = handler.obtainMessage(what, obs);
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Broadcast by iotCommunicateInfo when a send is confirmed, with the device MAC in the "mac"
	 * extra.
	 */
	public static final String SEND_SUCCESS = "Send_Success";

	/**
	 * 保存Icons
	 * 
	 * @param list
	 * @param context
	 * @param handler
	 */
	public void saveIcons(List<Icon> list, final Context context,
			final Handler handler) {

		// Each icon downloads in parallel on the pool and is cached as <type>.jpg. Messages
		// therefore arrive in completion order, not list order.
		for (final Icon icon : list) {

			executor.execute(new Runnable() {

				@Override
				public void run() {

					byte[] img = NetTool.getImageByteArray(icon.getImgPath());

					Message msg;

					if (img != null) {

						Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0,
								img.length);

						if (bitmap != null) {
							saveIconCatch(icon.getType() + ".jpg", bitmap, context);
						}

						// Each icon yields one message with what 1 and arg1 set to the icon type;
						// arg2 is 1 only when the image both downloaded and decoded.
						msg = handler.obtainMessage(1, icon.getType(), bitmap != null ? 1 : 0);
					} else {
						msg = handler.obtainMessage(1, icon.getType(), 0);
					}
					handler.sendMessage(msg);

				}
			});
		}

	}

	/**
	 * Returns true when any network whose type name is exactly WIFI is connected, and false when
	 * the connectivity service or its list is unavailable.
	 */
	public static boolean isWiFiActive(Context inContext) {
		Context context = inContext.getApplicationContext();
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getTypeName().equals("WIFI")
							&& info[i].isConnected()) {
						return true;
					}
				}
			}
		}
		return false;
	}

}
