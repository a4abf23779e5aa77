/*
 * Tests the account screens reached from the More tab's grid: coupons, gift cards, comments on
 * bought books and complaints, each against the in-process server. Data is set up directly through
 * PriviLiaInfo, usually by placing an order with buy. A test then opens a list with fromGrid,
 * fills the form that open starts and hands its result back with back before checking that the
 * list reloads. Several tests log out once the data is in place and use retryAfterLogin to show
 * that a screen asked for more data without an account starts LoginActivity and finishes the
 * request after login.
 */
package com.privilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.net.PriviLiaInfo;
import com.privilia.widget.MyPullToRefreshListView;

/** The More tab's account grid: coupons, gift cards, comments on the books bought, complaints. */
@RunWith(RobolectricTestRunner.class)
public class GiftCommentComplaintTest extends AppTestCase {

	@Test
	public void couponIsActivatedByItsCodeAndListed() throws Exception {
		logInNewUser();
		// Grid index 4 is the coupon list; 3 is comments, 5 gift cards and 6 complaints.
		MyGiftActivity gifts = fromGrid(4, MyGiftActivity.class).get();
		ListView list = list(gifts);
		waitFor(() -> list.getAdapter() != null);
		// A new user has no coupons.
		assertEquals(0, list.getAdapter().getCount());
		AddGiftActivity add = open(gifts, R.id.sendbtn, AddGiftActivity.class);
		// 未填号码 (没有焦点): 页面的提示；未知号码: 服务器的提示
		add.findViewById(R.id.activeBtn).performClick();
		assertEquals("请输入礼券号码", ShadowToast.getTextOfLatestToast());
		type(add, R.id.giftnum, "860999");
		add.findViewById(R.id.activeBtn).performClick();
		// The server's refusal comes back from a work thread as a toast, so it is waited for
		// rather than asserted at once.
		waitFor(() -> "礼券激活失败,礼券号码不正确".equals(ShadowToast.getTextOfLatestToast()));

		type(add, R.id.giftnum, "860002");
		add.findViewById(R.id.activeBtn).performClick();
		// The form finishes itself once activation succeeds; back then delivers its result so the
		// list reloads.
		waitFor(add::isFinishing);
		back(gifts, add);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertTrue(texts(list).containsAll(Arrays.asList("860002", "有效", "¥20.0", "2099-12-31", "全场图书满100元可用")));
	}

