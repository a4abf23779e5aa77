/*
 * Shows one product image from the "imageurl" extra, with the default cover when the extra is
 * empty, and frees the loader's bitmaps when the activity is destroyed.
 */
package com.privilia;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.privilia.global.FeatureFunction;
import com.privilia.global.ImageLoader;

/**
 * 查看商品大图。ProductDetailActivity 传入 "imageurl"（type 为 9 的大图地址，可能为 null）。
 */
public class ImageViewActivity extends Activity {

	private ImageView mImageView;
	private ProgressBar mProgressBar;
	private ImageLoader mImageLoader = new ImageLoader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageview_layout);
		mImageView = (ImageView) findViewById(R.id.imageView);
		mProgressBar = (ProgressBar) findViewById(R.id.imagePb);
		String url = getIntent().getStringExtra("imageurl");
		// 没有大图地址时显示默认封面，加载器会隐藏进度条
		if (url == null || url.equals("")) {
			mImageView.setImageResource(R.drawable.shop_default_cover);
		}
		// Called even with no URL, so the loader hides the progress bar; the loader ignores the
		// type and the three flags.
		mImageLoader.getBitmap(this, mImageView, mProgressBar, url, 0, false, false, false);
	}

	@Override
	protected void onDestroy() {
		// Detaches the bitmap before freeBitmap recycles the cached ones, so the view is not left
		// holding a recycled bitmap.
		mImageView.setImageBitmap(null);
		FeatureFunction.freeBitmap(mImageLoader.getImageBuffer());
		super.onDestroy();
	}
}
