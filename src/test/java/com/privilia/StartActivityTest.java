/*
 * Checks the host StartActivity under Robolectric: its five tabs, home content loaded from the
 * server, tab switching, a sub-page's bottom bar returning to a tab through onNewIntent, the
 * upgrade dialog, the network receiver and the timeout toast. Loaded content is awaited with
 * waitFor, and started activities are read back from shadows, since Robolectric only records them.
 * The upgrade and timeout tests change the server version or the proxy port and restore them in
 * finally, so later tests see the usual settings.
 */
package com.privilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.privilia.global.PriviLiaCommon;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest extends AppTestCase {

	@Test
	public void startShowsHomeTabAndSwitchesTabs() throws Exception {
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
		final StartActivity host = controller.get();
		ViewGroup tabs = (ViewGroup) host.findViewById(R.id.tabs);
		// Indexes 1, 3 and 4 used below pick search, cart and more from this order.
		assertEquals(5, tabs.getChildCount());
		assertEquals("[首页, 搜索, 分类, 购物车, 更多]", texts(tabs).toString());

		// 首页: 书架上的商品、横幅与图片来自服务器
		final View screen = host.getWindow().getDecorView();
		// Titles come from the server, so the test waits for them instead of asserting right after
		// setup.
		waitFor(() -> texts(screen).contains("长河落日") && texts(screen).contains("Java编程入门"));
		List<String> shown = texts(screen);
		assertTrue(shown.toString(), shown.contains("¥32.5"));
		// Tab views appear in the host's decor view, but the promotion start below is recorded on
		// this child activity's shadow.
		final Activity home = host.getLocalActivityManager().getCurrentActivity();
		assertTrue(home instanceof MainTab);
		waitFor(() -> home.findViewById(R.id.imagepager) != null);
		ViewPager banners = (ViewPager) home.findViewById(R.id.imagepager);
		assertEquals(5, banners.getAdapter().getCount());
		final ImageView cover = (ImageView) home.findViewById(R.id.one_product_image);
		// The cover arrives after the text, so the wait ends only once the view holds a bitmap
		// drawable.
		waitFor(() -> cover.getDrawable() instanceof BitmapDrawable);

		// 促销按钮打开第一个促销项: 分类 11 的商品列表
		home.findViewById(R.id.promotion_btn).performClick();
		// The list may start only after background work, so the test waits until an intent has
		// been recorded.
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent promotion = shadowOf(home).getNextStartedActivity();
		assertEquals(ProductListActivity.class.getName(), promotion.getComponent().getClassName());
		assertEquals(11L, promotion.getLongExtra("categoryid", 0));

		// 点击标签显示对应页面
		tabs.getChildAt(1).performClick();
		waitFor(() -> host.getLocalActivityManager().getCurrentActivity() instanceof SearchTab);
		waitFor(() -> texts(screen).contains("绘本"));
		// 购物车: 未登录时打开登录页
		tabs.getChildAt(3).performClick();
		// This start is read from the host's shadow, unlike the promotion list, which was read
		// from the home tab's.
		waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		tabs.getChildAt(4).performClick();
		waitFor(() -> host.getLocalActivityManager().getCurrentActivity() instanceof MoreTab);
		// With no user signed in, the More tab offers the login entry.
		assertTrue(texts(screen).toString(), texts(screen).contains("我的订单") && texts(screen).contains(host.getString(R.string.login)));

		// 子页面底部栏回到选中的标签
		Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// AboutActivity is built alone. Its category button sends an intent whose action names the
		// tab, then the page finishes.
		about.findViewById(R.id.categorybtn).performClick();
		Intent intent = shadowOf(about).getNextStartedActivity();
		assertEquals(StartActivity.CATEGORY_TAB, intent.getAction());
		assertTrue(about.isFinishing());
		// Delivers that intent to the running host as onNewIntent, which switches the host to the
		// category tab.
		controller.newIntent(intent);
		waitFor(() -> host.getLocalActivityManager().getCurrentActivity() instanceof CategoryTab);
		waitFor(() -> texts(screen).contains("科技"));
		assertNotNull(host.getLocalActivityManager().getCurrentActivity().findViewById(R.id.category_list));
	}

	@Test
	public void upgradeCheckOffersNewerVersion() throws Exception {
		// 服务器没有更新的版本: 不显示对话框
		sServer.setLatestVersion("1.0");
		// Reporting 1.0 as latest means nothing newer exists; finally restores 2.0, which the
		// second half and later tests rely on.
		try {
			StartActivity host = Robolectric.buildActivity(StartActivity.class).setup().get();
			final View screen = host.getWindow().getDecorView();
			waitFor(() -> texts(screen).contains("长河落日"));
			// A missing dialog can't be waited for, so the background check gets a second to
			// finish before the test asserts that none is shown.
			Thread.sleep(1000);
			waitFor(() -> true);
			assertEquals(null, upgradeDialog());
		} finally {
			sServer.setLatestVersion("2.0");
		}

		// 有新版本: 选择升级把下载地址交给系统，并退出
		final StartActivity host = Robolectric.buildActivity(StartActivity.class).setup().get();
		// With 2.0 on the server a newer version exists, so the dialog is awaited.
		waitFor(() -> upgradeDialog() != null);
		AlertDialog dialog = upgradeDialog();
		assertEquals("[升级, 以后再说]", texts(dialog.getListView()).toString());
		shadowOf(dialog).clickOnItem(0);
		assertTrue(host.isFinishing());
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// The URL names the 2.0 package, the version the server reports.
		assertEquals("http://www.bookstore.example/download/privilia-2.0.apk", download.getDataString());
	}

	/**
	 * Scans every dialog Robolectric has recorded and returns the first showing AlertDialog titled
	 * 软件升级, or null; other and dismissed dialogs are skipped.
	 */
	private static AlertDialog upgradeDialog() {
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& "软件升级".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	@Test
	public void networkChangeToastsAndSetsState() throws Exception {
		StartActivity host = Robolectric.buildActivity(StartActivity.class).setup().get();
		ConnectivityManager connectivity = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so that the connected state can be restored and its type name checked in the second
		// toast.
		android.net.NetworkInfo connected = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// The broadcast reaches the app's connectivity receiver; with no active network it must
		// toast the error and clear the shared state.
		host.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> true);
		assertEquals(host.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertTrue(!PriviLiaCommon.getNetWorkState());

		shadowOf(connectivity).setActiveNetworkInfo(connected);
		host.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> true);
		// Reconnecting toasts message_net_connect followed by the restored network's type name.
		assertEquals(host.getString(R.string.message_net_connect) + connected.getTypeName(), ShadowToast.getTextOfLatestToast());
		assertTrue(PriviLiaCommon.getNetWorkState());
	}

	@Test
	public void unreachableServerShowsTimeout() throws Exception {
		// Port 0 lets the system pick a free port; closing it at once leaves a port on which
		// nothing listens.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		// HTTP goes through this proxy port, so every request fails to connect; finally points it
		// back at the test server for later tests.
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		closed.close();
		try {
			final StartActivity host = Robolectric.buildActivity(StartActivity.class).setup().get();
			waitFor(() -> host.getString(R.string.timeout).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setProperty("http.proxyPort", String.valueOf(sServer.getPort()));
		}
	}
}
