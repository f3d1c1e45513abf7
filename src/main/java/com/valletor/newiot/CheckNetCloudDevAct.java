/*
 * Lists the devices stored on the server for the logged-in user and lets the user delete them one
 * by one. onCreate builds the action bar, binds the list to NetDevAdapter, and prepares the
 * delete-confirmation and progress dialogs. It then calls synFromSer at once to download the
 * devices. Tapping delete on a row stores that row's MAC and index. Confirming calls delete, and a
 * successful reply removes that index from the list. Both requests go through the application's
 * Volley queue under TAG and are cancelled in onDestroy.
 */
package com.valletor.newiot;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valletor.newiot.adapter.NetDevAdapter;
import com.valletor.newiot.bean.Device;
import com.valletor.newiot.bean.User;
import com.valletor.newiot.dialog.DeleteDialog;
import com.valletor.newiot.dialog.MyProgressDialog;
import com.valletor.newiot.net.UrlUtil;
import com.valletor.newiot.util.JsonUtil;
import com.valletor.newiot.util.UIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 查看云端设备
 */
public class CheckNetCloudDevAct extends ActionBarActivity {
	// 列表
	private ListView listView;
	// 列表适配器
	private NetDevAdapter adapter;
	// 列表内容数据
	private List<Device> list;
	// 对话框
	private DeleteDialog delDialog;
	/**
	 * Row chosen for deletion, set by the adapter's delete callback. The confirm handler and the
	 * delete response both read it, so only one pending deletion is tracked at a time.
	 */
	private String currentMac;
	private int currentIndex;
	private MyProgressDialog pDialog;

	private IotApplication application;

	public final String TAG = "check_net_cloud_dev";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_check_net_cloud_dev);
		application = (IotApplication) getApplication();

		LayoutInflater mInflater = LayoutInflater.from(this);
		View view = mInflater.inflate(R.layout.layout_action_bar_custom_view,
				null);
		TextView titleView = (TextView) view
				.findViewById(R.id.tv_action_bar_title);
		titleView.setText(R.string.changedevicenet);
		ActionBar actionBar = getSupportActionBar();
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		actionBar.setCustomView(view, lp);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(R.string.back);
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_item_sel));

		listView = (ListView) findViewById(R.id.lv_net_device);

		// This list is handed to the adapter. Afterwards it is changed in place and followed by
		// notifyDataSetChanged to refresh the rows.
		list = new ArrayList<Device>();
		adapter = new NetDevAdapter(this, list);
		adapter.setDeleteDevListener(new NetDevAdapter.DeleteDevListener() {

			@Override
			public void onDelete(int which) {
				delDialog.show();
				currentMac = list.get(which).getMac();
				currentIndex = which;
			}
		});
		listView.setAdapter(adapter);

		// Created in onCreate before any row can be tapped, so delDialog already exists when
		// onDelete runs.
		delDialog = new DeleteDialog(this, R.style.dialog);
		delDialog.setConfirmListener(new DeleteDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				delDialog.dismiss();
				// Reads the static IotApplication.user at confirm time; every request sends the
				// account and password again.
				User user = IotApplication.user;
				delete(CheckNetCloudDevAct.this, user.getAccount(),
						user.getPasd(), currentMac);
				pDialog.show();
			}
		});

		// Must exist before synFromSer runs, because both of its response callbacks dismiss it.
		pDialog = new MyProgressDialog(CheckNetCloudDevAct.this,
				R.style.ProgressBarStyle);
		User user = IotApplication.user;
		pDialog.show();
		synFromSer(this, user.getAccount(), user.getPasd());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so non-home items are consumed without reaching the
		// superclass.
		if (android.R.id.home == item.getItemId()) {
			finish();
			overridePendingTransition(0, android.R.anim.fade_out);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, android.R.anim.fade_out);
	}

	/**
	 * Posts account and password as a JSON body to Device/download. JsonUtil.decodeJson splits the
	 * reply into status at index 0, message at index 1 and payload at index 2. Status 1 means
	 * success: Device.parser turns the payload into devices, which are appended to the list rather
	 * than replacing it. Any other status shows the server's message, and a null result shows
	 * data_error.
	 */
	private void synFromSer(final Context context, String account, String pasd) {
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("account", account.trim());
		params.put("password", pasd.trim());

		String url = UrlUtil.URL_HOME + "Device/download";

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.POST, url, new JSONObject(params),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						pDialog.dismiss();
						System.out.println("syn from server--------->"
								+ response.toString());
						Object[] objects = JsonUtil.decodeJson(response
								.toString());
						if (objects == null) {
							UIUtil.toastShow(context, R.string.data_error);
							return;
						} else if (1 == (Integer) objects[0]) {
							String str = (String) objects[2];
							List<Device> netList = Device.parser(str);
							list.addAll(netList);
							adapter.notifyDataSetChanged();
						} else {
							UIUtil.toastShow(context, (String) objects[1]);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						pDialog.dismiss();
						UIUtil.toastShow(context, R.string.net_error);
					}
				}) {
			// Sets the JSON Accept and Content-Type headers; the body is the params map serialised
			// by JSONObject.
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				headers.put("Content-Type", "application/json; charset=UTF-8");
				return headers;
			}
		};
		// The timeout starts at 10 s, and on each of the 3 retries Volley adds the current timeout
		// times the multiplier 1.0. Attempts therefore wait 10, 20, 40 and 80 s before the error
		// listener runs.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1.0f));
		application.getVolleyManager().addToRequestQuene(jsonObjectRequest,
				TAG);

	}

	/**
	 * Sends the MAC with hyphens stripped (AA-BB-CC becomes AABBCC) to Device/delete. On status 1
	 * it removes the row at currentIndex; the index is read when the response arrives, not when
	 * the request is sent.
	 */
	private void delete(final Context context, String account, String pasd,
			String mac) {
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("account", account.trim());
		params.put("password", pasd.trim());
		params.put("mac", mac.replace("-", ""));

		String url = UrlUtil.URL_HOME + "Device/delete";

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.POST, url, new JSONObject(params),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						pDialog.dismiss();
						Object[] objects = JsonUtil.decodeJson(response
								.toString());
						if (objects == null) {
							UIUtil.toastShow(context, R.string.data_error);
							return;
						} else {
							System.out.println("remove----------->191"
									+ currentIndex);
							if (1 == (Integer) objects[0]) {
								System.out.println("remove----------->"
										+ currentIndex);
								list.remove(currentIndex);
								adapter.notifyDataSetChanged();
							} else {
								UIUtil.toastShow(context, (String) objects[1]);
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
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1.0f));
		application.getVolleyManager().addToRequestQuene(jsonObjectRequest,
				TAG);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the adapter and cancels requests tagged TAG, so no response is delivered to this
		// finished screen's dialogs.
		adapter.clear();
		application.getVolleyManager().cancelAllSepcialRequests(TAG);
	}
}
