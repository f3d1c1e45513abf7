/*
 * Shows and drives the outputs, inputs, PWM channels and registers of one device, chosen by the
 * "mac" extra, and keeps their lists in step with frames from that device. onCreate sends
 * readAllSource and waits for the 0xFE count reply. Each frame that passes decodeData's filter is
 * decoded, and 200 ms later sendNextCmd sends the next read. The chain runs counts, then names,
 * then the state of each section that has members, and last an end marker that opens the filter.
 * cmdIndex, isInitView and sourceCountMap hold the chain's shared state, while touch mode runs a
 * one-second Timer whose target is set through adapterHandler.
 */
package com.valletor.newiot;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valletor.newiot.adapter.SourceInAdapter;
import com.valletor.newiot.adapter.SourceOutAdapter;
import com.valletor.newiot.adapter.SourcePWMAdapter;
import com.valletor.newiot.adapter.SourceRegAdapter;
import com.valletor.newiot.bean.SourceIn;
import com.valletor.newiot.bean.SourceInflrared;
import com.valletor.newiot.bean.SourceOut;
import com.valletor.newiot.bean.SourcePWM;
import com.valletor.newiot.bean.SourceReg;
import com.valletor.newiot.dialog.ModifySourceDialog;
import com.valletor.newiot.dialog.MyProgressDialog;
import com.valletor.newiot.util.CmdUtil;
import com.valletor.newiot.util.StringUtil;
import com.valletor.newiot.util.UIManager;
import com.valletor.newiot.util.UIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity itself handles long clicks on the source lists and clicks in the popup menu.
 */
public class CtrlDevAct extends ActionBarActivity implements AdapterView.OnItemLongClickListener, PopupMenu.OnMenuItemClickListener {

	private ImageView btnBack,btnMenu;
	private ListView lvSourceOut, lvSourceIn, lvSourcePmwRate, lvSourceRegister, lvSourceInfrared;
	private TextView tvDevName ,tvSourceOut, tvSourceIn, tvSourcePmwRate, tvSourceRegister, tvSourceInfrared;
	private View viewOut, viewIn, viewPmw, viewReg, viewInfrared;
	private String devName , mac;
	private MyProgressDialog pDialog;
	private List<SourceOut> lsSourceOut = new ArrayList<SourceOut>();
	private List<SourceIn> lsSourceIn = new ArrayList<SourceIn>();
	private List<SourcePWM> lsSourcePWM = new ArrayList<SourcePWM>();
	private List<SourceReg> lsSourceReg = new ArrayList<SourceReg>();
	private List<SourceInflrared> lsSourceInflrared = new ArrayList<SourceInflrared>();
	/**
	 * Names from the 0xE3 reply, in the order outputs, inputs, PWM, registers; they are cut into
	 * sections using the counts in sourceCountMapBackUp.
	 */
	private List<String[]> allSourceName;
	private SourceInAdapter sInAdapter;	 						//  源输入
	private SourceOutAdapter sOutAdapter;						//  源输出
	private SourcePWMAdapter sPWMAdapter;						//  源pwm
	private SourceRegAdapter sRegAdapter;
	private boolean isSupportInflrared = true;
	private int devType;		// 设备类型
	
	private PopupMenu popuMenu;
	private IotApplication application;
	private ConnectBreakReceiver breakReceiver;	
	/**
	 * Static, so every instance shares it; onCreate resets it and ConnectBreakReceiver sets it for
	 * this device's mac. While it is true, the menu and long clicks only show a toast.
	 */
	public static boolean connectBreak = false;
	private ScreenOffReceiver screenOfReceiver;
	private ModifySourceDialog mDialog;
	/**
	 * sourceCountMap is the to-do list of the read chain, and keys are removed as their commands
	 * are sent. sourceCountMapBackUp is a second decode of the same frame that is never changed
	 * here, so the full counts stay available for cutting up the names.
	 */
	private Map<String,Integer> sourceCountMap ,sourceCountMapBackUp;//.源总数
	
