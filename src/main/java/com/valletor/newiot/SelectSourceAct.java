/*
 * Lets the user pick an icon for one source from a grid and, on confirm, stores the chosen icon
 * number in the SourceBase at the intent's "position" and sends the change to the device. The grid
 * choice is kept in index and passed to the icon adapter so it can mark the tapped cell. The item
 * to edit is read from the static sAdater, so that field has to be assigned before confirm is
 * pressed. Cancel only closes the screen, and the up and back actions close it with a fade-out.
 */
package com.valletor.newiot;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.valletor.newiot.adapter.SelectorSourceIconAdapter;
import com.valletor.newiot.bean.SourceBase;
import com.valletor.newiot.util.CmdUtil;

public class SelectSourceAct extends ActionBarActivity {
	private Button btnConfirm;
	private Button btnCancel;
	private GridView gv;
	private SelectorSourceIconAdapter adapter;
	/**
	 * -1 means no icon has been tapped yet, and confirm then changes nothing.
	 */
	private int index=-1;
	private IotApplication application;
	/**
	 * Index of the edited source in sAdater's list, or -1 when the "position" extra is missing.
	 */
	private int positon;
	/**
	 * Adapter of the list that opened this screen; confirm reads the edited item from it and then
	 * refreshes it.
	 */
	public static BaseAdapter sAdater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_select_icon);
		application=(IotApplication) getApplication();
		ActionBar actionBar=getSupportActionBar();
		View actionBarView=LayoutInflater.from(this).inflate(R.layout.layout_action_bar_custom_view, null);
		TextView tvTitle=(TextView) actionBarView.findViewById(R.id.tv_action_bar_title);
		tvTitle.setText(R.string.source_icon);
		ActionBar.LayoutParams lp=new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,Gravity.CENTER);
		actionBar.setCustomView(actionBarView,lp);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(R.string.back);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_item_sel));

		btnConfirm=(Button) findViewById(R.id.btn_dialog_selector_source_confim);
		btnCancel=(Button) findViewById(R.id.btn_dialog_selector_source_cancel);
		gv=(GridView) findViewById(R.id.gv_dialog_sel);
		positon=getIntent().getIntExtra("position", -1);

		// A grid position is used directly as the icon number saved on confirm.
		adapter=new SelectorSourceIconAdapter(this, IotApplication.devSourceIcon);
		gv.setAdapter(adapter);

		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap only records the choice and redraws the grid; nothing is sent until
				// confirm.
				index=position;
				adapter.setIndex(index);
				adapter.notifyDataSetChanged();
			}
		});

		//确定按钮
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both an icon and a target are needed; otherwise confirm behaves like cancel.
				if(index!=-1&&positon!=-1){
					SourceBase sob=(SourceBase) sAdater.getItem(positon);
					sob.setsIcon(index);

					sAdater.notifyDataSetChanged();
					// The command gets positon+1, so list position 0 goes out as 1, together with
					// the unchanged mac, type and name.
					CmdUtil.changSourceName(sob.getMac(), sob.getType(), sob.getsIcon(), positon+1,sob.getName(),application);

				}
				finish();
			}
		});
		//取消
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/*ActionBar动作*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (android.R.id.home == item.getItemId()) {
			finish();
			// Fade-out replaces the default exit animation, the same as in onBackPressed.
			overridePendingTransition(0, android.R.anim.fade_out);
			result = true;
		}else{
			result=super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, android.R.anim.fade_out);
	}
}
