/*
 * Binds a list of news items to rows of picture, title and date, reusing each row's views through
 * a holder kept in the view's tag. Pictures load asynchronously through the shared image loader,
 * with placeholder, empty and failure pictures and memory and disk caching. Each URI fades in only
 * on its first completed load, remembered in a static list shared by every NewsAdapter until
 * clear() empties it.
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
import com.valletor.newiot.bean.News;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 新闻列表适配器：配图、标题、日期
 */
public class NewsAdapter extends BaseAdapter {
	private Context context;
	private List<News> list;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	public NewsAdapter(Context context, List<News> list) {
		this.context = context;
		// Kept by reference, so the caller's later edits show once it calls notifyDataSetChanged.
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
		// Position serves as the id; it shifts when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated only when there is no view to recycle; later binds reuse the holder from
			// the tag instead of searching the view tree.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_news, null);
			holder.ivImg = (ImageView) convertView.findViewById(R.id.iv_item_news_img);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_item_news_title);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tv_item_news_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		News news = list.get(position);
		holder.tvTitle.setText(news.getTitle());
		holder.tvDate.setText(news.getDate());
		// A null path shows the empty-URI image.
		imageLoader.displayImage(news.getImgPath(), holder.ivImg, options, animateFirstListener);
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
		TextView tvTitle;
		TextView tvDate;
	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Separate from the other adapters' lists, so clearing here affects only news pictures,
		 * but across all NewsAdapter instances.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// A URI seen before is shown at once; a new one fades in over 500 ms and is
				// recorded.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
