/*
 * Drives the app under Robolectric from the host StartActivity through the book detail to
 * ShareActivity, then checks the posts recorded by the Weibo and TencentWeibo objects that
 * PriviLiaCommon shares. Robolectric only records started activities, so follow builds each next
 * screen from its recorded intent, and authorization pages are built by hand with their results
 * fed back. The account test rebuilds ShareAccountActivity to check what binding and unbinding
 * leave stored.
 */
package com.privilia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.privilia.global.PriviLiaCommon;

import sinaweibo.Weibo;
import tencentweibo.TencentWeibo;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTestCase {

	@Test
	public void productSharesToSinaAndTencentWeibo() throws Exception {
		// Set before the host is built, so the app sees mounted external storage from its first
		// check on.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StartActivity host = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Tabs are embedded activities, and the home screen is whichever one the
		// LocalActivityManager currently shows.
		final Activity home = host.getLocalActivityManager().getCurrentActivity();
		waitFor(() -> home.findViewById(R.id.onelayout) != null && home.findViewById(R.id.onelayout).getVisibility() == View.VISIBLE);
		home.findViewById(R.id.onelayout).performClick();
		final ProductDetailActivity detail = follow(host, ProductDetailActivity.class);
		waitFor(() -> ((TextView) detail.findViewById(R.id.productname)).length() > 0
				&& ((ViewPager) detail.findViewById(R.id.imagepager)).getAdapter() != null);
		// The test fetches the cover itself, so both posts can be compared byte for byte with what
		// that address serves.
		byte[] image = download("http://www.bookstore.example/images/book1001big.png");

		// 新浪微博: 未登录时先授权，然后连图片一起发出
		final ShareActivity sina = share(detail);
		String text = "长河落日-畅读书城 http://www.bookstore.example/product/1001";
		assertEquals(text, ((EditText) sina.findViewById(R.id.share_content)).getText().toString());
		sina.findViewById(R.id.sendbtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sinashare).performClick();
		// Weibo.authorize posts onComplete to the main looper, so the share page finishes only
		// after waiting.
		waitFor(() -> sina.isFinishing());
		assertEquals(sina.getString(R.string.content_share_successfully), ShadowToast.getTextOfLatestToast());
		List<Weibo.Post> sent = PriviLiaCommon.GetWeiboInstance().getPosts();
		// The Weibo object is shared and may hold earlier posts; getPosts lists oldest first, so
		// the last entry is this share.
		assertEquals(text, sent.get(sent.size() - 1).text);
		assertArrayEquals(image, sent.get(sent.size() - 1).image);

		// 空的内容只提示；腾讯微博授权页返回授权后发出
		final ShareActivity tencent = share(detail);
		// Whitespace-only text counts as empty: sending is refused with a toast and no target
		// dialog opens.
		type(tencent, R.id.share_content, "  ");
		tencent.findViewById(R.id.sendbtn).performClick();
		assertEquals(tencent.getString(R.string.error_content_null), ShadowToast.getTextOfLatestToast());
		type(tencent, R.id.share_content, "好书推荐：长河落日");
		// The typed text is 9 characters long, and 131 is 140 minus 9.
		assertEquals("131", ((TextView) tencent.findViewById(R.id.countlimit)).getText().toString());
		tencent.findViewById(R.id.sendbtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.txshare).performClick();
		// The authorization request is only recorded, so the test builds that page from the
		// request and hands its code and data back through receiveResult, which reaches the share
		// page's onActivityResult.
		ShadowActivity.IntentForResult request = shadowOf(tencent).getNextStartedActivityForResult();
		Activity authorize = Robolectric.buildActivity(TencentAuthorizeActivity.class, request.intent).setup().get();
		shadowOf(tencent).receiveResult(request.intent, shadowOf(authorize).getResultCode(), shadowOf(authorize).getResultIntent());
		waitFor(() -> tencent.isFinishing());
		assertEquals(tencent.getString(R.string.content_share_successfully), ShadowToast.getTextOfLatestToast());
		List<TencentWeibo.Post> posted = PriviLiaCommon.GetTencentWeiboInstance().getPosts();
		assertEquals("好书推荐：长河落日", posted.get(posted.size() - 1).text);
		assertArrayEquals(image, posted.get(posted.size() - 1).image);
	}

	@Test
	public void moreTabBindsAndUnbindsWeiboAccounts() throws Exception {
		StartActivity host = Robolectric.buildActivity(StartActivity.class).setup().get();
		GridView accounts = (GridView) showTab(host, 4).findViewById(R.id.account_grid);
		// Position 7 is expected to start the account page for a result, which the test then
		// builds from the recorded intent.
		accounts.performItemClick(null, 7, 7);
		Intent open = shadowOf(host).getNextStartedActivityForResult().intent;
		final ShareAccountActivity bind = Robolectric.buildActivity(ShareAccountActivity.class, open).setup().get();
		assertEquals(View.GONE, bind.findViewById(R.id.sina_bind_btn).getVisibility());
		assertEquals(View.GONE, bind.findViewById(R.id.tx_bind_btn).getVisibility());

		// 点一行绑定: 新浪立即授权，腾讯经授权页返回
		bind.findViewById(R.id.sina_account).performClick();
		// Sina binds through Weibo.authorize, whose callback is posted to the main looper, so this
		// needs a wait; the Tencent result below is delivered synchronously.
		waitFor(() -> bind.findViewById(R.id.sina_bind_btn).getVisibility() == View.VISIBLE);
		bind.findViewById(R.id.qq_account).performClick();
		ShadowActivity.IntentForResult request = shadowOf(bind).getNextStartedActivityForResult();
		Activity authorize = Robolectric.buildActivity(TencentAuthorizeActivity.class, request.intent).setup().get();
		shadowOf(bind).receiveResult(request.intent, shadowOf(authorize).getResultCode(), shadowOf(authorize).getResultIntent());
		assertEquals(View.VISIBLE, bind.findViewById(R.id.tx_bind_btn).getVisibility());
		// 新浪书友 is the screen name Weibo.authorize stores.
		assertEquals("[新浪书友, 腾讯书友]", Arrays.asList(text(bind, R.id.sinaname), text(bind, R.id.qqname)).toString());

		// 再次打开仍显示已绑定的账号; 解除绑定
		ShareAccountActivity again = Robolectric.buildActivity(ShareAccountActivity.class, open).setup().get();
		// A new page built from the same intent shows both names, so they come from stored state.
		assertEquals("[新浪书友, 腾讯书友]", Arrays.asList(text(again, R.id.sinaname), text(again, R.id.qqname)).toString());
		again.findViewById(R.id.sina_bind_btn).performClick();
		again.findViewById(R.id.tx_bind_btn).performClick();
		// After unbinding, each row falls back to the service's own name.
		assertEquals("[新浪微博, 腾讯微博]", Arrays.asList(text(again, R.id.sinaname), text(again, R.id.qqname)).toString());
		// A third page confirms that the unbinding was stored as well.
		ShareAccountActivity unbound = Robolectric.buildActivity(ShareAccountActivity.class, open).setup().get();
		assertEquals(View.GONE, unbound.findViewById(R.id.sina_bind_btn).getVisibility());
		assertEquals(View.GONE, unbound.findViewById(R.id.tx_bind_btn).getVisibility());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps the detail page's share button and waits until the share page shows the book's picture. */
	private static ShareActivity share(ProductDetailActivity detail) throws Exception {
		detail.findViewById(R.id.shareBtn).performClick();
		final ShareActivity share = follow(detail, ShareActivity.class);
		waitFor(() -> ((ImageView) share.findViewById(R.id.shareimage)).getDrawable() != null);
		return share;
	}

	private static byte[] download(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Takes the next recorded intent, checks that it names the expected screen, and builds that
	 * screen with it; each call consumes one intent, so calls must follow the order of the starts.
	 */
	private static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
