/*
 * Shows a row of tab indicators and a content frame, with one embedded activity's window visible
 * at a time. Callers call setup, build each TabSpec with setIndicator and setContent, and then
 * call addTab; the first tab added is shown at once. Switching tabs hides the previous window,
 * marks only the new indicator as selected, and asks the LocalActivityManager for the new tab's
 * window, which is added to the frame the first time it appears.
 */
package com.privilia.tab;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privilia.R;
import com.privilia.global.PriviLiaCommon;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签页容器：上面是内容区@id/tabcontent，下面是标签栏@id/tabs。
 * 每个标签的内容是一个Activity，切换时由LocalActivityManager暂停上一个、恢复新的。
 */
public class TabHost extends LinearLayout {

	private LinearLayout mTabWidget;
	private FrameLayout mTabContent;
	/**
	 * List order is tab index order, and the index captured by each indicator's click listener
	 * points into this list.
	 */
	private List<TabSpec> mTabSpecs = new ArrayList<TabSpec>(2);
	/**
	 * -1 means no tab is shown; addTab checks for it to select the first tab, and clearAllTabs
	 * resets to it.
	 */
	private int mCurrentTab = -1;
	private View mCurrentView = null;
	private LocalActivityManager mLocalActivityManager = null;

	public TabHost(Context context) {
		super(context);
	}

	public TabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 找到标签栏和内容区，TabActivity在设置布局后调用
	 */
	public void setup(LocalActivityManager activityGroup) {
		mTabWidget = (LinearLayout) findViewById(R.id.tabs);
		mTabContent = (FrameLayout) findViewById(R.id.tabcontent);
		mLocalActivityManager = activityGroup;
	}

	public TabSpec newTabSpec(String tag) {
		return new TabSpec(tag);
	}

	/**
	 * setup must already have run, and the spec must already have an indicator and an intent,
	 * because the first addTab starts that tab's activity straight away.
	 */
	public void addTab(TabSpec tabSpec) {
		final int index = mTabSpecs.size();
		View indicator = tabSpec.mIndicatorView;
		// A width of 0 with weight 1 gives every indicator an equal share of the bar's width.
		mTabWidget.addView(indicator, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		// 点击标签切换
		indicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentTab(index);
			}
		});
		mTabSpecs.add(tabSpec);

		// 第一个标签默认选中
		if (mCurrentTab == -1) {
			setCurrentTab(0);
		}
	}

	public void clearAllTabs() {
		mTabWidget.removeAllViews();
		mTabContent.removeAllViews();
		mTabSpecs.clear();
		mCurrentTab = -1;
		mCurrentView = null;
		requestLayout();
		invalidate();
	}

	public void setCurrentTabByTag(String tag) {
		for (int i = 0; i < mTabSpecs.size(); i++) {
			// The first spec with a matching tag wins; an unknown tag leaves the current tab
			// unchanged.
			if (mTabSpecs.get(i).mTag.equals(tag)) {
				setCurrentTab(i);
				break;
			}
		}
	}

	public void setCurrentTab(int index) {
		// Out-of-range indices and the tab already shown are ignored, so repeated taps on the
		// current indicator do nothing.
		if (index < 0 || index >= mTabSpecs.size()) {
			return;
		}
		if (index == mCurrentTab) {
			return;
		}

		// 隐藏当前页
		if (mCurrentView != null) {
			mCurrentView.setVisibility(View.GONE);
		}

		mCurrentTab = index;
		for (int i = 0; i < mTabSpecs.size(); i++) {
			mTabSpecs.get(i).mIndicatorView.setSelected(i == index);
		}

		// 启动或恢复该页的Activity，上一个页面随之暂停
		mCurrentView = mTabSpecs.get(index).getContentView();
		// A window shown before is already in the frame and was only set to GONE, so
		// getContentView makes it visible again instead of adding it a second time.
		if (mCurrentView.getParent() == null) {
			mTabContent.addView(mCurrentView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		mCurrentView.requestFocus();
	}

	public class TabSpec {

		/**
		 * The tag is also the id passed to LocalActivityManager, so each tag maps to one embedded
		 * activity.
		 */
		private String mTag;
		private View mIndicatorView;
		private Intent mIntent;
		/**
		 * Holds the decor view returned last time, so the code can tell when the activity's window
		 * has been replaced.
		 */
		private View mLaunchedView;

		private TabSpec(String tag) {
			mTag = tag;
		}

		public TabSpec setIndicator(CharSequence label, Drawable icon) {
			mIndicatorView = createIndicator(label, icon);
			return this;
		}

		/**
		 * 带数量提示的标签（购物车），提示框保存在PriviLiaCommon.mCountText
		 */
		public TabSpec setIndicator(CharSequence label, Drawable icon, int mode) {
			mIndicatorView = createIndicator(label, icon);
			TextView count = (TextView) mIndicatorView.findViewById(R.id.count);
			PriviLiaCommon.mCountText = count;
			if (PriviLiaCommon.mCartCount != 0) {
				count.setText(String.valueOf(PriviLiaCommon.mCartCount));
				count.setVisibility(View.VISIBLE);
			}
			return this;
		}

		public TabSpec setContent(Intent intent) {
			mIntent = intent;
			return this;
		}

		private View createIndicator(CharSequence label, Drawable icon) {
			// mTabWidget is passed as the parent only to get layout params, and the view is not
			// attached; addTab attaches it later, so setup must run before this.
			View indicator = LayoutInflater.from(getContext()).inflate(R.layout.tab_indicator,
					mTabWidget, false);
			((ImageView) indicator.findViewById(R.id.icon)).setImageDrawable(icon);
			((TextView) indicator.findViewById(R.id.title)).setText(label);
			indicator.findViewById(R.id.count).setVisibility(View.GONE);
			return indicator;
		}

		private View getContentView() {
			// Starting the same id again hands back the running activity's window, so switching
			// back to a tab resumes its activity rather than creating a new one.
			Window w = mLocalActivityManager.startActivity(mTag, mIntent);
			View wd = w != null ? w.getDecorView() : null;
			// Activity重建后换成新的窗口
			if (mLaunchedView != wd && mLaunchedView != null) {
				if (mLaunchedView.getParent() != null) {
					mTabContent.removeView(mLaunchedView);
				}
			}
			mLaunchedView = wd;
			if (mLaunchedView != null) {
				mLaunchedView.setVisibility(View.VISIBLE);
				// Being focusable in touch mode, together with FOCUS_AFTER_DESCENDANTS, lets
				// requestFocus in setCurrentTab go to a child view first and fall back to the
				// decor view.
				mLaunchedView.setFocusableInTouchMode(true);
				((ViewGroup) mLaunchedView).setDescendantFocusability(
						ViewGroup.FOCUS_AFTER_DESCENDANTS);
			}
			return mLaunchedView;
		}
	}
}
