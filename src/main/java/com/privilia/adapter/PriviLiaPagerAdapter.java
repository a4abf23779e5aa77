/*
 * Base PagerAdapter for pages that are plain Views: the View itself is the key object, so
 * isViewFromObject and destroyItem work on the very object that instantiateItem returned.
 */
package com.privilia.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * 页面就是View本身的PagerAdapter
 */
public abstract class PriviLiaPagerAdapter extends PagerAdapter {

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only detaches the view; the subclass keeps its own reference for the next
		// instantiateItem.
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
