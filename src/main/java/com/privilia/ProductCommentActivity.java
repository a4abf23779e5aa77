/*
 * Shows a paged list of comments for one product, fetching pages of 20 on a background thread and
 * making every screen change through a message handler. getCommentList picks the page from the
 * load type (501 first load with a dialog, 502 pull refresh, 503 load more from the footer),
 * stores the response in mComment, and replaces or extends mCommentList on the UI thread. sendEnd
 * then posts the matching finish message. The footer is added while the current page is below the
 * page count and removed once the last page is reached. A RESULT_OK return from the send screen
 * triggers a refresh.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.adapter.CommentAdapter;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.widget.MyPullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import sinaweibo.WeiboException;

public class ProductCommentActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		MyPullToRefreshListView.OnChangeStateListener {
	/**
	 * The same list object is handed to every adapter built in updateListView, and it is changed
	 * only inside runOnUiThread.
	 */
	private List<PriviLiaEntity.Comment> mCommentList = new ArrayList<PriviLiaEntity.Comment>();
	private CommentAdapter mAdapter;
	private ListView mListView;
	private Context mContext;
	/**
	 * Latest response, written on the worker thread; its pagination decides the next page for load
	 * more and whether the footer stays.
	 */
	private PriviLiaEntity.Comments mComment;
	private LinearLayout mFootView, mBackBtn;
	private ProgressDialog mProgressDialog;
	/**
	 * Set when a pull refresh starts and cleared by 11111, so a second pull during a load closes
	 * the header instead of sending another request.
	 */
	private boolean mIsRefreshing = false;
	private MyPullToRefreshListView mContainer;
	private TextView mRefreshViewLastUpdated;
	private long mProductId = 0;
	private Button mSendBtn;
	// Handler start
	public static final int REFRESH_COMMENT = 605;
	public static final int NO_DATA = 11261;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// First load: the dialog stays up until sendEnd posts 11113.
			case 11112:
				showProgressDialog();
				getCommentList(501);
				break;
			case 11113:
				hideProgressDialog();
				updateListView();
				break;
			case 11110:
				if (mIsRefreshing) {
					mContainer.onRefreshComplete();
				} else {
					mIsRefreshing = true;
					getCommentList(502);
				}
				break;
			// 将是否刷新的标志，设置未为完成
			case 11111:
				mIsRefreshing = false;
				updateListView();
				mContainer.onRefreshComplete();
				break;
			case 11114:
				// msg.obj is the clicked footer view passed in by onItemClick.
				LinearLayout loadingView = (LinearLayout) msg.obj;
				ProgressBar progressBar = (ProgressBar) loadingView
						.findViewById(R.id.addmore_progressbar);
				progressBar.setVisibility(View.VISIBLE);
				TextView title = (TextView) loadingView
						.findViewById(R.id.footer_text);
				title.setText(R.string.list_loading);
				getCommentList(503);
				break;
			// Ends a load more, e.g. after page 3 of 3 currentPage >= pageCount, so the footer is
			// removed.
			case 11115:
				// 去掉LOADING VIEW
				if (mFootView != null) {
					((ProgressBar) mFootView
							.findViewById(R.id.addmore_progressbar))
							.setVisibility(View.GONE);
					((TextView) mFootView.findViewById(R.id.footer_text))
							.setText(R.string.add_more);
				}
				// 如果没有下一页数据，去掉FOOT VIEW
				if (mComment != null && mComment.pagination != null
						&& mComment.pagination.currentPage >= mComment.pagination.pageCount)
					mListView.removeFooterView(mFootView);

				// 更新LIST VIEW
				if (mAdapter != null)
					mAdapter.notifyDataSetChanged();
				break;
			case 11116:
				Toast.makeText(mContext, R.string.network_error,
						Toast.LENGTH_LONG).show();
				break;
			case 11118:
				// Server error text, with load_error used when it is null or empty.
				String error_Detail = (String) msg.obj;
				if (error_Detail != null && !error_Detail.equals(""))
					Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG)
							.show();
				else
					Toast.makeText(mContext, R.string.load_error,
							Toast.LENGTH_LONG).show();
				break;
			case 11820:
				String message = (String) msg.obj;
				if (message == null || message.equals(""))
					message = mContext.getResources().getString(R.string.timeout);
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			// Placed after default, which is allowed, and as the last case it needs no break.
			case NO_DATA:
				Toast.makeText(mContext, R.string.no_data, Toast.LENGTH_LONG)
						.show();
			}
		}
	};

	// Handler end

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_comment);
		setView(R.layout.product_comment);
		mContext = this;
		// Defaults to 0 when the extra is absent.
		mProductId = getIntent().getLongExtra("productid", 0);
		initComponent();
		// Posted rather than called, so the load starts only after onCreate returns.
		mHandler.sendEmptyMessage(11112);
	}

	private void initComponent() {
		mContainer = (MyPullToRefreshListView) findViewById(R.id.container);
		mRefreshViewLastUpdated = (TextView) findViewById(R.id.pull_to_refresh_time);
		mContainer.setOnChangeStateListener(this);
		mListView = mContainer.getList();
		mListView.setCacheColorHint(0);
		mListView.setSelector(R.drawable.address_item_selector);
		mListView.setDivider(getResources()
				.getDrawable(R.drawable.devider_line));
		mListView.setOnItemClickListener(this);
		mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		mSendBtn = (Button) findViewById(R.id.sendbtn);
		mSendBtn.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// Dismissing here avoids a leaked dialog window if the screen closes mid load.
		hideProgressDialog();
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the back key release is handled here, and it returns RESULT_OK to the caller; every
		// other event goes to the default handling.
		if (!(event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
			return super.dispatchKeyEvent(event);
		}
		setResult(RESULT_OK);
		finish();
		return true;

	}

	private void updateListView() {
		mListView.setVisibility(View.VISIBLE);
		// 更新LIST VIEW
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		// A fresh adapter over the same list each time, set only after the footer is added, which
		// older ListView versions require.
		mAdapter = new CommentAdapter(mContext, mCommentList);
		// 如果有下一页数据，显示LOADING VIEW
		if (mListView.getFooterViewsCount() == 0 && mComment != null
				&& mComment.pagination != null
				&& mComment.pagination.currentPage < mComment.pagination.pageCount) {
			// Added only once and only when more pages remain, e.g. page 1 of 4.
			mFootView = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.listview_footer, null);
			((ProgressBar) mFootView.findViewById(R.id.addmore_progressbar))
					.setVisibility(View.GONE);
			mListView.addFooterView(mFootView);
		}

		mListView.setAdapter(mAdapter);
	}

	private void showProgressDialog() {
		// A new dialog each call, and hideProgressDialog nulls it so it is not dismissed twice.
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
		// 点击FOOT VIEW时加载更多
		if (position == mCommentList.size()) {
			// Position equal to the comment count is taken as the footer, e.g. position 20 with 20
			// comments.
			Message msg = new Message();
			msg.what = 11114;
			msg.obj = view;
			mHandler.sendMessage(msg);
		}

	}

	public void getCommentList(final int loadType) {
		// With no network no thread starts, but the finish message is still sent so the dialog or
		// header closes.
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			new Thread() {
				@Override
				public void run() {
					// 501 and 502 reload from page 1, and 503 without a previous response also
					// stays at 1.
					int currentPage = 1;
					switch (loadType) {
					case 501:
					case 502:
						// 从第一页开始
						currentPage = 1;
						break;
					case 503:
						if (mComment != null && mComment.pagination != null) {
							// Next page after the last one, e.g. 4 of 3, skips the request, resets
							// the footer and shows no_data.
							currentPage = mComment.pagination.currentPage + 1;
							// 如果已经是最后一页，显示无数据
							if (currentPage > mComment.pagination.pageCount) {
								// 去掉LOADING VIEW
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
						// Overwritten on every load, so after load more it holds the pagination of
						// the newest page only.
						mComment = PriviLiaCommon.getPriviLiaInfo()
								.getProductComment(mProductId, currentPage, 20);
						if (mComment != null) {
							if (mComment.state.errorCode == 0) {
								if (mComment.commentList != null) {
									final List<PriviLiaEntity.Comment> page = mComment.commentList;
									// 适配器的数据只在界面线程上改，先于下面的结束消息
									runOnUiThread(new Runnable() {
										public void run() {
											// Load more appends; first load and refresh replace
											// the whole list.
											if (loadType == 503)
												mCommentList.addAll(page);
											else {
												if (mCommentList.size() != 0)
													mCommentList.clear();
												mCommentList.addAll(page);
											}
										}
									});

								}
							} else {
								// 显示错误返回来的错误信息
								Message msg = new Message();
								msg.what = 11118;
								msg.obj = mComment.state.errorDetail;
								mHandler.sendMessage(msg);
							}
						} else {
							// 显示数据加载错误
							mHandler.sendEmptyMessage(11118);
						}

						sendEnd(loadType);
					} catch (WeiboException e) {
						// 出错时也发结束消息，关掉对话框、刷新头或加载更多
						sendEnd(loadType);
						Message msg = new Message();
						msg.what = 11820;
						// The exception's status code is used as a string resource id for the
						// message; 11820 falls back to the timeout text when it is empty.
						msg.obj = mContext.getResources().getString(
								e.getStatusCode());
						mHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			// 没有网络时也发结束消息
			sendEnd(loadType);
			mHandler.sendEmptyMessage(11116);
		}
	}

	/**
	 * 发加载结束的消息，关掉对话框、刷新头或加载更多
	 */
	private void sendEnd(int loadType) {
		// Each load type maps to its own finish message; any other value posts nothing.
		switch (loadType) {
		case 501:
			// 在后台显示progress dialog发送消息
			mHandler.sendEmptyMessage(11113);
			break;
		case 502:
			// 点击刷新发送消息
			mHandler.sendEmptyMessage(11111);
			break;
		case 503:
			// 更多按钮发送消息
			mHandler.sendEmptyMessage(11115);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.sendbtn:
			Intent intent = new Intent(mContext, SendCommentActivity.class);
			intent.putExtra("productid", mProductId);
			// The result comes back in onActivityResult under REFRESH_COMMENT.
			startActivityForResult(intent, REFRESH_COMMENT);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REFRESH_COMMENT:
			if (resultCode == RESULT_OK) {
				// A new comment was sent, so the list is refreshed from page 1.
				mContainer.clickrefresh();
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onChangeState(MyPullToRefreshListView container, int state) {
		// 将更新时间变化
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Calendar.MONTH starts at 0, hence the plus one.
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DATE);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		// Fields are not zero padded, e.g. 09:05:03 shows as 9:5:3.
		mRefreshViewLastUpdated.setText(getResources().getString(
				R.string.updatetime)
				+ month + "/" + day + "/" + year + " " + hour + ":" + minute
				+ ":" + second);
		switch (state) {
		// Only state 3 starts a load; other states just update the time text.
		case 3:
			mHandler.sendEmptyMessage(11110);
			break;

		default:
			break;
		}

	}
}
