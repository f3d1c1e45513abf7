package com.valletor.newiot.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.valletor.newiot.R;

/**
 * Asks before a device is deleted from the server. OK hands over to the ConfirmListener, which
 * dismisses the dialog itself and sends the delete request; with no listener OK only closes.
 * Cancel just closes.
 */
public class DeleteDialog extends Dialog implements View.OnClickListener {

	private Button btnOk;
	private Button btnCancel;
	private ConfirmListener confirmListener;

	public DeleteDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_delete_dev);
		btnOk = (Button) findViewById(R.id.btn_delete_dialog_ok);
		btnCancel = (Button) findViewById(R.id.btn_delete_dialog_cancel);
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btnOk && confirmListener != null) {
			confirmListener.onConfirm();
			return;
		}
		dismiss();
	}

	public void setConfirmListener(ConfirmListener confirmListener) {
		this.confirmListener = confirmListener;
	}

	public interface ConfirmListener {
		public void onConfirm();
	}
}
