/*
 * Pages through a fixed list of prebuilt Views, attaching each one to the pager on demand.
 */
package com.privilia.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 显示一组已经建好的View（广告图、货架页、商品图片）
 */
public class ViewPagerAdapter extends PriviLiaPagerAdapter {

	private List<View> mViewList;

	public ViewPagerAdapter(List<View> viewList) {
		mViewList = viewList;
	}

	@Override
	public int getCount() {
		return mViewList.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViewList.get(position);
		// A View can have only one parent, so this relies on destroyItem having removed it before
		// the pager asks for the page again.
		container.addView(view);
		return view;
	}
}
