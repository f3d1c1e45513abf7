/*
 * Signs a user in from an account and password form and records the outcome in IotApplication's
 * static fields. onCreate restores the checkboxes and saved credentials and wires the listeners;
 * the login button runs check() and then the instance login. The instance login posts a tagged
 * Volley request whose callbacks set IotApplication.loginSuccess and IotApplication.user,
 * broadcast LOGIN_SUCCESS_ACTION, and close the screen on success. The static login sends the same
 * request without any UI, for callers that hold only the application object.
 */
package com.valletor.newiot;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAct extends ActionBarActivity {
	/**
	 * Tag for the instance login's request, so onStop can cancel that request by tag.
	 */
	private final String TAG = "ACTION_LOGIN";
	/**
	 * Action of the broadcast sent after a successful login; it carries "feed_back_count" and
	 * "news_count" extras taken from the parsed User.
	 */
	public static final String LOGIN_SUCCESS_ACTION="login_success_action";
	/**
	 * Same string as the key LoginActivity's static login passes to application.saveObject.
	 */
	public static final String CATCH_LOGIN_USER = "login_user";
	private Button btnLogin;
	private CheckBox cbRemPasd, cbAutoLogin;
	private TextView tvFindPasd;
	private EditText etAccount, etPasd;
	private MyProgressDialog pDialog;
	private IotApplication application;
	/**
	 * Filled by check() from the text fields, then handed to login() by the button listener.
	 */
	private String account, pasd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_login);
		application = (IotApplication) getApplication();
		initActionBarCustomer();
		initViews();
		User user = IotApplication.user;
		// The stored flags are applied before any checkbox listener is attached, so restoring them
		// here writes nothing back to preferences.
		boolean isAutoLogin = AndroidSharedPreferences.getBoolean("auto_login", false);
		boolean isRemPasd = AndroidSharedPreferences.getBoolean("rember_pasd", false);
		cbAutoLogin.setChecked(isAutoLogin);
		cbRemPasd.setChecked(isRemPasd);
		if (user != null) {
			etAccount.setText(user.getAccount());
			// The password field is filled only when the remember flag is set; the account is
			// filled whenever a user object exists.
			if (isRemPasd) {
				etPasd.setText(user.getPasdNormal());
			}
		}
		pDialog = new MyProgressDialog(this, R.style.ProgressBarStyle);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// check() returns 1 when any field fails, so the dialog and request only start
				// when both fields are non-empty.
				int flag = check();
				if (1 != flag) {
					pDialog.show();
					login(account, pasd);
				}
			}
		});
		tvFindPasd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginAct.this, FindPwdActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.anim_scal_enter, 0);
			}
		});
		// Unchecking remember also unchecks auto-login, and the auto-login listener then stores
		// false. A loop cannot start because setChecked fires a listener only when the state
		// actually changes.
		cbRemPasd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AndroidSharedPreferences.putBoolean("rember_pasd", isChecked);
				if (!isChecked) {
					cbAutoLogin.setChecked(false);
				}
			}
		});
		// Checking auto-login forces remember on, since auto-login needs the stored password.
		cbAutoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AndroidSharedPreferences.putBoolean("auto_login", isChecked);
				if (isChecked) {
					cbRemPasd.setChecked(true);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_over_flow_register, menu);
		MenuItem registerItem = menu.findItem(R.id.action_overflow_register);
		MenuItemCompat.setShowAsAction(registerItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;
		if (android.R.id.home == item.getItemId()) {
			// Set before finishing so MainActivity can react when it resumes; the same happens in
			// onBackPressed.
			MainActivity.switchTab = true;
			finish();
			overridePendingTransition(0, android.R.anim.fade_out);
		} else {
			if (item.getItemId() == R.id.action_overflow_register) {
				Intent intent = new Intent(this, RegisterAct.class);
				startActivity(intent);
				overridePendingTransition(R.anim.anim_scal_enter, 0);
			}
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}
	
	@Override
	public void onBackPressed() {
		MainActivity.switchTab = true;
		super.onBackPressed();
		overridePendingTransition(0, android.R.anim.fade_out);
	}

	private void initActionBarCustomer() {
		ActionBar actionBar = getSupportActionBar();
		// The title sits in a centred custom view; the home-as-up arrow with the title set to
		// "back" provides the navigation at the left.
		View customerView = LayoutInflater.from(this).inflate(R.layout.layout_action_bar_custom_view, null);
		((TextView) customerView.findViewById(R.id.tv_action_bar_title)).setText(R.string.login);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		actionBar.setCustomView(customerView, params);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(R.string.back);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_item_sel));
	}

	private void initViews() {
		etAccount = (EditText) findViewById(R.id.et_login_input_account);
		etPasd = (EditText) findViewById(R.id.et_login_input_pasd);
		btnLogin = (Button) findViewById(R.id.btn_login);
		cbAutoLogin = (CheckBox) findViewById(R.id.cb_auto_login);
		cbRemPasd = (CheckBox) findViewById(R.id.cb_rember_pasd);
		tvFindPasd = (TextView) findViewById(R.id.tv_find_pasd);
	}

	/**
	 * Both checks always run, so an empty account and an empty password together show two toasts.
	 * The fields are copied into account and pasd even when the check fails.
	 */
	private int check() {
		int flag = 0;
		account = etAccount.getText().toString();
		pasd = etPasd.getText().toString();
		if (StringUtil.isEmpty(account)) {
			flag = 1;
			UIUtil.toastShow(this, R.string.pleaseinputaccount);
		}
		if (StringUtil.isEmpty(pasd)) {
			flag = 1;
			UIUtil.toastShow(this, R.string.pleaseinputpassword);
		}
		return flag;
	}

	/**
	 * The request body is a JSON object with "account" and the trimmed password passed through
	 * StringUtil.MD5. The listener reads resultData[0] as the status, where 1 means success, and
	 * resultData[2] as the user payload string.
	 */
	private void login(final String account, final String pasd) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("account", account.trim());
		params.put("password", StringUtil.MD5(pasd.trim()));

		String url = UrlUtil.URL_HOME + "User/login";
		JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
				url, new JSONObject(params),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						pDialog.dismiss();
						System.out.println("response------->"
								+ response.toString());
						// A null result means JsonUtil could not decode the reply; this is
						// reported as a data error, not as a rejected login.
						Object[] resultData = JsonUtil.decodeJson(response.toString());
						if(null==resultData){
							IotApplication.loginSuccess=false;
							UIUtil.toastShow(LoginAct.this, R.string.data_error);
							return;
						}
						if (1 == ((Integer) resultData[0])) {
							try {
								IotApplication.loginSuccess=true;
								// User.parser can throw JSONException, which is caught below and
								// turns the success status into a data error toast.
								User user = User.parser((String) resultData[2]);
								// The typed password is kept on the user in plain form so the form
								// can refill it later when remember is checked.
								user.setPasdNormal(pasd);
								// 更新未读消息和评论
								Intent afterLoginIntent = new Intent(LoginAct.LOGIN_SUCCESS_ACTION);
								afterLoginIntent.putExtra("feed_back_count", user.getFeedBackCount());
								afterLoginIntent.putExtra("news_count", user.getNewCount());
								// sendBroadcast delivers asynchronously, so receivers run after
								// this callback ends, by which time IotApplication.user has been
								// set on the next line.
								application.sendBroadcast(afterLoginIntent);
								IotApplication.user = user;
								// RESULT_OK tells an activity that started this one for a result
								// that the login went through.
								setResult(RESULT_OK);
								LoginAct.this.finish();
								LoginAct.this.overridePendingTransition(0, android.R.anim.fade_out);
							} catch (JSONException e) {
								e.printStackTrace();
								IotApplication.loginSuccess=false;
								UIUtil.toastShow(LoginAct.this,
										R.string.data_error);
							}
						} else {
							IotApplication.loginSuccess=false;
							UIUtil.toastShow(LoginAct.this, R.string.loginresult1);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						pDialog.dismiss();
						IotApplication.loginSuccess=false;
						UIUtil.toastShow(LoginAct.this,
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
		// Volley starts with a 10000 ms timeout and allows 3 retries; with the default multiplier
		// of 1 each retry doubles it, giving attempts at 10 s, 20 s, 40 s and 80 s.
		jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
				3,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// Queued under TAG, so onStop can drop it.
		application.getVolleyManager()
				.addToRequestQuene(jsonObjRequest,TAG);
	}

	/**
	 * Runs the same login request as the instance method, but shows nothing and finishes nothing;
	 * it only updates IotApplication's static fields and sends the broadcast. It is queued without
	 * a tag, so LoginAct.onStop does not cancel it.
	 */
	public static void login(final String account, final String pasd, final IotApplication application) {
		System.out.println("Loagin Act login-------->account:"+account);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("account", account.trim());
		// The password is only trimmed and is not passed through StringUtil.MD5, unlike the
		// instance login.
		params.put("password", pasd.trim());

		String url = UrlUtil.URL_HOME + "User/login";
		JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
				url, new JSONObject(params),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						System.out.println("response------->"
								+ response.toString());
						Object[] resultData = JsonUtil.decodeJson(response.toString());
						if(null==resultData){
							IotApplication.loginSuccess=false;
							return;
						}
						if (1 == ((Integer) resultData[0])) {
							try {
								IotApplication.loginSuccess=true;
								User user = User.parser((String) resultData[2]);
								IotApplication.user = user;
								// The plain password comes from the "pasd_normal" preference
								// rather than from the argument.
								user.setPasdNormal(AndroidSharedPreferences.getString("pasd_normal",""));
								// 更新未读消息和评论
								Intent afterLoginIntent = new Intent(LoginAct.LOGIN_SUCCESS_ACTION);
								afterLoginIntent.putExtra("feed_back_count", user.getFeedBackCount());
								afterLoginIntent.putExtra("news_count", user.getNewCount());
								application.sendBroadcast(afterLoginIntent);
								
							} catch (JSONException e) {
								e.printStackTrace();
								IotApplication.loginSuccess=false;
							}
						} else {
							IotApplication.loginSuccess=false;
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						IotApplication.loginSuccess=false;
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
		jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
				3,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		application.getVolleyManager().addToRequestQuene(jsonObjRequest);
	}
	
	
	@Override
	protected void onStop() {
		// Cancels only requests tagged TAG, so no instance callback touches the dialog or toasts
		// after the screen stops. The dialog is dismissed in case a login was still running.
		application.getVolleyManager().cancelAllSepcialRequests(TAG);
		pDialog.dismiss();
		super.onStop();
	}
}
