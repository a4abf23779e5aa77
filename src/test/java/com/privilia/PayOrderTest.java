/*
 * Walks the checkout steps after the cart: payment type, coupon, gift cards and balance, the
 * invoice step, the order report, the submitted order, and the UnionPay hand-off. payWay logs in a
 * new user and clicks through cart, address and delivery to the pay way screen, and invoice builds
 * on it to make the same choices every time before moving on. Each chosen screen comes back
 * through back, and the amounts on the report and submit screens follow from the prices, the
 * 15-yuan fee and the deductions chosen. The tests also check the server afterwards and the rules
 * for coupons and gift cards.
 */
package com.privilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.net.PriviLiaInfo;
import com.unionpay.UPPayAssistEx;

/** Checkout from the pay way step: payment type, coupon, gift cards, balance, invoice, the order report, the order and UnionPay. */
@RunWith(RobolectricTestRunner.class)
public class PayOrderTest extends AppTestCase {

	/**
	 * Login of the user payWay created, used for balance top-ups and for logging back in.
	 */
	private String mUser;

	@Test
	public void payWayChoosesPaymentTypeCouponGiftCardsAndBalance() throws Exception {
		PayWayActivity pay = payWay(1001, 1001);
		PriviLiaInfo info = PriviLiaCommon.getPriviLiaInfo();
		info.activePresent("860003"); // 科技类，不适用于这两本小说
		// The card is bound before the card list opens, so that list starts with one row.
		info.bindPresentCard("7001000102", "562917");
		sServer.addBalance(mUser, 30);

		// 没选支付方式
		pay.findViewById(R.id.nextbtn).performClick();
		assertEquals(pay.getString(R.string.please_choose_payment), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(pay).peekNextStartedActivity());

		// 北京、加急快递的支付方式
		ChoosePayWayActivity payment = open(pay, R.id.payway_layout, ChoosePayWayActivity.class);
		ListView types = (ListView) payment.findViewById(R.id.paywaylist);
		waitFor(() -> types.getAdapter() != null);
		assertEquals("[货到付款, 银联在线支付, 银行转账]", rows(types).toString());
		// Row 1 is UnionPay, whose id 22 is what the invoice intent carries at the end.
		types.performItemClick(null, 1, 1);
		back(pay, payment);
		assertEquals("银联在线支付", text(pay, R.id.paymentname));

		// 礼券: 激活一张适用的，列表刷新后选中
		ChooseGiftActivity gift = open(pay, R.id.usergift_layout, ChooseGiftActivity.class);
		ListView coupons = list(gift);
		waitFor(() -> coupons.getAdapter() != null);
		// Only the unsuitable 860003 is active, so the coupon list starts empty.
		assertEquals(0, coupons.getAdapter().getCount());
		AddGiftActivity add = open(gift, R.id.sendbtn, AddGiftActivity.class);
		type(add, R.id.giftnum, "860001");
		add.findViewById(R.id.activeBtn).performClick();
		waitFor(add::isFinishing);
		assertEquals("礼券激活成功", ShadowToast.getTextOfLatestToast());
		back(gift, add);
		// Coming back from the activation screen reloads the list, which then holds the new
		// coupon.
		waitFor(() -> coupons.getAdapter().getCount() == 1);
		assertTrue(texts(coupons.getAdapter().getView(0, null, coupons)).containsAll(Arrays.asList("860001", "¥10.0", "文学类图书满50元可用")));
		// 选中后按手机的返回键; 再进去仍选中，再按返回键礼券还在
		coupons.performItemClick(coupons.getAdapter().getView(0, null, coupons), 0, 0);
		gift.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		back(pay, gift);
		assertEquals("¥10.0", text(pay, R.id.usergift));
		ChooseGiftActivity giftAgain = open(pay, R.id.usergift_layout, ChooseGiftActivity.class);
		waitFor(() -> list(giftAgain).getAdapter() != null && list(giftAgain).getAdapter().getCount() == 1);
		// Going back without tapping anything keeps the earlier choice, so the coupon is still
		// ¥10.0.
		giftAgain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		back(pay, giftAgain);
		assertEquals("¥10.0", text(pay, R.id.usergift));
		// 之前选的礼券在已加载的列表之外 (第二页的第 21 张): 点这张照样选中
		ChooseGiftActivity far = Robolectric.buildActivity(ChooseGiftActivity.class, new Intent(giftAgain.getIntent()).putExtra("i", 20)).setup().get();
		waitFor(() -> list(far).getAdapter() != null && list(far).getAdapter().getCount() == 1);
		// Tapping the only loaded row still returns it as chosen, and the result's "present" holds
		// coupon 860001.
		list(far).performItemClick(list(far).getAdapter().getView(0, null, list(far)), 0, 0);
		far.findViewById(R.id.back_btn).performClick();
		assertEquals(860001, ((PriviLiaEntity.Present) shadowOf(far).getResultIntent().getSerializableExtra("present")).id);

		// 礼品卡: 绑定一张，两张都选
		ChooseCardActivity card = open(pay, R.id.card_layout, ChooseCardActivity.class);
		waitFor(() -> list(card).getAdapter() != null && list(card).getAdapter().getCount() == 1);
		AddGiftCardActivity bind = open(card, R.id.sendbtn, AddGiftCardActivity.class);
		type(bind, R.id.giftcard_num, "7001000101");
		type(bind, R.id.giftcard_pwd, "318204");
		bind.findViewById(R.id.bindBtn).performClick();
		waitFor(bind::isFinishing);
		assertEquals("礼品卡绑定成功", ShadowToast.getTextOfLatestToast());
		back(card, bind);
		// Taps both rows to choose both cards, then leaves with back.
		tickAll(card, 2);
		back(pay, card);
		// ¥70.0 is the two cards' balances added together.
		assertEquals("¥70.0", text(pay, R.id.giftcardprice));

		// 余额: 使用，再进去后返回则不用
		UseBalanceActivity balance = open(pay, R.id.balance_layout, UseBalanceActivity.class);
		waitFor(() -> "¥30.0".equals(text(balance, R.id.current_balance)));
		balance.findViewById(R.id.use_balance).performClick();
		back(pay, balance);
		assertEquals("¥30.0", text(pay, R.id.userbalance));
		UseBalanceActivity again = open(pay, R.id.balance_layout, UseBalanceActivity.class);
		// Leaving with back_btn without pressing use_balance clears the earlier choice, so the
		// balance shows 否.
		again.findViewById(R.id.back_btn).performClick();
		back(pay, again);
		assertEquals("否", text(pay, R.id.userbalance));

		pay.findViewById(R.id.nextbtn).performClick();
		Intent invoice = shadowOf(pay).getNextStartedActivity();
		assertEquals(AskforInvoiceActivity.class.getName(), invoice.getComponent().getClassName());
		// The invoice step receives every choice: payment 22, coupon 860001, both cards in number
		// order, and no balance after the last visit.
		assertEquals(22, ((PriviLiaEntity.Status) invoice.getSerializableExtra("payment")).id);
		assertEquals(860001, ((PriviLiaEntity.Present) invoice.getSerializableExtra("gift")).id);
		assertEquals(Arrays.asList("7001000101", "7001000102"), invoice.getStringArrayListExtra("giftcard"));
		assertFalse(invoice.getBooleanExtra("balance", true));
	}

