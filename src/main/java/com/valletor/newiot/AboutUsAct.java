/*
 * Shows a static About page. A centred custom title view replaces the normal action bar title. A
 * WebView loads an HTML file from the app's assets whose file name comes from a string resource,
 * so each locale can point at its own page. Leaving by the Up button or by Back closes the screen
 * with a fade-out.
 */
package com.valletor.newiot;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

public class AboutUsAct extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_about_us);
		// 设置actionbar的标题
		ActionBar actionBar = getSupportActionBar();
		View view = LayoutInflater.from(this).inflate(
				R.layout.layout_action_bar_custom_view, null);
		TextView textView = (TextView) view
				.findViewById(R.id.tv_action_bar_title);
		textView.setText(R.string.guanyuwomen);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		// The custom view carries the screen name, while the standard title is set to the back
		// label.
		actionBar.setCustomView(view, layoutParams);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(R.string.back);
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_item_sel));
		
		WebView webView = (WebView) findViewById(R.id.wv_about_us);
		webView.loadUrl("file:///android_asset/html/" + getResources().getString(R.string.aboutusdoc));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up simply finishes this screen instead of navigating to a parent, using the same fade as
		// Back.
		if (android.R.id.home == item.getItemId()) {
			finish();
			overridePendingTransition(0, android.R.anim.fade_out);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, android.R.anim.fade_out); // 消失动画
	}

}
