/*
 * Activates a device on the server by its MAC address and serial number. The two fields are
 * prefilled from the launching Intent's "macaddr" and "sn" extras, or from a result returned for
 * REQUEST_CODE_CODE. check() copies and validates them into the fields mac and seriNum, then
 * active() posts them with the stored account and password to "Device/active". On success, the
 * first returned device goes back to the caller under "act_dev" with RESULT_OK; on failure, a
 * message matching the server's code is shown. Requests carry TAG so onDestroy can cancel any
 * still pending.
 */
package com.valletor.newiot;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valletor.newiot.bean.Device;
import com.valletor.newiot.bean.User;
import com.valletor.newiot.dialog.MyProgressDialog;
import com.valletor.newiot.net.UrlUtil;
import com.valletor.newiot.util.JsonUtil;
import com.valletor.newiot.util.StringUtil;
import com.valletor.newiot.util.UIUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ActiveAct extends ActionBarActivity implements View.OnClickListener {

	public final String TAG = "tag_active";

	/**
	 * Request code under which onActivityResult accepts a returned MAC and serial number.
	 */
	public final int REQUEST_CODE_CODE = 1;

	private EditText etMac, etSeriNum;
	private Button btnOk;

	/**
	 * Set only by check(); the locals of the same names in onCreate do not touch them.
	 */
	private String mac, seriNum;

	private MyProgressDialog pDialog;

	private IotApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_active);
		application = (IotApplication) getApplication();
		View view = LayoutInflater.from(this).inflate(
				R.layout.layout_action_bar_custom_view, null);
		TextView actionBarTitle = (TextView) view
				.findViewById(R.id.tv_action_bar_title);
		actionBarTitle.setText(R.string.jihuo);
		ActionBar supportActionBar = getSupportActionBar();
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);
		supportActionBar.setCustomView(view, layoutParams);
		supportActionBar.setDisplayShowCustomEnabled(true);
		supportActionBar.setDisplayHomeAsUpEnabled(true);
		supportActionBar.setHomeButtonEnabled(true);
		supportActionBar.setDisplayShowHomeEnabled(false);
		supportActionBar.setTitle(R.string.back);
		supportActionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_item_sel));
		etMac = (EditText) findViewById(R.id.et_active_dev_mac);
		etSeriNum = (EditText) findViewById(R.id.et_active_dev_key);
		btnOk = (Button) findViewById(R.id.btn_active_dev_ok);
		btnOk.setOnClickListener(this);
		
		//获取添加设备所传进来的值
		String mac = getIntent().getStringExtra("macaddr");
		String seriNum = getIntent().getStringExtra("sn");
		etMac.setText(mac);
		etSeriNum.setText(seriNum);

		pDialog = new MyProgressDialog(this, R.style.ProgressBarStyle);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (android.R.id.home == item.getItemId()) {
			finish();
			overridePendingTransition(0, android.R.anim.fade_out);
		}
		// Returns true for every item, so no item falls through to the default handling.
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v == btnOk) {
			// check() has already shown its message when it returns 0, and nothing is sent.
			if (check()==0) {
				return;
			}
			pDialog.show();
			User user = IotApplication.user;
			// Sends the password as stored on the user object, along with the hyphen-free MAC that
			// check() produced.
			active(user.getAccount(), user.getPasd(), mac, seriNum);
		}
	}

	/**
	 * Returns 1 when StringUtil.isEmpty rejects neither field and 0 otherwise, checking the MAC
	 * first so only one message shows. Hyphens are stripped, so "AA-BB-CC-DD-EE-FF" becomes
	 * "AABBCCDDEEFF", while the serial number is kept as typed.
	 */
	public int check() {
		int result = 1;
		mac = etMac.getText().toString();
		if (StringUtil.isEmpty(mac)) {
			UIUtil.toastShow(this, R.string.input_mac);
			result = 0;
		} else {
			mac = mac.replace("-", "");
			seriNum = etSeriNum.getText().toString();
			if (StringUtil.isEmpty(seriNum)) {
				UIUtil.toastShow(this, R.string.input_seri_num);
				result = 0;
			}
		}
		return result;
	}

	private void active(String account, String pasd, String mac,
			String serialNum) {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("account", account);
		hashMap.put("password", pasd);
		hashMap.put("mac", mac);
		hashMap.put("devicepass", serialNum);

		String url = UrlUtil.URL_HOME + "Device/active";
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url,
				new JSONObject(hashMap), new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						pDialog.dismiss();
						System.out.println("response------->"
								+ response.toString());
						// The decoded array is read as a status in [0], an info string in [1] and
						// device data in [2]; null means the reply could not be decoded.
						Object[] obj = JsonUtil.decodeJson(response.toString());
						if (obj == null) {
							UIUtil.toastShow(ActiveAct.this,
									R.string.failed);
						} else {
							if ((Integer) obj[0] == 1) {
								UIUtil.toastShow(ActiveAct.this,
										R.string.jihuochenggong);
								// The device data is wrapped in brackets so it can be parsed as a
								// one-element list.
								String jsonArray = "[" + obj[2] + "]";
								List<Device> devices = Device.parser(jsonArray);
								// If nothing parses, the success toast has still shown, but the
								// screen stays open with no result set.
								if (devices.size()>0) {
									Device dev=devices.get(0);
									Intent intent=new Intent();
									intent.putExtra("act_dev", dev);
									setResult(RESULT_OK, intent);
									finish();
								}
							} else {
								String info=(String)obj[1];
								activeError(info);
							}
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						pDialog.dismiss();
						UIUtil.toastShow(ActiveAct.this, R.string.failed);
					}
				}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("Accept", "application/json");
				map.put("Content-Type", "application/json; charset=UTF-8");
				return map;
			}
		};
		// Volley adds the timeout times the 1.0 multiplier on each retry, so the up to four
		// attempts wait 10, 20, 40 and 80 seconds.
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1.0f));
		application.getVolleyManager().addToRequestQuene(request, TAG);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK && data != null) {
			switch (requestCode) {
			case REQUEST_CODE_CODE:
				String mac = data.getStringExtra("macaddr");
				String seriNum = data.getStringExtra("sn");
				etMac.setText(mac);
				etSeriNum.setText(seriNum);
				break;
			}
		}
	}
	private void activeError(String info){
			// info is expected as "code,detail". For example, "2,abc" shows hasBeenActived
			// formatted with "abc". Codes 0 to 5 map to specific messages and other numbers to the
			// generic failure, while any other number of parts shows nothing.
			String[] infoArr=info.split(",");
			if (infoArr.length==2) {
				int code=Integer.parseInt(infoArr[0]);
				switch (code) {
				case 0:
					UIUtil.toastShow(ActiveAct.this, R.string.nodeviceInDB);
					break;
				case 1:
					UIUtil.toastShow(ActiveAct.this, R.string.deviceDisable);
					break;
				case 2:
					UIUtil.toastShow(ActiveAct.this, String.format(getResources().getString(R.string.hasBeenActived), infoArr[1]));
					break;
				case 3:
					UIUtil.toastShow(ActiveAct.this, R.string.addDBFailed);
					break;
				case 4:
					UIUtil.toastShow(ActiveAct.this, R.string.activedButNoUser);
					break;
				case 5:
					UIUtil.toastShow(ActiveAct.this, R.string.snWrong);
					break;
				
				default:
					UIUtil.toastShow(ActiveAct.this, R.string.failed);
					break;
				}
			
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling by tag keeps a late response from touching the dialog or finishing an
		// activity that is already destroyed.
		application.getVolleyManager().cancelAllSepcialRequests(TAG);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, android.R.anim.fade_out); // 消失动画
	}
}
