/*
 * Shared base for the app's Robolectric tests: it starts one BookstoreServer for the JVM and
 * routes the app's HTTP to it through the http.proxy system properties, then clears the login
 * before each test. The helpers drive screens the way the system would, by starting activities for
 * results, delivering results to embedded tabs, tapping and typing. waitFor ties them together: it
 * alternates between letting the app's work threads finish and idling the main looper until a
 * condition holds. A test usually calls logInNewUser and then opens screens, or opens a screen,
 * sees LoginActivity started and calls retryAfterLogin.
 */
package com.privilia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import bookstore.BookstoreServer;

import com.privilia.global.PriviLiaCommon;
import com.privilia.widget.MyPullToRefreshListView;

/** Starts the bookstore server in-process and points the app's HTTP at it through the proxy settings. */
public abstract class AppTestCase {

	/**
	 * Static and created only once, so every test class shares one server and its data; tests stay
	 * apart because each registers a fresh user.
	 */
	protected static BookstoreServer sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		if (sServer == null) {
			sServer = new BookstoreServer();
			// Port 0 lets the server pick a free port, which getPort then reports.
			sServer.start(0);
		}
		// Set on every class run, even when the server already exists. An empty nonProxyHosts
		// removes the JDK's default exemptions such as localhost, so every host the app calls
		// reaches the server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(sServer.getPort()));
		System.setProperty("http.nonProxyHosts", "");
	}

	/** Each test starts logged out, as a fresh process with no saved account does. */
	@Before
	public void logOut() {
		// The tokens are static, so without this a login from an earlier test would carry over
		// into the next one.
		PriviLiaCommon.mPriviLiaAccessToken = "";
		PriviLiaCommon.mPriviLiaRefreshToken = "";
		PriviLiaCommon.mPriviLiaExpired = 0;
		PriviLiaCommon.getPriviLiaInfo().setAccessToken();
	}

	/**
	 * Registers a new user on the server and logs in as it, as RegisterActivity does, so that a test
	 * starts with its own empty cart, orders and favourites. Returns the user name.
	 */
	protected static String logInNewUser() throws Exception {
		String name = "user" + System.nanoTime() + "@example.com";
		PriviLiaCommon.getPriviLiaInfo().register(name, "secret12", "secret12");
		return logIn(name);
	}

	/** Logs in as a user that logInNewUser made, as LoginActivity does. Returns the user name. */
	protected static String logIn(String name) throws Exception {
		// Every user made here shares the password secret12, so only the name is needed to log in.
		PriviLiaCommon.getPriviLiaInfo().getLogin(RuntimeEnvironment.getApplication(), name, "secret12");
		return name;
	}

	/** The screen asked for a login: log in through the step given and return to it, as LoginActivity does. */
	protected static void retryAfterLogin(Activity screen, Callable<?> logIn) throws Exception {
		// The screen must already be starting LoginActivity; started waits for that request and
		// removes it, so later checks don't see it.
		ShadowActivity.IntentForResult login = started(screen, LoginActivity.class);
		logIn.call();
		// The logIn step has already run, so when onActivityResult gets RESULT_OK with no data the
		// account is in place.
		shadowOf(screen).receiveResult(login.intent, Activity.RESULT_OK, null);
	}

	/** Waits until the screen has started the other for a result and returns its request. */
	protected static ShadowActivity.IntentForResult started(Activity from, Class<?> screen) throws Exception {
		// Peeks without removing, so a request still on its way is waited for; the target's class
		// name must match the screen asked for.
		waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null
				&& screen.getName().equals(shadowOf(from).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
		// Removes the request that matched.
		return shadowOf(from).getNextStartedActivityForResult();
	}

	/** Runs the main looper until the condition holds: work runs on threads and reports through handlers. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// 20 seconds overall; each round may also spend up to 5 seconds waiting for app threads
		// before it idles the looper.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			long busy = System.currentTimeMillis() + 5000;
			// Idling while a work thread is still changing a list's data could lay out a list
			// whose adapter hasn't been told yet; the 5 second cap stops one long-running thread
			// from holding the round.
			while (appWorking() && System.currentTimeMillis() < busy) {
				Thread.sleep(5);
			}
			// Runs the messages the threads posted, which is where the screens update their views.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// Checked after the condition, so a condition that has just become true still returns.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * True while one of the app's work threads runs its code. The screens change their lists' data
	 * on those threads and tell the adapter afterwards, so the looper is idled between them, where a
	 * phone's frames mostly fall, and a layout never meets a half-changed list.
	 */
	private static boolean appWorking() {
		// Any frame on a stack, not only the top one, counts. The test classes are under
		// com.privilia. too, so the calling thread itself is skipped, or it would always count as
		// working.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.privilia.")) {
					return true;
				}
			}
		}
		return false;
	}

	/** Taps the host's tab at index and returns the tab's activity. */
	protected static Activity showTab(StartActivity host, int index) throws Exception {
		((ViewGroup) host.findViewById(R.id.tabs)).getChildAt(index).performClick();
		// An always-true condition makes waitFor run exactly one round, so the tab's first load is
		// on screen.
		waitFor(() -> true);
		// The tab is an embedded activity of the host's LocalActivityManager, so it's read from
		// there rather than from a started intent.
		return host.getLocalActivityManager().getCurrentActivity();
	}

	/** Focuses the field and types the text into it, as a user does. */
	protected static void type(Activity activity, int id, String text) {
		EditText field = (EditText) activity.findViewById(id);
		// Both the view's focus and the activity's current focus are set, so code that asks the
		// activity for getCurrentFocus finds this field.
		field.requestFocus();
		shadowOf(activity).setCurrentFocus(field);
		field.setText(text);
	}

	/**
	 * Delivers a screen's result to the shown tab that asked for it, as the system does: through the
	 * host's dispatchActivityResult with the tab's embedded id.
	 */
	protected static void deliverToTab(StartActivity host, int requestCode, int resultCode) throws Exception {
		// The result goes to whichever tab is current, so the tab that asked must still be the one
		// shown.
		Activity tab = host.getLocalActivityManager().getCurrentActivity();
		// dispatchActivityResult is reached by reflection. Its first argument is the tab's
		// mEmbeddedID, by which the host routes the result to that embedded activity; the null
		// Intent, null ComponentCaller and reason string fill the rest of the parameter list.
		ReflectionHelpers.callInstanceMethod(Activity.class, host, "dispatchActivityResult",
				ClassParameter.from(String.class, ReflectionHelpers.getField(tab, "mEmbeddedID")),
				ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, resultCode),
				ClassParameter.from(Intent.class, null), ClassParameter.from(ComponentCaller.class, null),
				ClassParameter.from(String.class, "ACTIVITY_RESULT"));
		// One round, so the tab's reaction to the result, such as a reload on a work thread, is
		// shown.
		waitFor(() -> true);
	}

	/** Taps the view and returns the screen it starts for a result, shown. */
	protected static <T extends Activity> T open(Activity from, int id, Class<T> screen) {
		// The click must start the screen at once: the request is peeked, not waited for, and
		// stays queued so back can take it later.
		from.findViewById(id).performClick();
		ShadowActivity.IntentForResult started = shadowOf(from).peekNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		// A new activity is built from the same intent so its extras arrive as sent; setup takes
		// it through create, start and resume.
		return Robolectric.buildActivity(screen, started.intent).setup().get();
	}

	/** Hands the finished screen's result to the one that started it, as the system does. */
	protected static void back(Activity from, Activity screen) {
		// Takes the request that open left queued, so open and back go in pairs.
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		shadowOf(from).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** The list inside a screen's pull-to-refresh container. */
	protected static ListView list(Activity screen) {
		// R.id.container must be a MyPullToRefreshListView, or the cast fails.
		return ((MyPullToRefreshListView) screen.findViewById(R.id.container)).getList();
	}

	/** The title of the latest alert dialog while it shows, else null. */
	protected static String alertTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null both before any dialog has shown and after the latest is dismissed; a null title
		// becomes the text "null".
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	/** The texts of the shown views below root, in order. */
	protected static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		// Depth-first, parent before children, so the order follows the layout.
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A view that isn't VISIBLE stops the walk, so none of its children are collected either.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped; buttons and EditTexts are TextViews, so their texts count as
		// well.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
