package com.valletor.newiot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.iot.zxing.view.CaptureActivity;
import com.valletor.autolink.AutoLinkActivity;
import com.valletor.iotcommunication.IOTComm;
import com.valletor.newiot.adapter.DeviceAdapter;
import com.valletor.newiot.bean.Device;
import com.valletor.newiot.bean.User;
import com.valletor.newiot.dialog.AddDevDialog;
import com.valletor.newiot.dialog.DeleteDialog;
import com.valletor.newiot.dialog.DevConfigDialog;
import com.valletor.newiot.dialog.InputPasdDialog;
import com.valletor.newiot.dialog.MyProgressDialog;
import com.valletor.newiot.net.NetTool;
import com.valletor.newiot.net.UrlUtil;
import com.valletor.newiot.uiwidget.FilpperDeleteListView;
import com.valletor.newiot.util.CmdUtil;
import com.valletor.newiot.util.JsonUtil;
import com.valletor.newiot.util.Md5;
import com.valletor.newiot.util.QPC1Text;
import com.valletor.newiot.util.SpinLock;
import com.valletor.newiot.util.StringUtil;
import com.valletor.newiot.util.UIUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONObject;

public class DeviceFragment extends Fragment implements View.OnClickListener {
	/**
	 * Message codes matched in handler.handleMessage; ACTIVE_RESULT and CHECK_REMOTE_DEV are sent
	 * from this class, and ADD_ACTIVE_REMOTE_DEV is passed to application.upload as the reply code
	 * for an uploaded device.
	 */
	public static final int DEVICE_ADD = 0;
	public static final int DEVICE_FINISH = 1;
	public static final int DEVICE_STATE = 2;
	public static final int DEVICE_CONNECT = 3;
	public static final int DEVICE_PASD_ERROR = 4;
	public static final int ACTIVE_RESULT = 5;
	public static final int DEVICE_OTHER_ERROR = 6;
	public static final int DEVICE_REMOTE_STATE = 7;
	public static final int UPLOAD_INFO = 8;
	public static final int DEVICE_OFFLINE = 9;
	public static final int DEVICE_CLEAR_ALL_REMOTE = 10;
	public static final int CHECK_REMOTE_DEV = 12;
	public static final int PLEASE_LOGIN_FIRST = 13;
	public static final int ADD_ACTIVE_REMOTE_DEV = 14;
	
	/**
	 * Static, so it is shared by every instance; refresh sets it and a timer clears it 2500 ms
	 * later, so a second refresh inside that window does nothing.
	 */
	public static boolean searching = false;
	private ImageView ivBtnAdd, ivBtnFresh;
	private LinearLayout llSearchPb;
	private FilpperDeleteListView lvDevices;
	/**
	 * Loaded from the saved "dev_list" object in initView and set to null in onDestroyView, which
	 * is why several handler cases check it for null before touching it.
	 */
	private List<Device> listDevs;
	private DeviceAdapter adapter;

	private PopupWindow popupWindow;
	public static final String SYN_TO_SER_TAG = "syn_to_ser";
	private LinearLayout llActiveDev, llOpenAll, llCloseAll, llLinkNewDev;
	private DevMsgStatusReceiver devMsgStatusReceiver;
	private IOTComm iotComm;
	/**
	 * The device the current action works on: set by a tap, a long press, the row menu or the
	 * closeOpenAll worker, and read by the DEVICE_CONNECT, DEVICE_PASD_ERROR and RECEIVE_DATA
	 * cases; decodeData sets it back to null when a modify session ends.
	 */
	private Device device;//点击item的设备
	private InputPasdDialog inputPasdDialog;//输入密码对话框
	private DevConfigDialog devConfigDialog;//设备配置右键菜单对话框
	/**
	 * Static so that the static synFromSer and dissmissDialog can reach it; it is created in
	 * initView and stays null until then.
	 */
	private static MyProgressDialog pDialog;
	private AddDevDialog addDevDialog;//远程添加设备对话框
	private SynFromSerReceiver synFromSerReceiver;//接收服务器返回的设备数据广播
	public static final String ACTION_SYN_FROM_SER = "action_syn_from_ser";
	private IotApplication application;
	public final String TAG = "Device_Fragment";
	/**
	 * While true, a DEVICE_CONNECT answer sends the next queued modify command instead of the
	 * normal connect handling; setModefyFalse clears it 2000 ms after onActivityResult, and
	 * decodeData clears it when the session ends.
	 */
	private boolean modifyDevMode = false;
	/**
	 * New device password, copied onto device only when the device's 0xf3 reply decodes to 1.
	 */
	private String modifyPasd;
	/**
	 * True for popup actions and false for a row tap; in DEVICE_CONNECT it chooses between sending
	 * the group command and opening CtrlDevAct.
	 */
	private boolean isClickPop = false;
	/**
	 * Passed to CmdUtil.closeOpenAllOut: 1 for the open-all entry, 0 for close-all.
	 */
	private int devOption = 0;
	/**
	 * closeOpenAll's worker thread takes this lock after each connect request, so it waits before
	 * moving to the next device. While isClickPop is set, DEVICE_CONNECT releases it after the open
	 * or close command has gone out, or after a failed connect, as does DEVICE_PASD_ERROR.
	 */
	private SpinLock slock = new SpinLock();
	/**
	 * Modify commands in send order, name first and then password; the first goes out on
	 * DEVICE_CONNECT and each later one after decodeData has handled the previous reply.
	 */
	private Queue<byte[]> modifyData = new LinkedList<byte[]>();
	private DeleteDialog delDialog;
	public final int REQUEST_CODE_GALLERY = 0x0;
	public final int REQUEST_CODE_TAKE_PHOTO = 0x1;
	public final int REQUEST_CODE_MODIFY_NAME = 0x3;
	private RefreshReceiver refreshReceiver;
	public final static String REFRESH = "device_refresh";
	/**
	 * Filled on the main thread by DEVICE_ADD and drained by the thread that checkLocalDevice
	 * starts.
	 */
	private Queue<Device> localDevQueue = new LinkedList<Device>();
	private boolean isPause = false;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for the whole fragment; most actions go through it, including connecting, sending,
		// saving and uploading.
		application = (IotApplication) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// All three receivers registered here are unregistered in onDestroyView; the sync receiver
		// is local to the app, the other two listen for normal broadcasts.
		synFromSerReceiver = new SynFromSerReceiver();
		IntentFilter intentFilter = new IntentFilter(ACTION_SYN_FROM_SER);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(synFromSerReceiver, intentFilter);
		
