/*
 * Shows one shop's details and a paged list of its products, sorted by one of five orders and
 * narrowed to a category picked on a filter screen. Worker threads fetch the shop info and product
 * pages, then report back through mHandler messages or runOnUiThread, and the handler drives
 * dialogs, toasts and list rebuilds. Each sort key keeps its own product cache and last page
 * response in two maps, plus its own category id recording what that cache was fetched with.
 * Switching sort reuses a cache only while that id still equals mCategoryId; otherwise a fresh
 * page 1 is requested.
 */
package com.privilia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.adapter.ShopProductAdapter;
import com.privilia.global.FeatureFunction;
import com.privilia.global.ImageLoader;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import sinaweibo.WeiboException;

/**
 *
 * 店铺搜索列表页
 *
 */

public class ShopResultActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	/**
	 * Sent when a load-more request finds the last page already loaded; the handler answers it
	 * with a no-data toast.
	 */
	public static final int NO_DATA = 11261;
	/**
	 * Static, so it outlives this instance; it is filled with the shop's categories just before
	 * the filter screen is started.
	 */
	public static List<PriviLiaEntity.SearchCategoryItem> mTypeList = new ArrayList<PriviLiaEntity.SearchCategoryItem>();
	private static final int UPDATE_SHOP_INFO = 11108;
	private static final int SHOW_PROGRESS_DIALOG = 11105;
	private static final int HIDE_PROGRESS_DIALOG = 11106;
	private static final int FREE_BITMAP = 11107;
	private static final int CATEGORY_REQUEST_CODE = 8936;
	/**
	 * mShopId comes from the "shopid" intent extra (0 if absent); mCategoryId is sent with every
	 * product request and stays 0 until the filter screen returns a category.
	 */
	private long mShopId, mCategoryId = 0;
	private String mTitle;
	/**
	 * The list the adapter shows, always refilled from the mProductMap entry of mSort with clear
	 * and addAll rather than reassigned.
	 */
	private List<PriviLiaEntity.ShopProduct> mProductList = new ArrayList<PriviLiaEntity.ShopProduct>();
	/**
	 * Per sort key, the products of every page loaded so far; each fetch replaces the entry with a
	 * new list on the UI thread.
	 */
	private HashMap<Integer, List<PriviLiaEntity.ShopProduct>> mProductMap = new HashMap<Integer, List<PriviLiaEntity.ShopProduct>>();
	/**
	 * Per sort key, the latest page response, whose pagination decides the next page number and
	 * whether the footer stays.
	 */
	private HashMap<Integer, PriviLiaEntity.ShopProductList> mProductListMap = new HashMap<Integer, PriviLiaEntity.ShopProductList>();
	private ListView mListView;
	private LinearLayout mFootView, mRankLayout, mBackBtn;
	private ShopProductAdapter mAdapter;
	private RadioGroup mProductGroup;
	private PriviLiaEntity.ShopResult mShopInfo;
	private ProgressDialog mProgressDialog;
	private Context mContext;
	/**
	 * mSort is both the sort sent to the server and the key of both maps; mClickTime makes the
	 * price button alternate, 0 meaning the next click sorts ascending.
	 */
	private int mSort = 0, mClickTime = 0;
	/**
	 * The category each sort's cache was fetched with; comparing one with mCategoryId decides
	 * whether that cache can be shown without a request.
	 */
	private long mDefaultTypeId = 0, mPriceASCTypeId = 0,
			mPriceDESCTypeId = 0, mSaleTypeId = 0, mNewTypeId = 0;
	private RadioButton mPriceSort;
	private ImageView mShopHeader;
	private TextView mTelTextView, mCreateTimeView, mAddressText, mTitleTextView;
	private Button mFilterBtn;
	private int mChecked= 0;//选中项，0.默认 1.价格从低到高 2.销量最高 3.上架时间最新 4.价格从高到低
	private boolean mIsLoadingMore = false;//加载更多进行中，底部再点一次不再发请求

	private ImageLoader mImageLoader = new ImageLoader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.shop_result);
		mContext = this;
		mShopId = getIntent().getLongExtra("shopid", 0);
		mTitle = getIntent().getStringExtra("title");

		// 初始化控件
		initComponent();
		// Starts the first product load through the handler, which shows the dialog and requests
		// page 1; the shop info below loads on its own thread at the same time.
		mHandler.sendEmptyMessage(11112);
		getShopInfo();
	}

	/**
	 * 控件初始化
	 */
	private void initComponent() {
		mFilterBtn = (Button) findViewById(R.id.filterbtn);
		mFilterBtn.setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.category_list);
		mListView.setCacheColorHint(0);
		mListView.setDivider(getResources().getDrawable(R.drawable.devider_line));
		mListView.setOnItemClickListener(this);
		mProductGroup = (RadioGroup) findViewById(R.id.order_group);
		mProductGroup.setOnCheckedChangeListener(this);
		mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		mPriceSort = (RadioButton) findViewById(R.id.price_order);
		mPriceSort.setOnClickListener(this);
		mShopHeader = (ImageView) findViewById(R.id.shopheader);
		mTelTextView = (TextView) findViewById(R.id.shoptel);
		mCreateTimeView = (TextView) findViewById(R.id.createtime);
		mAddressText = (TextView) findViewById(R.id.shopaddr);
		mRankLayout = (LinearLayout) findViewById(R.id.ranklayout);
		mTitleTextView = (TextView) findViewById(R.id.title);
		mTitleTextView.setText(mTitle);
	}

	/**
	 * 更新适配器
	 */
	private void updateListView() {
		// The footer is added only when none is attached and the current sort has pages left, e.g.
		// currentPage 1 of pageCount 3; once currentPage reaches pageCount an attached footer is
		// removed.
		mListView.setVisibility(ListView.VISIBLE);

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		mAdapter = new ShopProductAdapter(mContext, mProductList);
		// The footer is attached before setAdapter below, since on older Android versions a
		// ListView accepts footers only before an adapter is set.
		if (mListView.getFooterViewsCount() == 0) {
			if (mProductListMap.get(mSort) != null
					&& mProductListMap.get(mSort).pagination != null
					&& mProductListMap.get(mSort).pagination.currentPage < mProductListMap
							.get(mSort).pagination.pageCount) {
				mFootView = (LinearLayout) LayoutInflater.from(this).inflate(
						R.layout.listview_footer, null);
				ProgressBar bar = (ProgressBar) mFootView
						.findViewById(R.id.addmore_progressbar);
				bar.setVisibility(ProgressBar.GONE);
				mListView.addFooterView(mFootView);
			}
		} else {
			if (mProductListMap.get(mSort) != null
					&& mProductListMap.get(mSort).pagination != null
					&& mProductListMap.get(mSort).pagination.currentPage >= mProductListMap
							.get(mSort).pagination.pageCount) {
				mListView.removeFooterView(mFootView);
			}
		}

		mListView.setAdapter(mAdapter);
	}

	/**
	 * Back is handled on key release and consumed, so the default back handling does not run as
	 * well.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				this.finish();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
		hideProgressDialog();
		freeBitmap();
		System.gc();
		super.onDestroy();
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there and worker
	 * threads can safely ask it to touch views.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case UPDATE_SHOP_INFO:
				updateShopInfo();
				break;
			case 11112:
				// 重新加载列表
				showProgressDialog();
				// Always page 1 for the current sort, which replaces that sort's cache instead of
				// appending to it.
				getSearchProduct(501, mSort);
				break;
			case 11113:
				// 列表加载完成
				hideProgressDialog();
				updateListView();
				break;
			case FREE_BITMAP:
				freeBitmap();
				if (mProductList.size() != 0) {
					mProductList.clear();
				}
				mProductList.addAll(mProductMap.get(mSort));
				break;
			case 11114:
				// 加载更多
				if (mIsLoadingMore) {
					break;
				}
				mIsLoadingMore = true;
				// The clicked footer view, passed in by onItemClick, whose spinner and text show
				// that loading has begun.
				LinearLayout layout = (LinearLayout) msg.obj;
				ProgressBar progress = (ProgressBar) layout
						.findViewById(R.id.addmore_progressbar);
				progress.setVisibility(ProgressBar.VISIBLE);
				TextView text = (TextView) layout.findViewById(R.id.footer_text);
				text.setText(R.string.list_loading);
				// The flag set above stays true until 11115 arrives, which getSearchProduct sends
				// on every path of a 503 load.
				getSearchProduct(503, mSort);
				break;
			case 11115:
				// 加载更多完成
				mIsLoadingMore = false;
				if (mFootView != null) {
					ProgressBar bar = (ProgressBar) mFootView
							.findViewById(R.id.addmore_progressbar);
					bar.setVisibility(ProgressBar.GONE);
					TextView footerText = (TextView) mFootView
							.findViewById(R.id.footer_text);
					footerText.setText(R.string.add_more);
				}
				// Once the last page is in, e.g. currentPage 3 of pageCount 3, the footer goes so
				// no further load can be asked for.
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
			case SHOW_PROGRESS_DIALOG:
				showProgressDialog();
				break;
			case HIDE_PROGRESS_DIALOG:
				hideProgressDialog();
				break;
			case 11820:
				// 超时
				String timeout = (String) msg.obj;
				// Falls back to the generic timeout text when the worker sent no message.
				if (timeout == null || timeout.equals("")) {
					timeout = mContext.getResources()
							.getString(R.string.timeout);
				}
				Toast.makeText(mContext, timeout, Toast.LENGTH_LONG).show();
				break;
			case 11116:
				// 无网络
				Toast.makeText(mContext, R.string.network_error,
						Toast.LENGTH_LONG).show();
				break;
			case 11118:
				// 加载出错
				String error_Detail = (String) msg.obj;
				if (error_Detail == null || error_Detail.equals("")) {
					Toast.makeText(mContext, R.string.load_error,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG)
							.show();
				}
				break;
			case NO_DATA:
				Toast.makeText(mContext, R.string.no_data, Toast.LENGTH_LONG)
						.show();
				break;
			}
		}

	};

	/**
	 * Runs only after getShopInfo got a response with errorCode 0, so mShopInfo is set.
	 */
	private void updateShopInfo() {
		if (mShopInfo.shop != null) {
			if (mShopInfo.shop.logoUrl != null
					&& !mShopInfo.shop.logoUrl.equals("")) {
				mShopHeader.setTag(mShopInfo.shop.logoUrl);
				mImageLoader.getBitmap(mContext, mShopHeader, null,
						mShopInfo.shop.logoUrl, 0, false, false, false);
			}

			mTelTextView.setText(mShopInfo.shop.serviceTel);
			// Shows only the text before the first space of createDate.
			int index = mShopInfo.shop.createDate.indexOf(" ");
			String date = mShopInfo.shop.createDate.substring(0, index);
			mCreateTimeView.setText(date);
			mAddressText.setText(mShopInfo.shop.address);
			// Draws five rank icons: positions below shopAverageRank get the filled icon, so a
			// rank of 3 gives three filled and two empty icons.
			for (int i = 0; i < 5; i++) {
				ImageView imageView = new ImageView(mContext);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(FeatureFunction.dip2px(
						mContext, 15), FeatureFunction.dip2px(mContext, 15));
				params.setMargins(0, 0, 3, 0);
				imageView.setLayoutParams(params);
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				if (i < mShopInfo.shopAverageRank) {
					imageView.setImageResource(R.drawable.goodicon);
				} else {
					imageView.setImageResource(R.drawable.unchoose_icon);
				}
				mRankLayout.addView(imageView);
			}
		}
	}

	/**
	 * 显示进度条
	 */
	private void showProgressDialog() {
		// 连点排序时先关掉还显示着的那个，不留下没人关的对话框
		hideProgressDialog();
		mProgressDialog = new ProgressDialog(mContext);
		String text = getResources().getString(R.string.loading);
		mProgressDialog.setMessage(text);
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
	 * 释放图片所占内存
	 */
	private void freeBitmap() {
		// Resets each list image found by its position tag to the default cover, then hands the
		// adapter's image buffer to FeatureFunction.freeBitmap; callers run this before swapping
		// the list contents.
		if (mAdapter != null && mProductList != null) {
			for (int i = 0; i < mProductList.size(); i++) {
				ImageView img = (ImageView) mListView.findViewWithTag(i);
				if (img != null) {
					img.setImageBitmap(null);
					img.setImageResource(R.drawable.shop_default_cover);
				}
			}
			FeatureFunction.freeBitmap(mAdapter.getImageBuffer());
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The returned category goes into mCategoryId and into the id of the sort marked by
		// mChecked, then the current sort reloads; other sorts keep their old ids, so switching to
		// them later finds a mismatch and refetches.
		switch (requestCode) {
		case CATEGORY_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				mCategoryId = data.getLongExtra("categoryid", 0);
				switch (mChecked) {
				case 0:
					mDefaultTypeId = mCategoryId;
					break;
				case 1:
					mPriceASCTypeId = mCategoryId;
					break;
				case 2:
					mSaleTypeId = mCategoryId;
					break;
				case 3:
					mNewTypeId = mCategoryId;
					break;
				case 4:
					mPriceDESCTypeId = mCategoryId;
					break;

				default:
					break;
				}
				mHandler.sendEmptyMessage(11112);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long id) {
		// 点击的是列表底部的“加载更多”
		if (position == mProductList.size()) {
			Message message = new Message();
			message.what = 11114;
			message.obj = arg1;
			mHandler.sendMessage(message);
		} else {
			Intent intent = new Intent(mContext, ProductDetailActivity.class);
			intent.putExtra("productid", mProductList.get(position).productId);
			startActivity(intent);
		}
	}

	/**
	 * Every branch resets mClickTime so the next price click sorts ascending; each reuses its
	 * cache only if it exists and was fetched with the current category, otherwise it records the
	 * category and reloads.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.default_order:
			mChecked = 0;
			mClickTime = 0;
			mSort = PriviLiaCommon.SORT_DEFAULT;
			if (mProductMap.get(mSort) != null
					&& mDefaultTypeId == mCategoryId) {
				freeBitmap();
				if (mProductList != null && mProductList.size() != 0) {
					mProductList.clear();
				}
				mProductList.addAll(mProductMap.get(mSort));
				updateListView();
			} else {
				if (mDefaultTypeId != mCategoryId) {
					mDefaultTypeId = mCategoryId;
				}
				mHandler.sendEmptyMessage(11112);
			}
			break;
		case R.id.sale_order:
			mChecked = 2;
			mClickTime = 0;
			mSort = PriviLiaCommon.SORT_SALE_COUNT;
			if (mProductMap.get(mSort) != null && mSaleTypeId == mCategoryId) {
				freeBitmap();
				if (mProductList != null && mProductList.size() != 0) {
					mProductList.clear();
				}
				mProductList.addAll(mProductMap.get(mSort));
				updateListView();
			} else {
				if (mSaleTypeId != mCategoryId) {
					mSaleTypeId = mCategoryId;
				}
				mHandler.sendEmptyMessage(11112);
			}
			break;
		case R.id.new_order:
			mChecked = 3;
			mClickTime = 0;
			mSort = PriviLiaCommon.SORT_NEW;
			if (mProductMap.get(mSort) != null && mNewTypeId == mCategoryId) {
				freeBitmap();
				if (mProductList != null && mProductList.size() != 0) {
					mProductList.clear();
				}
				mProductList.addAll(mProductMap.get(mSort));
				updateListView();
			} else {
				if (mNewTypeId != mCategoryId) {
					mNewTypeId = mCategoryId;
				}
				mHandler.sendEmptyMessage(11112);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 获取店铺信息
	 *
	 */
	private void getShopInfo() {
		// The response is written to mShopInfo from the worker thread; only errorCode 0 leads to
		// updateShopInfo, other codes show errorDetail.
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			new Thread() {
				@Override
				public void run() {
					try {
						mShopInfo = PriviLiaCommon.getPriviLiaInfo().getShopInfo(
								mShopId);
						if (mShopInfo != null) {
							if (mShopInfo.state.errorCode == 0) {
								mHandler.sendEmptyMessage(UPDATE_SHOP_INFO);
							} else {
								Message message = new Message();
								message.what = 11118;
								message.obj = mShopInfo.state.errorDetail;
								mHandler.sendMessage(message);
							}
						} else {
							mHandler.sendEmptyMessage(11118);
						}
					} catch (WeiboException e) {
						Message msg = new Message();
						msg.what = 11820;
						// The exception's status code is used as a string resource id for the
						// toast text.
						msg.obj = mContext.getResources().getString(
								e.getStatusCode());
						mHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			mHandler.sendEmptyMessage(11116);
		}
	}

	/**
	 * 获取店铺商品列表，loadType：501 刷新，502 首次获取，503 加载更多
	 */
	public void getSearchProduct(final int loadType, final int sort) {
		// For 501 and 502 page 1 is requested; 503 copies the cached products of this sort and
		// asks for the page after the cached one, e.g. currentPage 2 of 3 asks for page 3.
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			new Thread() {
				@Override
				public void run() {
					List<PriviLiaEntity.ShopProduct> list = new ArrayList<PriviLiaEntity.ShopProduct>();
					// Stays an empty object when nothing is cached, and then currentPage keeps its
					// starting value of 1.
					PriviLiaEntity.ShopProductList productList = PriviLiaCommon
							.getPriviLiaEntity().new ShopProductList();
					int currentPage = 1;
					switch (loadType) {
					case 501:
					case 502:
						currentPage = 1;
						break;
					case 503:
						if (mProductListMap.get(sort) != null
								&& mProductListMap.get(sort).pagination != null) {
							productList = mProductListMap.get(sort);
						}

						if (mProductMap.get(sort) != null
								&& mProductMap.get(sort).size() != 0) {
							// A copy of the cached list: a page is appended to it below, and it
							// replaces the cache for this sort on the UI thread.
							list = new ArrayList<PriviLiaEntity.ShopProduct>(mProductMap.get(sort));
						}

						if (productList != null && productList.pagination != null) {
							currentPage = productList.pagination.currentPage + 1;
							// Past the last page no request is made: the load-more state is ended
							// and a no-data toast is shown, e.g. currentPage 3 of 3 gives 4, which
							// is over 3.
							if (currentPage > productList.pagination.pageCount) {
								mHandler.sendEmptyMessage(11115);
								mHandler.sendEmptyMessage(NO_DATA);
								return;
							}
						}
						break;

					default:
						break;
					}
					try {
						productList = PriviLiaCommon.getPriviLiaInfo()
								.getShopSearch(mShopId, mCategoryId, sort,
										currentPage, PriviLiaCommon.LIST_DEFAULT_COUNTS);
						if (productList != null) {
							if (productList.state.errorCode == 0) {
								if (productList.productList != null) {
									// Load-more appends the new page to the copied cache; a reload
									// drops whatever the list held and keeps only page 1.
									if (loadType == 503) {
										list.addAll(productList.productList);
									} else {
										if (list.size() != 0) {
											list.clear();
										}
										list.addAll(productList.productList);
									}
								}

								// Stores the list for this sort, then copies it into mProductList,
								// which the adapter shows. Both change on the UI thread, before
								// 11113/11115; a page of a sort no longer chosen only fills its cache.
								final PriviLiaEntity.ShopProductList page = productList;
								final List<PriviLiaEntity.ShopProduct> shown = list;
								runOnUiThread(new Runnable() {
									public void run() {
										mProductListMap.put(sort, page);
										mProductMap.put(sort, shown);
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
								Message message = new Message();
								message.what = 11118;
								message.obj = productList.state.errorDetail;
								mHandler.sendMessage(message);
							}
						} else {
							mHandler.sendEmptyMessage(11118);
						}
					} catch (WeiboException e) {
						Message msg = new Message();
						msg.what = 11820;
						msg.obj = mContext.getResources().getString(
								e.getStatusCode());
						mHandler.sendMessage(msg);
					} finally {
						// The completion message goes out after success, server error or exception
						// alike, so the dialog is hidden and the load-more flag is reset in every
						// case.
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
						default:
							break;
						}
					}
				}
			}.start();
		} else {
			// Even without a network the matching completion message is sent, so the dialog and
			// the load-more state are cleared before the network toast.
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
			default:
				break;
			}

			mHandler.sendEmptyMessage(11116);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			this.finish();
			break;
		case R.id.price_order:
			// Alternates between ascending (mClickTime 0 to 1) and descending (back to 0) on each
			// click, each with its own cache and category id.
			if (mClickTime == 0) {
				mChecked = 1;
				mClickTime++;
				mSort = PriviLiaCommon.SORT_PRICE_ASC;
				if (mProductMap.get(mSort) != null
						&& mPriceASCTypeId == mCategoryId) {
					freeBitmap();
					if (mProductList != null && mProductList.size() != 0) {
						mProductList.clear();
					}
					mProductList.addAll(mProductMap.get(mSort));
					updateListView();
				} else {
					if (mPriceASCTypeId != mCategoryId) {
						mPriceASCTypeId = mCategoryId;
					}
					mHandler.sendEmptyMessage(11112);
				}
			} else {
				mChecked = 4;
				mClickTime = 0;
				mSort = PriviLiaCommon.SORT_PRICE_DESC;
				if (mProductMap.get(mSort) != null
						&& mPriceDESCTypeId == mCategoryId) {
					freeBitmap();
					if (mProductList != null && mProductList.size() != 0) {
						mProductList.clear();
					}
					mProductList.addAll(mProductMap.get(mSort));
					updateListView();
				} else {
					if (mPriceDESCTypeId != mCategoryId) {
						mPriceDESCTypeId = mCategoryId;
					}
					mHandler.sendEmptyMessage(11112);
				}
			}
			break;
		case R.id.filterbtn:
			// The filter opens only after shop info has loaded with a category list, and mTypeList
			// is set before the screen starts.
			if (mShopInfo != null && mShopInfo.shopCategoryList != null) {
				mTypeList = mShopInfo.shopCategoryList;
				Intent intent = new Intent(mContext, FilterActivity.class);
				startActivityForResult(intent, CATEGORY_REQUEST_CODE);
			}
			break;
		}
	}

}
