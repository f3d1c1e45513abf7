/*
 * Fills a grid of switch-output channels for one device, each cell showing a name, an icon, an
 * on/off button, a timer button and a lock toggle. The constructor loads the locked positions
 * stored under a key built from the device MAC. getView marks those items locked and wires the
 * listeners, and each lock click writes the updated list back to preferences. Switch presses go
 * through sendCmd using the 1-based channel number position + 1, and every listener first checks
 * CtrlDevAct.connectBreak, showing a toast instead of acting while it is set.
 */
package com.valletor.newiot.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletor.newiot.AndroidSharedPreferences;
import com.valletor.newiot.CtrlDevAct;
import com.valletor.newiot.IotApplication;
import com.valletor.newiot.R;
import com.valletor.newiot.SelectSourceAct;
import com.valletor.newiot.SourceClockAct;
import com.valletor.newiot.bean.SourceOut;
import com.valletor.newiot.util.CmdUtil;
import com.valletor.newiot.util.StringUtil;
import com.valletor.newiot.util.UIUtil;

import java.util.List;

/**
 * 控制设备页面开关量输出的GRID适配器
 */
public class SourceOutAdapter extends BaseAdapter {

    /**
     * Preferences key prefix; the full key is this prefix followed by the device MAC, so each
     * device keeps its own lock list.
     */
    public static final String LOCK_PREFIX = "lock_";
    private Context conetxt;
    /* 显示的图标名称和图片 */
    private List<SourceOut> list;
    /* 这个实例变量用来在下面的监听器中引用此类的实例 */
    private SourceOutAdapter instance;
    /**
     * When true the switch acts while held: a press sends on and a release or cancel sends off;
     * when false each release toggles the current state.
     */
    private boolean touchMode = false;
    /**
     * Must be set before touch mode is used, because the touch-mode press and release paths call
     * it with no null check; on press it gets what 0 with the 1-based channel in arg1, and on
     * release an empty message 1.
     */
    private Handler handler;
    private String key;//保存锁定列表的键
    /**
     * Holds 0-based grid positions, unlike the 1-based channel numbers sent in commands.
     */
    private List<Integer> lockedList;//存放已锁定的序号

