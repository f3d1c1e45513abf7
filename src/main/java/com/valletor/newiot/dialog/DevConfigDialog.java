/*
 * Wraps an inflated six-row menu in a QPopupWindow whose row clicks all go to the listener the
 * caller passes in, so the caller tells rows apart by the clicked view. showDialog picks which
 * rows are visible from method and the device's isLocal flag. It then places the popup above or
 * below the middle of an anchor view with a matching background. The public row and text fields
 * let callers change labels or compare against clicked views.
 */
package com.valletor.newiot.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valletor.newiot.QPopupWindow;
import com.valletor.newiot.R;
import com.valletor.newiot.bean.Device;

public class DevConfigDialog {
    Context context;
    LinearLayout lout;//layout
    private int id;
    public QPopupWindow popWindow;
    public LinearLayout mainLay, mainLay_nei;
    public LinearLayout ly1;
    public TextView tv1;
    public LinearLayout ly2;
    public TextView tv2;
    public LinearLayout ly3;
    public TextView tv3;
    public LinearLayout ly4;
    public TextView tv4;
    public LinearLayout ly5;
    public TextView tv5;
    public LinearLayout ly6;
    public TextView tv6;

    public DevConfigDialog(Context context, View.OnClickListener listener) {
        this.context = context;
        lout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.popu_dev_config, null);

        // Focusable popup sized to its content; the rows are looked up inside the inflated layout,
        // not in any activity.
        popWindow = new QPopupWindow(lout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

        mainLay = (LinearLayout) lout.findViewById(R.id.mainLay);
        mainLay_nei = (LinearLayout) lout.findViewById(R.id.mainLay_nei);

        ly1 = (LinearLayout) lout.findViewById(R.id.ly1_dev);
        tv1 = (TextView) lout.findViewById(R.id.devmenu_textView1);
        ly1.setOnClickListener(listener);

        ly2 = (LinearLayout) lout.findViewById(R.id.ly2_dev);
        tv2 = (TextView) lout.findViewById(R.id.devmenu_textView2);
        ly2.setOnClickListener(listener);

        ly3 = (LinearLayout) lout.findViewById(R.id.ly3_dev);
        tv3 = (TextView) lout.findViewById(R.id.devmenu_textView3);
        ly3.setOnClickListener(listener);

        ly4 = (LinearLayout) lout.findViewById(R.id.ly4_dev);
        tv4 = (TextView) lout.findViewById(R.id.devmenu_textView4);
        ly4.setOnClickListener(listener);

        ly5 = (LinearLayout) lout.findViewById(R.id.ly5_dev);
        tv5 = (TextView) lout.findViewById(R.id.devmenu_textView5);
        ly5.setOnClickListener(listener);

        ly6 = (LinearLayout) lout.findViewById(R.id.ly6_dev);
        tv6 = (TextView) lout.findViewById(R.id.devmenu_textView6);
        ly6.setOnClickListener(listener);

        // A background drawable is set so that the outside touches enabled here can dismiss the
        // popup on older platform versions.
        popWindow.setOutsideTouchable(true);
        popWindow.setTouchable(true);
        popWindow.setBackgroundDrawable(new BitmapDrawable());
        popWindow.update();
    }

    /**
     * @param above 是否在上边
     */
    @SuppressLint("ResourceAsColor")
    public void showDialog(Device dev, View parent, boolean above, int method) {
        // method 1 shows only row 6 and never reads dev. Any other value needs a non-null dev and
        // shows row 1, plus rows 4 and 5 when dev is local.
        switch (method) {
            case 1:
                ly1.setVisibility(View.GONE);
                ly2.setVisibility(View.GONE);
                ly3.setVisibility(View.GONE);
                ly4.setVisibility(View.GONE);
                ly5.setVisibility(View.GONE);
                ly6.setVisibility(View.VISIBLE);


                break;
            default:
                if (!dev.isLocal()) {
                    ly1.setVisibility(View.VISIBLE);
                    ly2.setVisibility(View.GONE);
                    ly3.setVisibility(View.GONE);
                    ly4.setVisibility(View.GONE);
                    ly5.setVisibility(View.GONE);
                    ly6.setVisibility(View.GONE);

                } else {
                    ly1.setVisibility(View.VISIBLE);
                    ly2.setVisibility(View.GONE);
                    ly3.setVisibility(View.GONE);
                    ly4.setVisibility(View.VISIBLE);
                    ly5.setVisibility(View.VISIBLE);
                    ly6.setVisibility(View.GONE);
                }
        }

        // Both branches lift the popup by half the anchor height, putting its top at the anchor's
        // middle; above also lifts it by the height getMyHeight reports, putting its bottom there
        // instead. Example: anchor 100 px and popup 300 px give a y offset of -350 above versus
        // -50 below.
        if (above) {
            mainLay.setBackgroundResource(R.drawable.bg_popu_down);
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The 6 px margin sits on the side facing the anchor: bottom when above, top when
            // below, alongside the background chosen in each branch.
            layoutParam.setMargins(0, 0, 0, 6);
            mainLay_nei.setLayoutParams(layoutParam);
            popWindow.showAsDropDown(parent, 0, -popWindow.getMyHeight() - parent.getHeight() / 2);
        } else {
            mainLay.setBackgroundResource(R.drawable.bg_popu_up);
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParam.setMargins(0, 6, 0, 0);
            mainLay_nei.setLayoutParams(layoutParam);
            popWindow.showAsDropDown(parent, 0, -parent.getHeight() / 2);
        }
    }

    public void close() {
        popWindow.dismiss();
    }

    public int getId() {
        return id;
    }

}
