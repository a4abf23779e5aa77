/*
 * Shows the shopping cart as one block per shop, each holding a product ListView, and keeps the
 * shared cart badge in PriviLiaCommon in step with the cart. Cart data is fetched or changed on
 * worker threads (getShoppingCart, addShoppingCart), which store the reply in mCartState and
 * mShoppingCart and then post a message code to mHandler. The handler runs on the UI thread and
 * calls updata to rebuild the views. mAdapterMap, keyed by shop id, ties each shop to its
 * CartProductAdapter so that edit mode and bitmap release can reach every list. A login error
 * opens LoginActivity, and the isdetail intent extra switches between tab behaviour and a
 * standalone screen.
 */
package com.privilia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.adapter.CartProductAdapter;
import com.privilia.global.FeatureFunction;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.net.PriviLiaInfo;
import com.privilia.widget.MarqueeTextView;

import java.util.HashMap;
import java.util.List;

import sinaweibo.WeiboException;

public class ShoppingCartTab extends Activity implements View.OnClickListener {
	
	/**
	 * Handled by mHandler, which calls freeBitmap; public so other code holding the handler can
	 * post it.
	 */
	public static final int FREE_BITMAP = 65980;							// 释放购物车图片所占的内存
	private static final int SHOW_PROGRESS_DIALOG = 9802;					// 显示progress dialog
	private static final int HIDE_PROGRESS_DIALOG = 9803;					// 隐藏progress dialog
	/**
	 * The handler expects msg.obj to be a Long product id and msg.arg1 the quantity; the cast in
	 * that case fails on any other object.
	 */
	public static final int ADD_SHOPPINGCART = 9804;						// 加入购物车
	public static final int UPDATE_SHOPPINGCART = 9805;						// 更新购物车

	public static final int ADD_CART_SUCCESS = 63206;						// 加入购物车成功
	public static final int ADD_CART_FAIL = 63207;							// 加入购物车失败

	/**
	 * Static, so every instance shares it; onResume clears it after starting a refresh, and a
	 * login result clears it so onResume does not fetch a second time.
	 */
	public static boolean mIsRefresh = true;								// 是否刷新购物车
	private ProgressDialog mProgressDialog;									// progress dialog
	/**
	 * Rebuilt on every updata; freeBitmap and showCancelBtn look adapters up through the shop ids
	 * in mShoppingCart.shops.
	 */
	private HashMap<Long, CartProductAdapter> mAdapterMap = new HashMap<Long,CartProductAdapter>();// products adapter

	private Button mEditBtn;												// 编辑按钮
	private Button  mClearBtn;												// 清空按钮
	private LinearLayout mShopItem;											// shop layout
	private LayoutInflater mInflater;										// inflater
	private Context mContext;												// context
	private ScrollView mScrollView;											// scroll view
	private ImageView mCartNull;											// no product img
	/**
	 * Read by the clear button to find the shop id, and by updata to pick the shop passed to
	 * ChooseAddrActivity.
	 */
	private int mShopIndex;													// index of the selected shop
	private boolean mRefreshCart = false;									// 刷新购物车，用于重新登录

	private PriviLiaEntity.ShoppingCartState mCartState;						// shoppingcartstate
	private PriviLiaEntity.ShoppingCart mShoppingCart;						// shoppingcart

