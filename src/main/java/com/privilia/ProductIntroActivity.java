/*
 * Displays one description entry passed in the Intent: the same product header as the feature
 * screen plus the entry title, with the entry content rendered as HTML in a WebView. All fields
 * are read in onCreate and bound once in initComponent; nothing is loaded from the network. The
 * back key and the on-screen back button both close the screen.
 */
package com.privilia;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 商品简介
 */
public class ProductIntroActivity extends BaseActivity implements View.OnClickListener{
	private String mProductName;
	private String mOriginalPrice;
	private String mSalePrice;
	private String mAuthor;
	private String mTitle;
	private String mContent;
	private TextView mNameTextView;
	private TextView mOrignalPriceText;
	private TextView mSalePriceView;
	private LinearLayout mAuthorLayout;
	private LinearLayout mBackBtn;
	
	private TextView mAuthorTextView;
	private TextView mTitleTextView;
	private TextView mContentTextView;
	private WebView mWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.product_intro);
		mProductName = getIntent().getStringExtra("productname");
		mOriginalPrice = getIntent().getStringExtra("originalprice");
		mSalePrice = getIntent().getStringExtra("saleprice");
		mAuthor = getIntent().getStringExtra("author");
		mTitle = getIntent().getStringExtra("title");
		mContent = getIntent().getStringExtra("content");
		initComponent();
	}
	

	private void initComponent() {
		mWebView = (WebView) findViewById(R.id.content_webview);
		mAuthorLayout = (LinearLayout)findViewById(R.id.authorlayout);
		mNameTextView = (TextView) findViewById(R.id.productname);
		mOrignalPriceText = (TextView) findViewById(R.id.orginal_price);
		mSalePriceView = (TextView) findViewById(R.id.sale_price);
		
		mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		 
		mAuthorTextView = (TextView)findViewById(R.id.product_author);
		mTitleTextView = (TextView)findViewById(R.id.promotion_title);
		mContentTextView = (TextView)findViewById(R.id.content);
		mNameTextView.setText(mProductName);
		
		// The author row is hidden when no author was passed.
		if(mAuthor != null && !mAuthor.equals("")){			
			mAuthorTextView.setText(mAuthor);
		}else{
			mAuthorLayout.setVisibility(View.GONE);
		}	
		
		mOrignalPriceText.setText(new StringBuilder().append(mOriginalPrice).append("  ").toString());
		// Replaces the paint flags so the original price is drawn struck through and anti-aliased.
		mOrignalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
		mSalePriceView.setText(mSalePrice);
		mTitleTextView.setText(mTitle);
	
		// Converts plain text for the WebView. CRLF becomes <BR> and each space becomes two
		// &nbsp;, e.g. "a b\r\nc" becomes "a&nbsp;&nbsp;b<BR>c". A bare \n is left as is. Content
		// must be non-null here, and ProductFeatureActivity only opens this screen for non-empty
		// content.
		String content = mContent.replace("\r\n", "<BR>");
		content = content.replace(" ","&nbsp;&nbsp;");
		// Content is loaded as UTF-8 HTML with no base URL, so any markup already in the content
		// is rendered rather than shown as text.
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		mWebView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
	}

	/**
	 * 重写onDestroy，释放内存
	 */
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}
    
	/**
	 * 重写dispatchKeyEvent方法，监听返回按钮操作
	 */
	public boolean dispatchKeyEvent(KeyEvent event){
		boolean returnValue = true;
    	// Back release sets RESULT_OK, finishes and consumes the event; everything else uses the
    	// default dispatch.
    	if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
    		setResult(Activity.RESULT_OK);
            finish();
    	}else{
    		returnValue = super.dispatchKeyEvent(event);
    	}
        return returnValue;
	}
    
	@Override
	public void onClick(View v) {
		// The on-screen back button finishes without setting a result.
		switch (v.getId()) {
			case R.id.back_btn:
				//返回上一个界面
				finish();
				break;
	
			default:
				break;
		}
	}
}
