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

/**
 * Asks for a device password again after the device refused the stored one. The buttons
 * btn_input_pasd_dialog_ok and btn_input_pasd_dialog_cancel report to the listener given by
 * setOnClickListener, which tells them apart by id: on OK it calls check(), stays open on 0, and
 * otherwise dismisses and reads getPasd().
 */
public class InputPasdDialog extends Dialog {

	private EditText etPasd;
	private Button btnOk;
	private Button btnCancel;
	private View.OnClickListener onClickListener;
	private String pasd;
	private Context context;

	public InputPasdDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_input_pasd);
		etPasd = (EditText) findViewById(R.id.et_input_pasd_dialog_pasd);
		btnOk = (Button) findViewById(R.id.btn_input_pasd_dialog_ok);
		btnCancel = (Button) findViewById(R.id.btn_input_pasd_dialog_cancel);
		btnOk.setOnClickListener(onClickListener);
		btnCancel.setOnClickListener(onClickListener);
	}

	/**
	 * The listener both buttons get when the dialog is first created.
	 */
	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	/**
	 * Copies the typed password into getPasd(). Returns 1 when it is not empty; otherwise shows a
	 * toast and returns 0, and the caller keeps the dialog open.
	 */
	public int check() {
		pasd = etPasd == null ? "" : etPasd.getText().toString();
		if (StringUtil.isEmpty(pasd)) {
			UIUtil.toastShow(context, R.string.input_pasd);
			return 0;
		}
		return 1;
	}

	/**
	 * The password read by the last check().
	 */
	public String getPasd() {
		return pasd;
	}
}
