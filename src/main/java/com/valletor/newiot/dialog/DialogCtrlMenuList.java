/*
 * Popup control menu for one device, identified by mac, that handles its own row clicks and turns
 * them into CmdUtil commands through the IotApplication of a hosting CtrlDevAct. The constructor
 * inflates seven rows, hides row 3 for device type 2 and sets up the popup. Callers then show or
 * hide the infrared rows with setSupportIR and open the menu with showDialog. Touch mode is
 * tracked here and reported back to the activity on each toggle.
 */
package com.valletor.newiot.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valletor.newiot.CtrlDevAct;
import com.valletor.newiot.IotApplication;
import com.valletor.newiot.QPopupWindow;
import com.valletor.newiot.R;
import com.valletor.newiot.util.CmdUtil;

public class DialogCtrlMenuList implements android.view.View.OnClickListener {
    Context context;

    LinearLayout lout;//layout
    private int id;
    public QPopupWindow popWindow;
    public LinearLayout ly1, ly2, ly3, ly4, ly5, ly6, ly7;
    public TextView tv1, tv2, tv3, tv4, tv6, tv7;
    public TextView tv5;
    private boolean isSupportInflrared = false;
    private int devType;
    private String mac;
    /**
     * Stays null unless the context is a CtrlDevAct; while null, onClick returns before dismissing
     * or sending anything.
     */
    private IotApplication application;

    /**
     * Local toggle state flipped by row 5; it starts false and is never read back from the
     * activity.
     */
    private boolean touchMode = false;

    public DialogCtrlMenuList(Context context, int devType, boolean isSupportInflrared, String mac) {
        this.context = context;
        this.devType = devType;
        this.isSupportInflrared = isSupportInflrared;
        this.mac = mac;

        if (context instanceof CtrlDevAct) {
            CtrlDevAct cdAct = (CtrlDevAct) context;
            this.application = cdAct.getWifiControlSimApplication();
        }



        lout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.popu_ctrl_menu, null);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 10, 10, 0);
        lout.setLayoutParams(lp);

        // Focusable popup sized to its content, with every row's clicks handled by this class.
        popWindow = new QPopupWindow(lout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

        ly1 = (LinearLayout) lout.findViewById(R.id.ly1);
        ly1.setOnClickListener(this);

        ly2 = (LinearLayout) lout.findViewById(R.id.ly2);
        ly2.setOnClickListener(this);

        ly3 = (LinearLayout) lout.findViewById(R.id.ly3);
        ly3.setOnClickListener(this);

        ly4 = (LinearLayout) lout.findViewById(R.id.ly4);
        ly4.setOnClickListener(this);

        ly5 = (LinearLayout) lout.findViewById(R.id.ly5);
        tv5 = (TextView) lout.findViewById(R.id.ctrlmenu_textView5);
        ly5.setOnClickListener(this);

        ly6 = (LinearLayout) lout.findViewById(R.id.ly6);
        ly6.setOnClickListener(this);

        ly7 = (LinearLayout) lout.findViewById(R.id.ly7);
        ly7.setOnClickListener(this);

        // Device type 2 gets no row 3.
        if (devType == 2) {
            hideSourceCtrlSetting();
        }

        popWindow.setOutsideTouchable(true);
        popWindow.setTouchable(true);
        popWindow.setBackgroundDrawable(new BitmapDrawable());
        popWindow.update();
    }

    public void hideSourceCtrlSetting() {
        ly3.setVisibility(View.GONE);
    }

    public void showSourceCtrlSetting() {
        ly3.setVisibility(View.VISIBLE);
    }

    @SuppressLint("ResourceAsColor")
    public void showDialog(View parent) {
        popWindow.showAsDropDown(parent);
    }

    /**
     * Caller-owned integer stored for later retrieval; nothing in this class reads it.
     */
    int usrInt;

    public void setUsrDataInt(int usrInt) {
        this.usrInt = usrInt;
    }

    public int getUsrDataInt() {
        return usrInt;
    }

    public void close(int ani) {
        popWindow.dismiss();
    }

    public int getId() {
        return id;
    }

    /**
     * Rows 6 and 7 are shown or hidden together.
     */
    public void setSupportIR(boolean support) {
        if (support) {
            ly6.setVisibility(View.VISIBLE);
            ly7.setVisibility(View.VISIBLE);
        } else {
            ly6.setVisibility(View.GONE);
            ly7.setVisibility(View.GONE);
        }
    }

    public void setModeText(boolean touchMode) {
        // The label names the mode a tap would switch to: normal_mode while in touch mode,
        // touch_mode otherwise.
        if (touchMode) {
            tv5.setText(context.getResources().getString(R.string.normal_mode));
        } else {
            tv5.setText(context.getResources().getString(R.string.touch_mode));
        }
    }

    @Override
    public void onClick(View v) {
        if (application == null) {
            return;
        }

        // Once application exists, any row click closes the menu; rows 6 and 7 do nothing beyond
        // that.
        popWindow.dismiss();
        if (v == ly1) {
            // Rows 1 and 2 send closeOpenAllOut with flag 1 and flag 0 respectively.
            CmdUtil.closeOpenAllOut(mac, application, 1);
        }
        if (v == ly2) {
            CmdUtil.closeOpenAllOut(mac, application, 0);
        }
        if (v == ly3) {
            System.out.println("ly3----------->onClick");
        }

        if (v == ly4) {
            // application being non-null means context is a CtrlDevAct, so the cast holds; this
            // row uses the activity's own mac and application rather than the fields.
            CtrlDevAct cdAct = (CtrlDevAct) context;
            IotApplication application = cdAct.getWifiControlSimApplication();
            CmdUtil.sourceCtrlSave(cdAct.getMac(), application);
        }

        if (v == ly5) {
            touchMode = !touchMode;

            setModeText(touchMode);
            // Entering touch mode first sends closeOpenAllOut with 0, and only then is the
            // activity told through openTouchMode.
            if (touchMode) {
                CmdUtil.closeOpenAllOut(mac, application, 0);
            }
            CtrlDevAct cdAct = (CtrlDevAct) context;
            cdAct.openTouchMode(touchMode);
        }
    }

}
