/*
 * Intro pager shown on first launch, or whenever the screen is started with the "more_guid" extra;
 * otherwise it forwards straight to LoginActivity and finishes. When shown, it clears the
 * "first_run" preference, builds four pages from parallel image and text arrays, adds a row of
 * indicator dots that setPageIndex keeps in step, and copies the bundled device icons to files.
 * The last page's button either just closes the screen (opened from "more") or opens the login
 * screen.
 */
package com.valletor.newiot;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/*
 * 引导Activity
 */
public class GuideAct extends ActionBarActivity{
	private ViewPager vp;
	private LinearLayout llContainer;
	private GuideAdapter adapter;
	private List<View> views;
	/**
	 * True when opened with the "more_guid" extra; decides where the last page's button leads.
	 */
	private boolean isMoreShow;
	/**
	 * imgResIds, gudieStrs and animations are indexed by page position 0..3, so each must hold at
	 * least four entries.
	 */
	private int[] imgResIds={R.drawable.img_guid_2,R.drawable.img_guid_1,R.drawable.img_guid_3,R.drawable.img_guid_4};//引导图
	private int[] gudieStrs={R.string.guide1,R.string.guide2,R.string.guide3,R.string.guide4};//引导文字
	/**
	 * writeIconsToFiles saves these as 0.jpg to 6.jpg, each file named after its index in this
	 * array.
	 */
	private int[] devIcons={R.drawable.dev0,R.drawable.dev1,R.drawable.dev2,
			R.drawable.dev3,R.drawable.dev4,R.drawable.dev5,R.drawable.dev6};
	
	
	private Animation[] animations=new Animation[4];//分别给4个页面设置动画，前三个右进，最后一个从上方进入
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_guide);
		getSupportActionBar().hide();//隐藏ActionBar
		isMoreShow=getIntent().getBooleanExtra("more_guid", false);//是否从了解更多中打开
		boolean isFirst=AndroidSharedPreferences.getBoolean("first_run", true);//true表示第一次启动程序
		if(isFirst||isMoreShow){
			// The flag is cleared before the views are built, so even an interrupted first run
			// does not show the guide again unless "more_guid" is passed.
			AndroidSharedPreferences.putBoolean("first_run", false);//将存储中设置为false,只有第一次启动或从了解更多中打开本界面时才显示该界面
			initView();	//初始化界面
			// Runs on every shown run, including from "more", writing the same seven file names
			// each time.
			writeIconsToFiles();//将默认图标写到手机文件中
		}else{
			Intent intent=new Intent(this,LoginActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.anim_scal_enter,0);
		}
	}

	
	private void writeIconsToFiles() {
		for(int i=0;i<devIcons.length;i++){
			Bitmap b=BitmapFactory.decodeResource(getResources(), devIcons[i]);
			// Each icon is decoded on the main thread during onCreate, one bitmap per icon.
			IotApplication.saveIconCatch(i+".jpg", b, this);
		}
	}
	
	private void initView(){
		vp=(ViewPager)findViewById(R.id.vp_guide);
		llContainer=(LinearLayout)findViewById(R.id.ll_point_container);
		views=new ArrayList<>();
		
		//为4个页面分别设置动画
		animations[0]=AnimationUtils.loadAnimation(this, R.anim.anim_slid_in_right);
		animations[1]=AnimationUtils.loadAnimation(this, R.anim.anim_slid_in_right);
		animations[2]=AnimationUtils.loadAnimation(this, R.anim.anim_slid_in_right);
		animations[3]=AnimationUtils.loadAnimation(this, R.anim.anim_tranlate_top);
		
		
		LayoutInflater lf=LayoutInflater.from(this);
		// The page count is fixed at 4; index 3 uses the layout that holds ll_guide_last and
		// btn_begin, and the others use the plain layout.
		for(int i=0;i<4;i++){	
			View view;
			if(i==3){
				view=lf.inflate(R.layout.view_guide_last,null);
				ImageView iv=(ImageView)view.findViewById(R.id.iv_guide);//显示引导图片的ImageView
				iv.setImageResource(imgResIds[i]);
				TextView tv=(TextView)view.findViewById(R.id.tv_guide);//显示引导文字的TextView
				tv.setText(gudieStrs[i]);
				views.add(view);
				
			}else{
				view=lf.inflate(R.layout.view_guid_normal,null);
				ImageView iv=(ImageView)view.findViewById(R.id.iv_guide);//显示引导图片的ImageView
				iv.setImageResource(imgResIds[i]);
				TextView tv=(TextView)view.findViewById(R.id.tv_guide);//显示引导文字的TextView
				tv.setText(gudieStrs[i]);
				views.add(view);
			}		
	
		}
		// One dot per page, added in page order, so llContainer child i belongs to page i, which
		// setPageIndex relies on.
		for(int i=0;i<views.size();i++){//创建小点放在ViewPager下方,来进行指示
			ImageView iv=new ImageView(this);
			iv.setPadding(20, 20, 20, 20);
			if(i==0){//默认第1个为选中状态
				iv.setImageResource(R.drawable.point_select);
				
			}else{
				iv.setImageResource(R.drawable.point_normal);
			}
			llContainer.addView(iv);
					
		}
		
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {//表示新页面已经切换过来
				
				setPageIndex(position);
				View view=views.get(position);
				// A new click listener replaces the old one each time the last page is selected,
				// so the button gets its listener only once that page has been reached through a
				// page change.
				if(position==views.size()-1){
					view.findViewById(R.id.ll_guide_last).startAnimation(animations[position]);
					
					Button btnBegin=(Button)view.findViewById(R.id.btn_begin);
					btnBegin.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(isMoreShow){//如果是从了解更多中进入，则只关闭本Activity
								finish();
							}else{
								Intent intent=new Intent(GuideAct.this,LoginActivity.class);
								startActivity(intent);
								finish();
								overridePendingTransition(android.R.anim.fade_in, 0);
							}
							
						}
					});
				}else{
					// Pages 0..2 animate only their text; the last page animates its whole
					// ll_guide_last block.
					view.findViewById(R.id.tv_guide).startAnimation(animations[position]);
				}

			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {//正在翻动之中
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {//表示翻页状态的改变
			}
		});
		adapter=new GuideAdapter(views);
		vp.setAdapter(adapter);
	}
	
	/*
	 * 用于翻页控制器控件的方法
	 */
	private void setPageIndex(int position){
		// Walks every dot and marks only the one at position as selected; with 4 pages and
		// position 2, the dots become normal, normal, selected, normal.
		for(int i=0;i<views.size();i++){
			ImageView iv=(ImageView)llContainer.getChildAt(i);
			if(i==position){
				iv.setImageResource(R.drawable.point_select);
			}else{
				iv.setImageResource(R.drawable.point_normal);
			}
		}

	}
	
	/**
	 * Serves the four views built in initView; they are created once and only added to or removed
	 * from the pager, never inflated again.
	 */
	private class GuideAdapter extends PagerAdapter{
		List<View> views;
		
		public GuideAdapter(List<View> views){
			this.views=views;
		}
		
		@Override
		public int getCount() {
			return views.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container,int position){
			// The same prebuilt view object is returned as the page key, so isViewFromObject can
			// compare by identity.
			container.addView(views.get(position),0);
			return views.get(position);
		
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position,Object object){
			container.removeView(views.get(position));
		}
	}

}
