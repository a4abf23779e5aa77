/*
 * Shows the account balance fetched from the server and hands the user's choice to use it back to
 * the calling activity. onCreate posts message 11112, which shows a loading dialog and starts a
 * background thread that fetches the account. That thread reports back by posting codes to
 * mHandler, and the handler updates the screen on the main thread. A login failure opens
 * LoginActivity, and a successful login reposts 11112 to retry. The use and cancel buttons set a
 * RESULT_OK intent with a "usebalance" flag, plus the balance as "price" when it is used, then
 * finish.
 */
package com.privilia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.net.PriviLiaInfo;

import sinaweibo.WeiboException;

/**
 * 使用余额
 */
public class UseBalanceActivity extends BaseActivity implements
		View.OnClickListener {
	private Context mContext;
	// 设置返回按钮
	private LinearLayout mBackBtn;
	//使用余额
	private Button mUseBtn;
	//取消余额
	private Button mCancelBtn;
	private TextView mPriceText;
	// 弹出框
	private ProgressDialog mProgressDialog;
	// 账户余额信息
	private PriviLiaEntity.AccountMoney mAccountMoney;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.choose_balance);
		mContext = this;

		initComponent();
		// Posting defers the load to the main looper's queue, so it runs after onCreate has
		// returned.
		mHandler.sendEmptyMessage(11112);
	}

	private void initComponent() {
		mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		// 使用余额
		mUseBtn = (Button) findViewById(R.id.use_balance);
		mUseBtn.setOnClickListener(this);
		//取消余额
		mCancelBtn = (Button)findViewById(R.id.cancel_balance);
		mCancelBtn.setOnClickListener(this);
		mPriceText = (TextView) findViewById(R.id.current_balance);
	}

	@Override
	protected void onDestroy() {
		hideProgressDialog();
		System.gc();
		super.onDestroy();

	}

	/**
	 * Codes: 11112 starts a load, 11113 is success, 11118 is a server error with optional detail
	 * in obj, 11332 means login is needed, 11820 carries exception text in obj, and 11116 means no
	 * network.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 11112:
				showProgressDialog();
				getAccountMoney();
				break;
			case 11113:
				hideProgressDialog();
				// The account part can be null even when errorCode is 0; the label is then left
				// unchanged.
				if (mAccountMoney.account != null) {
					mPriceText.setText(mContext.getResources().getString(
							R.string.price_rmb)
							+ mAccountMoney.account.balance);
				}
				break;

			case 11118:
				hideProgressDialog();
				String error_Detail = (String) msg.obj;
				// A missing or empty detail falls back to the generic load error text.
				if (error_Detail == null || error_Detail.equals("")) {
					Toast.makeText(mContext, R.string.load_error,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG)
							.show();
				}
				break;
			case 11332:
				hideProgressDialog();
				Intent intent = new Intent(mContext, LoginActivity.class);
				// Request code 1 is matched in onActivityResult to reload after login.
				startActivityForResult(intent, 1);
				break;
			case 11820:
				hideProgressDialog();
				String timeout = (String) msg.obj;
				if (timeout == null || timeout.equals("")) {
					timeout = mContext.getResources().getString(R.string.timeout);
				}
				Toast.makeText(mContext, timeout, Toast.LENGTH_LONG).show();
				break;
			case 11116:
				hideProgressDialog();
				Toast.makeText(mContext, R.string.network_error,
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	/**
	 * 按键监听
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back finishes on key release and consumes the event; every other event, including the
		// back key press itself, goes to the default dispatch.
		if ((event.getAction() == android.view.KeyEvent.ACTION_UP)
				&& (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
			finish();

		} else {
			return super.dispatchKeyEvent(event);
		}
		return true;
	}

	/***
	 * 显示加载窗口
	 */
	private void showProgressDialog() {
		// Each call creates a new dialog and overwrites the field, so hideProgressDialog dismisses
		// only the latest one.
		mProgressDialog = new ProgressDialog(mContext);
		String str = getResources().getString(R.string.loading);
		mProgressDialog.setMessage(str);
		mProgressDialog.show();
	}

	/***
	 * 隐藏加载窗口
	 */
	private void hideProgressDialog() {
		// The null check lets hide run more than once, for example from onDestroy after a handler
		// case has already dismissed the dialog.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				// Only a successful login retries; a cancelled login leaves the balance label
				// unfilled.
				mHandler.sendEmptyMessage(11112);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*** 获取账户余额 */
	private void getAccountMoney() {
		// Without a network no thread starts, and 11116 is posted at once.
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			new Thread() {
				@Override
				public void run() {
					try {
						mAccountMoney = PriviLiaCommon.getPriviLiaInfo()
								.getAccount();
						if (mAccountMoney != null) {
							// errorCode 0 means success; any other value posts 11118 with the
							// server's detail text.
							if (mAccountMoney.state.errorCode == 0) {
								mHandler.sendEmptyMessage(11113);
							} else {
								Message msg = new Message();
								msg.what = 11118;
								msg.obj = mAccountMoney.state.errorDetail;
								mHandler.sendMessage(msg);
							}
						} else {
							// No obj is attached, so the handler shows the generic load error.
							mHandler.sendEmptyMessage(11118);
						}

					} catch (WeiboException e) {
						if (e.getStatusCode() == PriviLiaInfo.ERROR_LOGIN) {
							mHandler.sendEmptyMessage(11332);
						} else {
							Message msg = new Message();
							msg.what = 11820;
							// The exception's status code is used as a string resource id to build
							// the message.
							msg.obj = mContext.getResources().getString(
									e.getStatusCode());
							mHandler.sendMessage(msg);
						}
					}
				}
			}.start();
		} else {
			mHandler.sendEmptyMessage(11116);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			// 返回
			finish();
			break;
		case R.id.use_balance:
			// 使用余额
			if (mAccountMoney != null && mAccountMoney.account != null
					&& mAccountMoney.account.balance != 0
					) {
				Intent intent = new Intent();
				intent.putExtra("usebalance", true);
				intent.putExtra("price", mAccountMoney.account.balance);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				// 余额为0,返回
				Toast
						.makeText(
								mContext,
								mContext.getResources().getString(
										R.string.balance_prompt), 2000).show();
				// Even with no balance the result code is RESULT_OK, so the caller must read
				// "usebalance" rather than the result code.
				Intent intent = new Intent();
				intent.putExtra("usebalance", false);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
			case R.id.cancel_balance:
				// Cancel returns the same result as the zero-balance path, without the prompt.
				Intent intent = new Intent();
				intent.putExtra("usebalance", false);
				setResult(RESULT_OK, intent);
				finish();
				break;
		}
	}
}
