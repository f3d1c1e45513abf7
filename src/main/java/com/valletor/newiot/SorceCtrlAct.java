/*
 * Edits four counts for the device named by the "mac" extra, validates them and sends them with
 * CmdUtil.sourceCtrl, optionally followed by a save command. The counts are static fields, so
 * values entered once prefill the form the next time it opens in the same process. The checkbox
 * state is kept in AndroidSharedPreferences under "is_save" and decides whether the save command
 * follows. OK runs checkNum, then sourceCtrl, then finishes; a failed check leaves the screen
 * open.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.valletor.newiot.util.CmdUtil;
import com.valletor.newiot.util.StringUtil;
import com.valletor.newiot.util.UIUtil;

public class SorceCtrlAct extends ActionBarActivity implements View.OnClickListener{
	private Button btnOk;
	private EditText etOutNum;
	private EditText etInNum;
	private EditText etPwmNum;
	private EditText etRegNum;
	private CheckBox cbSave;
	private boolean save;
	private String mac;
	/**
	 * checkNum overwrites these one by one as it parses, so a form that fails a later check still
	 * changes the earlier counts.
	 */
	public static int outNum;
	public static int inNum;
	public static int pwmNum;
	public static int regNum;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_source_ctrl);
		ActionBar actionBar=getSupportActionBar();
		View actionBarView=LayoutInflater.from(this).inflate(R.layout.layout_action_bar_custom_view, null);
		TextView tvTitle=(TextView) actionBarView.findViewById(R.id.tv_action_bar_title);
		tvTitle.setText(R.string.SourceControl);
		ActionBar.LayoutParams lp=new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,Gravity.CENTER);
		actionBar.setCustomView(actionBarView,lp);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(R.string.back);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_item_sel));

		mac=getIntent().getStringExtra("mac");
		etOutNum=(EditText) findViewById(R.id.et_source_ctrl_out_num);
		etInNum=(EditText) findViewById(R.id.et_source_ctrl_in_num);
		etPwmNum=(EditText) findViewById(R.id.et_source_ctrl_pwm);
		etRegNum=(EditText) findViewById(R.id.et_source_ctrl_reg_num);
		btnOk=(Button) findViewById(R.id.btn_source_ctrl_ok);
		cbSave=(CheckBox) findViewById(R.id.cb_source_ctrl_save);

		// Prefills the last accepted or parsed values, which are all 0 the first time in a
		// process.
		etOutNum.setText(String.valueOf(outNum));
		etInNum.setText(String.valueOf(inNum));
		etPwmNum.setText(String.valueOf(pwmNum));
		etRegNum.setText(String.valueOf(regNum));

		// Defaults to true, so with no stored preference the save command is sent.
		save=AndroidSharedPreferences.getBoolean("is_save", true);
		cbSave.setChecked(save);

		btnOk.setOnClickListener(this);
		cbSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Stored at once rather than on OK, so the new setting is kept even if the user
				// leaves without sending.
				AndroidSharedPreferences.putBoolean("is_save",isChecked);
				save=isChecked;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id=item.getItemId();
		if(android.R.id.home==id){
			finish();
		}
		
		// Returns true for every item, so no menu item reaches the superclass handler.
		return true;
	}

	@Override
	public void onClick(View v) {
		if(v==btnOk){
			 int resu=checkNum();
			// 0 means a field was missing or out of range, and a toast has already explained
			// which.
			if(resu==0){
				return ;
			}
			if(save){
				sourceCtrl(1);
			}else{
				sourceCtrl(0);
			}
			finish();
		}

	}
	/**
	 * Checks the fields in the order out, in, PWM, reg, stops at the first problem with a toast
	 * and returns 0, and returns 1 only when all pass. out + in may be at most 24 (20 and 4 pass,
	 * 20 and 5 fail), PWM at most 2, and the register count only has to be present. Text that is
	 * not a valid int makes Integer.parseInt throw NumberFormatException.
	 */
	private int checkNum(){
		int result=0;
		String outStr=etOutNum.getText().toString();
		String inStr=etInNum.getText().toString();
		String pwmStr=etPwmNum.getText().toString();
		String regStr=etRegNum.getText().toString();
		if(!StringUtil.isEmpty(outStr)){
			outNum=Integer.parseInt(outStr);
			if(!StringUtil.isEmpty(inStr)){
				inNum=Integer.parseInt(inStr);
				if(outNum+inNum>24){
					UIUtil.toastShow(this, R.string.total_24);
				}else{
					if(!StringUtil.isEmpty(pwmStr)){
						pwmNum=Integer.parseInt(pwmStr);
						if(pwmNum>2){
							UIUtil.toastShow(this, R.string.pwm_max_num);
						}else{
							if(!StringUtil.isEmpty(regStr)){
								regNum=Integer.parseInt(regStr);
								result=1;
							}else UIUtil.toastShow(this, R.string.input_reg_num);
						}
					}else UIUtil.toastShow(this, R.string.input_PWM_num);
				}
			}else UIUtil.toastShow(this, R.string.input_in_num);
		}else UIUtil.toastShow(this, R.string.input_out_num);
		return result;
	}
	private void sourceCtrl(int option){
		IotApplication application=(IotApplication) getApplication();
		CmdUtil.sourceCtrl(mac, application, outNum, inNum, pwmNum, regNum, 0);
		// With option 1 the save command is sent after the control command, in that order.
		if(option==1){
			CmdUtil.sourceCtrlSave(mac, application);
		}
	}
}
