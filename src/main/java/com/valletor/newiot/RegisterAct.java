/*
 * Runs a registration screen with three required fields (account, password, email) and an optional
 * detail section that a button shows and hides. onClick checks the required fields, shows the
 * progress dialog and calls registerAccount. That method posts to User/register and adds the
 * detail fields only while the section is visible. Success closes the screen; failure shows a
 * toast. Requests are queued under TAG and cancelled in onDestroy.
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
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class RegisterAct extends ActionBarActivity implements View.OnClickListener {
	/**
	 * Same string as the tag in RegisterActivity.
	 */
	private final String TAG = "register_act" ;
	private EditText etAccount, etPasd, etRealName, etTel, etAddress, etRemark,
			etEmail ,etNickName ;
	private Button btnDetail, btnConfirm;
	/**
	 * Its visibility sets the toggle button's label and decides whether registerAccount sends the
	 * detail fields.
	 */
	private LinearLayout llDetail  ;
	private MyProgressDialog pDialog ;
	private IotApplication application ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_register);
		application= (IotApplication) getApplication() ;
		View view = LayoutInflater.from(this).inflate(R.layout.layout_action_bar_custom_view, null) ;
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_action_bar_title) ;
		tvTitle.setText(R.string.userinfo_regedit);
		ActionBar actionBar = getSupportActionBar() ;
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER) ;
		actionBar.setCustomView(view, lp);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(R.string.back);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_item_sel));
		initView();
	}

	private void initView() {
		etAccount = (EditText) findViewById(R.id.et_register_account);
		etPasd = (EditText) findViewById(R.id.et_register_pasd);
		
		etNickName = (EditText) findViewById(R.id.et_register_nick_name);
		etRealName = (EditText) findViewById(R.id.et_register_realname);
		etTel = (EditText) findViewById(R.id.et_register_tel);
		etAddress = (EditText) findViewById(R.id.et_register_address);
		etRemark = (EditText) findViewById(R.id.et_register_remark);
		etEmail = (EditText) findViewById(R.id.et_register_email);

		btnDetail = (Button) findViewById(R.id.btn_register_detail);
		btnConfirm = (Button) findViewById(R.id.btn_register_confirm);

		llDetail = (LinearLayout) findViewById(R.id.ll_register_detail);
		
		// Shown in onClick only after every check passes, and dismissed in both request callbacks.
		pDialog = new MyProgressDialog(this, R.style.ProgressBarStyle) ;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:

			finish();
			overridePendingTransition(0, android.R.anim.fade_out);// 出场动画

			break;

		default:
			break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();

		overridePendingTransition(0, android.R.anim.fade_out);// 出场动画
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_register_detail:
			// Only GONE counts as hidden; VISIBLE or INVISIBLE both switch the section to GONE and
			// set the changedeviceok label.
			if (llDetail.getVisibility() == View.GONE) {
				llDetail.setVisibility(View.VISIBLE);
				btnDetail.setText(R.string.changedevicecancel);
			} else {
				llDetail.setVisibility(View.GONE);
				btnDetail.setText(R.string.changedeviceok);
			}
			break;
		case R.id.btn_register_confirm:
			// 注册
			String account  = etAccount.getText().toString() ;
			// Length is checked before trimming, but registerAccount trims: "  abc" passes with
			// length 5 and is sent as "abc". "abcd" is rejected.
			if(StringUtil.isEmpty(account)||account.length() <5){
				UIUtil.toastShow(this, R.string.pleaseinputaccount);
				return ;
			}
			String pasd  = etPasd.getText().toString() ;
			if(StringUtil.isEmpty(pasd)||pasd.length() <5){
				UIUtil.toastShow(this, R.string.pleaseinputpassword);
				return ;
			}
			String email  = etEmail.getText().toString() ;
			// Checks stop at the first failure, so the user sees one toast at a time, in the order
			// account, password, email.
			if(StringUtil.isEmpty(email)||!StringUtil.isEmail(email)){
				UIUtil.toastShow(this, R.string.pleaseinputemail);
				return ;
			}
			pDialog.show() ;
			registerAccount(account, pasd, etNickName.getText().toString(), etEmail.getText().toString(),etRealName.getText().toString(),etTel.getText().toString(), etAddress.getText().toString(),etRemark.getText().toString());
			break;
		}

	}

	public void registerAccount(String account, String pasd, String nickName, String email,String name,String tel,String address,String remark) {
		final HashMap<String, String> params = new HashMap<String, String>() ;
		// Only account and password are trimmed; email and detail fields are sent as typed.
		params.put("account", account.trim()) ;
		params.put("password", pasd.trim()) ;
		params.put("email", email) ;
		// 详细信息展开时才提交
		if(llDetail.getVisibility() ==View.VISIBLE){
			params.put("nickname", nickName) ;
			params.put("name", name) ;
			params.put("tel", tel) ;
			params.put("address", address) ;
			params.put("remark", remark) ;
		}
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
									UIUtil.toastShow(RegisterAct.this, R.string.data_error);
								}else{
									int status = (Integer) objs[0] ;
									// On status 1 the screen closes without setting a result for
									// the caller.
									if(1 == status){
										finish() ;
										overridePendingTransition(0, android.R.anim.fade_out);// 出场动画
									}else{
										UIUtil.toastShow(RegisterAct.this, R.string.register_fail);
									}
								}
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								pDialog.dismiss() ;
								UIUtil.toastShow(RegisterAct.this, R.string.net_error);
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
		super.onDestroy();
		// Pending registration requests are dropped once the activity is destroyed, so their
		// callbacks no longer touch its views.
		application.getVolleyManager().cancelAllSepcialRequests(TAG);
	}
}
