/*
 * Shows the user's gift cards in a pull-to-refresh list, loading them twenty per page on a
 * background thread and applying results through one main-thread Handler keyed by message codes. A
 * load starts as a handler message (first page, pull refresh or footer tap), which calls
 * getGiftList with a load type. The load ends with a matching finish message that updates the list
 * or the footer, and the network, server and login failure paths send it too. The card list, the
 * last page response and the failed-load code are shared between the worker thread and the UI
 * thread. A login failure opens the login screen and retries the same kind of load on return, and
 * with the "ischoose" extra a card tap returns that card to the caller.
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

import com.privilia.adapter.GiftCardAdapter;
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
 * 我的礼卡
 */
public class MyGiftCardActivity extends BaseActivity

implements AdapterView.OnItemClickListener, View.OnClickListener,
		MyPullToRefreshListView.OnChangeStateListener {

	private Context mContext;

	/**
	 * Last page response from the server, written by the worker thread in getGiftList; its
	 * pagination sets the next page number and decides whether the footer is added or removed.
	 */
	private PriviLiaEntity.PresentcardList mPresentCard;
	/**
	 * True while a pull refresh (502) runs, so a second pull only closes the indicator instead of
	 * starting another load.
	 */
	private boolean mIsRefreshing = false;
	/** Set on the UI thread when a next-page load starts and cleared by its 11115. */
	private boolean mIsLoadingMore = false;
	private ProgressDialog mProgressDialog;
	/**
	 * Cards shown by the adapter; changed only on the UI thread, replaced by first-page and
	 * refresh loads and appended to by next-page loads.
	 */
	private List<PriviLiaEntity.Presentcard> mPresentCardList = new ArrayList<PriviLiaEntity.Presentcard>();

	private GiftCardAdapter mAdapter;

	private MyPullToRefreshListView mContainer;
	private ListView mListView;
	private LinearLayout mBackBtn;
	private TextView mRefreshViewLastUpdated;

	private TextView mTitleTextView;
	private boolean mIsChoose;
	private Button mAddBtn;

	/**
	 * Footer view from the last footer tap, kept so a next-page load stopped by a login error can
	 * be sent again with the same view.
	 */
	private View mClickedFootView;

	/**
	 * Inflated by updateListView only when more pages remain; null until then.
	 */
	private LinearLayout mFootView;

	/**
	 * Which load failed with a login error: 0 first page, 1 refresh, 2 next page; onActivityResult
	 * reads it to retry after login.
	 */
	private int mErrorCode = 0;

	/**
	 * Created on the main thread without a Looper argument, so every message runs on that thread;
	 * worker threads post here instead of touching views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// pull-to-refresh triggered
			case 11110:
				if (mIsRefreshing) {
					mContainer.onRefreshComplete();
				} else {
					mIsRefreshing = true;
					getGiftList(502);
				}
				break;
			// refresh finished
			case 11111:
				mIsRefreshing = false;
				updateListView();
				mContainer.onRefreshComplete();
				break;
			// load the first page
			case 11112:
				showProgressDialog();
				getGiftList(501);
				break;
			// first page finished
			case 11113:
				hideProgressDialog();
				updateListView();
				break;
			// load the next page
			case 11114:
				// A second tap on the footer while a page loads starts nothing.
				if (mIsLoadingMore) {
					break;
				}
				mIsLoadingMore = true;
				LinearLayout footView = (LinearLayout) msg.obj;
				ProgressBar pb = (ProgressBar) footView
						.findViewById(R.id.addmore_progressbar);
				pb.setVisibility(View.VISIBLE);
				TextView tv = (TextView) footView
						.findViewById(R.id.footer_text);
				tv.setText(R.string.list_loading);
				getGiftList(503);
				break;
			// next page finished
			case 11115:
				mIsLoadingMore = false;
				if (null != mFootView) {
					ProgressBar pg = (ProgressBar) mFootView
							.findViewById(R.id.addmore_progressbar);
					pg.setVisibility(View.GONE);
					TextView tv2 = (TextView) mFootView
							.findViewById(R.id.footer_text);
					tv2.setText(R.string.add_more);
				}
				// Drops the footer once the last page is loaded; for example pageCount 3 with
				// currentPage 3 removes it, while currentPage 2 keeps it.
				if (mPresentCard != null) {
					if (mPresentCard.pagination != null) {
						if (mPresentCard.pagination.pageCount <= mPresentCard.pagination.currentPage) {
							mListView.removeFooterView(mFootView);
						}
					}
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			// no network
			case 11116:
				Toast.makeText(mContext, R.string.network_error,
						Toast.LENGTH_LONG).show();
				break;
			// server reported an error
			case 11118:
				String error_Detail = (String) msg.obj;
				// A missing or empty server error detail falls back to the generic load error
				// text.
				if ((error_Detail == null) || error_Detail.equals("")) {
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
			// login required
			case 11332:
				Intent intent = new Intent(mContext, LoginActivity.class);
				// Request code 1 marks a login; onActivityResult then retries the failed load.
				startActivityForResult(intent, 1);
				break;
			// request failed
			case 11820:
				String message = (String) msg.obj;
				// The message is a string resource looked up from the exception's status code; if
				// it comes back null or empty, the timeout text is shown instead.
				if ((null == message) || message.equals("")) {
					message = mContext.getResources().getString(
							R.string.timeout);
				}
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Sent right after the 11115 finish when a next-page load finds no page left.
	 */
	public static final int NO_DATA = 11261;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.presentcard_list);
		setView(R.layout.presentcard_list);
		mContext = this;
		initComponent();
		// The first page goes through the handler so the progress dialog shows before the worker
		// thread starts.
		mHandler.sendEmptyMessage(11112);
	}

	private void initComponent() {
		mAddBtn = (Button) findViewById(R.id.sendbtn);
		mAddBtn.setOnClickListener(this);

		mContainer = (MyPullToRefreshListView) findViewById(R.id.container);
		mRefreshViewLastUpdated = (TextView) findViewById(R.id.pull_to_refresh_time);
		mContainer.setOnChangeStateListener(this);
		mListView = mContainer.getList();
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		// Ten dp margin on each side, converted to pixels for the device density.
		linearParams.setMargins(FeatureFunction.dip2px(mContext, 10),
				FeatureFunction.dip2px(mContext, 10),
				FeatureFunction.dip2px(mContext, 10),
				FeatureFunction.dip2px(mContext, 10));
		mListView.setLayoutParams(linearParams);
		mListView.setBackgroundResource(R.drawable.comment_edit);
		mListView.setCacheColorHint(0);
		mListView.setDivider(mContext.getResources().getDrawable(
				R.drawable.devider_line));
		mListView.setOnItemClickListener(this);
		mListView.setSelector(R.drawable.address_item_selector);
		mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);

		mTitleTextView = (TextView) findViewById(R.id.title);
		Intent it = getIntent();
		// Choose mode changes the title and makes a card tap return that card to the caller.
		mIsChoose = it.getBooleanExtra("ischoose", false);
		if (mIsChoose) {
			mTitleTextView.setText(mContext.getResources().getString(
					R.string.choose_gift));
		}
	}

	private void showProgressDialog() {
		// Builds a new dialog on each call; hideProgressDialog dismisses and clears it, so each
		// show needs a matching hide.
		mProgressDialog = new ProgressDialog(mContext);
		String msg = getResources().getString(R.string.loading);
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
	}

	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Dismisses any open dialog before the window goes away.
		hideProgressDialog();
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;

		// Only the key-up of back is handled and consumed here; it always sets RESULT_OK, unlike
		// the on-screen back button in choose mode.
		if ((event.getAction() == KeyEvent.ACTION_UP)
				&& (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
			setResult(RESULT_OK);
			finish();
		} else {
			result = super.dispatchKeyEvent(event);
		}

		return result;
	}

	/**
	 * 更新界面
	 */
	private void updateListView() {
		mListView.setVisibility(View.VISIBLE);
		// The old adapter is notified and then replaced by a new one over the same list, and
		// setAdapter at the end rebinds the rows.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		mAdapter = new GiftCardAdapter(mContext, mPresentCardList);
		// Keeps at most one footer: it is added only when none exists and the last response has
		// more pages, e.g. pageCount 3 with currentPage 1. It is added before setAdapter, which
		// ListView on older platform versions requires.
		if (mListView.getFooterViewsCount() == 0) {
			if (mPresentCard != null) {
				if (mPresentCard.pagination != null) {
					if (mPresentCard.pagination.pageCount > mPresentCard.pagination.currentPage) {
						mFootView = (LinearLayout) LayoutInflater.from(this)
								.inflate(R.layout.listview_footer, null);
						ProgressBar pg = (ProgressBar) mFootView
								.findViewById(R.id.addmore_progressbar);
						pg.setVisibility(View.GONE);
						mListView.addFooterView(mFootView);
					}
				}
			}
		}
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			// In choose mode this exit finishes without setting RESULT_OK, so the caller gets no
			// card.
			if (!mIsChoose) {
				setResult(RESULT_OK);
			}
			finish();
			break;
		case R.id.sendbtn:
			Intent intent = new Intent(mContext, AddGiftCardActivity.class);
			// Request code 2 marks adding a card; a RESULT_OK return triggers a refresh.
			startActivityForResult(intent, 2);
			break;
		default:
			break;
		}
	}

	@Override
	public void onChangeState(MyPullToRefreshListView container, int state) {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);

		// Fields are not zero-padded, so a time of 9:05:07 shows as 9:5:7.
		mRefreshViewLastUpdated.setText(getResources().getString(
				R.string.updatetime)
				+ month
				+ "/"
				+ day
				+ "/"
				+ year
				+ " "
				+ hour
				+ ":"
				+ minute
				+ ":" + second);
		switch (state) {
		// refreshing
		case 3:
			mHandler.sendEmptyMessage(11110);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// With n cards the footer sits at position n, so a tap there loads the next page; for
		// example 20 cards put the footer at position 20.
		if (position == mPresentCardList.size()) {
			mClickedFootView = view;
			Message message = new Message();
			message.what = 11114;
			message.obj = view;
			mHandler.sendMessage(message);
		} else {
			if (mIsChoose) {
				Intent intent = new Intent();
				intent.putExtra("presentcard", mPresentCardList.get(position));
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				// Retries the kind of load that hit the login error.
				switch (mErrorCode) {
				case 0:
					mHandler.sendEmptyMessage(11112);
					break;
				case 1:
					// Starts the refresh through the container so its indicator shows and the
					// 11110 path runs.
					mContainer.clickrefresh();
					break;
				case 2:
					Message message = new Message();
					message.what = 11114;
					// Sends the footer tap again with the saved footer so its progress bar shows
					// again.
					message.obj = mClickedFootView;
					mHandler.sendMessage(message);
					break;
				default:
					break;
				}
			}
			break;
		case 2:
			if (resultCode == RESULT_OK) {
				mContainer.clickrefresh();
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 礼卡查询
	 * 
	 * Load types: 501 first page, 502 refresh, 503 next page.
	 */
	public void getGiftList(int type) {
		// Without a network no thread starts, but the matching finish message still runs so the
		// dialog or indicator closes, followed by the network toast.
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			final int loadType = type;
			Thread thread = new Thread() {
				public void run() {
					int page = 1;
					switch (loadType) {
					case 501:
					case 502:
						page = 1;
						break;
					case 503:
						if (mPresentCard != null) {
							if (mPresentCard.pagination != null) {
								// One past the last loaded page: currentPage 2 with pageCount 3
								// asks for page 3, while currentPage 3 gives 4, so the load
								// finishes, reports no data and stops.
								page = mPresentCard.pagination.currentPage + 1;
								if (page > mPresentCard.pagination.pageCount) {
									mHandler.sendEmptyMessage(11115);
									mHandler.sendEmptyMessage(NO_DATA);
									return;
								}
							}
						}
						break;
					default:
						break;
					}
					try {
						// Each request asks for 20 cards.
						mPresentCard = PriviLiaCommon.getPriviLiaInfo()
								.getPresentCard(page, 20);
						if (mPresentCard != null) {
							if (mPresentCard.state.errorCode == 0) {
								if (mPresentCard.presentcardlist != null) {
									// A next-page load appends to the shared list. The other loads
									// replace its contents, so a refresh never duplicates cards. The
									// list changes on the UI thread, ahead of the message that
									// notifies.
									final List<PriviLiaEntity.Presentcard> cards = mPresentCard.presentcardlist;
									runOnUiThread(new Runnable() {
										public void run() {
											if (loadType == 503) {
												mPresentCardList.addAll(cards);
											} else {
												if (mPresentCardList.size() != 0) {
													mPresentCardList.clear();
												}
												mPresentCardList.addAll(cards);
											}
										}
									});
								}
							} else {
								// A nonzero error code leaves the card list untouched and shows
								// the server's detail; the finish message below still follows.
								Message message = new Message();
								message.what = 11118;
								message.obj = mPresentCard.state.errorDetail;
								mHandler.sendMessage(message);
							}
						} else {
							mHandler.sendEmptyMessage(11118);
						}
						// The finish message goes out for every returned response, success or
						// server error, so the dialog, indicator or footer always resets.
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
					} catch (WeiboException e) {
						// 5502: the session needs a new login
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
							default:
								break;
							}
							// Sent after the finish message, so the dialog or refresh indicator
							// closes before the login screen opens.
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
							default:
								break;
							}
							Message msg = new Message();
							msg.what = 11820;
							// The exception's status code is passed to getString as a string
							// resource id.
							msg.obj = mContext.getResources().getString(
									e.getStatusCode());
							mHandler.sendMessage(msg);
						}
					}
				}
			};
			thread.start();
		} else {
			switch (type) {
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

}
