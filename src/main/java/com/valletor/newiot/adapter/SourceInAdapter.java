/*
 * Lists a device's source inputs, each with an icon, a name and a signal state. Tapping an input's
 * icon opens SelectSourceAct with that row's position. Before starting it, this adapter is placed
 * in SelectSourceAct's static sAdater field, so the selection screen can reach the same adapter.
 * When CtrlDevAct.connectBreak is set, the tap only shows a toast.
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
import com.valletor.newiot.bean.SourceIn;
import com.valletor.newiot.util.StringUtil;
import com.valletor.newiot.util.UIUtil;

import java.util.List;

public class SourceInAdapter extends BaseAdapter {
	private Context context;
	private List<SourceIn> list;
	/**
	 * Holds this adapter so the click listener, where this means the listener, can pass it to
	 * SelectSourceAct.
	 */
	private SourceInAdapter instance;

	public SourceInAdapter(Context context, List<SourceIn> list) {
		this.context = context;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_source_in, null);
			holder = new ViewHolder();
			holder.ivIn = (ImageView) convertView
					.findViewById(R.id.iv_source_in);
			holder.tvInName = (TextView) convertView
					.findViewById(R.id.tv_souce_in_name);
			holder.ivState = (ImageView) convertView
					.findViewById(R.id.iv_source_in_state);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SourceIn si = list.get(position);
		// Icon codes 12 and above are not looked up in IotApplication.devSourceIcon, and the row
		// keeps whatever image it already had.
		if (si.getsIcon() < 12) {
			holder.ivIn.setImageResource(IotApplication.devSourceIcon[si
					.getsIcon()]);
		}
		// An empty name leaves the text view as it was.
		if (!StringUtil.isEmpty(si.getName())) {
			holder.tvInName.setText(si.getName());
		}
		holder.ivIn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (CtrlDevAct.connectBreak) {
					UIUtil.toastShow(context, R.string.connect_break);
				} else {
					System.out.println("ivSource-----------onClick");
					Intent intent = new Intent(context, SelectSourceAct.class);
					intent.putExtra("position", position);
					// Set right before startActivity, so the opened screen sees the adapter of the
					// row that was tapped.
					SelectSourceAct.sAdater = instance;
					context.startActivity(intent);
				}
			}
		});

		// Only state 1 shows the signal-on icon.
		if (si.getState() == 1) {
			holder.ivState.setImageResource(R.drawable.icon_signal_on);
		} else {
			holder.ivState.setImageResource(R.drawable.icon_signal_off);
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView ivIn;
		TextView tvInName;
		ImageView ivState;
	}

}
