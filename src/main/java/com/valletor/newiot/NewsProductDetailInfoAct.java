/*
 * Opens one web page full-screen under a centered custom action-bar title with an up arrow;
 * leaving by up or back fades this screen out with no enter animation for the screen beneath.
 */
package com.valletor.newiot;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

/*
 * 新闻/产品详情
 * Shows the page of a news or product entry. NewsFragment and InfoDevicesFragment pass the
 * entry's address in the "info_url" extra.
 */
public class NewsProductDetailInfoAct extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the about-us layout and its WebView, as InstructionAct does.
		setContentView(R.layout.act_about_us);
		// The page name sits in the centered custom view; the stock title gets the back label.
		ActionBar actionBar = getSupportActionBar();
		View view = LayoutInflater.from(this).inflate(R.layout.layout_action_bar_custom_view, null);
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_action_bar_title);
		tvTitle.setText(R.string.info_detail_title);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		actionBar.setCustomView(view, lp);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(R.string.back);
		Drawable d = getResources().getDrawable(R.drawable.bg_item_sel);
		actionBar.setBackgroundDrawable(d);

		WebView webView = (WebView) findViewById(R.id.wv_about_us);
		// JavaScript is turned on before loading so scripted pages run; the address is taken
		// straight from the starting intent.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getIntent().getStringExtra("info_url"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (android.R.id.home == item.getItemId()) {
			// The transition override has to come right after finish(): 0 gives the screen below
			// no enter animation while this one fades out.
			finish();
			overridePendingTransition(0, android.R.anim.fade_out);
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// Same fade as the up button, so both ways out look alike.
		super.onBackPressed();
		overridePendingTransition(0, android.R.anim.fade_out);
	}

}
