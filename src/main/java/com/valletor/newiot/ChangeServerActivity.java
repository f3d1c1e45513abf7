/*
 * Lets the user choose which server host the app talks to: one of two fixed hosts, or a host typed
 * into a text field. onCreate sets up the action bar, wires the views, and then preselects the
 * radio button that matches the current UrlUtil.REMOTE_IP. setValue writes into et_servAddr, so
 * initView must run before it. Checking a button shows or hides the text field. The submit button
 * passes the chosen host to setServerAddr and closes the screen.
 */
package com.valletor.newiot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valletor.newiot.net.UrlUtil;

public class ChangeServerActivity extends AppCompatActivity implements
		View.OnClickListener {
	private RadioGroup radioGroup;
	private Button bt_submit;
	
	private EditText et_servAddr;
	private IotApplication application;
	private final String TAG = ChangeServerActivity.class.getName();
	/**
	 * Index 0 backs the china radio button and index 1 backs the europe button; setValue and
	 * onClick both depend on this order.
	 */
	private final String[] serverAddrs={"www.iot-server.example","eu.iot-server.example"};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_change_serv);
		application = (IotApplication) getApplication();
		
		setActionBar();
		initView();
		setValue();
	}
	/**
	 * Maps the current host back to a button by exact string match. Either fixed host checks its
	 * own button; any other value checks other and copies the host into the field so it can be
	 * edited. The group listener is already attached, so checking europe here also fires
	 * onCheckedChanged and opens the notice dialog on startup.
	 */
	private void setValue() {
		if(serverAddrs[0].equals(UrlUtil.REMOTE_IP)){
			((RadioButton)findViewById(R.id.china)).setChecked(true);
		}else if(serverAddrs[1].equals(UrlUtil.REMOTE_IP)){
			((RadioButton)findViewById(R.id.europe)).setChecked(true);
		}else{
			((RadioButton)findViewById(R.id.other)).setChecked(true);
			et_servAddr.setText(UrlUtil.REMOTE_IP);
		}
	}

	private void initView() {
		et_servAddr=(EditText) findViewById(R.id.et_serv_url);
		bt_submit=(Button) findViewById(R.id.btn_change_serv);
		bt_submit.setOnClickListener(this);
		radioGroup=(RadioGroup) findViewById(R.id.servGroup);
		// Only the other choice shows the free-text field. The two fixed hosts hide it, and europe
		// also opens the notice dialog every time it becomes checked.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId==R.id.china){
                	et_servAddr.setVisibility(View.GONE);
                }else if(checkedId==R.id.europe){
                	showDialog();
                	et_servAddr.setVisibility(View.GONE);
                }else if(checkedId==R.id.other){
                	et_servAddr.setVisibility(View.VISIBLE);
                }
            }
        });		
	}
	
	/**
	 * Inflates a custom view so the title is centred, shows the up arrow (handled as
	 * android.R.id.home in onOptionsItemSelected), hides the home icon and sets a custom
	 * background.
	 */
	private void setActionBar(){
		final ActionBar actionBar=getSupportActionBar();
	    LayoutInflater mInflater = LayoutInflater.from(this);
	    View view = mInflater.inflate(R.layout.layout_action_bar_custom_view, null);
	    TextView titleView=(TextView) view.findViewById(R.id.tv_action_bar_title);
	    titleView.setText(R.string.change_server);
	    ActionBar.LayoutParams lp=new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,Gravity.CENTER);
	    actionBar.setCustomView(view, lp);
	    actionBar.setDisplayShowCustomEnabled(true);
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setHomeButtonEnabled(true);
	    actionBar.setDisplayShowHomeEnabled(false);
	    actionBar.setTitle(R.string.back);
	    actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_item_sel));
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Swaps the default exit animation for a fade-out; the 0 means no enter animation for the
		// screen underneath.
		overridePendingTransition(0, android.R.anim.fade_out);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result=false;
		if (android.R.id.home == item.getItemId()) {
			finish();
			result=true;
			overridePendingTransition(0, android.R.anim.fade_out);
		}else{
			result=super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	@Override
	protected void onStop() {
		// Cancels any queued requests tagged with this class name before the activity stops.
		application.getVolleyManager().cancelAllSepcialRequests(TAG);
		super.onStop();
	}

	@Override
	public void onClick(View v) {
        if(v.getId() == R.id.btn_change_serv){
        	// When no button is checked the id is -1 and no branch matches. Nothing is saved, but
        	// the screen still closes.
        	int rId=radioGroup.getCheckedRadioButtonId();
        	if(rId==R.id.china){
        		setServerAddr(serverAddrs[0]);
        	}else if(rId==R.id.europe){
        		setServerAddr(serverAddrs[1]);
        	}else if(rId==R.id.other){
        		String servAddr=et_servAddr.getText().toString().trim();
        		// The only check is length: any trimmed text of four or more characters is
        		// accepted as the host. For example, "abcd" passes, while "a.b" (three characters)
        		// shows the error toast and keeps the screen open.
        		if(servAddr.length()<4){
					Toast.makeText(this, getResources().getString(R.string.server_address_error), Toast.LENGTH_SHORT).show();
                 return;
        		}
        		setServerAddr(servAddr);
        	}
        	finish();
        	overridePendingTransition(0, android.R.anim.fade_out);
        } 
    }
	
	/**
	 * Purely informational. Its single button has an empty handler, so pressing it only closes the
	 * dialog and europe stays selected.
	 */
	private void showDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.tip));
		builder.setMessage(getResources().getString(R.string.europe_tips));
		builder.setNegativeButton(getResources().getString(R.string.changedeviceok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	private void setServerAddr(String host){
		AndroidSharedPreferences.putString("server_home", host);
		UrlUtil.REMOTE_IP=host;
		UrlUtil.URL_HOME=String.format("http://%s/api.php/", host);
		UrlUtil.URL_IMG_PREFFIX=String.format("http://%s/Public/Device/", host);
	}
	
}
