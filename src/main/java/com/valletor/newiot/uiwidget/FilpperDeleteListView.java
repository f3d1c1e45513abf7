/*
 * A ListView that reveals a per-row delete button after a quick leftward swipe. Each touch goes to
 * a GestureDetector and then to the list as usual. onDown records the row under the finger and
 * hides any button shown earlier. onFling decides whether the gesture was a long enough flat left
 * swipe, marks that row's Device for deletion and refreshes the adapter so rows redraw from the
 * flag. Tapping the button reports the row position to the FilpperDeleteListener.
 */
package com.valletor.newiot.uiwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.valletor.newiot.R;
import com.valletor.newiot.bean.Device;

public class FilpperDeleteListView extends ListView {

    /**
     * Row under the last touch-down, set in onDown and read by onFling; device and deleteView
     * belong to the row whose button is shown.
     */
    private View itemView;
    private int itemWidth;
    private GestureDetector delGestureDetector;
    private int itemHeight;
    private int index;
    private View deleteView;
    private Device device;
    private int disX;
    private int disY;
    private FilpperDeleteListener filpperDeleterListener;
    boolean notScroll;
    float sX;
    float sY;

    public FilpperDeleteListView(Context context) {
        super(context);
    }

    public View getView() {
        return itemView;
    }

    public FilpperDeleteListView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        delGestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            // A move of 100 px left and 20 px up gives atan(0.2) ≈ 11°, treated as horizontal; 100
            // left and 80 up gives ≈ 39°, above 30°, so the fling is left to the list.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                boolean consumed = false;

                float x = e1.getX() - e2.getX();
                float y = e1.getY() - e2.getY();
                float angle = Math.abs(y / x);
                angle = (float) Math.toDegrees(Math.atan(angle));
                System.out.println("angle--------------> " + angle);

                if (angle > 30) {
                    System.out.println("angle--------------> >30");
                    notScroll = false;
                } else {
                    notScroll = true;
                    //只处理足够快的向左滑动
                    if (!(velocityX > -600)) {
                        disX = (int) (e1.getX() - e2.getX());//左右滑动的距离
                        disY = (int) (e1.getY() - e2.getY());//上下滑动的距离

                        // For a 500 px wide row the finger must travel more than 100 px left, with
                        // vertical drift under one row height.
                        if (disX > itemWidth / 5 && Math.abs(disY) < itemHeight) {

                            if (device != null) {
                                device.setDelete(false);//隐藏之前显示的删除按钮
                            }

                            // itemView is null when the touch-down hit no row; the fling is then
                            // not consumed.
                            if (itemView == null) {
                                return consumed;
                            }
                            device = (Device) getAdapter().getItem(index);
                            deleteView = itemView.findViewById(R.id.tv_deleter);
                            device.setDelete(true);

                            // The listener is called without a null check, so it must be set
                            // before a button can be tapped; it receives the current value of
                            // index.
                            deleteView.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    v.setVisibility(View.GONE);
                                    filpperDeleterListener.filpperDelete(index);
                                }
                            });
                            ((BaseAdapter) getAdapter()).notifyDataSetChanged();

                        }

                        consumed = true;
                    }
                }

                return consumed;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                try {
                    if (getChildCount() != 0) {
                        if (deleteView != null && device != null) {
                            deleteView.setVisibility(View.GONE);
                            device.setDelete(false);//隐藏之前显示的删除按钮
                        }

                        // pointToPosition gives an adapter position, so the first visible position
                        // is subtracted to find the child; a touch below the last row yields no
                        // child, getWidth throws and the catch leaves itemView null.
                        index = pointToPosition((int) e.getX(), (int) e.getY());

                        int firstVisiblePostion = getFirstVisiblePosition();
                        itemView = getChildAt(index - firstVisiblePostion);
                        itemWidth = itemView.getWidth();
                        itemHeight = itemView.getHeight();

                        sX = e.getRawX();
                        sY = e.getRawY();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector's result is ignored and super always runs, so ordinary scrolling and item
        // clicks continue alongside swipe detection.
        delGestureDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }


    public void setFilpperDeleteListener(FilpperDeleteListener filpperDeleteListener) {
        this.filpperDeleterListener = filpperDeleteListener;
    }

    public interface FilpperDeleteListener {
        void filpperDelete(int position);
    }
}
