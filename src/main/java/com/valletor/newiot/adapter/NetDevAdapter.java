/*
 * Binds a list of devices to rows of icon, name and MAC with a delete button, reusing each row's
 * views through a holder kept in the view's tag. A delete press is passed on as a position to the
 * listener that setDeleteDevListener stored; with none set, the press does nothing. Icons load
 * asynchronously through the shared image loader, with placeholder, empty and failure pictures and
 * caching. Each URI fades in only on its first completed load, as remembered in a list shared by
 * all instances until clear().
 */
package com.valletor.newiot.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.valletor.newiot.R;
import com.valletor.newiot.bean.Device;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 云端设备列表适配器。Each row shows the device's icon, name and MAC, and a delete button that
 * hands the row's position to the DeleteDevListener.
 */
public class NetDevAdapter extends BaseAdapter {

	/**
	 * Told which row's delete button was pressed.
	 */
	public interface DeleteDevListener {
		void onDelete(int which);
	}

	private Context context;
	private List<Device> list;
	private DeleteDevListener deleteDevListener;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	public NetDevAdapter(Context context, List<Device> list) {
		this.context = context;
		// Held by reference: the caller edits this list and calls notifyDataSetChanged, and the
		// positions handed to onDelete index into it.
		this.list = list;
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.loading_more)
				.showImageForEmptyUri(R.drawable.loading_default)
				.showImageOnFail(R.drawable.loading_more).cacheInMemory(true)
				.cacheOnDisc(true).build();
	}

	public void setDeleteDevListener(DeleteDevListener deleteDevListener) {
		this.deleteDevListener = deleteDevListener;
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
		// Position as id, so ids are not stable across removals.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_net_dev, null);
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_item_net_dev_icon);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_item_net_dev_name);
			holder.tvMac = (TextView) convertView.findViewById(R.id.tv_item_net_dev_mac);
			holder.btnDelete = (Button) convertView.findViewById(R.id.btn_item_net_dev_delete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Device dev = list.get(position);
		holder.tvName.setText(dev.getName());
		holder.tvMac.setText(dev.getMac());
		// A null path shows the empty-URI image.
		imageLoader.displayImage(dev.getIconNPath(), holder.ivIcon, options, animateFirstListener);
		// A fresh listener is set on every bind, so a recycled row reports its current position,
		// not the one it was first built for. Example: a row first shown at position 0 and reused
		// for position 7 passes 7.
		final int which = position;
		holder.btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read at click time, so a listener set after the rows were drawn still receives
				// presses.
				if (deleteDevListener != null) {
					deleteDevListener.onDelete(which);
				}
			}
		});
		return convertView;
	}

	/**
	 * Forgets which URIs have faded in, so the next completed load of each fades in again.
	 */
	public void clear() {
		AnimateFirstDisplayListener.displayedImages.clear();
	}

	private class ViewHolder {
		ImageView ivIcon;
		TextView tvName;
		TextView tvMac;
		Button btnDelete;
	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * One static list for all NetDevAdapter instances; synchronized so add, contains and clear
		 * do not interleave.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// A null bitmap or an already listed URI skips the 500 ms fade-in.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
