/*
 * Password-recovery screen: the user enters an email address and a four-digit code shown as the
 * field's hint, and a tap checks both locally before posting the email to the server. The code is
 * created by setEditTextCode at start and again after every server reply, and codeStr holds the
 * value that onClick compares against. findPasd disables the button and queues a Volley request
 * tagged with TAG; its success or error listener re-enables the button, and onStop cancels
 * everything under that tag. Invalid input makes the offending field shake sideways instead of
 * showing a message.
 */
package com.valletor.newiot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nineoldandroids.animation.ObjectAnimator;
import com.valletor.newiot.net.UrlUtil;
import com.valletor.newiot.util.JsonUtil;
import com.valletor.newiot.util.StringUtil;
import com.valletor.newiot.util.UIUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class FindPwdActivity extends ActionBarActivity implements View.OnClickListener {
	private EditText etEmail;
	private EditText etCode;
	private Button btnFind;
	private ObjectAnimator animator1;
	private ObjectAnimator animator2;	
	/**
	 * Expected code as text; replaced on each call to setEditTextCode.
	 */
	private String codeStr;
	private IotApplication application;
	/**
	 * Tag attached to every request this screen queues, so onStop can cancel exactly those.
	 */
	private final String TAG=FindPwdActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_find_pasd);
		application=(IotApplication)getApplication();
		ActionBar actionBar=getSupportActionBar();
		View view=LayoutInflater.from(this).inflate(R.layout.layout_action_bar_custom_view, null);
		TextView tvTitle=(TextView)view.findViewById(R.id.tv_action_bar_title);//显示自定义的标题
		tvTitle.setText(R.string.find_pasd);
		ActionBar.LayoutParams lp=new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,ActionBar.LayoutParams.WRAP_CONTENT,Gravity.CENTER);
		actionBar.setCustomView(view,lp);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(R.string.back);
		
		//设置ActionBar的背景图片
		Resources res=getResources();
		Drawable d=res.getDrawable(R.drawable.bg_item_sel);
		actionBar.setBackgroundDrawable(d);
		
		etEmail=(EditText)findViewById(R.id.et_find_pasd_email);
		etCode=(EditText)findViewById(R.id.et_find_pasd_code);
		btnFind=(Button)findViewById(R.id.btn_find_pasd);
		// Shake effect: the field moves to 20px right, then 20px left, then back to 0 over 500 ms
		// with a bounce; onClick starts it when validation fails.
		animator1=ObjectAnimator.ofFloat(etEmail, "translationX", 20,-20,0);
		animator1.setInterpolator(new BounceInterpolator());
		animator1.setDuration(500);
		animator2=ObjectAnimator.ofFloat(etCode,"translationX", 20,-20,0);
		animator2.setInterpolator(new BounceInterpolator());
		animator2.setDuration(500);
		setEditTextCode();
	}

	@Override
	public void onClick(View v) {
		String email=etEmail.getText().toString();
		if(TextUtils.isEmpty(email)||!StringUtil.isEmail(email)){//邮箱为空或格式不正确的时候提示
			animator1.start();
			return;		
		}		
		String code=etCode.getText().toString();	
		
		// Exact string match, so leading or trailing spaces typed by the user make an otherwise
		// correct code fail.
		if(TextUtils.isEmpty(code)||!code.equals(codeStr)){//如果用户未输入验证码，或者验证码输入错误提示
			animator2.start();
			return;
		}
		
		findPasd(email);
	
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result;
		if(android.R.id.home==item.getItemId()){
			finish();
			overridePendingTransition(0, android.R.anim.fade_out);
			result=true;	
		}else{
			result=super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/**
	 * 生产一个验证码
	 */
	private void setEditTextCode(){
		// These arguments give codes in the range 5000..9999; see generateCode.
		int code=generateCode(9999,5000);
		etCode.setText("");
		codeStr=code+"";
		// The code appears only as a hint, so it disappears once the user starts typing; clearing
		// the text first makes the hint visible again.
		etCode.setHint("输入验证码:"+code);
	}
	
	
	/*
	 * 生成验证码
	*/
	private int generateCode(int max,int min){  
        Random random = new Random();  
        // nextInt(9999) yields 0..9998, the modulo by 5000 folds that into 0..4999, and adding
        // 5000 gives 5000..9999; e.g. a raw 2500 gives 2500 % 5000 + 5000 = 7500, and a raw 7500
        // gives 2500 + 5000 = 7500 too.
        return random.nextInt(max)%(max-min+1) + min;  
	}
	
	
	/*
	 * 找回密码
	 */
	private void findPasd(String email){
		btnFind.setText(R.string.sending_email);
		// The button stays disabled until one of the two listeners below, or onStop, re-enables it,
		// so a second tap cannot send a duplicate request.
		btnFind.setEnabled(false);
		HashMap<String,String> params=new HashMap<>();
		String url=UrlUtil.URL_HOME+"Index/forgetpsdmobile";
		params.put("email", email);
		// The request body is the JSON object {"email": ...}, sent with the JSON headers from
		// getHeaders.
		JSONObject jo=new JSONObject(params);//把信息放入请求JSONObject中
		JsonObjectRequest request=new JsonObjectRequest(Request.Method.POST, url, jo,
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				System.out.println("response------->"+response.toString());
				btnFind.setText(R.string.find_pasd);
				btnFind.setEnabled(true);
				// A new code is issued after every reply, successful or not, so the old one cannot
				// be submitted again.
				setEditTextCode();
				// In the decodeJson result, os[0] is an Integer status flag (1 means the email was
				// sent), os[1] is a String error code on failure, and null means the reply could
				// not be read.
				Object[] os=JsonUtil.decodeJson(response.toString());
				if(os==null){
					UIUtil.toastShow(FindPwdActivity.this, R.string.data_error);
					return;
				}	
				int flag=(Integer)os[0];
				if(1==flag){//发送找回密码邮件成功	
					showAlertView(getString(R.string.email_send_succ));
				}else{
					String errCode=(String)os[1];
					// "1" and "2" each have their own message; any other code is reported as an
					// unregistered email.
					if(errCode.equals("1")){
						showAlertView(getString(R.string.pleaseinputemail));		
					}else if(errCode.equals("2")){
						showAlertView(getString(R.string.email_send_faile));
					}else{//您输入的邮箱尚未注册
						showAlertView(getString(R.string.email_not_found));
					}
				}
			}
		},new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On timeout or network failure the code is kept, so the user can retry with the
				// same input.
				btnFind.setText(R.string.find_pasd);
				btnFind.setEnabled(true);
				UIUtil.toastShow(FindPwdActivity.this, R.string.net_error);
			}
		}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String,String> headers=new HashMap<>();
				headers.put("Accept", "application/json");  
		        headers.put("Content-Type", "application/json; charset=UTF-8");
		        return headers;
			}
		};
		// Each attempt waits up to 10 s, and the multiplier 1.0 keeps that timeout fixed across up
		// to three retries, so four attempts can hold the button disabled for about 40 s before
		// the error listener runs.
		request.setRetryPolicy(new DefaultRetryPolicy(10*1000,3,1.0f));
		application.getVolleyManager().addToRequestQuene(request, TAG);
	
	}
	
	
	/**
	 * Modal dialog with a single button that has no listener, so closing it does nothing else.
	 */
	private void showAlertView(String msg){
		Dialog dialog=new AlertDialog.Builder(this)
		.setTitle("提示").setMessage(msg)
		.setPositiveButton("确定", null).create();
		dialog.show();
	}
	
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		// Same fade-out exit as the action bar's home button.
		overridePendingTransition(0, android.R.anim.fade_out);
	}
	
	
	@Override
	protected void onStop(){
		// Pending requests are cancelled before the activity stops, so no callback updates a
		// stopped screen; the button is reset, so the user can ask again on return.
		application.getVolleyManager().cancelAllSepcialRequests(TAG);
		btnFind.setText(R.string.find_pasd);
		btnFind.setEnabled(true);
		super.onStop();
	}
}
