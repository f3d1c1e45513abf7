package com.valletor.newiot.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valletor.newiot.R;
import com.valletor.newiot.util.StringUtil;
import com.valletor.newiot.util.UIUtil;

/**
 * Renames a source of the control screen and, for a PWM source, sets its frequency. initData
 * gives the source type (0 output, 1 input, 2 PWM, 3 register, 4 infrared) and its 0-based list
 * position before each showing. OK passes type, position, the new name and the frequency text to
 * the ConfirmListener, which dismisses the dialog and sends the commands. The frequency is ""
 * for other types and when left empty, and the caller then leaves it unchanged.
 */
public class ModifySourceDialog extends Dialog implements View.OnClickListener {

	/** Source type of a PWM channel, the only one with a frequency. */
	private static final int TYPE_PWM = 2;

	private EditText etName;
	private EditText etFrequency;
	private LinearLayout llFrequency;
	private Button btnOk;
	private Button btnCancel;
	private Context context;
	private int type;
	private int position;
	private ConfirmListener confirmListener;

	public ModifySourceDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_modify_source);
		etName = (EditText) findViewById(R.id.et_modify_source_name);
		etFrequency = (EditText) findViewById(R.id.et_modify_source_frequency);
		llFrequency = (LinearLayout) findViewById(R.id.ll_modify_source_frequency);
		btnOk = (Button) findViewById(R.id.btn_modify_source_ok);
		btnCancel = (Button) findViewById(R.id.btn_modify_source_cancel);
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		resetViews();
	}

	/**
	 * Chooses the source to edit. The fields are cleared, and the frequency row shows only for
	 * a PWM source. Before the first onCreate only the values are kept; onCreate applies them.
	 */
	public void initData(int type, int position) {
		this.type = type;
		this.position = position;
		resetViews();
	}

	private void resetViews() {
		if (etName != null) {
			etName.setText("");
		}
		if (etFrequency != null) {
			etFrequency.setText("");
		}
		if (llFrequency != null) {
			llFrequency.setVisibility(type == TYPE_PWM ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * OK checks that the name is not empty; if it is, a toast shows and the dialog stays open.
	 */
	@Override
	public void onClick(View v) {
		if (v == btnOk) {
			String name = etName.getText().toString().trim();
			if (StringUtil.isEmpty(name)) {
				UIUtil.toastShow(context, R.string.inpue_dev_name);
				return;
			}
			String frequency = "";
			if (type == TYPE_PWM) {
				frequency = etFrequency.getText().toString().trim();
			}
			if (confirmListener != null) {
				confirmListener.onConfirm(type, position, name, frequency);
				return;
			}
		}
		dismiss();
	}

	public void setConfirmListener(ConfirmListener confirmListener) {
		this.confirmListener = confirmListener;
	}

	public interface ConfirmListener {
		public void onConfirm(int type, int position, String name, String frequency);
	}
}
