/*
 * Collects a title, a body and a star score for the product whose id arrives in the "productid"
 * extra, and posts them as a comment. onClick routes the back, send and star buttons, and send()
 * checks the input on the UI thread. It then starts a worker thread that calls sendComment and
 * then showResult. The worker touches the screen only through mHandler, by sending numbered
 * messages or posting a Runnable. mIsSending, mErrorMsg and mTimeOutMsg are written on the worker
 * and read later on the UI thread.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.net.PriviLiaInfo;

import sinaweibo.WeiboException;

public class SendCommentActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Compared with the trimmed title in send(), so a 26-character title is refused with a toast.
	 */
	private static final int TITLE_LIMIT = 25;				// 标题字数限制
	/**
	 * Compared with the trimmed body in send(); 500 characters pass and 501 are refused.
	 */
	private static final int CONTENT_LIMIT = 500;			// 内容字数限制
	
	/**
	 * Return codes of sendComment, turned into toasts by showResult; a return of 0 instead means
	 * the login page was opened.
	 */
	private static final int STATE_SUCCESS = 1001;			// 发表成功
	private static final int STATE_UNKNOWN = 1003;			// 未知错误
	private static final int STATE_TIME_OUT = 1005;			// http 错误
	
	private LinearLayout mBackBtn;							// 返回键
	private Button mSendBtn;								// 发送按钮
	private EditText mTitleText;							// 标题
	private EditText mContentText;							// 内容
	
	private Button mOneStarBtn;								// 1 星
	private Button mTwoStarBtn;								// 2 星
	private Button mThreeStarBtn;							// 3 星
	private Button mFourStarBtn;							// 4 星
	private Button mFiveStarBtn;							// 5 星
	
	/**
	 * Sent as is when no star is tapped; each star button overwrites it with a value from 1 to 5.
	 */
	private int mScore = 5;									// 评价分数
	
	private boolean mIsSending = false;						// 是否正在发送评论
	private ProgressDialog mProgressDialog;					// 提示
	private long mProductId;								// 商品id
	private Context mContext;								// 上下文
	
	/**
	 * Holds the string that sendComment looked up from the exception status code; showResult shows
	 * it for STATE_TIME_OUT.
	 */
	private String mTimeOutMsg;						// http 错误信息
	/**
	 * Filled from the server's errorDetail and appended to the failure toast; nothing shown here
	 * resets it, so a later failure without detail repeats the earlier text.
	 */
	private String mErrorMsg = "";							// 未知错误信息
	
	/**
	 * handler
	 */
	private Handler mHandler = new Handler()
	{
		// The handler is built while the activity is constructed, so this runs on the UI thread;
		// the worker in send() uses these codes to reach dialogs and views it cannot touch itself.
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 11112:
				{
					String str = (String)msg.obj;
					showProgressDialog(str);
					break;
				}
				case 11113:
				{
					hideProgressDialog();
					break;
				}
				case 11116:
				{
					hideProgressDialog();
					Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
					break;
				}
				// A null or empty text falls back to the generic timeout string.
				case 11820:
				{
					String strMsg = (String)msg.obj;
					if (null == strMsg || strMsg.equals("")) strMsg = mContext.getResources().getString(R.string.timeout);
					Toast.makeText(mContext, strMsg, Toast.LENGTH_LONG).show();
					break;
				}
				case 11332:
				{
					// Request code 1 is matched in onActivityResult, which calls send() again
					// after a successful login.
					startActivityForResult(new Intent(mContext, LoginActivity.class), 1);
					break;
				}
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setView(R.layout.send_comment);
		mContext = this;
		
		initComponent();
	}
	
	/**
	 * 初始化
	 */
	private void initComponent()
	{
		mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		
		mSendBtn = (Button) findViewById(R.id.sendbtn);
		mSendBtn.setOnClickListener(this);
		
		mOneStarBtn = (Button) findViewById(R.id.onestar);
		mOneStarBtn.setOnClickListener(this);
		
		mTwoStarBtn = (Button) findViewById(R.id.twostar);
		mTwoStarBtn.setOnClickListener(this);
		
		mThreeStarBtn = (Button) findViewById(R.id.threestar);
		mThreeStarBtn.setOnClickListener(this);
		
		mFourStarBtn = (Button) findViewById(R.id.fourstar);
		mFourStarBtn.setOnClickListener(this);
		
		mFiveStarBtn = (Button) findViewById(R.id.fivestar);
		mFiveStarBtn.setOnClickListener(this);
		
		mTitleText = (EditText) findViewById(R.id.title);
		mContentText = (EditText) findViewById(R.id.content);
		
		// Defaults to 0 when the extra is missing, and that 0 is still passed to the server call.
		mProductId = getIntent().getLongExtra("productid", 0);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back_btn:
			{
				finish();
				break;
			}
			case R.id.sendbtn:
			{
				send();
				break;
			}
			case R.id.onestar:
			{
				// Each star case sets the score, gives every star up to it the chosen drawable and
				// gives the rest the unchosen one; tapping three lights stars one to three and
				// clears four and five.
				mScore = 1;
				mOneStarBtn.setBackgroundResource(R.drawable.send_comment_good_icon);
				mTwoStarBtn.setBackgroundResource(R.drawable.send_comment_unchoose_icon);
				mThreeStarBtn.setBackgroundResource(R.drawable.send_comment_unchoose_icon);
				mFourStarBtn.setBackgroundResource(R.drawable.send_comment_unchoose_icon);
				mFiveStarBtn.setBackgroundResource(R.drawable.send_comment_unchoose_icon);
				break;
			}
			case R.id.twostar:
			{
				mScore = 2;
				mOneStarBtn.setBackgroundResource(R.drawable.send_comment_good_icon);
				mTwoStarBtn.setBackgroundResource(R.drawable.send_comment_good_icon);
				mThreeStarBtn.setBackgroundResource(R.drawable.send_comment_unchoose_icon);
				mFourStarBtn.setBackgroundResource(R.drawable.send_comment_unchoose_icon);
				mFiveStarBtn.setBackgroundResource(R.drawable.send_comment_unchoose_icon);
				break;
			}
			case R.id.threestar:
			{
				mScore = 3;
				mOneStarBtn.setBackgroundResource(R.drawable.send_comment_good_icon);
				mTwoStarBtn.setBackgroundResource(R.drawable.send_comment_good_icon);
				mThreeStarBtn.setBackgroundResource(R.drawable.send_comment_good_icon);
				mFourStarBtn.setBackgroundResource(R.drawable.send_comment_unchoose_icon);
				mFiveStarBtn.setBackgroundResource(R.drawable.send_comment_unchoose_icon);
				break;
			}
			case R.id.fourstar:
			{
				mScore = 4;
				mOneStarBtn.setBackgroundResource(R.drawable.send_comment_good_icon);
				mTwoStarBtn.setBackgroundResource(R.drawable.send_comment_good_icon);
				mThreeStarBtn.setBackgroundResource(R.drawable.send_comment_good_icon);
				mFourStarBtn.setBackgroundResource(R.drawable.send_comment_good_icon);
				mFiveStarBtn.setBackgroundResource(R.drawable.send_comment_unchoose_icon);
				break;
			}
			case R.id.fivestar:
			{
				mScore = 5;
				mOneStarBtn.setBackgroundResource(R.drawable.send_comment_good_icon);
				mTwoStarBtn.setBackgroundResource(R.drawable.send_comment_good_icon);
				mThreeStarBtn.setBackgroundResource(R.drawable.send_comment_good_icon);
				mFourStarBtn.setBackgroundResource(R.drawable.send_comment_good_icon);
				mFiveStarBtn.setBackgroundResource(R.drawable.send_comment_good_icon);
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * 显示提示
	 * @param msg
	 */
	private void showProgressDialog(String msg)
	{
		// Each call builds a new dialog and drops the old reference, so hideProgressDialog can
		// dismiss only the last one shown.
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
	}
	
	/**
	 * 关闭提示
	 */
	private void hideProgressDialog()
	{
		// Does nothing when no dialog exists or it is no longer showing, so onDestroy can call it
		// at any time.
		if (null != mProgressDialog && mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	/**
	 * 发表评论
	 */
	private void send()
	{
		// Checks run in order, and the first one that fails shows its toast and stops: network, a
		// request already running, an empty title or body after trimming, then the two length
		// limits.
		if (!PriviLiaCommon.verifyNetwork(mContext))
		{
			Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		}
		else if (mIsSending)
		{
			Toast.makeText(this, getResources().getString(R.string.product_comment_is_sending), Toast.LENGTH_SHORT).show();
		}
		else if (mTitleText.getText().toString().trim().equals("") ||
				mContentText.getText().toString().trim().equals(""))
		{
			Toast.makeText(this, getResources().getString(R.string.comment_error_content_null), Toast.LENGTH_SHORT).show();
		}
		else
		{
			final String title = mTitleText.getText().toString().trim();
			if (title.length() > SendCommentActivity.TITLE_LIMIT)
			{
				Toast.makeText(this, getResources().getString(R.string.title_content_too_long), Toast.LENGTH_SHORT).show();
			}
			else
			{
				final String content = mContentText.getText().toString().trim();
				if (content.length() > SendCommentActivity.CONTENT_LIMIT)
				{
					Toast.makeText(this, getResources().getString(R.string.comment_content_too_long), Toast.LENGTH_SHORT).show();
				}
				else
				{
					// The flag is raised on the UI thread before the thread starts and lowered
					// after the request returns, whatever the result, so send() refuses a second
					// tap while a request is in flight.
					mIsSending = true;
					new Thread()
					{
						public void run()
						{
							// Posted rather than shown directly, because this code runs off the UI
							// thread.
							Message message = new Message();
							message.what = 11112;
							message.obj = mContext.getResources().getString(R.string.product_comment_is_sending);
							mHandler.sendMessage(message);
							// Blocks this worker until the server call returns or throws.
							int state = sendComment(mProductId, title, content, mScore);
							mIsSending = false;
							// Both the hide message and showResult's Runnable go through the same
							// handler, so the dialog is gone before the result toast appears.
							mHandler.sendEmptyMessage(11113);
							showResult(state);
						}
					}.start();
				}
			}
		}
	} 
	
	/**
	 * 提示操作结果
	 * @param state
	 */
	private void showResult(final int state)
	{
		// 0 means sendComment has already queued the login page, so no toast is shown.
		if (state == 0) return;	// 已打开登录页
		// Any state not matched below keeps this generic text.
		int resID = R.string.exception;
		switch (state)
		{
			case STATE_SUCCESS:
			{
				resID = R.string.content_comment_successfully;
				break;
			}
			case STATE_UNKNOWN: 
			{
				resID = R.string.content_comment_fail;
				break;
			}
			case STATE_TIME_OUT:
			{
				resID = 0;
				break;
			}
			default:
				break;
		}
		// Worked out on the worker thread; resID 0 picks the text sendComment stored from the
		// exception.
		final String msg = (resID == 0) ? mTimeOutMsg : getResources().getString(resID);
		mHandler.post(new Runnable()
		{
			public void run()
			{
				if (STATE_UNKNOWN == state)
				{
					String errorMsg = msg;
					if (!mErrorMsg.equals(""))
					{
						// Joins the failure text and the server detail with a comma, giving the
						// fail string, then ",", then errorDetail.
						errorMsg = errorMsg.substring(0, errorMsg.length()) + "," + mErrorMsg;
					}
					Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
				}
				if (STATE_SUCCESS == state)
				{
					mTitleText.setText("");
					mContentText.setText("");
					// Sets a static flag on MyCommentActivity and reports RESULT_OK to the caller
					// before the screen closes.
					MyCommentActivity.mIsRefresh = true;
					setResult(RESULT_OK);
					finish();	// 发表成功之后关闭该界面
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Retries with the title, body and score still held in the fields and mScore.
		if (requestCode == 1 && resultCode == RESULT_OK) send();
	}
	
	@Override
	protected void onDestroy()
	{
		// Dismisses a dialog left open if the activity closes while a request is running.
		hideProgressDialog();
		System.gc();
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean ret = true;
		// Back key release finishes the activity and reports the event as handled; every other
		// event goes to the default dispatch.
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{ // back key
			finish();
		}
		else
		{
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}
	
	/**
	 * 发表评论
	 * @param productId
	 * @param title
	 * @param content
	 * @param rank
	 * @return
	 */
	public int sendComment(long productId, String title, String content, int rank)
	{
		// Any nonzero errorCode, with or without errorDetail, ends as STATE_UNKNOWN.
		int result = STATE_UNKNOWN;
		try
		{
			PriviLiaEntity.State state = PriviLiaCommon.getPriviLiaInfo().sendComment(productId, title, content, rank);
			if (state.errorCode == 0)
			{
				result = STATE_SUCCESS;
			}
			else
			{
				if (null != state.errorDetail)
				{
					mErrorMsg = state.errorDetail;
					result = STATE_UNKNOWN;
				}
				else result = STATE_UNKNOWN;
				
			}
		}
		catch (WeiboException e)
		{
			// 5502 opens the login page, and onActivityResult sends again once login succeeds.
			// Any other status code is a string resource id.
			if (e.getStatusCode() == PriviLiaInfo.ERROR_LOGIN)
			{
				mHandler.sendEmptyMessage(11332);
				result = 0;
			}
			else
			{
				// The text is stored rather than shown here because this runs on the worker
				// thread; showResult reads it later.
				mTimeOutMsg = mContext.getResources().getString(e.getStatusCode());
				result = STATE_TIME_OUT;
			}
		}
		return result;
	}
	
}
