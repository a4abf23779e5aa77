/*
 * Shows one order, looked up by the "orderid" extra, and lets the user copy its number, open a
 * product, follow delivery, pay or cancel. Each request runs on a plain worker thread and reports
 * back by posting a code to mHandler, whose switch drives the UI: 11112 opens a progress dialog
 * and starts getOrderDetail, 11113 binds the result through updata, and the error codes toast or
 * open the login page. mPaymentList and mProductList are shared with the two list adapters and are
 * refilled on the UI thread before updata notifies them. After a login, mErrorCode decides which
 * request onActivityResult repeats, and mRegisterReceiver tracks whether the pay-result receiver
 * is registered.
 */
package com.privilia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.unionpay.UPPayAssistEx;
import com.privilia.adapter.OrderDetailPayWayAdapter;
import com.privilia.adapter.OrderDetailProductAdapter;
import com.privilia.global.FeatureFunction;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.net.PriviLiaInfo;
import com.privilia.uppay.InitTask;
import com.privilia.uppay.PayResultReceiver;
import com.privilia.uppay.UPPayUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import sinaweibo.WeiboException;

/**
 * Acts as its own long-click, item-click and click listener, so each callback below tells its
 * sources apart by view id.
 */
public class OrderDetailActivity extends BaseActivity implements View.OnLongClickListener,
		AdapterView.OnItemClickListener,View.OnClickListener {
	/**
	 * Filled from the order_detail layout in initComponent and written by updata on the UI thread.
	 */
	private TextView mOrderNumText, mOrderStateText,
			mUserInfoText, mDeliveryTypeText, mDeliveryPriceText,
			 mNeedPayText,mNeedInvoiceText,mTotalProductPrice;
	private ImageView mDeliveryIcon;
	private ListView mProductListView, mPayWayListView;
	private Button mPayBtn, mCancelOrderBtn;
	private OrderDetailProductAdapter<PriviLiaEntity.OrderProduct> mProductAdapter;
	private OrderDetailPayWayAdapter mPaywayAdapter;
	/**
	 * Backs mPaywayAdapter. After a load its first entry is a header Payment whose status has id 0
	 * and the order_detail_payway label, followed by the order's own payments. updata walks this
	 * list, header included.
	 */
	private List<PriviLiaEntity.Payment> mPaymentList = new ArrayList<PriviLiaEntity.Payment>();
	/**
	 * Backs mProductAdapter, so a row position in onItemClick indexes straight into this list.
	 */
	private List<PriviLiaEntity.OrderProduct> mProductList = new ArrayList<PriviLiaEntity.OrderProduct>();
	private ProgressDialog mProgressDialog;
	private Context mContext;
	private LinearLayout mBackBtn,mDeliveryLayout,mChooseFeeLayout;
	private LayoutInflater mInflater;
	/**
	 * Written on the worker thread in getOrderGenorder just before PAY_INTIME is posted, and read
	 * by the handler for that message.
	 */
	private PriviLiaEntity.GenOrderForm mGenOrder;
	private PayResultReceiver mReceiver;
	private PriviLiaEntity.OrderDetail mOrderDetail;
	private String mOrderId;
	/**
	 * Tells onActivityResult what to repeat after a successful login: 0 reloads the order and 1
	 * repeats cancelOrder. Only cancelOrder's login failure sets it to 1.
	 */
	private int mErrorCode = 0;
	/**
	 * True while no receiver is registered. updata registers one for payment id 22 and clears it.
	 * CANCEL_ORDER_SUCCESS and PAY_SUCCESS unregister and set it back, and onDestroy unregisters
	 * only while it is false, so the receiver is never registered twice.
	 */
	private boolean mRegisterReceiver = true;
	/**
	 * Set once a cancel succeeds, so the back key and the back button return RESULT_OK to the
	 * caller.
	 */
	private boolean mIsCancel = false;
	
	//支付参数
	private static final int PLUGIN_NOT_INSTALLED = -1;//无插件
	private static final int PLUGIN_NEED_UPGRADE = 2;//插件需要升级
	/**
	 * Passed unchanged as the mode argument of UPPayAssistEx.startPay in isPay.
	 */
	private String mMode = "00";

	/**
	 * What codes for mHandler. They must stay distinct from the literal codes (11112, 11113,
	 * 11116, 11118, 11332, 11820) that the same switch also handles.
	 */
	public static final int CANCEL_ORDER_SUCCESS = 0x2BFF;
	public static final int CANCEL_ORDER_FAIL = 0x2C00;
	public static final int SHOW_PROGRESS_DIALOG = 0x2C01;
	public static final int HIDE_PROGRESS_DIALOG = 0x2C02;
	public static final int PAY_INTIME = 0x2C03;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.order_detail);
		mContext = this;
		initComponent();
		// Reuses the handler's 11112 path, so the first load behaves exactly like a reload after
		// payment: show the loading dialog, then fetch.
		Message message = mHandler.obtainMessage(11112,mContext.getResources().getString(R.string.loading));
		mHandler.sendMessage(message);
	}

	private void initComponent() {
		mOrderNumText = (TextView) findViewById(R.id.order_num);
		// The listener is set, but onLongClick returns false, so the long press is not consumed
		// and the context menu registered next can open.
		mOrderNumText.setOnLongClickListener(this);
		registerForContextMenu(mOrderNumText);
		mDeliveryIcon = (ImageView) findViewById(R.id.delivery_icon);
		// Hidden until updata finds a status that has shipping information.
		mDeliveryIcon.setVisibility(View.GONE);
		mOrderStateText = (TextView) findViewById(R.id.order_state);
		mUserInfoText = (TextView) findViewById(R.id.user_info);
		mDeliveryTypeText = (TextView) findViewById(R.id.delivery_type);
		mDeliveryPriceText = (TextView) findViewById(R.id.order_price);
		mNeedInvoiceText=(TextView)findViewById(R.id.invoice);
		mPayWayListView = (ListView) findViewById(R.id.pay_waylist);
		mPayWayListView.setCacheColorHint(0); //去除默认背景
        mPayWayListView.setDivider(getResources().getDrawable(R.drawable.devider_line));  
		mProductListView = (ListView) findViewById(R.id.productlist);
		mProductListView.setCacheColorHint(0); //去除默认背景
		mProductListView.setSelector(R.drawable.app_list_corner_shape);
        mProductListView.setDivider(getResources().getDrawable(R.drawable.devider_line));  
		mProductListView.setOnItemClickListener(this);
		mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		// Every request in this class sends this id, and the delivery page receives it too.
		mOrderId = this.getIntent().getStringExtra("orderid");
		mTotalProductPrice=(TextView)findViewById(R.id.product_price);
		mNeedPayText=(TextView)findViewById(R.id.need_pay_price);
		mPayBtn = (Button)findViewById(R.id.payBtn);
		mPayBtn.setOnClickListener(this);
		mCancelOrderBtn = (Button)findViewById(R.id.cancel_order_btn);
		mCancelOrderBtn.setOnClickListener(this);
		mDeliveryLayout = (LinearLayout)findViewById(R.id.deliverylayout);
		// Also hidden until the status allows it. Tapping it opens DeliveryInfoActivity from
		// onClick.
		mDeliveryLayout.setVisibility(View.GONE);
		mDeliveryLayout.setOnClickListener(this);
		// Used by updata to inflate one check_order_item row per fee line.
		mInflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		mChooseFeeLayout=(LinearLayout)findViewById(R.id.choosetypelayout);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the payment plugin returns an Intent; the login page returns none.
		if (data != null) {
			String msg = "";
			/* Pay and request result according to the data of the return */
			String payResult = data.getExtras().getString("pay_result");
			if (payResult.equalsIgnoreCase("success")) {
				msg = "支付成功！";
				// A successful payment reloads the order through 11112, so the state and buttons
				// refresh.
				mHandler.sendEmptyMessage(11112);
			} else if (payResult.equalsIgnoreCase("fail")) {
				msg = "支付失败！";
			} else if (payResult.equalsIgnoreCase("cancel")) {
				msg = "您取消了支付！";
			}
			Toast.makeText(mContext, msg,Toast.LENGTH_SHORT).show();
		}
		// Request code 1 is the LoginActivity started by the 11332 message.
		switch (requestCode) {
		case 1: // login
			if(resultCode == RESULT_OK){
				// For example, a cancel that failed with the login error left mErrorCode at 1, so
				// a successful login sends the cancel again instead of reloading.
				if(mErrorCode == 0){
					mHandler.sendEmptyMessage(11112);
				}else if(mErrorCode == 1){
					cancelOrder();
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Binds mOrderDetail to the views. It runs only from the 11113 case, on the UI thread, after
	 * the Runnable in getOrderDetail has refilled the shared lists.
	 */
	private void updata() {
		// delivery states that have shipping information
		if(mOrderDetail.order.processStatus.id==8004L||
				mOrderDetail.order.processStatus.id==8005L||
				mOrderDetail.order.processStatus.id==8009L||
				mOrderDetail.order.processStatus.id==8011L)
		{
			mDeliveryIcon.setVisibility(View.VISIBLE);
			mDeliveryLayout.setVisibility(View.VISIBLE);
		}

		mOrderNumText.setText(mOrderDetail.order.orderId);
		mOrderStateText.setText(mOrderDetail.order.processStatus.name);
		// An empty mobile counts as missing and the phone is shown. With a consignee but neither
		// mobile nor phone, mUserInfoText keeps its previous text.
		if(mOrderDetail.order.consignee != null){
			if(mOrderDetail.order.consignee.mobile != null && !mOrderDetail.order.consignee.mobile.equals("")){
				mUserInfoText.setText(mOrderDetail.order.consignee.consignee+"\n"
						+ mOrderDetail.order.consignee.province.name
						+ " " + mOrderDetail.order.consignee.city.name + " " +
						mOrderDetail.order.consignee.district.name
						+ " " + mOrderDetail.order.consignee.address + "\n"
						+ mOrderDetail.order.consignee.mobile);
			}else if(mOrderDetail.order.consignee.phone != null){
				mUserInfoText.setText(mOrderDetail.order.consignee.consignee+"\n"
						+ mOrderDetail.order.consignee.province.name
						+ " " + mOrderDetail.order.consignee.city.name + " " +
						mOrderDetail.order.consignee.district.name
						+ " " + mOrderDetail.order.consignee.address + "\n"
						+ mOrderDetail.order.consignee.phone);
			}
		}

		mDeliveryTypeText.setText(mOrderDetail.order.deliveryType.name);
		mDeliveryPriceText.setText(mContext.getResources().getString(R.string.price_rmb)
				+" "+mOrderDetail.order.deliveryFee);
		if(mOrderDetail.order.invoiceList!=null&&mOrderDetail.order.invoiceList.size()!=0){
			mNeedInvoiceText.setText(mContext.getResources().getString(R.string.yes));
		}else{
			mNeedInvoiceText.setText(mContext.getResources().getString(R.string.no));
		}
		mTotalProductPrice.setText(mContext.getResources().getString(R.string.price_rmb)
				+" "+mOrderDetail.order.salePrice);
		// Clears the fee rows first, so a reload after paying or cancelling rebuilds them rather
		// than adding a second set.
		mChooseFeeLayout.removeAllViews();
		// The delivery fee row uses the add sign, and its price is price_rmb followed directly by
		// the fee, without the space used in mDeliveryPriceText.
		if(mOrderDetail.order.deliveryFee!=0){
			View view=mInflater.inflate(R.layout.check_order_item, null);
			TextView feeName=(TextView)view.findViewById(R.id.feename);
			TextView sub=(TextView)view.findViewById(R.id.sub);
			TextView price=(TextView)view.findViewById(R.id.balance_price);
			feeName.setText(mContext.getResources().getString(R.string.yun)+"      "+mContext.getResources().getString(R.string.fei));
			sub.setText(mContext.getResources().getString(R.string.add));
			price.setText(mContext.getResources().getString(R.string.price_rmb)+mOrderDetail.order.deliveryFee);
			mChooseFeeLayout.addView(view);
		}
		// Every entry gets a row with the sub sign, but a row is added only for payment ids 15, 20
		// and 21. The header entry (id 0) and any other id are inflated and then dropped.
		for(int i=0;i<mPaymentList.size();i++){
			View view=mInflater.inflate(R.layout.check_order_item, null);
			TextView feeName=(TextView)view.findViewById(R.id.feename);
			TextView sub=(TextView)view.findViewById(R.id.sub);
			TextView price=(TextView)view.findViewById(R.id.balance_price);
			sub.setText(mContext.getResources().getString(R.string.sub));
			price.setText(mContext.getResources().getString(R.string.price_rmb)+mPaymentList.get(i).payMoney);

			if(mPaymentList.get(i).payment.id==15){
				feeName.setText(mContext.getResources().getString(R.string.check_order_balance));
				mChooseFeeLayout.addView(view);
			}else if(mPaymentList.get(i).payment.id==20){
				feeName.setText(mContext.getResources().getString(R.string.check_order_gift));
				mChooseFeeLayout.addView(view);
			}else if(mPaymentList.get(i).payment.id==21){
				feeName.setText(mContext.getResources().getString(R.string.check_order_giftcard));
				mChooseFeeLayout.addView(view);
			}

		}
		// A discount row appears only when saveMoney is non-zero, with the sub sign like the
		// payment rows.
		if(mOrderDetail.order.saveMoney!=0){
			View view=mInflater.inflate(R.layout.check_order_item, null);
			TextView feeName=(TextView)view.findViewById(R.id.feename);
			TextView sub=(TextView)view.findViewById(R.id.sub);
			TextView price=(TextView)view.findViewById(R.id.balance_price);
			feeName.setText(mContext.getResources().getString(R.string.save_money));
			sub.setText(mContext.getResources().getString(R.string.sub));
			price.setText(mContext.getResources().getString(R.string.price_rmb)+mOrderDetail.order.saveMoney);
			mChooseFeeLayout.addView(view);
		}
		mNeedPayText.setText(mContext.getResources().getString(R.string.price_rmb)
				+" "+mOrderDetail.order.requidPayMoney);
		// waiting for payment, paid online
		if(mOrderDetail.order.processStatus.id == 8001L
				&&mOrderDetail.order.payType.id == 5001L){
			// Walks order.paymentList, not mPaymentList, so there is no header here. Each pass
			// overwrites the button's state, so the last payment with id 1, 3, 4 or 22 decides it.
			// For example, payments with ids 15 then 22 leave the union-pay button showing. Other
			// ids, or an empty list, leave the button as it was.
			for(int i=0;i<mOrderDetail.order.paymentList.size();i++){
				// With nothing left to pay, the button is hidden whatever the payment type.
				if(mOrderDetail.order.requidPayMoney==0.0f){
					mPayBtn.setVisibility(View.GONE);
				}else{
					switch ((int)mOrderDetail.order.paymentList.get(i).payment.id){
						case 1:
							mPayBtn.setVisibility(View.GONE);
							break;
						case 3:
							mPayBtn.setVisibility(View.VISIBLE);
							mPayBtn.setText(mContext.getResources().getString(R.string.done_remittance));
							break;
						case 4:
							mPayBtn.setVisibility(View.VISIBLE);
							mPayBtn.setText(mContext.getResources().getString(R.string.done_transfer));
							break;
						case 22:
							// Guarded by the flag, so a reload with payment id 22 does not
							// register a second receiver.
							if(mRegisterReceiver){
								IntentFilter filter = new IntentFilter(
										"com.unionpay.uppay.payResult");
								// The receiver is given mHandler, so it can post to the same
								// switch that handles PAY_SUCCESS.
								mReceiver = new PayResultReceiver(mHandler);
								registerReceiver(mReceiver, filter);
								mRegisterReceiver = false;
							}
							mPayBtn.setVisibility(View.VISIBLE);
							mPayBtn.setText(mContext.getResources().getString(R.string.undo_unionpay));
							break;
					}
				}
			}
		}else{
			mPayBtn.setVisibility(View.GONE);
		}
		// Cancelling is offered only for statuses 8001 and 8002. Any other status hides the
		// button.
		if(mOrderDetail.order.processStatus.id == 8001L||
				mOrderDetail.order.processStatus.id == 8002L){
			mCancelOrderBtn.setVisibility(View.VISIBLE);
		}else{
			mCancelOrderBtn.setVisibility(View.GONE);
		}
		updateListView();
	}

	/**
	 * The first call creates each adapter over the shared list. Later calls only notify, because
	 * the lists are refilled in place rather than replaced.
	 */
	private void updateListView() {
		if (mProductAdapter != null) {
			mProductAdapter.notifyDataSetChanged();
		} else {
			mProductAdapter = new OrderDetailProductAdapter<PriviLiaEntity.OrderProduct>(
					mContext, mProductList);
			mProductListView.setAdapter(mProductAdapter);
		}
		
		if (mPaywayAdapter != null) {
			mPaywayAdapter.notifyDataSetChanged();
		} else {
			mPaywayAdapter = new OrderDetailPayWayAdapter(
					mContext, mPaymentList);
			mPayWayListView.setAdapter(mPaywayAdapter);
		}
	}

	/**
	 * Each call builds a new dialog and replaces the reference that hideProgressDialog dismisses.
	 */
	private void showProgressDialog(String message) {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
	}

	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			// Clearing the reference makes repeated hides harmless, since many handler cases call
			// this whether or not a dialog is showing.
			mProgressDialog = null;
		}

	}

	@Override
	protected void onDestroy() {
		// Checking both values means nothing is unregistered when no receiver was registered.
		if (!mRegisterReceiver && mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		hideProgressDialog();
		freeBitmap();
		System.gc();
		super.onDestroy();
	}

	/**
	 * Looks up product images by their Integer position tag and points them back at the default
	 * cover before the adapter's buffered bitmaps are freed, so no visible ImageView keeps drawing
	 * a freed bitmap.
	 */
	private void freeBitmap() {
		if(mProductAdapter !=null&&mProductList != null){
			for (int i = 0; i < mProductList.size(); i++) {
				ImageView productImage = (ImageView) mProductListView.findViewWithTag(i);
				if(productImage != null){
					productImage.setImageBitmap(null);
					productImage.setImageResource(R.drawable.shop_default_cover);
				}
			}
			FeatureFunction.freeBitmap(mProductAdapter.getImageBuffer());
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		// Back is handled on key release, the same way as the back button in onClick, so the
		// cancel result reaches the caller either way.
		if(event.getAction() == KeyEvent.ACTION_UP){
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if(mIsCancel){
					setResult(RESULT_OK);
				}
				finish();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = null;
		switch (parent.getId()) {
		case R.id.productlist:
			intent = new Intent(mContext,ProductDetailActivity.class);
			// position indexes mProductList, the list the adapter shows.
			intent.putExtra("productid", mProductList.get(position).productSale.productId);
			mContext.startActivity(intent);
			break;
		}
	}
	
	/**
	 * Used by the union-pay button. It fetches a transaction number on a worker thread and hands
	 * it to isPay. A server error or a WeiboException still calls isPay with an empty number. A
	 * null response or a null form does nothing, and so does having no network.
	 */
	public void getNewOrderGenorder() {
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			new Thread() {
				public void run() {
				    try {
						PriviLiaEntity.OrderGenorder genorder = PriviLiaCommon.getPriviLiaInfo().getOrderGenorder(mOrderId);
						if(genorder != null){
							if(genorder.state.errorCode ==0){
								if(genorder.genOrderForm != null){
									isPay(genorder.genOrderForm.tn);
								}
							}else {
								isPay("");
							}
						}
					} catch (WeiboException e) {
						isPay("");
						Log.e("新银联接口异常",e.toString());
					}
				}
			}.start();
		}
	}

	/**
	 * Starts the UnionPay plugin with the transaction number and mMode. If the plugin is missing
	 * or needs an upgrade, it asks for the install. The payment outcome comes back to
	 * onActivityResult as the "pay_result" extra.
	 */
	public void isPay(String tn) {
		int ret = UPPayAssistEx.startPay(this, null, null, tn, mMode);
		if (ret == PLUGIN_NEED_UPGRADE || ret == PLUGIN_NOT_INSTALLED) {
			Log.e("需要重新安装控件",
					"没有发现插件或需要升级 plugin not found or need upgrade!!!");
			UPPayAssistEx.installUPPayPlugin(this);
		}
	}

	/**
	 * Fetches the order's payment form. On success it stores the form in mGenOrder and posts
	 * PAY_INTIME. A missing form only hides the dialog, and a server error posts 11118 with the
	 * error detail.
	 */
	public void getOrderGenorder() {
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			new Thread() {
				public void run() {
				    try {
						PriviLiaEntity.OrderGenorder genorder = PriviLiaCommon.getPriviLiaInfo().getOrderGenorder(mOrderId);
						if(genorder != null){
							if(genorder.state.errorCode ==0){
								if(genorder.genOrderForm != null){
									mGenOrder = genorder.genOrderForm;
									mHandler.sendEmptyMessage(PAY_INTIME);
								}else{
									mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
								}
							}else {
								Message message = new Message();
								message.what = 11118;
								message.obj = genorder.state.errorDetail;
								mHandler.sendMessage(message);

							}
						}else{
							mHandler.sendEmptyMessage(11118);
						}
					} catch (WeiboException e) {
						// 5502: authentication failed, log in again
						if(e.getStatusCode() == PriviLiaInfo.ERROR_LOGIN){
							// Posting 11113 first closes the dialog and rebinds the order already
							// held, and then 11332 opens the login page.
							mHandler.sendEmptyMessage(11113);
							mHandler.sendEmptyMessage(11332);
						}else{
							Message msg = new Message();
							msg.what = 11820;
							// The exception's status code is used directly as a string resource id
							// to build the message.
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

	public void getOrderDetail() {
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			new Thread() {
				public void run() {
				    try {
				    	// Assigned on the worker thread. updata reads it later on the UI thread,
				    	// once 11113 is handled.
				    	mOrderDetail = PriviLiaCommon.getPriviLiaInfo().getOrderDetail(mOrderId);
						if(mOrderDetail != null){
							if(mOrderDetail.state.errorCode == 0){
								if(mOrderDetail.order != null){
									// The adapters' lists change on the UI thread, ahead of the 11113 that
									// notifies them.
									final PriviLiaEntity.Order order = mOrderDetail.order;
									runOnUiThread(new Runnable() {
										public void run() {
											// A list is replaced only when the new one is
											// non-empty, so an order that comes back with no
											// payments keeps the earlier entries on screen.
											if(order.paymentList != null && order.paymentList.size() !=0){
												// Builds the header row that heads the payment list,
												// with status id 0 and the order_detail_payway
												// label.
												PriviLiaEntity.Payment payment = PriviLiaCommon.getPriviLiaEntity().new Payment();
												PriviLiaEntity.Status status = PriviLiaCommon.getPriviLiaEntity().new Status(0L,
														mContext.getResources().getString(R.string.order_detail_payway));
												payment.payment = status;
												if(mPaymentList != null && mPaymentList.size() !=0){
													mPaymentList.clear();
												}
												mPaymentList.add(payment);
												mPaymentList.addAll(order.paymentList);
											}
											if(order.itemList != null && order.itemList.size() != 0){
												if(mProductList != null && mProductList.size() != 0){
													mProductList.clear();
												}
												mProductList.addAll(order.itemList);
											}
										}
									});
								}
								// Posted after runOnUiThread on the same main looper, so the lists
								// are already refilled when updata runs.
								mHandler.sendEmptyMessage(11113);
							}else {
								Message message = new Message();
								message.what = 11118;
								message.obj = mOrderDetail.state.errorDetail;
								mHandler.sendMessage(message);

							}
						}else{
							mHandler.sendEmptyMessage(11118);
						}
					} catch (WeiboException e) {
						// 5502: authentication failed, log in again
						if(e.getStatusCode() == PriviLiaInfo.ERROR_LOGIN){
							// Unlike getOrderGenorder, a login failure here only hides the dialog
							// before opening the login page. mErrorCode stays as it is.
							mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
							mHandler.sendEmptyMessage(11332);
						}else{
							Message msg = new Message();
							msg.what = 11820;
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
	 * Asks the server to cancel mOrderId. Success posts CANCEL_ORDER_SUCCESS, which reloads the
	 * order. A refusal hides the dialog and then posts CANCEL_ORDER_FAIL with the server's detail.
	 * Having no network does nothing.
	 */
	private void cancelOrder() {
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			new Thread() {
				public void run() {
				    try {
						PriviLiaEntity.CancelState state = PriviLiaCommon.getPriviLiaInfo().cancelOrder(mOrderId);
						if(state.state.errorCode == 0){
							mHandler.sendEmptyMessage(CANCEL_ORDER_SUCCESS);
						}else{
							mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
							Message msg = new Message();
							msg.what = CANCEL_ORDER_FAIL;
							msg.obj = state.state.errorDetail;
							mHandler.sendMessage(msg);
						}
					} catch (WeiboException e) {
						// 5502: authentication failed, log in again
						if(e.getStatusCode() == PriviLiaInfo.ERROR_LOGIN){
							mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
							// Set before 11332 is posted, so when the login page returns OK,
							// onActivityResult repeats the cancel.
							mErrorCode = 1;
							mHandler.sendEmptyMessage(11332);
						}else{
							Message msg = new Message();
							msg.what = 11820;
							msg.obj = mContext.getResources().getString(e.getStatusCode());
							mHandler.sendMessage(msg);
						}
					}
				}
			}.start();
		}
	}
	
	/**
	 * Created during the activity's construction, so it handles messages on the main thread. That
	 * is why worker threads route every view change through it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HIDE_PROGRESS_DIALOG:
				hideProgressDialog();
				break;
			case SHOW_PROGRESS_DIALOG:
				String msgStr=(String)msg.obj;
				showProgressDialog(msgStr);
				break;
			case 11113: // bind data
				hideProgressDialog();
				updata();
				break;
			case 11118: // load data error
				hideProgressDialog();
				String error_Detail = (String) msg.obj;
				if(error_Detail != null && !error_Detail.equals("")){
					Toast.makeText(mContext, error_Detail,Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(mContext, R.string.load_error,Toast.LENGTH_LONG).show();
				}
				break;
			case 11116: // network error
				hideProgressDialog();
				Toast.makeText(mContext,R.string.network_error,Toast.LENGTH_LONG).show();
				break;
			case CANCEL_ORDER_SUCCESS:
				// A cancelled order can no longer be paid, so the pay-result receiver is dropped
				// before the order is reloaded.
				if(!mRegisterReceiver){
					unregisterReceiver(mReceiver);
					mRegisterReceiver = true;
				}
				mIsCancel = true;
				Toast.makeText(mContext,
						mContext.getResources().getString(
								R.string.cancel_order_success),
						Toast.LENGTH_SHORT).show();
				// Calls getOrderDetail directly, without 11112, so the dialog opened by the cancel
				// button stays until 11113 or an error hides it.
				getOrderDetail();
				break;
			case CANCEL_ORDER_FAIL:
				// The dialog is already gone, because cancelOrder posts HIDE_PROGRESS_DIALOG
				// first. For example, a detail "X" gives the toast text cancel_order_fail + ",X".
				String errorMsg = (String) msg.obj;
				String baseError = mContext.getResources().getString(
						R.string.cancel_order_fail);
				if (errorMsg != null && !errorMsg.equals("")) {
					baseError += "," + errorMsg;
				}
				Toast.makeText(mContext, baseError, Toast.LENGTH_SHORT).show();
				break;
			case 11820: // request timeout
				hideProgressDialog();
				String message = (String) msg.obj;
				if(message == null || message.equals("")){
					message = mContext.getResources().getString(R.string.timeout);
				}
				Toast.makeText(mContext,message,Toast.LENGTH_LONG).show();
				break;
			case 11332: // login
				Intent intent = new Intent(mContext,LoginActivity.class);
				startActivityForResult(intent, 1);
				break;
			case 11112: // loading data
				String msgString=(String) msg.obj;
				showProgressDialog(msgString);
				getOrderDetail();
				break;
			// After any payment result, the receiver is removed and the order is reloaded through
			// 11112. If the order still waits for payment, updata registers the receiver again.
			case PriviLiaCommon.PAY_SUCCESS: // pay result received, reload the order
				if(!mRegisterReceiver){
					unregisterReceiver(mReceiver);
					mRegisterReceiver = true;
				}
				Message paymessage = mHandler.obtainMessage(11112,
						mContext.getResources().getString(R.string.loading));
				mHandler.sendMessage(paymessage);
				break;
			case PAY_INTIME:
				hideProgressDialog();
				// Starts InitTask with the stored form only if the plugin is already installed.
				// Otherwise checkUPPay starts the install or shows a dialog, and the user has to
				// tap again.
				if(checkUPPay()){
					new InitTask(mContext).execute(mGenOrder.spid,mGenOrder.sysProvide,mGenOrder.paaData);
				}
				break;
			}
		}
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_btn:
			if(mIsCancel){
				setResult(RESULT_OK);
			}
			finish();
			break;
		case R.id.deliverylayout:
			if(mOrderDetail.order != null && mOrderDetail.order.processStatus != null){
				Intent intent = new Intent(mContext,DeliveryInfoActivity.class);
				intent.putExtra("orderid", mOrderId);
				startActivity(intent);
			}
			break;
		case R.id.payBtn:
			// updata picks the button text from the payment id, so the text is compared here to
			// choose the action: undo_unionpay fetches a transaction number and done_remittance
			// opens one web page.
			if(mPayBtn.getText().toString().trim().equals(mContext.getResources().getString(R.string.undo_unionpay))){
				getNewOrderGenorder();
				break;
			}else if(mPayBtn.getText().toString().trim().equals(mContext.getResources().getString(R.string.done_remittance))){
				Intent webintent = new Intent(mContext, WebActivity.class);
				webintent.putExtra("url", "http://www.bookstore.example/fragment/43");
				webintent.putExtra("title", mContext.getResources().getString(R.string.done_remittance));
				startActivity(webintent);
				break;
			}
			// Any other text, which updata sets only for payment id 4 (done_transfer), opens the
			// second web page.
			Intent webintent = new Intent(mContext, WebActivity.class);
			webintent.putExtra("url", "http://www.bookstore.example/fragment/44");
			webintent.putExtra("title", mContext.getResources().getString(R.string.done_transfer));
			startActivity(webintent);
			break;
		case R.id.cancel_order_btn:
			// Posting the dialog message before cancelOrder starts means the handler shows the
			// dialog before any result the worker thread posts can arrive.
			Message message = mHandler.obtainMessage(
					SHOW_PROGRESS_DIALOG,
				mContext.getResources().getString(
							R.string.cancel_order_loading));
			mHandler.sendMessage(message);
			cancelOrder();
			break;
		}
	}

	/**
	 * 检查是否安装银联支付插件
	 * 
	 */
	private boolean checkUPPay() {
		// Returns true only when the plugin package is already installed. Otherwise it either
		// copies UPPayPlugin.apk from the assets into the files directory and installs it from
		// there, or shows a dialog if the copy fails, and returns false either way.
		boolean isInstalled = false;
		if (!UPPayUtils.checkApkExist(this, "com.unionpay.uppay")) {
			if (UPPayUtils.retrieveApkFromAssets(this, "UPPayPlugin.apk",
					"UPPayPlugin.apk")) {
				String fileName = this.getFilesDir().getAbsolutePath();
				StringBuilder builder = new StringBuilder();
				builder.append(fileName).append(File.separator)
						.append("UPPayPlugin.apk");
				UPPayUtils.installApp(this, builder.toString());
			} else {
				AlertDialog dlg = new AlertDialog(this) {
				};
				dlg.setTitle(mContext.getResources().getString(R.string.unionpay_title));
				dlg.setMessage(mContext.getResources().getString(R.string.unionpay_content));
				
				dlg.setButton(mContext.getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				dlg.show();
				dlg.setCancelable(false);

			}
		} else {
			isInstalled = true;
		}
		return isInstalled;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The copy item is added only for the order number view and only once that view has text,
		// so the menu stays empty before the order loads.
		if(mOrderNumText.getText().toString().trim()!=null&&!mOrderNumText.getText().toString().trim().equals("")&&v.getId() == R.id.order_num){
			menu.setHeaderTitle(getString(R.string.order_detail));
			menu.add(0, 0, 0, getString(R.string.copy_ordernum));
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean flag=false;
		int menuItemIndex = item.getItemId();
		ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// Returns true whenever the order number has text, whatever the item id. Only item 0
		// actually copies the number to the clipboard.
		if(mOrderNumText.getText().toString().trim()!=null&&!mOrderNumText.getText().toString().trim().equals("")){
			String orderNum = mOrderNumText.getText().toString().trim();
			switch (menuItemIndex) {
			case 0:
				cm.setText(orderNum);
				break;
			}
			flag = true;
		}
		return flag;
	}
	
	@Override
	public boolean onLongClick(View v) {
		// Returning false leaves the long press unconsumed, so the context menu registered in
		// initComponent still opens.
		return false;
	}

}
