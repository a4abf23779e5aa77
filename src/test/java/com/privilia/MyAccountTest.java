/*
 * Drives the account screens opened from the More tab against the test server, with every test
 * logging in a fresh user, adding data through the PriviLiaInfo API, then checking both what the
 * screens show and what the server holds afterwards. newUserWithAddress must run before order,
 * because order reads the mAddress it sets, and mUser keeps the login so later balance, shipping
 * and re-login calls can name that user. Each screen is built from the intent the previous screen
 * started, and every remote load is awaited with waitFor before anything is asserted. The private
 * helpers open grid entries, open an order's detail, drag a list to refresh it, and read rows,
 * texts and star drawables.
 */
package com.privilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.net.PriviLiaInfo;
import com.privilia.widget.MyPullToRefreshListView;
import com.unionpay.UPPayAssistEx;

/** The More tab's account grid: my orders, my favourites and my addresses. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountTest extends AppTestCase {

	/**
	 * One PriviLiaInfo serves every call in a test, and its calls act for whichever user is logged
	 * in at that moment, so the last test's cancel and delete calls fail once a second user has
	 * logged in.
	 */
	private final PriviLiaInfo mInfo = PriviLiaCommon.getPriviLiaInfo();
	/**
	 * Login of the user this test created, reused for server-side balance and shipping calls and
	 * for logging the same user back in.
	 */
	private String mUser;
	/**
	 * Id of the user's first address; order sends it with every order report, and the cross-user
	 * test tries to delete it as another user.
	 */
	private long mAddress;

	@Test
	public void myOrdersPageRefreshAndOpenTheOrderDetail() throws Exception {
		newUserWithAddress();
		String last = null;
		// Twenty-one orders is one more than the first page holds, so the list opens with a footer
		// for loading the rest.
		for (int i = 0; i < 21; i++) {
			last = order(1004, 1, 1, "", "", false);
		}
		MyOrderActivity orders = account(0, MyOrderActivity.class);
		ListView list = list(orders);
		// The adapter count includes the footer, so 20 orders on the first page plus the footer
		// make 21.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 21);
		assertEquals(1, list.getFooterViewsCount());
		// Orders come newest first, so row 0 is the last order placed in the loop.
		List<String> first = texts(row(list, 0));
		// Only the first four texts are compared exactly, because the fifth holds the order time,
		// which changes on every run and is matched by pattern instead.
		assertEquals(Arrays.asList("订单号：" + last, "订单状态：等待发货", "订单金额：¥34.6", "收货人：王小明"), first.subList(0, 4));
		assertTrue(first.get(4).matches("下单时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		// 点页脚加载第二页
		list.performItemClick(row(list, 20), 20, 20);
		// Once the second page is in, the footer is gone and the count is again 21, now 21 orders;
		// loading the page twice would give more rows.
		waitFor(() -> list.getFooterViewsCount() == 0 && list.getAdapter().getCount() == 21);

		// 下拉刷新: 新下的订单在最前
		mInfo.activePresent("860001");
		sServer.addBalance(mUser, 8.5);
		// Two copies of 1001 with coupon 860001, no gift card and the balance; the detail checks
		// below trace the amounts this order yields.
		String id = order(1001, 2, 22, "860001", "", true);
		// A refresh reloads only the first page, so with 22 orders the footer is back.
		pull(orders);
		waitFor(() -> texts(row(list, 0)).contains("订单号：" + id));
		assertEquals(1, list.getFooterViewsCount());

		OrderDetailActivity detail = detail(orders, list);
		// Worked amounts: books 2 × 32.5 = 65.0, fee 15.0, and 65.0 + 15.0 − 10.0 coupon − 8.5
		// balance = 61.5 still to pay.
		assertEquals(Arrays.asList(id, "等待付款", "王小明\n北京市 北京市 朝阳区 朝阳路1号\n13800138000", "加急快递", "¥ 15.0", "否", "¥ 65.0", "¥ 61.5"),
				Arrays.asList(text(detail, R.id.order_num), text(detail, R.id.order_state), text(detail, R.id.user_info), text(detail, R.id.delivery_type),
						text(detail, R.id.order_price), text(detail, R.id.invoice), text(detail, R.id.product_price), text(detail, R.id.need_pay_price)));
		ListView books = (ListView) detail.findViewById(R.id.productlist);
		assertEquals("[长河落日, 数量：2, ¥ 32.5]", texts(row(books, 0)).toString());
		ListView payments = (ListView) detail.findViewById(R.id.pay_waylist);
		// The payment list has four rows; row 1 is the UnionPay line showing the amount still to
		// pay.
		assertEquals(4, payments.getAdapter().getCount());
		assertEquals("[银联在线支付, ¥ 61.5]", texts(row(payments, 1)).toString());
		// The breakdown layout reads as label, sign and amount triples, one per fee or deduction.
		assertEquals("[运      费, +, ¥15.0, 礼券, -, ¥10.0, 账户余额, -, ¥8.5, 优惠金额, -, ¥25.0]",
				texts(detail.findViewById(R.id.choosetypelayout)).toString());
	}

	@Test
	public void unpaidOrderPaysAgainUnpaidThenCancelsAndGivesBack() throws Exception {
		newUserWithAddress();
		mInfo.activePresent("860001");
		mInfo.bindPresentCard("7001000210", "408137");
		sServer.addBalance(mUser, 8.5);
		// This order also uses gift card 7001000210, so after the cancel the breakdown shows its
		// ¥30.0 as a fourth line.
		String id = order(1001, 2, 22, "860001", "7001000210", true);
		MyOrderActivity orders = account(0, MyOrderActivity.class);
		ListView list = list(orders);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		OrderDetailActivity detail = detail(orders, list);

		// 再次银联支付: 替身回答未支付，订单仍待付款
		assertEquals("银联在线支付", text(detail, R.id.payBtn));
		detail.findViewById(R.id.payBtn).performClick();
		// started() returns the for-result request, so the same intent can carry the plugin's
		// answer back to the detail screen below.
		ShadowActivity.IntentForResult plugin = started(detail, UPPayAssistEx.PluginActivity.class);
		assertEquals(mInfo.getOrderGenorder(id).genOrderForm.tn, plugin.intent.getStringExtra("tn"));
		Activity screen = Robolectric.buildActivity(UPPayAssistEx.PluginActivity.class, plugin.intent).setup().get();
		// Passes the plugin screen's result code and data to the detail screen, as the system
		// would on return.
		shadowOf(detail).receiveResult(plugin.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		waitFor(() -> true);
		assertEquals("支付失败！", ShadowToast.getTextOfLatestToast());
		assertEquals("等待付款", text(detail, R.id.order_state));

		// An unpaid order can still be cancelled; afterwards both the pay and the cancel buttons
		// are hidden.
		detail.findViewById(R.id.cancel_order_btn).performClick();
		waitFor(() -> "已取消".equals(text(detail, R.id.order_state)));
		assertEquals("订单已取消", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, detail.findViewById(R.id.payBtn).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.cancel_order_btn).getVisibility());
		assertEquals("[运      费, +, ¥15.0, 礼券, -, ¥10.0, 礼品卡, -, ¥30.0, 账户余额, -, ¥8.5, 优惠金额, -, ¥25.0]",
				texts(detail.findViewById(R.id.choosetypelayout)).toString());
		detail.findViewById(R.id.back_btn).performClick();
		// Back sets a result on the detail screen, and handing that result to the list screen
		// makes it reload and show the new state.
		shadowOf(orders).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
		waitFor(() -> texts(row(list, 0)).contains("订单状态：已取消"));

		// 服务器退回礼券、礼品卡和余额
		assertEquals(860001, mInfo.getOrderPresent("1001*2", 1, 20).presentList.get(0).id);
		assertEquals(30, mInfo.getPresentCard(1, 20).presentcardlist.get(0).balance, 0);
		assertEquals(8.5, mInfo.getAccount().account.balance, 0);
	}

	@Test
	public void orderDetailAsksForLoginThenShowsTheOrder() throws Exception {
		newUserWithAddress();
		String id = order(1004, 1, 1, "", "", false);
		MyOrderActivity orders = account(0, MyOrderActivity.class);
		ListView list = list(orders);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// 登录过期后打开订单
		logOut();
		// The tap happens with no session, so the detail screen opens while logged out.
		list.performItemClick(row(list, 0), 0, 0);
		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, started(orders, OrderDetailActivity.class).intent).setup().get();
		// retryAfterLogin gets the detail screen and a way to log the same user back in; the order
		// number then has to arrive.
		retryAfterLogin(detail, () -> logIn(mUser));
		waitFor(() -> id.equals(text(detail, R.id.order_num)));
	}

	@Test
	public void shippedOrderShowsItsLogistics() throws Exception {
		// 只有电话、没有手机的地址
		mUser = logInNewUser();
		// No mobile number is given, only a fixed-line phone, and that phone is what the detail's
		// user line shows.
		mInfo.addAddress("朝阳路1号", 110105, 110100, 110000, "王小明", "wang@example.com", "", "010-65001234", "100020", 1);
		mAddress = mInfo.getAddressList().addressList.get(0).addressId;
		String id = order(1004, 1, 1, "", "", false);
		// Shipping the order on the server moves it to shipped before the list loads.
		sServer.ship(mUser, id);
		MyOrderActivity orders = account(0, MyOrderActivity.class);
		ListView list = list(orders);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		OrderDetailActivity detail = detail(orders, list);
		assertEquals("已发货", text(detail, R.id.order_state));
		assertEquals("王小明\n北京市 北京市 朝阳区 朝阳路1号\n010-65001234", text(detail, R.id.user_info));
		// A shipped order can't be cancelled, so its cancel button is hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.cancel_order_btn).getVisibility());
		detail.findViewById(R.id.deliverylayout).performClick();
		// Tapping the delivery line starts the logistics screen and passes it only the order id,
		// as "orderid".
		Intent follow = shadowOf(detail).getNextStartedActivity();
		assertEquals(id, follow.getStringExtra("orderid"));
		DeliveryInfoActivity delivery = Robolectric.buildActivity(DeliveryInfoActivity.class, follow).setup().get();
		ListView records = (ListView) delivery.findViewById(R.id.delivery_list);
		// Two records, newest first: the pickup, then the order submission.
		waitFor(() -> records.getAdapter() != null && records.getAdapter().getCount() == 2);
		String waybill = text(delivery, R.id.delivery_id);
		// The waybill number is generated, so it is read from the screen, checked only for its
		// ten-digit form, then searched for in the pickup record.
		assertTrue(waybill.matches("\\d{10}"));
		assertEquals(Arrays.asList(id, "疾风快递"), Arrays.asList(text(delivery, R.id.orderId), text(delivery, R.id.delivery_company)));
		assertTrue(texts(row(records, 0)).contains("您的订单已由疾风快递揽收，运单号" + waybill));
		assertTrue(texts(row(records, 1)).contains("您提交了订单，等待发货"));
	}

	@Test
	public void myFavouritesPageOpenAndDelete() throws Exception {
		// 最新收藏的书有五星评论
		newUserWithAddress();
		order(1021, 1, 1, "", "", false);
		// The comment gives book 1021 a five-star rating, which its favourite row shows as stars.
		mInfo.sendComment(1021, "好书", "入门很快。", 5);
		// Favourites are added from 1001 to 1021, so the list shows 1021 first and 1001 last, one
		// more than a page.
		for (long book = 1001; book <= 1021; book++) {
			mInfo.addFavorite(book);
		}
		MyFavoriteActivity favorites = account(1, MyFavoriteActivity.class);
		ListView list = (ListView) favorites.findViewById(R.id.favorite_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 21);
		assertEquals(1, list.getFooterViewsCount());
		assertTrue(texts(row(list, 0)).contains("PHP编程入门"));
		// 连点两次页脚: 第二页只加载一次
		list.performItemClick(row(list, 20), 20, 20);
		// Clicking the footer a second time must not fetch page two again; a second load would add
		// 1001 once more and make 22.
		list.performItemClick(row(list, 20), 20, 20);
		waitFor(() -> list.getFooterViewsCount() == 0 && list.getAdapter().getCount() == 21);
		assertTrue(texts(row(list, 20)).contains("长河落日"));

		// Tapping a favourite opens the book's detail with its id as "productid".
		list.performItemClick(row(list, 0), 0, 0);
		Intent open = shadowOf(favorites).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1021, open.getLongExtra("productid", 0));

		// Index 4 is the fifth star, which only a five-star rating lights.
		assertEquals(R.drawable.goodicon, star(row(list, 0), 4));
		// This switches the list into edit mode, where each row's own modifybtn removes that
		// favourite.
		favorites.findViewById(R.id.modifybtn).performClick();
		// 没有网络时取消: 不留下进度框
		ConnectivityManager connectivity = (ConnectivityManager) favorites.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Keeps the connected network so it can be restored after the offline attempt.
		NetworkInfo connected = connectivity.getActiveNetworkInfo();
		// With no active network, the app sees no connection and the removal doesn't go through.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		row(list, 0).findViewById(R.id.modifybtn).performClick();
		waitFor(() -> true);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(connectivity).setActiveNetworkInfo(connected);
		row(list, 0).findViewById(R.id.modifybtn).performClick();
		// One removed from 21 leaves 20, which fits one page, so no footer is added.
		waitFor(() -> list.getAdapter().getCount() == 20);
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(row(list, 0)).contains("TypeScript编程"));
		// 移上来的书没有评论，不留下删掉那本的星
		assertEquals(R.drawable.unchoose_icon, star(row(list, 0), 0));
		// The server agrees: 20 favourites are left, and 1020 is now the newest.
		PriviLiaEntity.FavoriteList held = mInfo.getFavorite(0, -1, null, 1, 20);
		assertEquals(20, held.pagination.count);
		assertEquals(1020, held.favoriteList.get(0).productSaleId);
	}

	@Test
	public void myFavouritesNextPageAsksForLoginThenLoads() throws Exception {
		mUser = logInNewUser();
		for (long book = 1001; book <= 1021; book++) {
			mInfo.addFavorite(book);
		}
		MyFavoriteActivity favorites = account(1, MyFavoriteActivity.class);
		ListView list = (ListView) favorites.findViewById(R.id.favorite_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 21);
		// 登录过期后点页脚
		logOut();
		list.performItemClick(row(list, 20), 20, 20);
		retryAfterLogin(favorites, () -> logIn(mUser));
		// After logging back in, the second page loads exactly once: 21 favourites and no footer.
		waitFor(() -> list.getFooterViewsCount() == 0 && list.getAdapter().getCount() == 21);
	}

	@Test
	public void myAddressesEditSetDefaultAndDelete() throws Exception {
		// The user's login is not kept, because this test never logs in again.
		logInNewUser();
		MyAddressActivity addresses = account(2, MyAddressActivity.class);
		ListView list = list(addresses);
		// Only the adapter is awaited, because with no addresses there is no row to wait for.
		waitFor(() -> list.getAdapter() != null);
		// 还没有地址时没有编辑按钮；别处加了地址，下拉刷新后出现
		assertEquals(View.GONE, addresses.findViewById(R.id.modifybtn).getVisibility());
		mInfo.addAddress("朝阳路1号", 110105, 110100, 110000, "王小明", "wang@example.com", "13800138000", "", "100020", 1);
		mInfo.addAddress("天河路8号", 440106, 440100, 440000, "李小红", "li@example.com", "13900139000", "", "510000", 0);
		pull(addresses);
		// The adapter count runs one above the number of addresses: 3 for two here, and 2 for one
		// after the delete.
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals(View.VISIBLE, addresses.findViewById(R.id.modifybtn).getVisibility());
		// A row shows name, mobile, the default mark and the region and street joined without
		// spaces, unlike the spaced form on the order detail.
		assertEquals("[王小明, 13800138000, 默认地址, 北京市北京市朝阳区朝阳路1号]", texts(row(list, 0)).toString());

		// 修改第二个地址
		addresses.findViewById(R.id.modifybtn).performClick();
		// The row's edit button starts the address form for a result.
		touch(row(list, 1).findViewById(R.id.editaddr));
		ShadowActivity.IntentForResult edit = started(addresses, AddAddressActivity.class);
		AddAddressActivity form = Robolectric.buildActivity(AddAddressActivity.class, edit.intent).setup().get();
		assertEquals("天河路8号", text(form, R.id.detailname));
		type(form, R.id.detailname, "天河路18号");
		form.findViewById(R.id.okbtn).performClick();
		// Saving sends the change to the server and finishes the form, so the test waits for it to
		// finish before passing its result back.
		waitFor(form::isFinishing);
		// Handing the form's result to the list screen makes it reload, so the edited street shows
		// in row 1.
		shadowOf(addresses).receiveResult(edit.intent, shadowOf(form).getResultCode(), null);
		waitFor(() -> texts(row(list, 1)).contains("广东省广州市天河区天河路18号"));

		// 设为默认，再删除第一个
		addresses.findViewById(R.id.modifybtn).performClick();
		// Setting row 1 as default moves the default mark away from row 0.
		touch(row(list, 1).findViewById(R.id.setdefault));
		waitFor(() -> texts(row(list, 1)).contains("默认地址") && !texts(row(list, 0)).contains("默认地址"));
		// Edit mode is entered again before each row action.
		addresses.findViewById(R.id.modifybtn).performClick();
		// In edit mode, the row's modifybtn deletes that address.
		touch(row(list, 0).findViewById(R.id.modifybtn));
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("[李小红, 13900139000, 默认地址, 广东省广州市天河区天河路18号]", texts(row(list, 0)).toString());
		// The server holds only the edited address, and it is marked as the default.
		List<PriviLiaEntity.Address> held = mInfo.getAddressList().addressList;
		assertEquals(1, held.size());
		assertEquals(Arrays.asList("天河路18号", true), Arrays.asList(held.get(0).address, held.get(0).usual));
	}

	@Test
	public void ordersCancelOnlyBeforeShippingAndOnlyTheirOwners() throws Exception {
		newUserWithAddress();
		String shipped = order(1004, 1, 1, "", "", false), waiting = order(1004, 1, 1, "", "", false);
		// Only the first order is shipped, so the two cancel attempts take different paths.
		sServer.ship(mUser, shipped);
		assertEquals("该订单已发货，不能取消", mInfo.cancelOrder(shipped).state.errorDetail);
		// The first cancel of the waiting order succeeds; the next line's repeat is refused
		// because it is already cancelled.
		assertEquals(0, mInfo.cancelOrder(waiting).state.errorCode);
		assertEquals("该订单已取消，不能取消", mInfo.cancelOrder(waiting).state.errorDetail);
		// A second user logs in, while mUser and mAddress still point at the first user's data.
		logInNewUser();
		assertEquals("该订单不存在", mInfo.cancelOrder(shipped).state.errorDetail);
		// Error code 1 here means another user's order can't be read.
		assertEquals(1, mInfo.getOrderDetail(shipped).state.errorCode);
		assertEquals("该地址不存在", mInfo.deleteAddress(mAddress).errorDetail);
	}

	/** Logs in a new user with a Beijing address (朝阳区, express 15 yuan). */
	private void newUserWithAddress() throws Exception {
		mUser = logInNewUser();
		// Passing 1 as the last argument makes this the default address, which the list rows show
		// as 默认地址.
		mInfo.addAddress("朝阳路1号", 110105, 110100, 110000, "王小明", "wang@example.com", "13800138000", "", "100020", 1);
		mAddress = mInfo.getAddressList().addressList.get(0).addressId;
	}

	/** Orders the book by express to the address, paid by the payment type, with the coupon and gift card ("" for none) and the balance. */
	private String order(long book, int count, long payment, String coupon, String card, boolean balance) throws Exception {
		for (int i = 0; i < count; i++) {
			// Each call adds one copy, so count copies end up in the cart.
			mInfo.addShoppingCart(book, 0);
		}
		// The report must succeed with error code 0 before produceOrder, which takes no arguments
		// and so works from the report just made; "book*count" names the cart line the report
		// covers.
		assertEquals(0, mInfo.produceOrderReport(balance, false, 3460, "", mAddress, card, coupon, 3436, 3, payment, book + "*" + count).state.errorCode);
		return mInfo.produceOrder().order.orderId;
	}

	/** Taps the More tab's account grid at the position and returns the screen it opens. */
	private static <T extends Activity> T account(int position, Class<T> screen) throws Exception {
		StartActivity host = Robolectric.buildActivity(StartActivity.class).setup().get();
		GridView grid = (GridView) showTab(host, 4).findViewById(R.id.account_grid);
		// A null view is enough, because the grid's item listener only reads the position.
		grid.performItemClick(null, position, position);
		// The grid starts its screen for a result, and the class check fails at once if a
		// different screen opened.
		Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Opens the first order of the list; returns its detail once it shows. */
	private static OrderDetailActivity detail(MyOrderActivity orders, ListView list) throws Exception {
		list.performItemClick(row(list, 0), 0, 0);
		Intent intent = started(orders, OrderDetailActivity.class).intent;
		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
		// An empty order number means the detail request hasn't come back yet.
		waitFor(() -> ((TextView) detail.findViewById(R.id.order_num)).length() > 0);
		return detail;
	}

	/** Pulls the list down past its header and lets go, as a user refreshes it. */
	private static void pull(Activity screen) {
		MyPullToRefreshListView container = (MyPullToRefreshListView) screen.findViewById(R.id.container);
		// Pairs of action and y: down at 0, move to 100, move to 2000, up at 2000, so the drag
		// goes well past the header.
		int[] path = { MotionEvent.ACTION_DOWN, 0, MotionEvent.ACTION_MOVE, 100, MotionEvent.ACTION_MOVE, 2000, MotionEvent.ACTION_UP, 2000 };
		for (int i = 0; i < path.length; i += 2) {
			// The arguments are down time, event time, action, x, y and meta state, with x fixed
			// at 10.
			container.dispatchTouchEvent(MotionEvent.obtain(0, 0, path[i], 10, path[i + 1], 0));
		}
	}

	/**
	 * Builds a fresh view from the adapter instead of reading the list's own child, so it reflects
	 * the adapter's data at the time of the call; after the last row, the next position is the
	 * footer.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Presses the button, which acts on the touch going down. */
	private static void touch(View button) {
		// The touch is at 0,0 of the button, with no matching up event.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	/** The drawable shown by the row's star at index. */
	private static int star(View row, int index) {
		// Stars are the rank layout's children in order, so index 0 is the first star.
		ImageView star = (ImageView) ((ViewGroup) row.findViewById(R.id.ranklayout)).getChildAt(index);
		// Compares by the resource the drawable came from, because drawable objects aren't equal
		// across views.
		return shadowOf(star.getDrawable()).getCreatedFromResId();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
