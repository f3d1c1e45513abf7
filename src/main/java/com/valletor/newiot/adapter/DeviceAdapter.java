/*
 * Shows a list of devices and keeps it grouped by connection state. On each refresh,
 * notifyDataSetChanged reorders the caller's list in place. getView then binds each device's name,
 * MAC, icon, state badges and delete marker, and updateSingle repaints only the state parts of a
 * row that is already bound. Icons load through the Universal Image Loader singleton, and an icon
 * fades in only the first time any instance of this adapter shows that URI. Rows with an http icon
 * use their own layout.
 */
package com.valletor.newiot.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.valletor.newiot.IotApplication;
import com.valletor.newiot.R;
import com.valletor.newiot.bean.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DeviceAdapter extends BaseAdapter {
	private Context context;
	private List<Device> list;
	private ImageLoader imageLoader;
	/**
	 * Cached in memory and on disc, so clearImageCatch must remove both copies before a changed
	 * icon file shows.
	 */
	private DisplayImageOptions options;
	/**
	 * Base directory that IotApplication.deyTypeIconPath resolves local icon names against.
	 */
	private String filesPath;

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private View.OnClickListener clickListMenu;

	/**
	 * Only ever cleared here, by clearAnim.
	 */
	private Map<String, String> animMap = new HashMap<String, String>();

	public DeviceAdapter(Context context, List<Device> list,
			View.OnClickListener clickListMenu) {
		this.context = context;
		this.list = list;
		this.clickListMenu = clickListMenu;

		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading_more)
				.showImageForEmptyUri(R.drawable.loading_default)
				.showImageOnFail(R.drawable.loading_more).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true).build();

		filesPath = context.getFilesDir().getAbsolutePath();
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
	public int getViewTypeCount() {
		// Two layouts, item_device and item_device_2, so recycling never hands a row one layout's
		// view for the other.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		Device dev = list.get(position);
		String path = dev.getIconNPath();
		// A null path counts as type 0, the same as a local file name.
		if (path != null && path.startsWith("http")) {
			return 1;
		}
		return 0;
	}

	@Override
	public void notifyDataSetChanged() {
		// One bucket per state 0 to 4. A device with any other state, such as 5 or -1, lands in no
		// bucket and is removed from the list by the clear below.
		List<Device> temp0 = new ArrayList<Device>();
		List<Device> temp1 = new ArrayList<Device>();
		List<Device> temp2 = new ArrayList<Device>();
		List<Device> temp3 = new ArrayList<Device>();
		List<Device> temp4 = new ArrayList<Device>();

		int count = list.size();
		for (int i = 0; i < count; i++) {
			Device device = list.get(i);
			if (device.getState() == 0) {
				temp0.add(device);
			} else if (device.getState() == 1) {
				temp1.add(device);
			} else if (device.getState() == 2) {
				temp2.add(device);
			} else if (device.getState() == 3) {
				temp3.add(device);
			} else if (device.getState() == 4) {
				temp4.add(device);
			}
		}
		temp0=orderList(temp0);
		temp1=orderList(temp1);
		temp2=orderList(temp2);
		temp3=orderList(temp3);
		temp4=orderList(temp4);
		
		// The caller's list object is refilled rather than replaced, so anyone holding it sees the
		// new order. For devices in states 0, 1, 3, 1, the result is both state-1 devices first,
		// then the state-0 device, then the state-3 device.
		list.clear();
		list.addAll(temp1);
		list.addAll(temp0);
		list.addAll(temp2);
		list.addAll(temp3);
		list.addAll(temp4);

		super.notifyDataSetChanged();
	}
	/**
	 * 对集合排序
	 * 
	 * @param list
	 * @return
	 */
	private List<Device> orderList(List<Device> list) {

		// Compares states as decimal strings. Collections.sort is stable, so devices whose strings
		// are equal keep their order from the input list.
		Collections.sort(list, new Comparator<Device>() {
			@Override
			public int compare(Device item1, Device item2) {
				return (new StringBuilder(String.valueOf(item1.getState())))
						.toString().compareTo(
								(new StringBuilder(String.valueOf(item2
										.getState()))).toString());
			}
		});
		return list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The view type chosen here must match the layout of any convertView, which
		// getItemViewType guarantees.
		int type = getItemViewType(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater lf = LayoutInflater.from(context);
			if (type == 1) {
				convertView = lf.inflate(R.layout.item_device, null);
			} else {
				convertView = lf.inflate(R.layout.item_device_2, null);
			}

			holder.devIcon = (ImageView) convertView
					.findViewById(R.id.iv_item_dev_icon);
			holder.tvDevName = (TextView) convertView
					.findViewById(R.id.tv_item_dev_name);
			holder.tvDevMac = (TextView) convertView
					.findViewById(R.id.tv_item_dev_mac);
			holder.devStateIcon = (ImageView) convertView
					.findViewById(R.id.iv_item_dev_state);
			holder.tvState = (TextView) convertView
					.findViewById(R.id.tv_item_dev_state);
			holder.tvDel = (TextView) convertView
					.findViewById(R.id.tv_deleter);
			holder.listMenu = (RelativeLayout) convertView
					.findViewById(R.id.drag_handle);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Device dev = list.get(position);
		holder.tvDevName.setText(dev.getName());
		holder.tvDevMac.setText(dev.getMac());
		// With no icon path, the device type plus ".jpg" is resolved under filesPath. A device of
		// type 7 gets the file name "7.jpg".
		if (dev.getIconNPath() == null) {
			String iconPaht = IotApplication.deyTypeIconPath(dev.getType()
					+ ".jpg", filesPath);
			imageLoader.displayImage(iconPaht, holder.devIcon, options,
					animateFirstListener);
		} else if (dev.getIconNPath().startsWith("http")) {
			imageLoader.displayImage(dev.getIconNPath(), holder.devIcon,
					options, animateFirstListener);
		} else {
			// A path that is not http is treated as a file name under filesPath. clearImageCatch
			// resolves it the same way, so the cache keys match.
			String iconPaht = IotApplication.deyTypeIconPath(
					dev.getIconNPath(), filesPath);
			imageLoader.displayImage(iconPaht, holder.devIcon, options,
					animateFirstListener);
		}

		int state = dev.getState();
		// The local flag picks the wifi icon set and otherwise the net set. Only state 1 counts as
		// online.
		if (dev.isLocal()) {
			if (state == 1) {
				holder.devStateIcon.setImageResource(R.drawable.wifi_online);
			} else {
				holder.devStateIcon.setImageResource(R.drawable.wifi_offline);
			}
		} else {
			if (state == 1) {
				holder.devStateIcon.setImageResource(R.drawable.net_online);
			} else {
				holder.devStateIcon.setImageResource(R.drawable.net_offline);
			}
		}

		// States 3 and above show no permission, so a recycled row never keeps what the previous
		// row showed.
		if (state == 0) {
			holder.tvState.setText(R.string.state_Offline);
			holder.tvState
					.setBackgroundResource(R.drawable.ic_device_state_off_line);
		} else if (state == 1) {
			holder.tvState.setText(R.string.state_online);
			holder.tvState
					.setBackgroundResource(R.drawable.ic_device_state_on_line);
		} else if (state == 2) {
			holder.tvState.setText(R.string.state_pasd_err);
			holder.tvState
					.setBackgroundResource(R.drawable.ic_device_state_off_line);
		} else {
			holder.tvState.setText(R.string.no_right);
			holder.tvState
					.setBackgroundResource(R.drawable.ic_device_state_off_line);
		}

		holder.listMenu.setOnClickListener(clickListMenu);
		// The tag is the row position, so the one shared clickListMenu can tell which row was
		// tapped.
		holder.listMenu.setTag(position);

		// Both branches set visibility, because a recycled row may still carry the previous
		// device's delete marker.
		if (dev.isDelete()) {
			holder.tvDel.setVisibility(View.VISIBLE);
		} else {
			holder.tvDel.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Refreshes only the state icon, state text and state background of a row that is already
	 * bound.
	 */
	public void updateSingle(ViewHolder holder, Device dev) {
		// Takes the holder of a row already inflated by getView, so all of its views are present.
		int state = dev.getState();
		if (dev.isLocal()) {
			if (state == 1) {
				holder.devStateIcon.setImageResource(R.drawable.wifi_online);
			} else {
				holder.devStateIcon.setImageResource(R.drawable.wifi_offline);
			}
		} else {
			if (state == 1) {
				holder.devStateIcon.setImageResource(R.drawable.net_online);
			} else {
				holder.devStateIcon.setImageResource(R.drawable.net_offline);
			}
		}

		if (state == 0) {
			holder.tvState.setText(R.string.state_Offline);
		} else if (state == 1) {
			holder.tvState.setText(R.string.state_online);
		} else if (state == 2) {
			holder.tvState.setText(R.string.state_pasd_err);
		} else if (state == 3) {
			holder.tvState.setText(R.string.no_right);
		}
		// Only state 1 gets the on-line background, and every other state gets the off-line one.
		holder.tvState.setBackgroundResource(state == 1 ? R.drawable.ic_device_state_on_line
				: R.drawable.ic_device_state_off_line);
	}

	public void clearAnim() {
		animMap.clear();
	}

	public void clear() {
		// The list is static, so clearing it makes images fade in again in every instance of this
		// adapter.
		AnimateFirstDisplayListener.displayedImages.clear();
	}

	public void clearImageCatch(String path) {
		// Evicting from both caches makes the next displayImage for this path reload the file
		// instead of showing the old bitmap.
		String iconPaht = IotApplication.deyTypeIconPath(path, filesPath);
		MemoryCacheUtil.removeFromCache(iconPaht,
				ImageLoader.getInstance().getMemoryCache());
		DiscCacheUtil.removeFromCache(iconPaht, ImageLoader.getInstance()
				.getDiscCache());
	}

	public class ViewHolder {
		ImageView devIcon;
		TextView tvDevName;
		TextView tvDevMac;
		ImageView devStateIcon;
		TextView tvState;
		/**
		 * Public, so code outside this class can reach the delete marker through the holder passed
		 * to updateSingle.
		 */
		public TextView tvDel;

		Animation animation;
		RelativeLayout listMenu;
	}

	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static and synchronized: image loading callbacks from every adapter instance share it,
		 * and it grows by one entry per distinct URI.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// A failed load gives a null bitmap and is not recorded, so the next successful
				// load still fades in.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
