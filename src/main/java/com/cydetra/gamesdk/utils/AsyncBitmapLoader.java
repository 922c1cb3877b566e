/*
 * Image loader keyed by URL, with a soft-reference cache so the system may free cached bitmaps
 * under memory pressure. loadBitmap returns a cached bitmap at once. Otherwise it starts a thread
 * to fetch the image and returns null, then caches the bitmap and calls the callback on the main
 * thread.
 */
package com.cydetra.gamesdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.cydetra.gamesdk.net.CustomerHttpClient;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 异步加载网络图片，带内存缓存
 */
public class AsyncBitmapLoader {

	private Context mContext;
	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	private Handler handler = new Handler(Looper.getMainLooper());

	public AsyncBitmapLoader(Context context) {
		this.mContext = context;
	}

	/**
	 * 返回缓存中的图片；没有时在后台加载，加载完在主线程回调，并返回null
	 */
	public Bitmap loadBitmap(final String imageUrl, final ImageCallback imageCallback) {
		SoftReference<Bitmap> reference = imageCache.get(imageUrl);
		// A cleared soft reference counts as a miss and starts a new download.
		if (reference != null && reference.get() != null) {
			return reference.get();
		}
		new Thread() {
			public void run() {
				final Bitmap bitmap = CustomerHttpClient.getBitmapFromUrl(mContext, imageUrl);
				// When the download fails, the callback is never called.
				if (bitmap == null) {
					return;
				}
				handler.post(new Runnable() {
					public void run() {
						// The map is written only on the main thread.
						imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
						imageCallback.imageLoaded(bitmap, imageUrl);
					}
				});
			}
		}.start();
		return null;
	}

	public void cleanAll() {
		imageCache.clear();
	}

	public interface ImageCallback {
		void imageLoaded(Bitmap imageBitmap, String imageUrl);
	}
}
