/*
 * Fills a grid of PWM channels, each cell showing an icon, a name, a frequency, a duty value and a
 * seek bar for that value. Dragging updates the text and the item's stored duty value on each
 * change. Only when the drag ends is a command sent through CmdUtil.changZKB with the 1-based
 * channel position + 1. Icon clicks open SelectSourceAct for the position and pass this adapter
 * through its static field, and every listener first checks CtrlDevAct.connectBreak.
 */
package com.valletor.newiot.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valletor.newiot.CtrlDevAct;
import com.valletor.newiot.IotApplication;
import com.valletor.newiot.R;
import com.valletor.newiot.SelectSourceAct;
import com.valletor.newiot.bean.SourcePWM;
import com.valletor.newiot.util.CmdUtil;
import com.valletor.newiot.util.StringUtil;
import com.valletor.newiot.util.UIUtil;

import java.util.List;

/**
 * 控制设备页面PWM的GRID适配器
 */
public class SourcePWMAdapter extends BaseAdapter {

    private Context conetxt;
    /* 显示的图标名称和图片 */
    private List<SourcePWM> list;
    /**
     * Same object as this, kept so the anonymous click listener can hand the adapter to
     * SelectSourceAct.
     */
    private SourcePWMAdapter instance;

    public SourcePWMAdapter(Context context, List<SourcePWM> list) {
        this.conetxt = context;
        this.list = list;
        instance = this;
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
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(conetxt).inflate(R.layout.item_source_pwm, null);
            holder.ivSource = (ImageView) convertView.findViewById(R.id.iv_source_pwm);
            holder.sbKDB = (SeekBar) convertView.findViewById(R.id.sb_souce_PWM);
            holder.tvFrequency = (TextView) convertView.findViewById(R.id.tv_souce_pwm_frequency);
            holder.tvKDB = (TextView) convertView.findViewById(R.id.tv_source_pwm_zkb);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_souce_pwm_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final TextView tvKDB = holder.tvKDB;
        // The listener is attached before setProgress below, so a programmatic progress change
        // reports for the current position and writes back the same value the item already holds.
        holder.sbKDB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The command is sent once per drag, with the final progress, and only when the
                // context is CtrlDevAct.
                if (CtrlDevAct.connectBreak) {
                    UIUtil.toastShow(conetxt, R.string.connect_break);
                    return;
                }
                if (conetxt instanceof CtrlDevAct) {
                    CtrlDevAct cdAct = (CtrlDevAct) conetxt;
                    IotApplication application = cdAct.getWifiControlSimApplication();
                    // For grid position 0 released at 40, channel 1 is sent duty 40.
                    CmdUtil.changZKB(list.get(index).getMac(), application, index + 1, seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While disconnected, progress changes are not copied into the text or the item.
                if (CtrlDevAct.connectBreak) {
                    UIUtil.toastShow(conetxt, R.string.connect_break);
                    return;
                }
                tvKDB.setText(String.valueOf(progress));
                // Keeps the item in step with the bar, so redrawing the row restores the dragged
                // value.
                list.get(index).setZkb(progress);
            }
        });
        holder.ivSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CtrlDevAct.connectBreak) {
                    UIUtil.toastShow(conetxt, R.string.connect_break);
                    return;
                }
                Intent intent = new Intent(conetxt, SelectSourceAct.class);
                intent.putExtra("position", index);
                SelectSourceAct.sAdater = instance;
                conetxt.startActivity(intent);
            }
        });
        SourcePWM sp = list.get(position);
        // Only icon indexes below 12 are looked up; other values leave the current image.
        if (sp.getsIcon() < 12)
            holder.ivSource.setImageResource(IotApplication.devSourceIcon[sp.getsIcon()]);
        holder.sbKDB.setProgress(sp.getZkb());
        // Shows the number with an HZ suffix, e.g. 1000 becomes 1000HZ.
        holder.tvFrequency.setText(String.valueOf(sp.getFrequency()) + "HZ");
        // An empty name clears the text, so a recycled row does not keep the previous item's name.
        if (!StringUtil.isEmpty(sp.getName()))
            holder.tvName.setText(sp.getName());
        else holder.tvName.setText("");
        holder.tvKDB.setText(String.valueOf(sp.getZkb()));
        return convertView;
    }

    private class ViewHolder {
        SeekBar sbKDB;
        ImageView ivSource;
        TextView tvFrequency;
        TextView tvKDB;
        TextView tvName;
    }
}
