/*
 * Robolectric tests for the book detail screen and the screens reached from it: the image viewer,
 * related books, author picker, features and intro pages, comments, favourites, cart, viewing
 * history, shop page and subject banner. Each step clicks a view, takes the intent the click
 * recorded on the current activity's shadow, and builds the next activity from that intent, so
 * screens are created in the order a user would reach them. Content comes from the server, so
 * every check on loaded text waits with waitFor. Helpers such as waitFor, texts, type, showTab and
 * retryAfterLogin come from AppTestCase.
 */
package com.privilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.privilia.global.PriviLiaCommon;
import com.privilia.widget.MyPullToRefreshListView;

@RunWith(RobolectricTestRunner.class)
public class ProductTest extends AppTestCase {

	@Test
	public void shelfBookOpensDetailWithImagesRelatedBooksAndAuthors() throws Exception {
		// The tab host embeds its tabs through its LocalActivityManager, and the current embedded
		// activity is the home tab that the clicks act on.
		StartActivity host = Robolectric.buildActivity(StartActivity.class).setup().get();
		final Activity home = host.getLocalActivityManager().getCurrentActivity();
		// The click waits until the shelf entry is visible.
		waitFor(() -> home.findViewById(R.id.onelayout).getVisibility() == View.VISIBLE);
		home.findViewById(R.id.onelayout).performClick();
		// follow takes the intent the home tab just started, so the detail screen gets whatever
		// product extra the shelf entry put in it.
		final ProductDetailActivity detail = follow(home, ProductDetailActivity.class);
		final View screen = detail.getWindow().getDecorView();
		waitFor(() -> texts(screen).contains("长河落日"));
		List<String> shown = texts(screen);
		// Texts must match whole, including the two trailing spaces after the list price. The
		// discount fits the prices: 32.5 / 45.0 = 0.722, shown as 7.2折.
		for (String text : new String[] { "¥45.0  ", "¥32.5(7.2折)", "120", "商品评论(21): ", "林远 林晓舟", "文华出版社", "畅读书城自营", "文学", "小说" }) {
			assertTrue(text + " in " + shown, shown.contains(text));
		}

		// 图片翻页: 封面与背面两页，点击打开大图
		ViewPager pager = (ViewPager) detail.findViewById(R.id.imagepager);
		// Two pages, one per image, as the comment above says.
		assertEquals(2, pager.getAdapter().getCount());
		detail.findViewById(R.id.detail_image).performClick();
		// The image viewer gets the large image's address in its "imageurl" extra.
		assertEquals("http://www.bookstore.example/images/book1001big.png",
				follow(detail, ImageViewActivity.class).getIntent().getStringExtra("imageurl"));

		// 同类图书
		final GridView related = (GridView) detail.findViewById(R.id.refer_grid);
		// The adapter is null until the related books arrive, so it is checked before getCount.
		waitFor(() -> related.getAdapter() != null && related.getAdapter().getCount() == 4);
		assertTrue(texts(related).toString(), texts(related).contains("雾中城"));
		// A null view is enough, because the grid's listener is called with position 0, the first
		// related book.
		related.performItemClick(null, 0, 0);
		// getNextStartedActivity removes the intent it returns, so a later follow on this screen
		// sees only intents started after it.
		assertEquals(1002L, shadowOf(detail).getNextStartedActivity().getLongExtra("productid", 0));

		// 多位作者: 选择一位作者搜索
		detail.findViewById(R.id.authorlayout).performClick();
		// Several authors open a picker screen instead of searching at once.
		AuthorActivity authors = follow(detail, AuthorActivity.class);
		ListView list = (ListView) authors.findViewById(R.id.author_list);
		assertEquals("[林远, 林晓舟]", texts(list).toString());
		// Position 1 is the second author, and that name becomes the search keyword.
		list.performItemClick(null, 1, 1);
		assertEquals("林晓舟", follow(authors, SearchResultActivity.class).getIntent().getStringExtra("keyword"));
	}

