/*
 * Shows a paged list of one category's products, sortable by default order, sales, newest, or
 * price (one button toggling ascending and descending). Each load runs getProductsByCategory on a
 * worker thread, which stores the fetched page and product list in per-sort caches and refreshes
 * mProductList through runOnUiThread, then posts a completion code to mHandler. The handler shows
 * or hides the progress dialog, rebuilds the list and its "load more" footer, and shows error
 * toasts. Switching to a sort that is already cached swaps the list from the cache without a
 * network request.
 */
package com.privilia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.adapter.CommodityAdapter;
import com.privilia.global.FeatureFunction;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity.CategoryProduct;
import com.privilia.net.PriviLiaEntity.CategoryProductList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import sinaweibo.WeiboException;

/**
 * 书籍列表
 * 
 */
public class ProductListActivity extends BaseActivity implements
		android.widget.AdapterView.OnItemClickListener, OnClickListener,
		OnCheckedChangeListener {

	private Context mContext;
	/**
	 * Price-button toggle state: 0 means the next price click sorts ascending; 1 means the next
	 * one sorts descending and resets this to 0.
	 */
	private int mClickTime = 0;
	/**
	 * 类别列表
	 */
	private ListView mListView;

	/**
	 * 书籍完整列表
	 */
	private List<CategoryProduct> mProductList;
	/**
	 * Products accumulated so far for each sort key, growing by one page per load-more; kept
	 * separate from mProductList, so clearing the shown list leaves the cache intact.
	 */
	private HashMap<Integer, List<CategoryProduct>> mProductMap = new HashMap<Integer, List<CategoryProduct>>();
	/**
	 * Last page response received for each sort key; its pagination decides whether the footer
	 * stays and which page load-more asks for next.
	 */
	private HashMap<Integer, CategoryProductList> mProductListMap = new HashMap<Integer, CategoryProductList>();

	/**
	 * 用以显示进度条
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * 用以更新排序方式
	 */
	private RadioGroup mProductGroup;

	/**
	 * 用以返回功能
	 */
	private LinearLayout mBackBtn;
	/**
	 * The price button is handled in onClick rather than onCheckedChanged, so clicking it again
	 * while it is already checked still toggles the direction.
	 */
	private RadioButton mPriceSort;
	private RadioButton mDefaultSort;
	private RadioButton mSaleSort;
	private RadioButton mNewSort;

	/**
	 * 用以添加加载更多
	 */
	private LinearLayout mFootView;
	private static final int FREE_BITMAP = 11107;
	public static final int NO_DATA = 11261;

	/**
	 * 自定义类别列表适配器
	 */
	private CommodityAdapter mAdapter;

	/**
	 * Sort key currently shown; a finished load whose captured sort differs from this is cached
	 * but not displayed.
	 */
	private int mSort = 0;
	private long mCategoryId;

	/**
	 * 用以判断是否是主页面跳转
	 */
	private boolean mIsMain = false;

	/**
	 * 加载更多进行中，底部再点一次不再发请求
	 */
	private boolean mIsLoadingMore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.commodity_list);
		mContext = this;
		initComponent();
		// Code 11112 shows the dialog and starts the first-page load (501) for mSort.
		mHandler.sendEmptyMessage(11112);
	}

	/**
	 * 初始化组件
	 */
	private void initComponent() {
		mProductList = new ArrayList<CategoryProduct>();
		mListView = (ListView) findViewById(R.id.category_list);
		mListView.setCacheColorHint(0);
		mListView.setDivider(getResources().getDrawable(R.drawable.devider_line));
		mListView.setOnItemClickListener(this);
		// Defaults to 0 when the intent carries no category ID.
		mCategoryId = getIntent().getLongExtra("categoryid",0);
		mProductGroup = (RadioGroup) findViewById(R.id.order_group);
		mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		mPriceSort = (RadioButton) findViewById(R.id.price_order);
		mPriceSort.setOnClickListener(this);
		mDefaultSort = (RadioButton) findViewById(R.id.default_order);
		mSaleSort = (RadioButton) findViewById(R.id.sale_order);
		mNewSort = (RadioButton) findViewById(R.id.new_order);
		// Without isMain, mSort stays 0 and this method checks no sort button.
		mIsMain = getIntent().getBooleanExtra("isMain",false);
		if(mIsMain){
			mSort = getIntent().getIntExtra("sort",0);
			switch(mSort){
			case PriviLiaCommon.SORT_PRICE_ASC:
				mPriceSort.setChecked(true);
				// Ascending is already shown, so the next price click must switch to descending.
				mClickTime = 1;
				break;
			case PriviLiaCommon.SORT_PRICE_DESC:
				mPriceSort.setChecked(true);
				break;
			case PriviLiaCommon.SORT_NEW:
				mNewSort.setChecked(true);
				break;
			case PriviLiaCommon.SORT_SALE_COUNT:
				mSaleSort.setChecked(true);
				break;
			default:
				mDefaultSort.setChecked(true);
				break;
			}
		}
		// after the preset check, which must not start a second load besides onCreate's
		mProductGroup.setOnCheckedChangeListener(this);
	}

	/**
	 * 更新主界面list view数据
	 */
	private void updateListView() {
		mListView.setVisibility(View.VISIBLE);
		// With no products the adapter is never set, so the list stays empty.
		if (mProductList == null || mProductList.size() == 0) {
			return;
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		// A new adapter is built on every refresh, over the same mProductList instance.
		mAdapter = new CommodityAdapter(mContext, mProductList);
		// The footer is added once, while the current page is below pageCount, and removed once
		// the last page is reached. For example, currentPage 1 of 3 adds it; currentPage 3 of 3
		// removes it.
		if (mListView.getFooterViewsCount() == 0
				&& mProductListMap.get(mSort) != null
				&& mProductListMap.get(mSort).pagination != null
				&& mProductListMap.get(mSort).pagination.currentPage < mProductListMap
						.get(mSort).pagination.pageCount) {
			mFootView = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.listview_footer, null);
			((ProgressBar) mFootView.findViewById(R.id.addmore_progressbar))
					.setVisibility(View.GONE);
			mListView.addFooterView(mFootView);
		}else if(mProductListMap.get(mSort) != null
				&& mProductListMap.get(mSort).pagination != null
				&& mProductListMap.get(mSort).pagination.currentPage >= mProductListMap
						.get(mSort).pagination.pageCount){
			mListView.removeFooterView(mFootView);
		}
		mListView.setAdapter(mAdapter);
	}

	/**
	 * 显示进度条
	 */
	private void showProgressDialog() {
		// 连点排序时先关掉还显示着的那个，不留下没人关的对话框
		hideProgressDialog();
		mProgressDialog = new ProgressDialog(mContext);
		String loading = getResources().getString(R.string.loading);
		mProgressDialog.setMessage(loading);
		mProgressDialog.show();
	}

	/**
	 * 隐藏进度条
	 */
	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Finishes on release of the back key; every other key event and action goes to the default
	 * handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		switch (event.getAction()) {
		case KeyEvent.ACTION_UP:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				break;
			default:
				result = super.dispatchKeyEvent(event);
			}
			break;
		case KeyEvent.ACTION_MULTIPLE:
		default:
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		// Dismissing first means no dialog is left attached to a destroyed window.
		hideProgressDialog();
		freeBitmap();
		System.gc();
		super.onDestroy();
	}

	private void freeBitmap() {
		if (mAdapter == null || mProductList == null) {
			return;
		}
		// Image views are found by their tag, which is the row index, so this must run while
		// mProductList still holds the old rows; after clear() it would find none.
		for (int index = 0; index < mProductList.size(); index++) {
			ImageView imageView = (ImageView) mListView.findViewWithTag(index);
			if (imageView != null) {
				imageView.setImageBitmap(null);
				imageView.setImageResource(R.drawable.shop_default_cover);
			}
		}
		// Releases the bitmaps held by the adapter's image buffer once the visible views have been
		// reset to the default cover.
		FeatureFunction.freeBitmap(mAdapter.getImageBuffer());
	}

	/**
	 * Created on the UI thread, so the worker thread's messages and its runOnUiThread updates are
	 * queued to the same main looper and handled in the order they were sent.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// First load or a sort with no cache yet.
			case 11112:
				showProgressDialog();
				getProductsByCategory(501, mSort);
				break;
			// First load finished: hide the dialog and rebuild the list from the refreshed
			// mProductList.
			case 11113:
				hideProgressDialog();
				updateListView();
				break;
			// A second footer tap while a page is still loading is ignored; 11115 clears this
			// flag.
			case 11114:
				if (mIsLoadingMore) {
					break;
				}
				mIsLoadingMore = true;
				LinearLayout view = (LinearLayout) msg.obj;
				((ProgressBar) view
						.findViewById(R.id.addmore_progressbar))
						.setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.footer_text))
						.setText(R.string.list_loading);
				// The footer view comes from msg.obj, as passed by onItemClick.
				getProductsByCategory(503, mSort);
				break;
			// Load-more finished, successfully or not: restore the footer text, drop the footer
			// once the last page is loaded, and redraw the rows the UI-thread update already
			// appended.
			case 11115:
				mIsLoadingMore = false;
				if (mFootView != null) {
					((ProgressBar) mFootView
							.findViewById(R.id.addmore_progressbar))
							.setVisibility(View.GONE);
					((TextView) mFootView.findViewById(R.id.footer_text))
							.setText(R.string.add_more);
				}
				if (mProductListMap.get(mSort) != null
						&& mProductListMap.get(mSort).pagination != null
						&& mProductListMap.get(mSort).pagination.currentPage >= mProductListMap
								.get(mSort).pagination.pageCount) {
					mListView.removeFooterView(mFootView);
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			case 11116:
				Toast.makeText(mContext, R.string.network_error,
						Toast.LENGTH_LONG).show();
				break;
			case 11118:
				String error_Detail = (String) msg.obj;
				// A failed response without detail text falls back to the generic load-error
				// message.
				if (error_Detail == null || error_Detail.equals("")) {
					Toast.makeText(mContext, R.string.load_error,
							Toast.LENGTH_LONG).show();
				}else {
					Toast.makeText(mContext, error_Detail,
							Toast.LENGTH_LONG).show();
				}
				break;
			case NO_DATA:
				Toast.makeText(mContext, R.string.no_data, Toast.LENGTH_LONG)
						.show();
				break;
			// Frees the shown bitmaps and refills mProductList from the current sort's cache,
			// leaving it empty if nothing is cached.
			case FREE_BITMAP:
				freeBitmap();
				if (mProductList.size() != 0) {
					mProductList.clear();
				}
				if (mProductMap.get(mSort) != null) {
					mProductList.addAll(mProductMap.get(mSort));
				}
				break;
			case 11820:
				String error = (String) msg.obj;
				// An empty or missing message falls back to the timeout string.
				if (error == null || error.equals("")) {
					error = mContext.getResources().getString(
							R.string.timeout);
				}
				Toast.makeText(mContext, error,
						Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The footer sits right after the last product: with 20 products at positions 0 to 19,
		// position 20 is the footer tap.
		if (position == mProductList.size()) {
			Message message = new Message();
			message.what = 11114;
			message.obj = view;
			mHandler.sendMessage(message);
		} else {
			Intent intent = new Intent(mContext,
					ProductDetailActivity.class);
			intent.putExtra("productid",
					mProductList.get(position).productId);
			startActivity(intent);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.default_order:
			mClickTime = 0;
			mSort = PriviLiaCommon.SORT_DEFAULT;
			if (mProductMap.get(mSort) != null) {
				// Bitmaps are freed before clear(), because freeBitmap walks mProductList's
				// current size.
				freeBitmap();
				if (mProductList == null || mProductList.size() == 0) {
				} else {
					mProductList.clear();
				}
				mProductList.addAll(mProductMap.get(mSort));
				updateListView();
			} else {
				// Uncached sort: fetch its first page under a progress dialog.
				mHandler.sendEmptyMessage(11112);
			}
			break;
		case R.id.sale_order:
			mClickTime = 0;
			mSort = PriviLiaCommon.SORT_SALE_COUNT;
			if (mProductMap.get(mSort) != null) {
				freeBitmap();
				if (mProductList == null || mProductList.size() == 0) {
				} else {
					mProductList.clear();
				}
				mProductList.addAll(mProductMap.get(mSort));
				updateListView();
			} else {
				mHandler.sendEmptyMessage(11112);
			}
			break;
		case R.id.new_order:
			mClickTime = 0;
			mSort = PriviLiaCommon.SORT_NEW;
			if (mProductMap.get(mSort) != null) {
				freeBitmap();
				if (mProductList == null || mProductList.size() == 0) {
				} else {
					mProductList.clear();
				}
				mProductList.addAll(mProductMap.get(mSort));
				updateListView();
			} else {
				mHandler.sendEmptyMessage(11112);
			}
			break;
		}
	}

	/**
	 * 按类别加载书籍，loadType：501首次加载，502重新加载，503加载更多
	 */
	public void getProductsByCategory(final int loadType, final int sort) {
		// Without a network the completion code is still sent, so the dialog or footer is reset
		// before the network toast appears.
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			new Thread() {
				public void run() {
					List<CategoryProduct> productList = new ArrayList<CategoryProduct>();
					CategoryProductList product = PriviLiaCommon.getPriviLiaEntity().new CategoryProductList();
					int currentPage = 1;
					switch (loadType) {
					case 501:
					case 502:
						currentPage = 1;
						break;
					// Load-more requests the page after the last one cached for this sort. It
					// appends to a copy of that sort's cached list, which replaces the cache on
					// the UI thread.
					case 503:
						if (mProductListMap.get(sort) != null
								&& mProductListMap.get(sort).pagination != null) {
							product = mProductListMap.get(sort);
						}
						if (mProductMap.get(sort) != null
								&& mProductMap.get(sort).size() != 0) {
							productList = new ArrayList<CategoryProduct>(mProductMap.get(sort));
						}
						// Worked case: a cached currentPage of 2 with pageCount 3 requests page 3.
						// A cached currentPage of 3 gives 4, which exceeds 3, so no request is
						// made.
						if (product != null && product.pagination != null) {
							currentPage = product.pagination.currentPage + 1;
							if (currentPage > product.pagination.pageCount) {
								mHandler.sendEmptyMessage(11115);
								mHandler.sendEmptyMessage(NO_DATA);
								// This return happens before the try block, so the finally block
								// does not send a second 11115.
								return;
							}
						}
						break;
					}
					try {
						// Blocking network call on this worker thread, using the sort captured at
						// call time rather than the current mSort.
						product = PriviLiaCommon.getPriviLiaInfo().getProductByCategory(mCategoryId,sort,currentPage,PriviLiaCommon.LIST_DEFAULT_COUNTS);
						if (product != null) {
							if (product.state.errorCode == 0) {
								if (product.productList != null) {
									// Load-more appends the new page to the copied cached list;
									// first loads start from an empty list.
									if (loadType == 503) {
										productList.addAll(product.productList);
									} else {
										if (productList.size() != 0) {
											productList.clear();
										}
										productList.addAll(product.productList);
									}
								}
								// 缓存和适配器的数据只在界面线程上换，在 11113/11115 之前；
								// 换排序后才回来的旧排序结果只进它自己的缓存，不显示
								final CategoryProductList page = product;
								final List<CategoryProduct> shown = productList;
								// The page is cached even if the product list is null; the product
								// cache is only replaced when the page actually carries products.
								runOnUiThread(new Runnable() {
									public void run() {
										mProductListMap.put(sort, page);
										if (page.productList != null) {
											mProductMap.put(sort, shown);
										}
										// The sort was changed while this request was running, so
										// the shown list is left alone.
										if (sort != mSort) {
											return;
										}
										if (mProductList.size() != 0) {
											mProductList.clear();
										}
										if (shown != null) {
											mProductList.addAll(shown);
										}
									}
								});
							} else {
								// The server answered with a non-zero error code; its detail text
								// becomes the toast message.
								Message message = new Message();
								message.what = 11118;
								message.obj = product.state.errorDetail;
								mHandler.sendMessage(message);
							}
						} else {
							// No response object: 11118 without text shows the generic load error.
							mHandler.sendEmptyMessage(11118);
						}
					} catch (WeiboException e) {
						Message msg = new Message();
						msg.what = 11820;
						// The exception's status code is used directly as a string resource ID for
						// the toast text.
						msg.obj = mContext.getResources().getString(e.getStatusCode());
						mHandler.sendMessage(msg);
					}finally{
						// Runs whether the request succeeded, failed or threw, so the loading UI
						// is always reset after the cache update was queued.
						switch (loadType) {
						case 501:
							mHandler.sendEmptyMessage(11113);
							break;
						case 502:
							mHandler.sendEmptyMessage(11111);
							break;
						case 503:
							mHandler.sendEmptyMessage(11115);
							break;
						}
					}
				}
			}.start();
		} else {
			switch (loadType) {
			case 501:
				mHandler.sendEmptyMessage(11113);
				break;
			case 502:
				mHandler.sendEmptyMessage(11111);
				break;
			case 503:
				mHandler.sendEmptyMessage(11115);
				break;
			}
			mHandler.sendEmptyMessage(11116);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.price_order:
			// Each price click flips the direction, starting ascending. The other sort buttons
			// reset mClickTime to 0, so returning to price starts ascending again.
			if(mClickTime == 0){
				mClickTime ++;
				mSort = PriviLiaCommon.SORT_PRICE_ASC;
			}else{
				mClickTime = 0;
				mSort = PriviLiaCommon.SORT_PRICE_DESC;
			}
			// Same cache-or-fetch rule as the other sort buttons in onCheckedChanged.
			if (mProductMap.get(mSort) != null) {
				freeBitmap();
				if (mProductList == null || mProductList.size() == 0) {
				} else {
					mProductList.clear();
				}
				mProductList.addAll(mProductMap.get(mSort));
				updateListView();
			} else {
				mHandler.sendEmptyMessage(11112);
			}
			break;
		}
	}
	
}