		devMsgStatusReceiver = new DevMsgStatusReceiver();
		IntentFilter sendSuccessFilter = new IntentFilter("Send_Success");
		getActivity().registerReceiver(devMsgStatusReceiver, sendSuccessFilter);
		
		refreshReceiver = new RefreshReceiver();
		IntentFilter refreshFilter = new IntentFilter(REFRESH);
		getActivity().registerReceiver(refreshReceiver, refreshFilter);
		
		View view = inflater.inflate(R.layout.fragment_device, container, false);
		initView(view);
		// Lets the application deliver search, state and connection results to this fragment;
		// onResume registers it again.
		application.setHandler(handler);
		
		delDialog = new DeleteDialog(getActivity(), R.style.dialog);
		delDialog.setConfirmListener(new DeleteDialog.ConfirmListener(){
			// The ly6_dev menu entry shows this dialog only when IotApplication.user is set, and
			// device is the row the menu was opened for; the progress dialog is closed by the
			// delete response.
			public void onConfirm() {
				delDialog.dismiss();
				User user = IotApplication.user;
				//向服务器解绑设备
				delete(getActivity(), user.getAccount(), user.getPasd(), device.getMac());
				pDialog.show();
			}
		});
		return view;
	}
	
	public void onResume() {
		super.onResume();
		isPause = false;
		application.setHandler(handler);
	}

	private void initView(View view) {
		ivBtnFresh = (ImageView) view.findViewById(R.id.imRefresh);
		ivBtnAdd = (ImageView) view.findViewById(R.id.imAdd);
		lvDevices = (FilpperDeleteListView) view.findViewById(R.id.lv_device);
		llSearchPb = (LinearLayout) view.findViewById(R.id.ll_search_pb);
		
		ivBtnFresh.setOnClickListener(this);
		ivBtnAdd.setOnClickListener(this);
		
		initPopupWindow();

		// The list survives view recreation while the fragment lives, so it is read back from
		// storage only when it is null, on first creation or after onDestroyView dropped it.
		if (listDevs == null) {
			listDevs = (List<Device>) application.readObject("dev_list");
		}
		if (listDevs == null) {
			listDevs = new ArrayList<Device>();
		} 
		// ClickListMenu reads the row position from the clicked view's tag to open the row menu.
		adapter = new DeviceAdapter(getActivity(), listDevs, new ClickListMenu());
		lvDevices.setAdapter(adapter);
		lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View convertView, int position,
					long id) {
				// A tap is a single-device action, so clearing isClickPop makes a successful
				// DEVICE_CONNECT open the control screen rather than send a group command.
				isClickPop = false;
				Device dev = listDevs.get(position);
				device = dev;
				// State 2 is set by DEVICE_PASD_ERROR; such a device asks for a new password
				// before any connect attempt.
				if(dev.getState() == 2) {//密码错误
					inputPasdDialog.show();//如果是密码错误，重新输入密码
				}else {
					// The 3000 argument is the connect timeout passed on; the answer is handled by
					// the DEVICE_CONNECT or DEVICE_PASD_ERROR case of handler.
					application.connectDevice(dev, dev.getPasd(), 3000);
				}
			}
		});
		
		lvDevices.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View convertView,
					int position, long id) {
				device = listDevs.get(position);
				// The last argument is 1 for the long-press menu, while ClickListMenu passes 0;
				// showAbove chooses on which side the menu opens.
				devConfigDialog.showDialog(listDevs.get(position), convertView, showAbove(position), 1);
				return true;
			}
		});
		
		lvDevices.setFilpperDeleteListener(new FilpperDeleteListView.FilpperDeleteListener(){
			public void filpperDelete(int which) {
				// Removes the row only from the local list and only in memory; it is written out
				// at the next save and is not sent to the server.
				listDevs.remove(which);
				adapter.notifyDataSetChanged();
			}
		});
		
		pDialog = new MyProgressDialog(getActivity(), R.style.ProgressBarStyle);
		
		addDevDialog = new AddDevDialog(getActivity(), R.style.dialog);
		addDevDialog.setOnConfirmListener(new AddDevDialog.OnConfirmListener(){
			@Override
			public void onConfirm(String mac, String ip, String port, String pasd) {
				
				// Integer.parseInt throws NumberFormatException for a non-numeric port before the
				// list changes. A match by Device.equals, as used by contains and indexOf, keeps
				// the existing entry with its name and icon and only takes the new address, port
				// and password.
				Device dev = new Device();
				dev.setMac(mac);
				dev.setIp(ip);
				dev.setName("远程");
				dev.setPasd(pasd);
				dev.setLocal(false);
				dev.setType(-1);
				dev.setPort(Integer.parseInt(port));
				if(!listDevs.contains(dev)){
					listDevs.add(dev);
				}else {
					int index = listDevs.indexOf(dev);
					dev = listDevs.get(index);
					dev.setIp(ip);
					dev.setPasd(pasd);
					dev.setPort(Integer.parseInt(port));
				}
				adapter.notifyDataSetChanged();
				// Saved first, then checked on the LAN through checkLocalDeviceState.
				save(false);
				application.checkLocalDeviceState(dev);
			}
		});
		
		devConfigDialog = new DevConfigDialog(getActivity(), new DevConfigListener());
		inputPasdDialog = new InputPasdDialog(getActivity(), R.style.dialog_no_dim);
		//设置密码输入框回调监听
		inputPasdDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_input_pasd_dialog_ok: {
					// check() returns 0 when the input is rejected, and the dialog stays open for
					// another try.
					int resultCode = inputPasdDialog.check();
					if(resultCode == 0) {
						return;
					}
					inputPasdDialog.dismiss();
					String pasd = inputPasdDialog.getPasd();
					// The new password is kept on device so later taps and the saved list use it,
					// then the connect is retried with it.
					device.setPasd(pasd);
					application.connectDevice(device, device.getPasd(), 3000);
				}
					break;
				case R.id.btn_input_pasd_dialog_cancel: {
					inputPasdDialog.dismiss();
				}
					break;
				default:
					break;
				}
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or empty results are ignored.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (data == null) {
			return;
		}
		switch (requestCode) {
		case MainActivity.REQUEST_CODE_ACTIVE:
			// Result of CaptureActivity started by the activate entry: the returned device is
			// listed and uploaded to the server at once.
			Device dev = (Device) data.getSerializableExtra("act_dev");
			listDevs.add(dev);
			adapter.notifyDataSetChanged();
			setParamUploadDev(dev);
			break;
		case REQUEST_CODE_MODIFY_NAME:
			// Name and icon change locally at once, while name and password changes go to the
			// device as commands. Example with both changed: the queue holds the name command,
			// then the password command; the 5000 ms connect answer sends the first, its 0xF4 or
			// 0xF5 reply sends the second, and the 0xf3 reply ends the session.
			final String iconPath = data.getStringExtra("icon_path");
			final String name = data.getStringExtra("dev_name");
			boolean nameChange = data.getBooleanExtra("name_change", false);
			boolean pasdChange = data.getBooleanExtra("pasd_change", false);
			String oldPasd = data.getStringExtra("dev_old_pasd");
			String newPasd = data.getStringExtra("dev_new_pasd");
			if (!StringUtil.isEmpty(name)) {
				device.setName(name);
			}
			if (!StringUtil.isEmpty(iconPath)) {
				device.setIconNPath(iconPath);
				
				// Clearing the adapter's cached image for this path makes the row load the new
				// icon instead of an old cached one.
				int index = listDevs.indexOf(device);
				listDevs.get(index).setIconNPath(iconPath);
				adapter.clearImageCatch(iconPath);
			}
			
			if (nameChange) {				
				modifyData.offer(CmdUtil.getModifyDevName(name));
			}
			if (pasdChange) {
				modifyPasd = newPasd;
				modifyData.offer(CmdUtil.getModifyPasdCmd(oldPasd, newPasd));
			}
			// A connection is opened only when at least one command is queued; a name or icon
			// change alone needs no device contact.
			if (modifyData.size() > 0) {
				modifyDevMode = true;
				application.connectDevice(device, device.getPasd(), 5000);
			}
			// The queue is drained only while modifyDevMode holds, and this ends it 2000 ms from
			// now whether or not all replies have come back.
			setModefyFalse();
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 扫描设备
	 */
	private void searchDevice() {
		if (application != null) {			
			// iotComm is taken from the application on first use and reused; the search runs off
			// the main thread with a 1500 ms timeout, shorter than the 2500 ms progress window in
			// refresh.
			if (iotComm == null) {
				iotComm = application.getIotComm();
			}
			new Thread() {
				public void run() {
					iotComm.searchDevicesWithTimeout(getActivity(), 1500);
				}
			}.start();
		}
	}
	
	/**
	 * 根据mac更改设备ui状态
	 * @param mac
	 * @param state
	 */
	private void setDeviceState(String mac, int state){
		if(listDevs != null){
			for (int i = 0; i < listDevs.size(); i++) {
				Device dev = listDevs.get(i);
				// Exact match on the MAC string, unlike the case-insensitive match in
				// setRemoteDeviceState; every matching row is updated.
				if (dev.getMac().equals(mac)) {
					dev.setState(state);
					updateSingle(i, dev);
				}
			}
		}
	}
	
	/**
	 * 更新单条listView
	 * @param itemIndex
	 * @param dev
	 */
	private void updateSingle(int itemIndex, Device dev) {
		// Only visible rows have child views, so the list index is shifted by the first visible
		// position: with rows 5 to 9 visible, item 7 is child 2. An off-screen item gives null and
		// the whole list is redrawn instead.
		int firstVisibleP = lvDevices.getFirstVisiblePosition();
		View v = lvDevices.getChildAt(itemIndex - firstVisibleP);
		if(v == null){
			adapter.notifyDataSetChanged();
		}else{
			DeviceAdapter.ViewHolder vh = (DeviceAdapter.ViewHolder) v.getTag();
			if(vh != null){				
				adapter.updateSingle(vh, dev);
			}
		}
	}
	
	/**
	 * 向服务器上传设备
	 */
	private void setParamUploadDev(Device dev) {
		User user = IotApplication.user;
		// Callers reach this only after checking that IotApplication.user is set. The MAC is sent
		// without dashes, so "12-34-56" becomes "123456".
		Map<String, String> params = new HashMap<String, String>();
		params.put("account", user.getAccount());
		params.put("password", user.getPasd());
		params.put("mac", dev.getMac().replace("-", ""));
		params.put("name", dev.getName());
		params.put("pass", dev.getPasd());
		
		HashMap<String, File> fileMap = new HashMap<String, File>();
		//如果设备的图标路径不为空且不是网址
		if(dev.getIconNPath() != null && !dev.getIconNPath().startsWith("http")){
			//保存至本地文件夹名
			String filePath = getActivity().getFilesDir().getAbsolutePath() + "/" + dev.getIconNPath();
			File imgFile = new File(filePath);
			fileMap.put("img", imgFile);
		}
		// The reply arrives on handler with code ADD_ACTIVE_REMOTE_DEV.
		application.upload(params, fileMap, getActivity(), handler, ADD_ACTIVE_REMOTE_DEV);
	}
	
	private void setModefyFalse() {
		// Runs on the handler's thread after 2000 ms, so a modify session that needs longer
		// replies stops sending the rest of modifyData.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				modifyDevMode = false;
			}
		}, 2000);
	}
	
	private void setRemoteDeviceState(String mac, int state, String name) {
		if(listDevs != null){
			for (Device dev : listDevs) {
				// MAC match ignores case; a null name keeps the current one, and the whole list is
				// redrawn once after the loop.
				if(dev.getMac().equalsIgnoreCase(mac)){
					dev.setState(state);
					if(name != null){
						dev.setName(name);
					}
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 按钮监听
	 */
	@Override
	public void onClick(View v) {
		// Separate if blocks rather than else-if; a view matches at most one of the fields, so one
		// branch runs.
		if (v == ivBtnFresh) {
			refresh();//刷新
		}
		if (v == ivBtnAdd) {//添加
			popupWindow.showAsDropDown(v);
		}
		if (v == llActiveDev) {//激活
			popupWindow.dismiss();
			// Marks the next connect answers as belonging to a popup action, so a single tap later
			// must clear it again.
			isClickPop = true;
			User user = IotApplication.user;
			if (user == null) {
				UIUtil.toastShow(getActivity(), R.string.tcpdatamessage1);
				return;
			}
			Intent intent = new Intent(getActivity(), CaptureActivity.class);
			startActivityForResult(intent, MainActivity.REQUEST_CODE_ACTIVE);
		}
		if (v == llOpenAll) {
			popupWindow.dismiss();
			devOption = 1;
			isClickPop = true;
			//组合开
			closeOpenAll();
		}
		if (v == llCloseAll) {
			popupWindow.dismiss();
			isClickPop = true;
			//组合关
			devOption = 0;
			closeOpenAll();
		}
		if (v == llLinkNewDev) {
			popupWindow.dismiss();
			isClickPop = true;
			addDevDialog.show();
		}
		
	}
	
	/**
	 * Runs off the main thread. Only devices in state 1 are reconnected, one at a time, gated by
	 * slock. It walks a copy of listDevs, since a failed connect regroups the list by state.
	 */
	private void closeOpenAll() {
		final List<Device> devs = new ArrayList<Device>(listDevs);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				int lenth = devs.size();
				for (int i = 0; i < lenth; i++) {
					Device dev = devs.get(i);
					if (dev.getState() == 1) {//已连接
						// Writes the shared selected device from this worker so that the
						// DEVICE_CONNECT case marks this device connected; the group command
						// itself uses the MAC carried in the message.
						device = dev;
						application.connectDevice(dev,
								dev.getPasd(), 3000);
						// The loop goes on to the next device only when the handler calls
						// slock.unlock for this connect.
						slock.lock();
					}
				}
			}
		}).start();
	}
	
	//刷新
	public void refresh() {
		if(!searching){
			// Every device goes to state 0 and local ones take the remote address, so only devices
			// found again on the LAN or confirmed remotely end up connected.
			resetState();//点击刷新把所有设备改为未连接状
			searching = true;
            searchDevice();//发现设备
            
            // The list animations are cleared at the start of each search.
            adapter.clearAnim();
            
            llSearchPb.setVisibility(View.VISIBLE);
            // The flag and the progress bar are cleared by this timer after 2500 ms, not by the
            // end of the search.
            handler.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    searching = false;     
                    llSearchPb.setVisibility(View.GONE);
                }
            }, 2500);
		}
	}
	
	public void onPause() {
		super.onPause();
		isPause = true;
	}
	
	public void onDestroyView() {
		super.onDestroyView();
		// The list is saved before it is cleared and set to null; the null makes handler cases
		// that arrive later skip their work.
		adapter.clear();
		save(true);
		listDevs.clear();
		listDevs = null;
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(synFromSerReceiver);
		getActivity().unregisterReceiver(devMsgStatusReceiver);
		getActivity().unregisterReceiver(refreshReceiver);
		// Cancels pending Volley requests carrying the SYN_TO_SER_TAG tag.
		application.getVolleyManager().cancelAllSepcialRequests(SYN_TO_SER_TAG);
	}
	
	
	private void save(boolean exit) {
		// Writes the whole current list under "dev_list", the key initView reads back; the exit
		// argument does not change what is written.
		application.saveObject((Serializable) listDevs, "dev_list");
	}
	
	private void resetState() {
		if(listDevs != null){
			for (Device dev : listDevs) {				
				dev.setState(0);
				// Clears each row's delete flag as well as its state.
				dev.setDelete(false);
				if(dev.isLocal()){
					dev.setLocal(false);
					dev.setIp(UrlUtil.REMOTE_IP);
					dev.setPort(8900);
				}
			}
		}
	}
	
	/**
	 * 检测局域网的在线状态
	 */
	private void checkLocalDevice() {
		// Checks the queued LAN devices one at a time on a background thread, 100 ms apart, and
		// then posts CHECK_REMOTE_DEV so remote checks start only after every local check has been
		// sent.
		new Thread() {
			public void run() {
				while(localDevQueue.size() > 0){
					Device dev = localDevQueue.poll();//设备出队
					System.out.println("checklocalDev------------->601");
					application.checkLocalDeviceState(dev);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}//局域网隔100毫秒发送一次指令检测在线状态
				}
				handler.sendEmptyMessage(DeviceFragment.CHECK_REMOTE_DEV);//局域网检测完毕检测另一类远程设备
			}
		}.start();
	}
	
	/**
	 * 是否显示上方dialog
	 * @param position
	 * @return
	 */
	private boolean showAbove(int position) {
		// Rows 0 to 2 always open the menu below. Further down it opens above when more visible
		// rows lie above than below: with rows 0 to 9 visible, position 7 has 7 above and 2 below
		// and returns true, position 4 has 4 and 5 and returns false.
		if(position > 2) {
			int first = lvDevices.getFirstVisiblePosition();
			int last = lvDevices.getLastVisiblePosition();
			int aboveInterval = position - first;
			int belowInterval = last - position;
			if(aboveInterval > belowInterval) {
				return true;
			}else {
				return false;
			}
		}else {
			return false;
		}
	}
	
	private void initPopupWindow() {
		View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_device_menu, null);
		llActiveDev = (LinearLayout) contentView.findViewById(R.id.active_dev);
		llOpenAll = (LinearLayout) contentView.findViewById(R.id.open_all);
		llCloseAll = (LinearLayout) contentView.findViewById(R.id.close_all);
		llLinkNewDev = (LinearLayout) contentView.findViewById(R.id.link_new_dev);
		llActiveDev.setOnClickListener(this);
		llOpenAll.setOnClickListener(this);
		llCloseAll.setOnClickListener(this);
		llLinkNewDev.setOnClickListener(this);
		// Focusable with a background drawable and outside touch enabled, so a touch outside the
		// popup dismisses it.
		popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
	}
	
	/**
	 * dev解码
	 */
	private void decodeData(byte [] data) {
		try {			
			// A frame needs at least 6 bytes, with 0xaa in byte 0 and 0x55 in byte 1; byte 5 picks
			// the reply type, and anything shorter or with other header bytes is ignored.
			if (data.length < 6) {
				return;
			}
			int h1 = data[0] & 0x0ff;
			int h0 = data[1] & 0x0ff;
			if (h0 != 0x55 || h1 != 0xaa) {
				return;
			}
			int cmdType = data[5] & 0x0ff;
			switch (cmdType) {
			case 0xf3:
				// A decoded result of 1 means the device took the new password: device becomes
				// connected and keeps modifyPasd; any other result only shows the error text.
				int result = CmdUtil.decode_f3_data(data);
				if (result == 1) {
					UIUtil.toastShow(getActivity(), R.string.changepwdsucc);
					device.setState(1);
					device.setPasd(modifyPasd);
					adapter.notifyDataSetChanged();
				}else {
					UIUtil.toastShow(getActivity(), R.string.passwderror1);
				}
				break;
			case 0xF4:
				String name = CmdUtil.decode_f4_data(data);
				device.setName(name);
				adapter.notifyDataSetChanged();
				break;
			case 0xF5:
				String name1 = CmdUtil.decode_f5_data(data);
				device.setName(name1);
				adapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
			// After any valid frame, including reply types not handled above, the next queued
			// command is sent while the session lasts; otherwise the connection is dropped and
			// device cleared, so later RECEIVE_DATA frames are ignored until a new selection.
			if(device != null && modifyData.size() > 0 && modifyDevMode){
				application.sendData(device.getMac(), modifyData.poll());
			}else {
				application.removeConnnectWithMac(device.getMac());
				modifyDevMode = false;
				device = null;
			}
		}catch(Exception ex) {
			UIUtil.toastShow(getActivity(), R.string.data_error);
			ex.printStackTrace();
		}
	}
	
	private void active(final String account, final String pasd,
			final String mac, final String serialNum, final Handler handler) {
		final HashMap<String, String> paramters = new HashMap<String, String>();
		// The serial number from the row menu is sent as "devicepass", along with the account
		// credentials and the dash-free MAC.
		paramters.put("account", account);
		paramters.put("password", pasd);
		paramters.put("mac", mac);
		paramters.put("devicepass", serialNum);
		new Thread() {
			public void run() {
				try {
					// The decoded result is read elsewhere as [status, info, payload]. On an
					// exception ACTIVE_RESULT carries no result, which shows the failure.
					String result = NetTool.doPost(UrlUtil.URL_HOME + "Device/active", paramters);
					Message msg = handler.obtainMessage();
					Object[] data = JsonUtil.decodeJson(result);
					msg.obj = data;
					msg.what = ACTIVE_RESULT;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(ACTIVE_RESULT);
				}
			}
		}.start();
	}
	
	private void activeError(String info) {
		// The info must be exactly "code,text", otherwise nothing is shown. Example "2,abc" gives
		// the hasBeenActived text formatted with "abc"; a non-numeric code makes parseInt throw.
		String[] infoArr = info.split(",");
		if (infoArr.length == 2) {
			int code = Integer.parseInt(infoArr[0]);
			switch (code) {
			case 0:
				UIUtil.toastShow(getActivity(), R.string.nodeviceInDB);
				break;
			case 1:
				UIUtil.toastShow(getActivity(), R.string.deviceDisable);
				break;
			case 2:
				UIUtil.toastShow(getActivity(), String.format(getResources().getString(R.string.hasBeenActived), infoArr[1]));
				break;
			case 3:
				UIUtil.toastShow(getActivity(), R.string.addDBFailed);
				break;
			case 4:
				UIUtil.toastShow(getActivity(), R.string.activedButNoUser);
				break;
			case 5:
				UIUtil.toastShow(getActivity(), R.string.snWrong);
				break;

			default:
				UIUtil.toastShow(getActivity(), R.string.failed);
				break;
			}
		}
	}
	
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the fragment, and every case runs there.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Any message, whatever its code, first closes the progress dialog, which is how
			// uploads, activation and other shown dialogs end.
			if(pDialog.isShowing()){
				pDialog.dismiss();				
			}

			switch (msg.what) {
			case DEVICE_ADD:
				Device dev = (Device) msg.obj;
				// Devices of type 0 are never listed or checked. The application keeps this
				// handler after onDestroyView has dropped the list, so late answers are skipped.
				if(dev.getType() != 0 && listDevs != null){
					if (!listDevs.contains(dev)) {
						listDevs.add(dev);
					} else {// 重复添加设备
						int index = listDevs.indexOf(dev);
						Device delDev = listDevs.remove(index);
						System.out.println("delDevIConPath----------->" + delDev.getIconNPath());
						dev.setIconNPath(delDev.getIconNPath());
						dev.setPasd(delDev.getPasd());
						listDevs.add(dev);
					}
					// Queued here and checked only once DEVICE_FINISH starts checkLocalDevice.
					localDevQueue.offer(dev);
				}
				break;
			case DEVICE_FINISH:
				if (listDevs == null) {
					break;
				}
				// The search is complete: the list is redrawn, the LAN check chain starts, and the
				// list is saved.
				adapter.notifyDataSetChanged();
				checkLocalDevice();//检测局域网在线状态
				save(false);
				break;
			case DEVICE_STATE:
				// obj carries the MAC and arg1 the new state.
				String mac = (String) msg.obj;
				setDeviceState(mac, msg.arg1);
				break;
			case DEVICE_CONNECT:
				// In modify mode the connect answer only triggers the first queued command; arg1
				// is not looked at and the normal handling below is skipped.
				if (modifyDevMode && device != null) {
					if (modifyData.size() > 0) {
						application.sendData(device.getMac(), modifyData.poll());
					}
					break;
				}
				// arg1 of 1 means the connect succeeded and obj carries the device's MAC.
				if (msg.arg1 == 1) {
					device.setState(1);
					adapter.notifyDataSetChanged();
				}
				
				if(msg.arg1 == 1){//连接成功
					String mac1 = (String) msg.obj;

					if (isClickPop) {
						// Sends the open or close command chosen by devOption, then lets the
						// closeOpenAll worker move on.
						CmdUtil.closeOpenAllOut(mac1, application, devOption);
						slock.unlock();
					}else {
						// A single tap opens the control screen with the MAC, the name and the
						// type of the selected device.
						Intent intent = new Intent(getActivity(), CtrlDevAct.class);
						intent.putExtra("mac", mac1);
						intent.putExtra("dev_name", device.getName());
						intent.putExtra("dev_type", device.getType());
						getActivity().startActivity(intent);
					}
				}else {
					UIUtil.toastShow(getActivity(), R.string.connect_false);
					// A failed connect puts the device back to state 0 and, during a group action,
					// still releases the worker.
					device.setState(0);
					adapter.notifyDataSetChanged();
					if (isClickPop) {
						slock.unlock();
					}
				}
				
				break;
			case DEVICE_PASD_ERROR:
				UIUtil.toastShow(getActivity(), R.string.pasd_error);
				// State 2 makes the next tap on this row ask for a password first.
				device.setState(2);
				adapter.notifyDataSetChanged();
				if (isClickPop) {
					slock.unlock();
				}
				break;
			case ACTIVE_RESULT:
				Object[] data = (Object[]) msg.obj;
				if (data == null) {
					UIUtil.toastShow(getActivity(), R.string.failed);
				}else {
					// Status 1 is success. The payload in data[2] is wrapped in brackets so
					// Device.parser receives an array, and the first parsed device replaces the
					// listed one, moves to the end and is uploaded.
					if (((Integer)data[0]).intValue() == 1) {
						UIUtil.toastShow(getActivity(), R.string.jihuochenggong);
						String jsonStr = "[" + data[2] + "]";
						System.out.println("jsonStr------->" + jsonStr);
						List<Device> list = Device.parser(jsonStr);
						if (list.size() > 0) {
							Device activeDev = list.get(0);
							int index = listDevs.indexOf(activeDev);
							listDevs.remove(index);
							listDevs.add(activeDev);
							adapter.notifyDataSetChanged();
							setParamUploadDev(activeDev);
						}
					}else {
						// On any other status, data[1] holds the "code,text" info that activeError
						// turns into a message.
						String info = (String) data[1];
						activeError(info);
					}
				}
				break;
			case DEVICE_OTHER_ERROR:
				if(msg.arg1 == 0){
					UIUtil.toastShow(getActivity(), R.string.loginresult3);
				}else {
					UIUtil.toastShow(getActivity(), R.string.loginresult4);
				}
				break;
			case DEVICE_REMOTE_STATE:
				String mac2 = (String) msg.obj;
				// The name comes from the "dev_name" extra and may be null, which keeps the
				// current name.
				String name = msg.getData().getString("dev_name");
				setRemoteDeviceState(mac2, msg.arg1, name);
				break;
			case CHECK_REMOTE_DEV:
				checkRemoteDevice();
				break;
			case PLEASE_LOGIN_FIRST:
				UIUtil.toastShow(getActivity(), R.string.login_control_remote_dev);
				break;
			// RECEIVE_DATA carries raw device bytes. They are decoded only when the MAC matches the
			// currently selected device.
			case IotApplication.RECEIVE_DATA:// 收到设备数据
				Bundle bundle = msg.getData();
				if(device != null && device.getMac().equals(bundle.getString("mac"))){
					decodeData(bundle.getByteArray("data"));
				}
				break;
			case DEVICE_CLEAR_ALL_REMOTE:
				// Drops every connection held by iotComm.
				iotComm.clearAllConnect();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 关闭进度对话框
	 */
	public static void dissmissDialog(){
		// Static so code without this fragment instance can close the dialog; before initView has
		// run there is nothing to close.
		if (pDialog != null) {
			pDialog.dismiss();
		}
	}
	
	/**
	 * 向服务器上传设备
	 */
	public void uploadDevices(){
		// Each device is uploaded with its index and the total count; the last answer dismisses
		// the dialog, so it shows only when there is something to upload.
		if (listDevs.isEmpty()) {
			return;
		}
		pDialog.show();
		for (int i = 0; i < listDevs.size(); i++) {
			// Each call gets the device's index and the list size, so the upload side can tell
			// which reply is the last.
			application.upload(i, listDevs.size(), listDevs.get(i), getActivity(), handler);
		}
	}
	
	private class DevMsgStatusReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	private class ClickListMenu implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Expects the clicked view's tag to hold the row position as an Integer; mode 0 marks
			// the row-menu button, as opposed to the long press.
			int position = (Integer) v.getTag();
			device = listDevs.get(position);
			devConfigDialog.showDialog(device, v, showAbove(position), 0);
		}
	}
	
	private class DevConfigListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Every choice works on device, the row the menu was opened for, and the menu is
			// closed after each one, including the early breaks.
			switch (v.getId()) {
			case R.id.ly1_dev:
				Intent intent = new Intent(getActivity(), ModifyNameIconAct.class);
				intent.putExtra("device", device);
				startActivityForResult(intent, REQUEST_CODE_MODIFY_NAME);
				break;
			case R.id.ly2_dev:
				// Only reports that the device is offline; a device in another state gets no
				// action here.
				if(device.getState() == 0){
					UIUtil.toastShow(getActivity(), R.string.device_offline_option);
				}
				break;
			case R.id.ly3_dev:
				UIUtil.openUrl(getActivity(), device);
				break;
			case R.id.ly4_dev: {
				Intent autoLinkIntent = new Intent(getActivity(), AutoLinkActivity.class);
				getActivity().startActivity(autoLinkIntent);
			}
				break;
			case R.id.ly5_dev: {
				User user = IotApplication.user;
				if (user == null) {
					UIUtil.toastShow(getActivity(), R.string.tcpdatamessage1);
					break;
				}
				
				// The serial number is computed locally from the MAC: its bytes go through
				// QPC1Text.cryptPc1Text, the result becomes a string and get32MD5Str hashes it.
				byte[] macByte = StringUtil.macToBytes_Doug(device.getMac());
				String pc1Ret = new String(QPC1Text.cryptPc1Text(macByte));
				String seriNum = Md5.get32MD5Str(pc1Ret);
				pDialog.show();
				// The result returns as ACTIVE_RESULT on handler, which also closes the progress
				// dialog.
				active(user.getAccount(), user.getPasd(), device.getMac().replace("-", ""), seriNum, handler);
			}
				break;
			case R.id.ly6_dev: {
				if (IotApplication.user == null) {
					UIUtil.toastShow(getActivity(), R.string.tcpdatamessage1);
					break;
				}
				delDialog.show();
			}
				break;
			default:
				break;
			}
			devConfigDialog.close();
		}
	}
	
	/**
	 * 检查远端设备是否在线
	 */
	private void checkRemoteDevice() {
		// Runs only when logged in. Only devices still in state 0 are checked remotely, and local
		// ones are first switched to the remote IP and port 8900. The thread walks a copy, since
		// the main thread regroups listDevs and drops it at onDestroyView.
		if(IotApplication.loginSuccess && listDevs != null){
			final List<Device> devs = new ArrayList<Device>(listDevs);
			new Thread(){
				public void run() {
					int size = devs.size();
					for (int i = 0; i < size; i++) {
						Device dev = devs.get(i);
						if(dev.getState() == 0){
							if (dev.isLocal()) {
								dev.setLocal(false);
								dev.setIp(UrlUtil.REMOTE_IP);
								dev.setPort(8900);
							}
							application.checkRemoteDeviceState(dev);
						}
						// The 100 ms pause follows every device, including those skipped because
						// they are no longer in state 0.
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}//隔100毫秒发送一次检测远端设备状态指令
					}
				}
			}.start();
		}
	}
	
	/**
	 * 从服务器同步数据广播接收者
	 */
	private class SynFromSerReceiver extends BroadcastReceiver{
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			// A server device already listed replaces the local entry and moves to the end; new
			// ones are appended.
			List<Device> list = (List<Device>) intent.getSerializableExtra("devices");
			for (int i = 0; i < list.size(); i++) {				
				Device dev = list.get(i);
				if(!listDevs.contains(dev)){
					listDevs.add(dev);					
				}else{//重复添加设备
					int index = listDevs.indexOf(dev);
					listDevs.remove(index);
					listDevs.add(dev);
				}
			}
			Log.d("dddd", IotApplication.user.toString());
			// A new search then rechecks every device, unless one is already running.
			refresh();
		}
	}
	
	/**
	 * 同步服务器上的设备
	 */
	public static void synFromSer(final IotApplication application, 
			final Context context, String account, String pasd) {
		// Static so it can run without a fragment instance; account and password are trimmed and
		// sent as a JSON body.
		Map<String, String> params = new HashMap<String, String>();
		params.put("account", account.trim());
		params.put("password", pasd.trim());
		
		String url = UrlUtil.URL_HOME + "Device/download";
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, 
				new JSONObject(params), 
				new Response.Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject response) {
				pDialog.dismiss();
				System.out.println("syn from server--------->" + response.toString());
				Object[] objects = JsonUtil.decodeJson(response.toString());
				if(objects == null){
					UIUtil.toastShow(context, R.string.data_error);
				}else{
					// Status 1 with at least one device broadcasts the list to SynFromSerReceiver,
					// which merges it and refreshes. Status 1 with no devices, or an undecodable
					// reply, does not refresh.
					if(1 == (Integer)objects[0]){
						List<Device> devs = Device.parser((String)objects[2]);
						if(devs.size() > 0){
							Intent intent = new Intent(ACTION_SYN_FROM_SER);
							intent.putExtra("devices", (ArrayList<Device>)devs);
							LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
						}
					}else{
						// Any other status shows the server's message and sends REFRESH, so
						// RefreshReceiver still starts a local search.
						UIUtil.toastShow(context, (String)objects[1]);
						
						Intent intent = new Intent(REFRESH);
						context.sendBroadcast(intent);
					}
				}
			}
		}, new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError error) {
				pDialog.dismiss();
				UIUtil.toastShow(context, R.string.net_error);
				
				// A network failure also sends REFRESH so the local search still runs.
				Intent intent = new Intent(REFRESH);
				context.sendBroadcast(intent);
			}
					
				}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				headers.put("Content-Type", "application/json; charset=UTF-8");
				return headers;
			}
		};
		
		// Each try waits up to 10000 ms, with up to 3 retries using the default backoff
		// multiplier.
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		application.getVolleyManager().addToRequestQuene(request, "user_center_syn_from_server");
	}
	
	/**
	 * 向服务器删除设备
	 * @param context
	 * @param account
	 * @param pasd
	 * @param mac
	 */
	private void delete(final Context context, String account, String pasd, final String mac) {
		// Captured now, so the row removed when the response arrives is the one confirmed, even if
		// device changes meanwhile.
		final Device delDev = device;
		final Map<String, String> params = new HashMap<String, String>();
		params.put("account", account.trim());
		params.put("password", pasd.trim());
		params.put("mac", mac.replace("-", ""));
		String url = UrlUtil.URL_HOME + "Device/delete";
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, 
				new JSONObject(params), 
				new Response.Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject response) {
				System.out.println("json p------->" + new JSONObject(params).toString());
				pDialog.dismiss();
				Object[] objects = JsonUtil.decodeJson(response.toString());
				if(objects == null){
					UIUtil.toastShow(context, R.string.data_error);
				}else{
					
					// The row is removed whenever the response decodes, even when the status is
					// not 1; then the server's message is also shown.
					listDevs.remove(delDev);
					adapter.notifyDataSetChanged();
					if(1 != (Integer)objects[0]){
						UIUtil.toastShow(context, (String)objects[1]);
					}
				}
			}
		}, new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError error) {
				// On a network error the list is left as it is.
				pDialog.dismiss();
				UIUtil.toastShow(context, R.string.net_error);
			}
					
				}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				headers.put("Content-Type", "application/json; charset=UTF-8");
				return headers;
			}
		};
		
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		application.getVolleyManager().addToRequestQuene(request, "Device_Fragment");
	}
	
	private class RefreshReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Sent by synFromSer when the server reports an error or the request fails, so a local
			// search still runs.
			refresh();
		}
	}
}
