/*
 * Lets the user type a gift voucher number and activate it on the server. A tap on the send button
 * hides the keyboard and calls send(), which runs addGift on a worker thread. That thread routes
 * the progress dialog and result Toasts through mHandler so that views change only on the UI
 * thread. If the server demands a fresh login, LoginActivity opens with request code 1, and a
 * RESULT_OK from it calls send() again. On success the screen returns RESULT_OK to its caller and
 * finishes.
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
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;

import sinaweibo.WeiboException;

/**
 * 添加礼品券界面
 */
public class AddGiftActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * These result codes are returned by addGift and read by showResult. addGift can also return
	 * 0, meaning a login screen was opened, and showResult then shows nothing.
	 */
	private static final int STATE_SUCCESS = 1001;
	private static final int STATE_UNKNOWN = 1003;
	private static final int STATE_TIME_OUT = 1005;
	private static final int SHOW_LOGIN = 1006;

	// 需要重新登录时的错误码
	private static final int ERROR_LOGIN = 5502;
	private static final int MESSAGE_TIME_OUT = 11820;

	private EditText mGiftNums;
	private LinearLayout mBackBtn;
	private Button mSendBtn;

	private Context mContext;
	private ProgressDialog mProgressDialog;
	/**
	 * Written by addGift on the worker thread when the request throws with a status other than
	 * ERROR_LOGIN. showResult shows it for STATE_TIME_OUT.
	 */
	private String mTimeOutMsg;

	/**
	 * Set on the UI thread before the worker thread starts and cleared on the worker thread. While
	 * it is true, send() shows a toast and starts no second request.
	 */
	private boolean mIsSending = false;

	/**
	 * Holds the server's error detail from a failed activation, and showResult appends it after a
	 * comma. It is overwritten only when a new non-null detail arrives.
	 */
	private String mErrorMsg = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.add_gift);
		mContext = this;
		initComponent();
	}

	/**
	 * 初始化各组件
	 */
	private void initComponent() {
		mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		mSendBtn = (Button) findViewById(R.id.activeBtn);
		mSendBtn.setOnClickListener(this);
		mGiftNums = (EditText) findViewById(R.id.giftnum);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.activeBtn:
			hideKeyboard(AddGiftActivity.this);
			send();
			break;
		}
	}
	/**
	 * 隐藏软键盘
	 */
	public void hideKeyboard(Activity activity) {
		InputMethodManager inputManager = (InputMethodManager) activity
				.getApplicationContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		if (inputManager != null && activity.getCurrentFocus() != null) {
			inputManager.hideSoftInputFromWindow(activity.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	private static final int SHOW_PROGRESS_DIALOG = 11112;
	private static final int HIDE_PROGRESS_DIALOG = 11113;
	private static final int NETWORK_ERROR = 11116;
	private void showProgressDialog(String msg) {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
	}

	private void hideProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 belongs to the login screen opened for SHOW_LOGIN. On RESULT_OK the
		// voucher is sent again with whatever the number field holds now.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				send();
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * This handler is created with the activity, so it runs on the UI thread. The worker thread in
	 * send() posts dialog, Toast and login-screen work here instead of touching views itself.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_PROGRESS_DIALOG:
				String msgStr = (String) msg.obj;
				showProgressDialog(msgStr);
				break;
			case HIDE_PROGRESS_DIALOG:
				hideProgressDialog();
				break;
			case NETWORK_ERROR:
				hideProgressDialog();
				Toast.makeText(mContext, R.string.network_error,
						Toast.LENGTH_LONG).show();
				break;
			case SHOW_LOGIN:
				Intent iLogin = new Intent(mContext, LoginActivity.class);
				startActivityForResult(iLogin, 1);
				break;
			case MESSAGE_TIME_OUT:
				String str = (String) msg.obj;
				if (str == null || str.equals("")) {
					str = mContext.getResources().getString(R.string.timeout);
				}
				Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
			}
		}
	};
	/**
	 * The checks run in order: no network, then a request already in flight, then an empty number.
	 * Each one shows a Toast and returns without starting a thread.
	 */
	private void send() {
		if (!PriviLiaCommon.verifyNetwork(mContext)) {
			Toast.makeText(AddGiftActivity.this,
					getString(R.string.network_error), Toast.LENGTH_SHORT)
					.show();
		} else {
			if (mIsSending) {
				Toast.makeText(
						this,
						getResources().getString(
								R.string.product_comment_is_sending),
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (mGiftNums.getText().toString().trim().equals("")
					|| mGiftNums.getText().toString().trim().equals("")) {
				Toast.makeText(
						this,
						getResources()
.getString(R.string.gift_num_is_null),
						Toast.LENGTH_SHORT).show();
				return;
			}
			final String nums = mGiftNums.getText().toString().trim();
			mIsSending = true;
			new Thread() {
				public void run() {
					Message message = new Message();
					message.what = SHOW_PROGRESS_DIALOG;
					message.obj = mContext.getResources().getString(
							R.string.product_comment_is_sending);
					mHandler.sendMessage(message);
					// The worker blocks here on the network call. The flag is cleared and the
					// dialog hidden before the result is shown, so a new send can start while the
					// Toast is still visible.
					int state = addGift(nums);
					mIsSending = false;
					mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
					showResult(state);
				}
			}.start();
		}
	}

	/**
	 * Picks the message on the worker thread, then posts the Toast and any view changes to the UI
	 * thread. State 0 returns at once, STATE_TIME_OUT uses mTimeOutMsg, and any unlisted state
	 * falls back to R.string.exception. For example, STATE_UNKNOWN with mErrorMsg set shows the
	 * failure text, then a comma, then the detail.
	 */
	private void showResult(final int state) {
		if (state == 0) {
			return;
		}
		int resId = R.string.exception;
		switch (state) {
		case STATE_SUCCESS:
			resId = R.string.active_gift_success;
			break;
		case STATE_UNKNOWN:
			resId = R.string.active_gift_fail;
			break;
		case STATE_TIME_OUT:
			resId = 0;
			break;
		}
		String str = "";
		if (resId == 0) {
			str = mTimeOutMsg;
		} else {
			str = getResources().getString(resId);
		}
		final String msg = str;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (STATE_UNKNOWN == state) {
					String errorMsg = msg;
					if (!mErrorMsg.equals("")) {
					    errorMsg = msg.substring(0, msg.length());
						errorMsg += "," + mErrorMsg;
					}
					Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
				}
				// Only a success clears the field and returns RESULT_OK, so the caller can tell
				// that a voucher was added.
				if (STATE_SUCCESS == state) {
					mGiftNums.setText("");
					setResult(RESULT_OK);
					finish();				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		hideProgressDialog();
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret;
		if (event.getAction() == KeyEvent.ACTION_UP
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
			ret = true;
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	/**
	 * Runs on the worker thread. An errorCode of 0 from activePresent means STATE_SUCCESS; any
	 * other code leaves STATE_UNKNOWN and stores the server's detail. A WeiboException with status
	 * ERROR_LOGIN posts SHOW_LOGIN and returns 0 so that no error Toast appears.
	 */
	public int addGift(String numbers) {
		int state = STATE_UNKNOWN;
		try {
			PriviLiaEntity.State mState = PriviLiaCommon.getPriviLiaInfo()
					.activePresent(numbers);
			if (mState.errorCode == 0) {
				state = STATE_SUCCESS;
			} else {
				if(mState.errorDetail != null){
					mErrorMsg = mState.errorDetail;
				}
			}
		} 
		catch (WeiboException e) {
			if (e.getStatusCode() == ERROR_LOGIN) {
				mHandler.sendEmptyMessage(SHOW_LOGIN);
				state = 0;
			} else {
				state = STATE_TIME_OUT;
				mTimeOutMsg = mContext.getResources().getString(e.getStatusCode());
			}
		}
		return state;
	}
}
