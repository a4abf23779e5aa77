/*
 * Loads bitmaps by URL into ImageViews. A cache hit is shown at once; otherwise a new thread
 * downloads and decodes the image and posts it to the main looper, where it is cached and shown.
 * mViewUrls keeps the newest URL per view, so a slow older download never replaces a newer image.
 * The method returns the bitmap only on a cache hit, and a downloaded image arrives later through
 * the view.
 */
package com.privilia.global;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * 网络图片加载：后台线程下载解码，主线程显示，按URL缓存。
 * 缓存只在主线程读写；调用者用FeatureFunction.freeBitmap回收并清空缓存。
 */
public class ImageLoader {

	private static final String TAG = "ImageLoader";

	/**
	 * Keyed by URL; holds every bitmap this instance has loaded until the caller frees them
	 * through getImageBuffer.
	 */
	private HashMap<String, Bitmap> mImageBuffer = new HashMap<String, Bitmap>();
	// 每个ImageView最后一次请求的URL，旧的请求返回时不覆盖新图
	private WeakHashMap<ImageView, String> mViewUrls = new WeakHashMap<ImageView, String>();
	/**
	 * Created lazily on the main looper; all cache and view updates run through it.
	 */
	private Handler mHandler;

	public ImageLoader() {
	}

	public HashMap<String, Bitmap> getImageBuffer() {
		return mImageBuffer;
	}

	/**
	 * 加载url的图片到imageView，完成后隐藏progressBar（可为null）
	 */
	public Bitmap getBitmap(Context context, final ImageView imageView,
			final ProgressBar progressBar, final String url, int type,
			boolean isRound, boolean isHead, boolean isBig) {
		// Forgetting the view's URL makes any download still running for it skip the view when it
		// finishes.
		if (url == null || url.equals("")) {
			mViewUrls.remove(imageView);
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			return null;
		}

		mViewUrls.put(imageView, url);
		Bitmap bitmap = mImageBuffer.get(url);
		// A recycled bitmap counts as a miss and is downloaded again.
		if (bitmap != null && !bitmap.isRecycled()) {
			imageView.setImageBitmap(bitmap);
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			return bitmap;
		}

		if (mHandler == null) {
			mHandler = new Handler(Looper.getMainLooper());
		}
		// Each miss gets its own thread, so two requests for one URL both download, and the second
		// result gives way to whatever is already cached.
		new Thread() {
			@Override
			public void run() {
				final Bitmap loaded = loadBitmap(url);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Bitmap show = loaded;
						if (loaded != null) {
							// If another download of this URL finished first, that copy is kept,
							// so the cache and the views share one bitmap.
							Bitmap cached = mImageBuffer.get(url);
							if (cached != null && !cached.isRecycled()) {
								show = cached;
							} else {
								mImageBuffer.put(url, loaded);
							}
						}
						// Example: a view asks for A, then for B before A arrives. mViewUrls holds
						// B, so A's callback caches A but leaves the view alone, and B's callback
						// matches and shows B.
						if (url.equals(mViewUrls.get(imageView))) {
							// Cleared once served, so a duplicate download of the same URL does
							// not touch the view again.
							mViewUrls.remove(imageView);
							// After a failed download the view keeps its current image, but the
							// progress bar is still hidden.
							if (show != null) {
								imageView.setImageBitmap(show);
							}
							if (progressBar != null) {
								progressBar.setVisibility(View.GONE);
							}
						}
					}
				});
			}
		}.start();
		return null;
	}

	/**
	 * Returns null on a network failure; BitmapFactory.decodeStream also returns null for data it
	 * cannot decode.
	 */
	private Bitmap loadBitmap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Limits of 15 s for connecting and for each read keep a stalled server from holding
			// the thread indefinitely.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			InputStream is = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "load " + url + " failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
