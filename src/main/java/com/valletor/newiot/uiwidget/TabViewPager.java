package com.valletor.newiot.uiwidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose pages change only through the tab bar (setCurrentItem). It never starts a
 * drag: touches go on to the page's own views, and what they leave is swallowed here.
 */
public class TabViewPager extends ViewPager {

	public TabViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Never take the gesture away from the children, so no swipe can begin.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Consumed without paging.
		return true;
	}
}
