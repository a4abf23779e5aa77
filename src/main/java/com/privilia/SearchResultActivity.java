/*
 * Shows product search results as a list in one of several sort orders, with a list footer that
 * pages in more results. Loads run on a worker thread that hands each page to showList; the
 * UI-thread Handler then drives the progress dialog, the footer and the adapter through integer
 * message codes. 11112 starts a first-page load, and 11113 or 11115 mark the end of a load.
 * Results are cached per sort value in mProductMap and mProductListMap, so returning to an order
 * already loaded for the same category reuses the cache instead of fetching again. With the
 * "isMain" extra it searches with the shared MainTab parameters; otherwise it searches with the
 * intent's keyword and the category chosen in FilterActivity.
 */
package com.privilia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.adapter.SearchAdapter;
import com.privilia.global.FeatureFunction;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.net.PriviLiaParameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import sinaweibo.WeiboException;

/**
 * Listens to its own list rows, buttons and sort radio group, so every user action arrives on the
 * UI thread.
 */
public class SearchResultActivity extends BaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener,RadioGroup.OnCheckedChangeListener{


	private ListView mListView;
	private RadioGroup mProductGroup;
	private LinearLayout mFootView;
	private SearchAdapter mAdapter;
	/**
	 * The only list the adapter is built on. It is cleared and refilled in place on the UI thread,
	 * and the adapter sees the new rows after notifyDataSetChanged or setAdapter.
	 */
	private List<PriviLiaEntity.Search> mProductList = new ArrayList<PriviLiaEntity.Search>();
	private Context mContext;
	private ProgressDialog mProgressDialog;
	
	private String mKeyword;
	/**
	 * Stays 0 until FilterActivity returns a category, and is sent with every keyword search.
	 */
	private long mCategoryId = 0L;
	
	/**
	 * Rows collected so far for each sort value, across all pages loaded for that sort.
	 */
	private HashMap<Integer,List<PriviLiaEntity.Search>> mProductMap = new HashMap<Integer,List<PriviLiaEntity.Search>>();
	/**
	 * The last server result for each sort value. Its pagination decides which page comes next and
	 * whether the footer stays.
	 */
	private HashMap<Integer,PriviLiaEntity.SearchResult> mProductListMap = new HashMap<Integer, PriviLiaEntity.SearchResult>();
	
	private LinearLayout mBackBtn;
	private Button mFilterBtn;
	private RadioButton mPriceSort;

	/**
	 * Sort constant of the order on screen. It is the key into both caches.
	 */
	private int mSort = 0;
	/**
	 * Price button toggle: 0 means the next tap sorts ascending, and 1 means it sorts descending.
	 */
	private int mClickTime=0;
	private PriviLiaParameters mBundle;
	/**
	 * Starts from the intent's "count" and is overwritten with pagination.count by each successful
	 * load.
	 */
	private int mSearchCount;
	private TextView mCountTextView;
	private TextView mKeywordTextView;
	
	/**
	 * The category each order's cache was loaded for. A cached order is reused only while its id
	 * equals mCategoryId.
	 */
	private long mDefaultTypeId=0,mPriceASCTypeId=0,mPriceDESCTypeId=0,mSaleTypeId=0,mNewTypeId=0;
	/**
	 * Current order as 0 default, 1 price ascending, 2 sales, 3 newest, 4 price descending.
	 * onActivityResult uses it to choose which type id follows the new category.
	 */
	private int mChecked=0;
	
	private static final int CATEGORY_REQUEST_CODE = 8936;

    public static final int NO_DATA = 11261;
    
    private static final int SHOW_PROGRESS_DIALOG = 11105;
	
    private static final int HIDE_PROGRESS_DIALOG = 11106;
    
    private static final int FREE_BITMAP = 11107;
    
    private boolean mIsMain = false;
    
