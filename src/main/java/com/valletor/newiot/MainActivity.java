/*
 * Hosts the three-tab home screen: a pager holds the device, user-center and more fragments, and
 * switchTab swaps the bottom-button icons using parallel lists indexed 0 to 2. On create it
 * registers three broadcast receivers, starts push with a custom notification style, and then runs
 * an auto-login and a background version check. Both report back by posting codes to loginHandler,
 * which runs on the main thread. Login code 2 sends the user to the login screen, code 3 retries
 * after 20 seconds, and success syncs devices. onDestroy stops pending retries and unregisters the
 * receivers registered in onCreate.
 */
package com.valletor.newiot;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.valletor.newiot.adapter.TabViewPagerAdapter;
import com.valletor.newiot.bean.UpdateInfo;
import com.valletor.newiot.bean.User;
import com.valletor.newiot.net.UpdateVersionTool;
import com.valletor.newiot.uiwidget.TabViewPager;
import com.valletor.newiot.util.UIUtil;
import com.valletor.newiot.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
	/** 切换Fragment */
	private RelativeLayout rlBtnTabDev, rlBtnTabUserCenter, rlBtnTabMore;
	/** 底部布局按钮图片 */
	private ImageView ivBtnTabDev, ivBtnTabUserCenter, ivBtnTabInfos, ivBtnTabMore;
	/** tab页面 */
	private TabViewPager viewpager;
	/** tab页面适配器 */
	private TabViewPagerAdapter adapter;
	/** 初始化tabs, views */
	private List<Map<String, View>> views;
	/** 所有Fragment */
	private List<Fragment> list;
	/** 登陆结果跳转码 */
	public static final int REQUEST_CODE_LOGIN = 1;
	/** 跳转到激活界面跳转码 */
	public static final int REQUEST_CODE_ACTIVE = 2;
	/** 注销广播标志 */
	public static final String LOGIN_OUT = "login_out";
	/** 检查更新 */
	public static final int VERSION_UPDATE = 4;
	/** 登陆成功 */
	public static final int LOGIN_SUCCESS = 1;
	/** 登陆密码错误 */
	public static final int LOGIN_ERROR1 = 2;
	/** 登陆失败 */
	public static final int LOGIN_ERROR2 = 3;
	/** 切换到设备页面标志 */
	public static boolean switchTab = false;

	/** 新警告数量 */
	private TextView tvAlertCount;
	/** 广播接受更新标志 */
	public static final String VERSION_UPDATE_RECEIVER = "version_update_receiver";

	/** 接受新消息和通知广播接收者 */
	private NewsAndNotificationReceiver nanReceiver;
	/** 注销接受者 */
	private ExitReceiver exitReceiver;
	/** 更新广播接受者 */
	private UpdateReceiver updateReceiver;

	/**
	 * Filled by the background version check before VERSION_UPDATE is posted; showUpdateDialog
	 * reads its version, description and download URL.
	 */
	private UpdateInfo info;
	/**
	 * Each tab's icon pair is keyed "normal" and "pressed", in the same order as views and the
	 * pager's fragments: 0 device, 1 user center, 2 more.
	 */
	private List<Map<String, Integer>> drawables;
	/** 上次tab页 */
	private int lastIndex = -1;

	private IotApplication application;
	private ProgressDialog progressDialog;
	private UpdateVersionTool updateVersionTool;
	/**
	 * Set only by UpdateReceiver's "update" action, so the "latest version" toast appears only
	 * after such a request and the startup check stays silent.
	 */
	private boolean isClickUpdate = false;
	/** 界面已销毁，不再重试登录 */
	private boolean destroyed = false;
	/**
	 * Plain main-thread handler, used only for the delayed device refresh in onRestart.
	 */
	Handler handler = new Handler();
	/**
	 * Receives result codes from the auto-login and from the version check's worker thread; being
	 * created with the activity, it handles them on the main thread.
	 */
	Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case LOGIN_ERROR1:
				// On a wrong password, auto-login is turned off so the stored credentials are not
				// tried again, and the login screen replaces this one.
				AndroidSharedPreferences.putBoolean("auto_login", false);
				Intent intent = new Intent(MainActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
				break;
			case LOGIN_ERROR2:
				// Any other failure retries the same login after 20 000 ms; the destroyed check
				// and the callback removal in onDestroy keep a retry from running after the screen
				// is gone.
				loginHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!destroyed)
							login();
					}
				}, 20 * 1000);
				break;
			case LOGIN_SUCCESS:
				// Pulls the device list from the server using the logged-in account and its stored
				// password value.
				DeviceFragment.synFromSer(application, application, IotApplication.user.getAccount(),
						IotApplication.user.getPasd());
				break;
			case VERSION_UPDATE:
				// updateVersionTool is assigned on the worker thread before this message is sent,
				// so it is always set when this case runs.
				if (updateVersionTool.isNeedUpdate())
					showUpdateDialog();
				else if (isClickUpdate)
					UIUtil.toastShow(MainActivity.this, R.string.latest_version);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Resources resource = this.getResources();
		String pkgName = this.getPackageName();

		application = (IotApplication) (MainActivity.this.getApplication());
		application.onResume();

		getSupportActionBar().hide();

		this.nanReceiver = new NewsAndNotificationReceiver();
		this.exitReceiver = new ExitReceiver();
		this.registerNewsAndNotificattion(nanReceiver, exitReceiver);

		updateReceiver = new UpdateReceiver();
		IntentFilter filter = new IntentFilter(VERSION_UPDATE_RECEIVER);
		registerReceiver(updateReceiver, filter);

		// Push: 以apikey的方式登录，apikey从meta-data中读取
		if (!Utils.hasBind(this.getApplicationContext())) {
			PushManager.startWork(this.getApplicationContext(), 0,
					Utils.getMetaValue(this, "api_key"));
		}

		// Push: 设置自定义的通知样式
		CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
				resource.getIdentifier("notification_custom_builder", "layout", pkgName),
				resource.getIdentifier("notification_icon", "id", pkgName),
				resource.getIdentifier("notification_title", "id", pkgName),
				resource.getIdentifier("notification_text", "id", pkgName));
		// Tapping the notification removes it, and it plays the default sound and vibration.
		cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
		cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		cBuilder.setStatusbarIcon(this.getApplicationInfo().icon);
		cBuilder.setLayoutDrawable(resource.getIdentifier("simple_notification_icon", "drawable", pkgName));
		// 通知栏样式ID为1
		PushManager.setNotificationBuilder(this, 1, cBuilder);

		rlBtnTabDev = (RelativeLayout) findViewById(R.id.rl_btn_tab_dev);
		rlBtnTabUserCenter = (RelativeLayout) findViewById(R.id.rl_btn_tab_user_center);
		rlBtnTabMore = (RelativeLayout) findViewById(R.id.rl_btn_tab_more);

		ivBtnTabDev = (ImageView) findViewById(R.id.iv_btn_tab_dev);
		ivBtnTabUserCenter = (ImageView) findViewById(R.id.iv_btn_tab_user_center);
		ivBtnTabInfos = (ImageView) findViewById(R.id.iv_btn_tab_infos);
		ivBtnTabMore = (ImageView) findViewById(R.id.iv_btn_tab_more);
		tvAlertCount = (TextView) findViewById(R.id.tv_new_msg_count);

		// initPageView and initData must both run before switchTab, which reads the pager and the
		// views and drawables lists.
		initPageView();

		rlBtnTabDev.setOnClickListener(this);
		rlBtnTabUserCenter.setOnClickListener(this);
		rlBtnTabMore.setOnClickListener(this);

		initData();
		// lastIndex is still -1 here, so tab 0 is selected without clearing any earlier tab.
		switchTab(0, lastIndex);

		// The login and the version check run in parallel and both report back through
		// loginHandler.
		login();
		checkUpdate();
		System.out.println("filesDir-------------->" + getFilesDir());
	}

	private void initPageView() {

		viewpager = (TabViewPager) findViewById(R.id.tab_viewpager);
		// A limit of 3 keeps every other page of the three retained rather than destroyed.
		viewpager.setOffscreenPageLimit(3);

		FragmentManager fm = MainActivity.this.getSupportFragmentManager();

		list = new ArrayList<Fragment>();
		Fragment devFragment = new DeviceFragment();
		Fragment ucFragment = new UserCenterFragment();

		// This order fixes the pager positions (0 device, 1 user center, 2 more), which must match
		// the views and drawables lists.
		list.add(devFragment);
		list.add(ucFragment);
		list.add(new MoreFragment());

		adapter = new TabViewPagerAdapter(fm, list);
		viewpager.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The static flag is consumed once: it is cleared and the pager returns to tab 0.
		if (switchTab) {
			switchTab = false;
			switchTab(0, lastIndex);
		}
	}

	private void initData() {
		views = new ArrayList<Map<String, View>>();
		drawables = new ArrayList<Map<String, Integer>>();
		// 设备tabInfo
		Map<String, View> devMap = new HashMap<String, View>();
		devMap.put("ll", rlBtnTabDev);
		devMap.put("iv", ivBtnTabDev);
		views.add(devMap);

		// 用户中心tabInfo
		Map<String, View> userCenterMap = new HashMap<String, View>();
		userCenterMap.put("ll", rlBtnTabUserCenter);
		userCenterMap.put("iv", ivBtnTabUserCenter);
		views.add(userCenterMap);

		// 更多 tabInfo
		Map<String, View> moreMap = new HashMap<String, View>();
		moreMap.put("ll", rlBtnTabMore);
		moreMap.put("iv", ivBtnTabMore);
		views.add(moreMap);

		// 设备tab离焦和停留drawable
		Map<String, Integer> dDevMap = new HashMap<String, Integer>();
		dDevMap.put("normal", R.drawable.tab_dev_nor);
		dDevMap.put("pressed", R.drawable.tab_dev_sel);
		drawables.add(dDevMap);

		// 用户Tab离焦和停留drawable
		Map<String, Integer> dUserCenterMap = new HashMap<String, Integer>();
		dUserCenterMap.put("normal", R.drawable.tab_user_center_nor);
		dUserCenterMap.put("pressed", R.drawable.tab_user_center_sel);
		drawables.add(dUserCenterMap);

		// 更多tab离焦和停留drawable
		Map<String, Integer> dMoreMap = new HashMap<String, Integer>();
		dMoreMap.put("normal", R.drawable.tab_more_nor);
		dMoreMap.put("pressed", R.drawable.tab_more_sel);
		drawables.add(dMoreMap);
	}

	private void checkUpdate() {
		new Thread() {
			@Override
			public void run() {
				try {
					updateVersionTool = new UpdateVersionTool(MainActivity.this);
					info = updateVersionTool.getUpDateInfo();
					// If anything throws, no message is posted, so neither a dialog nor a toast
					// appears.
					loginHandler.sendEmptyMessage(VERSION_UPDATE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle("发现新版本 " + info.getVersion());
		builder.setMessage(info.getDescription());
		// Not cancelable, so the dialog closes only through one of its two buttons.
		builder.setCancelable(false);
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The download needs mounted external storage; otherwise only a toast is shown.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
					downFile(info.getUrl());
				else
					UIUtil.toastShow(MainActivity.this, R.string.notfoundsdcard);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.create().show();
	}

	private void downFile(String url) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("正在下载");
		progressDialog.setMessage("请稍候...");
		progressDialog.setProgress(0);
		progressDialog.show();
		updateVersionTool.downLoadFile(url, progressDialog, loginHandler);
	}

	/**
	 * Gives the tab at currentIndex its pressed icon and shows its page without animation, then
	 * restores the normal icon and a transparent background on lastIndex. The parameter shadows
	 * the field. On the first call (-1) nothing is cleared and the field becomes 0; later calls
	 * store currentIndex. For example, from tab 0, tapping More calls switchTab(2, 0): tab 2 gets
	 * its pressed icon, tab 0 its normal one, and the field becomes 2.
	 */
	private void switchTab(int currentIndex, int lastIndex) {
		Map<String, View> checkedMap = views.get(currentIndex);
		Map<String, Integer> cDrawableMap = drawables.get(currentIndex);
		ImageView checkIv = (ImageView) checkedMap.get("iv");
		checkIv.setImageResource(cDrawableMap.get("pressed"));
		viewpager.setCurrentItem(currentIndex, false);

		if (lastIndex == -1)
			this.lastIndex = 0;
		else {
			Map<String, View> loseMap = views.get(lastIndex);
			Map<String, Integer> lDarwableMap = drawables.get(lastIndex);
			RelativeLayout ll = (RelativeLayout) loseMap.get("ll");
			ll.setBackgroundResource(android.R.color.transparent);
			ImageView loseIv = (ImageView) loseMap.get("iv");
			loseIv.setImageResource(lDarwableMap.get("normal"));
			this.lastIndex = currentIndex;
		}

	}

	@Override
	public void onClick(View v) {
		// Tapping the tab that is already selected does nothing.
		if (v == rlBtnTabDev) {
			if (lastIndex == 0) {
				return;
			}
			switchTab(0, lastIndex);

		}

		if (v == rlBtnTabUserCenter) {
			if (lastIndex == 1) {
				return;
			}
			// The alert badge is hidden as soon as the user-center tab is tapped, even when a
			// login is still needed.
			this.tvAlertCount.setVisibility(View.GONE);
			// Without a completed login the tab is not switched; the login screen opens, and
			// onActivityResult switches tabs if login succeeds.
			if (IotApplication.loginSuccess) {
				switchTab(1, lastIndex);
			} else {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivityForResult(intent, MainActivity.REQUEST_CODE_LOGIN);
			}
		}

		if (v == rlBtnTabMore) {
			if (lastIndex == 2) {
				return;
			}
			switchTab(2, lastIndex);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful login result starts a fresh login and moves to the user-center tab;
		// any other result leaves the current tab.
		if (requestCode == REQUEST_CODE_LOGIN && resultCode == RESULT_OK) {
			login();
			this.switchTab(1, lastIndex);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		System.out.println("----------------->onRestart");
		// Refreshes the device fragment, at position 0 in list, one second after the activity
		// comes back.
		this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				((DeviceFragment) list.get(0)).refresh();
			}
		}, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("-------------->onDestory");
		// Together with the callback removal below, this stops the 20-second login retry: queued
		// runnables are dropped, and the flag guards the runnable.
		destroyed = true;
		loginHandler.removeCallbacksAndMessages(null);
		unregisterReceiver(nanReceiver);
		unregisterReceiver(exitReceiver);
		unregisterReceiver(updateReceiver);
	}

	/**
	 * @category 自动登录
	 */
	private void login() {
		IotApplication application = (IotApplication) getApplication();

		// 初始化登陆信息
		User user = IotApplication.user;
		// Auto-login happens only with a cached user and the "auto_login" preference on; otherwise
		// nothing is posted and no retry starts.
		if (user != null && AndroidSharedPreferences.getBoolean("auto_login", false)) {
			LoginActivity.login(user.getAccount(), user.getPasdNormal(), application, loginHandler);
		}

	}

	/**
	 * @category 注册登陆成功和注销广播接收者
	 */
	private void registerNewsAndNotificattion(BroadcastReceiver receiver, BroadcastReceiver exitReceiver) {
		// Login-success broadcasts feed the news receiver, and LOGIN_OUT broadcasts close this
		// screen.
		IntentFilter filter = new IntentFilter("login_success_action");
		registerReceiver(receiver, filter);
		IntentFilter exitFilter = new IntentFilter(LOGIN_OUT);
		registerReceiver(exitReceiver, exitFilter);
	}

	/**
	 * @category 获取tab页fragment集合
	 */
	public List<Fragment> getList() {
		return list;
	}

	// 监听返回键，再按一次退出程序
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitApp();
		}
		return false;
	}

	private long exitTime = 0;

	/**
	 * 
	 * 功能描述：多次点击，返回退出程序
	 * 
	 * 
	 */
	public void exitApp() {
		// exitTime starts at 0, so the first Back always shows the toast and records the time. A
		// second Back 1500 ms later gives 1500 ≤ 2000 and exits; one 2500 ms later shows the toast
		// again.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			UIUtil.toastShow(this, R.string.againbackexit);
			exitTime = System.currentTimeMillis();
		} else {
			finish();
			application.exit();
		}
	}

	/**
	 * @category 接受新消息和通知广播接收者
	 */
	private class NewsAndNotificationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Each received broadcast tags push with the current account, which needs
			// IotApplication.user to be set.
			List<String> tags = new ArrayList<String>(1);
			tags.add(IotApplication.user.getAccount());
			PushManager.setTags(MainActivity.this.getApplicationContext(), tags);

			int feedBackCount = intent.getIntExtra("feed_back_count", 0);
			intent.getIntExtra("news_count", 0);

			// A count of 0 leaves the badge as it was; a positive count shows it and passes it to
			// the user-center fragment at position 1.
			if (feedBackCount > 0) {
				MainActivity.this.tvAlertCount.setText(String.valueOf(feedBackCount));
				MainActivity.this.tvAlertCount.setVisibility(View.VISIBLE);
				((UserCenterFragment) MainActivity.this.list.get(1)).newsTvShow(feedBackCount);
			}
		}
	}

	/**
	 * @category 注销接受者
	 */
	private class ExitReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Closes this screen and then asks the application to log out.
			MainActivity.this.finish();
			application.loginOut();
		}
	}

	/**
	 * @category 更新广播接受者
	 */
	private class UpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The "action" extra picks the case: "update" runs a user-requested check,
			// "update_error" only shows the latest-version toast, and any other value is ignored.
			String action = intent.getStringExtra("action");
			if ("update".equals(action)) {
				isClickUpdate = true;
				checkUpdate();
			} else if ("update_error".equals(action)) {
				UIUtil.toastShow(MainActivity.this, R.string.latest_version);
			}
		}
	}
}
