/*
 * Displays a paged list of complaint entries fetched from the service 20 at a time, with a
 * pull-to-refresh container and a footer row that loads the next page when tapped. Every load goes
 * through getQuestionList, which runs the request on a background thread and reports back to
 * mHandler by message code: 11112/11113 bracket the first load, 11110/11111 a pull refresh, and
 * 11114/11115 a load-more. mQuestion keeps the last response, whose pagination decides the next
 * page number and whether the footer stays. A login failure records the failed load type in
 * mErrorCode so that onActivityResult can repeat it once LoginActivity returns OK.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.adapter.QuestionAdapter;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.net.PriviLiaInfo;
import com.privilia.widget.MyPullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import sinaweibo.WeiboException;

/**
 * @Description: 咨询留言列表页面
 */
public class ConsultationActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		MyPullToRefreshListView.OnChangeStateListener {
	/**
	 * Request code for ConsultActivity; a RESULT_OK reply to it triggers a pull refresh of the
	 * list.
	 */
	public static final int REFRESH_CODE = 2311;
	private MyPullToRefreshListView mContainer;
	private TextView mRefreshViewLastUpdated;
	/**
	 * 代表无数据
	 */
	public static final int NO_DATA = 11261;
	private Context mContext;
	private LinearLayout mFootView;
	private ListView mListView;
	private LinearLayout mBackBtn;
	/**
	 * 留言簿
	 */
	private List<PriviLiaEntity.CustomerComplaint> mQuestionList = new ArrayList<PriviLiaEntity.CustomerComplaint>();
	/**
	 * 留言簿对象
	 */
	private PriviLiaEntity.ComplaintList mQuestion;
	private QuestionAdapter mAdapter;
	private ProgressDialog mProgressDialog;
	/**
	 * Holds the footer view carried by the last 11114 message, so a load-more that failed on login
	 * can be re-sent with the same view.
	 */
	private View mClickedFootView;
	private Button mFeedbackBtn;// 意见反馈入口的button
	public com.privilia.net.PriviLiaEntity.State mSetState;
	/**
	 * 当前是否正在刷新
	 */
	private boolean mIsRefreshing = false;
	/**
	 * 错误码：0代表是首次加载中出现的错误码，1代表是下拉刷新中出现的错误码，2代表是加载更多中出现的错误码
	 */
	private int mErrorCode = 0;
	/**
	 * 处理更新UI的Handler
	 */
	private Handler mHandler = new Handler() {
		// The handler is created with the activity on the main thread, so every case here runs on
		// the UI thread and may touch views; background code only posts message codes to it.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 11112:// 首次加载开始
				showProgressDialog();
				// 501 marks a first load; the progress dialog stays up until the matching 11113
				// arrives.
				getQuestionList(501);
				break;

			case 11113:// 首次加载结束
				hideProgressDialog();
				updateListView();
				break;
			case 11114:// 加载更多开始
				LinearLayout footView = (LinearLayout) msg.obj;
				mClickedFootView = footView;// 登录后重试加载更多时用
				ProgressBar addmore_progressbar = (ProgressBar) footView
						.findViewById(R.id.addmore_progressbar);
				// The spinner and loading text are shown before the request starts and are reset
				// by 11115 on every outcome.
				addmore_progressbar.setVisibility(View.VISIBLE);
				TextView footer_text = (TextView) footView
						.findViewById(R.id.footer_text);
				footer_text.setText(R.string.list_loading);
				getQuestionList(503);
				break;
			case 11115:// 加载更多结束
				// mFootView is null when no footer was ever added, for example when the first page
				// was already the last one.
				if (mFootView != null) {
					ProgressBar addmore_progressbar2 = (ProgressBar) mFootView
							.findViewById(R.id.addmore_progressbar);
					addmore_progressbar2.setVisibility(View.GONE);
					TextView footer_text2 = (TextView) mFootView
							.findViewById(R.id.footer_text);
					footer_text2.setText(R.string.add_more);
				}
				if (mQuestion != null && mQuestion.pagination != null) {
					// Drops the footer once the last page is in: currentPage 3 of pageCount 3
					// removes it, while 2 of 3 keeps it for another load-more.
					if (mQuestion.pagination.currentPage >= mQuestion.pagination.pageCount) {
						mListView.removeFooterView(mFootView);
					}
				}
				// The adapter already wraps mQuestionList, so appended rows appear without
				// building a new adapter.
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			case 11111:// 刷新请求结束
				// Clearing the flag here lets the next pull start a new request.
				mIsRefreshing = false;
				updateListView();
				mContainer.onRefreshComplete();
				break;

			case 11110:// 下拉刷新开始
				// A pull that arrives while a refresh is still running only closes the header, so
				// two refresh requests never overlap.
				if (mIsRefreshing) {
					mContainer.onRefreshComplete();
				} else {
					mIsRefreshing = true;
					getQuestionList(502);
				}
				break;

			case 11116:// 网络不可用
				Toast.makeText(mContext, R.string.network_error,
						Toast.LENGTH_LONG).show();
				break;
			case 11820:// 请求异常
				String except_detail = (String) msg.obj;
				// An empty or missing detail falls back to the timeout text.
				if (except_detail == null || except_detail.equals("")) {
					except_detail = mContext.getResources().getString(
							(R.string.timeout));
				}
				Toast.makeText(mContext, except_detail, Toast.LENGTH_LONG)
						.show();
				break;
			case NO_DATA:
				Toast.makeText(mContext, R.string.no_data, Toast.LENGTH_LONG)
						.show();
				break;
			case 11118:// 加载出错
				String error_Detail = (String) msg.obj;
				if (error_Detail == null || error_Detail.equals("")) {
					Toast.makeText(mContext, R.string.load_error,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG)
							.show();
				}
				break;

			case 11332:// 需要重新登录
				Intent intent = new Intent(mContext, LoginActivity.class);
				// Request code 1 brings control back to onActivityResult, which retries the load
				// recorded in mErrorCode.
				startActivityForResult(intent, 1);
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.consultion_page);
		mContext = this;
		initComponent();
		// The first load is posted rather than called, so the dialog and request start after
		// onCreate has finished.
		mHandler.sendEmptyMessage(11112);
	}

	/**
	 * 界面初始化
	 */
	private void initComponent() {
		mContainer = (MyPullToRefreshListView) findViewById(R.id.container);
		mRefreshViewLastUpdated = (TextView) findViewById(R.id.pull_to_refresh_time);
		mContainer.setOnChangeStateListener(this);
		mListView = mContainer.getList();
		mListView.setCacheColorHint(0);
		mListView.setDivider(getResources().getDrawable(R.drawable.devider_line));
		mListView.setOnItemClickListener(this);
		mListView.setSelector(R.drawable.address_item_selector);
		mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		mFeedbackBtn = (Button) findViewById(R.id.feedback);
		mFeedbackBtn.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:// 登录返回
			if (resultCode == Activity.RESULT_OK) {
				// mErrorCode picks the retry: 0 repeats the first load, 1 triggers the pull
				// refresh, and 2 re-sends load-more with the saved footer view.
				switch (mErrorCode) {
				case 0:
					mHandler.sendEmptyMessage(11112);
					break;

				case 1:
					mContainer.clickrefresh();
					break;
				case 2:
					Message msg = new Message();
					msg.what = 11114;
					msg.obj = mClickedFootView;
					mHandler.sendMessage(msg);
					break;
				}
			}
			break;
		case REFRESH_CODE:
			if (resultCode == Activity.RESULT_OK) {
				mContainer.clickrefresh();
			}
			break;
		case 2:
			if (resultCode == Activity.RESULT_OK) {
				mContainer.clickrefresh();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 更新listview界面
	 */
	private void updateListView() {
		// 先调用notifyDataSetChanged来清空之前的View状态
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		// 重新创建Adapter并刷新ListView
		mAdapter = new QuestionAdapter(mContext, mQuestionList, mHandler);
		// A footer is inflated only once and only while more pages remain. For example,
		// currentPage 1 of pageCount 4 adds it with its spinner hidden. It is added before
		// setAdapter below, as older ListView versions require.
		if (mListView.getFooterViewsCount() == 0) {
			if (mQuestion != null && mQuestion.pagination != null) {
				if (mQuestion.pagination.currentPage < mQuestion.pagination.pageCount) {
					mFootView = (LinearLayout) LayoutInflater.from(this)
							.inflate(R.layout.listview_footer, null);
					ProgressBar addmore_progressbar = (ProgressBar) mFootView
							.findViewById(R.id.addmore_progressbar);
					addmore_progressbar.setVisibility(View.GONE);
					mListView.addFooterView(mFootView);
				}
			}
		}
		// Each call binds a new adapter over the same shared list, which resets the scroll
		// position.
		mListView.setAdapter(mAdapter);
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
	public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
		// With 20 rows loaded, position 20 is the first row after them, where the footer sits, so
		// only that row starts a load-more.
		if (position == mQuestionList.size()) {
			Message msg = new Message();
			msg.what = 11114;
			msg.obj = view;
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = true;
		if (event.getAction() == KeyEvent.ACTION_UP
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// The back key acts on release: the activity finishes with RESULT_OK, and returning
			// true keeps the key from being handled again.
			setResult(Activity.RESULT_OK);
			finish();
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

	/**
	 * 请求数据接口
	 * 
	 * @param loadType 501 首次加载，502 下拉刷新，503 加载更多
	 */
	public void getQuestionList(final int loadType) {
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			new Thread() {
				@Override
				public void run() {
					int pageNo = 1;
					switch (loadType) {
					case 502:
					case 501:
						pageNo = 1;
						break;
					case 503:
						if (mQuestion != null && mQuestion.pagination != null) {
							// The next page comes from the last response. currentPage 2 of 3 gives
							// pageNo 3, while currentPage 3 gives 4, which is past 3, so the
							// footer is reset, a no-data toast is shown and no request is made. If
							// there is no earlier response, pageNo stays 1.
							pageNo = mQuestion.pagination.currentPage + 1;
							if (pageNo > mQuestion.pagination.pageCount) {
								mHandler.sendEmptyMessage(11115);
								mHandler.sendEmptyMessage(NO_DATA);
								return;
							}
						}
						break;
					}
					try {
						// Every response replaces mQuestion, so its pagination always describes
						// the page fetched last.
						mQuestion = PriviLiaCommon.getPriviLiaInfo()
								.getComplaint(pageNo, 20);
						if (mQuestion != null) {// 结果对象不为空，判断code值
							// An errorCode of 0 means success; any other value is shown through
							// 11118 using the server's detail text.
							if (mQuestion.state.errorCode == 0) {// 成功
								if (mQuestion.customerComplaint != null) {
									final List<PriviLiaEntity.CustomerComplaint> page = mQuestion.customerComplaint;
									// 适配器的数据只在界面线程上改，先于下面的结束消息
									runOnUiThread(new Runnable() {
										public void run() {
											// 清空原留言簿列表数据
											if (mQuestionList != null
													&& mQuestionList.size() != 0 && loadType != 503) {
												// A first load or refresh replaces the list contents;
												// load-more adds the page after the earlier ones.
												mQuestionList.clear();
											}
											mQuestionList.addAll(page);
										}
									});
								}
							} else {
								// 错误信息
								Message msg = new Message();
								msg.what = 11118;
								msg.obj = mQuestion.state.errorDetail;
								mHandler.sendMessage(msg);
							}
						} else {// 结果对象为空
							mHandler.sendEmptyMessage(11118);
						}
						// The end message for the load type is sent after every outcome of the
						// request, including server errors, so the dialog, footer spinner or
						// refresh header is always closed. It is posted after the list update
						// above, so the list already holds the new page when the message is
						// handled.
						switch (loadType) {
						case 501:
							mHandler.sendEmptyMessage(11113);
							break;
						case 503:
							mHandler.sendEmptyMessage(11115);
							break;
						case 502:
							mHandler.sendEmptyMessage(11111);
							break;
						}
					} catch (WeiboException e) {
						// On a login error, the end message closes the loading UI, mErrorCode
						// records what to retry, and 11332 then opens the login screen.
						if (e.getStatusCode() == PriviLiaInfo.ERROR_LOGIN) {// imei错误
							switch (loadType) {
							case 501:
								mHandler.sendEmptyMessage(11113);
								mErrorCode = 0;
								break;
							case 503:
								mHandler.sendEmptyMessage(11115);
								mErrorCode = 2;
								break;
							case 502:
								mHandler.sendEmptyMessage(11111);
								mErrorCode = 1;
								break;
							}
							mHandler.sendEmptyMessage(11332);
						} else {
							switch (loadType) {
							case 501:
								mHandler.sendEmptyMessage(11113);
								break;
							case 503:
								mHandler.sendEmptyMessage(11115);
								break;
							case 502:
								mHandler.sendEmptyMessage(11111);
								break;
							}
							Message msg = new Message();
							msg.what = 11820;
							// The exception's status code is used as a string resource id to pick
							// the message shown.
							msg.obj = mContext.getResources().getString(
									e.getStatusCode());
							mHandler.sendMessage(msg);
						}
					}

				}
			}.start();
		} else {
			// Without a network, the end message is still sent so the loading UI resets before the
			// network toast appears.
			switch (loadType) {
			case 501:
				mHandler.sendEmptyMessage(11113);
				break;
			case 503:
				mHandler.sendEmptyMessage(11115);
				break;
			case 502:
				mHandler.sendEmptyMessage(11111);
				break;
			}
			mHandler.sendEmptyMessage(11116);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_btn:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.feedback:
			Intent intent = new Intent(mContext, ConsultActivity.class);
			// Opening ConsultActivity with REFRESH_CODE makes a RESULT_OK return reload the list.
			startActivityForResult(intent, REFRESH_CODE);
			break;
		}

	}

	/**
	 * 下拉listview的监听器
	 */
	@Override
	public void onChangeState(MyPullToRefreshListView view, int state) {
		Calendar cl = Calendar.getInstance();
		int year = cl.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so 1 is added. The label is rewritten on every state
		// change, not only when a refresh starts.
		int month = cl.get(Calendar.MONTH) + 1;
		int day = cl.get(Calendar.DAY_OF_MONTH);
		int hour = cl.get(Calendar.HOUR_OF_DAY);
		int minute = cl.get(Calendar.MINUTE);
		int second = cl.get(Calendar.SECOND);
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
				+ ":"
				+ second);
		switch (state) {
		// State 3 is where a refresh begins; it goes through 11110 so the overlap check runs on
		// the UI thread.
		case 3:// 正在刷新
			mHandler.sendEmptyMessage(11110);
			break;
		}
	}
}
