/*
 * Runs a login screen that prefills the saved username, and the password if remembering is on. It
 * validates input and checks the network on the main thread, then calls getLogin on a worker
 * thread. Every UI change from that thread goes through mHandler as a message, and its arg1
 * selects which alert text to show. Login success, or a successful registration, ends the activity
 * with RESULT_OK; cancel or back ends it with RESULT_CANCELED.
 */
package com.privilia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;

import sinaweibo.WeiboException;

public class LoginActivity extends Activity implements View.OnClickListener {

	/**
	 * These codes travel in Message.arg1 to select alert text, while the dialog codes below go in
	 * Message.what; e.g. MSG_TICE_OUT_EXCEPTION is 11307 and MSG_ACCOUNT_INVALID is 11304.
	 */
	private static final int MSG_NETWORK_ERROR = 11306;
	private static final int MSG_TICE_OUT_EXCEPTION = MSG_NETWORK_ERROR + 1;
	private static final int SHOW_PROGRESS_DIALOG = 11112;
	private static final int HIDE_PROGRESS_DIALOG = SHOW_PROGRESS_DIALOG + 1;
	/**
	 * Resolves to 11113 + 44 = 11157, so it stays distinct from the show/hide dialog codes in
	 * msg.what.
	 */
	private static final int MSG_SHOW_ALERTDIALOG = HIDE_PROGRESS_DIALOG + 44;
	private static final int MSG_ERR_ACCOUNT_EMPTY = 11303;
	private static final int MSG_ACCOUNT_INVALID = MSG_ERR_ACCOUNT_EMPTY + 1;

