/*
 * Hosts a TabHost whose tabs run embedded activities. Each time content is set, it looks up the
 * host and wires it to this group's LocalActivityManager.
 */
package com.privilia.tab;

import android.app.ActivityGroup;

import com.privilia.R;

/**
 * 底部标签页的宿主。Tab的内容是完整的Activity，由ActivityGroup的LocalActivityManager
 * 嵌入，所以子页面的startActivityForResult结果也能经dispatchActivityResult回到子页面。
 * 子类不调用setContentView时，第一次getTabHost()使用自带的布局R.layout.tabactivity。
 */
public class TabActivity extends ActivityGroup {

	private TabHost mTabHost;

	public TabActivity() {
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// onContentChanged runs after every setContentView. If a layout has no R.id.tabhost,
		// mTabHost stays null, and the next getTabHost call replaces the content with the default
		// layout.
		mTabHost = (TabHost) findViewById(R.id.tabhost);
		if (mTabHost != null) {
			mTabHost.setup(getLocalActivityManager());
		}
	}

	/**
	 * 没有设置过布局时，使用默认布局
	 */
	private void ensureTabHost() {
		if (mTabHost == null) {
			this.setContentView(R.layout.tabactivity);
		}
	}

	public TabHost getTabHost() {
		ensureTabHost();
		return mTabHost;
	}
}
