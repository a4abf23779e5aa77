/*
 * Shows the user's gift cards in a pull-to-refresh list, fetched 20 per page on a background
 * thread. Each load type (first load, pull refresh, load-more from the footer) runs through
 * getGiftList, which posts the matching done message to mHandler whether the call succeeds, fails
 * or finds no network, so the UI thread can close the dialog, end the refresh or reset the footer.
 * mPresent keeps the last response, and its pagination decides the next page number and whether
 * the footer stays. A login error records which load failed in mErrorCode, so onActivityResult can
 * replay that same load once LoginActivity returns OK.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.adapter.GiftAdapter;
import com.privilia.global.FeatureFunction;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.net.PriviLiaInfo;
import com.privilia.widget.MyPullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import sinaweibo.WeiboException;

/** 
 * 我的礼物卡
 */
public class MyGiftActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener, MyPullToRefreshListView.OnChangeStateListener{
	
	public static final int NO_DATA = 0x2bfd;
	/**
	 * Load types passed to getGiftList: LIST_REFRESH is the first load behind a progress dialog,
	 * ITEM_REFRESH is a pull refresh, and LIST_LOADING fetches the next page.
	 */
	private static final int LIST_REFRESH = 501;
	private static final int ITEM_REFRESH = 502;
	private static final int LIST_LOADING = 503;
	
	/**
	 * Handler message codes; each done code ends the UI state that the matching load started.
	 */
	private static final int PULL_TO_REFRESH = 11110;
	private static final int STATE_DONE = 11111;
	private static final int GET_STATUS_LIST = 11112;
	private static final int GET_STATUS_LIST_DONE = 11113;
	private static final int LOADING = 11114;
	private static final int LOADING_DONE = 11115;
	private static final int NETWORK_ERROR = 11116;
	private static final int GET_SOURCE_FAILED = 11118;
	private static final int SHOW_LOGIN = 11332;
	private static final int SHOW_ERROR = 11820;
	
	private Context mContext;
	private MyPullToRefreshListView mContainer;
	private Button mAddBtn;
	private LinearLayout mBackBtn;
	private ListView mListView;
	private TextView mRefreshViewLastUpdated;
	private GiftAdapter mAdapter;
	private ProgressDialog mProgressDialog;
	private LinearLayout mFootView;
	private View mClickedFootView;
	
	/**
	 * Set while a pull refresh is running, so a second pull only closes the header instead of
	 * starting another fetch; STATE_DONE clears it.
	 */
	private boolean mIsRefreshing = false;
	/**
	 * Latest server response, written by the worker thread; its pagination gives the page for the
	 * next load-more and decides whether the footer is added or removed.
	 */
	private PriviLiaEntity.PresentList mPresent;
	/**
	 * Backing list handed to GiftAdapter; getGiftList only changes it inside runOnUiThread.
	 */
	private List<PriviLiaEntity.Present> mPresentList = new ArrayList<PriviLiaEntity.Present>();
	/**
	 * Which load hit the login error: 0 first load, 1 pull refresh, 2 load-more; onActivityResult
	 * replays that load after login.
	 */
	private int mErrorCode = 0;//登录失败时的类型判断
	
