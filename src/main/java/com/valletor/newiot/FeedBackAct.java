/*
 * Collects a feedback message and optional contact text and posts them to the server. The submit
 * button calls check, which copies both fields into feedBack and contract and validates them. Only
 * if check passes does it show the progress dialog and call feedBack with those values. The
 * request goes to an anonymous endpoint when no user is logged in and to an account-bound one
 * otherwise. A successful reply shows a toast and closes the screen.
 */
package com.valletor.newiot;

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
import com.valletor.newiot.bean.User;
import com.valletor.newiot.dialog.MyProgressDialog;
import com.valletor.newiot.net.UrlUtil;
import com.valletor.newiot.util.JsonUtil;
import com.valletor.newiot.util.StringUtil;
import com.valletor.newiot.util.UIUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 反馈
 */
public class FeedBackAct extends ActionBarActivity {

	private Button btnSubmit;
	private EditText etAdvise;
	private EditText etContract;

	private String feedBack;
	private String contract;

	private MyProgressDialog pDialog;

	private IotApplication application;
	/**
	 * Copy of IotApplication.user taken in onCreate. Null means not logged in, which changes both
	 * the validation rules and the endpoint.
	 */
	User user;

	private String TAG = "tag_feed_back";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_feed_back);
		application = (IotApplication) getApplication();
		user = IotApplication.user;

		ActionBar actionBar = getSupportActionBar();

		LayoutInflater mInflater = LayoutInflater.from(this);
		View view = mInflater.inflate(R.layout.layout_action_bar_custom_view,
				null);
		TextView titleView = (TextView) view
				.findViewById(R.id.tv_action_bar_title);
		titleView.setText(R.string.Feedback);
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

		// Created before the submit listener is wired, because that listener and both response
		// callbacks use it.
		pDialog = new MyProgressDialog(FeedBackAct.this, R.style.ProgressBarStyle);

		etAdvise = (EditText) findViewById(R.id.et_feedback);
		etContract = (EditText) findViewById(R.id.et_contact);

		btnSubmit = (Button) findViewById(R.id.btn_feed_back_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (check()) {
					pDialog.show();
					feedBack(feedBack, contract);
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		if (android.R.id.home == item.getItemId()) {
			finish();
			result = true;
			overridePendingTransition(0, android.R.anim.fade_out);
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * 检查输入的信息是否有错
	 */
	private boolean check() {
		// An empty message always fails. An empty contact fails only for a guest, because
		// logged-in requests carry account and password instead. For example, message "hi" with an
		// empty contact passes when logged in but shows input_feed_contract for a guest. Input is
		// not trimmed, so whether whitespace counts as empty depends on StringUtil.isEmpty.
		feedBack = etAdvise.getText().toString();
		contract = etContract.getText().toString();
		if (StringUtil.isEmpty(feedBack)) {
			UIUtil.toastShow(FeedBackAct.this, R.string.input_feed_back);
			return false;
		} else if (StringUtil.isEmpty(contract)) {
			if (user == null) {
				UIUtil.toastShow(FeedBackAct.this, R.string.input_feed_contract);
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	private void feedBack(final String feedBack, final String contract) {
		// Guests post to Index/feedback without credentials; logged-in users post to Feedback/add
		// with account and password. Both send msg, contact and a fixed system string.
		String url = "";
		final HashMap<String, String> params = new HashMap<String, String>();
		if (user == null) {
			url = UrlUtil.URL_HOME + "Index/feedback";
		} else {
			url = UrlUtil.URL_HOME + "Feedback/add";
			params.put("account", user.getAccount());
			params.put("password", user.getPasd());
		}

		params.put("msg", feedBack);
		params.put("contact", contract);
		params.put("system", "LonHand v2.5.3");

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.POST, url, new JSONObject(params),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						pDialog.dismiss();
						System.out
								.println("response------->" + response.toString());
						Object[] objects = JsonUtil.decodeJson(response
								.toString());
						if (objects == null) {
							UIUtil.toastShow(FeedBackAct.this,
									R.string.data_error);
							return;
						}
						// 反馈成功处理部分
						if (1 == (Integer) objects[0]) {
							// Success shows a toast and closes the screen. Any other status shows
							// a fixed failure string and ignores the server's message in
							// objects[1].
							UIUtil.toastShow(FeedBackAct.this,
									R.string.feedback_messagesucc);
							finish();
						}
						// 反馈失败处理部分
						else {
							UIUtil.toastShow(FeedBackAct.this,
									R.string.feedback_nomessagefail);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						pDialog.dismiss();
						UIUtil.toastShow(FeedBackAct.this, R.string.net_error);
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
		// Uses the same retry policy as the other requests: a 10 s initial timeout and 3 retries.
		// The progress dialog stays up until a reply or the final error.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1.0f));
		application.getVolleyManager().addToRequestQuene(jsonObjectRequest,
				TAG);
	}

	@Override
	protected void onStop() {
		// Leaving the screen mid-request drops the feedback with no callback. pDialog is dismissed
		// here because the cancelled request's listeners will not run to dismiss it.
		application.getVolleyManager().cancelAllSepcialRequests(TAG);
		pDialog.dismiss();
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, android.R.anim.fade_out);
	}

}
