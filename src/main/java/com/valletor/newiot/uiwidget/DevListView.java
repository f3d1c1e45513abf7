/*
 * A ListView whose onTouchEvent only prints the touch coordinates and returns false without
 * calling the ListView's own handling, so that handling never runs from this method.
 */
package com.valletor.newiot.uiwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class DevListView extends ListView {

    public DevListView(Context context) {
        super(context);
    }

    public DevListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DevListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        System.out.println("onTouch------------------>x:" + ev.getX() + " y:" + ev.getY());
        return false;
    }
}
