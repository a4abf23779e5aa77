/*
 * Drives checkout from start to finish against the in-process server: the cart tab inside
 * StartActivity, the address chooser, the add-address form with its area picker, the delivery
 * types and the hand-off to PayWayActivity. Data is put in place through PriviLiaInfo calls, and
 * each later screen is built from the intent the screen before it started, so it gets the extras
 * the app passes along. The helpers cover the repeated steps: reaching the address screen,
 * choosing in an area dialog, finding a cart row by book name and pressing a row button.
 */
package com.privilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.privilia.baidu.BMapApiApp;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.net.PriviLiaInfo;
import com.privilia.widget.MyPullToRefreshListView;

/** The cart tab, the shipping address (choose, add with the area picker, locate) and the delivery type. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest extends AppTestCase {

	@Test
	public void cartAsksForLoginThenEditsQuantitiesAndChecksOutAShop() throws Exception {
		StartActivity host = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Tab 3 is the cart. Without an account it makes the host start LoginActivity, which is
		// checked before any login.
		final Activity cart = showTab(host, 3);
		waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
		// The login request is found on the host's shadow, not the tab's.
		ShadowActivity.IntentForResult login = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		logInNewUser();
		PriviLiaInfo info = PriviLiaCommon.getPriviLiaInfo();
		// The three adds give quantities 2, 1 and 25, and the 25 copies of 1024 make the later +1
		// on that row fail.
		info.addShoppingCart(1001, 0);
		info.addShoppingCart(1001, 0);
		info.addShoppingCart(1003, 0);
		for (int i = 0; i < 25; i++) { // 全部库存
			info.addShoppingCart(1024, 0);
		}
		// Request code 1 with RESULT_OK plays out the login finishing, after which the tab loads
		// the cart from the server.
		deliverToTab(host, 1, Activity.RESULT_OK);
		waitFor(() -> texts(cart.getWindow().getDecorView()).contains("长河落日"));
		// First shop: 32.5 × 2 = 65.0. Second shop: 1489.5 covers 远山来信 at 27.0 plus the 25 copies
		// of the other book, so 1462.5 / 25 = 58.5 each.
		assertTrue(texts(cart.getWindow().getDecorView()).toString(), texts(cart.getWindow().getDecorView()).containsAll(Arrays.asList(
				"店铺： 畅读书城自营", "长河落日", "¥ 32.5", "2", "¥ 65.0", "店铺： 墨香书店", "远山来信", "¥ 27.0", "Haskell函数式编程", "25", "¥ 1489.5")));
		// The badge sums the quantities: 2 + 1 + 25 = 28.
		assertEquals("28", PriviLiaCommon.mCountText.getText().toString());

		// 编辑: 显示删除，+1
		cart.findViewById(R.id.editbtn).performClick();
		assertEquals(View.VISIBLE, row(cart, "远山来信").findViewById(R.id.modifybtn).getVisibility());
		// In edit mode the checkout button is hidden.
		assertEquals(View.GONE, cart.findViewById(R.id.clearbtn).getVisibility());
		// Row buttons are pressed with a single touch-down event rather than performClick.
		touch(row(cart, "远山来信").findViewById(R.id.cartadd));
		waitFor(() -> "29".equals(PriviLiaCommon.mCountText.getText().toString()));
		assertEquals("2", ((TextView) row(cart, "远山来信").findViewById(R.id.count)).getText().toString());
		// One more 27.0 copy: 1489.5 + 27.0 = 1516.5.
		assertTrue(texts(cart.getWindow().getDecorView()).contains("¥ 1516.5"));

		// 超过库存: 购物车的异常列表显示在提示框里，数量不变
		touch(row(cart, "Haskell函数式编程").findViewById(R.id.cartadd));
		waitFor(() -> "提示".equals(alertTitle()));
		assertEquals("1: 《Haskell函数式编程》库存只有25件", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// The failed add leaves the quantity and the badge as they were.
		assertEquals("25", ((TextView) row(cart, "Haskell函数式编程").findViewById(R.id.count)).getText().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// 删除: 第一家店铺的唯一一本没了，店铺也不再显示
		touch(row(cart, "长河落日").findViewById(R.id.modifybtn));
		// Removing the quantity-2 row takes the badge from 29 to 27.
		waitFor(() -> "27".equals(PriviLiaCommon.mCountText.getText().toString()));
		assertFalse(texts(cart.getWindow().getDecorView()).contains("店铺： 畅读书城自营"));

		// 完成: 删除按钮隐去，结算按钮回来
		cart.findViewById(R.id.editbtn).performClick();
		assertEquals(View.GONE, row(cart, "远山来信").findViewById(R.id.modifybtn).getVisibility());
		assertEquals("编辑", ((TextView) cart.findViewById(R.id.editbtn)).getText().toString());

		// 结算所选店铺
		cart.findViewById(R.id.shop_layout).performClick();
		cart.findViewById(R.id.clearbtn).performClick();
		// Checkout starts a plain activity, not one for a result, and it shows on the host because
		// the cart is an embedded tab.
		waitFor(() -> shadowOf(host).peekNextStartedActivity().getComponent().getClassName().equals(ChooseAddrActivity.class.getName()));
		Intent choose = shadowOf(host).getNextStartedActivity();
		assertEquals(ChooseAddrActivity.class.getName(), choose.getComponent().getClassName());
		PriviLiaEntity.Shop shop = (PriviLiaEntity.Shop) choose.getSerializableExtra("product");
		assertEquals("墨香书店", shop.shopName);
		assertEquals(2, shop.itemList.size());
	}

	@Test
	public void cartFromTheBookPageLogsInAndLeavesNoSpinner() throws Exception {
		// With isdetail set the cart is built as its own activity rather than inside
		// StartActivity.
		ActivityController<ShoppingCartTab> controller = Robolectric.buildActivity(ShoppingCartTab.class,
				new Intent().putExtra("isdetail", true)).setup();
		ShoppingCartTab cart = controller.get();
		ShadowActivity.IntentForResult login = started(cart, LoginActivity.class);
		logInNewUser();
		PriviLiaCommon.getPriviLiaInfo().addShoppingCart(1001, 0);
		// 登录返回后 onActivityResult 与 onResume 各取一次购物车
		controller.pause();
		shadowOf(cart).receiveResult(login.intent, Activity.RESULT_OK, null);
		controller.resume();
		waitFor(() -> texts(cart.getWindow().getDecorView()).contains("长河落日"));
		// getShownDialogs keeps every dialog ever shown, so each of them must have been dismissed
		// by now.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void addressAddedWithTheAreaPickerIsListed() throws Exception {
		logInNewUser();
		// One book gives the cart a shop to check out; the new user has no addresses.
		PriviLiaCommon.getPriviLiaInfo().addShoppingCart(1006, 0);
		final ChooseAddrActivity choose = checkout();
		final ListView list = list(choose);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount()); // 只有新增地址的页脚
		assertEquals(View.GONE, choose.findViewById(R.id.modifybtn).getVisibility());
		// With no addresses, position 0 is the add footer, and clicking it starts
		// AddAddressActivity for a result.
		list.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult add = shadowOf(choose).getNextStartedActivityForResult();
		AddAddressActivity form = Robolectric.buildActivity(AddAddressActivity.class, add.intent).setup().get();

		// 收货人为空 (没有焦点)
		form.findViewById(R.id.okbtn).performClick();
		// The form reports each failed check as an alert title.
		assertEquals(form.getString(R.string.address_name_null), alertTitle());

		// 定位不到 (地图 Key 不通过)，20 秒后省份列表备好，手动选择地区
		Thread.sleep(15000);
		waitFor(() -> form.getString(R.string.location_error).equals(ShadowToast.getTextOfLatestToast()));
		// The province picker is opened only after mAreaMap has an entry under key 0.
		waitFor(() -> PriviLiaCommon.mAreaMap.get(0L) != null);
		// Each pick decides the next list: index 2 gives 广东省 and its two cities, then index 1
		// gives 深圳市, and index 1 again gives 南山区.
		assertEquals("[北京市, 上海市, 广东省]", pick(form, R.id.proviceedit, 2).toString());
		assertEquals("[广州市, 深圳市]", pick(form, R.id.cityedit, 1).toString());
		assertEquals("[福田区, 南山区]", pick(form, R.id.districtedit, 1).toString());
		assertEquals("广东省 深圳市 南山区", ((TextView) form.findViewById(R.id.provicename)).getText() + " "
				+ ((TextView) form.findViewById(R.id.cityname)).getText() + " " + ((TextView) form.findViewById(R.id.districtname)).getText());

		// 格式不对的邮编、手机、电话、邮箱各有提示
		type(form, R.id.personname, "林小满");
		type(form, R.id.detailname, "科技园路1号");
		// Each row is a field, a text and the string id of the expected alert title, or 0 for a
		// valid value that isn't submitted. Rows run in order, so every bad value is replaced by a
		// good one before the next field is tried; an empty mobile number passes.
		Object[][] fields = { { R.id.zipname, "51805", R.string.input_correct_zipcode }, { R.id.zipname, "518057", 0 },
				{ R.id.mobilename, "12345678901", R.string.send_complaint_phone_error }, { R.id.mobilename, "", 0 },
				{ R.id.phonename, "0755-123", R.string.input_correct_phone }, { R.id.phonename, "0755-26001234", 0 },
				{ R.id.emailname, "lin@example", R.string.send_complaint_email_error }, { R.id.emailname, "lin@example.com", 0 } };
		for (Object[] field : fields) {
			type(form, (Integer) field[0], (String) field[1]);
			if ((Integer) field[2] != 0) {
				form.findViewById(R.id.okbtn).performClick();
				// The typed text is the assertion message, so a failure names the value.
				assertEquals((String) field[1], form.getString((Integer) field[2]), alertTitle());
			}
		}

		// 填好: 服务器保存 (连点两下也只存一次)，返回后列表刷新
		form.findViewById(R.id.okbtn).performClick();
		form.findViewById(R.id.okbtn).performClick();
		waitFor(() -> form.isFinishing());
		assertEquals(form.getString(R.string.add_address_successfully), ShadowToast.getTextOfLatestToast());
		// Only the form's result code is handed back, with no data.
		shadowOf(choose).receiveResult(add.intent, shadowOf(form).getResultCode(), null);
		// Two items: the new address and the add footer.
		waitFor(() -> list.getAdapter().getCount() == 2);
		// The address line joins province, city, district and street with no spaces.
		assertEquals("[林小满, 0755-26001234, 广东省深圳市南山区科技园路1号]", texts(list.getAdapter().getView(0, null, list)).toString());
		assertEquals(View.VISIBLE, choose.findViewById(R.id.modifybtn).getVisibility());
	}

	@Test
	public void mapKeyIsRefusedSoNoLocationFillsTheArea() throws Exception {
		// 启动时 SDK 拒绝占位的授权 Key: 应用自己的提示
		assertTrue(ShadowToast.showedToast("请在BMapApiDemoApp.java文件输入正确的授权Key！"));
		// m_bKeyRight is read by reflection from BMapApiApp.mApp.
		assertFalse((Boolean) ReflectionHelpers.getField(BMapApiApp.mApp, "m_bKeyRight"));

		// 手机上有定位，但地图 SDK 不给位置: 地区仍空着
		ActivityController<AddAddressActivity> controller = Robolectric.buildActivity(AddAddressActivity.class).setup();
		LocationManager locations = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
		// The fix uses the same coordinates that are sent to the server below.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(22.54);
		here.setLongitude(113.94);
		shadowOf(locations).simulateLocation(here);
		// Half a second for a location callback to arrive, then one looper round; the province
		// field must still be empty.
		Thread.sleep(500);
		waitFor(() -> true);
		assertEquals("", ((TextView) controller.get().findViewById(R.id.provicename)).getText().toString());
		// The form's lifecycle is ended before the direct server call.
		controller.pause().stop().destroy();

		// 服务器按位置找最近的区县，只是没有位置送到它
		PriviLiaEntity.AreaAddress near = PriviLiaCommon.getPriviLiaInfo().getAreaByLocation(22.54, 113.94).areaAddress;
		assertEquals("广东省 深圳市 南山区", near.province.name + " " + near.city.name + " " + near.district.name);
	}

	@Test
	public void chosenAddressShowsItsDeliveryTypesThenPayWay() throws Exception {
		logInNewUser();
		PriviLiaInfo info = PriviLiaCommon.getPriviLiaInfo();
		info.addShoppingCart(1001, 0);
		// Two addresses for the same receiver, and only the first has its last argument set to 1.
		info.addAddress("朝阳路1号", 110105, 110100, 110000, "王小明", "wang@example.com", "13800138000", "", "100020", 1);
		info.addAddress("科技园路2号", 440305, 440300, 440000, "王小明", "wang@example.com", "13800138000", "", "518057", 0);
		ChooseAddrActivity choose = checkout();
		final ListView list = list(choose);
		// Three items: two addresses and the add footer.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// Position 1 is chosen before the list changes under the screen.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// 默认地址在别处删掉，刷新后只剩一个: 下一步用它
		info.deleteAddress(info.getAddressList().addressList.get(0).addressId);
		((MyPullToRefreshListView) choose.findViewById(R.id.container)).clickrefresh();
		// Two items: the one address left and the footer.
		waitFor(() -> list.getAdapter().getCount() == 2);
		// The next step goes on with 科技园路2号, as the PayWayActivity extras confirm.
		choose.findViewById(R.id.modifybtn).performClick();

		// 深圳的配送方式与运费，加急快递有送货时间可选
		final DeliveryTypeActivity delivery = Robolectric.buildActivity(DeliveryTypeActivity.class,
				shadowOf(choose).getNextStartedActivity()).setup().get();
		final ViewGroup types = (ViewGroup) delivery.findViewById(R.id.delivery_name_layout);
		// Two delivery types for this address; only the first, the express one, shows fast_layout
		// with its delivery times.
		waitFor(() -> types.getChildCount() == 2);
		assertEquals("加急快递（运费¥20.00）", texts(types.getChildAt(0).findViewById(R.id.type_layout)).get(0));
		assertEquals("[普通快递（运费¥8.00）]", texts(types.getChildAt(1)).toString());
		assertEquals(View.VISIBLE, types.getChildAt(0).findViewById(R.id.fast_layout).getVisibility());
		// week_day picks a delivery time, which arrives at PayWayActivity as the deliveryoption
		// extra.
		delivery.findViewById(R.id.week_day).performClick();
		delivery.findViewById(R.id.nextbtn).performClick();

		Intent payWay = shadowOf(delivery).getNextStartedActivity();
		assertEquals(PayWayActivity.class.getName(), payWay.getComponent().getClassName());
		assertEquals(DeliveryTypeActivity.DELIVERY_WEEK_DAY, payWay.getLongExtra("deliveryoption", 0));
		// No type row was tapped, yet the type passed on has id 3.
		assertEquals(3, ((PriviLiaEntity.Status) payWay.getSerializableExtra("delivery")).id);
		assertEquals("科技园路2号", ((PriviLiaEntity.Address) payWay.getSerializableExtra("address")).address);
		// Building PayWayActivity from the intent shows that it starts with these extras.
		Robolectric.buildActivity(PayWayActivity.class, payWay).setup();
	}

	/** The cart tab's checkout of its first shop, as a logged-in user; returns the address screen it opens. */
	private static ChooseAddrActivity checkout() throws Exception {
		StartActivity host = Robolectric.buildActivity(StartActivity.class).setup().get();
		final Activity cart = showTab(host, 3);
		// clearbtn shows once the cart has loaded with items, so the tap waits for it.
		waitFor(() -> cart.findViewById(R.id.clearbtn).getVisibility() == View.VISIBLE);
		cart.findViewById(R.id.clearbtn).performClick();
		// Checkout is a plain start on the host, so the request is peeked from the started queue,
		// not the for-result one.
		waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(ChooseAddrActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
	}

	/** Opens an area chooser, picks the row at index and returns the names it listed. */
	private static List<String> pick(AddAddressActivity form, int field, int index) throws Exception {
		// The previous dialog is remembered so the wait only ends on a new one that is showing and
		// holds areaGroup.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		form.findViewById(field).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.areaGroup) != null);
		ListView areas = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.areaGroup);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < areas.getAdapter().getCount(); i++) {
			// The items are PriviLiaEntity.Status; their names are read before the click closes
			// the dialog.
			names.add(((PriviLiaEntity.Status) areas.getAdapter().getItem(i)).name);
		}
		// The click fills the form field the dialog was opened for.
		areas.performItemClick(null, index, index);
		return names;
	}

	/** The cart row that shows the book. */
	private static View row(Activity cart, String name) {
		// Each child of itemlayout is one shop with its own ListView. Rows come fresh from the
		// adapter, so the returned view is a new one, and tests act on it only through its
		// buttons.
		ViewGroup shops = (ViewGroup) cart.findViewById(R.id.itemlayout);
		for (int i = 0; i < shops.getChildCount(); i++) {
			ListView list = (ListView) shops.getChildAt(i).findViewById(R.id.shoplist);
			for (int j = 0; j < list.getAdapter().getCount(); j++) {
				View row = list.getAdapter().getView(j, null, list);
				if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
					return row;
				}
			}
		}
		// Fails the test when no shop lists the book.
		throw new AssertionError(name + " not in the cart");
	}

	private static void touch(View button) {
		// A single ACTION_DOWN at time 0 and position 0,0, with no matching UP.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}
}
