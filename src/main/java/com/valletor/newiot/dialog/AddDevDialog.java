/*
 * Dialog for adding a device by MAC, IP, port and password. OK checks the fields in order and
 * stops at the first failure with a toast, leaving the dialog open. On success, the raw strings go
 * to the confirm listener and the dialog closes. Cancel only dismisses, and each show clears the
 * fields.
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

public class AddDevDialog extends Dialog implements View.OnClickListener {

	private EditText etMac;
	private EditText etIP;
	private EditText etPort;
	private EditText etPasd;
	private Button btnOk;
	private Button btnCancel;
	private Context context ;
	public AddDevDialog(Context context, int theme) {
		super(context, theme);
		this.context = context ;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_add_dev);
		etMac = (EditText) findViewById(R.id.et_add_dev_mac);
		etIP = (EditText) findViewById(R.id.et_add_dev_ip);
		etPort = (EditText) findViewById(R.id.et_add_dev_port);
		etPasd = (EditText) findViewById(R.id.et_add_dev_pasd);
		btnOk = (Button) findViewById(R.id.btn_add_dev_ok);
		btnCancel = (Button) findViewById(R.id.btn_add_dev_cancel);
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btnOk) {
			String mac = etMac.getText().toString();
			if (StringUtil.isEmpty(mac)) {
				UIUtil.toastShow(context, R.string.input_mac);
				return ;
			}
			if (!StringUtil.isMAC(mac)) {
				UIUtil.toastShow(context, R.string.mac_error);
				return;				
			}
			String ip = etIP.getText().toString();
			if (StringUtil.isEmpty(ip)) {
				UIUtil.toastShow(context, R.string.input_ip);
				return ;
			}
			if (!StringUtil.isIPAddress(ip)) {
				UIUtil.toastShow(context, R.string.ip_error);
				return;
			}
			// The port is only checked for being non-empty, so any non-numeric text reaches the
			// listener unchanged.
			String port = etPort.getText().toString();
			if (StringUtil.isEmpty(port)) {
				UIUtil.toastShow(context, R.string.input_port);
				return ;
			}
			String pasd = etPasd.getText().toString();
			if (StringUtil.isEmpty(pasd)) {
				UIUtil.toastShow(context, R.string.input_pasd);
				return ;
			}
			if (onConfirmListener != null) {
				onConfirmListener.onConfirm(mac, ip, port, pasd);					
			}
		}
		// Reached by Cancel and by a valid OK, so the dialog closes even when no confirm listener
		// is set.
		dismiss() ;
	}

	private OnConfirmListener onConfirmListener;
	

	public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
		this.onConfirmListener = onConfirmListener;
	}
	
	@Override
	public void show() {
		// The fields are null until onCreate runs on the first show, so clearing only affects
		// later shows.
		if (etIP != null) {
			etIP.setText("");
		}
		if (etMac != null) {
			etMac.setText("");
		}
		if (etPasd != null) {
			etPasd.setText("");
		}
		if (etPort != null) {
			etPort.setText("");
		}
		super.show();
	}
	

	/**
	 * Receives the fields as entered, with the port as an unparsed string.
	 */
	public interface OnConfirmListener {
		public void onConfirm(String mac, String ip, String port, String pasd);
	}
}
