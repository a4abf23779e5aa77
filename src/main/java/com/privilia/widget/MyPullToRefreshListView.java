/*
 * Puts a hidden refresh header above an inner ListView and drives it from touch. A downward drag
 * that starts with the list at its top is intercepted, and the header is revealed by raising its
 * top padding. Releasing once the drag passes the header height starts a refresh. Each state
 * change updates the header views and is reported to OnChangeStateListener, and the caller ends a
 * refresh with onRefreshComplete.
 */
package com.privilia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privilia.R;

/**
 * 下拉刷新列表：上面是刷新头(pull_to_refresh_view)，下面是普通ListView。
 * 刷新头不是ListView的header，列表的position就是数据的下标。
 */
public class MyPullToRefreshListView extends LinearLayout {

	public static final int NORMAL = 0; // 刷新头隐藏
	public static final int PULL_TO_REFRESH = 1; // 下拉中
	public static final int RELEASE_TO_REFRESH = 2; // 松开即刷新
	public static final int REFRESHING = 3; // 正在刷新

	private View mRefreshView;
	private ImageView mRefreshImage;
	private ProgressBar mRefreshProgress;
	private TextView mRefreshText;
	private ListView mListView;
	private OnChangeStateListener mOnChangeStateListener;

	private int mState = NORMAL;
	/**
	 * The header's natural height, measured once in the constructor; half the drag distance must
	 * reach it to arm a refresh.
	 */
	private int mHeaderHeight;
	private int mHeaderPaddingTop;
	private int mTouchSlop;
	private float mDownY;

	public interface OnChangeStateListener {
		void onChangeState(MyPullToRefreshListView container, int state);
	}

	public MyPullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_view, this, true);
		mRefreshView = findViewById(R.id.refresh_view);
		mRefreshImage = (ImageView) findViewById(R.id.pull_to_refresh_image);
		mRefreshProgress = (ProgressBar) findViewById(R.id.pull_to_refresh_progress);
		mRefreshText = (TextView) findViewById(R.id.pull_to_refresh_text);
		// measure(0, 0) passes UNSPECIFIED specs, so the header reports the height its content
		// wants before any layout happens.
		mRefreshView.measure(0, 0);
		mHeaderHeight = mRefreshView.getMeasuredHeight();
		mHeaderPaddingTop = mRefreshView.getPaddingTop();
		mRefreshView.setVisibility(View.GONE);

		mListView = new ListView(context);
		addView(mListView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public ListView getList() {
		return mListView;
	}

	public void setOnChangeStateListener(OnChangeStateListener listener) {
		mOnChangeStateListener = listener;
	}

	/**
	 * 直接开始刷新（显示刷新头并通知监听者）
	 */
	public void clickrefresh() {
		// Unlike changeState, this always notifies the listener, even when the state is already
		// REFRESHING, so calling it twice asks for two refreshes.
		setHeaderPadding(mHeaderPaddingTop);
		mRefreshView.setVisibility(View.VISIBLE);
		mState = REFRESHING;
		updateHeader();
		if (mOnChangeStateListener != null) {
			mOnChangeStateListener.onChangeState(this, REFRESHING);
		}
	}

	/**
	 * 刷新结束，隐藏刷新头
	 */
	public void onRefreshComplete() {
		mRefreshView.setVisibility(View.GONE);
		// Restores the original top padding so the next reveal starts from the same base;
		// changeState then reports NORMAL only if the state actually changed.
		setHeaderPadding(mHeaderPaddingTop);
		changeState(NORMAL);
	}

	private void changeState(int state) {
		// Successive move events usually map to the same state, so this check makes the listener
		// hear each transition once.
		if (state == mState) {
			return;
		}
		mState = state;
		updateHeader();
		if (mOnChangeStateListener != null) {
			mOnChangeStateListener.onChangeState(this, state);
		}
	}

	private void updateHeader() {
		switch (mState) {
		case PULL_TO_REFRESH:
		case RELEASE_TO_REFRESH:
			mRefreshImage.setVisibility(View.VISIBLE);
			// The image turns 180 degrees once the drag is far enough that releasing will refresh.
			mRefreshImage.setRotation(mState == RELEASE_TO_REFRESH ? 180 : 0);
			mRefreshProgress.setVisibility(View.GONE);
			mRefreshText.setText(mState == RELEASE_TO_REFRESH ? R.string.continuetorefresh
					: R.string.starttorefresh);
			break;
		case REFRESHING:
			mRefreshImage.setVisibility(View.GONE);
			mRefreshProgress.setVisibility(View.VISIBLE);
			mRefreshText.setText(R.string.refreshloading);
			break;
		default:
			mRefreshImage.setVisibility(View.VISIBLE);
			mRefreshImage.setRotation(0);
			mRefreshProgress.setVisibility(View.GONE);
			mRefreshText.setText(R.string.starttorefresh);
			break;
		}
	}

	private void setHeaderPadding(int top) {
		mRefreshView.setPadding(mRefreshView.getPaddingLeft(), top,
				mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
	}

	private boolean isListAtTop() {
		// An empty list counts as being at the top; otherwise the first item must be visible, with
		// its top not above the list's top padding.
		return mListView.getChildCount() == 0
				|| (mListView.getFirstVisiblePosition() == 0
				&& mListView.getChildAt(0).getTop() >= mListView.getPaddingTop());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// 列表在顶部时向下拉，由本控件接管
			if (mState == NORMAL && ev.getY() - mDownY > mTouchSlop && isListAtTop()) {
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mState == REFRESHING) {
			return true;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// The pull is half the drag, truncated, and never negative. Example with a 60 px
			// header and 10 px padding: an 80 px drag gives pull 40 and padding 10 + 40 - 60 =
			// -10, which is still PULL_TO_REFRESH. A 120 px drag gives pull 60 and padding 10,
			// which is RELEASE_TO_REFRESH.
			int pull = Math.max(0, (int) (ev.getY() - mDownY) / 2);
			mRefreshView.setVisibility(View.VISIBLE);
			setHeaderPadding(mHeaderPaddingTop + pull - mHeaderHeight);
			changeState(pull >= mHeaderHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Lifting the finger before the threshold, or a cancel, hides the header and returns
			// to NORMAL instead of refreshing.
			if (mState == RELEASE_TO_REFRESH) {
				clickrefresh();
			} else {
				onRefreshComplete();
			}
			break;
		}
		return true;
	}
}
