/*
 * Shows and manages the timer tasks of one source on the device named by the "mac" extra, with the
 * "index" extra choosing the source. On open it registers its handler with the application, shows
 * a progress dialog and requests the timer list. Replies arrive as RECEIVE_DATA messages, are
 * filtered by mac and passed to decodeData, which rebuilds or updates the list the adapter shows.
 * New timers are added through ClockDialog, opened from the add image or the overflow action. The
 * activity finishes itself in onStop, so it does not stay alive in the background.
 */
package com.valletor.newiot;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valletor.newiot.adapter.SourceClockAdapter;
import com.valletor.newiot.bean.Clock;
import com.valletor.newiot.dialog.ClockDialog;
import com.valletor.newiot.dialog.MyProgressDialog;
import com.valletor.newiot.util.CmdUtil;
import com.valletor.newiot.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

public class SourceClockAct extends ActionBarActivity implements View.OnClickListener{
	private ListView lvClock;
	private ImageView btnBack;
	private ImageView btnAdd;
	private SourceClockAdapter adapter;
	private List<Clock> list;
	private int index;
	private String mac;
	private IotApplication application;
	private MyProgressDialog pDialog;
	/**
	 * Created while the activity is constructed on the main thread, so messages are handled there
	 * and decodeData can update views directly.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case IotApplication.RECEIVE_DATA://收到设备数据
				Bundle bundle=msg.getData();
				// Data from any other device is dropped.
				if(mac.equals(bundle.getString("mac"))){
					byte[] buf=bundle.getByteArray("data");
					decodeData(buf);
				}
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_source_clock);
		ActionBar actionBar=getSupportActionBar();
		View actionBarView=LayoutInflater.from(this).inflate(R.layout.layout_action_bar_custom_view, null);
		TextView tvTitle=(TextView) actionBarView.findViewById(R.id.tv_action_bar_title);
		tvTitle.setText(R.string.TimerTask);
		ActionBar.LayoutParams lp=new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,Gravity.CENTER);
		actionBar.setCustomView(actionBarView,lp);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(R.string.back);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_item_sel));
		
		application=(IotApplication) getApplication();
		// Received device data is now delivered to this activity's handler.
		application.setHandler(handler);
		
		// -1 when the extra is missing, and it is passed to the read command and ClockDialog as
		// given.
		index=getIntent().getIntExtra("index", -1);
		mac=getIntent().getStringExtra("mac");
		
		btnBack=(ImageView) findViewById(R.id.iv_btn_back);
		btnAdd=(ImageView) findViewById(R.id.iv_btn_add);
		
		lvClock=(ListView) findViewById(R.id.lv_source_clock);
		list=new ArrayList<Clock>();
		adapter=new SourceClockAdapter(this, list,mac);
		lvClock.setAdapter(adapter);
		btnBack.setOnClickListener(this);
		btnAdd.setOnClickListener(this);
		pDialog=new MyProgressDialog(this, R.style.ProgressBarStyle);
		// The dialog stays up until a reply of at least 6 bytes reaches decodeData.
		pDialog.show();
		CmdUtil.readSourceClock(mac, application, index);
		
	}

	@Override
	public void onClick(View v) {
		if(v==btnBack)finish();
		if (v == btnAdd) {
			FragmentManager fm=getSupportFragmentManager();
			ClockDialog dialog=new ClockDialog(this, R.style.dialog, fm, index, mac);
			dialog.show();
		}
		
	}
	
	/*添加overflow选项*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_over_flow_add, menu);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_overflow_add), MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return true;
	}
	/*ActionBar动作*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (android.R.id.home == item.getItemId()) {
			finish();
			overridePendingTransition(0, android.R.anim.fade_out);
		}
		if(R.id.action_overflow_add==item.getItemId()){
			FragmentManager fm=getSupportFragmentManager();
			ClockDialog dialog=new ClockDialog(this, R.style.dialog, fm, index, mac);
			dialog.show();
		}
		return true;
	}
	/**
	 * A frame needs at least 6 bytes and the header 0xAA 0x55, and byte 5 selects the command. The
	 * progress dialog is dismissed for any frame of 6 or more bytes, even one whose header does
	 * not match.
	 */
	private void decodeData(byte[] data){
		if(data.length<6)return;
		pDialog.dismiss();
		int head1=data[0]&0xff;
		int head2=data[1]&0xff;
		if(head1!=0xaa||head2!=0x55)return;
		int cmd=data[5]&0xff;
		int result;
		switch (cmd) {
		case 0xd0:
			List<Clock> listClocks=CmdUtil.decode_d0_data(data,this);
			// Cleared and refilled rather than replaced, because the adapter holds this same list
			// object.
			list.clear();
			list.addAll(listClocks);
			adapter.notifyDataSetChanged();
			if(list.size()==0){
				UIUtil.toastShow(this, R.string.no_timer_tasker);
			}
			break;
		// After a set-timer reply the list is requested again so it matches the device, and a byte
		// 6 value of 255 reports that adding failed.
		case 0xd1://设置定时器命令回复
			CmdUtil.readSourceClock(mac, application, index);
			result=data[6]&0xff;
			if(result==255){
				UIUtil.toastShow(this, R.string.add_clock_fail);
			}
			break;
		case 0xd2://打开、关闭或删除定时器
			// values[0] is the timer index and values[1] the action: 1 enables, 2 disables, and
			// any other value removes the timer. If no listed timer has that index, nothing
			// changes.
			int[] values=CmdUtil.decode_d2_data(data);
			Clock target=null;
			for(Clock clock:list){
				if(clock.getIndex()==values[0]){
					target=clock;
					break;
				}
			}
			if(target!=null){
				if(1==values[1]){
					target.setEnable(1);
				}else if(2==values[1]){
					target.setEnable(0);
				}else {
					list.remove(target);
				}
				adapter.notifyDataSetChanged();
			}
			
			break;
			

		default:
			break;
		}
		
	}
	public IotApplication getWifiApplication() {
		return application;
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, android.R.anim.fade_out);
	}
	public void dialogShow(){
		pDialog.show();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen closes it, so coming back needs a fresh start, which reads the list
		// again.
		finish();
	}
}