	@Test
	public void featuresShowAttributesAndOpenOneSectionInFull() throws Exception {
		// detail builds the page from a product id and waits until its name is filled, without
		// going through the home tab.
		ProductDetailActivity detail = detail(1001);
		detail.findViewById(R.id.productinfolayout).performClick();
		ProductFeatureActivity features = follow(detail, ProductFeatureActivity.class);
		final View screen = features.getWindow().getDecorView();
		// The bulk check starts only when a section heading and an attribute line are both on
		// screen.
		waitFor(() -> texts(screen).contains("精彩书摘") && texts(screen).contains("装帧 : 平装"));
		List<String> shown = texts(screen);
		// Attribute lines have the form "name : value", with a space on both sides of the colon,
		// and several authors are joined by one space.
		for (String text : new String[] { "作者 : 林远 林晓舟", "出版社 : 文华出版社", "语种 : 中文", "开本 : 16开", "页数 : 420", "版次 : 1",
				"内容简介", "一部跨越三代人的家族长篇小说。" }) {
			assertTrue(text + " in " + shown, shown.contains(text));
		}

		// 点击一节打开全文
		ViewGroup sections = (ViewGroup) features.findViewById(R.id.speciallayout);
		// Child 2 of the section layout is the third section, the one with heading 精彩书摘, as the
		// intro check below confirms.
		sections.getChildAt(2).findViewById(R.id.subheading).performClick();
		ProductIntroActivity intro = follow(features, ProductIntroActivity.class);
		assertTrue(texts(intro.getWindow().getDecorView()).contains("精彩书摘"));
		// The intro page loads the section text into its WebView with loadDataWithBaseURL, and the
		// shadow keeps the data of the last such call.
		assertEquals("河水从远山流来，绕过祖屋门前的石桥，带走了祖父的木船，也带走了父亲的少年。",
				shadowOf((WebView) intro.findViewById(R.id.content_webview)).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void commentsLoadMoreAndPullToRefresh() throws Exception {
		ProductDetailActivity detail = detail(1001);
		detail.findViewById(R.id.commentlayout).performClick();
		ProductCommentActivity comments = follow(detail, ProductCommentActivity.class);
		final ListView list = list(comments);
		// 每页 20 条，最新的在前，还有下一页
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 21);
		assertEquals(1, list.getFooterViewsCount());
		// The newest comment is first, so with 21 comments in all, 书友21 is on the first page.
		assertTrue(texts(list).toString(), texts(list).contains("书友21"));
		// The footer view is fetched so that the click passes the real row at position 20, the one
		// that loads the next page.
		View footer = list.getAdapter().getView(20, null, list);
		list.performItemClick(footer, 20, 20);
		// After the second page: 20 + 1 = 21 comments and no footer, since nothing is left to
		// load.
		waitFor(() -> list.getFooterViewsCount() == 0 && list.getAdapter().getCount() == 21);

		// 连不上服务器时刷新失败，之后还能再刷新
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		closed.close();
		try {
			((MyPullToRefreshListView) comments.findViewById(R.id.container)).clickrefresh();
			waitFor(() -> comments.getString(R.string.timeout).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// The finally block points the proxy back at the test server even if the wait fails,
			// so the next steps and tests can reach it again.
			System.setProperty("http.proxyPort", String.valueOf(sServer.getPort()));
		}
		// 没有网络时刷新也结束
		ConnectivityManager connectivity = (ConnectivityManager) comments.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so it can be restored after the app has been shown no
		// active network (null).
		NetworkInfo connected = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		((MyPullToRefreshListView) comments.findViewById(R.id.container)).clickrefresh();
		waitFor(() -> comments.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(connectivity).setActiveNetworkInfo(connected);

		// 下拉刷新回到第一页
		((MyPullToRefreshListView) comments.findViewById(R.id.container)).clickrefresh();
		// A refresh reloads only the first page, so the footer comes back and the count is again
		// 20 + 1.
		waitFor(() -> list.getFooterViewsCount() == 1);
		assertEquals(21, list.getAdapter().getCount());
		assertTrue(((TextView) comments.findViewById(R.id.pull_to_refresh_time)).getText().toString().startsWith("最后更新："));
	}

	@Test
	public void favouriteAsksForLoginThenServerHoldsIt() throws Exception {
		ProductDetailActivity detail = detail(1001);
		detail.findViewById(R.id.favoritebtn).performClick();
		// The first click needs a login. retryAfterLogin goes through the login with
		// AppTestCase::logInNewUser, after which the favourite is saved.
		retryAfterLogin(detail, AppTestCase::logInNewUser);
		waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// 服务器已保存: 再次收藏得到它的提示
		detail.findViewById(R.id.favoritebtn).performClick();
		waitFor(() -> "收藏失败,该商品已在收藏夹中".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void addToCartAsksForLoginThenCountsInBadgeAndCart() throws Exception {
		// The host is built before the detail page. The cart count below is read through the
		// static PriviLiaCommon.mCountText, and the cart tab is shown from this host.
		StartActivity host = Robolectric.buildActivity(StartActivity.class).setup().get();
		ProductDetailActivity detail = detail(1001);
		detail.findViewById(R.id.addcartbtn).performClick();
		retryAfterLogin(detail, AppTestCase::logInNewUser);
		waitFor(() -> "1".equals(PriviLiaCommon.mCountText.getText().toString()));
		assertEquals("已成功加入购物车", ShadowToast.getTextOfLatestToast());
		detail.findViewById(R.id.addcartbtn).performClick();
		waitFor(() -> "2".equals(PriviLiaCommon.mCountText.getText().toString()));

		// 没有库存: 服务器的提示
		detail(1012).findViewById(R.id.addcartbtn).performClick();
		waitFor(() -> "库存不足，无法加入购物车".equals(ShadowToast.getTextOfLatestToast()));

		// 购物车标签: 服务器保存的两本，减一本
		final Activity cart = showTab(host, 3);
		waitFor(() -> texts(cart.getWindow().getDecorView()).contains("长河落日"));
		// Two adds of the same book give a count of 2 on one line.
		assertEquals("2", ((TextView) cart.findViewById(R.id.originalcount)).getText().toString());
		cart.findViewById(R.id.editbtn).performClick();
		// The minus control reacts to a touch-down event, not to performClick, so an ACTION_DOWN
		// event at time 0 and point (0, 0) is dispatched.
		cart.findViewById(R.id.cartsub).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		waitFor(() -> "1".equals(PriviLiaCommon.mCountText.getText().toString()));
		assertEquals("1", ((TextView) cart.findViewById(R.id.count)).getText().toString());
		// 删除: 购物车空了
		cart.findViewById(R.id.modifybtn).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		waitFor(() -> cart.findViewById(R.id.cart_null).getVisibility() == View.VISIBLE);
		// At zero items the badge is hidden, not shown as 0.
		assertEquals(View.GONE, PriviLiaCommon.mCountText.getVisibility());
	}

	@Test
	public void viewedBooksAreListedOpenedAndCleared() throws Exception {
		StartActivity host = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Opening each detail page records it in the viewing history. 1006 is opened last, so it
		// is listed first.
		detail(1001);
		detail(1006);
		Activity home = host.getLocalActivityManager().getCurrentActivity();
		home.findViewById(R.id.history_btn).performClick();
		ScanHistoryActivity history = follow(home, ScanHistoryActivity.class);
		final ListView list = (ListView) history.findViewById(R.id.history_list);
		// texts flattens every row into name then price, newest first.
		assertEquals("[Java编程入门, ¥ 51.7, 长河落日, ¥ 32.5]", texts(list).toString());

		// 打开较早的一本: 返回后它排到最前
		list.performItemClick(null, 1, 1);
		// History opens the book for a result, so the result has to be handed back with
		// receiveResult.
		ShadowActivity.IntentForResult open = shadowOf(history).getNextStartedActivityForResult();
		final ProductDetailActivity again = Robolectric.buildActivity(ProductDetailActivity.class, open.intent).setup().get();
		waitFor(() -> texts(again.getWindow().getDecorView()).contains("长河落日"));
		again.findViewById(R.id.back_btn).performClick();
		// The result code the back button set is delivered to history, which then moves that book
		// to the top.
		shadowOf(history).receiveResult(open.intent, shadowOf(again).getResultCode(), null);
		waitFor(() -> "长河落日".equals(texts(list).get(0)));

		// 清空
		history.findViewById(R.id.clearbtn).performClick();
		// Clearing asks for confirmation, and the dialog's OK button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnExitOK).performClick();
		assertEquals(0, list.getAdapter().getCount());
		// A newly built history screen is also empty, so the clear was kept beyond the old
		// screen's adapter.
		ScanHistoryActivity reopened = Robolectric.buildActivity(ScanHistoryActivity.class).setup().get();
		assertEquals(0, ((ListView) reopened.findViewById(R.id.history_list)).getAdapter().getCount());
	}

	@Test
	public void shopPageSortsAndFiltersItsBooks() throws Exception {
		ProductDetailActivity detail = detail(1008);
		detail.findViewById(R.id.shoplayout).performClick();
		ShopResultActivity shop = follow(detail, ShopResultActivity.class);
		final View screen = shop.getWindow().getDecorView();
		final ListView list = (ListView) shop.findViewById(R.id.category_list);
		// Shop 1008 has 16 books. The wait needs both the shop's details and the full list.
		waitFor(() -> texts(screen).contains("021-6000-8000") && list.getAdapter() != null && list.getAdapter().getCount() == 16);
		assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("墨香书店", "2010-06-18", "上海市徐汇区文化路8号")));
		assertEquals("远山来信", texts(list).get(0));

		// 价格: 先从低到高，再点从高到低
		shop.findViewById(R.id.price_order).performClick();
		// The first click sorts from cheapest, the second from dearest.
		waitFor(() -> "月亮的故事".equals(texts(list).get(0)));
		shop.findViewById(R.id.price_order).performClick();
		waitFor(() -> "Rust编程之道".equals(texts(list).get(0)));

		// 按店铺分类筛选: 科技 > 计算机
		shop.findViewById(R.id.filterbtn).performClick();
		// The filter is started for a result, so it is built here and its result is handed back by
		// hand.
		ShadowActivity.IntentForResult request = shadowOf(shop).getNextStartedActivityForResult();
		FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, request.intent).setup().get();
		ListView categories = (ListView) filter.findViewById(R.id.category_list);
		// 2 + 12 + 2 = 16, the shop's total.
		assertEquals("[全部分类(16), 文学(2), 科技(12), 少儿(2)]", texts(categories).toString());
		// Position 2, 科技, has subcategories, so the same list switches to them instead of closing
		// the filter.
		categories.performItemClick(null, 2, 2);
		waitFor(() -> true);
		// 11 + 1 = 12, the count of the parent row.
		assertEquals("[全部科技分类(12), 计算机(11), 科普(1)]", texts(categories).toString());
		// Position 1, 计算机, has no subcategories, so choosing it sets the filter's result.
		categories.performItemClick(null, 1, 1);
		shadowOf(shop).receiveResult(request.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
		waitFor(() -> list.getAdapter().getCount() == 11);
		assertEquals("Rust编程之道", texts(list).get(0));
		// 再次筛选仍从店铺的全部分类开始
		shop.findViewById(R.id.filterbtn).performClick();
		// The filter is built from the shop's new intent, and the earlier choice does not carry
		// over.
		filter = Robolectric.buildActivity(FilterActivity.class, shadowOf(shop).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("[全部分类(16), 文学(2), 科技(12), 少儿(2)]", texts(filter.findViewById(R.id.category_list)).toString());
	}

	@Test
	public void subjectBannerListsItsBooks() throws Exception {
		StartActivity host = Robolectric.buildActivity(StartActivity.class).setup().get();
		final Activity home = host.getLocalActivityManager().getCurrentActivity();
		waitFor(() -> home.findViewById(R.id.imagepager) != null);
		// instantiateItem builds the view of page 4, the fifth banner, without swiping the pager.
		ViewPager banners = (ViewPager) home.findViewById(R.id.imagepager);
		((View) banners.getAdapter().instantiateItem(banners, 4)).findViewById(R.id.image).performClick();
		SubjectActivity subject = follow(home, SubjectActivity.class);
		final ListView list = (ListView) subject.findViewById(R.id.product_list);
		// The subject holds three books, listed as name then price.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals("[小熊过河, ¥ 18.8, 月亮的故事, ¥ 21.7, 四季诗笺, ¥ 19.6]", texts(list).toString());
		// Position 1 is the second book, and the subject starts its detail page for a result.
		list.performItemClick(null, 1, 1);
		final ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class,
				shadowOf(subject).getNextStartedActivityForResult().intent).setup().get();
		waitFor(() -> texts(detail.getWindow().getDecorView()).contains("童趣出版社"));
		assertTrue(texts(detail.getWindow().getDecorView()).contains("月亮的故事"));
	}

	/** Opens the detail page of a book and waits until it has loaded. */
	private static ProductDetailActivity detail(long id) throws Exception {
		final ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class).putExtra("productid", id)).setup().get();
		// A non-empty name shows that the product request has completed, so callers can read the
		// other fields right away.
		waitFor(() -> ((TextView) detail.findViewById(R.id.productname)).length() > 0);
		return detail;
	}

	/** Starts the screen that the activity started last. */
	private static <T extends Activity> T follow(Activity from, Class<T> screen) {
		// If the activity started nothing, this is null and the test stops at getComponent.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Comparing class names fails the test before an activity of the wrong type is built.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// setup takes the activity through create, start and resume, so its views exist when this
		// returns.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
