/*
 * Robolectric tests of finding books: search from the home and search tabs, sort buttons, paging
 * with a footer row, the category filter, banners and the category tab. names and rows return an
 * empty list while any progress dialog is showing, so a waitFor on them succeeds only on the list
 * a load ends with. search and keyword read the intent the tab host recorded, and a result screen
 * is built from it where the test needs it.
 */
package com.privilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestCase {

	@Test
	public void homeSearchSortsPagesAndOpensBook() throws Exception {
		StartActivity host = Robolectric.buildActivity(StartActivity.class).setup().get();
		Activity home = host.getLocalActivityManager().getCurrentActivity();
		home.findViewById(R.id.searchbtn).performClick();
		// An empty keyword shows a toast instead of starting a search.
		assertEquals(host.getString(R.string.search_keyword_null), ShadowToast.getTextOfLatestToast());

		SearchResultActivity result = search(host, home, "编程");
		final ListView list = (ListView) result.findViewById(R.id.category_list);
		// 20 is one page, while the count label gives 22 in all.
		waitFor(() -> names(list).size() == 20);
		assertEquals("Java编程入门", names(list).get(0));
		assertEquals("共找到22件商品", ((TextView) result.findViewById(R.id.count)).getText().toString());

		// 排序: 价格升序，再点降序，新品，销量
		result.findViewById(R.id.price_order).performClick();
		// indexOf is -1 until the sorted list arrives, so only the new first row ends the wait.
		waitFor(() -> names(list).indexOf("小猫学编程") == 0);
		result.findViewById(R.id.price_order).performClick();
		waitFor(() -> names(list).indexOf("Rust编程之道") == 0);
		result.findViewById(R.id.new_order).performClick();
		waitFor(() -> names(list).indexOf("Kotlin编程实战") == 0);
		result.findViewById(R.id.sale_order).performClick();
		waitFor(() -> names(list).indexOf("Scala编程") == 0);

		// 底部加载第二页 (连点两下也只加一次)，之后没有更多
		list.performItemClick(list.getAdapter().getView(20, null, list), 20, 20);
		list.performItemClick(list.getAdapter().getView(20, null, list), 20, 20);
		waitFor(() -> list.getFooterViewsCount() == 0);
		assertEquals(22, names(list).size());
		assertEquals(names(list).size(), new HashSet<String>(names(list)).size());

		// The first row after sorting and paging is product 1023.
		list.performItemClick(null, 0, 0);
		Intent detail = shadowOf(result).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1023L, detail.getLongExtra("productid", 0));

		// 条码 (ISBN) 与没有结果的关键词
		final ListView isbn = (ListView) search(host, home, "9787301001738").findViewById(R.id.category_list);
		waitFor(() -> names(isbn).equals(Arrays.asList("长河落日")));
		final SearchResultActivity none = search(host, home, "没有这本书");
		// With no results, the label shows 0 and the list has no rows, not even a footer.
		waitFor(() -> "共找到0件商品".equals(((TextView) none.findViewById(R.id.count)).getText().toString()));
		assertEquals(0, ((ListView) none.findViewById(R.id.category_list)).getCount());
	}

	@Test
	public void searchTabHotWordsSuggestionsAndHistory() throws Exception {
		StartActivity host = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Tab 1 is the search tab, and its hot words come from the server.
		Activity tab = showTab(host, 1);
		final View hot = tab.findViewById(R.id.search_result);
		waitFor(() -> texts(hot).contains("绘本"));
		assertEquals("[小说, Java, 绘本, 天文, 散文]", texts(hot).toString());
		// withText looks only among touchable views, so the hot word must be clickable.
		withText(hot, "绘本").performClick();
		assertEquals("绘本", keyword(host));
		// 空的搜索框: 搜服务器给的默认词
		tab.findViewById(R.id.searchbtn).performClick();
		assertEquals("小说", keyword(host));

		// 输入时显示以它开头的书名和作者
		type(tab, R.id.search_content, "java");
		final ListView suggestions = (ListView) tab.findViewById(R.id.suggestionList);
		waitFor(() -> suggestions.getVisibility() == View.VISIBLE && suggestions.getCount() == 2);
		assertEquals("[Java编程入门, 1件商品]", texts(suggestions.getAdapter().getView(0, null, suggestions)).toString());
		suggestions.performItemClick(null, 0, 0);
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals("Java编程入门", intent.getStringExtra("keyword"));
		// The book count of the suggestion goes along as the "count" extra.
		assertEquals(1, intent.getIntExtra("count", 0));

		// 首页搜过的词也在搜索历史里
		Activity home = showTab(host, 0);
		type(home, R.id.search_content, "雾中城");
		home.findViewById(R.id.searchbtn).performClick();
		assertEquals("雾中城", keyword(host));
		tab = showTab(host, 1);
		((RadioButton) tab.findViewById(R.id.search_history)).performClick();
		ListView history = (ListView) tab.findViewById(R.id.historyList);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < history.getCount(); i++) {
			shown.addAll(texts(history.getAdapter().getView(i, null, history)));
		}
		// The history is newest first: 绘本, 小说, Java编程入门 and 雾中城 were searched in that order,
		// followed by the clear row.
		assertEquals("[雾中城, Java编程入门, 小说, 绘本, 清除搜索历史]", shown.toString());
		history.performItemClick(null, 1, 1);
		assertEquals("Java编程入门", keyword(host));
		history = (ListView) tab.findViewById(R.id.historyList);
		// Position 4 is the clear row, after the four words, and it empties the list.
		history.performItemClick(null, 4, 4);
		assertEquals(0, history.getCount());
	}

	@Test
	public void filterNarrowsResultsToCategory() throws Exception {
		StartActivity host = Robolectric.buildActivity(StartActivity.class).setup().get();
		final SearchResultActivity result = search(host, host.getLocalActivityManager().getCurrentActivity(), "编程");
		final ListView list = (ListView) result.findViewById(R.id.category_list);
		waitFor(() -> names(list).size() == 20);

		result.findViewById(R.id.filterbtn).performClick();
		// The filter is started for a result, so it is built here and its result is handed back by
		// hand.
		ShadowActivity.IntentForResult request = shadowOf(result).getNextStartedActivityForResult();
		final FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, request.intent).setup().get();
		final ListView categories = (ListView) filter.findViewById(R.id.category_list);
		waitFor(() -> rows(categories).size() == 3);
		// 21 + 1 = 22, the search's total.
		assertEquals("[全部(22), 科技(21), 少儿(1)]", rows(categories).toString());
		// 有子分类的进入下一层，选中叶子返回它
		categories.performItemClick(null, 2, 2);
		assertEquals("[全部少儿分类(1), 绘本(1)]", rows(categories).toString());
		categories.performItemClick(null, 1, 1);
		assertTrue(filter.isFinishing());

		// RESULT_OK and the chosen category are handed back, and the search reloads with that
		// filter.
		shadowOf(result).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
		waitFor(() -> "共找到1件商品".equals(((TextView) result.findViewById(R.id.count)).getText().toString()));
		assertEquals(Arrays.asList("小猫学编程"), names(list));
	}

	@Test
	public void bannersOpenCategoryAndSearchLists() throws Exception {
		StartActivity host = Robolectric.buildActivity(StartActivity.class).setup().get();
		final MainTab home = (MainTab) host.getLocalActivityManager().getCurrentActivity();
		// mDetailList holds the views of the five banner pages, and the pager must exist before
		// they are clicked.
		waitFor(() -> home.mDetailList.size() == 5 && home.findViewById(R.id.imagepager) != null);

		// 分类横幅: 计算机，按销量
		home.mDetailList.get(1).findViewById(R.id.image).performClick();
		ProductListActivity products = Robolectric.buildActivity(ProductListActivity.class,
				shadowOf(host).getNextStartedActivity()).setup().get();
		final ListView productList = (ListView) products.findViewById(R.id.category_list);
		waitFor(() -> names(productList).size() == 20);
		assertEquals(Arrays.asList("Scala编程", "Shell编程手册", "Swift编程指南"), names(productList).subList(0, 3));
		assertTrue(((RadioButton) products.findViewById(R.id.sale_order)).isChecked());
		// No progress dialog is left showing after the load.
		assertFalse(loading());

		// 搜索横幅: 参数来自 MainTab.mBundle，排序照样可用
		home.mDetailList.get(2).findViewById(R.id.image).performClick();
		SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class,
				shadowOf(host).getNextStartedActivity()).setup().get();
		final ListView list = (ListView) result.findViewById(R.id.category_list);
		waitFor(() -> names(list).equals(Arrays.asList("长河落日", "雾中城", "远山来信")));
		// A search opened from a banner hides the filter button.
		assertEquals(View.GONE, result.findViewById(R.id.filterbtn).getVisibility());
		result.findViewById(R.id.price_order).performClick();
		waitFor(() -> names(list).equals(Arrays.asList("远山来信", "雾中城", "长河落日")));
	}

	@Test
	public void categoryTabOpensProductListWithSortAndPaging() throws Exception {
		// The controller is kept so the intent from the category button can be delivered back to
		// the host with newIntent, which switches the current tab.
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
		StartActivity host = controller.get();
		host.getLocalActivityManager().getCurrentActivity().findViewById(R.id.category_btn).performClick();
		controller.newIntent(shadowOf(host).getNextStartedActivity());
		waitFor(() -> host.getLocalActivityManager().getCurrentActivity() instanceof CategoryTab);
		final ListView categories = (ListView) host.getLocalActivityManager().getCurrentActivity().findViewById(R.id.category_list);
		waitFor(() -> rows(categories).equals(Arrays.asList("文学", "科技", "少儿")));

		categories.performItemClick(null, 1, 1);
		// 科技 has subcategories, so the list shows a row for all of its books first and then its
		// subcategories.
		waitFor(() -> rows(categories).equals(Arrays.asList("查看科技下的全部图书", "计算机", "科普")));
		categories.performItemClick(null, 0, 0);
		// Row 0 opens all books of 科技, category id 2.
		assertEquals(2L, shadowOf(host).getNextStartedActivity().getLongExtra("categoryid", 0));
		// 叶子分类打开它的商品列表
		categories.performItemClick(null, 1, 1);
		// peekNextStartedActivity waits without removing the intent, so getNextStartedActivity can
		// still take it.
		waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(21L, intent.getLongExtra("categoryid", 0));
		ProductListActivity products = Robolectric.buildActivity(ProductListActivity.class, intent).setup().get();
		final ListView list = (ListView) products.findViewById(R.id.category_list);
		waitFor(() -> names(list).size() == 20);
		assertEquals("Java编程入门", names(list).get(0));
		// Clicking the footer at position 20 loads the rest: 20 + 3 = 23.
		list.performItemClick(list.getAdapter().getView(20, null, list), 20, 20);
		waitFor(() -> list.getFooterViewsCount() == 0);
		assertEquals(23, names(list).size());

		// 连点两个排序: 第一个的进度框也关掉
		products.findViewById(R.id.sale_order).performClick();
		products.findViewById(R.id.price_order).performClick();
		waitFor(() -> names(list).indexOf("Lua脚本编程") == 0);
		list.performItemClick(null, 0, 0);
		// Product 1025 is first after sorting by price.
		assertEquals(1025L, shadowOf(products).getNextStartedActivity().getLongExtra("productid", 0));
	}

	/** Types the keyword into the tab's box, taps search and opens the result screen. */
	private static SearchResultActivity search(StartActivity host, Activity tab, String keyword) {
		// The keyword goes into the tab's search_content box, and the tab host records the started
		// intent.
		type(tab, R.id.search_content, keyword);
		tab.findViewById(R.id.searchbtn).performClick();
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
	}

	/** The keyword of the result screen the tab just opened. */
	private static String keyword(StartActivity host) {
		// The intent is removed here, so each call reads the next search started.
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra("keyword");
	}

	/**
	 * The book names a result list shows, without its footer; none while a load shows its progress dialog, so a wait
	 * sees the list that the load ends with.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		// loading is checked on every pass, so a dialog that appears mid-loop ends the list early.
		// Footer rows at the end are excluded, and a null adapter gives an empty list.
		for (int i = 0; !loading() && list.getAdapter() != null && i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
		}
		return names;
	}

	/** The texts of a category list's rows; none while loading. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// getCount includes footer rows, and every row adds all of its texts in order.
		for (int i = 0; !loading() && i < list.getCount(); i++) {
			rows.addAll(texts(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	private static boolean loading() {
		// Any progress dialog still showing counts, whichever screen opened it.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && dialog.isShowing()) {
				return true;
			}
		}
		return false;
	}

	private static View withText(View root, String text) {
		// Only touchable views are searched, and a missing text fails with the text in the
		// message.
		for (View view : root.getTouchables()) {
			if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
				return view;
			}
		}
		throw new AssertionError("no " + text);
	}
}
