/*
 * Shows the user's orders in a pull-to-refresh list, fetching pages of 20 on a background thread
 * and applying every result through mHandler on the main thread. Message codes drive the flow:
 * onCreate posts the initial load, a pull posts a refresh, and tapping the footer row posts a
 * load-more. Each reaches getOrderList with a load type. Its worker stores the response in mOrder,
 * merges the orders into mOrderList, and posts the completion message for that load type.
 * Completion handlers rebuild or notify the adapter and add or drop the footer from mOrder's
 * pagination. When login has expired, the load type is kept in mErrorCode and replayed after the
 * login screen returns OK.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.adapter.OrderListAdapter;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.net.PriviLiaInfo;
import com.privilia.widget.MyPullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import sinaweibo.WeiboException;

public class MyOrderActivity extends BaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener,MyPullToRefreshListView.OnChangeStateListener {
	
	/**
	 * Footer row saved by the last footer tap, sent again as msg.obj when a load-more is replayed
	 * after login.
	 */
	private View mClickedFootView;
	
	private LinearLayout mBackBtn;
	
	/**
	 * Orders shown in the list; each new OrderListAdapter is built over this same list, and it is
	 * changed only inside runOnUiThread, so adapter and list stay on one thread.
	 */
	private List<PriviLiaEntity.Order> mOrderList = new ArrayList<PriviLiaEntity.Order>();
	
	private LinearLayout mFootView;
	
	/**
	 * Which load hit the login error: 0 initial, 1 refresh, 2 load more; read when the login
	 * screen returns to request 1.
	 */
	private int mErrorCode = 0;
	
	private ListView mListView;
	
	private OrderListAdapter mAdapter;
	
	private MyPullToRefreshListView mContainer;
	
	private ProgressDialog mProgressDialog; 
	
	private Context mContext;
	
	/**
	 * Latest page response, written by the worker thread; its pagination (currentPage, pageCount)
	 * decides the next page number and whether the footer row stays.
	 */
	private PriviLiaEntity.OrderList mOrder;
	
	/**
	 * Set when a refresh starts and cleared by the refresh-completed message, so a second pull
	 * during a load does not start another request.
	 */
	private boolean mIsRefreshing = false;
	
	private TextView mRefreshViewLastUpdated;
	
	public static final int NO_DATA = 11261;
	
	// Load types passed to getOrderList: 501 initial load, 502 pull-to-refresh, 503 next page
	private Handler mHandler = new Handler()
	{
		// The handler is created with the activity, so this runs on the main thread; the worker
		// thread changes views only by posting codes here.
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch (msg.what) {
			case 11112: // show dialog and load
				showProgressDialog();
				getOrderList(501);
				break;
			case 11113: // hide dialog
				hideProgressDialog();
				updateListView();
				break;
			case 11110: // refresh
				// A pull during a running refresh only closes the header; the running load posts
				// 11111 when it ends.
				if (mIsRefreshing) {
					mContainer.onRefreshComplete();
				} else {
					mIsRefreshing = true;
					getOrderList(502);
				}
				break;
			case 11111: // refresh completed
				mIsRefreshing = false;
				updateListView();
				mContainer.onRefreshComplete();
				break;
			case 11116: // network error
				Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
				break;
			case 11114: // load more
				// obj is the footer row, either the view tapped in onItemClick or the one saved
				// for a retry after login.
				LinearLayout footView = (LinearLayout)msg.obj;
				ProgressBar pb = (ProgressBar)footView.findViewById(R.id.addmore_progressbar);
				pb.setVisibility(View.VISIBLE);
				((TextView)footView.findViewById(R.id.footer_text)).setText(R.string.list_loading);
				getOrderList(503);
				break;	
			case 11115: // load more completed
				// Puts the footer back to its idle text with the spinner hidden; this uses
				// mFootView, not the view sent with 11114.
				if(mFootView!=null)
				{
					((ProgressBar)mFootView.findViewById(R.id.addmore_progressbar)).setVisibility(View.GONE);
		       		((TextView)mFootView.findViewById(R.id.footer_text)).setText(R.string.add_more);
				}
	       		try
	       		{
	       			// After the last page, e.g. currentPage 3 of pageCount 3, the footer is
	       			// removed so no further load-more row shows.
	       			if (mOrder!=null&&mOrder.pagination!=null&&mOrder.pagination.currentPage>=mOrder.pagination.pageCount) {
						mListView.removeFooterView(mFootView);
					}
	       			// Once an adapter exists, appended orders are shown by notifying it rather
	       			// than rebuilding the list.
	       			if (mAdapter!=null) {
	       				mAdapter.notifyDataSetChanged();
					} else {
						updateListView();
					}
	       		}catch(IllegalStateException e)
	       		{
	       			e.printStackTrace();
	       		}
				break;
			case NO_DATA:
				Toast.makeText(mContext, R.string.no_data, Toast.LENGTH_LONG).show();
				break;
			case 11118: // server error detail
				String error_Detail = (String)msg.obj;
				// A null obj, sent when the response itself was null, also falls back to the
				// generic load error.
				if (error_Detail!=null&&!error_Detail.equals("")) {
					Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, R.string.load_error, Toast.LENGTH_LONG).show();
				}
				break;
			case 11332: // login required
				Intent intent = new Intent(mContext, LoginActivity.class);
				// Request code 1 makes onActivityResult retry the failed load once login succeeds.
				startActivityForResult(intent, 1);
				break;
			case 11820: // other request error
				String message = (String)msg.obj;
				if (message==null||message.equals("")) {
					// A null or empty message falls back to the timeout text.
					message = mContext.getResources().getString(R.string.timeout);
				}
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
				break;
			}
		}	
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setView(R.layout.my_order);
		mContext = this;
		initComponent();
		// Goes through the handler so the progress dialog shows before the first fetch starts.
		mHandler.sendEmptyMessage(11112);
	}
	
	private void initComponent()
	{
		mContainer = (MyPullToRefreshListView)findViewById(R.id.container);
		mRefreshViewLastUpdated = (TextView)findViewById(R.id.pull_to_refresh_time);
		mContainer.setOnChangeStateListener(this);
		mListView = mContainer.getList();
		mListView.setCacheColorHint(0);
		mListView.setDivider(null);
		mListView.setSelector(R.drawable.address_item_selector);
		mListView.setOnItemClickListener(this);
		mBackBtn = (LinearLayout)findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A Back key release finishes with RESULT_OK and consumes the event; every other key event
		// goes to the default dispatch.
		boolean dispatchKeyEvent = true;
		if (event.getAction() == KeyEvent.ACTION_UP &&
			event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			this.finish();
		} else {
			dispatchKeyEvent = super.dispatchKeyEvent(event);
		}
		return dispatchKeyEvent;
	}
	
	@Override
	protected void onDestroy() {
		this.hideProgressDialog();
		System.gc();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Request 1 returns from the login screen, request 2 from an order's detail screen.
		switch (requestCode) {
		case 1:
			if(resultCode == RESULT_OK)
			{
				// Retry the request that failed because the login expired
				switch (mErrorCode) {
				case 0:
					mHandler.sendEmptyMessage(11112);
					break;
				case 1:
					mContainer.clickrefresh();
					break;
				case 2:
					Message message = new Message();
	       			message.what = 11114;
	       			// mClickedFootView is the footer row saved in onItemClick.
	       			message.obj = mClickedFootView;
	       			mHandler.sendMessage(message);
					break;
				default:
					break;
				}
			}
			break;
		case 2:
			if (resultCode==RESULT_OK) {
				// Returning OK from the order detail reloads the list through the container's
				// clickrefresh.
				mContainer.clickrefresh();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onChangeState(MyPullToRefreshListView container, int status) {
		// The label is stamped on every state change, not only on refresh. MONTH is zero-based,
		// hence +1, and fields are not padded, so 9:05:07 shows as 9:5:7.
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR); 
		int month = c.get(Calendar.MONTH)+1; 
		int date = c.get(Calendar.DAY_OF_MONTH); 
		int hour = c.get(Calendar.HOUR_OF_DAY); 
		int minute = c.get(Calendar.MINUTE); 
		int second = c.get(Calendar.SECOND);
		mRefreshViewLastUpdated.setText(getResources().getString(R.string.updatetime)+month+"/"+date+"/"+year+" "+hour+":"+
				minute+":"+second);
		switch (status) {
		// Only state 3 starts a refresh; other states just update the time label.
		case 3:
			mHandler.sendEmptyMessage(11110);
			break;
		default:
			break;
		}
	}
	
	/**
	 * A new adapter is set over mOrderList on each call. The footer is added only when none is
	 * attached and more pages remain, e.g. page 1 of 4, and dropped once currentPage reaches
	 * pageCount.
	 */
	private void updateListView() {
		mListView.setVisibility(View.VISIBLE);
		mAdapter = new OrderListAdapter(mContext, mOrderList);
		if (mListView.getFooterViewsCount()==0&&mOrder!=null&&mOrder.pagination!=null&&mOrder.pagination.currentPage<mOrder.pagination.pageCount) {
			mFootView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.listview_footer, null);
			mFootView.setPadding(20, 20, 20, 40);
    		((ProgressBar)mFootView.findViewById(R.id.addmore_progressbar)).setVisibility(View.GONE);
    		mListView.addFooterView(mFootView);
    	} else if(mOrder!=null&&mOrder.pagination!=null&&mOrder.pagination.currentPage>=mOrder.pagination.pageCount){
    		mListView.removeFooterView(mFootView);
    	}
		mListView.setAdapter(mAdapter);
	}
	
	private void showProgressDialog() {
        // Each call makes a new dialog; hideProgressDialog dismisses it and clears the field, so
        // calling it again does nothing.
        mProgressDialog = new ProgressDialog(mContext);
        String message = getResources().getString(R.string.loading);
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
	}
	
	private void hideProgressDialog() {
        if (mProgressDialog != null) {
        	mProgressDialog.dismiss();
        	mProgressDialog = null;
        }
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The footer follows the last order, so its position equals the list size, e.g. with 20
		// orders the footer is position 20.
		if (position==mOrderList.size()) {
			// Keep the footer view so a retry after login can reuse it
			mClickedFootView = view;
			Message message = new Message();
   			message.what = 11114;
   			message.obj = view;
   			mHandler.sendMessage(message);
		} else {
			Intent intent = new Intent(mContext, OrderDetailActivity.class);
			intent.putExtra("orderid", mOrderList.get(position).orderId);
			// Request code 2 makes a RESULT_OK return reload the list.
			this.startActivityForResult(intent, 2);
		}
	}
	
	/**
	 * Offline, no thread starts: the completion message for the load type is still posted so the
	 * dialog, refresh header or footer is reset, followed by the network error toast.
	 */
	public void getOrderList(final int loadType) {
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			new Thread(){
				public void run() 
				{
					// Pages start at 1; initial load and refresh always fetch page 1.
					int currentPage = 1;
					switch (loadType) {
					case 501:
					case 502:
						currentPage = 1;
						break;
					case 503:
						// The next page is current + 1; past the end, e.g. page 5 of 5 gives 6, it
						// posts load-more completed and no-data and returns without a request.
						// With no previous response it fetches page 1.
						if (mOrder!=null&&mOrder.pagination!=null) {
							currentPage = mOrder.pagination.currentPage + 1;
							if (currentPage>mOrder.pagination.pageCount) {
								mHandler.sendEmptyMessage(11115);
								mHandler.sendEmptyMessage(NO_DATA);
								return;
							}
						}
						break;
					}
					try {
						// Blocking call with a page size of 20; mOrder is replaced even when the
						// response carries an error code.
						mOrder = PriviLiaCommon.getPriviLiaInfo().getOrderList(currentPage, 20);
						if (mOrder!=null) {
							// errorCode 0 means success; any other code shows the server's
							// errorDetail.
							if (mOrder.state.errorCode==0) {
								if (mOrder.orderList!=null) {
									// Load-more appends to the shared list. Initial load and
									// refresh replace its contents, on the UI thread ahead of the
									// message that notifies.
									final List<PriviLiaEntity.Order> orders = mOrder.orderList;
									runOnUiThread(new Runnable() {
										public void run() {
											if (loadType == 503) {
												mOrderList.addAll(orders);
											} else {
												if (mOrderList.size()!=0) {
													mOrderList.clear();
												}
												mOrderList.addAll(orders);
											}
										}
									});
								} 
							} else {
								Message message = new Message();
								message.what = 11118;
								message.obj = mOrder.state.errorDetail;
								mHandler.sendMessage(message);
							}
						} else {
							mHandler.sendEmptyMessage(11118);
						}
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
					} catch (WeiboException e) {
						// 5502: login token no longer valid
						if (e.getStatusCode() == PriviLiaInfo.ERROR_LOGIN) {
							switch (loadType) {
							case 501:
								mHandler.sendEmptyMessage(11113);
								mErrorCode = 0;
								break;
							case 502:
								mHandler.sendEmptyMessage(11111);
								mErrorCode = 1;
								break;
							case 503:
								mHandler.sendEmptyMessage(11115);
								mErrorCode = 2;
								break;
							}
							mHandler.sendEmptyMessage(11332);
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
							Message msg = new Message();
							msg.what = 11820;
							msg.obj = mContext.getResources().getString(e.getStatusCode());
							mHandler.sendMessage(msg);
						}
					}
				};
			}.start();
		}
		else {
			// Same completion messages as the worker posts, so the UI leaves its loading state
			// either way.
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
			setResult(RESULT_OK);
			finish();
			break;
		}
	}
}