	/**
	 * Runs on the main thread, so all view changes and toasts happen here while the worker thread
	 * in getGiftList only posts messages.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case PULL_TO_REFRESH://下拉刷新 		
				// A refresh is already running and will post STATE_DONE itself, so this pull just
				// closes the header.
				if (mIsRefreshing) {
					mContainer.onRefreshComplete();
				} else {
					mIsRefreshing = true;
					getGiftList(ITEM_REFRESH);
				}
				break;	

			case STATE_DONE://下拉刷新结束
				mIsRefreshing = false;
				updateListView();
				mContainer.onRefreshComplete();
				break;	
				
			case GET_STATUS_LIST://获取数据
				showProgressDialog();
				getGiftList(LIST_REFRESH);
				break;	
				
			case GET_STATUS_LIST_DONE://首次加载结束
				hideProgressDialog();
				updateListView();
				break;
				
			case NO_DATA://无更多数据
				Toast.makeText(mContext, R.string.no_data, Toast.LENGTH_LONG).show();
				break;
				
			case SHOW_LOGIN://未登录
				Intent intent = new Intent(mContext, LoginActivity.class);
				startActivityForResult(intent, 1);
				break;
				
			case LOADING://列表加载中
				// msg.obj is the clicked footer view; its spinner and loading text are shown
				// before the next page is fetched.
				LinearLayout footView = (LinearLayout) msg.obj;
				ProgressBar pb = (ProgressBar) footView.findViewById(R.id.addmore_progressbar);
				pb.setVisibility(View.VISIBLE);
				TextView tv = (TextView) footView.findViewById(R.id.footer_text);
				tv.setText(R.string.list_loading);
				getGiftList(LIST_LOADING);
				break;	
				
			case LOADING_DONE://列表加载结束
				// Puts the footer back to its add-more state; mFootView stays null when no footer
				// was ever added.
				if (mFootView != null) {
					ProgressBar progressBar = (ProgressBar)mFootView.findViewById(R.id.addmore_progressbar);
					progressBar.setVisibility(View.GONE);
					TextView textView = (TextView)mFootView.findViewById(R.id.footer_text);
					textView.setText(R.string.add_more);
				}	
				
				if (mPresent != null && mPresent.pagination != null) {
					// Once the last loaded page reaches pageCount, e.g. currentPage 3 of 3, the
					// footer is removed so no further load-more can be requested.
					if (mPresent.pagination.currentPage >= mPresent.pagination.pageCount) {
						mListView.removeFooterView(mFootView);
					}
				}
				
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
				
			case NETWORK_ERROR://连接失败
				Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
				break;
				
			case GET_SOURCE_FAILED:
				String error_Detail = (String) msg.obj;
				// Falls back to the generic load-error text when the server gave no detail or
				// returned no response at all.
				if (error_Detail == null || error_Detail.equals("")) {
					Toast.makeText(mContext, R.string.load_error, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG).show();
				}				 
				break;
				
			case SHOW_ERROR:
				String message = (String) msg.obj;
				// An empty or missing message is shown as the timeout text.
				if (message == null || message.equals("")) {
					message = mContext.getResources().getString(R.string.timeout);
				}
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.present_list);
		mContext = this;
		initComponent();
		// Starts the first load through the handler, which shows the dialog and fetches page 1.
		mHandler.sendEmptyMessage(GET_STATUS_LIST);

	}
	
	/**
	 * 初始化功能
	 */
	private void initComponent() {
		mAddBtn = (Button) findViewById(R.id.sendbtn);
		mAddBtn.setOnClickListener(this);
		
		mContainer = (MyPullToRefreshListView) findViewById(R.id.container);
		mRefreshViewLastUpdated = (TextView)findViewById(R.id.pull_to_refresh_time);
		mContainer.setOnChangeStateListener(this);
		
		mListView = mContainer.getList();
		// Gives the list a 10dp margin on every side, converted to pixels for the screen density.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		int margin = 10;
		params.setMargins(FeatureFunction.dip2px(mContext, margin), FeatureFunction.dip2px(mContext, margin), 
				FeatureFunction.dip2px(mContext, margin), FeatureFunction.dip2px(mContext, margin));
		mListView.setLayoutParams(params);
		mListView.setBackgroundResource(R.drawable.comment_edit);
		mListView.setCacheColorHint(0x00000000);
		mListView.setDivider(mContext.getResources().getDrawable(R.drawable.devider_line));
		mListView.setOnItemClickListener(this);
		mListView.setSelector(R.drawable.address_item_selector);
		
		mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
	}
	
    /**
     * 显示加载对话框
     */
    private void showProgressDialog() {
		// A new dialog on each call; hideProgressDialog dismisses it, drops the reference and does
		// nothing when none is showing.
		mProgressDialog = new ProgressDialog(mContext);
		String message = getResources().getString(R.string.loading);
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
    }
    
