/*
 * Login screen that, in its main path, sends no request itself: doLogin validates the form, stores
 * an unverified User built from the typed values in IotApplication.user, then hands off. When
 * started for a result it returns RESULT_OK; otherwise it opens MainActivity. The static login
 * with a Handler performs the real network login and reports back through MainActivity's
 * LOGIN_SUCCESS, LOGIN_ERROR1 and LOGIN_ERROR2 messages. A successful registration returning here
 * refills the form and runs doLogin again.
 */
package com.valletor.newiot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

public class LoginActivity extends Activity {
	private final String TAG = "ACTION_LOGIN";
	public static final String LOGIN_SUCCESS_ACTION="login_success_action";
	private EditText etUsername,etPassword;
	private Button btLogin,btRegister;
	private TextView tvFindPwd,tvChangeServ;
	private IotApplication application;
	private ImageView ivPwdLookHind;
	private MyProgressDialog pDialog;
	private String account,pasd;
	/**
	 * Whether the password is shown as plain text; it starts false and is flipped by each tap on
	 * the eye icon.
	 */
	private boolean isShow=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
		application=(IotApplication) getApplication();
		User user=IotApplication.user;
		if(null!=user){
			etUsername.setText(user.getAccount());
			etPassword.setText(user.getPasdNormal());
			//如果设置了自动登录，则直接进入主界面
			boolean isAutoLogin=AndroidSharedPreferences.getBoolean("auto_login", false);
			// Auto-login happens only when a user object already exists, so the fields just filled
			// from it are what check() validates.
			if(isAutoLogin){
				doLogin();
			}
		}
		btLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 设置自动登录
				AndroidSharedPreferences.putBoolean("auto_login", true);
				doLogin();
			}
		});
		btRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//跳转至注册界面
				Intent intent=new Intent(LoginActivity.this, RegisterActivity.class);
				startActivityForResult(intent,1);
			}
		});
		
		tvFindPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(LoginActivity.this, FindPwdActivity.class);
				startActivity(intent);
			}
		});
		
		tvChangeServ.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(LoginActivity.this, ChangeServerActivity.class);
				startActivity(intent);
			}
		});
		
		ivPwdLookHind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap switches between showing and masking the password and swaps the icon to
				// match.
				isShow=!isShow;
				if(isShow){
					//明文
					etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					// Changing the transformation method resets the cursor, so it is put back at
					// the end of the text.
					etPassword.setSelection(etPassword.getText().toString().length());
					ivPwdLookHind.setImageResource(R.drawable.ic_pwd_look);
				}else{
					//暗文
					etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
					etPassword.setSelection(etPassword.getText().toString().length());
					ivPwdLookHind.setImageResource(R.drawable.ic_pwd_hide);
				}
			}
		});
	}
	/**
	 * Does nothing beyond the toasts from check() when validation fails. The User set here holds
	 * only the account and plain password, not data from the server.
	 */
	private void doLogin() {
		int flag = check();
		if (1 != flag) {
			//退出当前界面，跳转至APP的主界面
			User user =new User();
			user.setAccount(account);
			user.setPasdNormal(pasd);
			IotApplication.user = user;
			if(getCallingActivity()!=null){
				//主界面等待登录结果，由它登录并切换页面
				setResult(RESULT_OK);
				finish();
				return;
			}
			//直接跳转至主界面
			Intent intent=new Intent(LoginActivity.this,MainActivity.class);
			startActivity(intent);
			finish();
		}
	}
	private void initView() {
		etUsername = (EditText) findViewById(R.id.username);
		etPassword = (EditText) findViewById(R.id.password);
		btLogin = (Button) findViewById(R.id.btn_login);
		btRegister = (Button) findViewById(R.id.btn_register);
		tvFindPwd=(TextView) findViewById(R.id.tv_findpwd);
		tvChangeServ=(TextView) findViewById(R.id.tv_change_server);
		ivPwdLookHind=(ImageView) findViewById(R.id.login_password_look_hide);
		pDialog = new MyProgressDialog(this, R.style.ProgressBarStyle);
	}

	/**
	 * Returns 0 when valid and 1 otherwise. An empty password fails both the empty check and the
	 * length check, so it shows two toasts. For example, "abcd" has length 4 and fails with the
	 * length toast only.
	 */
	private int check() {
		int flag = 0;
		account = etUsername.getText().toString();
		pasd = etPassword.getText().toString();
		if (StringUtil.isEmpty(account)) {
			flag = 1;
			UIUtil.toastShow(this, R.string.pleaseinputaccount);
		}
		if (StringUtil.isEmpty(pasd)) {
			flag = 1;
			UIUtil.toastShow(this, R.string.pleaseinputpassword);
		}
		if(pasd.length()<5){
			flag = 1;
			UIUtil.toastShow(this, R.string.pwd_length_5);
		}
		return flag;
	}

	/**
	 * Same request and response handling as LoginAct's instance login, except that success starts
	 * MainActivity and finishes this screen instead of returning a result.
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
						Object[] resultData = JsonUtil.decodeJson(response.toString());
						if(null==resultData){
							IotApplication.loginSuccess=false;
							UIUtil.toastShow(LoginActivity.this, R.string.data_error);
							return;
						}
						if (1 == ((Integer) resultData[0])) {
							try {
								IotApplication.loginSuccess=true;
								User user = User.parser((String) resultData[2]);
								user.setPasdNormal(pasd);
								IotApplication.user = user;
								// 更新未读消息和评论
								Intent afterLoginIntent = new Intent(LoginActivity.LOGIN_SUCCESS_ACTION);
								afterLoginIntent.putExtra("feed_back_count", user.getFeedBackCount());
								afterLoginIntent.putExtra("news_count", user.getNewCount());
								application.sendBroadcast(afterLoginIntent);
								//启动首页
								Intent mainIntent=new Intent(LoginActivity.this, MainActivity.class);
								startActivity(mainIntent);
								LoginActivity.this.finish();
							} catch (JSONException e) {
								e.printStackTrace();
								IotApplication.loginSuccess=false;
								UIUtil.toastShow(LoginActivity.this,
										R.string.data_error);
							}
						} else {
							IotApplication.loginSuccess=false;
							UIUtil.toastShow(LoginActivity.this, R.string.loginresult1);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						pDialog.dismiss();
						IotApplication.loginSuccess=false;
						UIUtil.toastShow(LoginActivity.this,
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
		// 5000 ms initial timeout with 3 retries; with the default multiplier of 1 the attempts
		// wait 5 s, 10 s, 20 s and 40 s.
		jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
				3,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		application.getVolleyManager()
				.addToRequestQuene(jsonObjRequest,TAG);
	}
	
	/**
	 * Network login for callers that have no activity; it toasts on the application context and
	 * ends every outcome by sending one empty message to mHandler. Queued without a tag, so no
	 * activity stop cancels it.
	 */
	public static void login(final String account, final String pasd, final IotApplication application,final Handler mHandler) {
		System.out.println("Loagin Act login-------->account:"+account);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("account", account.trim());
		params.put("password", StringUtil.MD5(pasd.trim()));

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
							UIUtil.toastShow(application, R.string.data_error);
							return;
						}
						if (1 == ((Integer) resultData[0])) {
							try {
								IotApplication.loginSuccess=true;
								User user = User.parser((String) resultData[2]);
								IotApplication.user = user;
								user.setPasdNormal(pasd);
								// Saved under "login_user", the same key as
								// LoginAct.CATCH_LOGIN_USER.
								application.saveObject(user, "login_user");
								// 更新未读消息和评论
								Intent afterLoginIntent = new Intent(LoginActivity.LOGIN_SUCCESS_ACTION);
								afterLoginIntent.putExtra("feed_back_count", user.getFeedBackCount());
								afterLoginIntent.putExtra("news_count", user.getNewCount());
								application.sendBroadcast(afterLoginIntent);
								// Sent after the broadcast, so the handler runs when loginSuccess
								// and user are already updated.
								mHandler.sendEmptyMessage(MainActivity.LOGIN_SUCCESS);
							} catch (JSONException e) {
								e.printStackTrace();
								IotApplication.loginSuccess=false;
								UIUtil.toastShow(application,
										R.string.data_error);
								// Parse failures and a non-1 status both report LOGIN_ERROR1; a
								// null decode result returns after a toast without sending any
								// message.
								mHandler.sendEmptyMessage(MainActivity.LOGIN_ERROR1);
							}
						} else {
							IotApplication.loginSuccess=false;
							UIUtil.toastShow(application, R.string.loginresult1);
							mHandler.sendEmptyMessage(MainActivity.LOGIN_ERROR1);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						IotApplication.loginSuccess=false;
						UIUtil.toastShow(application,
								R.string.net_error);
						// LOGIN_ERROR2 is kept for network or Volley failures, separate from the
						// server's refusals.
						mHandler.sendEmptyMessage(MainActivity.LOGIN_ERROR2);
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
		jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
				3,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		application.getVolleyManager().addToRequestQuene(jsonObjRequest);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This tests resultCode, not requestCode, so a result code of 1 from the register screen
		// is the signal. The "account" and "password" extras refill the form before auto-login is
		// switched on and doLogin runs.
		if(resultCode==1){
			//注册成功了，则自动登录并且进入APP管理界面
			etUsername.setText(data.getStringExtra("account"));
			etPassword.setText(data.getStringExtra("password"));
			//设置自动登录
			AndroidSharedPreferences.putBoolean("auto_login", true);
			doLogin();
		}
	}
	
}
