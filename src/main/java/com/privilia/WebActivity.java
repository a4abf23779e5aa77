/*
 * Shows a web page either from the "url" extra or, when that is missing or empty, from the content
 * of the first text record fetched by the "id" extra. In the fetch path a background thread gets
 * the web list from the server, stores the page address in mUrl and posts LOAD_URL, so the WebView
 * loads it on the main thread. Other handler codes dismiss the loading dialog or show toasts. The
 * "title" extra sets the header in both paths.
 */
package com.privilia;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;

import sinaweibo.WeiboException;

/**
 * 网页加载
 */
public class WebActivity extends BaseActivity implements
		View.OnClickListener {
	private Context mContext;
	//设置返回按钮
	private LinearLayout mBackBtn;
	//弹出框
	private ProgressDialog mProgressDialog;
	 private TextView mTitleTextView;	
	//网页变量
	private WebView mWebView;
	//ID
	private long mId;
	//网页地址
	private String mUrl;
	private String mTitle;
	/**
	 * Handler code that loads mUrl into the WebView; its value sits apart from the numeric status
	 * codes used below.
	 */
	private static final int LOAD_URL = 0x1984;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.web_page);
		mContext = this;

		initComponent();

	}

	private void initComponent() {
		mWebView = (WebView) findViewById(R.id.webview);
		mTitleTextView=(TextView)findViewById(R.id.title);
		mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		// This extra picks the path: a non-empty value is loaded directly, otherwise the page is
		// fetched by id.
		mUrl = getIntent().getStringExtra("url");
		Log.e("服务条款地址","===="+mUrl);
		mTitle = getIntent().getStringExtra("title");
		if (mUrl != null && !mUrl.equals("")) {
			// 添加标题
			mTitleTextView.setText(mTitle);
			// Web Settings
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.setWebViewClient(new WebViewClientLister());
			mWebView.setWebChromeClient(new MyWebChromeClient());
			// 加载网页
			mWebView.loadUrl(mUrl);
		} else {
			mTitleTextView.setText(mTitle);
			// The id defaults to 0 when the extra is absent.
			mId = getIntent().getLongExtra("id",0);
			mHandler.sendEmptyMessage(11112);
		}
	}

	/**
	 * Codes: LOAD_URL loads mUrl, 11112 starts a fetch, 11113 dismisses the dialog, 11118 shows
	 * the server error, 11820 shows exception text, and 11116 reports no network.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_URL:
				// mUrl was assigned by the fetch thread just before LOAD_URL was posted.
				mWebView.loadUrl(mUrl);
				break;
			case 11112:
				showProgressDialog();
				getWebInfo();
				break;
			case 11113:
				hideProgressDialog();
				break;

			// This case leaves the dialog alone; the fetch thread posts 11113 ahead of each 11118
			// to dismiss it.
			case 11118:
				String error_Detail = (String) msg.obj;
				if (error_Detail == null || error_Detail.equals("")) {
					Toast.makeText(mContext, R.string.load_error,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG)
							.show();
				}
				break;
			case 11820:
				hideProgressDialog();
				String timeout = (String) msg.obj;
				if (timeout == null || timeout.equals("")) {
					timeout = mContext
							.getResources().getString(R.string.timeout);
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			//返回
			finish();
			break;
		}
	}

	/***
	 * 显示加载窗口
	 */
	private void showProgressDialog() {
		// A new dialog is created on each call and replaces the field.
		mProgressDialog = new ProgressDialog(mContext);
		String str = getResources().getString(R.string.loading);
		mProgressDialog.setMessage(str);
		mProgressDialog.show();
	}

	/***
	 * 隐藏加载窗口
	 */
	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 *  按键监听
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back finishes on key release and consumes the event; other events go to the default
		// dispatch.
		if ((event.getAction() == KeyEvent.ACTION_UP)
				&& (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
			finish();
		} else {
			return super.dispatchKeyEvent(event);
		}
		return true;
	}

	private class MyWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

	}
	// 用于监听加载事件的监听器类
	private class WebViewClientLister extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets this WebView load every followed link itself.
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	/*** 获取网页信息 */
	private void getWebInfo() {
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			new Thread() {
				@Override
				public void run() {
					try {
						PriviLiaEntity.WebList webList = PriviLiaCommon.getPriviLiaInfo()
								.getWebInfo(mId);
						if (webList != null) {
							// A nonzero errorCode posts 11113 first to dismiss the dialog, then
							// 11118 with the detail for the toast.
							if (webList.state.errorCode != 0) {
								mHandler.sendEmptyMessage(11113);
								Message msg = new Message();
								msg.what = 11118;
								msg.obj = webList.state.errorDetail;
								mHandler.sendMessage(msg);
							} else {
								// Only the first entry's content becomes the address. A null or
								// empty list loads nothing but still dismisses the dialog.
								if (webList.apiTextList != null
										&& !webList.apiTextList.isEmpty()) {
									mUrl = webList.apiTextList.get(0).content;
									mHandler.sendEmptyMessage(LOAD_URL);
								}
								mHandler.sendEmptyMessage(11113);
							}
						} else {
							mHandler.sendEmptyMessage(11113);
							// A null response dismisses the dialog, then shows the generic load
							// error because no obj is attached.
							mHandler.sendEmptyMessage(11118);
						}
					} catch (WeiboException e) {
						Message msg = new Message();
						msg.what = 11820;
						// The status code is used as a string resource id. Every WeiboException,
						// whatever its code, ends in this toast.
						msg.obj = mContext.getResources().getString(e.getStatusCode());
						mHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			// Without a network no thread starts; the dialog opened by 11112 is dismissed by
			// 11116.
			mHandler.sendEmptyMessage(11116);
		}
	}
}