	@Test
	public void giftCardIsBoundByNumberAndPasswordAndListedWithItsBalance() throws Exception {
		logInNewUser();
		MyGiftCardActivity cards = fromGrid(5, MyGiftCardActivity.class).get();
		ListView list = list(cards);
		waitFor(() -> list.getAdapter() != null);
		AddGiftCardActivity bind = open(cards, R.id.sendbtn, AddGiftCardActivity.class);
		bind.findViewById(R.id.bindBtn).performClick();
		// The empty-number check is the page's own, made before any request.
		assertEquals(bind.getString(R.string.giftcard_num_is_null), ShadowToast.getTextOfLatestToast());
		type(bind, R.id.giftcard_num, "7001000106");
		type(bind, R.id.giftcard_pwd, "000000");
		bind.findViewById(R.id.bindBtn).performClick();
		// A wrong password is refused by the server; the number stays typed and only the password
		// changes.
		waitFor(() -> "礼品卡绑定失败,礼品卡号或密码不正确".equals(ShadowToast.getTextOfLatestToast()));

		type(bind, R.id.giftcard_pwd, "245589");
		bind.findViewById(R.id.bindBtn).performClick();
		waitFor(bind::isFinishing);
		back(cards, bind);
		waitFor(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("7001000106", ((TextView) row.findViewById(R.id.gift_code)).getText().toString());
		assertEquals("¥100.0", ((TextView) row.findViewById(R.id.gift_balance)).getText().toString());
	}

	@Test
	public void boughtBookIsCommentedAndTheCommentShows() throws Exception {
		logInNewUser();
		// Payment type 1 counts as bought, so both books wait for a comment.
		buy(1, 1004, 1011);
		ActivityController<MyCommentActivity> controller = fromGrid(3, MyCommentActivity.class);
		MyCommentActivity mine = controller.get();
		ListView list = list(mine);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// The first book listed is 1004, the one written about below.
		assertEquals("四季诗笺", texts(list.getAdapter().getView(0, null, list)).get(0));

		// The write button is pressed with a touch-down, like the cart's row buttons.
		list.getAdapter().getView(0, null, list).findViewById(R.id.writecomment)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Intent write = shadowOf(mine).getNextStartedActivity();
		// The book's id reaches SendCommentActivity as the productid extra.
		assertEquals(1004L, write.getLongExtra("productid", 0));
		// The list is paused while SendCommentActivity runs so that resume reloads it afterwards.
		controller.pause();
		SendCommentActivity send = Robolectric.buildActivity(SendCommentActivity.class, write).setup().get();
		// 没写内容: 页面的提示
		type(send, R.id.title, "四季有诗");
		send.findViewById(R.id.sendbtn).performClick();
		assertEquals("评论标题和内容都不能为空", ShadowToast.getTextOfLatestToast());
		type(send, R.id.content, "春夏秋冬各有味道。");
		// fourstar sets rank 4, which the stored comment must carry.
		send.findViewById(R.id.fourstar).performClick();
		send.findViewById(R.id.sendbtn).performClick();
		waitFor(send::isFinishing);

		// 回到评论页: 评过的书不再待评
		controller.resume();
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("小熊过河", texts(list.getAdapter().getView(0, null, list)).get(0));
		// 商品评论中最新的一条
		PriviLiaEntity.Comment comment = PriviLiaCommon.getPriviLiaInfo().getProductComment(1004, 1, 20).commentList.get(0);
		assertEquals("[四季有诗, 春夏秋冬各有味道。, 4]", Arrays.asList(comment.title, comment.content, comment.rank.rank).toString());
		// 我的评论
		mine.findViewById(R.id.already_comment).performClick();
		waitFor(() -> texts(list).contains("四季有诗"));
		// commentTime is taken from the server, so the screen must show the stored time as it was
		// sent.
		assertEquals(Arrays.asList("四季有诗", "四季诗笺", comment.commentTime), texts(list));
	}

	@Test
	public void complaintIsSentAndListedWithItsReply() throws Exception {
		String user = logInNewUser();
		// The order number of an order paid on delivery; only an order of this user's is accepted
		// below.
		String order = buy(1, 1005);
		ConsultationActivity complaints = fromGrid(6, ConsultationActivity.class).get();
		ListView list = list(complaints);
		waitFor(() -> list.getAdapter() != null);
		ConsultActivity consult = open(complaints, R.id.feedback, ConsultActivity.class);
		// Nothing filled in: the page's own check asks for the email first.
		consult.findViewById(R.id.sendbtn).performClick();
		assertEquals(consult.getString(R.string.send_complaint_email), ShadowToast.getTextOfLatestToast());
		type(consult, R.id.email, "wang@example.com");
		type(consult, R.id.order, "123");
		type(consult, R.id.telnums, "13800138000");
		type(consult, R.id.consulttitle, "什么时候发货");
		type(consult, R.id.content, "下单两天了还没有发货。");
		consult.findViewById(R.id.sendbtn).performClick();
		// 不是自己的订单号: 服务器的提示
		waitFor(() -> "提交失败，请稍后再试,没有找到这个订单".equals(ShadowToast.getTextOfLatestToast()));

		type(consult, R.id.order, order);
		consult.findViewById(R.id.sendbtn).performClick();
		waitFor(consult::isFinishing);
		back(complaints, consult);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// The complaint is listed with the server's reply already attached.
		assertTrue(texts(list).toString(), texts(list).containsAll(Arrays.asList("什么时候发货", "已回复", "wang@example.com", order,
				"13800138000", "下单两天了还没有发货。", "您的订单正在备货，一般在下单后48小时内发货，发货后可在订单详情中查看物流。")));

		// 加载更多: 第二页接在第一页之后；登录过期时先登录再加载
		for (int i = 0; i < 20; i++) {
			PriviLiaCommon.getPriviLiaInfo().addComplaint("wang@example.com", order, "13800138000", "催单" + i, "请尽快发货。");
		}
		((MyPullToRefreshListView) complaints.findViewById(R.id.container)).clickrefresh();
		// 21 in the adapter is 20 complaints plus the footer; position 20 is the footer.
		waitFor(() -> list.getFooterViewsCount() == 1 && list.getAdapter().getCount() == 21);
		// Logged out, the next page needs a login before it can load.
		logOut();
		list.performItemClick(list.getAdapter().getView(20, null, list), 20, 20);
		retryAfterLogin(complaints, () -> logIn(user));
		waitFor(() -> list.getFooterViewsCount() == 0);
		// Now 21 complaints with no footer, and the last is the oldest one, sent first.
		assertEquals(21, list.getAdapter().getCount());
		assertTrue(texts(list.getAdapter().getView(20, null, list)).contains("什么时候发货"));
	}

	@Test
	public void nextPageOfBooksToCommentAsksForLoginThenLoads() throws Exception {
		String user = logInNewUser();
		// 21 本待评的书: 每页 20 本
		for (long book = 1013; book <= 1033; book++) {
			buy(1, book);
		}
		MyCommentActivity mine = fromGrid(3, MyCommentActivity.class).get();
		ListView list = list(mine);
		// 21 is a page of 20 books plus the load-more footer, which sits at position 20.
		waitFor(() -> list.getAdapter() != null && list.getFooterViewsCount() == 1 && list.getAdapter().getCount() == 21);
		logOut();
		list.performItemClick(list.getAdapter().getView(20, null, list), 20, 20);
		retryAfterLogin(mine, () -> logIn(user));
		waitFor(() -> list.getFooterViewsCount() == 0);
		assertEquals(21, list.getAdapter().getCount());
	}

	@Test
	public void loggedOutCommentAsksForLoginThenIsSent() throws Exception {
		String user = logInNewUser();
		buy(1, 1004);
		logOut();
		ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class).putExtra("productid", 1004L)).setup().get();
		// The book's name appears only after the page has loaded its data.
		waitFor(() -> ((TextView) detail.findViewById(R.id.productname)).length() > 0);
		detail.findViewById(R.id.commentlayout).performClick();
		ProductCommentActivity comments = Robolectric.buildActivity(ProductCommentActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		SendCommentActivity send = open(comments, R.id.sendbtn, SendCommentActivity.class);
		type(send, R.id.title, "登录后再发");
		type(send, R.id.content, "没登录时写好的评论。");
		send.findViewById(R.id.sendbtn).performClick();
		// After the login the screen sends the comment again and finishes.
		retryAfterLogin(send, () -> logIn(user));
		waitFor(send::isFinishing);
		assertEquals("登录后再发", PriviLiaCommon.getPriviLiaInfo().getProductComment(1004, 1, 20).commentList.get(0).title);
	}

