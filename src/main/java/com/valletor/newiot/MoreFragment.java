/*
 * A settings-style screen whose entries open other activities, change the server base address,
 * download device icons with a progress bar, and check for a newer app package and download it.
 * Clicks arrive in onClick, which matches the clicked view by reference. Network calls are queued
 * on the application's Volley manager under this class's tag. The code reads element 0 of the
 * decoded JSON as a status, where 1 means success, and element 2 as the payload. Icon progress is
 * counted in a Handler against totalIconsNum, and the update check stores the package URL in
 * appPath before it shows the dialog that downloads it.
 */
package com.valletor.newiot;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.valletor.autolink.AutoLinkActivity;
import com.valletor.newiot.bean.Icon;
import com.valletor.newiot.net.UrlUtil;
import com.valletor.newiot.util.JsonUtil;
import com.valletor.newiot.util.UIUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 更多界面
 */
public class MoreFragment extends Fragment implements View.OnClickListener {
	private RelativeLayout rlNetConfig, rlAboutUs, rlSetServer, rlInstruction, rlLoadIcons, rlUpdateVerion;
	private Button btnFeedBack;
	private IotApplication application;
	private String TAG = MoreFragment.class.getSimpleName();
	/**
	 * The icon-completion dialog is kept in alertDialog and the new-version dialog in dialog; both
	 * are built once in initView and reused.
	 */
	private Dialog dialog, alertDialog;
	private DownloadManager downloadManager;
	/**
	 * Set by getVersion just before the update dialog is shown, and read when its confirm button
	 * is pressed.
	 */
	private String appPath;
	//进度条
	private ProgressBar pb;
	//已下载数量
	private int hasLoadNums;
	//总数
	private int totalIconsNum;
	/**
	 * The local version, held as text; getVersion parses it as an int.
	 */
	private String versioncode;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// These fields are set before initView, and the click paths later use them for downloads
		// and requests.
		application = (IotApplication)getActivity().getApplication();
		downloadManager = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		versioncode = getResources().getString(R.string.versin_code);
		View view = inflater.inflate(R.layout.fragment_more, container, false);
		initView(view);
		return view;
	}

	public void initView(View view) {
		rlAboutUs = (RelativeLayout) view.findViewById(R.id.rl_more_about_us);
		rlNetConfig = (RelativeLayout) view.findViewById(R.id.rl_more_net_config);
		rlSetServer = (RelativeLayout) view.findViewById(R.id.rl_more_server);
		rlInstruction = (RelativeLayout) view.findViewById(R.id.rl_more_instruction);
		rlLoadIcons = (RelativeLayout)view.findViewById(R.id.rl_more_download_icons);
		rlUpdateVerion = (RelativeLayout)view.findViewById(R.id.rl_more_update_version);
		btnFeedBack = (Button) view.findViewById(R.id.btn_feed_back);
		pb = (ProgressBar)view.findViewById(R.id.pb_icon_download);
		rlAboutUs.setOnClickListener(this);
		rlNetConfig.setOnClickListener(this);
		btnFeedBack.setOnClickListener(this);
		rlSetServer.setOnClickListener(this);
		rlInstruction.setOnClickListener(this);
		rlLoadIcons.setOnClickListener(this);
		rlUpdateVerion.setOnClickListener(this);
		
		// Built once and shown by the handler only after the last icon message has been counted.
		alertDialog = new AlertDialog.Builder(getActivity())
		.setMessage(R.string.icon_down_complete)
		.setPositiveButton(R.string.changedeviceok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				alertDialog.dismiss();
			}
		})
		.create();

		// The confirm button downloads whatever appPath holds at click time, so appPath must be
		// filled before this dialog is shown.
		dialog = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.found_new_version)
		.setMessage(getString(R.string.download_apk_path, "sdcard/"+Environment.DIRECTORY_DOWNLOADS + "/" + "LonHand.apk"))
		.setPositiveButton(R.string.changedeviceok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				downApk(appPath);
			}
		}).setNegativeButton(R.string.lbCancel, null).create();
	}

	@Override
	public void onClick(View v) {
		if (v == rlAboutUs) {
			Intent intent = new Intent(getActivity(), AboutUsAct.class);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.anim_scal_enter, 0);
		}
		if (v == rlNetConfig) {
			Intent intent = new Intent(getActivity(), AutoLinkActivity.class);
			getActivity().startActivity(intent);
		}
		if (v == rlSetServer) {
			// The current REMOTE_IP is formatted into the dialog text so the user sees the address
			// being replaced.
			showSetServerdDialog(getString(R.string.current_server_add, UrlUtil.REMOTE_IP));
		}
		if (v == btnFeedBack) {
			Intent intent = new Intent(getActivity(), FeedBackAct.class);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.anim_scal_enter, 0);
		}
		if (v == rlInstruction) {
			Intent intent = new Intent(getActivity(), InstructionAct.class);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.anim_scal_enter, 0);
		}
		if (v == rlLoadIcons) {
			// The bar is shown before the request starts, and each failure path in loadIcons hides
			// it again.
			pb.setVisibility(View.VISIBLE);
			loadIcons();
		}
		if (v == rlUpdateVerion){
			getVersion();
		}
	}
	
	

	/**
	 * Returns the current SSID with its quotes stripped. It returns an empty string when there is
	 * no WifiManager or connection info, or when reading the SSID throws.
	 */
	private String getSSid() {
		WifiManager wm = (WifiManager) getActivity().getSystemService(
				Context.WIFI_SERVICE);
		if (wm != null) {
			WifiInfo wi = wm.getConnectionInfo();
			if (wi != null) {
				String s = "";
				try {
					s = wi.getSSID().replace("\"", "");
				} catch (Exception e) {

				}
				return s;
			}
		}
		return "";
	}
	
	/**
	 * The handler acts on this message code only; other codes fall through the switch untouched.
	 */
	public static final int LOAD_IMG = 1;
	/**
	 * 通过网络加载图标的的handler
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_IMG:
				//界面已离开时不再更新
				if(!isAdded()){
					break;
				}
				// Every message counts, successful or not, so the bar still reaches 100 when some
				// icons fail.
				hasLoadNums ++;
				int type = msg.arg1;
				int resCode = msg.arg2;
				// arg2 of 0 marks a failed icon, and the toast shows its arg1 type number.
				if(resCode == 0){
					UIUtil.toastShow(getActivity(), getResources().getString(R.string.icon_down_fail, type));
				}
				// Float division keeps fractions until the final cast. For example, 3 of 8 gives
				// 0.375 * 100 = 37.5, which becomes 37.
				int process = (int)(hasLoadNums/(float)totalIconsNum*100);
				pb.setProgress(process);
				// After the last message the counters go back to zero, so the next tap starts a
				// fresh count.
				if(hasLoadNums == totalIconsNum){
					alertDialog.show();
					pb.setVisibility(View.GONE);
					pb.setProgress(0);
					//重置已下载数量和总数
					hasLoadNums = 0;
					totalIconsNum = 0;
				}
				break;
			}
		}
	};

	private void getVersion() {
		// Built from URL_HOME, so it follows any address entered in the server dialog.
		String url = UrlUtil.URL_HOME + "Index/getversion";
		System.out.println("url-------------->" + url);
		StringRequest request = new StringRequest(url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("resonse------------->" + response);
						Object[] objects = JsonUtil.decodeJson(response.toString());
						if (objects == null) {
							UIUtil.toastShow(getActivity(),
									R.string.check_version_err);
						} else {
							// Only status 1 moves on; any other status, or null infos, ends
							// without a message.
							if (1 == (Integer) objects[0]) {
								String[] infos = JsonUtil.decodeVersion((String)objects[2]);
								if (infos != null) {
									try {
										// infos[0] is the server version and infos[1] the package
										// URL. For example, server "12" against local "11" shows
										// the update dialog, while "11" against "11" shows the
										// latest-version toast.
										int serverVersion = Integer.parseInt(infos[0]);
										int localVersion = Integer.parseInt(versioncode);
										if (serverVersion > localVersion) {
											appPath = infos[1];
											dialog.show();
										} else {
											UIUtil.toastShowLong(getActivity(),R.string.is_last_version);
										}
									} catch (Exception e) {
										// Reached when either version string is not a valid
										// integer.
										UIUtil.toastShow(getActivity(),R.string.check_version_err);
									}
								}
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						UIUtil.toastShow(getActivity(),
								R.string.check_version_err);
					}
				});
		// 3-second timeout and up to 3 retries; a backoff multiplier of 1.0 keeps the timeout the
		// same on each retry.
		request.setRetryPolicy(new DefaultRetryPolicy(3 * 1000, 3, 1.0f));
		// The tag groups this fragment's requests so they can be cancelled together.
		application.getVolleyManager().addToRequestQuene(request, TAG);
	}

	@SuppressLint("NewApi")
	private void downApk(String url) {
		System.out.println("sdk version------------->" + Build.VERSION.SDK_INT);
		// Mobile and Wi-Fi are both allowed, and the file goes to the public Downloads directory
		// under the same name the update dialog shows.
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
				| DownloadManager.Request.NETWORK_WIFI)
				.setDescription(getString(R.string.down_description))
				.setTitle(getString(R.string.app_name))
				.setDestinationInExternalPublicDir(
						Environment.DIRECTORY_DOWNLOADS, "LonHand.apk");
		// The completion-notification setting is applied only on Honeycomb and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}
		downloadManager.enqueue(request);
	}

	public void loadIcons() {
		// POST with a null body; the response must be a JSON object.
		String url = UrlUtil.URL_HOME + "Index/getdeviceicons";
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url,
				null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						System.out.println("response------->" + response.toString());
						Object[] objects = JsonUtil.decodeJson(response.toString());
						if (objects == null) {
							pb.setVisibility(View.GONE);
							UIUtil.toastShow(MoreFragment.this.getActivity(), R.string.data_error);
						} else {
							if (1 == (Integer) objects[0]) {
								List<Icon> list = Icon.parser((String) objects[2]);
								// The total is stored before saveIcons gets the handler, so
								// progress has a denominator. An empty list hides the bar here.
								totalIconsNum = list.size();
								if (totalIconsNum == 0) {
									pb.setVisibility(View.GONE);
								}
								application.saveIcons(list, getActivity(), handler);
							} else {
								pb.setVisibility(View.GONE);
								UIUtil.toastShow(MoreFragment.this.getActivity(),
										R.string.loading_fail);
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						pb.setVisibility(View.GONE);
						UIUtil.toastShow(MoreFragment.this.getActivity(),
								R.string.net_error);
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				headers.put("Content-Type",
						"application/json; charset=UTF-8");
				return headers;
			}
		};
		// 10-second timeout, 3 retries, constant backoff.
		request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000,
				3, 1.0f));
		application.getVolleyManager().addToRequestQuene(request, TAG);
	}
	
	private void showSetServerdDialog(String msg){
		// Inflated without a parent because the dialog supplies the container.
		View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_set_server, null, false);
		final EditText etSetServer = (EditText)dialogView.findViewById(R.id.et_ser_server);
		TextView tvCurrentAddress = (TextView)dialogView.findViewById(R.id.tv_current_server);
		tvCurrentAddress.setText(msg);
		// A local dialog created on each call, separate from the alertDialog field.
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.Set_server_address)
		.setView(dialogView)
		.setPositiveButton(R.string.changedeviceok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				String server = etSetServer.getText().toString();
				// Empty input leaves the stored and in-memory addresses unchanged.
				if (!TextUtils.isEmpty(server)) {
					// The address is saved under "server_home", and the static URL fields are
					// rewritten at once, so later requests in this process use the new host. The
					// text is placed straight after the http scheme, so it must be a bare host
					// with an optional port.
					AndroidSharedPreferences.putString("server_home", server);
					UrlUtil.REMOTE_IP = server;
					UrlUtil.URL_HOME = String.format("http://%s/api.php/", server);
					UrlUtil.URL_IMG_PREFFIX = String.format("http://%s/Public/Device/", server);
				}
			}
		}).setNegativeButton(R.string.lbCancel, null).create();
		alertDialog.show();
	}
}