    /**
     * A next-page load is running. A second tap on the footer starts none.
     */
    private boolean mIsLoadingMore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setView(R.layout.search_result);
	    mContext = this;
	    initComponent();
	    mHandler.sendEmptyMessage(11112);
	}
	
	private void initComponent(){
		mFilterBtn = (Button)findViewById(R.id.filterbtn);
		mFilterBtn.setOnClickListener(this);
		mListView = (ListView)findViewById(R.id.category_list);
		mListView.setCacheColorHint(0);
		mListView.setDivider(getResources().getDrawable(R.drawable.devider_line));
		mListView.setOnItemClickListener(this);
		mProductGroup = (RadioGroup)findViewById(R.id.order_group);
		mProductGroup.setOnCheckedChangeListener(this);
		mBackBtn = (LinearLayout)findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		mPriceSort = (RadioButton)findViewById(R.id.price_order);
		mPriceSort.setOnClickListener(this);
		mKeywordTextView = (TextView)findViewById(R.id.keyword);
		mCountTextView = (TextView)findViewById(R.id.count);
	
		// In main mode mKeyword stays null, and the search parameters come from the static
		// MainTab.mBundle.
		mIsMain = getIntent().getBooleanExtra("isMain", false);
		if(mIsMain){
			mFilterBtn.setVisibility(View.GONE);
			mKeywordTextView.setVisibility(View.GONE);		
			mBundle = MainTab.mBundle;
		}else{
			mKeywordTextView.setVisibility(View.VISIBLE);
			mKeyword = getIntent().getStringExtra("keyword");
			mSearchCount = getIntent().getIntExtra("count", 0);
			mKeywordTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			mKeywordTextView.setHorizontallyScrolling(true);
			mKeywordTextView.setSelected(true);
			mKeywordTextView.setText(mKeyword);
		}
				
		// Before any load only the number is shown. For a count of 25 the text is "25" followed by
		// the item_count string, and updateListView later prefixes search_total.
		if(mSearchCount!=0){
			mCountTextView.setText(new StringBuilder().append(mSearchCount).append(mContext.getResources().getString(R.string.item_count)).toString());		
		}
	}
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {						
			case SHOW_PROGRESS_DIALOG:
				showProgressDialog();
				break;
			case HIDE_PROGRESS_DIALOG:
				hideProgressDialog();
				break;
			// Clears the images shown, then refills mProductList from the cache of the current
			// sort, if one exists.
			case FREE_BITMAP:
				freeBitmap();
				if (mProductList.size() != 0) {
					mProductList.clear();
				}
				if(mProductMap.get(mSort)!=null){
					mProductList.addAll(mProductMap.get(mSort));
				}
				break;
			// The main-mode overload reads mSort itself; the keyword overload is given mSort here.
			case 11112:
				// load the first page
				showProgressDialog();
				if(mIsMain){
					getSearchProduct(501);
				}else{
					getSearchProduct(501, mSort);
				}
				break;
			case 11113:
				// first page loaded
				hideProgressDialog();
				updateListView();
				break;
			// msg.obj is the footer row that onItemClick received, so its spinner and text change
			// at once.
			case 11114:
				// load the next page from the footer
				if(mIsLoadingMore){
					break;
				}
				mIsLoadingMore = true;
				LinearLayout footView = (LinearLayout)msg.obj;
				((ProgressBar)footView.findViewById(R.id.addmore_progressbar)).setVisibility(View.VISIBLE);
				((TextView)footView.findViewById(R.id.footer_text)).setText(R.string.list_loading);
				if(mIsMain){
					getSearchProduct(503);
				}else{
					getSearchProduct(503, mSort);
				}
				break;
			case 11115:
				// next page loaded
				mIsLoadingMore = false;
				if(mFootView != null){
				   ((ProgressBar)mFootView.findViewById(R.id.addmore_progressbar)).setVisibility(View.GONE);
				   ((TextView)mFootView.findViewById(R.id.footer_text)).setText(R.string.add_more);	
				}	
				// Example: after page 3 of 3 loads, currentPage 3 >= pageCount 3, so the footer is
				// removed and no further page can be requested.
				if(mProductListMap.get(mSort)!=null && mProductListMap.get(mSort).pagination!=null && mProductListMap.get(mSort).pagination.currentPage >= mProductListMap.get(mSort).pagination.pageCount){
					mListView.removeFooterView(mFootView);
				}
				// Only a notify is needed, because showList has already refilled mProductList,
				// which the adapter wraps.
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			case 11116:
				Toast.makeText(mContext, R.string.network_error,Toast.LENGTH_LONG).show();
				break;
			// Sent for a nonzero error code or a null result. In the null case obj is null and the
			// generic load_error text is shown.
			case 11118:
				String error_Detail = (String) msg.obj;
				if (error_Detail!=null && !error_Detail.equals("")) {
					Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, R.string.load_error, Toast.LENGTH_LONG).show();
				}
				break;
				
			// Comes from a WeiboException. An empty detail falls back to the timeout text.
			case 11820:
				String detailString =(String)msg.obj;
				if (detailString == null || detailString.equals("")) {
					detailString = mContext.getResources().getString(R.string.timeout);
				}
				Toast.makeText(mContext, detailString,Toast.LENGTH_LONG).show();
				break;
			case NO_DATA:
				Toast.makeText(mContext, R.string.no_data, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 缓存和适配器的数据只在界面线程上换，布局时 ListView 不会遇到改了一半的列表。
	 * 换排序后才回来的旧排序结果只进它自己的缓存，不显示。
	 */
	private void showList(final int sort, final PriviLiaEntity.SearchResult result, final List<PriviLiaEntity.Search> shown) {
		runOnUiThread(new Runnable() {
			public void run() {
				mProductListMap.put(sort, result);
				mProductMap.put(sort, shown);
				if (sort != mSort) {
					return;
				}
				if (mProductList.size() != 0) {
					mProductList.clear();
				}
				if(shown!=null){
					mProductList.addAll(shown);
				}
			}
		});
	}
	
	/**
	 * Rebuilds the adapter on mProductList on every call. The footer is added before setAdapter,
	 * which older ListView versions require for footers to show.
	 */
	private void updateListView(){
		mListView.setVisibility(View.VISIBLE);
		mCountTextView.setText(new StringBuilder().append(mContext.getResources().getString(R.string.search_total)).append(mSearchCount).append(mContext.getResources().getString(R.string.item_count)).toString());		

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		mAdapter = new SearchAdapter(mContext,mProductList);
		// Example: page 1 of 3 with no footer yet adds one, and page 3 of 3 removes it.
		if(mListView.getFooterViewsCount() == 0 && mProductListMap.get(mSort)!=null && mProductListMap.get(mSort).pagination!=null && mProductListMap.get(mSort).pagination.currentPage < mProductListMap.get(mSort).pagination.pageCount){
			mFootView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.listview_footer, null);
			((ProgressBar)mFootView.findViewById(R.id.addmore_progressbar)).setVisibility(View.GONE);
			mListView.addFooterView(mFootView);
		}else if(mProductListMap.get(mSort)!=null && mProductListMap.get(mSort).pagination!=null && mProductListMap.get(mSort).pagination.currentPage >= mProductListMap.get(mSort).pagination.pageCount){
			mListView.removeFooterView(mFootView);
		}
		mListView.setAdapter(mAdapter);	
	}
	
	/**
	 * Looks up views tagged with each position index 0..size-1, puts the default cover back, then
	 * frees the adapter's image buffer.
	 */
	private void freeBitmap(){
		if(mAdapter!=null && mProductList!=null){
			for(int i=0;i<mProductList.size();i++){
				ImageView iv = (ImageView)mListView.findViewWithTag(i);
				if(iv!=null){
					iv.setImageBitmap(null);
					iv.setImageResource(R.drawable.shop_default_cover);
				}
			}
			FeatureFunction.freeBitmap(mAdapter.getImageBuffer());	
		}
	}
	private void showProgressDialog() {
		// a second quick sort tap: close the dialog still showing before making another
		hideProgressDialog();
		mProgressDialog = new ProgressDialog(mContext);		
		String progressDialogMessage = getResources().getString(R.string.loading);
		mProgressDialog.setMessage(progressDialogMessage);
		mProgressDialog.show();
	}

	/**
	 * Setting the dialog to null makes repeated calls do nothing.
	 */
	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean returnValue;
		// Only the key release finishes the activity; the press and any other key go to the
		// default dispatch.
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
			returnValue = true;
		} else {
			returnValue = super.dispatchKeyEvent(event);
		}
		return returnValue;
	}
	@Override
	protected void onDestroy() {
		// Dismisses any dialog still showing before the window goes away, then releases the
		// images.
		hideProgressDialog();	
		freeBitmap();
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long rowid) {
	    // The footer row comes right after the last item. With 20 products, positions 0–19 open a
	    // product, and position 20 is the footer and loads the next page.
	    if(position == mProductList.size()){
	    	Message msg = new Message();
	    	msg.what = 11114;
	    	msg.obj = view;
	    	mHandler.sendMessage(msg);
	    } else {
		    Intent intent = new Intent(mContext, ProductDetailActivity.class);
		    intent.putExtra("productid", mProductList.get(position).productId);
		    startActivity(intent);
	    }
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each order resets mClickTime so the next price tap sorts ascending. It reuses the cache
		// only if the cache exists and was loaded for the current category; otherwise it records
		// the category and reloads page 1.
		switch(checkedId)
		{
	        case R.id.default_order:
	        	mChecked = 0;
	        	mClickTime = 0;
	        	mSort = PriviLiaCommon.SORT_DEFAULT;
	        	// Example: sales loaded with category 0, then the filter picks 7 while on default
	        	// order; switching back to sales finds mSaleTypeId 0 != 7 and refetches.
	        	if(mProductMap.get(mSort)!=null && mDefaultTypeId == mCategoryId){
	        		freeBitmap();
					if(mProductList!=null && mProductList.size()!=0){
						mProductList.clear();
					}
					mProductList.addAll(mProductMap.get(mSort));
					updateListView();		
	        	}else{
	        		if(mDefaultTypeId != mCategoryId){
	        			mDefaultTypeId = mCategoryId;
	        		}
	        		mHandler.sendEmptyMessage(11112);
	        	}
	        	break;
	        case R.id.sale_order:
	        	mChecked = 2;
	        	mClickTime = 0;
	        	mSort = PriviLiaCommon.SORT_SALE_COUNT;
	        	if(mProductMap.get(mSort)!=null && mSaleTypeId == mCategoryId){
	        		freeBitmap();
					if(mProductList!=null && mProductList.size()!=0){
						mProductList.clear();
					}
					mProductList.addAll(mProductMap.get(mSort));
					updateListView();
	        	}else{
	        		if(mSaleTypeId != mCategoryId){
	        			mSaleTypeId = mCategoryId;
	        		}
	        		mHandler.sendEmptyMessage(11112);
	        	}
	        	break;
	        case R.id.new_order:
	        	mChecked = 3;
	        	mClickTime = 0;
	        	mSort = PriviLiaCommon.SORT_NEW;
	        	if(mProductMap.get(mSort)!=null && mNewTypeId == mCategoryId){
	        		freeBitmap();
					if(mProductList!=null && mProductList.size()!=0){
						mProductList.clear();
					}
					mProductList.addAll(mProductMap.get(mSort));
					updateListView();	
	        	}else{
	        		if(mNewTypeId != mCategoryId){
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
	 * Load types: 501 loads the first page, 503 appends the next page, and 502 also starts at page
	 * 1. The sort is passed in, so this load stays tied to the order that was current when it
	 * started.
	 */
	public void getSearchProduct(final int loadType,final int sort){
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			new Thread() {
				@Override
				public void run() {
					List<PriviLiaEntity.Search> searchList = new ArrayList<PriviLiaEntity.Search>();
					PriviLiaEntity.SearchResult listResult = PriviLiaCommon.getPriviLiaEntity()
					.new SearchResult();
					int currentPage = 1;
					switch (loadType) {
					case 501:
					case 502:
						currentPage = 1;
						break;
					case 503:
						// A next-page load continues from the cached result and rows of this sort,
						// not of whatever order is now on screen.
						if(mProductListMap.get(sort)!=null &&mProductListMap.get(sort).pagination != null){
							listResult = mProductListMap.get(sort);
						}
						if(mProductMap.get(sort)!=null &&mProductMap.get(sort).size()!=0){
							// A copy of the cached list: the addAll below extends it, and showList
							// puts it in the cache on the UI thread.
							searchList = new ArrayList<PriviLiaEntity.Search>(mProductMap.get(sort));
						}
						if(listResult != null && listResult.pagination != null){
							// Example: cached page 2 of 2 gives 3 > 2. The early return skips the
							// finally block, so 11115 is sent here to reset the footer and lock,
							// followed by the no-data toast.
							currentPage = listResult.pagination.currentPage + 1;
							if(currentPage > listResult.pagination.pageCount)
							{
								mHandler.sendEmptyMessage(11115);
								mHandler.sendEmptyMessage(NO_DATA);
								return;
							}
						}
						break;
					}

					try {
						// A blocking network call on this worker thread, requesting
						// LIST_DEFAULT_COUNTS rows for the page.
						listResult = PriviLiaCommon.getPriviLiaInfo().getSearchProduct(mKeyword,mCategoryId,sort,currentPage,PriviLiaCommon.LIST_DEFAULT_COUNTS);
						if (listResult != null) {
							if(listResult.state.errorCode == 0){
								// Written on the worker thread and read by updateListView on the
								// UI thread.
								mSearchCount = listResult.pagination.count;
								if(listResult.productList != null){
									// Next-page rows are appended to the copy of the cached rows.
									// Any other load type replaces the list with this page alone.
									if (loadType == 503) {
										searchList.addAll(listResult.productList);
									} else {
										if (searchList.size() != 0) {
											searchList.clear();
										}
										searchList.addAll(listResult.productList);
									}
								}
								// showList posts to the UI thread before the finally block queues
								// its completion message. Both go through the main looper in
								// order, so the list is refilled before 11113 or 11115 is handled.
								showList(sort, listResult, searchList);
							}else{
								Message msg = new Message();
								msg.what = 11118;
								msg.obj = listResult.state.errorDetail;
								mHandler.sendMessage(msg);
							}
						} else {
							mHandler.sendEmptyMessage(11118);
						}
					} catch (WeiboException e) {								
						Message msg = new Message();
						msg.what = 11820;
						// The exception's status code is used as a string resource id for the
						// message.
						msg.obj = mContext.getResources().getString(e.getStatusCode());
						mHandler.sendMessage(msg);
					} finally {
						// Runs after success, a server error and an exception alike, so the dialog
						// is always hidden or the footer reset.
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
			// Without a network the same completion message is still sent, so the dialog and
			// footer recover, and then the network error toast follows.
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
	
	/**
	 * Same as the keyword variant, but it uses the shared MainTab parameters with the current
	 * mSort written in as "sort". The sort is taken when the load starts, so a later order change
	 * does not move this load's page into the other order's cache.
	 */
	public void getSearchProduct(final int loadType){
		final int sort = mSort;
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			new Thread() {
				@Override
				public void run() {
					List<PriviLiaEntity.Search> searchList = new ArrayList<PriviLiaEntity.Search>();
					PriviLiaEntity.SearchResult listResult = PriviLiaCommon.getPriviLiaEntity()
					.new SearchResult();
					int currentPage = 1;
					switch (loadType) {
					case 501:
					case 502:
						currentPage = 1;
						break;
					case 503:
						if(mProductListMap.get(sort)!=null &&mProductListMap.get(sort).pagination != null){
							listResult = mProductListMap.get(sort);
						}
						if(mProductMap.get(sort)!=null &&mProductMap.get(sort).size()!=0){
							searchList = new ArrayList<PriviLiaEntity.Search>(mProductMap.get(sort));
						}
						if(listResult != null && listResult.pagination != null){
							currentPage = listResult.pagination.currentPage + 1;
							if(currentPage > listResult.pagination.pageCount)
							{
								mHandler.sendEmptyMessage(11115);
								mHandler.sendEmptyMessage(NO_DATA);
								return;
							}
						}
						break;
					}
					// Writes the captured sort into the parameter object shared with MainTab, on
					// this worker thread, before each request.
					mBundle.add("sort", String.valueOf(sort));
					try {
						listResult = PriviLiaCommon.getPriviLiaInfo().getSearchProduct(mBundle,currentPage,PriviLiaCommon.LIST_DEFAULT_COUNTS);
						if (listResult != null) {
							if(listResult.state.errorCode == 0){
								mSearchCount = listResult.pagination.count;
								if(listResult.productList != null){
									if (loadType == 503) {
										searchList.addAll(listResult.productList);
									} else {
										if (searchList.size() != 0) {
											searchList.clear();
										}
										searchList.addAll(listResult.productList);
									}
								}
								showList(sort, listResult, searchList);
							}else{
								Message msg = new Message();
								msg.what = 11118;
								msg.obj = listResult.state.errorDetail;
								mHandler.sendMessage(msg);
							}
						} else {
							mHandler.sendEmptyMessage(11118);
						}
					} catch (WeiboException e) {								
						Message msg = new Message();
						msg.what = 11820;
						msg.obj = mContext.getResources().getString(e.getStatusCode());
						mHandler.sendMessage(msg);
					} finally {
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
		Intent intent;
		switch(v.getId())
		{
		case R.id.back_btn:
			finish();
			break;
		case R.id.price_order:
			// Example: the first tap sorts ascending and sets mClickTime to 1, the second tap
			// sorts descending and sets it back to 0, and a third tap sorts ascending again.
			if(mClickTime == 0){
				mChecked = 1;
				mClickTime++;
				mSort = PriviLiaCommon.SORT_PRICE_ASC;
				// The same cache rule as the radio orders, checked against the price ascending
				// type id.
				if(mProductMap.get(mSort)!=null && mPriceASCTypeId == mCategoryId){
					freeBitmap();
					if(mProductList!=null && mProductList.size()!=0){
						mProductList.clear();
					}
					mProductList.addAll(mProductMap.get(mSort));
					updateListView();
				}else{
					if(mPriceASCTypeId != mCategoryId){
						mPriceASCTypeId = mCategoryId;
					}
					mHandler.sendEmptyMessage(11112);
				}
			}else{
				mChecked = 4;
				mClickTime = 0;
				mSort = PriviLiaCommon.SORT_PRICE_DESC;
				// The same cache rule, checked against the price descending type id.
				if(mProductMap.get(mSort)!=null && mPriceDESCTypeId == mCategoryId){
					freeBitmap();
					if(mProductList!=null && mProductList.size()!=0){
						mProductList.clear();
					}
					mProductList.addAll(mProductMap.get(mSort));
					updateListView();
				}else{
					if(mPriceDESCTypeId != mCategoryId){
						mPriceDESCTypeId = mCategoryId;
					}
					mHandler.sendEmptyMessage(11112);
				}
			}
			break;
		case R.id.filterbtn:
	        // The chosen category comes back through onActivityResult under CATEGORY_REQUEST_CODE.
	        intent = new Intent(mContext, FilterActivity.class);
	        intent.putExtra("keyword", mKeyword);
	        intent.putExtra("issearch", true);
	        startActivityForResult(intent, CATEGORY_REQUEST_CODE);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
			case CATEGORY_REQUEST_CODE:
				if(resultCode == RESULT_OK){
					// A missing extra gives 0. Only the current order's type id follows the new
					// category, so its reload counts as cached, while every other order still has
					// the old id and refetches when chosen.
					mCategoryId = data.getLongExtra("categoryid", 0L);
					switch(mChecked){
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
					}
					// Reloads page 1 of the current order for the new category.
					mHandler.sendEmptyMessage(11112);
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
