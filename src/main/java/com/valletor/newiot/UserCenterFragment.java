/*
 * Builds a user-center screen whose rows open account, profile, notification and cloud-device
 * screens, download device icons, pull the user's devices from the server, or start a backup
 * through the device list. An icon download posts to the server and records how many icons came
 * back. It then passes the list and a Handler to application.saveIcons, and the handler counts
 * LOAD_IMG messages to drive a progress bar and a completion dialog. The static synFromSer posts
 * the account and password and sends any parsed devices as a local broadcast. The progress dialog
 * shared with synFromSer is shown on click and closed by either listener or by onStop.
 */
package com.valletor.newiot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valletor.newiot.bean.Device;
import com.valletor.newiot.bean.Icon;
import com.valletor.newiot.bean.User;
import com.valletor.newiot.dialog.MyProgressDialog;
import com.valletor.newiot.net.UrlUtil;
import com.valletor.newiot.util.JsonUtil;
import com.valletor.newiot.util.UIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UserCenterFragment extends Fragment implements View.OnClickListener {
	//从服务器上同步设备
	public static final String ACTION_SYN_FROM_SER = "action_syn_from_ser";
	/**
	 * Tag under which synFromSer queues its request, so onStop can cancel only that request.
	 */
	public static final String TAG_SYN_FROM_SER = "user_center_syn_from_server";
	/**
	 * Static so the static synFromSer can dismiss it; initView replaces it, so the listeners close
	 * the dialog of the most recently built view.
	 */
	private static MyProgressDialog pDialog;
	private String TAG = UserCenterFragment.class.getSimpleName();
	private RelativeLayout rlPersonal, rlAccount, rlNotification,
			rlServiceDevice, rlSynFromSer, rlSynToSer;
	private ImageView ivSynDown, ivSynUp;
	private TextView tvAlertMsgCount;
	private RelativeLayout rlLoadIcons;
	private IotApplication application;
	private ProgressBar pb;
	/**
	 * Number of icons expected in the current download; zero whenever no download is in progress.
	 */
	private int totalIconsNum;
	/**
	 * Icons reported so far; it climbs toward totalIconsNum and both are reset to 0 together.
	 */
	private int hasLoadNums;
	private Dialog alertDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (IotApplication) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_center, container,
				false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		rlPersonal = (RelativeLayout) view
				.findViewById(R.id.rl_user_center_personal);
		rlAccount = (RelativeLayout) view
				.findViewById(R.id.rl_user_center_account);
		rlNotification = (RelativeLayout) view
				.findViewById(R.id.rl_user_center_notification);
		rlServiceDevice = (RelativeLayout) view
				.findViewById(R.id.rl_user_center_server_device);
		rlSynFromSer = (RelativeLayout) view
				.findViewById(R.id.rl_user_center_syn_from_server);
		rlSynToSer = (RelativeLayout) view
				.findViewById(R.id.rl_user_center_syn_to_server);
		tvAlertMsgCount = (TextView) view.findViewById(R.id.tv_new_msg_count);
		rlLoadIcons = (RelativeLayout) view
				.findViewById(R.id.rl_more_download_icons);
		rlLoadIcons.setOnClickListener(this);
		rlPersonal.setOnClickListener(this);
		rlAccount.setOnClickListener(this);
		rlNotification.setOnClickListener(this);
		rlServiceDevice.setOnClickListener(this);
		rlSynFromSer.setOnClickListener(this);
		rlSynToSer.setOnClickListener(this);
		pDialog = new MyProgressDialog(getActivity(), R.style.ProgressBarStyle);
		pb = (ProgressBar) view.findViewById(R.id.pb_icon_download);
		
		// Built once per view and shown only after the last icon of a download reports.
		alertDialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.icon_down_complete)
				.setPositiveButton(R.string.changedeviceok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
					}
				})
				.create();

	}

	@Override
	public void onClick(View v) {
		// The branches compare the clicked view by identity, so at most one of them runs for a
		// click.
		if (v == rlAccount) {
			// 跳转至账户信息页面
			Intent intent = new Intent(getActivity(), AccountInfoAct.class);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.anim_scal_enter, 0);
		}
		if (v == rlPersonal) {
			Intent intent = new Intent(getActivity(), ModifyAccountInfoAct.class);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.anim_scal_enter, 0);
		}
		if (v == rlNotification) {
			// Hides the unread badge that newsTvShow made visible before the messages screen
			// opens.
			tvAlertMsgCount.setVisibility(View.GONE);
			// 跳转至消息页面
			Intent intent = new Intent(getActivity(), NotificationAct.class);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.anim_scal_enter, 0);
		}
		if (v == rlServiceDevice) {
			// 跳转至云服务设备
			Intent intent = new Intent(getActivity(), CheckNetCloudDevAct.class);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.anim_scal_enter, 0);
		}
		//更多图标下载
		if (v == rlLoadIcons) {
			// The bar is shown before the request, and every failure path below hides it again.
			pb.setVisibility(View.VISIBLE);
			loadIcons();
		}
		//从服务器上同步设备
		if (v == rlSynFromSer) {
			pDialog.show();
			// Reads the account and password from the static current user, which must already be
			// set, or this line throws.
			User user = IotApplication.user;
			synFromSer(application, getActivity(), user.getAccount(),
					user.getPasd());
		}
		//数据备份到服务器
		if (v == rlSynToSer) {
			// Backup only runs inside MainActivity and is handed to the first fragment in its
			// list, which the cast requires to be a DeviceFragment.
			if (getActivity() instanceof MainActivity) {
				// 先同步设备栏的设备
				MainActivity act = (MainActivity) getActivity();
				DeviceFragment fragment = (DeviceFragment) act.getList().get(0);
				fragment.uploadDevices();
			}
		}
	}

	/**
	 * 下载图标
	 */
	public void loadIcons() {
		// Posts with no body; the response is decoded by JsonUtil.decodeJson into an array whose
		// element 0 is the result code and element 2 is the payload string.
		String url = UrlUtil.URL_HOME + "Index/getdeviceicons";
		JsonObjectRequest request = new JsonObjectRequest(Method.POST, url,
				null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						System.out.println("response------->"
								+ response.toString());
						// A null result means the body could not be decoded, which is reported as
						// a data error; a result code other than 1 is reported as a loading
						// failure.
						Object[] objs = JsonUtil.decodeJson(response.toString());
						if (objs == null) {
							pb.setVisibility(View.GONE);
							UIUtil.toastShow(getActivity(), R.string.data_error);
						} else {
							int resCode = (Integer) objs[0];
							if (1 == resCode) {
								List<Icon> icons = Icon
										.parser((String) objs[2]);
								// The total is set before saveIcons starts, because the handler
								// divides by it for each reported icon. No icons means no reports.
								totalIconsNum = icons.size();
								if (totalIconsNum == 0) {
									pb.setVisibility(View.GONE);
								}
								// The handler is created on the fragment's thread, so progress
								// reports arrive in handleMessage on that thread whatever thread
								// they come from.
								application.saveIcons(icons, getActivity(),
										handler);
							} else {
								pb.setVisibility(View.GONE);
								UIUtil.toastShow(getActivity(),
										R.string.loading_fail);
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						pb.setVisibility(View.GONE);
						UIUtil.toastShow(getActivity(), R.string.net_error);
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				headers.put("Content-Type", "application/json; charset=UTF-8");
				return headers;
			}
		};
		// The first attempt times out after 10 seconds, with up to 3 retries; each retry lengthens
		// the timeout by the default backoff multiplier.
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 3,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// This request is queued under the class name, not the sync tag, so onStop leaves an icon
		// download running, and late reports are absorbed by the isAdded check.
		application.getVolleyManager().addToRequestQuene(request, TAG);
	}

	/**
	 * Message code for one finished icon: arg1 carries the icon type and arg2 the result, where 0
	 * means that icon failed.
	 */
	public static final int LOAD_IMG = 1;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_IMG:
				// Icons that report after the fragment has left its activity change nothing.
				if (!isAdded()) {
					break;
				}
				hasLoadNums++;
				int type = msg.arg1;
				int resCode = msg.arg2;
				// A failed icon still counts toward the total, so the download always finishes
				// once every icon has reported.
				if (resCode == 0) {
					UIUtil.toastShow(
							getActivity(),
							getResources().getString(R.string.icon_down_fail,
									type));
				}
				// The float cast keeps the fraction; for example, 3 of 8 gives 0.375 × 100, which
				// is 37, whereas integer division would stay at 0 until the last icon.
				int progress = (int) ((hasLoadNums / (float) totalIconsNum) * 100);
				pb.setProgress(progress);
				//全部图标更新完毕
				if (hasLoadNums == totalIconsNum) {
					alertDialog.show();
					pb.setVisibility(View.GONE);
					pb.setProgress(0);
					hasLoadNums = 0;
					totalIconsNum = 0;
				}
				break;
			}
		};
	};
	
	/**
	 * 从服务器同步设备到本地
	 * 
	 * @param application
	 * @param context
	 * @param username
	 * @param password
	 */
	public static void synFromSer(final IotApplication application,
			final Context context, final String username, final String password) {
		// Both credentials are trimmed and sent as the JSON request body.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("account", username.trim());
		params.put("password", password.trim());
		String url = UrlUtil.URL_HOME + "Device/download";
		JsonObjectRequest request = new JsonObjectRequest(Method.POST, url,
				new JSONObject(params), new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Dismissed first so the dialog closes for every kind of response,
						// including undecodable ones.
						pDialog.dismiss();
						System.out.println("syn from server--------->"
								+ response.toString());
						Object[] objs = JsonUtil.decodeJson(response.toString());
						if (objs == null) {
							UIUtil.toastShow(context, R.string.data_error);
						} else {
							int resCode = (Integer) objs[0];
							if (1 == resCode) {
								List<Device> devs = Device
										.parser((String) objs[2]);
								// An empty device list sends no broadcast, so the device list
								// keeps its current contents.
								if (devs.size() > 0) {
									// 通知设备栏更新
									Intent intent = new Intent(
											ACTION_SYN_FROM_SER);
									// DeviceFragment listens on LocalBroadcastManager.
									// The cast requires Device.parser to return an ArrayList.
									intent.putExtra("devices",
											(ArrayList<Device>) devs);
									LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
								}
							} else {
								// On a server-side failure, element 1 of the decoded array is
								// shown as the message text.
								UIUtil.toastShow(context, (String) objs[1]);
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						pDialog.dismiss();
						UIUtil.toastShow(context, R.string.net_error);
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				headers.put("Content-Type", "application/json; charset=UTF-8");
				return headers;
			}
		};
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 3,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		application.getVolleyManager().addToRequestQuene(request,
				TAG_SYN_FROM_SER);

	}

	@Override
	public void onStop() {
		// Only the sync request is cancelled; an icon download keeps running.
		application.getVolleyManager().cancelAllSepcialRequests(
				TAG_SYN_FROM_SER);
		// The cancelled sync calls neither listener, so its dialog is closed here.
		pDialog.dismiss();
		super.onStop();
	}

	public void newsTvShow(int count) {
		// Shows the count as given (3 appears as "3") and makes the badge visible until the
		// notification row is clicked.
		tvAlertMsgCount.setText(String.valueOf(count));
		tvAlertMsgCount.setVisibility(View.VISIBLE);
	}
}