	@Test
	public void invoiceLeadsToTheReportOfTheShopsBooksFeeAndDiscounts() throws Exception {
		// Row 2 is bank transfer, and two cards are bound and chosen.
		AskforInvoiceActivity invoice = invoice(2, "7001000103", "904451", "7001000104", "127736");
		invoice.findViewById(R.id.need_invoice).performClick();
		invoice.findViewById(R.id.invoice_company).performClick();
		assertEquals(View.VISIBLE, invoice.findViewById(R.id.company_edit).getVisibility());
		invoice.findViewById(R.id.nextbtn).performClick();
		assertEquals(invoice.getString(R.string.invoice_hint), ShadowToast.getTextOfLatestToast());
		// A company invoice with no company name stops here, showing the hint instead of the
		// report.
		assertNotEquals(CheckOrderActivity.class.getName(), shadowOf(invoice).peekNextStartedActivity().getComponent().getClassName());
		// 不要发票时不再要单位名称
		invoice.findViewById(R.id.no_need_invoice).performClick();
		invoice.findViewById(R.id.nextbtn).performClick();
		assertFalse(shadowOf(invoice).getNextStartedActivity().getBooleanExtra("isneedinvoice", true));

		invoice.findViewById(R.id.need_invoice).performClick();
		type(invoice, R.id.company_edit, "书香科技有限公司");
		// With the company name filled in, next leads to the order report.
		CheckOrderActivity check = checkOrder(invoice);
		// 购物车中这家店的书 (不含另一家店的远山来信)，运费、礼券、两张礼品卡、余额，还需支付
		assertEquals("[长河落日, 雾中城]", rows((ListView) check.findViewById(R.id.productlist)).toString());
		assertEquals("[银行转账, 是, 是, 是, 是]", Arrays.asList(text(check, R.id.paymentname), text(check, R.id.gift_type),
				text(check, R.id.giftcard_type), text(check, R.id.balance_type), text(check, R.id.invoice)).toString());
		// 94.9 is 2 × 32.5 for 长河落日 plus 29.9 for 雾中城.
		assertEquals("¥94.9", text(check, R.id.product_price));
		assertEquals("¥15.0", text(check, R.id.order_price));
		assertEquals("[运      费, +, ¥15.0, 礼券, -, ¥10.0, 礼品卡, -, ¥80.0, 账户余额, -, ¥8.5]",
				texts(check.findViewById(R.id.choosetypelayout)).toString());
		// 94.9 + 15.0 − 10.0 − 80.0 − 8.5 = 11.4 still to pay.
		assertEquals("¥11.4", text(check, R.id.need_pay_price));
	}