	@Test
	public void myCommentsAskForLoginThenListTheBooksToComment() throws Exception {
		String user = logInNewUser();
		buy(1, 1011);
		// 重新打开应用时没有保存的账号
		RuntimeEnvironment.getApplication().getSharedPreferences("winxuanaccount", 0).edit().clear().commit();
		logOut();
		MyCommentActivity mine = fromGrid(3, MyCommentActivity.class).get();
		retryAfterLogin(mine, () -> logIn(user));
		ListView list = list(mine);
		// One book bought, so one to comment on once logged in.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("小熊过河", texts(list.getAdapter().getView(0, null, list)).get(0));
	}

	@Test
	public void onlyBooksPaidForOrPaidOnDeliveryAreCommentedOnceEach() throws Exception {
		logInNewUser();
		PriviLiaInfo info = PriviLiaCommon.getPriviLiaInfo();
		// Asked before any purchase at all.
		assertEquals("您还没有买过这本书", info.sendComment(1009, "好书", "好看", 5).errorDetail);
		// 等待银联付款的订单还不算买过
		buy(22, 1009);
		// customerBoughts is null rather than an empty list when no book qualifies.
		assertNull(info.getUserComment(1, 20).customerBoughts);
		assertEquals("您还没有买过这本书", info.sendComment(1009, "好书", "好看", 5).errorDetail);
		buy(1, 1009);
		assertEquals(0, info.sendComment(1009, "好书", "好看", 5).errorCode);
		// A second comment on the same book is refused.
		assertEquals("您已评论过这本书", info.sendComment(1009, "好书", "好看", 5).errorDetail);
		assertTrue(info.getUserComment(1, 20).customerBoughts.get(0).hasComment);
		// 礼券按状态
		info.activePresent("860004");
		// The activated coupon is listed under 有效 by its id, and 已使用 gives no list at all.
		assertEquals(860004, info.getPresent("有效", 1, 20).presentList.get(0).id);
		assertNull(info.getPresent("已使用", 1, 20).presentList);
	}

	/**
	 * Orders the books through PriviLiaInfo as checkout joins it (to Beijing, ordinary express, with the payment type: 1 on delivery,
	 * 22 UnionPay); returns the order number.
	 */
	private static String buy(long payment, long... books) throws Exception {
		PriviLiaInfo info = PriviLiaCommon.getPriviLiaInfo();
		StringBuilder items = new StringBuilder();
		for (long book : books) {
			// Each book once, so for books 1004 and 1011 the items text becomes "1004*1,1011*1".
			info.addShoppingCart(book, 0);
			items.append(items.length() > 0 ? "," : "").append(book).append("*1");
		}
		// Every call adds one more address; the first in the list is the one used.
		info.addAddress("朝阳路1号", 110105, 110100, 110000, "王小明", "wang@example.com", "13800138000", "", "100020", 1);
		long address = info.getAddressList().addressList.get(0).addressId;
		// The report is produced before produceOrder, which returns the order with its id.
		info.produceOrderReport(false, false, 0, "", address, "", "", 0, 1, payment, items.toString());
		return info.produceOrder().order.orderId;
	}

	/** Taps the More tab's account grid at index and returns the screen it starts, shown. */
	private static <T extends Activity> ActivityController<T> fromGrid(int index, Class<T> screen) throws Exception {
		// A new host on every call, so each screen starts from a fresh tab.
		StartActivity host = Robolectric.buildActivity(StartActivity.class).setup().get();
		((GridView) showTab(host, 4).findViewById(R.id.account_grid)).performItemClick(null, index, index);
		// The grid starts the screen for a result on the host, so the request is taken from the
		// host's queue.
		Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The controller is returned so a test can pause and resume the screen.
		return Robolectric.buildActivity(screen, intent).setup();
	}
}
