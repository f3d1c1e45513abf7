/*
 * Edits the current user's profile: refresh fills the edit fields from IotApplication.user, and a
 * click shows the progress dialog and sends modifyAccount's JSON POST through the application's
 * Volley queue under TAG. On a success code the in-memory user is updated and the screen finishes
 * with result 1. A failure or a network error only dismisses the dialog and shows a toast.
 * onDestroy asks the manager to cancel the requests tagged TAG.
 */
package com.valletor.newiot;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valletor.newiot.bean.User;
import com.valletor.newiot.dialog.MyProgressDialog;
import com.valletor.newiot.net.UrlUtil;
import com.valletor.newiot.util.JsonUtil;
import com.valletor.newiot.util.StringUtil;
import com.valletor.newiot.util.UIUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ModifyAccountInfoAct extends AppCompatActivity implements View.OnClickListener {
	IotApplication application;
	/**
	 * Shown in onClick and dismissed by both the success and the error listener.
	 */
	MyProgressDialog dialog;
	/**
	 * Tag on every request sent from this screen, so that onDestroy can cancel them as a group.
	 */
	public static final String TAG = "modify_account";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_modify_account_info);
		this.application = (IotApplication) this.getApplication();

		View view = LayoutInflater.from(this).inflate(R.layout.layout_action_bar_custom_view, null);
		((TextView) view.findViewById(R.id.tv_action_bar_title)).setText(R.string.userinfo_changeinfo);

		ActionBar actionBar = getSupportActionBar();
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		actionBar.setCustomView(view, lp);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		actionBar.setTitle(R.string.back);
		actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.bg_item_sel));

		dialog = new MyProgressDialog(this, R.style.ProgressBarStyle);
		// The layout must already be set, since refresh looks up the edit fields.
		this.refresh();
	}

	/** 个人信息 */
	EditText regAccount;
	EditText regNickName;
	EditText regEmailAddr;
	EditText regRealName;
	EditText regTelephone;
	EditText regAddress;
	EditText regRemark;

	/**
	 * Looks up the fields again on each call and copies the cached user into them, so
	 * IotApplication.user must be set. The account field is shown, but edits to it are never sent.
	 */
	public void refresh() {
		User user = IotApplication.user;
		regAccount = (EditText) findViewById(R.id.chaAccount);
		regNickName = (EditText) findViewById(R.id.chaNickName);
		regEmailAddr = (EditText) findViewById(R.id.chaEmailAddr);
		regRealName = (EditText) findViewById(R.id.chaRealName);
		regTelephone = (EditText) findViewById(R.id.chaTelephone);
		regAddress = (EditText) findViewById(R.id.chaAddress);
		regRemark = (EditText) findViewById(R.id.chaRemark);

		regAccount.setText(user.getAccount());
		regNickName.setText(user.getNickName());
		regRealName.setText(user.getName());
		regTelephone.setText(user.getTel());
		regAddress.setText(user.getAddress());
		regEmailAddr.setText(user.getEmail());
		regRemark.setText(user.getRemark());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled; only Up finishes the screen, with a fade-out.
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			this.finish();
			this.overridePendingTransition(0, android.R.anim.fade_out);
			return true;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(0, android.R.anim.fade_out);
	}

	/**
	 * Only the account and both passwords are trimmed, so a null in any of them throws before a
	 * request is built; the other fields are sent as given.
	 */
	public void modifyAccount(final String account, final String pasd, final String newPasd, String id,
			String nickName, String email, String name, String tel, String address, String remark) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("account", account.trim());
		params.put("password", pasd.trim());
		params.put("id", id);
		params.put("nickname", nickName);
		params.put("email", email);
		params.put("name", name);
		params.put("tel", tel);
		params.put("address", address);
		params.put("remark", remark);
		params.put("newpassword", newPasd.trim());
		String url = UrlUtil.URL_HOME + "User/edit";
		JsonObjectRequest request;
		request = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						dialog.dismiss();
						// A null from decodeJson counts as failure; otherwise objects[0] must be
						// the Integer 1 for success.
						Object[] objects = JsonUtil.decodeJson(response.toString());
						if (objects == null) {
							UIUtil.toastShow(ModifyAccountInfoAct.this, R.string.modify_fail);
							return;
						}
						if (1 == ((Integer) (objects[0]))) {
							User user = IotApplication.user;
							// The stored password keeps the MD5 of the trimmed new password, while
							// the plain copy keeps it untrimmed.
							user.setPasd(StringUtil.MD5(newPasd.trim()));
							user.setPasdNormal(newPasd);
							user.setAddress(address);
							user.setEmail(email);
							user.setName(name);
							user.setNickName(nickName);
							user.setRemark(remark);
							user.setTel(tel);
							// Result code 1 tells the caller that the profile changed.
							setResult(1);
							finish();
							overridePendingTransition(0, android.R.anim.fade_out);
						} else {
							UIUtil.toastShow(ModifyAccountInfoAct.this, R.string.modify_fail);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dialog.dismiss();
						UIUtil.toastShow(ModifyAccountInfoAct.this, R.string.net_error);
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Both headers declare JSON, matching the JSONObject body built from params.
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				headers.put("Content-Type", "application/json; charset=UTF-8");
				return headers;
			}
		};
		// Each attempt starts with a 10 s timeout and up to 3 retries follow; with multiplier 1.0
		// Volley doubles the timeout on each retry, giving 10, 20, 40 and 80 s.
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1.0f));
		application.getVolleyManager().addToRequestQuene(request, TAG);
	}

	@Override
	public void onClick(View v) {
		dialog.show();
		User user = IotApplication.user;
		// The account and both passwords come from the cached user rather than the edit fields;
		// the profile values come from the screen.
		modifyAccount(user.getAccount(), user.getPasd(), user.getPasdNormal(), String.valueOf(user.getId()),
				regNickName.getText().toString(), regEmailAddr.getText().toString(), regRealName.getText().toString(),
				regTelephone.getText().toString(), regAddress.getText().toString(), regRemark.getText().toString());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.application.getVolleyManager().cancelAllSepcialRequests(TAG);
	}
}