	private Context mContext;
	private ProgressDialog mProgressDialog;
	private Button mCancelBtn;
	private Button mRegisterBtn;
	private Button mLoginBtn;
	private EditText mUserNameText,mPwdText;
	private CheckBox mRemenberBox;
	private String mUserName,mPwd;
	private SharedPreferences mPreferences;
	private boolean mIsRemenber;
	public static final int REQUEST_REGISTER_SUCCESS = 1130;
	/**
	 * Created with the activity on the main thread, so messages posted from the login thread are
	 * handled there, where dialogs may be touched.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOW_PROGRESS_DIALOG:
				String dialogMsg = (String) msg.obj;
				showProgressDialog(dialogMsg);
				break;
			case HIDE_PROGRESS_DIALOG:
				hideProgressDialog();
				break;
			case MSG_SHOW_ALERTDIALOG:
				// Skips the alert once the activity is finishing, because a dialog needs a live
				// window to attach to.
				if (isFinishing()) break;
				String error_msg = (String) msg.obj;
				showAlertDialog(msg.arg1, error_msg);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		mContext = this;
		initComponent();
	}

	private void initComponent() {
		mPreferences = getSharedPreferences("remenbershared",MODE_PRIVATE);
		mUserNameText = (EditText)findViewById(R.id.username);
		mPwdText = (EditText)findViewById(R.id.pwd);
		mRemenberBox = (CheckBox)findViewById(R.id.remenberpwd);
		
		if (mPreferences != null) {
			// Defaults to true, so on first launch the remember box starts checked.
			mIsRemenber = mPreferences.getBoolean("isremenber", true);
			mUserName = mPreferences.getString("winxuanusername", "");
			mPwd = mPreferences.getString("winxuanpwd", "");
			if (mUserName != null && !mUserName.equals("")) {
				mUserNameText.setText(mUserName);
				mUserNameText.setSelection(mUserName.length());
			}
			
			mRemenberBox.setChecked(mIsRemenber);
			
			// The password is restored only when remembering was on at the last successful login;
			// the username is restored regardless.
			if (mIsRemenber) {
				
				if (mPwd != null && !mPwd.equals("")) {
					mPwdText.setText(mPwd);
					mPwdText.setSelection(mPwd.length());
				}
			}
		}
		
		mCancelBtn = (Button)findViewById(R.id.cancelbtn);
		mCancelBtn.setOnClickListener(this);
		mRegisterBtn = (Button)findViewById(R.id.registerbtn);
		mRegisterBtn.setOnClickListener(this);
		mLoginBtn = (Button)findViewById(R.id.loginbtn);
		mLoginBtn.setOnClickListener(this);
		
		SharedPreferences preferences = getSharedPreferences("winxuanaccount", MODE_PRIVATE);
		// Loads the stored tokens into the shared static fields before setAccessToken() runs, so
		// that call sees them.
		PriviLiaCommon.mPriviLiaAccessToken = preferences.getString("winxuantoken", "");
		PriviLiaCommon.mPriviLiaRefreshToken = preferences.getString("winxuanrefreshtoken", "");
		PriviLiaCommon.mPriviLiaExpired = preferences.getLong("winxuanexpired", 0);
		PriviLiaCommon.getPriviLiaInfo().setAccessToken();
	}
	
	private void checkLogin(){
		// Both fields are trimmed, so input of only spaces counts as empty and gives the
		// MSG_ERR_ACCOUNT_EMPTY alert.
		mUserName = mUserNameText.getText().toString().trim();
		mPwd = mPwdText.getText().toString().trim();

		if (!mUserName.equals("")
				&& !mPwd.equals("")) {
			// The network is checked before the progress dialog is posted, so a missing network
			// produces only an alert, with no progress dialog left on screen.
			if (!PriviLiaCommon.verifyNetwork(mContext)) {
				Message msg = new Message();
				msg.what = MSG_SHOW_ALERTDIALOG;
				msg.arg1 = MSG_NETWORK_ERROR;
				mHandler.sendMessage(msg);
				return;
			}
			
			// SHOW is queued before the worker thread starts, so any HIDE sent by that thread
			// lands behind it in the queue.
			Message signMessage = new Message();
			signMessage.obj = mContext.getResources().getString(R.string.verify_login);
			signMessage.what = SHOW_PROGRESS_DIALOG;
			mHandler.sendMessage(signMessage);
			getLogin(mUserName, mPwd);
		}else{
			Message msg = new Message();
			msg.what = MSG_SHOW_ALERTDIALOG;
			msg.arg1 = MSG_ERR_ACCOUNT_EMPTY;
			mHandler.sendMessage(msg);
		}
	}

	private void showAlertDialog(int flag, String errors) {
		// Only MSG_TICE_OUT_EXCEPTION uses the errors string; the other flags use fixed resources,
		// and unknown flags show nothing.
		switch (flag) {
		case MSG_NETWORK_ERROR:
			showDialog(mContext.getResources().getString(R.string.network_error));
			break;
		case MSG_ERR_ACCOUNT_EMPTY:
			showDialog(mContext.getResources().getString(R.string.signup_accounts_is_empty));
			break;
		case MSG_TICE_OUT_EXCEPTION:
			showDialog(errors);
			break;
		case MSG_ACCOUNT_INVALID:
			showDialog(mContext.getResources().getString(R.string.login_error));
			break;
		}
	}

	private void showDialog(String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setIcon(R.drawable.alert_dialog_icon);
		builder.setTitle(title);
		builder.setPositiveButton(mContext.getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).show();
	}

	private void showProgressDialog(String msg) {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(msg);
		// Not cancelable, so the user cannot dismiss it while the login thread is still running.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	private void hideProgressDialog() {
		// Clearing the field makes repeat calls do nothing, since both the login result and
		// onDestroy may call this.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = true;
		if (event.getAction() == KeyEvent.ACTION_UP) {
			// Back is acted on at ACTION_UP and the event is consumed (flag stays true); key-down
			// events still go to the superclass.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			} else {
				flag = super.dispatchKeyEvent(event);
			}
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	@Override
	protected void onDestroy() {
		// Dismisses any progress dialog left open so it does not outlive the activity's window.
		hideProgressDialog();
		System.gc();
		super.onDestroy();
	}

	private void getLogin(final String username,final String pwd) {
		new Thread() {
			public void run() {
				try {
					PriviLiaEntity.AccessToken token = PriviLiaCommon.getPriviLiaInfo().getLogin(mContext,username, pwd);
					// Two outcomes count as a rejected account: a null token, or a token whose
					// accessToken is null.
					if(token==null){
						// HIDE is queued before the alert, so the progress dialog closes before
						// the error appears.
						mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
						Message msg = new Message();
						msg.what = MSG_SHOW_ALERTDIALOG;
						msg.arg1 = MSG_ACCOUNT_INVALID;
						mHandler.sendMessage(msg);
					}else {
						if(token.accessToken!=null){
							SharedPreferences.Editor editor = mPreferences.edit();
							editor.putString("winxuanusername",username);
							editor.putBoolean("isremenber",mRemenberBox.isChecked());
							// The password is written only while the box is checked; the username
							// and flag are always stored.
							if(mRemenberBox.isChecked())
							editor.putString("winxuanpwd",pwd);
							editor.commit();        
							setResult(RESULT_OK);
							mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);//dismiss progressbar
							finish();
						}else{
							mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
							Message msg = new Message();
							msg.what = MSG_SHOW_ALERTDIALOG;
							msg.arg1 = MSG_ACCOUNT_INVALID;
							mHandler.sendMessage(msg);
						}
					}
				} catch (WeiboException e) {
					mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
					Message msg = new Message();
					msg.what = MSG_SHOW_ALERTDIALOG;
					msg.arg1 = MSG_TICE_OUT_EXCEPTION;
					String mesg = e.getMessage();
					// A null or empty exception message falls back to the timeout string, so the
					// alert always has a title.
					if(mesg == null || mesg.equals("")){
						mesg = mContext.getResources().getString(R.string.timeout);
					}
					msg.obj = mesg;
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			case R.id.cancelbtn:
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
			case R.id.registerbtn:
				intent = new Intent(LoginActivity.this,RegisterActivity.class);
				// The register screen's outcome comes back through onActivityResult under this
				// request code.
				startActivityForResult(intent, REQUEST_REGISTER_SUCCESS);
				break;
			case R.id.loginbtn:
				hideKeyboard(LoginActivity.this);
				checkLogin();
				break;
		}
	}

	public void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = activity.getCurrentFocus();
		// Without a focused view there is no window token to pass, so the keyboard is left as it
		// is.
		if (imm != null && focus != null) {
			imm.hideSoftInputFromWindow(focus
					.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_REGISTER_SUCCESS:
			 // A successful registration also ends the login screen with RESULT_OK; any other
			 // result leaves it open.
			 if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			 }
			break;
		}
	}
}