    public SourceOutAdapter(Context context, List<SourceOut> list, String mac) {
        this.conetxt = context;
        this.list = list;
        instance = this;
        //读取已锁定的列表
        key = LOCK_PREFIX + mac;
        // Reads the stored lock text, with an empty string as the default, and turns it into
        // positions through StringUtil.getLockedSource.
        String locStr = AndroidSharedPreferences.getString(key, "");
        lockedList = StringUtil.getLockedSource(locStr);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, android.view.ViewGroup parent) {
        final int index = position;
        ViewHolder holder;
        // Child views are looked up only for newly inflated rows; recycled rows reuse the
        // ViewHolder kept in the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(conetxt).inflate(R.layout.item_source_out, null);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_souce_out_name);
            holder.ivSource = (ImageView) convertView.findViewById(R.id.iv_source_out);
            holder.ivClock = (ImageView) convertView.findViewById(R.id.iv_btn_source_out_clock);
            holder.ivLock = (ImageView) convertView.findViewById(R.id.iv_source_out_lock);
            holder.ibSwitch = (ImageView) convertView.findViewById(R.id.ib_source_switch);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final SourceOut so = list.get(position);
        // With stored positions [0, 3], rows 0 and 3 get locked; items not in the list are not
        // unlocked here, so only the lock click handler clears the flag.
        for (int indexL : lockedList) {// 根据索引循环设置锁图标
            if (index == indexL) {
                so.setLocked(true);
            }
        }
        if (!StringUtil.isEmpty(so.getName()))
            holder.tvName.setText(so.getName());
        // 当图标小于规定值
        if (so.getsIcon() < 12) {
            // Only icon indexes below 12 are looked up in devSourceIcon; other values leave
            // whatever image the view already shows.
            holder.ivSource.setImageResource(IotApplication.devSourceIcon[so.getsIcon()]);
        }

        if (so.getState() == 1) {
            holder.ibSwitch.setImageResource(R.drawable.icon_power_on);
        } else {
            holder.ibSwitch.setImageResource(R.drawable.icon_power_off);
        }
        if (so.isLocked())
            holder.ivLock.setImageResource(R.drawable.lock_close);
        else
            holder.ivLock.setImageResource(R.drawable.lock_open);
        // The adapter is handed to the selection screen through the static SelectSourceAct.sAdater
        // field; instance is used because this inside the listener refers to the listener.
        holder.ivSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CtrlDevAct.connectBreak) {
                    UIUtil.toastShow(conetxt, R.string.connect_break);
                    return;
                }
                System.out.println("ivSource-----------onClick");
                Intent intent = new Intent(conetxt, SelectSourceAct.class);
                intent.putExtra("position", index);
                SelectSourceAct.sAdater = instance;
                conetxt.startActivity(intent);
            }
        });
        // 开关按钮
        holder.ibSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (CtrlDevAct.connectBreak) {
                    UIUtil.toastShow(conetxt, R.string.connect_break);
                    return true;
                }
                // Locked items swallow every touch, so neither the image nor the device changes.
                if (so.isLocked()) {
                    return true;
                }
                ImageView ibSwitch = (ImageView) v;
                int act = event.getAction();
                if (act == MotionEvent.ACTION_DOWN) {
                    if (touchMode) {
                        Message msg = new Message();
                        msg.what = 0;
                        // arg1 carries the 1-based channel, e.g. grid position 2 becomes channel
                        // 3.
                        msg.arg1 = index + 1;
                        handler.sendMessage(msg);
                        //修改开关开关的状态
                        sendCmd(list.get(index), index + 1, 1);
                        ibSwitch.setImageResource(R.drawable.icon_power_on);
                    } else {
                        // Outside touch mode a press only shows the pressed image; the command
                        // waits for release.
                        ibSwitch.setImageResource(R.drawable.icon_power_press);
                    }
                } else if (act == MotionEvent.ACTION_MOVE) {
                    // pass
                } else {
                    // In touch mode a cancel also turns the output off, so an interrupted gesture
                    // does not leave it on.
                    if (touchMode && (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL)) {
                        sendCmd(list.get(index), index + 1, 0);
                        handler.sendEmptyMessage(1);
                        ibSwitch.setImageResource(R.drawable.icon_power_off);
                    } else {
                        // Toggle: state 1 sends option 0, any other state sends option 1; the
                        // button image is not changed on this path.
                        if (act == MotionEvent.ACTION_UP) { // 松开后发命令
                            // 原来的状态是开，现在改为关
                            sendCmd(list.get(index), index + 1, (so.getState() == 1 ? 0 : 1));
                        } else {
                            // A cancel outside touch mode sends nothing and restores the image
                            // from the stored state.
                            if (so.getState() == 1) {
                                ibSwitch.setImageResource(R.drawable.icon_power_on);
                            } else {
                                ibSwitch.setImageResource(R.drawable.icon_power_off);
                            }
                        }
                    }
                }
                // Returning true consumes the gesture, so the later MOVE, UP and CANCEL events
                // keep arriving here.
                return true;
            }
        });
        // Opens the timer screen with the 1-based channel and the item's MAC; the context must be
        // an Activity for the cast used by the enter transition.
        holder.ivClock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CtrlDevAct.connectBreak) {
                    UIUtil.toastShow(conetxt, R.string.connect_break);
                    return;
                }
                Intent intent = new Intent(conetxt, SourceClockAct.class);
                intent.putExtra("index", index + 1);
                intent.putExtra("mac", list.get(index).getMac());
                conetxt.startActivity(intent);
                ((Activity) conetxt).overridePendingTransition(R.anim.anim_scal_enter, 0);
            }
        });
        holder.ivLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CtrlDevAct.connectBreak) {
                    UIUtil.toastShow(conetxt, R.string.connect_break);
                    return;
                }

                ImageView lockedV = (ImageView) v;
                if (so.isLocked()) {
                    lockedV.setImageResource(R.drawable.lock_open);
                    // The Integer cast selects remove(Object), so the value is removed rather than
                    // the element at that index; e.g. from [1, 3], removing 3 gives [1].
                    lockedList.remove((Integer) index);
                    so.setLocked(false);
                } else {
                    lockedV.setImageResource(R.drawable.lock_close);
                    lockedList.add(index);
                    so.setLocked(true);
                }
                // The whole list is saved after each toggle, in the format built by
                // StringUtil.newLockedStr.
                AndroidSharedPreferences.putString(key, StringUtil.newLockedStr(lockedList));
            }
        });
        return convertView;
    }

    private class ViewHolder {
        ImageView ibSwitch;
        ImageView ivSource;
        TextView tvName;
        ImageView ivClock;
        ImageView ivLock;
    }

    /**
     * Option 1 means on and 0 means off for the given 1-based channel; with any context other than
     * CtrlDevAct nothing is sent.
     */
    private void sendCmd(SourceOut so, int position, int option) {
        if (conetxt instanceof CtrlDevAct) {
            CtrlDevAct cdAct = (CtrlDevAct) conetxt;
            IotApplication application = cdAct.getWifiControlSimApplication();
            CmdUtil.changeOutState(so.getMac(), application, position, option);
        }
    }

    public void setTouchMode(boolean touchMode) {
        this.touchMode = touchMode;
    }

    public boolean isTouchMode() {
        return touchMode;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
