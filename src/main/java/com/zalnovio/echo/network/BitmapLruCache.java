/*
 * In-memory LRU of bitmaps keyed by URL, with capacity and entry sizes both counted in kilobytes.
 */
package com.zalnovio.echo.network;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	public static int getDefaultLruCacheSize() {
		// Example: a 256 MB heap limit gives 262,144 KB, so the default is 32,768 KB.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		return maxMemory / 8;
	}

	public BitmapLruCache() {
		this(getDefaultLruCacheSize());
	}

	public BitmapLruCache(int sizeInKiloBytes) {
		super(sizeInKiloBytes);
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		// Integer division: 400 row bytes × 100 rows = 40,000 bytes counts as 39 KB.
		return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
