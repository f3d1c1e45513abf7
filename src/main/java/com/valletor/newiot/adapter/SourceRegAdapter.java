/*
 * Fills a read-only grid of register channels, showing each item's icon, name and register value.
 * The only interaction is the icon click. Unless CtrlDevAct.connectBreak is set, it opens
 * SelectSourceAct for that position and passes this adapter through the static
 * SelectSourceAct.sAdater field. Rows are recycled through a ViewHolder kept in the view tag.
 */
package com.valletor.newiot.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletor.newiot.CtrlDevAct;
import com.valletor.newiot.IotApplication;
import com.valletor.newiot.R;
import com.valletor.newiot.SelectSourceAct;
import com.valletor.newiot.bean.SourceReg;
import com.valletor.newiot.util.StringUtil;
import com.valletor.newiot.util.UIUtil;

import java.util.List;

/**
 * 控制设备页面REG的GRID适配器
 */
public class SourceRegAdapter extends BaseAdapter {

    private Context conetxt;
    /* 显示的图标名称和图片 */
    private List<SourceReg> list;
    /**
     * Same object as this, kept so the anonymous click listener can hand the adapter to
     * SelectSourceAct.
     */
    private SourceRegAdapter instance;

    public SourceRegAdapter(Context context, List<SourceReg> list) {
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
    public View getView(int position, View convertView, android.view.ViewGroup parent) {
        final int index = position;
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(conetxt).inflate(R.layout.item_source_reg, null);
            holder.ivSource = (ImageView) convertView.findViewById(R.id.iv_source_reg);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_souce_reg_name);
            holder.tvRegValue = (TextView) convertView.findViewById(R.id.tv_souce_reg_value);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The listener is replaced on every bind, so a recycled row opens the selection for its
        // current position rather than an earlier one.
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
        SourceReg sr = list.get(position);
        // Only icon indexes below 12 are looked up in devSourceIcon; other values leave the
        // current image.
        if (sr.getsIcon() < 12)
            holder.ivSource.setImageResource(IotApplication.devSourceIcon[sr.getsIcon()]);
        // An empty name clears the text, so a recycled row does not show the previous item's name.
        if (!StringUtil.isEmpty(sr.getName()))
            holder.tvName.setText(sr.getName());
        else holder.tvName.setText("");
        // The register value is shown as plain decimal text.
        holder.tvRegValue.setText(String.valueOf(sr.getRegValue()));
        return convertView;
    }

    private class ViewHolder {
        ImageView ivSource;
        TextView tvName;
        TextView tvRegValue;
    }
}
