/*
 * Collects a consultation form (email, order id, phone, title, content), validates it on the main
 * thread and submits it on a worker thread. send() runs the checks in a fixed order and shows a
 * toast for the first one that fails; when all pass it sets mIsSending and starts a thread that
 * calls addComplaint. That thread drives the progress dialog through mHandler, clears mIsSending
 * and passes the resulting state code to showResult, which posts the toast back to the main thread
 * and, on success, clears the form and finishes with RESULT_OK. A login error opens LoginActivity
 * instead, and a successful login runs send() again with the fields as they are.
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

import com.privilia.global.FeatureFunction;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.net.PriviLiaInfo;

import sinaweibo.WeiboException;

public class ConsultActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * State codes returned by addComplaint; it can also return 0, meaning login was requested, in
	 * which case showResult shows nothing. SHOW_LOGIN doubles as a handler message code.
	 */
	private final static int STATE_SUCCESS = 1001;
	private final static int STATE_UNKNOWN = 1003;
	private final static int STATE_TIME_OUT = 1005;
	private final static int SHOW_LOGIN = 1006;
	
	/**
	 * Both limits are compared with the trimmed text length in send.
	 */
	private final static int CONTENT_LIMIT = 1000;
	private final static int TITLE_LIMIT = 100;

	/**
	 * Written by addComplaint on an exception and read by showResult when the state is
	 * STATE_TIME_OUT.
	 */
	private String mTimeOutMsg;
	/**
	 * Holds the server's errorDetail when one is given; showResult appends it to the failure text
	 * only when it is not empty.
	 */
	private String mErrorMsg = "";
	/**
	 * Set on the main thread just before the worker starts, and cleared by the worker once
	 * addComplaint returns.
	 */
	private boolean mIsSending = false;

	private Context mContext;
	private ProgressDialog mProgressDialog;

	private LinearLayout mBackBtn;
	private Button mSendBtn;
	private EditText mEmailText;
	private EditText mOrderIdText;
	private EditText mPhoneText;
	private EditText mTitleText;
	private EditText mContentText;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.consult_page);
		mContext = this;

		initComponent();
	}

	private void initComponent() {

		mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);

		mSendBtn = (Button) findViewById(R.id.sendbtn);
		mSendBtn.setOnClickListener(this);

		mEmailText = (EditText) findViewById(R.id.email);
		mOrderIdText = (EditText) findViewById(R.id.order);
		mPhoneText = (EditText) findViewById(R.id.telnums);
		mTitleText = (EditText) findViewById(R.id.consulttitle);
		mContentText = (EditText) findViewById(R.id.content);

	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.sendbtn:
			// Hiding the keyboard first keeps validation toasts and the progress dialog from being
			// covered.
			hideKeyboard(this);
			send();
			break;
		default:
			break;
		}
	}

	/**
	 * hidden the keyboard.
	 * 
	 * @param activity
	 */
	public void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity
				.getApplicationContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		// With no focused view there is no window token to use, so nothing is hidden.
		if (imm != null && activity.getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(activity.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private void showProgressDialog(String message) {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
	}

	private void hideProgressDialog() {

		// The field is cleared only when the dialog was actually showing and got dismissed.
		if (null != mProgressDialog && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Handles the UI side of a send: 11112 shows a dialog with the text in obj, 11113 closes it,
	 * 11116 and 11820 show toasts and SHOW_LOGIN opens the login screen.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {

			case 11112:
				
				String msg1 = (String)msg.obj;				
				showProgressDialog(msg1);				
				break;
			
			case 11113:
				
				hideProgressDialog();
				break;
				
			case 11116:
				
				hideProgressDialog();
				Toast.makeText(mContext, R.string.network_error,
						Toast.LENGTH_LONG).show();
				
				break;
				
			case 11820:
				
				String strMsg = (String)msg.obj;
				
				// An empty or missing message falls back to the timeout text.
				if((null == strMsg) || (strMsg.equals(""))){
					strMsg = mContext.getResources().getString(R.string.timeout);
				}
				
				Toast.makeText(mContext, strMsg,
						Toast.LENGTH_LONG).show();
				
				break;
				
			case SHOW_LOGIN:
				Intent intent = new Intent(mContext, LoginActivity.class);
				// Request code 1 is matched in onActivityResult so the form is resent after login.
				startActivityForResult(intent, 1);
				
				break;
			}
		}
	};


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		
		switch(requestCode){
		
			case 1:
				if(resultCode == RESULT_OK){
					// The whole validation chain runs again on the current field values before
					// anything is sent.
					send();
				}
		}
			
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * send the complaint.
	 * 
	 */
	private void send() {

		// net work unavailable.
		if (!PriviLiaCommon.verifyNetwork(mContext)) {
			// Only the first failing check shows a toast; for example, a 101-character trimmed
			// title passes every earlier check and stops at the TITLE_LIMIT step.
			Toast.makeText(this, getString(R.string.network_error),
					Toast.LENGTH_SHORT).show();
		} else if (mIsSending) {
			// A send still in progress rejects further taps until the worker clears mIsSending.
			Toast.makeText(
					this,
					getResources().getString(
							R.string.product_comment_is_sending),
					Toast.LENGTH_SHORT).show();
		} else if (mEmailText.getText().toString().trim() == null
				|| mEmailText.getText().toString().trim().equals("")) {
			// the field can not be empty;
			Toast.makeText(this,
					getResources().getString(R.string.send_complaint_email),
					Toast.LENGTH_SHORT).show();
		} else if (mPhoneText.getText().toString().trim() == null
				|| mPhoneText.getText().toString().trim().equals("")) {
			// the field can not be empty;
			Toast.makeText(this,
					getResources().getString(R.string.send_complaint_phone),
					Toast.LENGTH_SHORT).show();
		} else if (mTitleText.getText().toString().trim() == null
				|| mTitleText.getText().toString().trim().equals("")) {
			// the field can not be empty;
			Toast.makeText(this,
					getResources().getString(R.string.send_complaint_title),
					Toast.LENGTH_SHORT).show();
		}else if (mContentText.getText().toString().trim() == null
				| mContentText.getText().toString().trim().equals("")) {
			// the field can not be empty;
			Toast.makeText(this,
					getResources().getString(R.string.send_complaint_content),
					Toast.LENGTH_SHORT).show();
		} else if (!FeatureFunction.isEmail(mEmailText.getText().toString()
				.trim())) {
			// the email should be the real email address.
			Toast.makeText(this,
					getResources().getString(R.string.send_complaint_email_error),
					Toast.LENGTH_SHORT).show();
		} else if (!FeatureFunction.isMobileNum(mPhoneText.getText().toString())
				&& !FeatureFunction.isPhoneNum(mPhoneText
						.getText().toString())) {
			// mobile number error
			Toast.makeText(
					this,
					getResources().getString(
							R.string.send_complaint_contact_error),
					Toast.LENGTH_SHORT).show();
		}else if (mTitleText.getText().toString().trim().length() > TITLE_LIMIT) {
			// the title size should be at most 100.
			Toast.makeText(this,
					getResources().getString(R.string.send_complaint_title_limit),
					Toast.LENGTH_SHORT).show();
			
		}else if (mContentText.getText().toString().trim().length() > CONTENT_LIMIT) {
			
			// the content size should be at most 1000. 
			Toast.makeText(
					this,
					getResources().getString(
							R.string.send_complaint_content_limit),
							Toast.LENGTH_SHORT).show();
			
		}else {
			// Values are read and trimmed on the main thread before the worker starts; the order
			// id has no check and may be empty.
			final String email = mEmailText.getText().toString().trim();
			final String orderId = mOrderIdText.getText().toString().trim();
			final String tel = mPhoneText.getText().toString().trim();
			final String title = mTitleText.getText().toString().trim();		
			final String content = mContentText.getText().toString().trim();
									
			Thread thread = new Thread() {
				
				public void run() {

					// 开始发表
					Message message = new Message();
					// The dialog text travels in obj and is shown by the 11112 case.
					message.what = 11112;
					message.obj = mContext.getResources().getString(R.string.send_complaint_loading);
					mHandler.sendMessage(message);
					
					// Blocking network call; returns one of the state constants, or 0 when login
					// is needed.
					int result = addComplaint(email, orderId, tel, title, content);					
					
					// Cleared before the result is shown, so a new send can start while the toast
					// is still up.
					mIsSending = false;
					
					// 结束发表
					mHandler.sendEmptyMessage(11113);
					
					// Called on the worker thread; showResult moves its UI work onto the handler.
					showResult(result);
				}
			};

			// 在界面线程上置标志，连点两次只发一次
			mIsSending = true;
			thread.start();

		}

	}
	

	/**
	 * show the result of sending the consult.
	 * 
	 * @param state
	 */
	private void showResult(int state) {

		// State 0 means the login screen was already requested, so no toast is shown.
		if (state != 0) {
			
			// Fallback text for any state not listed below.
			int resId = R.string.exception;
			
			switch (state) {
			case STATE_SUCCESS:
				resId = R.string.send_complaint_success;
				break;
			case STATE_UNKNOWN:
				resId = R.string.send_complaint_fail;
				break;
			case STATE_TIME_OUT:
				// 0 marks that the exception-derived mTimeOutMsg is used instead of a resource
				// string.
				resId = 0;
				break;
			}
			
			String msg;
			if(resId == 0){
				msg = mTimeOutMsg;
			}else{
				msg = this.getResources().getString(resId);
			}
			
			final String fmsg = msg;
			final int fstate = state;
			
			// showResult runs on the worker thread, so toasts and view changes are posted to the
			// handler.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (STATE_UNKNOWN == fstate) {
						String msgError = fmsg;
						// With a failure text "A" and mErrorMsg "B", the toast reads "A,B".
						if (!mErrorMsg.equals("")) {
							msgError = new StringBuilder(msgError.substring(0,
									msgError.length())).append(",")
									.append(mErrorMsg).toString();

						}
						Toast.makeText(mContext, msgError, Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(mContext, fmsg, Toast.LENGTH_SHORT)
								.show();
					}

					// On success the form is cleared and the activity finishes with RESULT_OK for
					// the caller.
					if (STATE_SUCCESS == fstate) {

						mEmailText.setText("");
						mOrderIdText.setText("");
						mPhoneText.setText("");
						mTitleText.setText("");
						mContentText.setText("");

						setResult(RESULT_OK);
						finish();
					}

				}
			});
		}
	}

	protected void onDestroy() {
		// Closes a dialog that is still showing so it does not outlive the destroyed window.
		hideProgressDialog();
		System.gc();
		super.onDestroy();
	}

	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean handled = true;

		// Back is consumed on both down and up; only the up event finishes the activity.
		if (event.getAction() == KeyEvent.ACTION_UP
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			handled = super.dispatchKeyEvent(event);
		}

		return handled;
	}

	public int addComplaint(String email, String orderId, String tel,
			String title, String content) {
		// Stays STATE_UNKNOWN when the server answers with a non-zero errorCode.
		int state = STATE_UNKNOWN;
		try {
			// Runs on the worker thread started in send, never on the main thread.
			PriviLiaEntity.State mState = PriviLiaCommon.getPriviLiaInfo().addComplaint(email,
					orderId, tel, title, content);
			if (mState.errorCode == 0) {
				state = STATE_SUCCESS;
			} else {

				if (mState.errorDetail != null) {
					mErrorMsg = mState.errorDetail;
				}
			}
		} catch (WeiboException ex) {
			
			if (ex.getStatusCode() == PriviLiaInfo.ERROR_LOGIN) {
				// the session error, show the login activity.
				mHandler.sendEmptyMessage(SHOW_LOGIN);
				// 0 tells showResult to stay silent because the login screen handles this case.
				state = 0;
			} else {
				state = STATE_TIME_OUT;
				// The exception's status code is used directly as a string resource id for the
				// message.
				mTimeOutMsg = mContext.getResources().getString(ex.getStatusCode());
			}
		}
		return state;
	}
}
