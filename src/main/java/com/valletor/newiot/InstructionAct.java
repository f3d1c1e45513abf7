/*
 * Help screen that sets up the same centred custom action bar as the other screens and shows a
 * bundled HTML page in a WebView; the home button and the back key both close it with a fade-out.
 */
package com.valletor.newiot;

import android.content.res.Resources;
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
 * 使用说明
 */
public class InstructionAct extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the about-us layout for its WebView.
		setContentView(R.layout.act_about_us);
		ActionBar actionBar=getSupportActionBar();
		View view=LayoutInflater.from(this).inflate(R.layout.layout_action_bar_custom_view, null);
		TextView tvTitle=(TextView)view.findViewById(R.id.tv_action_bar_title);//显示文字
		tvTitle.setText(R.string.app_instruction);
		ActionBar.LayoutParams lp=new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,Gravity.CENTER);
		actionBar.setCustomView(view, lp);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(R.string.back);
		//设置ActionBar的背景图片
		Resources res=getResources();
		Drawable d=res.getDrawable(R.drawable.bg_item_sel);
		actionBar.setBackgroundDrawable(d);
		WebView webView=(WebView)findViewById(R.id.wv_about_us);
		// The asset file name comes from a string resource, so each locale can point to its own
		// page under assets/html.
		webView.loadUrl("file:///android_asset/html/"+getResources().getString(R.string.use_instruction));
		webView.getSettings().setJavaScriptEnabled(true);//使用Javascript
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result;
		// Only the home button is handled here; other items go to the superclass, and its result
		// is returned.
		if(android.R.id.home==item.getItemId()){//ActionBar左边按钮
			finish();
			overridePendingTransition(0, android.R.anim.fade_out);//淡出关闭
			result=true;
		}else{
			result=super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		overridePendingTransition(0, android.R.anim.fade_out);//淡出关闭
	}

}
