/*
 * Opens each entry of the More tab's project grid and checks the screen it starts: the terms and
 * help web pages by title and loaded address, a page looked up by id through the server, the about
 * screen's version, and the upgrade check when the server has nothing newer. follow turns the
 * host's next started intent into that screen after checking its class.
 */
package com.privilia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PagesTest extends AppTestCase {

	@Test
	public void moreTabOpensTermsHelpAboutAndChecksForUpgrade() throws Exception {
		StartActivity host = Robolectric.buildActivity(StartActivity.class).setup().get();
		MoreTab more = (MoreTab) showTab(host, 4);
		GridView projects = (GridView) more.findViewById(R.id.project_grid);

		// 服务条款与帮助: 标题与页面地址
		String[][] pages = { { "服务条款", "http://www.bookstore.example/fragment/41" }, { "帮助", "http://www.bookstore.example/fragment/42" } };
		for (int i = 0; i < pages.length; i++) {
			// Grid positions 0 and 1 open the terms and the help page, in the array's order.
			projects.performItemClick(null, i, i);
			WebActivity web = follow(host, WebActivity.class);
			assertEquals(pages[i][0], ((TextView) web.findViewById(R.id.title)).getText().toString());
			assertEquals(pages[i][1], shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		}
		// 按 id 打开的页面: 地址由服务器给出
		WebActivity byId = Robolectric.buildActivity(WebActivity.class, new Intent(host, WebActivity.class).putExtra("id", 42L)).setup().get();
		final WebView view = (WebView) byId.findViewById(R.id.webview);
		waitFor(() -> shadowOf(view).getLastLoadedUrl() != null);
		assertEquals("http://www.bookstore.example/fragment/42", shadowOf(view).getLastLoadedUrl());

		// 关于: 应用的版本
		projects.performItemClick(null, 2, 2);
		assertEquals("1.0", ((TextView) follow(host, AboutActivity.class).findViewById(R.id.VersionNumberText)).getText().toString());

		// 检查更新: 服务器没有更新的版本
		sServer.setLatestVersion("1.0");
		try {
			projects.performItemClick(null, 3, 3);
			waitFor(() -> more.getString(R.string.nonewversion).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Puts the shared server back to 2.0 even when the wait fails, so later tests see the
			// usual version.
			sServer.setLatestVersion("2.0");
		}
	}

	private static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
