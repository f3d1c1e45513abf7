/*
 * A ScrollView that, when it holds a background view and a front view as its first two children,
 * replaces normal scrolling with a drag that moves the front view by a quarter of the finger's
 * travel. ACTION_DOWN records the start point and the background bounds. Each ACTION_MOVE lays the
 * front view out again from the bounds captured at the first move, and all other actions,
 * including ACTION_UP, are ignored.
 */
package com.valletor.newiot;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class TestScrollView extends ScrollView {
	private final String TAG = "TestScrollView";
	/*
	 * 顶部背景View
	 * */
	private View imgBgView;
	/*
	 * 前景内容View
	 */
	private View scrollFrontView;
	/*
	 * 初始top
	 */
	private float initTop;
	/*
	 * 初始bottom
	 */
	private float initBottom;
	/*
	 * 初始触点Y坐标
	 */
	private float initTouchY;
	/*
	 * 当前触点
	 */
	private float touchY;
	/*
	 * 触点偏移量
	 */
	private float deltaY;
	/*
	 * 当前top
	 */
	private float currentTop;
	/*
	 * 当前bottom
	 */
	private float currentBottom;
	
	/**
	 * Captured once at the first move and never reset, so every later offset is measured from that
	 * first position.
	 */
	private Rect edge=new Rect();

	public TestScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		// With zero or one child imgBgView stays null, and touch handling falls back to plain
		// ScrollView.
		if (this.getChildCount() > 1) {
			imgBgView = this.getChildAt(0);
			scrollFrontView = this.getChildAt(1);
			this.initTop = imgBgView.getTop();
			this.initBottom = imgBgView.getBottom();
			Log.i(TAG, "initTop------------->" + initTop);
			Log.i(TAG, "initBottom------------->" + initBottom);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		Log.i(TAG, "onTouchEvent------------->Action:" + ev.getAction());
		// Without the two views (a ScrollView holds one direct child) it scrolls as a plain one.
		if (imgBgView == null) {
			return super.onTouchEvent(ev);
		}
		handleTouchEvent(ev);
		// Returning true consumes every event, so the superclass's scrolling and flinging never
		// run while the two views exist.
		return true;
	}

	private void handleTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			currentTop = imgBgView.getTop();
			currentBottom = imgBgView.getBottom();
			Log.i(TAG, "currentTop----------->" + currentTop);
			Log.i(TAG, "currentBottom----------->" + currentBottom);
			// 首先获取触点坐标
			touchY = ev.getY();
			// 其次计算与初始触点坐标之间的偏移量
			deltaY = touchY - initTouchY;
			// 接着计算需要移动的子view的距离,为偏移量的1/4
			float s_moveH = deltaY / 4;
			// 记录前景的初始边界,再按移动距离重新布局前景
			if(edge.isEmpty()){
				edge.set(scrollFrontView.getLeft(), scrollFrontView.getTop(), scrollFrontView.getRight(), scrollFrontView.getBottom());
			}
			// For example, dragging 200 px down from the touch start puts the front view 50 px
			// below its captured edge, and dragging up moves it up.
			scrollFrontView.layout(edge.left, (int) (edge.top+s_moveH),
			edge.right, (int)(edge.bottom+s_moveH));

			break;
		case MotionEvent.ACTION_DOWN:
			initTouchY = ev.getY();
			// In this class the initial background bounds are only logged and stored, and they are
			// not used to position any view.
			currentTop = initTop = imgBgView.getTop();
			currentBottom = initBottom = imgBgView.getBottom();
			break;
		default:
			break;
		}
	}
}
