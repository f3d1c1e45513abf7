/*
 * Shows a grid of drawable resources and highlights the one at index with a light green
 * background. setIndex only stores the position, so the highlight changes when rows are next
 * bound, for example after notifyDataSetChanged. The default of -1 matches no position, so nothing
 * is highlighted.
 */
package com.valletor.newiot.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valletor.newiot.R;

public class SelectorSourceIconAdapter extends BaseAdapter {
	private Context context;
	private int[] sourceIds;
	private int index=-1;

	public SelectorSourceIconAdapter(Context context, int[] sourceIds) {
		this.context = context;
		this.sourceIds = sourceIds;
	}

	@Override
	public int getCount() {
		return sourceIds.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the drawable resource id as a boxed Integer.
		return sourceIds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_grid_view_source_icon, null);
			holder.iconSource=(ImageView) convertView.findViewById(R.id.iv_item_gv_source_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.iconSource.setImageResource(sourceIds[position]);
		if (position==index) {
			// View.setBackground exists only from JELLY_BEAN on, so older versions use
			// setBackgroundResource instead.
			if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
				System.out.println("in------------>JELLY_BEAN");
				convertView.setBackgroundResource(R.drawable.light_green);
			} else {
				convertView.setBackground(context.getResources().getDrawable(R.drawable.light_green));
			}
		}else {
			// Unselected cells are reset to white, so a recycled view drops any highlight it had
			// before.
			convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
		return convertView;
	}
	
	private class ViewHolder{
		ImageView iconSource;
	}
	public void setIndex(int index) {
		this.index = index;
	}
}
