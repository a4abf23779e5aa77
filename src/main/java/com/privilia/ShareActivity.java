/*
 * Lets the user edit a text, prefilled from the intent's "content" extra, and optionally attach an
 * image from the "imageurl" extra, then post both to Sina or Tencent Weibo. A background thread
 * loads the image, reading a cache file on external storage named by the URL's MD5 or else
 * downloading and caching it. It then sends message 11113 so mHandler can decode and show the
 * bitmap, or close the activity on failure. The send button opens a platform chooser. Each
 * platform checks a token saved in SharedPreferences or asks for authorization first, then a
 * worker thread posts text or image. showResult turns the worker's state code into a toast on the
 * UI thread. mFile, mIsSending and mErrorString are shared between the loader, the senders and the
 * UI thread.
 */
package com.privilia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.exception.SPException;
import com.privilia.global.FeatureFunction;
import com.privilia.global.MD5;
import com.privilia.global.PriviLiaCommon;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;

import sinaweibo.DialogError;
import sinaweibo.WeiboDialogListener;
import sinaweibo.WeiboException;

import tencentweibo.TencentWeibo;
import tencentweibo.oauthv2.OAuthV2;

public class ShareActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * The counter shows 140 minus the text length, and both senders refuse trimmed text longer
	 * than this.
	 */
	public static final int WORD_LIMIT = 140; // 允许分享的字数
	private static final int STATE_IMAGE_TOO_LARGE = 1000; // 图片过大
	private static final int STATE_SUCCESS = 1001; // 分享成功
	private static final int STATE_CONTENT_NULL = 1002; // 内容为空
	private static final int STATE_UNKNOWN = 1003; // 其他错误
	private static final int STATE_IMAGE_NULL = 1004; // 图片为空
	/**
	 * Compared with `>=`, so an image of exactly 1048576 bytes is already refused as too large,
	 * while 1048575 bytes is uploaded.
	 */
	private static final long Mb = 1024 * 1024; // 允许分享的图片大小上限
	/**
	 * These message codes are handled by mHandler; for the show code, msg.obj must carry the
	 * dialog text as a String.
	 */
	private static final int MSG_SHOW_PROGRESSDIALOG = 100;
	private static final int MSG_HIDE_PROGRESSDIALOG = 101;
	private Context mContext;
	private String mContent;
	private String mImageUrl;
	private LinearLayout mBackBtn;
	private Button mShareBtn;
	private ImageView mShareImageView;
	private Bitmap mBitmap;
	private byte[] mImageData;
	private TextView mWordLimit;
	private EditText mShareContent;
	/**
	 * Set by the loader thread to the cache path whenever external storage is usable; a non-null
	 * value makes the senders upload an image, and deleteImage clears it.
	 */
	private File mFile;
	private ProgressDialog mProgressDialog;
	/**
	 * Holds the last error text reported by a platform call; showResult appends it only to the
	 * generic failure toast. Being static, it outlives this activity.
	 */
	private static String mErrorString = null;
	private AlertDialog mShareDialog;
	/**
	 * Set to true on the UI thread before a worker starts and back to false by that worker after
	 * showResult, so a second tap meanwhile only shows a toast.
	 */
	private boolean mIsSending = false;

	/**
	 * Created on the UI thread, so worker threads route every dialog, toast and view change
	 * through this handler.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			// Sent by the loader thread when it ends, whether or not bytes arrived; null data or
			// bytes that do not decode both close the activity with a load-failure toast.
			case 11113: // 图片加载结束
				if (mImageData != null)
				{
					mBitmap = BitmapFactory.decodeByteArray(mImageData, 0, mImageData.length);
					if (mBitmap != null)
					{
						mShareImageView.setImageBitmap(mBitmap);
						hideProgressDialog();
					}
					else
					{
						hideProgressDialog();
						finish();
						Toast.makeText(ShareActivity.this, getString(R.string.error_load_image_fail), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					hideProgressDialog();
					finish();
					Toast.makeText(ShareActivity.this, getString(R.string.error_load_image_fail), Toast.LENGTH_LONG).show();
				}
				break;
			case MSG_SHOW_PROGRESSDIALOG:
				String msgStr = (String) msg.obj;
				showProgressDialog(msgStr);
				break;
			case MSG_HIDE_PROGRESSDIALOG:
				hideProgressDialog();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setView(R.layout.share_page);
		mContext = this;

		initComponent();

		mContent = getIntent().getStringExtra("content");
		mShareContent.setText(mContent);

		mImageUrl = getIntent().getStringExtra("imageurl");
		// The progress dialog is queued through the handler; the loader's 11113 message later
		// hides it on every path.
		if (mImageUrl != null)
		{
			Message message = new Message();
			message.what = MSG_SHOW_PROGRESSDIALOG;
			message.obj = mContext.getResources().getString(R.string.downloadpicture);
			mHandler.sendMessage(message);

			loadImage();
		}
	}

	private void initComponent()
	{
		mShareImageView = (ImageView) findViewById(R.id.shareimage);

		mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);

		mShareBtn = (Button) findViewById(R.id.sendbtn);
		mShareBtn.setOnClickListener(this);

		mWordLimit = (TextView) findViewById(R.id.countlimit);
		mWordLimit.setText(String.valueOf(WORD_LIMIT));

		mShareContent = (EditText) findViewById(R.id.share_content);
		mShareContent.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				mShareContent.invalidate();
				mShareContent.requestLayout();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// The counter uses the untrimmed length while the senders trim, so "  ab  " shows
				// 134 remaining but is checked as 2 characters.
				int length = s.length();
				updateWordCount(length);
			}
		});
	}

	// 更新字数限制
	private void updateWordCount(int length)
	{
		if (mWordLimit != null)
		{
			// For example, 150 characters give -10, shown in red; 140 gives 0 in the normal
			// colour.
			int remaining = WORD_LIMIT - length;
			mWordLimit.setText(String.valueOf(remaining));
			if (remaining < 0)
			{
				mWordLimit.setTextColor(Color.RED);
			}
			else
			{
				mWordLimit.setTextColor(mContext.getResources().getColor(R.color.text_color));
			}
		}
	}

	// 分享平台选择
	private void shareDialog()
	{
		// Builds the platform chooser; each button dismisses and nulls mShareDialog before acting,
		// so the next tap of send creates a fresh dialog.
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View serviceView = inflater.inflate(R.layout.sharedialog, null);

		Button sinaShare = (Button) serviceView.findViewById(R.id.sinashare);
		sinaShare.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mShareDialog != null)
				{
					mShareDialog.dismiss();
					mShareDialog = null;
				}

				// 分享到新浪微博
				share2SinaWeibo();
			}
		});

		Button txShare = (Button) serviceView.findViewById(R.id.txshare);
		txShare.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mShareDialog != null)
				{
					mShareDialog.dismiss();
					mShareDialog = null;
				}
				// 分享到腾讯微博
				share2TencentWeibo();
			}
		});

		Button cancelBtn = (Button) serviceView.findViewById(R.id.cancle);
		cancelBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mShareDialog != null)
				{
					mShareDialog.dismiss();
					mShareDialog = null;
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		mShareDialog = builder.create();
		mShareDialog.setCanceledOnTouchOutside(false);
		mShareDialog.show();
		// Set after show() because AlertDialog installs its own content when first shown, which
		// would replace a view set earlier.
		mShareDialog.setContentView(serviceView);
		// The layout params then fix the chooser's width at 200dp.
		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FeatureFunction.dip2px(mContext, 200f), FrameLayout.LayoutParams.WRAP_CONTENT);
		serviceView.setLayoutParams(layout);
	}

	// 分享到新浪微博
	private void share2SinaWeibo()
	{
		// Without a valid saved token, authorization runs if the network is up and
		// AuthDialogListener.onComplete then calls send; with no network, the alert's OK button
		// closes the activity.
		if (!verifyLogin())
		{
			if (PriviLiaCommon.getNetWorkState())
			{
				PriviLiaCommon.GetWeiboInstance().authorize(ShareActivity.this, new AuthDialogListener());
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
				builder.setIcon(R.drawable.alert_dialog_icon).setTitle(getResources().getString(R.string.network_error)).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						ShareActivity.this.finish();
					}
				});
				builder.show().setOwnerActivity(ShareActivity.this);
			}
		}
		else
		{
			send();// 发送
		}
	}

	// 分享到腾讯微博
	private void share2TencentWeibo()
	{
		if (!verifyTencentLogin())
		{
			if (PriviLiaCommon.getNetWorkState())
			{
				// Request code 2 is matched in onActivityResult, which finishes authorization and
				// then calls sendTencent.
				Intent intent = new Intent(ShareActivity.this, TencentAuthorizeActivity.class);
				intent.putExtra("oauth", PriviLiaCommon.GetTencentWeiboInstance().getOAtuth());
				startActivityForResult(intent, 2); // 跳转到授权页面
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
				builder.setIcon(R.drawable.alert_dialog_icon).setTitle(getResources().getString(R.string.network_error)).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						ShareActivity.this.finish();
					}
				});
				builder.show().setOwnerActivity(ShareActivity.this);
			}
		}
		else
		{
			sendTencent();// 发送
		}
	}

	// 发送到新浪微博
	public void send()
	{
		// Checks run in order: network, send already running, empty text, too long; a background
		// thread starts only when all of them pass.
		if (!PriviLiaCommon.getNetWorkState())
		{
			Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		}
		else if (mIsSending)
		{
			Toast.makeText(this, getResources().getString(R.string.product_comment_is_sending), Toast.LENGTH_SHORT).show();
		}
		else
		{
			String content = null;

			if (mShareContent != null)
			{
				content = mShareContent.getText().toString().trim();
			}
			if (content == null || content.length() == 0)
			{
				Toast.makeText(this, getResources().getString(R.string.error_content_null), Toast.LENGTH_SHORT).show();
			}
			else if (content.length() > WORD_LIMIT)
			{
				Toast.makeText(this, getResources().getString(R.string.error_content_too_long), Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Copied into a final local so the worker thread posts the text as it was when
				// send was pressed.
				final String text = content;
				mIsSending = true;
				new Thread()
				{
					public void run()
					{
						Message message = new Message();
						message.what = MSG_SHOW_PROGRESSDIALOG;
						message.obj = mContext.getResources().getString(R.string.product_comment_is_sending);
						mHandler.sendMessage(message);

						int state = STATE_UNKNOWN;
						// The choice between text and image follows mFile as it stands when the
						// thread runs, so an image still loading may be left out.
						if (mFile == null)
						{
							state = shareSinaWithText(mContext, text);
						}
						else
						{
							if (mFile.length() >= Mb)
							{
								state = STATE_IMAGE_TOO_LARGE;
							}
							else
							{
								state = shareSinaWithImage(mContext, mFile, text);
							}
						}
						// showResult posts its toast before the hide message below is queued, so
						// on the same handler the toast runnable runs first.
						showResult(state);
						mIsSending = false;
						mHandler.sendEmptyMessage(MSG_HIDE_PROGRESSDIALOG);
					};
				}.start();
			}
		}
	}

	// 发送到腾讯微博
	private void sendTencent()
	{
		// Follows the same steps as send, but with no emptiness check of its own; the send
		// button's handler already refuses empty trimmed text before the chooser opens.
		if (!PriviLiaCommon.getNetWorkState())
		{
			Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		}
		else if (mIsSending)
		{
			Toast.makeText(this, getResources().getString(R.string.product_comment_is_sending), Toast.LENGTH_SHORT).show();
		}
		else
		{
			String content = null;

			if (mShareContent != null)
			{
				content = mShareContent.getText().toString().trim();
			}
			if (content.length() > WORD_LIMIT)
			{
				Toast.makeText(this, getResources().getString(R.string.error_content_too_long), Toast.LENGTH_SHORT).show();
			}
			else
			{
				final String text = content;
				mIsSending = true;
				new Thread()
				{
					public void run()
					{
						Message message = new Message();
						message.what = MSG_SHOW_PROGRESSDIALOG;
						message.obj = mContext.getResources().getString(R.string.product_comment_is_sending);
						mHandler.sendMessage(message);

						int state = STATE_UNKNOWN;
						if (mFile == null)
						{
							state = shareTencentWithText(mContext, text);
						}
						else
						{
							if (mFile.length() >= Mb)
							{
								state = STATE_IMAGE_TOO_LARGE;
							}
							else
							{
								// The Tencent upload takes a path string rather than a File.
								state = shareTencentWithImage(mContext, mFile.getAbsolutePath(), text);
							}
						}
						showResult(state);
						mIsSending = false;
						mHandler.sendEmptyMessage(MSG_HIDE_PROGRESSDIALOG);
					};
				}.start();
			}
		}
	}

	/**
	 * Maps a state code to a message; all five state codes have a string, and any other value
	 * falls back to R.string.exception. The toast is posted to mHandler because callers run on
	 * worker threads.
	 */
	private void showResult(int state)
	{
		int stringId = R.string.exception;

		switch (state)
		{
		case STATE_IMAGE_TOO_LARGE:
			stringId = R.string.error_image_oversize;
			break;
		case STATE_SUCCESS:
			stringId = R.string.content_share_successfully;
			break;
		case STATE_CONTENT_NULL:
			stringId = R.string.error_content_null;
			break;
		case STATE_UNKNOWN:
			stringId = R.string.content_share_fail;
			break;
		case STATE_IMAGE_NULL:
			stringId = R.string.error_image_null;
			break;
		}
		final String msg = getResources().getString(stringId);
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// For example, a Sina WeiboException message is shown after the share-failed text,
				// separated by a space.
				if (STATE_UNKNOWN == state && mErrorString != null)
				{
					Toast.makeText(mContext, msg + " " + mErrorString, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
				}
				// On success the text is cleared, the image released and the activity closed.
				if (STATE_SUCCESS == state)
				{
					mShareContent.setText("");
					deleteImage(false);
					finish();
				}
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		// The progress dialog is dismissed first so it does not stay attached to a window that is
		// going away.
		hideProgressDialog();
		super.onDestroy();

		deleteImage(false);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Back finishes on key release and consumes the event; key-down events and other keys pass
		// to the superclass.
		if (event.getAction() == KeyEvent.ACTION_UP)
		{
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			{
				finish();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Both calls here pass false; the view's bitmap is cleared before recycle so the ImageView
	 * never draws a recycled bitmap.
	 */
	private void deleteImage(boolean showToast)
	{
		if (showToast)
		{
			Toast.makeText(this, getString(R.string.exception_out_of_memory), Toast.LENGTH_SHORT).show();
		}

		mShareImageView.setImageBitmap(null);
		mShareImageView.setVisibility(View.INVISIBLE);
		mFile = null;
		if (mBitmap != null)
		{
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	public int shareSinaWithText(Context context, String content)
	{
		// Returns STATE_SUCCESS only when updateStatus returns true; a WeiboException keeps its
		// message in mErrorString, and a JSONException or a false result leave STATE_UNKNOWN.
		int state = STATE_UNKNOWN;
		boolean result = false;
		if (content != null)
		{
			try
			{
				result = PriviLiaCommon.GetWeiboInstance().updateStatus(content);
				if (result)
				{
					state = STATE_SUCCESS;
				}
			}
			catch (WeiboException e)
			{
				mErrorString = e.getMessage();
			}
			catch (JSONException e)
			{
			}
		}
		else
		{
			state = STATE_CONTENT_NULL;
		}

		return state;
	}

	public int shareSinaWithImage(Context context, File imageFile, String content)
	{
		int state = STATE_UNKNOWN;
		boolean result = false;
		// Content is checked before the image, so when both are null the result is
		// STATE_CONTENT_NULL.
		if (content == null)
		{
			state = STATE_CONTENT_NULL;
		}
		else if (imageFile == null)
		{
			state = STATE_IMAGE_NULL;
		}
		else
		{
			try
			{
				result = PriviLiaCommon.GetWeiboInstance().uploadStatus(content, imageFile);
				if (result)
				{
					state = STATE_SUCCESS;
				}
			}
			catch (WeiboException e)
			{
				mErrorString = e.getMessage();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		return state;
	}

	public int shareTencentWithText(Context context, String content)
	{
		int state = STATE_UNKNOWN;
		if (content != null)
		{
			try
			{
				TencentWeibo.ReturnInfo msg = PriviLiaCommon.GetTencentWeiboInstance().uploadStatus(content);
				// A returned ret of 0 means success; otherwise a non-empty msg becomes the error
				// detail, and any exception leaves STATE_UNKNOWN.
				if (msg != null && msg.ret == 0)
				{
					state = STATE_SUCCESS;
				}
				else if (msg != null)
				{
					if (msg.msg != null && !msg.msg.equals(""))
					{
						mErrorString = msg.msg;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			state = STATE_CONTENT_NULL;
		}

		return state;
	}

	public int shareTencentWithImage(Context context, String imageFile, String content)
	{
		int state = STATE_UNKNOWN;
		// Same null order as the Sina image upload: missing content wins over a missing path.
		if (content == null)
		{
			state = STATE_CONTENT_NULL;
		}
		else if (imageFile == null)
		{
			state = STATE_IMAGE_NULL;
		}
		else
		{
			try
			{
				TencentWeibo.ReturnInfo msg = PriviLiaCommon.GetTencentWeiboInstance().upload(content, imageFile);
				if (msg != null && msg.ret == 0)
				{
					state = STATE_SUCCESS;
				}
				else if (msg != null)
				{
					if (msg.msg != null && !msg.msg.equals(""))
					{
						mErrorString = msg.msg;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return state;
	}

	/**
	 * 新浪微博 验证是否登录
	 */
	private boolean verifyLogin()
	{
		boolean result = false;
		// 第三方登录记录
		SharedPreferences preferences = getSharedPreferences("sinaaccount", Context.MODE_PRIVATE);
		// Missing keys default to an empty token and an expiry of 0, which fail the check below.
		String accessTokenStr = preferences.getString("accesstoken", "");
		long expiredtime = preferences.getLong("expires_in", 0);
		if (accessTokenStr != null && !accessTokenStr.equals(""))
		{
			// The saved values are copied into PriviLiaCommon before setAccessToken is called, so
			// they are overwritten even when the token later turns out to be expired.
			PriviLiaCommon.mAccessTokenStr = accessTokenStr;
			PriviLiaCommon.mIsExpiredTime = expiredtime;
			// 给Token实例赋值
			PriviLiaCommon.GetWeiboInstance().setAccessToken();
			if (PriviLiaCommon.GetWeiboInstance().getAccessToken() != null)
			{
				// 验证授权是否过期
				if (!PriviLiaCommon.GetWeiboInstance().isExpired())
				{
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * 腾讯微博 验证是否登录
	 */
	private boolean verifyTencentLogin()
	{
		boolean result = false;
		// Reads token, expiry and user id from "tencentaccount"; these are the same keys
		// onActivityResult writes.
		SharedPreferences preferences = getSharedPreferences("tencentaccount", Context.MODE_PRIVATE);
		String accessTokenStr = preferences.getString("tencent_accesstoken", "");
		long expiredtime = preferences.getLong("tencent_expires_in", 0);
		String userId = preferences.getString("tencent_userid", "");
		if (accessTokenStr != null && !accessTokenStr.equals(""))
		{
			PriviLiaCommon.mTencentAccessToken = accessTokenStr;
			PriviLiaCommon.mTencentExpiredTime = expiredtime;
			PriviLiaCommon.mTencentUserId = userId;
			PriviLiaCommon.GetTencentWeiboInstance().setAccessToken(); // 给Token实例赋值
			PriviLiaCommon.GetTencentWeiboInstance().setOpenId(); // 给openID实例赋值

			// Unlike the Sina check, there is no separate null check of the token here, only the
			// expiry test.
			if (!PriviLiaCommon.GetTencentWeiboInstance().isExpired())
			{
				result = true;
			}
		}

		return result;
	}

	/**
	 * Receives the Sina authorization outcome: completion goes straight to send, and error, cancel
	 * and exception each show a long toast.
	 */
	public class AuthDialogListener implements WeiboDialogListener
	{
		@Override
		public void onComplete(Bundle values)
		{
			send();
		}

		@Override
		public void onError(DialogError e)
		{
			Log.d("TAG", e.getMessage());
			Toast.makeText(getApplicationContext(), "Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel()
		{
			Toast.makeText(getApplicationContext(), "Auth cancel", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e)
		{
			Toast.makeText(getApplicationContext(), "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private void showProgressDialog(String msg)
	{
		// A new dialog is created each time and assigned to mProgressDialog; hideProgressDialog
		// dismisses only the one currently referenced.
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
	}

	private void hideProgressDialog()
	{
		// The null check makes repeated calls harmless, for example the worker's hide message
		// followed later by onDestroy.
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * 在后台加载 mImageUrl 对应的图片，已缓存在 SD 卡上的图片直接读取，否则下载并写入缓存，
	 * 结束后通知 mHandler 显示图片
	 */
	public void loadImage()
	{
		new Thread()
		{
			public void run()
			{
				super.run();
				URL tempurl = null;
				if (mImageUrl != null)
				{
					try
					{
						MD5 md5 = new MD5();
						// The same URL always maps to the same file name, so a later run reads the
						// cached copy instead of downloading again.
						String name = md5.getMD5ofStr(mImageUrl); // 以URL的MD5作为缓存文件名
						// If the card is missing or the folder cannot be made, nothing is loaded;
						// mImageData stays null and message 11113 closes the activity.
						if (FeatureFunction.checkSDCard() && FeatureFunction.newFolder(Environment.getExternalStorageDirectory() + "/PriviLia/pic_cache/"))
						{
							File path = new File(Environment.getExternalStorageDirectory() + "/PriviLia/pic_cache/", name);
							if (path != null && path.exists())
							{
								try
								{
									FileInputStream fin = new FileInputStream(path.getPath());
									// The whole cached file is read in one call into a buffer
									// sized by available().
									int length = fin.available();
									byte[] buffer = new byte[length];
									fin.read(buffer);
									fin.close();
									mImageData = buffer;
								}
								catch (FileNotFoundException e)
								{
									e.printStackTrace();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
							else
							{
								tempurl = new URL(mImageUrl);
								// getImage also writes the cache file, but only when the full
								// declared length was read.
								mImageData = getImage(tempurl, path);
							}
							// Set whenever external storage is usable, whether the read or
							// download above succeeded.
							mFile = path; // 缓存图片
						}
					}
					catch (MalformedURLException e)
					{
						// Both failures are only logged; the thread still falls through to the
						// 11113 message.
						e.printStackTrace();
					}
					catch (SPException e)
					{
						e.printStackTrace();
					}
				}

				// Sent on every path, so the progress dialog shown in onCreate is always hidden.
				mHandler.sendEmptyMessage(11113);
			};
		}.start();
	}

	private void writeBitmapToCache(byte[] imgData, File targetFile)
	{
		FileOutputStream fos = null;
		BufferedOutputStream outPutBuffer = null;

		// A null target is ignored; I/O errors are logged and the partly written file is left in
		// place.
		if (targetFile == null)
		{
			return;
		}
		try
		{
			if (!targetFile.exists())
			{
				targetFile.createNewFile();
			}
			fos = new FileOutputStream(targetFile);
			outPutBuffer = new BufferedOutputStream(fos);

			outPutBuffer.write(imgData);
			outPutBuffer.flush();
			fos.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (fos != null)
				{
					fos.close();
				}
				if (outPutBuffer != null)
				{
					outPutBuffer.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * 参数分别为URL，和图片缓存文件，返回值为图片数据
	 */
	private byte[] getImage(URL path, File file) throws SPException
	{
		URL tempurl = path;
		HttpURLConnection conn = null;
		InputStream is = null;
		byte[] imgData = null;
		try
		{
			conn = (HttpURLConnection) tempurl.openConnection();
			is = conn.getInputStream();
			// getContentLength is -1 when the server gives no length; then nothing is read, null
			// is returned, and the activity closes with a load-failure toast.
			int length = conn.getContentLength();
			if (length >= 0)
			{
				imgData = new byte[length];
				byte[] temp = new byte[512];
				int readLen = 0;
				int destPos = 0;
				// Reads in chunks of at most 512 bytes, never past the declared length. For
				// example, a length of 1300 reads 512, 512, then 276. If the stream ends early,
				// the unread tail of imgData stays zero and nothing is cached.
				while (destPos < length && (readLen = is.read(temp, 0, Math.min(temp.length, length - destPos))) > 0)
				{
					System.arraycopy(temp, 0, imgData, destPos, readLen);
					destPos += readLen;
				}
				// 写入缓存
				if (file != null && destPos == length)
				{
					writeBitmapToCache(imgData, file);
				}
			}
			if (is != null)
			{
				is.close();
			}
			if (conn != null)
			{
				conn.disconnect();
			}
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (OutOfMemoryError e)
		{
			// Turned into SPException, which loadImage catches; mImageData is not set and the
			// 11113 handler then closes the activity.
			throw new SPException(R.string.exception_out_of_memory);
		}
		// Null when the length was unknown or an I/O error came before allocation; otherwise the
		// buffer of the declared length.
		return imgData;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.back_btn:
			finish();
			break;
		case R.id.sendbtn:
			// Empty or whitespace-only text is refused here, before the platform chooser opens.
			if (mShareContent.getText().toString().trim().length() == 0)
			{
				Toast.makeText(this, getResources().getString(R.string.error_content_null), Toast.LENGTH_SHORT).show();
			}
			else
			{
				shareDialog();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Both the request code and the result code must be 2; anything else from the
		// authorization page is ignored.
		if (requestCode == 2 && resultCode == 2)
		{
			OAuthV2 oAuth = (OAuthV2) data.getExtras().getSerializable("oauth");
			// Only status 0 is treated as a successful authorization; any other status does
			// nothing.
			if (oAuth.getStatus() == 0)
			{
				PriviLiaCommon.GetTencentWeiboInstance().setOAuth(oAuth);// 设置授权登录参数
				// expiresIn is in seconds, turned into an absolute time in milliseconds; for
				// example, "3600" gives now + 3,600,000 ms.
				long expiredtime = System.currentTimeMillis() + Long.parseLong(oAuth.getExpiresIn()) * 1000;

				SharedPreferences preferences = mContext.getSharedPreferences("tencentaccount", Context.MODE_PRIVATE);
				// The editor is final so the thread below can add the nickname and avatar and
				// commit everything, token included, in one commit.
				final SharedPreferences.Editor editor = preferences.edit();
				PriviLiaCommon.mTencentAccessToken = oAuth.getAccessToken();
				PriviLiaCommon.mTencentExpiredTime = expiredtime;
				PriviLiaCommon.mTencentUserId = oAuth.getOpenid();
				editor.putString("tencent_accesstoken", oAuth.getAccessToken());
				editor.putLong("tencent_expires_in", expiredtime);
				editor.putString("tencent_userid", oAuth.getOpenid());

				// 获取昵称 头像 (a network request, so on a thread; the send goes back to the UI thread)
				new Thread()
				{
					public void run()
					{
						// showUser is a network call, so it runs off the UI thread.
						TencentWeibo.User user = PriviLiaCommon.GetTencentWeiboInstance().showUser();
						if (user != null)
						{
							editor.putString("tencent_nick", user.screenName);
							editor.putString("tencent_head", user.headimgUrl);

							PriviLiaCommon.mTencentScreenName = user.screenName;
							PriviLiaCommon.mTencentHead = user.headimgUrl;
						}

						// The commit runs whether or not the user lookup returned a user, so the
						// token is saved either way.
						editor.commit();

						mHandler.post(new Runnable()
						{
							public void run()
							{
								// Posted back to the UI thread because sendTencent shows toasts
								// and reads the EditText.
								sendTencent(); // 发送到腾讯微博
							}
						});
					};
				}.start();
			}
		}
	}
}
