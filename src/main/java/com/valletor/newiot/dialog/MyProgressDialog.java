package com.valletor.newiot.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.valletor.newiot.R;

/**
 * Small waiting dialog with a spinning progress bar, shown while a network or device request is
 * running. Callers create it with R.style.ProgressBarStyle and only show, dismiss and ask
 * isShowing. A touch outside does not close it; the back key does, so a request that never
 * answers cannot lock the screen.
 */
public class MyProgressDialog extends Dialog {

	public MyProgressDialog(Context context, int theme) {
		super(context, theme);
		setCancelable(true);
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_my_progress);
	}

}
