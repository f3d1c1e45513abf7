/*
 * STAND-IN for the camera QR-code scanner (the zxing-based CaptureActivity), which would read a
 * device's MAC and serial from its label. There is no camera here, so this screen shows nothing:
 * it opens ActiveAct, where the MAC and serial are typed by hand, and finishes. The intent
 * carries FLAG_ACTIVITY_FORWARD_RESULT, so the result ActiveAct sets (the activated device under
 * "act_dev") goes straight to whoever started the scanner, with the scanner's request code
 * (DeviceFragment's request 2). Any "macaddr" / "sn" extras given to the scanner are passed on,
 * as the scanner would have filled them in.
 */
package com.iot.zxing.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valletor.newiot.ActiveAct;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, ActiveAct.class);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			intent.putExtras(extras);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(intent);
		finish();
	}
}
