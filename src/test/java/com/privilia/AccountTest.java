/*
 * Robolectric tests that drive the start screen's tabs. They cover logging in and out, the login
 * surviving a restart, registration, and the more tab's grids. Screens started by the app are not
 * launched on their own, so each test builds the next activity from the recorded intent and checks
 * the alerts, results and text that come back.
 */
package com.privilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import com.privilia.global.FeatureFunction;
import com.privilia.global.PriviLiaCommon;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestCase {

	@Test
	public void logInShowsAccountThenLogOut() throws Exception {
		StartActivity host = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Tab index 4 must hold MoreTab, since the result is cast to it.
		MoreTab more = (MoreTab) showTab(host, 4);
		Button loginButton = (Button) more.findViewById(R.id.loginbtn);
		assertEquals(host.getString(R.string.login), loginButton.getText().toString());
		assertEquals(View.GONE, more.findViewById(R.id.balance_layout).getVisibility());

		loginButton.performClick();
		// The request is recorded on the host, because the tab's activity is embedded in it, and
		// it must carry MoreTab.LOGIN_REQUEST.
		ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(MoreTab.LOGIN_REQUEST, request.requestCode);
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();

		// 空的用户名或密码: 页面自己的提示
		login.findViewById(R.id.loginbtn).performClick();
		// Empty fields are rejected on the page itself with its own string resource, before any
		// request is made.
		waitFor(() -> host.getString(R.string.signup_accounts_is_empty).equals(alertTitle()));
		// 密码错误: 服务器的提示
		type(login, R.id.username, "reader@example.com");
		type(login, R.id.pwd, "wrong-password");
		login.findViewById(R.id.loginbtn).performClick();
		// A wrong password shows the server's message as the alert title and leaves the user
		// logged out.
		waitFor(() -> "密码不正确".equals(alertTitle()));
		assertFalse(FeatureFunction.verifyLogin());

		type(login, R.id.pwd, "reader123");
		login.findViewById(R.id.loginbtn).performClick();
		// A successful login finishes the screen with RESULT_OK and makes verifyLogin true.
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(FeatureFunction.verifyLogin());

		// 登录结果回到更多页: 显示退出登录、用户名和余额
		deliverToTab(host, request.requestCode, Activity.RESULT_OK);
		final View screen = host.getWindow().getDecorView();
		waitFor(() -> texts(screen).contains("您好，书友小林  账户余额：¥88.5"));
		assertEquals(host.getString(R.string.exit_login), loginButton.getText().toString());

		// 记住密码: 下次登录页已填好
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("reader@example.com", ((EditText) again.findViewById(R.id.username)).getText().toString());
		assertEquals("reader123", ((EditText) again.findViewById(R.id.pwd)).getText().toString());
		// 登录中按返回键，之后登录失败: 已关闭的页面不再弹出提示
		type(again, R.id.pwd, "wrong-password");
		again.findViewById(R.id.loginbtn).performClick();
		// Back is pressed while the failing request is still pending; after the failure, no alert
		// may appear because the screen is already closed.
		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		waitFor(() -> true);
		assertNull(alertTitle());

		// 重新启动仍是登录状态 (进程重启后从偏好设置读取)
		PriviLiaCommon.mPriviLiaAccessToken = "";
		PriviLiaCommon.mPriviLiaExpired = 0;
		StartActivity restarted = Robolectric.buildActivity(StartActivity.class).setup().get();
		more = (MoreTab) showTab(restarted, 4);
		final View restartedScreen = restarted.getWindow().getDecorView();
		waitFor(() -> texts(restartedScreen).contains("您好，书友小林  账户余额：¥88.5"));

		// 退出登录: 隐藏账户信息，下一个需要登录的请求又要求登录
		loginButton = (Button) more.findViewById(R.id.loginbtn);
		loginButton.performClick();
		assertEquals(restarted.getString(R.string.login), loginButton.getText().toString());
		assertEquals(View.GONE, more.findViewById(R.id.balance_layout).getVisibility());
		assertFalse(FeatureFunction.verifyLogin());
		// Tab 3 needs a login, so showing it after logout must start LoginActivity.
		showTab(restarted, 3);
		waitFor(() -> shadowOf(restarted).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(restarted).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registerCreatesUserAndLogsIn() throws Exception {
		StartActivity host = Robolectric.buildActivity(StartActivity.class).setup().get();
		showTab(host, 4).findViewById(R.id.loginbtn).performClick();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
		login.findViewById(R.id.registerbtn).performClick();
		ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
		// Register is opened from the login screen for a result, with REQUEST_REGISTER_SUCCESS.
		assertEquals(LoginActivity.REQUEST_REGISTER_SUCCESS, request.requestCode);
		final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, request.intent).setup().get();

		// 注册条款
		register.findViewById(R.id.register_item).performClick();
		Intent terms = shadowOf(register).getNextStartedActivity();
		// The terms item opens WebActivity with a url extra, and the web view must load exactly
		// that URL.
		assertEquals("http://www.bookstore.example/fragment/40", terms.getStringExtra("url"));
		WebActivity web = Robolectric.buildActivity(WebActivity.class, terms).setup().get();
		assertEquals("http://www.bookstore.example/fragment/40", shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

		Button registerButton = (Button) register.findViewById(R.id.registerbtn);
		// The register button stays disabled until the readregister item is clicked.
		assertFalse(registerButton.isEnabled());
		register.findViewById(R.id.readregister).performClick();
		assertTrue(registerButton.isEnabled());

		// 什么都没填 (没有焦点): 页面的提示
		registerButton.performClick();
		waitFor(() -> register.getString(R.string.input_signup_email).equals(alertTitle()));
		// 已被注册的用户名: 服务器的提示
		type(register, R.id.username, "reader@example.com");
		type(register, R.id.pwd, "secret12");
		type(register, R.id.confirmpwd, "secret12");
		registerButton.performClick();
		// A taken user name is rejected with the server's message.
		waitFor(() -> "该用户名已被注册".equals(alertTitle()));

		// Only the user name changes here; the passwords typed before stay in place.
		type(register, R.id.username, "newreader@example.com");
		registerButton.performClick();
		waitFor(register::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		// A successful registration also leaves the user logged in.
		assertTrue(FeatureFunction.verifyLogin());
		// Feeding RESULT_OK back to the login screen makes it finish with RESULT_OK too, which
		// passes the success on to its caller.
		shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	@Test
	public void moreTabGridsOpenTheirScreens() throws Exception {
		StartActivity host = Robolectric.buildActivity(StartActivity.class).setup().get();
		MoreTab more = (MoreTab) showTab(host, 4);
		GridView accounts = (GridView) more.findViewById(R.id.account_grid);
		// The account grid has 8 items, and each must start a screen for a result with
		// GET_ACCOUNT_INFO.
		assertEquals(8, accounts.getAdapter().getCount());
		for (int i = 0; i < accounts.getAdapter().getCount(); i++) {
			accounts.performItemClick(null, i, i);
			ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
			assertEquals(MoreTab.GET_ACCOUNT_INFO, request.requestCode);
			open(request.intent);
		}
		GridView projects = (GridView) more.findViewById(R.id.project_grid);
		// The first two project items open web pages with these url extras, while the third
		// carries no url extra and opens a screen of its own.
		String[] urls = { "http://www.bookstore.example/fragment/41", "http://www.bookstore.example/fragment/42", null };
		for (int i = 0; i < urls.length; i++) {
			projects.performItemClick(null, i, i);
			Intent intent = shadowOf(host).getNextStartedActivity();
			assertEquals(urls[i], intent.getStringExtra("url"));
			open(intent);
		}
	}

	/** Starts the screen the intent names; it must exist and come up. */
	private static void open(Intent intent) throws Exception {
		// The screen class is resolved by name; asSubclass throws if it is not an Activity, and
		// the assertion message is the class name, so a failure names the screen.
		Class<?> screen = Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
		assertFalse(screen.getName(), activity.isFinishing());
	}
}
