/*
 * Registration screen on a plain Activity with its own back image and a button that shows or hides
 * the password. The register button checks account, nickname, password, confirmation and email in
 * order, shows the progress dialog and calls registerAccount. registerAccount posts the trimmed
 * values to User/register. On success it returns the account and password to the caller with
 * result code 1 and finishes.
 */
package com.valletor.newiot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valletor.newiot.dialog.MyProgressDialog;
import com.valletor.newiot.net.UrlUtil;
import com.valletor.newiot.util.JsonUtil;
import com.valletor.newiot.util.StringUtil;
import com.valletor.newiot.util.UIUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 注册功能
 */
public class RegisterActivity extends Activity implements View.OnClickListener {
	private IotApplication application ;
	private EditText etAccount,  etPasd,  etEmail ,etNick ,etConfirm; 
	private Button btRegister  ;
	private ImageView ivBack ,ivPwdLookHind;
	private final String TAG = "register_act" ;
	private MyProgressDialog pDialog ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// Must run before the listeners below are set, since it assigns the views. application is
		// assigned before any click can reach registerAccount.
		initView() ;
		application = (IotApplication) getApplication() ;
		btRegister.setOnClickListener(this);
		ivBack.setOnClickListener(this);
		ivPwdLookHind.setOnClickListener(this);
	}
	private void initView(){
		ivBack = (ImageView) findViewById(R.id.iv_register_back) ;
		ivPwdLookHind = (ImageView) findViewById(R.id.register_password_look_hide);
		
		etAccount = (EditText) findViewById(R.id.et_register_account) ;
		etNick = (EditText) findViewById(R.id.et_register_nick);
		etPasd = (EditText) findViewById(R.id.et_register_pasd) ;
		etEmail = (EditText) findViewById(R.id.et_register_email);
		etConfirm = (EditText) findViewById(R.id.et_register_confirm);
		btRegister = (Button) findViewById(R.id.btn_register_reg) ;
		pDialog = new MyProgressDialog(this, R.style.ProgressBarStyle) ;
	}
	
	/**
	 * Starts false, so the first tap on the eye image reveals the password and the next one hides
	 * it.
	 */
	private boolean isShow = false;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_register_back:
			finish();
			break;
		case R.id.register_password_look_hide:
			isShow=!isShow;
			if(isShow){
				etPasd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				// Puts the cursor back at the end of the text after the display mode changes.
				etPasd.setSelection(etPasd.getText().toString().length());
				ivPwdLookHind.setImageResource(R.drawable.ic_pwd_look);
			}else{
				etPasd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				etPasd.setSelection(etPasd.getText().toString().length());
				ivPwdLookHind.setImageResource(R.drawable.ic_pwd_hide);
			}
			break ;
		case R.id.btn_register_reg:
			String account  = etAccount.getText().toString() ;
			// Account must be at least 5 characters before trimming; the order of checks decides
			// which single toast appears.
			if(StringUtil.isEmpty(account)||account.length() <5){
				UIUtil.toastShow(this, R.string.pleaseinputaccount);
				return ;
			}
			String nick = etNick.getText().toString();
			if(StringUtil.isEmpty(nick)){
				UIUtil.toastShow(this, R.string.pleaseinputnick);
				return;
			}
			String pasd  = etPasd.getText().toString() ;
			if(StringUtil.isEmpty(pasd)||pasd.length() <5){
				UIUtil.toastShow(this, R.string.pwd_length_5);
				return ;
			}
			String confirm = etConfirm.getText().toString();
			// Exact comparison with no trimming: "secret" and "secret " do not match.
			if(!pasd.equals(confirm)){
				UIUtil.toastShow(this, R.string.passwordnotmatch);
				return;
			}
			String email  = etEmail.getText().toString() ;
			if(StringUtil.isEmpty(email)||!StringUtil.isEmail(email)){
				UIUtil.toastShow(this, R.string.pleaseinputemail);
				return ;
			}
			pDialog.show() ;
			registerAccount(account, nick, pasd, etEmail.getText().toString()) ;
			break;
		}
		
	}
	/**
	 * Parameters are final because the response listener reads account and pasd after this method
	 * returns. All four values are trimmed before sending.
	 */
	public void registerAccount(final String account,final String nick,final String pasd, final String email) {
		final HashMap<String, String> params = new HashMap<String, String>() ;
		params.put("account", account.trim()) ;
		params.put("password", pasd.trim()) ;
		params.put("email", email.trim()) ;
		params.put("nickname", nick.trim());
		String url = UrlUtil.URL_HOME+ "User/register";

				JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
						url,
						new JSONObject(params),
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								System.out.println("response--------->"+response.toString());
								pDialog.dismiss() ;
								Object[] objs = JsonUtil.decodeJson(response.toString()) ;
								if(objs == null){
									UIUtil.toastShow(RegisterActivity.this, R.string.data_error);
								}else{
									int status = (Integer) objs[0] ;
									// Result code 1, not RESULT_OK (-1), so the caller must check
									// for 1 to read the account and password extras.
									if(1 == status){
										// 将注册的账号密码返回给调用方
										Intent in = new Intent() ;
										in.putExtra("account", account.trim()) ;
										in.putExtra("password", pasd.trim()) ;
										setResult(1, in) ;
										finish() ;
										overridePendingTransition(0, android.R.anim.fade_out);// 出场动画
									}else{
										UIUtil.toastShow(RegisterActivity.this, R.string.register_fail);
									}
								}
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								pDialog.dismiss() ;
								UIUtil.toastShow(RegisterActivity.this, R.string.net_error);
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

				// 10000 ms timeout, no retry (a resent registration would find the account taken),
				// default backoff multiplier.
				jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
						0,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				application.getVolleyManager().addToRequestQuene(jsonObjectRequest,
						TAG);
	}

	@Override
	protected void onDestroy() {
		// Cancels pending requests first so no callback runs after teardown, then dismisses the
		// dialog so it does not outlive the window.
		application.getVolleyManager().cancelAllSepcialRequests(TAG);
		pDialog.dismiss();
		super.onDestroy();
	}


}