    /**
     * 关闭加载对话框
     */
    private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
    }
    
    /**
	 * 拦截手机返回按键点击事件
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean back;
		// Back is handled on key release: the screen closes with RESULT_OK and the event is
		// consumed, so it never reaches the default handling.
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {			
			setResult(RESULT_OK);	
			finish();
			back = true;
		} else {
			back = super.dispatchKeyEvent(event);
		}
		return back;		
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses any dialog still showing before the activity goes away.
		hideProgressDialog();
		System.gc();
		super.onDestroy();
	}
	
	
	/**
	 * 更新礼物卡列表
	 */
	private void updateListView() {
		mListView.setVisibility(View.VISIBLE);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		
		// A new adapter over mPresentList is built and set on each call, so the list shows the
		// current contents after every load.
		mAdapter = new GiftAdapter(mContext, mPresentList);
		// The footer is added only once, and only when more pages remain, e.g. currentPage 1 of
		// pageCount 3; its progress bar stays hidden until a load-more click.
		if (mListView.getFooterViewsCount() == 0) {
			if (mPresent != null && mPresent.pagination != null) {
				if (mPresent.pagination.currentPage < mPresent.pagination.pageCount) {
					mFootView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.listview_footer, null);
					ProgressBar footProgress = (ProgressBar)mFootView.findViewById(R.id.addmore_progressbar);
					footProgress.setVisibility(View.GONE);
					mListView.addFooterView(mFootView);
				}
			}
		}		
		mListView.setAdapter(mAdapter);
	
	}
	
	/**
	 * 设置view点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Same result as the back key: RESULT_OK, then close.
		case R.id.back_btn:	
			setResult(RESULT_OK);			
			finish();
			break;
			
		case R.id.sendbtn:
			Intent intent = new Intent(mContext, AddGiftActivity.class);
			// Request code 2: a RESULT_OK return from AddGiftActivity triggers a list refresh in
			// onActivityResult.
			startActivityForResult(intent, 2);
			break;
		}		
	}
	
	/**
	 * 自定义刷新listview
	 */
	@Override
	public void onChangeState(MyPullToRefreshListView container, int state) {
		
		// The header time is updated on every state change, not only when a refresh starts.
		Calendar c = Calendar.getInstance();     
		 int year = c.get(Calendar.YEAR);
		 int month = c.get(Calendar.MONTH) + 1;
		 int day = c.get(Calendar.DAY_OF_MONTH);
		 int hour = c.get(Calendar.HOUR_OF_DAY);
		 int minute = c.get(Calendar.MINUTE);
		 int second = c.get(Calendar.SECOND);
		 
		 // Fields are not zero-padded, so 09:05:02 shows as 9:5:2.
		 mRefreshViewLastUpdated.setText(new StringBuilder(getResources().getString(R.string.updatetime)).append(month).append("/").append(day).append("/").append(year).
				 append(" ").append(hour).append(":").append(minute).append(":").append(second).toString());
		 
		switch (state) {
		// Only state 3 starts a fetch; other states just update the time text.
		case 3://开始刷新
			mHandler.sendEmptyMessage(PULL_TO_REFRESH);				
			break;	
		}
		
	}

	/**
	 * 列表item点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
		// The footer sits right after the last item, so its position equals the item count; with
		// 20 items it is at position 20. The view is kept so a load-more stopped by a login error
		// can be replayed.
		if (position == mPresentList.size()) {
			 Message msg = new Message();
			 mClickedFootView = view;
           	 msg.what = LOADING;
           	 msg.obj = view;
           	 mHandler.sendMessage(msg);			 
		}
	}
	
	/**
	 * 获取返回数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				// Replays the load that raised the login error, going by the mErrorCode set in
				// getGiftList.
				switch (mErrorCode) {
				case 0:
					mHandler.sendEmptyMessage(GET_STATUS_LIST);
					break;
					
				case 1:
					mContainer.clickrefresh();
					break;
					
				case 2:
					Message msg = new Message();
					msg.what = LOADING;
					msg.obj = mClickedFootView;
		           	mHandler.sendMessage(msg);		
					break;
				}
			} 
			break;
			
		case 2:
			if (resultCode == RESULT_OK) {
				// Refreshes the list after a gift card was added.
				mContainer.clickrefresh();
			} 
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 获取我的礼物卡数据
	 * @param loadType -分为3种状态 list refresh, item refresh, list loading
	 */
	public void getGiftList(final int loadType) {
		// Without a network no thread is started; the matching done message is sent, then a
		// network-error toast.
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			new Thread() {

				@Override
				public void run() {
					// Page defaults to 1, so a load-more with no earlier response also fetches
					// page 1.
					int page = 1;
					switch (loadType) {
					case LIST_REFRESH://列表刷新
					case ITEM_REFRESH://当前列表刷新
						page = 1;
						break;
						
					case LIST_LOADING://列表加载
						if (mPresent != null && mPresent.pagination != null) {
							// The page after the last one loaded, e.g. 2 after page 1; past
							// pageCount the footer is reset and a no-data toast shown without any
							// request.
							page = mPresent.pagination.currentPage + 1;
							if (page > mPresent.pagination.pageCount) {
								mHandler.sendEmptyMessage(LOADING_DONE);
								mHandler.sendEmptyMessage(NO_DATA);
								return;
							}
						}
						break;		
					}
				
					try {
						// Fetches 20 items of the chosen page; mPresent takes whatever the call
						// returns, including null or an error response.
						mPresent = PriviLiaCommon.getPriviLiaInfo().getPresent("", page, 20);
						if (mPresent != null) {
							if (mPresent.state.errorCode == 0) {				
								if (mPresent.presentList != null) {
									// Loading more appends to the list, while either refresh
									// replaces it with page 1. The list changes on the UI thread,
									// ahead of the message that notifies.
									final List<PriviLiaEntity.Present> presents = mPresent.presentList;
									runOnUiThread(new Runnable() {
										public void run() {
											if (loadType == LIST_LOADING) {
												mPresentList.addAll(presents);
											} else {
												if (mPresentList.size() != 0) {
													mPresentList.clear();
												}
												mPresentList.addAll(presents);
											}
										}
									});
								}
							} else {
								Message msg = new Message();
								msg.what = GET_SOURCE_FAILED;
								msg.obj = mPresent.state.errorDetail;
								mHandler.sendMessage(msg);
							}
						} else {
							mHandler.sendEmptyMessage(GET_SOURCE_FAILED);
						}
						
						// Sent on every path that does not throw, including server errors and null
						// responses, so the dialog, header or footer is always closed.
						switch (loadType) {
						case LIST_REFRESH://列表刷新
							mHandler.sendEmptyMessage(GET_STATUS_LIST_DONE);
							break;
							
						case ITEM_REFRESH://当前列表刷新
							mHandler.sendEmptyMessage(STATE_DONE);
							break;
							
						case LIST_LOADING://列表加载
							mHandler.sendEmptyMessage(LOADING_DONE);
							break;
						}
					} catch (WeiboException e) {
						// A login error first ends the pending load, then records its type in
						// mErrorCode before SHOW_LOGIN opens LoginActivity with request code 1.
						if (e.getStatusCode() == PriviLiaInfo.ERROR_LOGIN) {//未登录
							switch (loadType) {
							case LIST_REFRESH://列表刷新
								mHandler.sendEmptyMessage(GET_STATUS_LIST_DONE);
								mErrorCode = 0;
								break;
								
							case ITEM_REFRESH://当前列表刷新
								mHandler.sendEmptyMessage(STATE_DONE);
								mErrorCode = 1;
								break;
								
							case LIST_LOADING://列表加载
								mHandler.sendEmptyMessage(LOADING_DONE);
								mErrorCode = 2;
								break;
							}
							mHandler.sendEmptyMessage(SHOW_LOGIN);
							
						} else {
							switch (loadType) {
							case LIST_REFRESH://列表刷新
								mHandler.sendEmptyMessage(GET_STATUS_LIST_DONE);
								break;
								
							case ITEM_REFRESH://当前列表刷新
								mHandler.sendEmptyMessage(STATE_DONE);
								break;	
								
							case LIST_LOADING://列表加载
								mHandler.sendEmptyMessage(LOADING_DONE);
								break;	
							}
							
							// Other errors look up their status code as a string resource and show
							// it through SHOW_ERROR.
							Message msg = new Message();
							msg.what = SHOW_ERROR;
							msg.obj = mContext.getResources().getString(e.getStatusCode());
							mHandler.sendMessage(msg);
						}
					}
				}

			}.start();
			
		} else {
			switch (loadType) {
			case LIST_REFRESH://列表刷新
				mHandler.sendEmptyMessage(GET_STATUS_LIST_DONE);
				break;
				
			case ITEM_REFRESH://当前列表刷新
				mHandler.sendEmptyMessage(STATE_DONE);
				break;
				
			case LIST_LOADING://列表加载
				mHandler.sendEmptyMessage(LOADING_DONE);
				break;
			}
			
			mHandler.sendEmptyMessage(NETWORK_ERROR);
		}
		
	}
}
