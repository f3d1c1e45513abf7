/*
 * Lists the timer clocks of the device identified by mac, with their enable icon, action, time and
 * week text. Tapping the clock icon toggles enabled, and tapping the delete icon removes the
 * clock. Both taps only send a command through CmdUtil.sendOptionClock with the clock's own index.
 * The list itself is not changed here, so the rows update only when the caller refreshes the data.
 */
package com.valletor.newiot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletor.newiot.IotApplication;
import com.valletor.newiot.R;
import com.valletor.newiot.SourceClockAct;
import com.valletor.newiot.bean.Clock;
import com.valletor.newiot.util.CmdUtil;

import java.util.List;

public class SourceClockAdapter extends BaseAdapter {
	private Context context;
	private List<Clock> list;
	private String mac;
	
	public SourceClockAdapter(Context context,List<Clock> list,String mac) {
		this.context=context;
		this.list=list;
		this.mac=mac;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_source_clock, null);
			holder.ivClock=(ImageView) convertView.findViewById(R.id.iv_item_source_clock_clock);
			holder.ivDel=(ImageView) convertView.findViewById(R.id.iv_item_source_clock_del);
			holder.tvTime=(TextView) convertView.findViewById(R.id.tv_item_source_clock_time);
			holder.tvOption=(TextView) convertView.findViewById(R.id.tv_item_source_clock_option);
			holder.tvWeek=(TextView) convertView.findViewById(R.id.tv_item_source_clock_week);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Clock clock=list.get(position);
		
		// An enable value of 1 shows the selected icon, and any other value shows the normal one.
		if (1==clock.getEnable()) {
			holder.ivClock.setImageResource(R.drawable.icon_clock2_sel);
		} else {
			holder.ivClock.setImageResource(R.drawable.icon_clock2_nor);
		}
		// Options 1, 2 and 3 map to OFF, ON and Reverse. Any other value leaves the text as it
		// was.
		if (1==clock.getOption()) {
			holder.tvOption.setText(R.string.OFF);
		} else if (2==clock.getOption()) {
			holder.tvOption.setText(R.string.ON);
		} else if (3==clock.getOption()) {
			holder.tvOption.setText(R.string.Reverse);
		}
		holder.tvTime.setText(clock.getTime());
		holder.tvWeek.setText(clock.getWeek());
		// The listener is replaced on each bind and captures this row's clock, so a recycled view
		// acts on the clock it now shows.
		holder.ivClock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clock.getEnable()==1) {
					// Option codes sent: 2 for a clock with enable 1 and 1 for one with enable 0.
					// A clock with any other enable value sends nothing.
					sendCmd(2, clock.getIndex());
				} else if (clock.getEnable()==0) {
					sendCmd(1, clock.getIndex());
				}
			}
		});
		holder.ivDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendCmd(3, clock.getIndex());
			}
		});
		return convertView;
	}
	
	private void sendCmd(int option,int index) {
		SourceClockAct sca=null;
		// The command needs the application object from SourceClockAct. With any other context,
		// the tap does nothing.
		if (context instanceof SourceClockAct) {
			sca=(SourceClockAct) context;
		}
		if (sca!=null) {
			IotApplication application=sca.getWifiApplication();
			CmdUtil.sendOptionClock(mac, application,index, option);
		}
	}
	
	private class ViewHolder{
		ImageView ivClock;
		ImageView ivDel;
		TextView tvTime;
		TextView tvOption;
		TextView tvWeek;
	}
}
