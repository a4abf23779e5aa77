/*
 * Shows a product's name, prices and author taken from the launching Intent, then loads the
 * product's description entries and extended attributes from the network on two background
 * threads. Each worker thread fills a list field and posts message codes to mHandler, which runs
 * on the main thread and either adds rows to mDetailLayout or mExtendLayout or shows a toast. Both
 * fetches share one progress dialog, and the first hide message dismisses it. Tapping a
 * description row opens ProductIntroActivity with the product fields plus that entry's title and
 * content.
 */
package com.privilia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;

import java.util.ArrayList;
import java.util.List;

import sinaweibo.WeiboException;

/**
 * 商品特色
 */
public class ProductFeatureActivity extends BaseActivity implements View.OnClickListener{
	public static final int SHOW_EXTEND 		= 	63201;//显示商品属性
	public static final int SHOW_PRODUCT_DETAIL =   60202;//显示商品特色
	private Context mContext;
	/**
	 * Stays 0 when the Intent has no "productid" extra, and is sent as is to both service calls.
	 */
	private long mProductId = 0;
	private LayoutInflater mInflater;
	private String mProductName;
	private String mOriginalPrice;
	private String mSalePrice;
	private String mAuthor;
	private TextView mNameTextView;
	private TextView mOrignalPriceText;
	private TextView mSalePriceView;
	private LinearLayout mAuthorLayout;
	private LinearLayout mBackBtn;//返回按钮	
	private TextView mAuthorTextView; 
	private LinearLayout mDetailLayout;
	private LinearLayout mExtendLayout;
	private ProgressDialog mProgressDialog;
	private PriviLiaEntity.DescriptionList mDescription;
	/**
	 * Filled by the description worker thread and read on the main thread by updateDetail once
	 * SHOW_PRODUCT_DETAIL arrives.
	 */
	private List<PriviLiaEntity.Description> mDescriptionList;
	private PriviLiaEntity.ExtendList mExtend;
	/**
	 * Filled by the attribute worker thread and read on the main thread by updateExtend once
	 * SHOW_EXTEND arrives.
	 */
	private List<PriviLiaEntity.Extend> mExtendList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_special);
		setView(R.layout.product_special);
		// Both lists are created before any fetch starts, so the worker threads can call addAll
		// without a null check.
		mExtendList = new ArrayList<PriviLiaEntity.Extend>();
		mDescriptionList = new ArrayList<PriviLiaEntity.Description>();
		mContext = this;
		mProductId = getIntent().getLongExtra("productid", 0);
		mProductName = getIntent().getStringExtra("productname");
		mOriginalPrice = getIntent().getStringExtra("originalprice");
		mSalePrice = getIntent().getStringExtra("saleprice");
		mAuthor = getIntent().getStringExtra("author");
		initComponent();
		// The message is only queued, so the dialog and the description fetch start after onCreate
		// returns, while getProductExtend below starts its thread at once.
		mHandler.sendEmptyMessage(11112);
		getProductExtend();
	}
	

	private void initComponent() {
		mExtendLayout = (LinearLayout) findViewById(R.id.extendLayout);
		mDetailLayout = (LinearLayout) findViewById(R.id.speciallayout);
		mAuthorLayout = (LinearLayout)findViewById(R.id.authorlayout);
		mNameTextView = (TextView) findViewById(R.id.productname);
		mOrignalPriceText = (TextView) findViewById(R.id.orginal_price);
		mSalePriceView = (TextView) findViewById(R.id.sale_price);
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);  
		 
		mAuthorTextView = (TextView)findViewById(R.id.product_author); 
		mNameTextView.setText(mProductName);
		
		if(mAuthor != null && !mAuthor.equals("")){			
			mAuthorTextView.setText(mAuthor);
		}else{
			mAuthorLayout.setVisibility(View.GONE);
		}	
		
		mOrignalPriceText.setText(new StringBuilder().append(mOriginalPrice).append("  ").toString());
		// setFlags replaces the paint's flags, so only strike-through and anti-aliasing stay on
		// for the original price.
		mOrignalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
		mSalePriceView.setText(mSalePrice);
    }

	/**
	 * 创建进度条
	 */
	private void showProgressDialog() {
		// A new dialog is made on each call; hideProgressDialog sets the field back to null, so a
		// second hide message does nothing.
		mProgressDialog = new ProgressDialog(mContext); 
		String message = this.getResources().getString(R.string.loading);
		mProgressDialog.setMessage(message); 
		mProgressDialog.show();
	}
	
	/**
	 * 取消进度条
	 */
	private void hideProgressDialog(){
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * 重写onActivityResult
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
		super.onActivityResult(requestCode, resultCode, dataIntent);
	}

	/**
	 * 重写onDestroy，释放内存
	 */
	protected void onDestroy() {
		// Dismisses a still-showing dialog before the activity is destroyed.
		hideProgressDialog();
		System.gc();
		super.onDestroy();
	}
    
	/**
	 * 重写dispatchKeyEvent方法，监听返回按钮操作
	 */
	public boolean dispatchKeyEvent(KeyEvent event){
		boolean returnValue = true;
    	// Back is handled on key release: it sets RESULT_OK, finishes, and consumes the event; the
    	// press-down and all other keys go through the default dispatch.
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
		// The on-screen back button finishes without setting a result, unlike the hardware back
		// key.
		switch (v.getId()) {
			case R.id.back_btn:
				//返回上一个界面
				finish();
				break;
	
			default:
				break;
		}
	}
	
	/**
	 *处理Handler消息 
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case ProductFeatureActivity.SHOW_PRODUCT_DETAIL:
				updateDetail();//更新商品特色
				break;
				
			case ProductFeatureActivity.SHOW_EXTEND:
				updateExtend();//更新商品属性
				break;

			case 11112:  							//显示进度条并获取商品特色
				showProgressDialog();
				getProductDescription();
				break;

            case 11113:  							//隐藏进度条
            	hideProgressDialog();
            	break;

			case 11116:  							//提示网络错误信息
				Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
				break;
				
			case 11118: {							//提示错误详情信息
				// obj is null when a fetch got a null response and sent an empty 11118, which
				// falls through to the load_error text.
				String error_Detail = (String) msg.obj;                          
				if(error_Detail != null && !error_Detail.equals("")){
					Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(mContext, R.string.load_error, Toast.LENGTH_LONG).show();
				}
			}
			break;
			
			case 11820: {			     			//提示错误信息
				String errorMessage = (String) msg.obj;
				// A null or empty message falls back to the timeout string.
				if( errorMessage == null || errorMessage.equals("")){
					errorMessage = mContext.getResources().getString(R.string.timeout);
				}
				Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
			}
			break;
			
			default:
				break;
			}
		}
	};
    
	/*将有内容的商品特色逐项添加到界面*/
	private void  updateDetail(){
		// Rows are appended without clearing mDetailLayout, so each SHOW_PRODUCT_DETAIL adds the
		// whole list again.
		if(mDescriptionList == null || mDescriptionList.size() == 0){
			return;
		}
		View item;
		
		int size = mDescriptionList.size();
		for(int i = 0;i < size;i++){
			item = mInflater.inflate(R.layout.special_item, null);
			TextView title = (TextView)item.findViewById(R.id.promotion_title);
		    TextView subheading = (TextView)item.findViewById(R.id.subheading);
		    ImageView morearrow = (ImageView)item.findViewById(R.id.morearrow);
		    
		    title.setText(mDescriptionList.get(i).name);
			// Entries with empty content are inflated but never added; for a list [A with no
			// content, B with content] only B's row appears.
			if(mDescriptionList.get(i).content != null && !mDescriptionList.get(i).content.equals("")){
				subheading.setText(mDescriptionList.get(i).content);
				morearrow.setVisibility(View.VISIBLE);
				//获得点击列表项的id
				final int index = i;
				subheading.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent featureIntent = new Intent(mContext,ProductIntroActivity.class);
						featureIntent.putExtra("productname", mProductName);
						featureIntent.putExtra("originalprice", mOriginalPrice);
						featureIntent.putExtra("saleprice", mSalePrice);
						featureIntent.putExtra("author", mAuthor);
		    			// Reads the list at click time by index, so it shows whatever entry sits
		    			// at that position when tapped.
		    			featureIntent.putExtra("title", mDescriptionList.get(index).name);
		    			featureIntent.putExtra("content", mDescriptionList.get(index).content);
						startActivity(featureIntent);
					}
				});

				mDetailLayout.addView(item);
			}
		}
	}
	
	/*动态绑定商品属性，及动态添加相关属性到界面*/
	private void updateExtend() {
		// Keeps only whitelisted attributes in server order; names are matched with spaces
		// removed, so "出 版 社" matches, yet the label keeps the original spacing.
		if(mExtendList == null || mExtendList.size() == 0){
			return;
		}

		int size = mExtendList.size();
		for(int i = 0;i < size;i++){
			String name = mExtendList.get(i).name;
			String value = mExtendList.get(i).value;

			Log.e(name + ":",":" + value);
			
			if("作者".equals(name.replaceAll(" ", ""))){
				this.addTextView(name,value);
			}
			else if("出版社".equals(name.replaceAll(" ", ""))){
				this.addTextView(name,value);
			}
			else if("装帧".equals(name.replaceAll(" ", ""))){
				this.addTextView(name,value);
			}
			else if("语种".equals(name.replaceAll(" ", ""))){
				this.addTextView(name,value);
			}
			else if("开本".equals(name.replaceAll(" ", ""))){
				this.addTextView(name,value);
			}
			else if("页数".equals(name.replaceAll(" ", ""))){
				this.addTextView(name,value);
			}
			else if("字数".equals(name.replaceAll(" ", ""))){
				this.addTextView(name,value);
			}
			else if("版次".equals(name.replaceAll(" ", ""))){
				this.addTextView(name,value);
			}
			else if("印次".equals(name.replaceAll(" ", ""))){
				this.addTextView(name,value);
			}
			else if("出版时间".equals(name.replaceAll(" ", ""))){
				this.addTextView(name,value);
			}
			else if("印刷时间".equals(name.replaceAll(" ", ""))){
				this.addTextView(name,value);
			}
			else if("isbn".equals(name.toLowerCase().replaceAll(" ", ""))){
				this.addTextView("ISBN",value);
			}
		}
	}

	private void addTextView(String name,String value){
		TextView textView = new TextView(mContext);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));//宽高均为WRAP_CONTENT的线性布局参数
		// Margins are in pixels: a 7 px gap below each attribute line; setTextSize(16) below is in
		// sp.
		layoutParams.setMargins(0, 0, 0, 7);
	    textView.setLayoutParams(layoutParams);
	    textView.setTextColor(mContext.getResources().getColor(R.color.product_base_info));
	    textView.setTextSize(16);
		// An empty or null value still adds a line, shown as "name : ".
		if(value != null && ! "".equals(value)){
		    textView.setText(new StringBuilder().append(name).append(" : ").append(value).toString());
		}else{
		    textView.setText(new StringBuilder().append(name).append(" : ").toString());
		}
	    
	    mExtendLayout.addView(textView);
	}
	
	/*开启线程获取数据*/
	private void getProductDescription(){ 	
		// With no network, no thread is started; the dialog is hidden and the network error toast
		// is shown.
		if(PriviLiaCommon.verifyNetwork(mContext)){
			new Thread(){
				public void run(){

					try{
						// 调用接口，获取商品特色信息
						mDescription = PriviLiaCommon.getPriviLiaInfo().getProductDecription(mProductId);
						if(mDescription != null){
							if(mDescription.state.errorCode == 0){
								if(mDescription.descriptionList != null){
								    // The list is cleared before refilling so a repeated fetch
								    // does not duplicate entries; if descriptionList is null the
								    // old entries are kept and SHOW_PRODUCT_DETAIL is still
								    // posted.
								    if(mDescriptionList != null && mDescriptionList.size() != 0) {
								    	mDescriptionList.clear();
								    }
								    mDescriptionList.addAll(mDescription.descriptionList);
								}
								// Hiding is posted before the display message, so the dialog
								// closes before rows are added.
								mHandler.sendEmptyMessage(11113);
							    mHandler.sendEmptyMessage(ProductFeatureActivity.SHOW_PRODUCT_DETAIL);									
							}else{
								mHandler.sendEmptyMessage(11113);
								Message message = new Message();
								message.what = 11118;
								message.obj = mDescription.state.errorDetail;
								mHandler.sendMessage(message);
							}
						}else{
							mHandler.sendEmptyMessage(11113);
						    mHandler.sendEmptyMessage(11118);
						}
					}catch(WeiboException e){
						mHandler.sendEmptyMessage(11113);
						Message msg = new Message();                                     
						msg.what = 11820;
						// The exception's status code is used as a string resource id, and its
						// text becomes the 11820 toast.
						msg.obj = mContext.getResources().getString(e.getStatusCode());
						mHandler.sendMessage(msg);
					}
				}
			}.start();
		}else{
			mHandler.sendEmptyMessage(11113);
			mHandler.sendEmptyMessage(11116);
		}
	}

	/*开启线程获取数据*/
	private void getProductExtend(){ 	
		// Same flow as getProductDescription, using mExtend, mExtendList and SHOW_EXTEND; it is
		// called directly from onCreate rather than through the handler, so it never shows the
		// dialog itself.
		if(PriviLiaCommon.verifyNetwork(mContext)){
			new Thread(){
				public void run(){

					try{
						// 调用接口，获取商品属性信息
						mExtend = PriviLiaCommon.getPriviLiaInfo().getProductExtend(mProductId);
						if(mExtend != null){
							if(mExtend.state.errorCode == 0){
								if(mExtend.extendList != null){
								    if(mExtendList != null && mExtendList.size() != 0) {
								    	mExtendList.clear();
								    }
								    mExtendList.addAll(mExtend.extendList);
								}
								mHandler.sendEmptyMessage(11113);
							    mHandler.sendEmptyMessage(ProductFeatureActivity.SHOW_EXTEND);									
							}else{
								mHandler.sendEmptyMessage(11113);
								Message message = new Message();
								message.what = 11118;
								message.obj = mExtend.state.errorDetail;
								mHandler.sendMessage(message);
							}
						}else{
							mHandler.sendEmptyMessage(11113);
						    mHandler.sendEmptyMessage(11118);
						}
					}catch(WeiboException e){
						mHandler.sendEmptyMessage(11113);
						Message msg = new Message();                                     
						msg.what = 11820;
						msg.obj = mContext.getResources().getString(e.getStatusCode());
						mHandler.sendMessage(msg);
					}
				}
			}.start();
		}else{
			mHandler.sendEmptyMessage(11113);
			mHandler.sendEmptyMessage(11116);
		}
	}
}