	/**
	 * Maps each read-chain key to the command byte its reply must carry. A value of -1 never
	 * equals a masked byte (0 to 255), so those keys expect no reply.
	 */
	private static Map<String ,Integer> cmdIndexMap = new HashMap<String 
			, Integer>(); 

	static { 
		cmdIndexMap.put("s_read_name", 0xE3);
		cmdIndexMap.put("s_out", 0x8a);
		cmdIndexMap.put("s_in", 0x94);
		cmdIndexMap.put("s_pwm", 0xa4);
		cmdIndexMap.put("s_reg", 0xC0);
		cmdIndexMap.put("s_infrared", -1);
		cmdIndexMap.put("s_init_end", -1);
	} 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ctrl_device_page);
		// The flag is static, so a value left set by an earlier instance is cleared here.
		connectBreak = false;
		breakReceiver = new ConnectBreakReceiver();
		IntentFilter filter = new IntentFilter("iot_application_connect_break");
		registerReceiver(breakReceiver, filter);
		
		screenOfReceiver = new ScreenOffReceiver();
		IntentFilter filter2 = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenOfReceiver, filter2);
		
		//显示title bar
		ActionBar actionBar = getSupportActionBar();
		View view = LayoutInflater.from(this).inflate(
				R.layout.layout_action_bar_custom_view, null);
		TextView actioBarTitle = (TextView) view
				.findViewById(R.id.tv_action_bar_title);
		actioBarTitle.setText(R.string.SourceControl);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		actionBar.setCustomView(view, lp);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(R.string.back);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_item_sel));
		application  = (IotApplication) getApplication();
		// Replies reach this screen only through this handler, which the application calls;
		// onResume sets it again.
		application.setHandler(handler);
		mac = getIntent().getStringExtra("mac");
		devName = getIntent().getStringExtra("dev_name");
		// A value of 2 selects the popup menu without the source control entry; 1 is used when the
		// extra is absent.
		devType = getIntent().getIntExtra("dev_type", 1);
		initView();
		// Starts the read chain. While isInitView holds, the only frame accepted at first is one
		// with command 0xFE, the starting cmdIndex.
		CmdUtil.readAllSource(mac, application);
		// The progress dialog appears only if no frame has passed the filter within 550 ms, so a
		// quick reply shows no dialog at all.
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				if(!initComplete)
				pDialog.show();
			}
		}, 550);
		// If the dialog is still up after 6 s, no accepted frame has dismissed it, so it is closed
		// with a toast; the read chain is not restarted.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(pDialog.isShowing()){
					pDialog.dismiss();
					UIUtil.toastShow(CtrlDevAct.this, R.string.read_data_timeout);
				}
				
			}
		}, 6000);
		// A device stored as being in touch mode starts its one-second send loop at once, because
		// initView has already set the adapter flag.
		if(sOutAdapter.isTouchMode()){
			timer = new Timer();
			task = new Task();
			timer.schedule(task, 0, 1000);
		}
	}
	
	/**
	 * Command byte of the reply the read chain is waiting for; set by sendCmdByKey.
	 */
	private int cmdIndex = 0xFE;
	/**
	 * Stays true until the "s_init_end" key is sent. While it is true, decodeData drops every
	 * frame whose command is not cmdIndex.
	 */
	private boolean isInitView = true;
	/**
	 * Set by the first accepted frame; it keeps the delayed progress dialog from showing.
	 */
	private boolean initComplete = false;
	private void initView(){
		btnBack = (ImageView) findViewById(R.id.iv_btn_back);
		btnMenu = (ImageView) findViewById(R.id.iv_btn_source_menu);
		tvDevName = (TextView) findViewById(R.id.tv_devname);
		tvSourceOut = (TextView) findViewById(R.id.tv_source_out);
		tvSourceIn = (TextView) findViewById(R.id.tv_source_in);
		tvSourcePmwRate = (TextView) findViewById(R.id.tv_source_pmw_rate);
		tvSourceRegister = (TextView) findViewById(R.id.tv_source_register);
		tvSourceInfrared = (TextView) findViewById(R.id.tv_source_infrared);
		
		lvSourceOut = (ListView) findViewById(R.id.lv_soutce_out);
		lvSourceIn = (ListView) findViewById(R.id.lv_soutce_in);
		lvSourcePmwRate = (ListView) findViewById(R.id.lv_soutce_pmw_rate);
		lvSourceRegister = (ListView) findViewById(R.id.lv_soutce_register);
		lvSourceInfrared = (ListView) findViewById(R.id.lv_soutce_infrared);
		
		viewOut = findViewById(R.id.view_out);
		viewIn = findViewById(R.id.view_in);
		viewPmw = findViewById(R.id.view_pmw);
		viewReg = findViewById(R.id.view_reg);
		viewInfrared = findViewById(R.id.view_infrared);
		if(devName!=null)
			tvDevName.setText(devName);
		pDialog = new MyProgressDialog(this, R.style.ProgressBarStyle);
		// The output adapter also receives the mac and, later, adapterHandler, so its rows can
		// send commands and steer the touch-mode loop.
		sOutAdapter = new SourceOutAdapter(this, lsSourceOut, mac);
		lvSourceOut.setAdapter(sOutAdapter);
		sInAdapter = new SourceInAdapter(this, lsSourceIn);
		lvSourceIn.setAdapter(sInAdapter);
		sPWMAdapter = new SourcePWMAdapter(this, lsSourcePWM);
		lvSourcePmwRate.setAdapter(sPWMAdapter);
		sRegAdapter = new SourceRegAdapter(this, lsSourceReg);
		lvSourceRegister.setAdapter(sRegAdapter);
		mDialog = new ModifySourceDialog(this, R.style.dialog);
		// On confirm, type picks the list (0 out, 1 in, 2 PWM, 3 register, 4 infrared) so the row
		// keeps its current icon. The rename is then sent with a 1-based channel, so the third row
		// goes out as 3.
		mDialog.setConfirmListener(new ModifySourceDialog.ConfirmListener() {
			@Override
			public void onConfirm(int type , int position , String name , String frequency) {
				int icon = 0;
				switch (type) {
				case 0:
					icon = lsSourceOut.get(position).getsIcon();
					break;
				case 1:
					icon = lsSourceIn.get(position).getsIcon();
					break;
				case 2:
					icon = lsSourcePWM.get(position).getsIcon();
					break;
				case 3:
					icon = lsSourceReg.get(position).getsIcon();
					break;
				case 4:
					icon = lsSourceInflrared.get(position).getsIcon();
					break;
				default:
					break;
				}
				mDialog.dismiss();
				// Dismissed by the next frame that passes decodeData's filter.
				pDialog.show();
				int index = CmdUtil.getSourceTypeIndex(type);
				CmdUtil.changSourceName(mac, index, icon, position+1,
						name, application);
				// Frequency is sent only when one is given. Integer.parseInt throws on text that
				// is not a number, and this listener does not catch it.
				if(!StringUtil.isEmpty(frequency)){
					CmdUtil.changeFrequency(mac, application, position + 1, 
							Integer.parseInt(frequency));
				}
			}
		});
		// The stored string lists the macs of devices in touch mode; it is parsed here and written
		// back on every toggle.
		String touchDevStr = AndroidSharedPreferences.getString(TOUCH_KEY, "");
		touchDevMacs = StringUtil.getTouchDev(touchDevStr);
		if(inTouchMode(touchDevMacs, mac))
			sOutAdapter.setTouchMode(true);
		sOutAdapter.setHandler(adapterHandler);
	}
	
	/**
	 * Target of the touch loop. adapterHandler writes it on the main thread and Task reads it on
	 * the Timer thread. When sendAll is true the next tick sends all outputs off; when false it
	 * turns on channel position.
	 */
	private boolean sendAll = true;
	private int position = 0;
	/**
	 * A message with what 0 aims the loop at channel arg1, and what 1 sets it back to all off;
	 * other codes are ignored.
	 */
	private Handler adapterHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				position = msg.arg1;
				sendAll = false;
				break;
			case 1:
				sendAll = true;
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Linear scan that returns true when any stored mac equals mac.
	 */
	private boolean inTouchMode(List<String> macs , String mac){
		boolean result = false;
		for (String str : macs) {
			if(str.equals(mac)){
				result = true; 
				break;
			}
		}
		return result;
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Takes the data handler back on each return to the front, in case setHandler was given
		// another handler meanwhile.
		application.setHandler(handler);
		System.out.println("CtrlDevAct------------->onResume");
	}
	
	@Override
    protected void onRestart() {
        super.onRestart();
        System.out.println("CtrlDevAct------------->onRestart");
    }

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_over_flow, menu);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_overflow),
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if( android.R.id.home == item.getItemId() ){
			finish();
		}
		if (R.id.action_overflow == item.getItemId()) {
			if(connectBreak){
				UIUtil.toastShow(this, R.string.connect_break);
			}else{
				// Built once and kept, so a title change for touch mode lasts across openings.
				if(popuMenu == null){
					popuMenu = new PopupMenu(this, findViewById(R.id.action_overflow));
					if(devType != 2){
						popuMenu.inflate(R.menu.menu_popu);
					}else{
						popuMenu.inflate(R.menu.menu_popu_without_source_ctrl);
					}
					popuMenu.setOnMenuItemClickListener(this);
				}
				// Only the normal_mode title is set here. The toggle in onMenuItemClick decides
				// the mode by comparing this title with the touch_mode string.
				MenuItem mi = popuMenu.getMenu().findItem(R.id.menu_touch_mode);
				if(inTouchMode(touchDevMacs, mac)){
					mi.setTitle(R.string.normal_mode);
				}
				popuMenu.show();
			}
		}
		return true ;
	}
	
	private Timer timer;
	private TimerTask task;
 	public List<String> touchDevMacs ;
 	public final String TOUCH_KEY = "iot_touch_dev";
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_turn_on:
			CmdUtil.closeOpenAllOut(mac, application, 1);
			break;
		case R.id.menu_turn_off:
			CmdUtil.closeOpenAllOut(mac, application, 0);
			break;
		case R.id.menu_source_control:
			Intent intent = new Intent(this, 
					SorceCtrlAct.class);
			intent.putExtra("mac", mac);
			startActivity(intent);
			break;
		case R.id.menu_touch_mode:
			String touchMode = getResources().getString(R.string.touch_mode);
			// A touch_mode title means the mode is off and is being turned on. Turning it off
			// cancels the Timer, so turning it on again builds a new Timer and Task.
			if(item.getTitle().equals(touchMode)){
				sOutAdapter.setTouchMode(true);
				timer = new Timer();
				task = new Task();
				timer.schedule(task, 0, 1000);
				item.setTitle(R.string.normal_mode);
				touchDevMacs.add(mac);
			}else{
				sOutAdapter.setTouchMode(false);
				timer.cancel();
				item.setTitle(R.string.touch_mode);
				touchDevMacs.remove(mac);
			}
			// Saves the updated mac list so that initView restores the mode next time.
			AndroidSharedPreferences.putString(TOUCH_KEY, StringUtil.newTouchModeStr(touchDevMacs));
			break;
		case R.id.menu_start_state:
			CmdUtil.sourceCtrlSave(mac, application);
			break;
		default:
			break;
		}
		return true ;
	}
	
	/**
	 * Runs each second on the Timer thread while touch mode is on; each tick repeats the current
	 * target command.
	 */
	class Task extends TimerTask{
		@Override
		public void run() {
			if(sendAll){
				CmdUtil.closeOpenAllOut(mac, application, 0);
			}else{
				CmdUtil.changeOutState(mac, application, position, 1);
			}
		}
	}
	
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case IotApplication.RECEIVE_DATA:
				Bundle bundle = msg.getData();
				// Frames that belong to other devices are ignored.
				if(!mac.equals(bundle.getString("mac"))) return;
				// An exception also skips the delayed sendNextCmd inside decodeData, so the read
				// chain goes no further after a failed decode.
				try {
					Log.i("ttttt", StringUtil.bytesToHexString(bundle.getByteArray("data")));
					decodeData(bundle.getByteArray("data"));
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("ttttt", StringUtil.bytesToHexString(bundle.getByteArray("data")));
					UIUtil.toastShow(CtrlDevAct.this, R.string.data_error);
				}
				break;
			default:
				break;
			}
		}
		
	};
	
	private void decodeData(byte[] data){
		// A frame shorter than 6 bytes cannot hold the command byte and is dropped.
		if(data.length < 6) return;
		// 帧头 0xAA 0x55，第6字节为命令码
		int head1 = 0xff & data[0];
		int head2 = 0xff & data[1];
		if(head1 == 0xAA && head2 == 0x55 ){
			int cmdValue = 0xff & data[5];
			// During the read chain only the expected reply passes; afterwards every frame passes.
			// For example, while cmdIndex is 0xE3, a 0x8A state frame is dropped.
			if(!isInitView || cmdValue == cmdIndex){
				System.out.println("rec-----------------> 398  initComplete true");
				initComplete = true;
				pDialog.dismiss();
				switch (cmdValue) {
				case 0x81:
					int [] singleOutState = CmdUtil.decode_81_data(data);
					// Only a reported value of 0 is applied, switching off the 1-based channel in
					// element 0; for example, [2,0] sets index 1 of lsSourceOut to 0.
					if(singleOutState[1] == 0 ){
						lsSourceOut.get(singleOutState[0] -1).setState(0);
						// In touch mode the list is not redrawn for these single-channel reports.
						if(!sOutAdapter.isTouchMode())
						sOutAdapter.notifyDataSetChanged();
					}
					break;
				case 0x82:
					int [] singleInState = CmdUtil.decode_82_data(data);
					if(singleInState[1] == 1 ){
						// Mirror of 0x81: only a value of 1 is applied, and it marks the output as
						// on.
						lsSourceOut.get(singleInState[0] -1).setState(1);
						if(!sOutAdapter.isTouchMode())
						sOutAdapter.notifyDataSetChanged();
					}
					break;
				case 0x83:
					System.out.println("cmd-------------->83");
					int[] outQuFanState=CmdUtil.decode_83_data(data);
					// Unlike 0x81 and 0x82, any reported state is stored and the list is redrawn,
					// even in touch mode.
					lsSourceOut.get(outQuFanState[0] -1).setState(outQuFanState[1]);
					sOutAdapter.notifyDataSetChanged();
					break;
				case 0x84 :
				case 0x85:
					int state = CmdUtil.decode_84_85_data(data);
					// One decoded state value is handed to UIManager together with the output list
					// and its adapter.
					UIManager.refreshAllOutOpenClose(sOutAdapter, lsSourceOut, state);
					break;
				case 0x8A :
					String stateStr = CmdUtil.decode_8A_Data(data);
					UIManager.refreshOutState(stateStr,lsSourceOut);
					sOutAdapter.notifyDataSetChanged();
					break;
				case 0x94:
					String stateInStr = CmdUtil.decode_94_Data(data);
					UIManager.refreshInState(stateInStr , lsSourceIn);
					sInAdapter.notifyDataSetChanged();
					break;
				case 0xA2:
					int[] zkbValue = CmdUtil.decode_0xa2_data(data);
					lsSourcePWM.get(zkbValue[0] -1 ).setZkb(zkbValue[1]);
					sPWMAdapter.notifyDataSetChanged();
					break;
				case 0xA4:
					ArrayList<int[]> value = CmdUtil.decode_a4_Data(data);
					UIManager.refreshPWMState(value, lsSourcePWM);
					sPWMAdapter.notifyDataSetChanged();
					break;
				case 0xB2:
					int[] freValue = CmdUtil.decode_b2_data(data);
					lsSourcePWM.get(freValue[0] -1 ).setFrequency(freValue[1]);
					sPWMAdapter.notifyDataSetChanged();
					break;
				case 0xC0:
					float[] regValues = CmdUtil.decode_c0_data(data);
					UIManager.refreshRegtate(regValues, lsSourceReg);
					sRegAdapter.notifyDataSetChanged();
					break;
				case 0xE0:
					// Carries the type, 1-based channel, icon and name of one source, which
					// refreshSingleSource applies.
					Object[] valueS = CmdUtil.decode_e0_data(data);
					refreshSingleSource(valueS);
					break;
				case 0xE3:
					allSourceName = CmdUtil.decodeAllSourceName(data);
					// Counts are taken from the backup map because sourceCountMap has lost keys by
					// now. They are also copied into SorceCtrlAct's static fields.
					int outCount = sourceCountMapBackUp.get("s_out");
					int inCount = sourceCountMapBackUp.get("s_in");
					int pwmCount = sourceCountMapBackUp.get("s_pwm");
					int regCount = sourceCountMapBackUp.get("s_reg");
					SorceCtrlAct.outNum = outCount;
					SorceCtrlAct.inNum = inCount;
					SorceCtrlAct.pwmNum = pwmCount;
					SorceCtrlAct.regNum = regCount;
					// The slices are consecutive. With 4 outputs, 2 inputs, 2 PWM channels and 1
					// register, names 0-3 go to outputs, 4-5 to inputs, 6-7 to PWM and 8 to the
					// register. A section with a count of 0 gets an empty slice.
					List<String[]> outSourceNames= allSourceName.subList(0, outCount);
					UIManager.refreshName(lsSourceOut, outSourceNames, sOutAdapter);
					
					List<String[]> inSourceNames= allSourceName.subList(outCount, outCount+inCount);
					UIManager.refreshName(lsSourceIn, inSourceNames, sInAdapter);
					
					List<String[]> pwmSourceNames= allSourceName.subList(outCount+inCount,
							outCount+inCount+pwmCount);
					UIManager.refreshName(lsSourcePWM, pwmSourceNames, sPWMAdapter);
					
					List<String[]> regSourceName= allSourceName.subList(outCount+inCount+pwmCount, 
							outCount+inCount+pwmCount+regCount);
					UIManager.refreshName(lsSourceReg, regSourceName, sRegAdapter);
					break;
				case 0xFE:
				case 0xF2:
					// Decoded twice so that the to-do map can shrink while the backup keeps every
					// count.
					sourceCountMap = CmdUtil.decode_FE_F2_Data(data);
					sourceCountMapBackUp = CmdUtil.decode_FE_F2_Data(data);
					// Adds the name read, which sendNextCmd sends first, and the end marker, which
					// it sends last; the values only mark presence.
					sourceCountMap.put("s_read_name", 1);
					sourceCountMap.put("s_init_end", -1);
					int s_out = sourceCountMap.get("s_out");
					UIManager.initSourceOutAdapter(this, lsSourceOut, s_out, mac,sOutAdapter);
					if(s_out != 0){
						lvSourceOut.setOnItemLongClickListener(this);
						UIUtil.setListViewHeightBasedOnChildren(lvSourceOut);
						tvSourceOut.setVisibility(View.VISIBLE);
						lvSourceOut.setVisibility(View.VISIBLE);
						viewOut.setVisibility(View.VISIBLE);
					}else{
						// Sections with no members are dropped from the to-do map, so no state
						// read is sent for them.
						sourceCountMap.remove("s_out");
						tvSourceOut.setVisibility(View.GONE);
						lvSourceOut.setVisibility(View.GONE);
						viewOut.setVisibility(View.GONE);
					}
					
					int s_in = sourceCountMap.get("s_in");
					UIManager.initSourceInAdapter(this, lsSourceIn, s_in, mac, sInAdapter);
					if(s_in != 0){
						lvSourceIn.setOnItemLongClickListener(this);
						UIUtil.setListViewHeightBasedOnChildren(lvSourceIn);
						lvSourceIn.setVisibility(View.VISIBLE);
						tvSourceIn.setVisibility(View.VISIBLE);
						viewIn.setVisibility(View.VISIBLE);
					}else{
						sourceCountMap.remove("s_in");
						lvSourceIn.setVisibility(View.GONE);
						tvSourceIn.setVisibility(View.GONE);
						viewIn.setVisibility(View.GONE);
					}
					
					int s_pwm = sourceCountMap.get("s_pwm");
					UIManager.initSourcePWMAdapter(this, lsSourcePWM, s_pwm, mac, sPWMAdapter);
					if(s_pwm != 0){
						lvSourcePmwRate.setOnItemLongClickListener(this);
						UIUtil.setListViewHeightBasedOnChildren(lvSourcePmwRate);
						lvSourcePmwRate.setVisibility(View.VISIBLE);
						tvSourcePmwRate.setVisibility(View.VISIBLE);
						viewPmw.setVisibility(View.VISIBLE);
					}else{
						sourceCountMap.remove("s_pwm");
						lvSourcePmwRate.setVisibility(View.GONE);
						tvSourcePmwRate.setVisibility(View.GONE);
						viewPmw.setVisibility(View.GONE);
					}
					
					int s_reg = sourceCountMap.get("s_reg");
					UIManager.initSourceRegAdapter(this, lsSourceReg, s_reg, mac, sRegAdapter);
					if(s_reg != 0){
						lvSourceRegister.setOnItemLongClickListener(this);
						UIUtil.setListViewHeightBasedOnChildren(lvSourceRegister);
						tvSourceRegister.setVisibility(View.VISIBLE);
						lvSourceRegister.setVisibility(View.VISIBLE);
						viewReg.setVisibility(View.VISIBLE);
					}else{
						sourceCountMap.remove("s_reg");
						tvSourceRegister.setVisibility(View.GONE);
						lvSourceRegister.setVisibility(View.GONE);
						viewReg.setVisibility(View.GONE);
					}
					
					// Infrared needs no read, so its key leaves the to-do map in every branch.
					int s_infrared = sourceCountMap.get("s_infrared");
					if(s_infrared != 0){
						sourceCountMap.remove("s_infrared");
					}else if(s_infrared == -1){
						isSupportInflrared = false;
						sourceCountMap.remove("s_infrared");
					}else{
						sourceCountMap.remove("s_infrared");
					}
					break;
				default:
					break;
				}
			
			// Each accepted frame schedules the next read 200 ms later. Once sourceCountMap is
			// empty, sendNextCmd sends nothing.
			handler.postDelayed(new Runnable(){

				@Override
				public void run() {
					sendNextCmd();
				}
				
			}, 200);
			}
		}
	}
	
	// 先读名称，其余按 map 顺序读取，s_init_end 留到最后
	private void sendNextCmd() {
		// Once the name key is gone, the first remaining key in the map's iteration order is sent
		// and removed. "s_init_end" is skipped while other keys remain, so it goes alone and last.
		if(!sourceCountMap.containsKey("s_read_name")){
			String key = "";
			Set<String> keySet = sourceCountMap.keySet();
			Iterator<String> iterator = keySet.iterator();
				while (iterator.hasNext()) {
					key = iterator.next();
					if(sourceCountMap.size() >1 && key.equals("s_init_end"))continue;
					sendCmdByKey(key);
					break;
				}
				// With an empty map, key stays "", so this removes nothing and nothing has been
				// sent.
				sourceCountMap.remove(key);
				return;
		}
		sendCmdByKey("s_read_name");
		sourceCountMap.remove("s_read_name");
	}
	
	private void sendCmdByKey(String key) {
		if("s_read_name".equals(key))
			CmdUtil.readAllSourceName(mac, application);
		if("s_out".equals(key))
			CmdUtil.readAllOutState(mac, application);
		if("s_in".equals(key))
			CmdUtil.readAllInState(mac, application);
		if("s_pwm".equals(key))
			CmdUtil.readAllPWM(mac, application);
		if("s_reg".equals(key))
			CmdUtil.readAllReg(mac, application);
		if("s_init_end".equals(key))
			isInitView = false;
		// Expected reply byte for the key just sent. For "s_init_end" it is -1, but isInitView is
		// false by then, so the filter is already open.
		cmdIndex = cmdIndexMap.get(key);
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the foreground ends this screen, so onDestroy drops the connection and stops the
		// touch loop.
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("CtrlDevAct--------------->onDestroy");
		unregisterReceiver(breakReceiver);
		unregisterReceiver(screenOfReceiver);
		// The device connection and the touch-mode send loop end with this screen.
		application.removeConnnectWithMac(mac);
		// timer stays null unless touch mode was started.
		if(timer != null) timer.cancel();
	}
	
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {	
		boolean result  = true;
		try {
			if(connectBreak){
				UIUtil.toastShow(this, R.string.connect_break);
				return true;
			}
			// Each list view maps to its own data list, and the row's type and index open the
			// rename dialog. A bad index throws, is caught, and makes this return false.
			if(parent == lvSourceOut){
				mDialog.initData(lsSourceOut.get(position).getType(), position);
			}
			if(parent == lvSourceIn){
				mDialog.initData(lsSourceIn.get(position).getType(), position);
			}
			if(parent == lvSourcePmwRate){
				mDialog.initData(lsSourcePWM.get(position).getType(), position);
			}
			if(parent == lvSourceRegister){
				mDialog.initData(lsSourceReg.get(position).getType(), position);
			}
			if(parent == lvSourceInfrared){
				mDialog.initData(lsSourceInflrared.get(position).getType(), position);
			}
			mDialog.show();
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}
	/** 
	* @param value 类型, 序号(从1开始), 图标, 名称
	*/
	private void refreshSingleSource(Object[] value) {
		// Channel numbers are 1-based in the frame, so channel 1 updates index 0. Types 0 to 3 are
		// handled and other types are ignored.
		int type = (Integer)value[0];
		int position = (Integer)value[1]-1;
		int icon = (Integer)value[2];
		String name = (String)value[3];
		switch (type) {
		case 0:
			lsSourceOut.get(position).setsIcon(icon);
			lsSourceOut.get(position).setName(name);
			sOutAdapter.notifyDataSetChanged();
			break;
		case 1:
			lsSourceIn.get(position).setsIcon(icon);
			lsSourceIn.get(position).setName(name);
			sInAdapter.notifyDataSetChanged();
			break;
		case 2:
			lsSourcePWM.get(position).setsIcon(icon);
			lsSourcePWM.get(position).setName(name);
			sPWMAdapter.notifyDataSetChanged();
			break;
		case 3:
			lsSourceReg.get(position).setsIcon(icon);
			lsSourceReg.get(position).setName(name);
			sRegAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	private class ConnectBreakReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String bMac = intent.getStringExtra("mac");
			// Only a break for this device counts, and the dialog is shown once until onCreate
			// resets the flag.
			if(bMac != null && bMac.equals(mac)){
				if(!connectBreak){
					connectBreak = true;
					AlertDialog dialog = new AlertDialog.Builder(CtrlDevAct.this)
					.setMessage(R.string.connect_break).setNegativeButton(
							R.string.changedeviceok,
							null).create();
					dialog.show();
				}
			}
		}
	}
	
	private class ScreenOffReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Turning the screen off ends this screen.
			finish();
		}
		
	}
	
	  public IotApplication getWifiControlSimApplication() {
	        return application;
	    }
	public String getMac() {
		return mac;
	}
	
	/**
	 * Changes only the adapter flag; it neither starts nor cancels the Timer, and it leaves the
	 * stored mac list unchanged.
	 */
	public void openTouchMode(boolean open){
		sOutAdapter.setTouchMode(open);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Replaces the default exit animation with a fade out.
		this.overridePendingTransition(0, android.R.anim.fade_out);
	}
	
}
