/*
 * Builds a Volley ImageLoader backed by an in-memory LRU bitmap cache; each call creates a new
 * request queue and a new cache, so nothing is shared between loaders.
 */
package com.valletor.newiot.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class VolleyLoader {

    public static ImageLoader getImageLoader(Context context) {
        RequestQueue imageLoaderQueue = Volley.newRequestQueue(context);
        final LruCache<String, Bitmap> imagesCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Size is counted in bytes: a 100×100 ARGB_8888 bitmap has 400-byte rows, so
                // 40,000 bytes, and about 104 of them fit in the 4 MiB limit.
                return value.getRowBytes() * value.getHeight();
            }
        };
        ImageLoader imageLoader = new ImageLoader(imageLoaderQueue, new ImageLoader.ImageCache() {
            public void putBitmap(String url, Bitmap bitmap) {
                imagesCache.put(url, bitmap);
            }

            public Bitmap getBitmap(String url) {
                return imagesCache.get(url);
            }
        });
        return imageLoader;
    }

}
