/*
 * Extends PopupWindow so that each show call first sets the popup's width from the parent's width,
 * optionally capped, and then shows it. Only the constructors that take a content view store it in
 * convertView. That lets getMyHeight measure it; after the other constructors it returns 0.
 */
package com.valletor.newiot;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;

public class QPopupWindow extends PopupWindow {
	/**
	 * Set only by the constructors that take a View; setContentView is not overridden, so content
	 * set later is not tracked here.
	 */
	private View convertView;

	public QPopupWindow() {
		super();

	}

	public QPopupWindow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public QPopupWindow(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public QPopupWindow(Context context) {
		super(context);

	}

	public QPopupWindow(int width, int height) {
		super(width, height);

	}

	public QPopupWindow(View contentView, int width, int height,
			boolean focusable) {
		super(contentView, width, height, focusable);
		this.convertView = contentView;

	}

	public QPopupWindow(View contentView, int width, int height) {
		super(contentView, width, height);
		this.convertView = contentView;

	}

	public QPopupWindow(View contentView) {
		super(contentView);
		this.convertView = contentView;

	}

	/**
	 * 宽度是0.9倍
	 */
	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		// Width is 90% of the parent, truncated: a 1080 px parent gives 972.
		this.setWidth((int) (parent.getWidth() * 0.9));
		super.showAtLocation(parent, gravity, x, y);
	}

	/**
	 * 宽度是0.9倍，但宽度不能超过480
	 */
	public void showAtLocations(View parent, int gravity, int x, int y) {
		// Capped at 480: a 720 px parent gives 648, which is cut to 480. A 500 px parent gives
		// 450, which is kept.
		int width = (int) (parent.getWidth() * 0.9) ;
		if(width>480){
			width =480;
		}
		this.setWidth(width);
		super.showAtLocation(parent, gravity, x, y);
	}

	/**
	 * 按比例指定宽度，宽度不能超过maxWidth
	 */
	public void showAtLocation(View parent, int gravity, int x, int y,
			double factor, int maxWidth) {
		// factor is not limited, so values above 1 make the popup wider than the parent: factor
		// 0.8, parent 1000 and maxWidth 600 give 800, which is capped to 600.
		int width = (int) (parent.getWidth() * factor);
		if (width > maxWidth) {
			width = maxWidth;
		}
		this.setWidth(width);

		super.showAtLocation(parent, gravity, x, y);
	}

	public int getMyHeight() {
		int height = 0;
		if (convertView != null) {
			// UNSPECIFIED on both axes measures the view with no size limit. The result is its
			// height at its natural width, not at the width the show methods set.
			int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			convertView.measure(w, h);
			height = convertView.getMeasuredHeight();
		}

		return height;
	}

}
