/*
 * Shows the gifts the server offers for the products passed in the "product" extra, lets the user
 * flag one, and returns it to the caller. onCreate builds the products string, then posts a
 * message that opens a progress dialog and calls getGiftList. getGiftList fetches a page on a
 * worker thread, hands the new rows to the UI thread and posts a closing message; its handler
 * rebuilds or refreshes the list and its footer. Pull-to-refresh, footer taps and returns from the
 * login or add-gift screens all come back through the same handler codes. The back key and the
 * back button both return the first flagged gift and its index.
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.adapter.ChooseGiftAdapter;
import com.privilia.global.FeatureFunction;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.net.PriviLiaInfo;
import com.privilia.widget.MyPullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import sinaweibo.WeiboException;

public class ChooseGiftActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener, MyPullToRefreshListView.OnChangeStateListener {

	private MyPullToRefreshListView mContainer;
	private TextView mRefreshViewLastUpdated;
	private LinearLayout mFootView;
	private ListView mListView;
	/**
	 * Set when message 11110 starts a refresh and cleared by 11111, so a second pull while one is
	 * running only closes the spinner.
	 */
	private boolean mIsRefreshing = false;
	private Context mContext;
	private LinearLayout mBackBtn;
	private Button mAddBtn;
	private TextView mTitleTextView;
	private ChooseGiftAdapter mAdapter;
	private ProgressDialog mProgressDialog;

	/**
	 * Last reply whose state was error-free. Its pagination gives the next page number and decides
	 * whether the footer row is shown.
	 */
	private PriviLiaEntity.PresentList mPresent;
	/**
	 * Backing list passed to every adapter built in updateListView. It is changed only inside
	 * runOnUiThread and in onItemClick, both on the UI thread, so the adapter never reads it
	 * mid-change.
	 */
	private List<PriviLiaEntity.ChooseGift> mPresentList = new ArrayList<PriviLiaEntity.ChooseGift>();
	/**
	 * Filled only when leaving. If no row is flagged it stays null, no result is set, and the
	 * caller gets the default canceled result.
	 */
	private PriviLiaEntity.Present mCheckPresent;
	/**
	 * Records which load hit the login error: 0 for the first load, 1 for a refresh, 2 for the
	 * next page. onActivityResult replays that load after a successful login.
	 */
	private int mErrorCode = 0;
	/**
	 * List position of the flagged row, or -1 for none. It is seeded from the "i" extra, so a gift
	 * chosen earlier is flagged again on a first load or refresh.
	 */
	private int mPosition = -1;
	private View mAddMoreView;
	/**
	 * Comma-joined "id*quantity" pairs sent with every gift request.
	 */
	private String mProducts = "";
	
	/**
	 * Only re-notifies the adapter so checkbox state redraws; the values are 11262 and 11261.
	 */
	private static final int UPDATE_DATA = 11260 + 2;
	public static final int NO_DATA = 11260 + 1;

	/**
	 * Built without a Looper argument, so it is bound to the thread that creates the activity, the
	 * main thread. The worker thread in getGiftList reaches the UI only through this handler and
	 * runOnUiThread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			// show progress and load the first page
			case 11112:
				showProgressDialog();
				getGiftList(501);
				break;
			// first page loaded
			case 11113:
				hideProgressDialog();
				updateListView();
				break;

			// refresh finished
			case 11111:
				mIsRefreshing = false;
				updateListView();
				mContainer.onRefreshComplete();
				break;
			// no network
			case 11116:
				Toast.makeText(mContext, R.string.network_error,
						Toast.LENGTH_LONG).show();
				break;

			// pull-to-refresh requested
			case 11110:
				if (mIsRefreshing) {
					mContainer.onRefreshComplete();
				} else {
					mIsRefreshing = true;
					getGiftList(502);
				}
				break;
			// server returned an error state
			case 11118:
				// Carries the server's errorDetail when the reply had a non-zero error code; it is
				// null when the reply itself was null.
				String errorDetail = (String) msg.obj;
				if (errorDetail != null && !errorDetail.equals("")) {
					Toast.makeText(mContext, errorDetail, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, R.string.load_error, Toast.LENGTH_LONG).show();
				}
				break;
			// request failed with an exception
			case 11820:
				String message = (String) msg.obj;
				if (message == null || message.equals("")) {
					message = mContext.getResources().getString(R.string.timeout);
				}
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
				break;
			case NO_DATA:
				Toast.makeText(mContext, R.string.no_data, Toast.LENGTH_LONG)
						.show();
				break;
			// login required
			case 11332:
				// Request code 1 is handled in onActivityResult, which retries the failed load
				// chosen by mErrorCode.
				Intent intent = new Intent(mContext, LoginActivity.class);
				startActivityForResult(intent, 1);
				break;
			case UPDATE_DATA:
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			// load the next page from the footer
			case 11114:
				// The footer row passed in must hold the addmore_progressbar and footer_text views
				// from listview_footer.
				LinearLayout footView = (LinearLayout) msg.obj;
				ProgressBar pb = (ProgressBar) footView
						.findViewById(R.id.addmore_progressbar);
				pb.setVisibility(View.VISIBLE);
				TextView text = (TextView) footView
						.findViewById(R.id.footer_text);
				text.setText(R.string.list_loading);

				getGiftList(503);

				break;
			// next page loaded
			case 11115:
				// mFootView stays null when updateListView never added a footer, because the first
				// reply already had no further pages.
				if (mFootView != null) {
					pb = (ProgressBar) mFootView
							.findViewById(R.id.addmore_progressbar);
					pb.setVisibility(View.GONE);
					text = (TextView) mFootView.findViewById(R.id.footer_text);
					text.setText(R.string.add_more);

				}
				if (mPresent != null) {
					if (mPresent.pagination != null) {
						// Once the last page is in, the footer goes away. For example, with
						// currentPage 3 and pageCount 3 it is removed, so it cannot be tapped
						// again.
						if (mPresent.pagination.currentPage >= mPresent.pagination.pageCount) {
							mListView.removeFooterView(mFootView);
						}
					}
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			default:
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
		mHandler.sendEmptyMessage(11112);
	}

	private void initComponent() {
		mAddBtn = (Button) findViewById(R.id.sendbtn);
		mAddBtn.setOnClickListener(this);
		mContainer = (MyPullToRefreshListView) findViewById(R.id.container);
		mRefreshViewLastUpdated = (TextView) findViewById(R.id.pull_to_refresh_time);
		mContainer.setOnChangeStateListener(this);
		mListView = mContainer.getList();
		// Applies a 10dip margin on every side, converted to pixels for the screen density.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		int margin = 10;
		params.setMargins(
				FeatureFunction.dip2px(mContext, margin), FeatureFunction.dip2px(mContext,
						margin), FeatureFunction.dip2px(mContext,
						margin), FeatureFunction.dip2px(mContext,
						margin));
		mListView.setLayoutParams(params);
		mListView.setBackgroundResource(R.drawable.comment_edit);
		// A cache color hint of 0 makes it transparent, so the list background shows through while
		// scrolling.
		mListView.setCacheColorHint(0);
		mListView.setDivider(mContext.getResources().getDrawable(
				R.drawable.devider_line));
		mListView.setOnItemClickListener(this);
		mListView.setSelector(R.drawable.address_item_selector);
		mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		mTitleTextView = (TextView) findViewById(R.id.title);
		mTitleTextView.setText(mContext.getResources().getString(
				R.string.choose_gift));

		// The "product" extra is required, because shop is dereferenced without a check.
		PriviLiaEntity.Shop shop = (PriviLiaEntity.Shop) getIntent().getSerializableExtra("product");
		// Two items with ids 7 and 9 and quantities 2 and 1 produce "7*2,9*1". An empty itemList
		// leaves the string empty.
		for (int i = 0; i < shop.itemList.size(); i++) {
			if (i == 0) {
				mProducts += shop.itemList.get(i).productSale.id + "*"
						+ shop.itemList.get(i).quantity;
			} else {
				mProducts += "," + shop.itemList.get(i).productSale.id + "*"
						+ shop.itemList.get(i).quantity;
			}
		}
		mPosition = getIntent().getIntExtra("i", -1);
	}

	private void showProgressDialog() {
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
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A back key-down is consumed here and ends the screen. Every other event goes to the
		// default dispatch.
		boolean flag = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			int k = 0;
			// The first flagged row wins, and k is its index in mPresentList. Nothing is searched
			// until one reply has succeeded.
			if (mPresent != null && mPresentList!=null) {
				if(mPresentList.size()!=0)
				{
					for (int i = 0; i < mPresentList.size(); i++) {
						if (mPresentList.get(i).isIschek()) {
							mCheckPresent = mPresentList.get(i).mPresent;
							k = i;
							break;
						}
					}
				}
			}
			Intent data = new Intent();
			if (mCheckPresent != null) {
				data.putExtra("present", mCheckPresent);
				data.putExtra("i", k);
				setResult(RESULT_OK, data);
			}
			finish();
			flag = true;
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	@Override
	protected void onDestroy() {
		hideProgressDialog();
		System.gc();
		super.onDestroy();
	}

	private void updateListView() {

		// Notifies the old adapter, then replaces it with a new one over the same list. Any footer
		// must be added before setAdapter below.
		mListView.setVisibility(View.VISIBLE);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		mAdapter = new ChooseGiftAdapter(mContext, mPresentList);
		// A footer is inflated only when none exists and the current page is below pageCount. Its
		// spinner starts hidden until the row is tapped.
		if (mListView.getFooterViewsCount() == 0) {
			if (mPresent != null) {
				if (mPresent.pagination != null) {
					if (mPresent.pagination.currentPage < mPresent.pagination.pageCount) {
						mFootView = (LinearLayout) LayoutInflater.from(this)
								.inflate(R.layout.listview_footer, null);
						ProgressBar pb = (ProgressBar) mFootView
								.findViewById(R.id.addmore_progressbar);
						pb.setVisibility(View.GONE);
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
			// Same result logic as the back key in dispatchKeyEvent.
			int k = 0;
			if (mPresent != null && mPresentList!=null) {
				if(mPresentList.size()!=0)
				{
					for (int i = 0; i < mPresentList.size(); i++) {
						if (mPresentList.get(i).isIschek()) {
							mCheckPresent = mPresentList.get(i).mPresent;
							k = i;
							break;
						}
					}
				}

			}
			Intent data = new Intent();
			if (mCheckPresent != null) {
				data.putExtra("present", mCheckPresent);
				data.putExtra("i", k);
				setResult(RESULT_OK, data);
			}
			finish();
			break;

		case R.id.sendbtn:
			// Request code 2 comes back to onActivityResult, which refreshes the list on
			// RESULT_OK.
			Intent intent = new Intent(mContext, AddGiftActivity.class);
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
		// Numbers are not zero-padded, so 9:07:04 shows as 9:7:4. The text is updated on every
		// state change, not only on refresh.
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
				+ minute + ":" + second);

		// Only state 3 asks for a refresh. The handler drops the request if one is already
		// running.
		switch (state) {

		// refreshing
		case 3:
			mHandler.sendEmptyMessage(11110);
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The code treats the position just past the last gift row as the footer. The view is kept
		// in mAddMoreView so a retry after login can reuse it.
		if (position == mPresentList.size()) {
			mAddMoreView = view;
			Message message = new Message();
			message.what = 11114;
			message.obj = view;
			mHandler.sendMessage(message);
		} else {
			boolean ischeck = true;
			// Tapping the checked item again toggles it. Tapping another item clears the old one's
			// flag, if that item is loaded, so at most one gift is flagged.
			if (mPosition == position) {
				CheckBox checkBox = (CheckBox) view
						.findViewById(R.id.checkgift);
				// Inverts the checkbox on the row that is already flagged, so a second tap unflags
				// it.
				ischeck = checkBox.isChecked() ? false : true;
				checkBox.setChecked(ischeck);
			} else {
				// The bound check skips clearing when the list has shrunk since mPosition was set,
				// for example after a refresh returned fewer rows.
				if (mPosition != -1 && mPosition < mPresentList.size()) {
					View old = parent.getChildAt(mPosition);
					if (old != null) {
						CheckBox checkBox = (CheckBox) old
								.findViewById(R.id.checkgift);
						checkBox.setChecked(false);
					}
					mPresentList.get(mPosition).setIschek(false);
				}
				mPosition = position;
			}
			// Row flags live in the ChooseGift objects, so UPDATE_DATA redraws the checkboxes from
			// them.
			mPresentList.get(position).setIschek(ischeck);
			mHandler.sendEmptyMessage(UPDATE_DATA);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		// returned from login
		case 1:
			if (resultCode == RESULT_OK) {
				// retry the request that required login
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
					// mAddMoreView holds the footer row from the last footer tap, which the next-page
					// handler expects as msg.obj.
					message.obj = mAddMoreView;
					mHandler.sendMessage(message);
					break;

				default:
					break;
				}
			}
			break;
		// returned from adding a gift
		case 2:
			if (resultCode == RESULT_OK) {
				// A gift was added elsewhere, so the list is reloaded from page 1.
				mContainer.clickrefresh();
			}
			break;

		default:
			break;
		}
		// Request codes other than 1 and 2 are passed on without local handling.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Loads the gift list; loadType is 501 for the first load, 502 for a
	 * refresh and 503 for appending the next page.
	 */
	public void getGiftList(final int loadType) {
		// When offline, no thread starts. The matching closing message is still sent so the
		// dialog, spinner or footer state is reset before the network toast.
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			new Thread() {
				@Override
				public void run() {
					int currPage = 1;
					switch (loadType) {
					case 501:
					case 502:
						currPage = 1;
						break;

					case 503:
						if (mPresent != null) {

							if (mPresent.pagination != null) {

								currPage = mPresent.pagination.currentPage + 1;
								// For example, with currentPage 2 and pageCount 2 the next page
								// would be 3, which is past the end. No request is made; the
								// footer is reset and the no-data toast shows.
								if (currPage > mPresent.pagination.pageCount) {

									mHandler.sendEmptyMessage(11115);
									mHandler.sendEmptyMessage(NO_DATA);
									return;
								}
							}
						}
						break;
					}
					try {
						// Fetches pages of 20. The products string built in initComponent picks
						// which gifts the server offers. Only a successful reply replaces mPresent,
						// so a failed one keeps the pagination of the rows shown.
						PriviLiaEntity.PresentList present = PriviLiaCommon.getPriviLiaInfo().getOrderPresent(mProducts, currPage,
								20);

						if (present != null) {
							if (present.state.errorCode == 0) {
								mPresent = present;
								if (mPresent.presentList != null) {
									// The next page is appended. A first load or a refresh
									// rebuilds the list from page 1. The rows are built here and
									// put into the adapter's list on the UI thread, before the
									// closing message below.
									final List<PriviLiaEntity.ChooseGift> gifts = new ArrayList<PriviLiaEntity.ChooseGift>();
									if (loadType == 503) {

										for (int i = 0; i < mPresent.presentList
												.size(); i++) {
											gifts
													.add(PriviLiaCommon
															.getPriviLiaEntity().new ChooseGift(
															mPresent.presentList
																	.get(i),
															false));

										}
									} else {

										for (int i = 0; i < mPresent.presentList
												.size(); i++) {
											// Only the rows of page 1 can be pre-flagged here.
											// Appended pages always start unflagged.
											if (mPosition != -1&&mPosition == i) {
												gifts
												.add(PriviLiaCommon
														.getPriviLiaEntity()
														.new ChooseGift(
																mPresent.presentList
																		.get(i),
																true));
											}else {
												gifts
												.add(PriviLiaCommon
														.getPriviLiaEntity()
														.new ChooseGift(
																mPresent.presentList
																		.get(i),
																false));
											}
											
										}
									}
									runOnUiThread(new Runnable() {
										public void run() {
											if (loadType != 503 && mPresentList.size() != 0) {
												mPresentList.clear();
											}
											mPresentList.addAll(gifts);
										}
									});
								}
							} else {
								// A non-zero error code leaves mPresent and the list unchanged;
								// only a toast with the server's detail is shown.
								Message message = new Message();
								message.what = 11118;
								message.obj = present.state.errorDetail;
								mHandler.sendMessage(message);
							}
						} else {
							mHandler.sendEmptyMessage(11118);
						}
						// The closing message is sent for success, server error and null reply
						// alike, so the dialog, spinner and footer always settle.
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
						// 5502: not logged in
						if (e.getStatusCode() == PriviLiaInfo.ERROR_LOGIN) {
							switch (loadType) {
							case 501:
								mHandler.sendEmptyMessage(11113);
								// mErrorCode is set before 11332 is queued, so the login screen's
								// result sees which load to replay.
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
							// The exception's status code is used directly as a string resource id
							// for the message text.
							msg.obj = mContext.getResources().getString(
									e.getStatusCode());
							mHandler.sendMessage(msg);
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


}
