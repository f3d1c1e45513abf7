/*
 * Binds a list of product entries to rows of image, name and description, reusing each row's views
 * through a holder kept in the view's tag. Images load asynchronously through the shared image
 * loader, with placeholder, empty and failure pictures and memory and disk caching. A listener
 * fades each URI in only the first time its load completes. That URI is remembered in a list
 * shared by every instance of this adapter until clear() empties it.
 */
package com.valletor.newiot.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.valletor.newiot.R;
import com.valletor.newiot.bean.InfoDevice;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 产品列表适配器：图片、名称、简介
 */
public class InfoDeviceAdapter extends BaseAdapter {
	private Context context;
	private List<InfoDevice> list;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	public InfoDeviceAdapter(Context context, List<InfoDevice> list) {
		this.context = context;
		// The caller's list is kept, not copied, so changes to it show after the caller calls
		// notifyDataSetChanged.
		this.list = list;
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.loading_more)
				.showImageForEmptyUri(R.drawable.loading_default)
				.showImageOnFail(R.drawable.loading_more).cacheInMemory(true)
				.cacheOnDisc(true).build();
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
		// The position doubles as the id, so ids are not stable when entries are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Rows are inflated only when there is none to recycle; on later binds the holder
			// spares the three view lookups.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_info_device, null);
			holder.ivImg = (ImageView) convertView.findViewById(R.id.iv_item_info_device_img);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_item_info_device_name);
			holder.tvDesc = (TextView) convertView.findViewById(R.id.tv_item_info_device_desc);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		InfoDevice dev = list.get(position);
		holder.tvName.setText(dev.getName());
		holder.tvDesc.setText(dev.getDescription());
		// A null path shows the empty-URI image.
		imageLoader.displayImage(dev.getImgPath(), holder.ivImg, options, animateFirstListener);
		return convertView;
	}

	/**
	 * Forgets which URIs have faded in, so the next completed load of each fades in again.
	 */
	public void clear() {
		AnimateFirstDisplayListener.displayedImages.clear();
	}

	private class ViewHolder {
		ImageView ivImg;
		TextView tvName;
		TextView tvDesc;
	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static, so the record outlives any one adapter and is shared by all of them;
		 * synchronized so add, contains and clear do not interleave.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Only loads that produced a bitmap count; a URI already in the list appears at
				// once without the 500 ms fade.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
