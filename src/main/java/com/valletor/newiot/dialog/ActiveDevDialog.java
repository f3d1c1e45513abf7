/*
 * Dialog that prefills and collects a MAC and a serial number. The caller handles both buttons
 * through one click listener and calls check to read and validate the fields. Values passed to
 * setMac and setSeriNum before the layout exists are held and applied in onCreate.
 */
package com.valletor.newiot.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valletor.newiot.R;
import com.valletor.newiot.util.StringUtil;
import com.valletor.newiot.util.UIUtil;

public class ActiveDevDialog extends Dialog {

	private EditText etMac;
	private EditText etSeriNum;
	private Button btnOk;
	private Button btnCancel;
	private View.OnClickListener onClickListener;
	private String mac;
	private String seriNum;

	private String account;
	private String pasd;
	private Context context ;
	public ActiveDevDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_active_dev);
		etMac = (EditText) findViewById(R.id.et_active_dev_mac);
		etSeriNum = (EditText) findViewById(R.id.et_active_dev_key);
		btnOk = (Button) findViewById(R.id.btn_active_dev_ok);
		btnCancel = (Button) findViewById(R.id.btn_active_dev_cancel);
		// The listener is read only here, so setOnClickListener must be called before the dialog
		// is first shown; a later call does not reach the buttons.
		btnCancel.setOnClickListener(onClickListener);
		btnOk.setOnClickListener(onClickListener);
		if (etMac != null) {
			etMac.setText(mac);
		}
		if (seriNum != null) {
			etSeriNum.setText(seriNum);
		}
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	public String getAccount() {
		return account;
	}

	public String getPasd() {
		return pasd;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
		if (etMac != null) {
			etMac.setText(mac);
		}
	}

	public String getSeriNum() {
		return seriNum;
	}

	public void setSeriNum(String seriNum) {
			this.seriNum = seriNum;
			if (etSeriNum != null) {
					etSeriNum.setText(seriNum);
			}
	}

	/**
	 * Returns 1 when both fields are non-empty, otherwise shows a toast and returns 0. The MAC is
	 * stored even when the serial number then fails. It must run after onCreate, since it reads
	 * the views.
	 */
	public int check() {
		mac = etMac.getText().toString();
		if (StringUtil.isEmpty(mac)) {
			UIUtil.toastShow(context, R.string.input_mac);
			return 0 ;
		}
		seriNum = etSeriNum.getText().toString();
		if (StringUtil.isEmpty(seriNum)) {
			UIUtil.toastShow(context, R.string.input_seri_num);
			return 0 ;
		}
		return 1 ;
	}

}