	@Test
	public void submitMakesTheOrderOfTheReportAndOpensTheTransferPage() throws Exception {
		CheckOrderActivity check = checkOrder(invoice(2, "7001000105", "683302"));
		// 会话在提交前过期: 登录后再下单
		String user = mUser;
		logOut();
		check.findViewById(R.id.submit_btn).performClick();
		SubmitOrderActivity submit = Robolectric.buildActivity(SubmitOrderActivity.class, shadowOf(check).getNextStartedActivity()).setup().get();
		// The submit screen meets a logged-out user, and the order is only made after the login it
		// asks for.
		retryAfterLogin(submit, () -> logIn(user));
		PriviLiaInfo info = PriviLiaCommon.getPriviLiaInfo();
		waitFor(() -> submit.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
		assertTrue(text(submit, R.id.order_num).matches("\\d{8}"));
		// Three books, two 长河落日 and one 雾中城; 109.9 = 94.9 + 15.0, and 109.9 − 10.0 − 8.5 − 71.4 =
		// 20.0 comes from the card, whose balance is 0 afterwards.
		assertEquals("[3, ¥109.9, 银行转账, 应付金额：¥71.4]", Arrays.asList(text(submit, R.id.product_num), text(submit, R.id.total_price),
				text(submit, R.id.paymentname), text(submit, R.id.need_pay)).toString());

		// 服务器: 这些书出了购物车，礼券、礼品卡和余额已用掉
		List<PriviLiaEntity.Shop> shops = info.getShoppingCart().shoppingcart.shops;
		assertEquals(1, shops.size());
		assertEquals("远山来信", shops.get(0).itemList.get(0).name);
		assertEquals(0, info.getPresentCard(1, 20).presentcardlist.get(0).balance, 0);
		assertEquals(0, info.getAccount().account.balance, 0);
		// A null list means the coupon is spent, so none is offered for these books any more.
		assertNull(info.getOrderPresent("1001*2", 1, 20).presentList);

		// 银行转账说明: 代码写的网址，替身按路径回答
		assertEquals("银行转账说明", text(submit, R.id.payintime));
		submit.findViewById(R.id.payintime).performClick();
		Intent web = shadowOf(submit).getNextStartedActivity();
		// The address is the one the app builds, not one taken from the server.
		assertEquals("http://www.shop.example/fragment/44", web.getStringExtra("url"));
		try (InputStream page = new URL(web.getStringExtra("url")).openStream()) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("请按订单金额转账"));
		}
	}

	@Test
	public void unionPayGetsTheTransactionNumberAndTheStandInAnswersUnpaid() throws Exception {
		// Row 1 is UnionPay, and no gift cards are given.
		SubmitOrderActivity submit = submit(checkOrder(invoice(1)));
		assertEquals(View.VISIBLE, submit.findViewById(R.id.pay_intime_prompt).getVisibility());
		submit.findViewById(R.id.payintime).performClick();
		// The plugin is started for a result, with the transaction number as the "tn" extra.
		ShadowActivity.IntentForResult plugin = started(submit, UPPayAssistEx.PluginActivity.class);
		PriviLiaEntity.GenOrderForm form = PriviLiaCommon.getPriviLiaInfo().getOrderGenorder(text(submit, R.id.order_num)).genOrderForm;
		assertEquals(form.tn, plugin.intent.getStringExtra("tn"));
		// isRepeatOrder is already set on the server's form for this order.
		assertTrue(form.isRepeatOrder);

		// 替身的支付界面立即回答未支付: 界面提示，订单仍待支付
		Activity screen = Robolectric.buildActivity(UPPayAssistEx.PluginActivity.class, plugin.intent).setup().get();
		shadowOf(submit).receiveResult(plugin.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		waitFor(() -> true);
		assertEquals("支付失败！", ShadowToast.getTextOfLatestToast());
		// Payment failed, yet the screen stays open and the transaction number is unchanged, so
		// paying again uses the same number.
		assertFalse(submit.isFinishing());
		assertEquals(form.tn, PriviLiaCommon.getPriviLiaInfo().getOrderGenorder(text(submit, R.id.order_num)).genOrderForm.tn);
	}

	@Test
	public void couponsAndGiftCardsKeepTheirRules() throws Exception {
		logInNewUser();
		PriviLiaInfo info = PriviLiaCommon.getPriviLiaInfo();
		// The first user binds the card, so the second user's try below is refused even with the
		// right password.
		assertEquals(0, info.bindPresentCard("7001000107", "771046").errorCode);
		logInNewUser();
		assertEquals("礼券号码不正确", info.activePresent("123456").errorDetail);
		assertEquals(0, info.activePresent("860001").errorCode);
		assertEquals("该礼券已激活", info.activePresent("860001").errorDetail);
		// The wrong password is refused with the same message as a wrong card number.
		assertEquals("礼品卡号或密码不正确", info.bindPresentCard("7001000108", "000000").errorDetail);
		assertEquals("这张礼品卡已被绑定", info.bindPresentCard("7001000107", "771046").errorDetail);
		// 文学类满50元: 一本诗集不够，三本够
		assertNull(info.getOrderPresent("1004*1", 1, 20).presentList);
		assertEquals(860001, info.getOrderPresent("1004*3", 1, 20).presentList.get(0).id);
	}

	/** A new user with the books in the cart and a Beijing address, at the pay way step from the cart tab (express, fee 15 yuan). */
	private PayWayActivity payWay(long... books) throws Exception {
		mUser = logInNewUser();
		PriviLiaInfo info = PriviLiaCommon.getPriviLiaInfo();
		for (long book : books) {
			info.addShoppingCart(book, 0);
		}
		info.addAddress("朝阳路1号", 110105, 110100, 110000, "王小明", "wang@example.com", "13800138000", "", "100020", 1);
		StartActivity host = Robolectric.buildActivity(StartActivity.class).setup().get();
		final Activity cart = showTab(host, 3);
		// The clear button shows once the cart has loaded, and tapping it here starts checkout at
		// the address choice.
		waitFor(() -> cart.findViewById(R.id.clearbtn).getVisibility() == View.VISIBLE);
		cart.findViewById(R.id.clearbtn).performClick();
		waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
		ChooseAddrActivity address = Robolectric.buildActivity(ChooseAddrActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		// The address screen's modifybtn shows once the addresses have loaded, and tapping it goes
		// on to the delivery type.
		waitFor(() -> address.findViewById(R.id.modifybtn).getVisibility() == View.VISIBLE);
		address.findViewById(R.id.modifybtn).performClick();
		DeliveryTypeActivity delivery = Robolectric.buildActivity(DeliveryTypeActivity.class, shadowOf(address).getNextStartedActivity()).setup().get();
		waitFor(() -> ((ViewGroup) delivery.findViewById(R.id.delivery_name_layout)).getChildCount() == 3);
		// Next is pressed without tapping any delivery option.
		delivery.findViewById(R.id.nextbtn).performClick();
		return Robolectric.buildActivity(PayWayActivity.class, shadowOf(delivery).getNextStartedActivity()).setup().get();
	}

	/**
	 * At the pay way step with 长河落日 ×2 and 雾中城 (and 远山来信 of another shop) in the cart, chooses the payment type at row,
	 * the coupon 860001 (10 yuan), the gift cards given (number, password ...) and a balance of 8.50; returns the invoice step.
	 */
	private AskforInvoiceActivity invoice(int row, String... cards) throws Exception {
		// 1001 twice and 1002 from one shop, plus 1003 from another shop, which the report leaves
		// out.
		PayWayActivity pay = payWay(1001, 1001, 1002, 1003);
		PriviLiaInfo info = PriviLiaCommon.getPriviLiaInfo();
		info.activePresent("860001");
		// Cards come as number and password pairs, so an odd count would index past the end.
		for (int i = 0; i < cards.length; i += 2) {
			info.bindPresentCard(cards[i], cards[i + 1]);
		}
		sServer.addBalance(mUser, 8.5);
		ChoosePayWayActivity payment = open(pay, R.id.payway_layout, ChoosePayWayActivity.class);
		ListView types = (ListView) payment.findViewById(R.id.paywaylist);
		waitFor(() -> types.getAdapter() != null);
		types.performItemClick(null, row, row);
		back(pay, payment);
		ChooseGiftActivity gift = open(pay, R.id.usergift_layout, ChooseGiftActivity.class);
		// The only coupon is 860001, so one row is chosen.
		tickAll(gift, 1);
		back(pay, gift);
		if (cards.length > 0) {
			ChooseCardActivity card = open(pay, R.id.card_layout, ChooseCardActivity.class);
			// One row per number and password pair, because a new user has no other cards.
			tickAll(card, cards.length / 2);
			back(pay, card);
		}
		UseBalanceActivity balance = open(pay, R.id.balance_layout, UseBalanceActivity.class);
		// Waits until the balance screen shows the 8.5 added above before choosing to use it.
		waitFor(() -> "¥8.5".equals(text(balance, R.id.current_balance)));
		balance.findViewById(R.id.use_balance).performClick();
		back(pay, balance);
		pay.findViewById(R.id.nextbtn).performClick();
		return Robolectric.buildActivity(AskforInvoiceActivity.class, shadowOf(pay).getNextStartedActivity()).setup().get();
	}

	/** Next on the invoice step; returns the order report once it shows. */
	private static CheckOrderActivity checkOrder(AskforInvoiceActivity invoice) throws Exception {
		invoice.findViewById(R.id.nextbtn).performClick();
		CheckOrderActivity check = Robolectric.buildActivity(CheckOrderActivity.class, shadowOf(invoice).getNextStartedActivity()).setup().get();
		// The submit button shows once the report has loaded.
		waitFor(() -> check.findViewById(R.id.submit_btn).getVisibility() == View.VISIBLE);
		return check;
	}

	/** Submits the order; returns the screen once it shows the order. */
	private static SubmitOrderActivity submit(CheckOrderActivity check) throws Exception {
		check.findViewById(R.id.submit_btn).performClick();
		SubmitOrderActivity submit = Robolectric.buildActivity(SubmitOrderActivity.class, shadowOf(check).getNextStartedActivity()).setup().get();
		waitFor(() -> submit.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
		return submit;
	}

	/** Waits for the list of coupons or cards to hold rows, taps each, then goes back. */
	private static void tickAll(Activity screen, int rows) throws Exception {
		ListView list = list(screen);
		// The exact row count is awaited so that every row exists before it is tapped.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		for (int i = 0; i < rows; i++) {
			// A tap on a row selects it; the taps are in row order.
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		}
		// back_btn returns the selection as the screen's result.
		screen.findViewById(R.id.back_btn).performClick();
	}

	/** The first text of each row. */
	private static List<String> rows(ListView list) {
		String[] rows = new String[list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++) {
			// Row views are built fresh from the adapter, and only their first text is kept.
			rows[i] = texts(list.getAdapter().getView(i, null, list)).get(0);
		}
		return Arrays.asList(rows);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
