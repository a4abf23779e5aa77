/*
 * Shows an order-confirmation screen and fetches the order's costs from the server. It reads the
 * chosen items, gift, gift cards, address, delivery, payment, invoice and balance choices from the
 * launching intent, then fills summary fields and the product list. onCreate calls initComponent
 * and then posts message 11112, which shows a progress dialog and calls getReportOrder.
 * getReportOrder runs the cost request on a worker thread and reports every outcome back to
 * mHandler on the main thread. On success, updata fills the prices, adds fee and discount rows and
 * reveals the two buttons, which both open SubmitOrderActivity; a login error opens LoginActivity
 * and retries after a successful login.
 */
package com.privilia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.adapter.OrderDetailProductAdapter;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.net.PriviLiaInfo;

import java.util.ArrayList;

import sinaweibo.WeiboException;

/**
 * Implements both listener interfaces itself, so initComponent registers the activity directly on
 * the list, the back layout, both buttons and the fee layout.
 */
public class CheckOrderActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private LinearLayout mBackBtn;
	private TextView mPaymentName;
	private Context mContext;
	/**
	 * Shop, present, delivery, address and payment come from serializable intent extras.
	 * getReportOrder refuses to query when the shop, its item list, the payment, the delivery or
	 * the address is null; the present is optional.
	 */
	private PriviLiaEntity.Shop mShops;
	private PriviLiaEntity.Present mPresent;
	private PriviLiaEntity.Status mDeliveryType;
	private PriviLiaEntity.Address mAddress;
	private PriviLiaEntity.Status mPaymentType;
	private TextView mUserInfoText;
	private TextView mDeliveryTypeText;
	private TextView mDeliveryPriceText;
	private TextView mTotalProductPrice;
	private TextView mNeedPayText;
	private TextView mNeedInvoiceText;
	private TextView mGiftType;
	private TextView mGiftCardType;
	private TextView mBalanceType;
	private OrderDetailProductAdapter<PriviLiaEntity.ShopItem> mProductAdapter;
	private ListView mProductListView;
	private Button mSubmitBtn;
	private ProgressDialog mProgressDialog;
	/**
	 * Written by the worker thread in getReportOrder and read on the main thread by updata and
	 * onClick after message 11113. It stays null until the first response arrives, which is why
	 * both button handlers check it.
	 */
	private PriviLiaEntity.OrderCost mOrderCost;
	private Button mNextBtn;
	private LinearLayout mChooseFeeLayout;
	private LayoutInflater mInflater;
	/**
	 * Apart from the company name, these take their defaults (0 or false) when the extra is
	 * absent, and they are passed unchanged to produceOrderReport.
	 */
	private long mDeliveryOption;
	private boolean mIsNeedInvocie = false;
	private int mInvoiceType = 0;
	/**
	 * The empty default is replaced in initComponent by getStringExtra, which yields null when the
	 * extra is absent, so the guard in getReportOrder tests for both null and empty.
	 */
	private String mCompanyName = "";
	private boolean mBalance = false;

	/**
	 * Request strings built by getReportOrder: products as id*quantity pairs joined with commas,
	 * and gift card ids joined with commas. mPresentId stays empty when no gift was chosen.
	 */
	private String mProductList = "";
	private String mPresentCardId = "";
	private String mPresentId = "";
	private ArrayList<String> mPresentCardList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setView(R.layout.check_order);
		mContext = this;

		initComponent();
		// Starts the first cost request through the handler, so the progress dialog is shown
		// before getReportOrder runs.
		mHandler.sendEmptyMessage(11112);
	}

	private void initComponent() {
		mShops = (PriviLiaEntity.Shop) getIntent().getSerializableExtra("product");
		mPresent = (PriviLiaEntity.Present) getIntent().getSerializableExtra("gift");
		mDeliveryType = (PriviLiaEntity.Status) getIntent().getSerializableExtra("delivery");
		mAddress = (PriviLiaEntity.Address) getIntent().getSerializableExtra("address");
		mPaymentType = (PriviLiaEntity.Status) getIntent().getSerializableExtra("payment");
		// getStringArrayListExtra returns null when the extra is absent, replacing the empty list,
		// so later uses check for null first.
		mPresentCardList = getIntent().getStringArrayListExtra("giftcard");
		mDeliveryOption = getIntent().getLongExtra("deliveryoption", 0);
		mIsNeedInvocie = getIntent().getBooleanExtra("isneedinvoice", false);
		mInvoiceType = getIntent().getIntExtra("invoicetype", 0);
		mBalance = getIntent().getBooleanExtra("balance", false);
		mCompanyName = getIntent().getStringExtra("companyname");

		mPaymentName = (TextView) findViewById(R.id.paymentname);
		mGiftType = (TextView) findViewById(R.id.gift_type);
		mGiftCardType = (TextView) findViewById(R.id.giftcard_type);
		mBalanceType = (TextView) findViewById(R.id.balance_type);

		if (null != mPaymentType) {
			mPaymentName.setText(mPaymentType.name);
		}

		if (null != mPresent) {
			mGiftType.setText(mContext.getResources().getString(R.string.yes));
		} else {
			mGiftType.setText(mContext.getResources().getString(R.string.no));
		}

		// Gift cards count as chosen only when the list is non-null and has at least one id.
		if (null != mPresentCardList && mPresentCardList.size() != 0) {
			mGiftCardType
					.setText(mContext.getResources().getString(R.string.yes));
		} else {
			mGiftCardType
					.setText(mContext.getResources().getString(R.string.no));
		}

		if (mBalance) {
			mBalanceType
					.setText(mContext.getResources().getString(R.string.yes));
		} else {
			mBalanceType
					.setText(mContext.getResources().getString(R.string.no));
		}

		mUserInfoText = (TextView) findViewById(R.id.user_info);
		mDeliveryTypeText = (TextView) findViewById(R.id.delivery_type);
		mDeliveryPriceText = (TextView) findViewById(R.id.order_price);
		mNeedInvoiceText = (TextView) findViewById(R.id.invoice);

		// Shows the mobile number when it is non-empty, otherwise the phone number. When both are
		// null or empty the field keeps its layout text. Building the text requires province, city
		// and district to be non-null.
		if (null != mAddress) {
			if (null != mAddress.mobile && !mAddress.mobile.equals("")) {
				mUserInfoText.setText(mAddress.consignee + "\n"
						+ mAddress.province.name + " " + mAddress.city.name
						+ " " + mAddress.district.name + " " + mAddress.address
						+ "\n" + mAddress.mobile);
			} else if (null != mAddress.phone && !mAddress.phone.equals("")) {
				mUserInfoText.setText(mAddress.consignee + "\n"
						+ mAddress.province.name + " " + mAddress.city.name
						+ " " + mAddress.district.name + " " + mAddress.address
						+ "\n" + mAddress.phone);
			}
		}

		if (mIsNeedInvocie) {
			mNeedInvoiceText.setText(mContext.getResources().getString(
					R.string.yes));
		} else {
			mNeedInvoiceText.setText(mContext.getResources()
					.getString(R.string.no));
		}

		if (null != mDeliveryType) {
			mDeliveryTypeText.setText(mDeliveryType.name);
		}

		mProductListView = (ListView) findViewById(R.id.productlist);
		mProductListView.setCacheColorHint(0);
		mProductListView.setDivider(getResources().getDrawable(
				R.drawable.devider_line));
		mProductListView.setOnItemClickListener(this);

		mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);

		mTotalProductPrice = (TextView) findViewById(R.id.product_price);
		mNeedPayText = (TextView) findViewById(R.id.need_pay_price);

		mSubmitBtn = (Button) findViewById(R.id.submit_btn);
		mSubmitBtn.setOnClickListener(this);

		mNextBtn = (Button) findViewById(R.id.nextbtn);
		mNextBtn.setOnClickListener(this);

		mChooseFeeLayout = (LinearLayout) findViewById(R.id.choosetypelayout);
		mChooseFeeLayout.setOnClickListener(this);

		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The product list is built from the intent's items before any cost is known, so it shows
		// even if the request later fails.
		updateListView();

		// Both buttons stay hidden until updata finds cost info, so neither can be pressed before
		// a successful response.
		mSubmitBtn.setVisibility(View.GONE);
		mNextBtn.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the startActivityForResult call in handler case 11332. A
		// successful login resends 11112 to retry the cost request; a cancelled login leaves the
		// screen as it is.
		switch (requestCode) {
		// returning from the login screen
		case 1: {
			if (resultCode == RESULT_OK) {
				mHandler.sendEmptyMessage(11112);
			}
		}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Runs on the main thread after message 11113 and does nothing when oredercostinfo is null.
	 * Otherwise it shows the delivery, product and amount-due prices with the currency prefix. It
	 * then appends one row to mChooseFeeLayout for each nonzero amount, in this order: delivery
	 * fee, gift, gift card, balance, then promotion text.
	 */
	private void updata() {
		if (null != mOrderCost.oredercostinfo) {
			mSubmitBtn.setVisibility(View.VISIBLE);
			mNextBtn.setVisibility(View.VISIBLE);
			mDeliveryPriceText.setText(mContext.getResources().getString(
					R.string.price_rmb)
					+ mOrderCost.oredercostinfo.deliveryFee);
			mTotalProductPrice.setText(mContext.getResources().getString(
					R.string.price_rmb)
					+ mOrderCost.oredercostinfo.salePrice);
			mNeedPayText.setText(mContext.getResources().getString(
					R.string.price_rmb)
					+ mOrderCost.oredercostinfo.needPay);

			// The delivery fee row uses the add label, while the gift, gift card and balance rows
			// below use the sub label. For example, a zero delivery fee adds no row, but the fee
			// still appears in mDeliveryPriceText.
			if (mOrderCost.oredercostinfo.deliveryFee != 0) {
				View view = mInflater.inflate(R.layout.check_order_item, null);

				TextView feeName = (TextView) view.findViewById(R.id.feename);
				TextView sub = (TextView) view.findViewById(R.id.sub);
				TextView price = (TextView) view.findViewById(R.id.balance_price);

				feeName.setText(mContext.getResources().getString(R.string.yun)
						+ "      "
						+ mContext.getResources().getString(R.string.fei));
				sub.setText(mContext.getResources().getString(R.string.add));
				price.setText(mContext.getResources().getString(
						R.string.price_rmb)
						+ mOrderCost.oredercostinfo.deliveryFee);

				mChooseFeeLayout.addView(view);
			}

			if (mOrderCost.oredercostinfo.presentMoney != 0) {
				View view = mInflater.inflate(R.layout.check_order_item, null);

				TextView feeName = (TextView) view.findViewById(R.id.feename);
				TextView sub = (TextView) view.findViewById(R.id.sub);
				TextView price = (TextView) view.findViewById(R.id.balance_price);

				feeName.setText(mContext.getResources().getString(
						R.string.check_order_gift));
				sub.setText(mContext.getResources().getString(R.string.sub));
				price.setText(mContext.getResources().getString(
						R.string.price_rmb)
						+ mOrderCost.oredercostinfo.presentMoney);

				mChooseFeeLayout.addView(view);
			}

			if (mOrderCost.oredercostinfo.presentCardMoney != 0) {
				View view = mInflater.inflate(R.layout.check_order_item, null);

				TextView feeName = (TextView) view.findViewById(R.id.feename);
				TextView sub = (TextView) view.findViewById(R.id.sub);
				TextView price = (TextView) view.findViewById(R.id.balance_price);

				feeName.setText(mContext.getResources().getString(
						R.string.check_order_giftcard));
				sub.setText(mContext.getResources().getString(R.string.sub));
				price.setText(mContext.getResources().getString(
						R.string.price_rmb)
						+ mOrderCost.oredercostinfo.presentCardMoney);

				mChooseFeeLayout.addView(view);
			}

			if (mOrderCost.oredercostinfo.accountMoney != 0) {
				View view = mInflater.inflate(R.layout.check_order_item, null);

				TextView feeName = (TextView) view.findViewById(R.id.feename);
				TextView sub = (TextView) view.findViewById(R.id.sub);
				TextView price = (TextView) view.findViewById(R.id.balance_price);

				feeName.setText(mContext.getResources().getString(R.string.check_order_balance));
				sub.setText(mContext.getResources().getString(R.string.sub));
				price.setText(mContext.getResources().getString(R.string.price_rmb)
						+ mOrderCost.oredercostinfo.accountMoney);

				mChooseFeeLayout.addView(view);
			}
			
			// The promotion row hides the sign view and puts the server's promotion text in the
			// price slot instead of an amount.
			if(null != mOrderCost.oredercostinfo.promInfo && !mOrderCost.oredercostinfo.promInfo.equals("")){
				View view = mInflater.inflate(R.layout.check_order_item, null);

				TextView proInfo = (TextView) view.findViewById(R.id.feename);
				TextView sub = (TextView) view.findViewById(R.id.sub);
				sub.setVisibility(View.GONE);
				TextView price = (TextView) view.findViewById(R.id.balance_price);

				proInfo.setText(mContext.getResources().getString(R.string.pro_info));
				price.setText(mOrderCost.oredercostinfo.promInfo);

				mChooseFeeLayout.addView(view);
			}
		}
	}

	/**
	 * Notifies any existing adapter, then installs a new adapter over mShops.itemList when the
	 * list is non-empty. With an empty list, the list view keeps whatever adapter it had. mShops
	 * must be non-null here.
	 */
	private void updateListView() {
		if (null != mProductAdapter) {
			mProductAdapter.notifyDataSetChanged();
		}

		if (null != mShops.itemList && mShops.itemList.size() != 0) {
			mProductAdapter = new OrderDetailProductAdapter<PriviLiaEntity.ShopItem>(
					mContext, mShops.itemList);

			mProductListView.setAdapter(mProductAdapter);
		}
	}

	/**
	 * Created as a field on the main thread, so it is bound to the main looper. The worker thread
	 * in getReportOrder posts here, so all dialog, toast and view changes happen on the UI thread.
	 * Every case except 11112 hides the progress dialog first.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// start loading the order report
			case 11112: {
				showProgressDialog();
				getReportOrder();
			}
				break;

			// the server reported an error
			case 11118: {
				hideProgressDialog();
				// obj holds the server's errorDetail. When obj is null, as with sendEmptyMessage
				// from the guard or from a null response, the generic load_error text is shown.
				String error_Detail = (String) msg.obj;
				if (null == error_Detail || error_Detail.equals("")) {
					Toast.makeText(mContext, R.string.load_error,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG)
							.show();
				}
			}
				break;

			// the request failed
			case 11820: {
				hideProgressDialog();
				// obj holds text looked up from the exception's status code. When it is null or
				// empty, the timeout message is used instead.
				String error = (String) msg.obj;

				if (null == error || error.equals("")) {
					error = mContext.getResources().getString(R.string.timeout);
				}
				Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
			}
				break;

			// the order report was loaded
			case 11113: {
				hideProgressDialog();
				updata();
			}
				break;

			// no network available
			case 11116: {
				hideProgressDialog();
				Toast.makeText(mContext, R.string.network_error,
						Toast.LENGTH_LONG).show();
			}
				break;

			// the user has to log in first
			case 11332: {
				hideProgressDialog();
				// Request code 1 is what onActivityResult checks to retry after login.
				Intent intent = new Intent(mContext, LoginActivity.class);
				startActivityForResult(intent, 1);
			}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Creates a new dialog on each call and keeps only the latest one in mProgressDialog.
	 */
	private void showProgressDialog() {
		mProgressDialog = new ProgressDialog(mContext);
		String message = getResources().getString(R.string.loading);
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
	}

	/**
	 * Clearing the reference makes repeated calls harmless, for example onDestroy after a response
	 * has already hidden the dialog.
	 */
	private void hideProgressDialog() {
		if (null != mProgressDialog) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Dismisses any open dialog before the activity is torn down, so the dialog does not outlive
	 * its window.
	 */
	@Override
	protected void onDestroy() {
		hideProgressDialog();
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Acts only when the back key is released: it sets RESULT_OK, finishes the activity and
		// consumes the event. Key presses and other keys go to the default handling.
		if (event.getAction() == KeyEvent.ACTION_UP
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			finish();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Registered in initComponent but empty, so tapping a product does nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

	}

	/**
	 * Fetches the order totals for the chosen items, address, delivery and payment. Because &&
	 * binds tighter than ||, the guard returns when any required extra is missing, or when a
	 * company invoice has a null or empty name; in that case no request is made and 11118 closes
	 * the dialog with the load error.
	 */
	public void getReportOrder() {
		// a company invoice (type 3461) needs a company name
		if (null == mShops || null == mShops.itemList || null == mPaymentType
				|| null == mDeliveryType || null == mAddress
				|| (mIsNeedInvocie && mInvoiceType == AskforInvoiceActivity.INVOICE_COMPANY)
				&& (null == mCompanyName || mCompanyName.equals(""))) {
			mHandler.sendEmptyMessage(11118);
			return;
		}

		// Reset first so a retry after login does not append to the previous string. The i == 0
		// branch avoids a leading comma. For example, sale ids 12 and 7 with quantities 2 and 1
		// give "12*2,7*1".
		mProductList = "";
		for (int i = 0; i < mShops.itemList.size(); i++) {
			if (i == 0) {
				mProductList = mProductList + mShops.itemList.get(i).productSale.id
						+ "*" + mShops.itemList.get(i).quantity;
			} else {
				mProductList = mProductList + "," + mShops.itemList.get(i).productSale.id
						+ "*" + mShops.itemList.get(i).quantity;
			}
		}

		if (null != mPresent) {
			mPresentId = String.valueOf(mPresent.id);
		}

		// Ids are joined the same way, so ["a", "b"] gives "a,b". When the list is null,
		// mPresentCardId keeps its current value.
		if (null != mPresentCardList) {
			mPresentCardId = "";
			for (int i = 0; i < mPresentCardList.size(); i++) {
				if (i == 0) {
					mPresentCardId = mPresentCardId
							+ mPresentCardList.get(i);
				} else {
					mPresentCardId = mPresentCardId + ","
							+ mPresentCardList.get(i);
				}
			}
		}

		// Without a network connection no thread is started, and 11116 shows the network error
		// instead.
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			// The blocking server call runs off the main thread. The thread only sets mOrderCost
			// and posts messages; it never touches views.
			new Thread() {
				@Override
				public void run() {

					try {
						mOrderCost = PriviLiaCommon.getPriviLiaInfo()
								.produceOrderReport(mBalance, mIsNeedInvocie,
										mInvoiceType, mCompanyName,
										mAddress.addressId, mPresentCardId,
										mPresentId, mDeliveryOption,
										mDeliveryType.id, mPaymentType.id,
										mProductList);

						if (mOrderCost != null) {
							// errorCode 0 means success and triggers updata through 11113. Any
							// other code sends the server's errorDetail as the toast text.
							if (mOrderCost.state.errorCode == 0)
								mHandler.sendEmptyMessage(11113);
							else {
								Message message = new Message();
								message.what = 11118;
								message.obj = mOrderCost.state.errorDetail;
								mHandler.sendMessage(message);
							}
						} else {
							mHandler.sendEmptyMessage(11118);
						}
					} catch (WeiboException e) {
						// 5502: the session needs a login
						if (e.getStatusCode() == PriviLiaInfo.ERROR_LOGIN) {
							mHandler.sendEmptyMessage(11332);
						} else {
							Message message = new Message();
							message.what = 11820;
							message.obj = mContext.getResources().getString(
									e.getStatusCode());
							mHandler.sendMessage(message);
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
			finish();
			break;
		// Both buttons send the same extras. The price is salePrice plus deliveryFee, the amount
		// due is sent separately, and the count is the sum of the item quantities. For example, a
		// sale price of 100 and a delivery fee of 10 give 110, and quantities 2 and 1 give a count
		// of 3.
		case R.id.nextbtn: {
			if (null != mOrderCost) {
				if (null != mOrderCost.oredercostinfo) {
					int count = 0;
					float price = 0;
					price = mOrderCost.oredercostinfo.salePrice
							+ mOrderCost.oredercostinfo.deliveryFee;

					for (int i = 0; i < mShops.itemList.size(); i++) {
						count = count + mShops.itemList.get(i).quantity;
					}
					Intent intent = new Intent(mContext,
							SubmitOrderActivity.class);
					intent.putExtra("payment", mPaymentType);
					intent.putExtra("count", count);
					intent.putExtra("need", mOrderCost.oredercostinfo.needPay);
					intent.putExtra("price", price);
					startActivity(intent);
				}
			}
		}
			break;
		// Builds the same intent as nextbtn under different local names, so the two buttons open
		// SubmitOrderActivity identically.
		case R.id.submit_btn: {
			if (null != mOrderCost) {
				if (null != mOrderCost.oredercostinfo) {
					int num = 0;
					float totalprice = mOrderCost.oredercostinfo.salePrice
							+ mOrderCost.oredercostinfo.deliveryFee;

					for (int i = 0; i < mShops.itemList.size(); i++) {
						num = num + mShops.itemList.get(i).quantity;
					}
					Intent submitintent = new Intent(mContext,
							SubmitOrderActivity.class);
					submitintent.putExtra("payment", mPaymentType);
					submitintent.putExtra("count", num);
					submitintent.putExtra("price", totalprice);
					submitintent.putExtra("need",
							mOrderCost.oredercostinfo.needPay);
					startActivity(submitintent);
				}
			}
		}
			break;
		default:
			break;
		}
	}
}
