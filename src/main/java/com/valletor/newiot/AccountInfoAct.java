/*
 * Displays the logged-in user's nickname and last login time, and offers editing the account,
 * switching account and logging out. Values are read from the shared IotApplication.user in
 * onResume, so they refresh whenever the screen returns to the front, such as after the edit
 * screen closes. Switching and logging out both clear the login flag and the stored auto-login
 * preference before opening LoginActivity and finishing. Logging out also removes the account's
 * push tag and sends a "login_out" broadcast.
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
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.valletor.newiot.bean.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccountInfoAct extends ActionBarActivity implements
		View.OnClickListener {
	private TextView tvLastLoginTime, tvNickName;
	private Button exitBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_account_info);
		// 设置actionbar的标题
		ActionBar actionBar = getSupportActionBar();
		View view = LayoutInflater.from(this).inflate(
				R.layout.layout_action_bar_custom_view, null);
		TextView textView = (TextView) view
				.findViewById(R.id.tv_action_bar_title);
		textView.setText(R.string.Account);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		actionBar.setCustomView(view, layoutParams);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(R.string.back);
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_item_sel));
		tvLastLoginTime = (TextView) findViewById(R.id.tv_login_time);
		tvNickName = (TextView) findViewById(R.id.tv_nick_name);
		exitBtn = (Button) findViewById(R.id.btn_exit);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With no user, the fields keep their layout defaults.
		if (IotApplication.user != null) {
			User user = IotApplication.user;
			long loginTime = user.getLastLoginTime();
			// The stored time is in seconds and Date wants milliseconds; the multiplication is
			// done in long arithmetic, so 90 becomes 90000.
			Date date = new Date(loginTime * 1000);
			// Formats in the device's default time zone.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String nickName = user.getNickName();
			tvNickName.setText(nickName);
			tvLastLoginTime.setText(format.format(date));

		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.rl_account_info_modify:
			intent = new Intent(this, ModifyAccountInfoAct.class);
			startActivity(intent);
			overridePendingTransition(R.anim.anim_scal_enter, 0);
			break;
		case R.id.rl_account_info_switch:
			IotApplication.loginSuccess = false;
			// else LoginActivity logs the same account in again at once
			AndroidSharedPreferences.putBoolean("auto_login", false);
			intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.anim_scal_enter, 0);
			finish();
			break;
		case R.id.btn_exit:
			List<String> tags = new ArrayList<String>(1);
			// Reads IotApplication.user without a null check, so this branch expects a logged-in
			// user.
			tags.add(IotApplication.user.getAccount());
			// The push tag is the account name, and it is removed from this device's push tags on
			// logout.
			PushManager.delTags(getApplicationContext(), tags);
			IotApplication.loginSuccess = false;
			//修改自动登录标示符
			AndroidSharedPreferences.putBoolean("auto_login", false);
			intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.anim_scal_enter, 0);
			// The "login_out" broadcast is sent after LoginActivity is started, letting registered
			// receivers react to the logout.
			intent = new Intent("login_out");
			sendBroadcast(intent);
			finish();
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (android.R.id.home == item.getItemId()) {
			finish();
			overridePendingTransition(0, android.R.anim.fade_out);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, android.R.anim.fade_out); // 消失动画
	}

}