	private boolean mIsShowEdit = false;									// 用于判断是否显示了编辑状态
	private boolean mIsDetail = false;										// 用于判断是否从详情页面进入
	private boolean mLoginCancel = false;									// 登录取消
	private boolean mIsClear = false;										// 是否是清空某个店铺
	/**
	 * Set by the clear button before a refetch; updata compares each shop's id against it to
	 * restore the selection.
	 */
	private long mShopId;													// 要清空的店铺id

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shoppingcart_tab);
		mContext = this;
		initComponent();
	}

	@Override
	protected void onPause() {
		// Only in tab mode does leaving this screen flag the other tabs to reload when they are
		// shown again.
		if (!mIsDetail){
			MoreTab.mIsRefresh = true;
			CategoryTab.isRefresh = true;
			SearchTab.mIsRefresh = true;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();
		if (!mIsDetail){
			// A pending refresh hides both the list and the empty image, releases old bitmaps and
			// leaves edit mode before refetching, so stale rows never show.
			if (mIsRefresh){
				mIsRefresh = false;
				PriviLiaCommon.mCurrentTab = 3;
				mCartNull.setVisibility(View.GONE);
				mScrollView.setVisibility(View.GONE);
				freeBitmap();
				mIsShowEdit = false;
				mEditBtn.setText(getResources().getString(R.string.modify));
				// 11112 makes the handler show the progress dialog and start getShoppingCart.
				mHandler.sendEmptyMessage(11112);
			}else if (mLoginCancel){
				mLoginCancel = false;
				mScrollView.setVisibility(View.GONE);
			}else{
				mScrollView.setVisibility(View.VISIBLE);
			}
		}else{
			// Opened from a product page, the cart is refetched on every resume regardless of
			// mIsRefresh.
			mScrollView.setVisibility(View.GONE);
			mHandler.sendEmptyMessage(11112);

		}


	}

	/**
	 * java控件初始化
	 */
	private void initComponent(){

		// Defaults to false, so any intent without the extra gets tab behaviour.
		mIsDetail = getIntent().getBooleanExtra("isdetail", false); //获取是否为详情进入标识
		mEditBtn = (Button)findViewById(R.id.editbtn);
		mEditBtn.setOnClickListener(this);
		mEditBtn.setVisibility(View.GONE);

		mClearBtn = (Button)findViewById(R.id.clearbtn);
		mClearBtn.setOnClickListener(this);
		mClearBtn.setVisibility(View.GONE);

		mShopItem = (LinearLayout)findViewById(R.id.itemlayout);

		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mScrollView = (ScrollView)findViewById(R.id.scrollview);
		mScrollView.setVisibility(View.GONE);
		mCartNull = (ImageView)findViewById(R.id.cart_null);
		// Restores the shared badge on creation in tab mode; a count of 0 leaves it as it was.
		if (!mIsDetail && (PriviLiaCommon.mCartCount != 0) && (PriviLiaCommon.mCountText != null)){
			PriviLiaCommon.mCountText.setText(String.valueOf(PriviLiaCommon.mCartCount));
			PriviLiaCommon.mCountText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the one the handler's not-logged-in case uses with
		// startActivityForResult.
		switch(requestCode){
		case 1:		// 登录
			if (resultCode == Activity.RESULT_OK){								//success
				if (!mIsDetail){
					// onActivityResult runs before onResume, so clearing the flag here keeps
					// onResume from starting its own fetch in tab mode.
					mIsRefresh = false;
				}
				mHandler.sendEmptyMessage(11112);
			}else if (resultCode == Activity.RESULT_CANCELED){											//cancel
				// Read and cleared by onResume, which then keeps the list hidden.
				mLoginCancel = true;											//登录取消的标识
				if (!mIsDetail){
					mIsRefresh = false;
				}
				mEditBtn.setVisibility(View.GONE);
				mClearBtn.setVisibility(View.GONE);
				mScrollView.setVisibility(View.GONE);
				mCartNull.setVisibility(View.VISIBLE);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 更新shopping cart
	 */
	private void updata(){
		// Every refresh rebuilds the shop blocks from scratch, so old ones must go first.
		if (mShopItem.getChildCount() != 0){
			mShopItem.removeAllViews();
		}
		
		// 如果购物车数目为0的时候，不显示数目
		PriviLiaCommon.mCartCount = mShoppingCart.count;
		if (PriviLiaCommon.mCartCount != 0){
			// The badge caps at two digits: a cart count of 150 is stored and shown as 99.
			if (PriviLiaCommon.mCartCount > 99){
				PriviLiaCommon.mCartCount = 99;
			}
			if (PriviLiaCommon.mCountText != null){
				PriviLiaCommon.mCountText.setText(String.valueOf(PriviLiaCommon.mCartCount));
				PriviLiaCommon.mCountText.setVisibility(View.VISIBLE);
			}
		}else{
			if (PriviLiaCommon.mCountText != null){
				PriviLiaCommon.mCountText.setVisibility(View.GONE);
			}
		}

		// show shop item
		if ((mShoppingCart.shops == null) || (mShoppingCart.shops.size() == 0)){
			mEditBtn.setVisibility(View.GONE);
			mClearBtn.setVisibility(View.GONE);
			mCartNull.setVisibility(View.VISIBLE);
		}else{
			mEditBtn.setVisibility(View.VISIBLE);
			// In edit mode the clear button stays hidden, matching the edit button's toggle.
			if (!mIsShowEdit){
				mClearBtn.setVisibility(View.VISIBLE);
			}
			mScrollView.setVisibility(View.VISIBLE);
			if ((mAdapterMap != null)&&(mAdapterMap.size() != 0)){
				mAdapterMap.clear();
			}
			int i,j;
			for (i = 0; i < mShoppingCart.shops.size(); i++){
				View view = mInflater.inflate(R.layout.cart_shop_item,null);
				final LinearLayout checklayout = (LinearLayout)view.findViewById(R.id.shop_layout);
				ListView listView = (ListView)view.findViewById(R.id.shoplist);
				// Final copy of the loop index so the listeners below refer to this shop's
				// position.
				final int index = i;
				listView.setCacheColorHint(0);				
				listView.setDivider(getResources().getDrawable(R.drawable.devider_line));
				
 
				// Passed as null; updateListView creates the adapter and stores it in mAdapterMap.
				CartProductAdapter productsAdapter = null;
				
				final MarqueeTextView name = (MarqueeTextView)view.findViewById(R.id.shopname);
				name.setFocusable(true);  
				name.setFocusableInTouchMode(true);  
				// A marquee only scrolls while its view is selected, hence the focus and selection
				// calls.
				name.setSelected(true);	// enable marquee effect
				TextView promotion = (TextView)view.findViewById(R.id.promotion);
				TextView price = (TextView)view.findViewById(R.id.price);

				// A normal refresh selects the first shop. After the clear button, it selects the
				// shop whose id matches mShopId. If none matches, mShopIndex keeps its previous
				// value.
				if (!mIsClear){
					if (i == 0){
						checklayout.setSelected(true);
						mShopIndex = i;
					}else{
						checklayout.setSelected(false);
					}
				}else{
					if (mShopId == mShoppingCart.shops.get(i).shopId){
						mShopIndex = i;
						checklayout.setSelected(true);
					}else{
						checklayout.setSelected(false);
					}
				}
				// Selecting a shop deselects the others by walking mShopItem's children, whose
				// order matches mShoppingCart.shops, and records its index for the clear button.
				checklayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						for (int j = 0;j < mShopItem.getChildCount(); j++){
							if (j == index){
								mShopItem.getChildAt(j).findViewById(R.id.shop_layout).setSelected(true);
								mShopIndex = index;
							}else{
								mShopItem.getChildAt(j).findViewById(R.id.shop_layout).setSelected(false);
								// Other shop names are reselected so their marquee keeps
								// scrolling.
								MarqueeTextView text = ((MarqueeTextView)(mShopItem.getChildAt(j).findViewById(R.id.shopname)));
								text.setSelected(true);							
							}
							
						}
					}
				});
                
				// Also registers the adapter under this shop id, which showCancelBtn and
				// freeBitmap depend on.
				updateListView(mShoppingCart.shops.get(i).itemList,listView,productsAdapter,mShoppingCart.shops.get(i).shopId);

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						Intent intent = new Intent(mContext,ProductDetailActivity.class);
						// The row position arg2 indexes this shop's itemList directly, so the
						// adapter's rows must follow that list's order.
						intent.putExtra("productid", mShoppingCart.shops.get(index).itemList.get(arg2).productSale.id);
						mContext.startActivity(intent);
					}
				});
				String shop_name = mContext.getResources().getString(R.string.cart_shop_name) + " " + mShoppingCart.shops.get(i).shopName;		
				String str = "";
				if ((mShoppingCart.shops.get(i).promInfos != null) && (mShoppingCart.shops.get(i).promInfos.size() != 0)){
					// Joins the promotion texts with semicolons and none after the last: ["A","B"]
					// gives "A;B", appended after the R.string.sub text.
					for (j = 0; j < mShoppingCart.shops.get(i).promInfos.size(); j++){
						if (j == (mShoppingCart.shops.get(i).promInfos.size() - 1)){
							str += mShoppingCart.shops.get(i).promInfos.get(j);	
						}else{
							str += (mShoppingCart.shops.get(i).promInfos.get(j) + ";");
						}
					}
					shop_name += (mContext.getResources().getString(R.string.sub) + str);
				}
				name.setText(shop_name);
				if ((mShoppingCart.shops.get(i).shoppingcartProms != null) && (mShoppingCart.shops.get(i).shoppingcartProms.size() != 0)){
					// Only the first cart promotion's name is shown.
					promotion.setText(mShoppingCart.shops.get(i).shoppingcartProms.get(0).promotionPrice.prom.name);
				}
				price.setText(mContext.getResources().getString(R.string.price_rmb) + " " + mShoppingCart.shops.get(i).shopTotalSalePrice);
				mShopItem.addView(view);
			}
			// Applies the current edit state to the adapters that were just created.
			showCancelBtn(mIsShowEdit);
			// show error dialog
			if ((mCartState != null)&&(mCartState.shopppingcartExceptions != null) && (mCartState.shopppingcartExceptions.size() != 0)){
				String msg = "";
				// Numbers each exception from 1 with a line break between them, e.g. two entries
				// give "1: x\n2: y".
				for (j = 0; j < mCartState.shopppingcartExceptions.size(); j++){
					if (j == (mCartState.shopppingcartExceptions.size() - 1)){
						msg += ((j + 1) + ": " + mCartState.shopppingcartExceptions.get(j).content);
					}else{
						msg += ((j + 1) + ": " + mCartState.shopppingcartExceptions.get(j).content + "\n");
					}
				}
				showAlertDialog(msg);
			}else{
				// The clear flow ends here: after the refetch, and only when no exceptions were
				// reported, the selected shop is passed to ChooseAddrActivity.
				if (mIsClear){		// 清空某个店铺
					mIsClear = false;
					Intent intent = new Intent(mContext,ChooseAddrActivity.class);
					intent.putExtra("product", mShoppingCart.shops.get(mShopIndex));
					startActivity(intent);
				}
			}
		}
	}

	
	/**
	 * The adapter parameter is overwritten at once, so callers get no reference back except
	 * through mAdapterMap.
	 */
	private void updateListView(final List<PriviLiaEntity.ShopItem> shopList, ListView listView,CartProductAdapter adapter,final long shopId){

		adapter = new CartProductAdapter(mContext,shopList,mHandler,listView);		
		listView.setAdapter(adapter);
		mAdapterMap.put(shopId, adapter);
	
	}
	
	/**
	 * Created on the UI thread, so worker threads use it to get back there for every view change.
	 */
	private Handler mHandler = new Handler(){

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOW_PROGRESS_DIALOG:
				showProgressDialog();
				break;
			case HIDE_PROGRESS_DIALOG:
				hideProgressDialog();
				break;
			case 11112:			// 获取购物车
				showProgressDialog();
				getShoppingCart();
				break;
			// Rebuilds the shops and scrolls back to the top.
			case 11113:			// 获取成功
				hideProgressDialog();
				updata();
				mScrollView.smoothScrollTo(0, 0);
				break;
			// Uses the server's error detail when present, else the generic load-error text.
			case 11118:			// 加载出错
				hideProgressDialog();
				String str = (String)msg.obj;
				if ((str == null) || (str.equals(""))){
					Toast.makeText(mContext, R.string.load_error, Toast.LENGTH_LONG).show();	
				}else{
					Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();	
				}
				break;
			// Also used for non-login exceptions, whose message the worker has already resolved
			// from the status code.
			case 11820:			// 超时
				hideProgressDialog();
				String timeout = (String)msg.obj;
				if ((timeout == null) || (timeout.equals(""))){
					timeout = mContext.getResources().getString(R.string.timeout);
				}
				Toast.makeText(mContext, timeout, Toast.LENGTH_LONG).show();
				break;
			case FREE_BITMAP:
				freeBitmap();
				break;
			// Fetches nothing first; addShoppingCart's reply replaces the cart and leads to
			// UPDATE_SHOPPINGCART.
			case ADD_SHOPPINGCART:
				showProgressDialog();
				long productId = (Long)msg.obj;
				int qty = msg.arg1;
				addShoppingCart(productId,qty);
				break;
			// Rebuilds without scrolling to the top, unlike the fetch-success case.
			case UPDATE_SHOPPINGCART:			
				mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
				updata();
				break;
			case 11116:			// 网络错误
				hideProgressDialog();
				Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
				break;
			// After a failed add, mRefreshCart makes this start LoginActivity without waiting for
			// a result, so onActivityResult is not involved.
			case 11332:			// 未登录
				hideProgressDialog();
				Intent intent = new Intent(mContext,LoginActivity.class);
				if (mRefreshCart){
					mRefreshCart = false;
					mContext.startActivity(intent);
				}else{
					startActivityForResult(intent, 1);
				}
				break;
			}
		}
	};

	/**
	 * show progress dialog; one still showing from an earlier fetch is dismissed first
	 */
	private void showProgressDialog(){
		hideProgressDialog();
		mProgressDialog = new ProgressDialog(mContext);
		String msg = getResources().getString(R.string.loading);
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
	}

	/**
	 * hide progress dialog
	 */
	private void hideProgressDialog(){
		if (mProgressDialog != null){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/** 
	 * alert dialog
	 */
	private void showAlertDialog(String msg)
    {
        // The OK button only dismisses; updata continues without waiting for it.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setIcon(R.drawable.alert_dialog_icon)
                .setTitle(mContext.getResources().getString(R.string.unionpay_title))
                .setMessage(msg)
                .setPositiveButton(mContext.getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        builder.show().setOwnerActivity(this);
    }

	@Override
	protected void onDestroy() {
		hideProgressDialog();
		System.gc();
		super.onDestroy();
	}

	/**
	 * free ram
	 */
	private void freeBitmap(){

		// Removing the shop blocks first keeps the released bitmaps from being drawn again.
		mShopItem.removeAllViews();
		CartProductAdapter productsAdapter;
		ListView listView;
		ImageView productImg;
		// Walks the adapter count but maps each i back to a shop id through mShoppingCart.shops,
		// so both must come from the same cart.
		for (int i = 0; (mAdapterMap != null)&&(i <mAdapterMap.size()); i++){
			if ((mShoppingCart == null) ||(mShoppingCart.shops == null) || (mShoppingCart.shops.size() == 0)){
				continue;
			}
			productsAdapter = mAdapterMap.get(mShoppingCart.shops.get(i).shopId);
			if (productsAdapter != null){
				listView = productsAdapter.getListView();
				// Looks up the image view by the shop index as a tag and resets it to the default
				// cover before the adapter's buffer is released.
				productImg = (ImageView)listView.findViewWithTag(i);
				if (productImg!=null){
					productImg.setImageBitmap(null);
					productImg.setImageResource(R.drawable.shop_default_cover);
				}
				FeatureFunction.freeBitmap(productsAdapter.getImageBuffer());
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean res = false;
		// Back is handled on key release: in tab mode it asks StartActivity to switch tabs, in
		// detail mode it closes this screen, and the event is consumed either way.
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK){	
			if (!mIsDetail){ //从切换卡入口进入
				Intent intent = new Intent(mContext,StartActivity.class);
				intent.setAction("switch_tab");
				startActivity(intent);
			}else{
				finish();
			}
			res = true;
		}else{
			res =  super.dispatchKeyEvent(event);
		}
		return res;
		}

	/**
	 * get shopping cart
	 */
	public void getShoppingCart(){
		// Without a network the handler shows the network error and no thread starts.
		if (PriviLiaCommon.verifyNetwork(mContext)){
			new Thread(){
				public void run(){
					try {
						// Runs on a worker thread; mCartState and mShoppingCart are only read
						// after the message below reaches the UI thread.
						mCartState = PriviLiaCommon.getPriviLiaInfo().getShoppingCart();
						if (mCartState != null){
							if (mCartState.state.errorCode == 0){
								// A successful reply without a cart keeps the previous
								// mShoppingCart, so updata redraws the old data.
								if (mCartState.shoppingcart != null){
									mShoppingCart = mCartState.shoppingcart;
								}
							    mHandler.sendEmptyMessage(11113);
							}else{
								Message message = new Message();
								message.what = 11118;
								message.obj = mCartState.state.errorDetail;
								mHandler.sendMessage(message);
							}
						}else{
							mHandler.sendEmptyMessage(11118);
						}

					}  catch (WeiboException e) {
						// A login error goes to the handler's login case; any other status becomes
						// a timeout-style toast.
						if (e.getStatusCode() == PriviLiaInfo.ERROR_LOGIN){		// 未登录
							mHandler.sendEmptyMessage(11332);
						}else{
							Message msg = new Message();
							msg.what = 11820;
							// The status code is used as a string resource id to get the toast
							// text.
							msg.obj = mContext.getResources().getString(e.getStatusCode());
							mHandler.sendMessage(msg);																
						}
					}
				}
			}.start();
		}else{
			mHandler.sendEmptyMessage(11116);
		}
	}

	/**
	 * show cancel button
	 */
	public void showCancelBtn(boolean isShow){
		for (int i = 0; (mAdapterMap != null)&&(i < mAdapterMap.size()); i++){
			if ((mShoppingCart != null) && (mShoppingCart.shops != null) && (i < mShoppingCart.shops.size())){
				mAdapterMap.get(mShoppingCart.shops.get(i).shopId).mIsCancel = isShow;
				mAdapterMap.get(mShoppingCart.shops.get(i).shopId).notifyDataSetChanged();
			}
		}
	}

	/**
	 * add shopping cart
	 */
	private void addShoppingCart(final long productId,final int quantity){
		if (PriviLiaCommon.verifyNetwork(mContext)){
			new Thread(){
				public void run(){
					try {
						// Same reply handling as getShoppingCart, but success posts
						// UPDATE_SHOPPINGCART instead of the fetch-success code.
						mCartState = PriviLiaCommon.getPriviLiaInfo().addShoppingCart(productId, quantity);
						if (mCartState != null){
							if (mCartState.state.errorCode == 0){
								if (mCartState.shoppingcart != null){
									mShoppingCart = mCartState.shoppingcart;
								}
							    mHandler.sendEmptyMessage(UPDATE_SHOPPINGCART);
							}else{
								Message message = new Message();
								message.what = 11118;
								message.obj = mCartState.state.errorDetail;
								mHandler.sendMessage(message);
							}
						}else{
							mHandler.sendEmptyMessage(11118);
						}

					}  catch (WeiboException e) {
						if (e.getStatusCode() != PriviLiaInfo.ERROR_LOGIN){		// 非未登录错误
						  Message msg = new Message();
						  msg.what = 11820;
                          msg.obj = mContext.getResources().getString(e.getStatusCode());
                          mHandler.sendMessage(msg);	
						}else{
							// Set before posting so the handler opens LoginActivity without a
							// result.
							mRefreshCart = true;
							mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
							mHandler.sendEmptyMessage(11332);
						}
					}
				}
			}.start();
		}else{
			mHandler.sendEmptyMessage(11116);
		}
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.editbtn:
			// The button's text holds the mode: "modify" enters edit mode, "complete" leaves it,
			// and any other text does nothing.
			if (mEditBtn.getText().equals(getResources().getString(R.string.modify))){
				showCancelBtn(true);
				mIsShowEdit = true;
				mClearBtn.setVisibility(View.GONE);
				mEditBtn.setText(getResources().getString(R.string.complete));
			}else if (mEditBtn.getText().equals(getResources().getString(R.string.complete))){
				showCancelBtn(false);
				mIsShowEdit = false;
				mClearBtn.setVisibility(View.VISIBLE);
				mEditBtn.setText(getResources().getString(R.string.modify));
			}
			break;
		case R.id.clearbtn:
			mIsClear = true;
			// Needs a loaded cart with at least one shop; mShopIndex picks the selected one, and
			// the refetch it starts ends in updata's clear branch.
			mShopId = mShoppingCart.shops.get(mShopIndex).shopId;
			mHandler.sendEmptyMessage(11112);
			break;
		}
	}
}
