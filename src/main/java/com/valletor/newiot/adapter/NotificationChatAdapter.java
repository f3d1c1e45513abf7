/*
 * Binds a list of feedback messages to rows of date and text, reusing each row's views through a
 * holder kept in the view's tag and setting the row's alignment from the message's type.
 */
package com.valletor.newiot.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valletor.newiot.bean.NotificationChat;
import com.valletor.newiot.R;

import java.util.List;

/**
 * 反馈聊天列表适配器。Messages the user sent (type 0) sit on the right, the others on the left.
 */
public class NotificationChatAdapter extends BaseAdapter {
	private Context context;
	private List<NotificationChat> list;

	public NotificationChatAdapter(Context context, List<NotificationChat> list) {
		this.context = context;
		// The caller's list is kept as is; new messages show after the caller calls
		// notifyDataSetChanged.
		this.list = list;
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
		// Position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Built once per recycled view; the holder keeps the row container and both text views
			// for later binds.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_notification_chat, null);
			holder.llRow = (LinearLayout) convertView.findViewById(R.id.ll_item_chat);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tv_item_chat_date);
			holder.tvMsg = (TextView) convertView.findViewById(R.id.tv_item_chat_msg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		NotificationChat nc = list.get(position);
		holder.tvDate.setText(nc.getDate());
		holder.tvMsg.setText(nc.getMsg());
		// Set on every bind, so a recycled row never keeps the other side's alignment.
		if (nc.getType() == 0) {
			holder.llRow.setGravity(Gravity.RIGHT);
		} else {
			holder.llRow.setGravity(Gravity.LEFT);
		}
		return convertView;
	}

	private class ViewHolder {
		/**
		 * Its gravity, not the text views, decides which side the message sits on.
		 */
		LinearLayout llRow;
		TextView tvDate;
		TextView tvMsg;
	}
}
