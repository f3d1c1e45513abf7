/*
 * Screen with two swipeable tabs, NewsFragment at position 0 and InfoDevicesFragment at position
 * 1, fed to a ViewPager through TabViewPagerAdapter. Tab taps and page swipes both go through
 * change, which swaps the two tab backgrounds and moves the pager, so the header and the page stay
 * in step whichever one the user uses.
 */
package com.valletor.newiot;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valletor.newiot.adapter.TabViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/*
 * 最新资讯Activity
 */
public class InfosAct extends ActionBarActivity implements View.OnClickListener{
	private LinearLayout llTabNews;//最新资讯标题
	private LinearLayout llTabDevs;//最新设备标题
	private ViewPager vp;
	/**
	 * The order fixes the tab mapping: index 0 must be the news fragment and index 1 the device
	 * fragment, to match change and onClick.
	 */
	private List<Fragment> list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_infos);
		View view=LayoutInflater.from(this).inflate(R.layout.layout_action_bar_custom_view, null);//重画Actionbar
		TextView tv=(TextView)view.findViewById(R.id.tv_action_bar_title);
		tv.setText(R.string.lbmmlogin);
		ActionBar actionBar=getSupportActionBar();
		ActionBar.LayoutParams lp=new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,Gravity.CENTER);
		actionBar.setCustomView(view, lp);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(R.string.back);
		
		//设置ActionBar的背景图片
		Resources res=getResources();
		Drawable d=res.getDrawable(R.drawable.bg_item_sel);
		actionBar.setBackgroundDrawable(d);
		
		llTabDevs=(LinearLayout)findViewById(R.id.ll_tab_devs);
		llTabNews=(LinearLayout)findViewById(R.id.ll_tab_nwes);
		vp=(ViewPager)findViewById(R.id.vp_infos);
		list=new ArrayList<>();
		NewsFragment nF=new NewsFragment();
		InfoDevicesFragment infDevFragment=new InfoDevicesFragment();
		list.add(nF);
		list.add(infDevFragment);
		TabViewPagerAdapter adapter=new TabViewPagerAdapter(getSupportFragmentManager(),list);
		vp.setAdapter(adapter);	
		
		// Same background state that change(0) produces, matching the pager's starting page 0.
		llTabDevs.setBackgroundResource(R.drawable.tab_bottom_line);//设置默认选中
		
		llTabDevs.setOnClickListener(this);
		llTabNews.setOnClickListener(this);
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int index) {
				// Runs for swipes, and also after setCurrentItem inside change when the page
				// actually changes, so one tap can run change twice; the second run sets the same
				// backgrounds again.
				change(index);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Returns true for every item, so no item falls through to the superclass handler.
		if(android.R.id.home==item.getItemId()){
			finish();
			overridePendingTransition(0, android.R.anim.fade_out);//淡出关闭
		}
		return true;
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		overridePendingTransition(0, android.R.anim.fade_out);//淡出关闭
	}


	@Override
	public void onClick(View v) {
		// Identity checks against the two tab containers; any other view is ignored.
		if(v==llTabNews){//如果用户点击最新资讯
			change(0);
		}
		if(v==llTabDevs){//如果用户点击最新设备标题，则显示最新设备的内容
			change(1);
			
		}
		
	}
	
	/*
	 * 根据传入的位置改变页面
	 */
	public void change(int index){
		// Any index other than 0 counts as the device tab; index 0 gives llTabDevs the line
		// drawable and llTabNews plain white, and index 1 does the reverse.
		if(index==0){//最新资讯
			llTabDevs.setBackgroundResource(R.drawable.tab_bottom_line);//设置底部边框线
			llTabNews.setBackgroundResource(R.color.white);
			vp.setCurrentItem(0);
			
		}else{//最新设备
			llTabNews.setBackgroundResource(R.drawable.tab_bottom_line);//设置底部边框线
			llTabDevs.setBackgroundResource(R.color.white);
			vp.setCurrentItem(1);
		}
		
	}
}
