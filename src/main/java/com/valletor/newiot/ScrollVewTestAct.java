/*
 * Shows the act_sv_test layout and does nothing else.
 */
package com.valletor.newiot;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class ScrollVewTestAct extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_sv_test);
	}

}
