/*
 * Builds a simpler user-center screen that shows the current user's nickname and account and
 * offers profile editing, password change, a version-update request and logout. The labels come
 * from the static IotApplication.user. They are refilled when the profile screen returns result 1
 * or when a "login_success_action" broadcast reaches the receiver, which initView registers with
 * the host activity and onDestroyView unregisters. Logout removes the push tag, clears the login
 * flags, opens the login screen and finishes the current activity.
 */
package com.valletor.newiot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;

import java.util.ArrayList;
import java.util.List;

public class UserCenterFragment1 extends Fragment implements View.OnClickListener {
	//从服务器上同步设备
	public static final String ACTION_SYN_FROM_SER = "action_syn_from_ser";
	public static final String TAG_SYN_FROM_SER = "user_center_syn_from_server";
	private String TAG = UserCenterFragment1.class.getSimpleName();
	private LinearLayout llPassword, llUpdate,llExit;
	private RelativeLayout rlUserInfo;
	private LoginSuccessReceiver loginSuccessReceiver;
	private TextView tv_nick,tv_account;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_center1, container,
				false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		llPassword = (LinearLayout) view.findViewById(R.id.ll_user_center_edit_password);
		llUpdate = (LinearLayout) view.findViewById(R.id.ll_user_center_update);
		llExit = (LinearLayout) view.findViewById(R.id.ll_user_center_exit);
		rlUserInfo=(RelativeLayout) view.findViewById(R.id.rl_user_center_head);
		tv_nick=(TextView) view.findViewById(R.id.tv_user_center_nick);
		tv_account=(TextView) view.findViewById(R.id.tv_user_center_account);
		// The static current user must already be set when the view is built, or these calls
		// throw.
		tv_account.setText(IotApplication.user.getAccount());
		tv_nick.setText(IotApplication.user.getNickName());
		llPassword.setOnClickListener(this);
		llUpdate.setOnClickListener(this);
		llExit.setOnClickListener(this);
		rlUserInfo.setOnClickListener(this);
		loginSuccessReceiver=new LoginSuccessReceiver();
		// Refreshes the labels when a login success broadcast arrives. It is registered with the
		// host activity and unregistered in onDestroyView.
		IntentFilter intentFilter=new IntentFilter("login_success_action");
		getActivity().registerReceiver(loginSuccessReceiver, intentFilter);
	}
	

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(loginSuccessReceiver);
	}



	@Override
	public void onClick(View v) {
		if (v == rlUserInfo) {
			Intent intent = new Intent(getActivity(), ModifyAccountInfoAct.class);
			// Request code 1 is passed, but onActivityResult checks only the result code.
			startActivityForResult(intent, 1);
		}
		if (v == llPassword) {
			Intent intent = new Intent(getActivity(), ChangePwdActivity.class);
			startActivity(intent);
		}
		
		if (v == llUpdate) {
			// The update itself is left to whichever receiver handles "version_update_receiver";
			// this only sends the "update" action.
			Intent intent = new Intent("version_update_receiver");
			intent.putExtra("action", "update");
			getActivity().sendBroadcast(intent);
		}
		if (v == llExit) {
			List<String> tags = new ArrayList<String>(1);
			// The account is read for the push tag before loginOut runs further down.
			tags.add(IotApplication.user.getAccount());
			PushManager.delTags(getActivity().getApplicationContext(), tags);
			IotApplication.loginSuccess = false;
			// Stores auto_login as false alongside clearing the in-memory login flag.
			AndroidSharedPreferences.putBoolean("auto_login", false);
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.anim_scal_enter, 0);
			((IotApplication) getActivity().getApplication()).loginOut();
			// Finishing the host activity removes it from the back stack behind the login screen.
			getActivity().finish();
		}

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 1 is taken to mean the profile may have changed, so both labels are
		// reread.
		if(resultCode==1){
			tv_nick.setText(IotApplication.user.getNickName());
			tv_account.setText(IotApplication.user.getAccount());
		}
		
	}

	/**
	 * Rereads both labels from the static user on each login success broadcast; it runs only while
	 * registered, that is, between initView and onDestroyView.
	 */
	private class LoginSuccessReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			tv_nick.setText(IotApplication.user.getNickName());
			tv_account.setText(IotApplication.user.getAccount());
		}
		
	}

}
