/*
 * Collects the payment choices of a checkout step: payment type, gift, gift cards and account
 * balance, each picked on its own screen started for a result. Address, delivery, product and
 * delivery option arrive as intent extras and are forwarded with the choices to the invoice screen
 * when Next is pressed. onActivityResult stores each returned choice and updates its summary text,
 * and a non-OK return from the gift, card or balance screen clears that choice.
 */
package com.privilia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.net.PriviLiaEntity;

import java.util.ArrayList;

public class PayWayActivity extends BaseActivity implements View.OnClickListener {
	
	private LinearLayout mBackBtn;
	
	private RelativeLayout mPayWayBtn;
	
	private RelativeLayout mUseGiftBtn;
	
	private RelativeLayout mUseBalanceBtn;
	
	private RelativeLayout mUserCardBtn;
	
	private TextView mPaymentNameView;
	
	private TextView mUseGiftView;
	
	private TextView mGiftCardPriceView;
	
	private TextView mUseBalaceTextView;
	
	private Button mNextBtn;
	
	private PriviLiaEntity.Status mPaymentType;
	
	/**
	 * Request codes route each screen's result to its branch in onActivityResult.
	 */
	public static final int REQUEST_PAYMENT_TYPE = 23105;
	
	public static final int REQUEST_GIFT = 23106;
	
	public static final int REQUEST_GIFTCARD = 23107;
	
	public static final int REQUEST_BALANCE = 23108;
	
	private PriviLiaEntity.Address mAddress;
	
	private PriviLiaEntity.Status mDeliveryType;
	
	/**
	 * Whether the balance screen last returned usebalance true; sent to the invoice screen as
	 * balance.
	 */
	private boolean mUsebalance = false;
	
	private Context mContext;
	
	/**
	 * Selected gift card strings; sent back to the card screen so it receives the earlier choice,
	 * and forwarded to the invoice screen.
	 */
	private ArrayList<String> mPresentCardList = new ArrayList<String>();
	
	private PriviLiaEntity.Present mPresent;
	
	/**
	 * -1 means no gift chosen; otherwise the i value returned by the gift screen, sent back on the
	 * next visit.
	 */
	private int mPresentId = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.pay_way);
		mContext = this;
		initComponent();
	}
	
	private void initComponent()
	{
		mBackBtn = (LinearLayout)findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		mPayWayBtn = (RelativeLayout)findViewById(R.id.payway_layout);
		mPayWayBtn.setOnClickListener(this);
		mUseGiftBtn = (RelativeLayout)findViewById(R.id.usergift_layout);
		mUseGiftBtn.setOnClickListener(this);
		mUserCardBtn = (RelativeLayout)findViewById(R.id.card_layout);
		mUserCardBtn.setOnClickListener(this);
		mUseBalanceBtn = (RelativeLayout)findViewById(R.id.balance_layout);
		mUseBalanceBtn.setOnClickListener(this);
		mPaymentNameView = (TextView)findViewById(R.id.paymentname);
		mUseGiftView = (TextView)findViewById(R.id.usergift);
		mGiftCardPriceView = (TextView)findViewById(R.id.giftcardprice);
		mUseBalaceTextView = (TextView)findViewById(R.id.userbalance);
		mNextBtn = (Button)findViewById(R.id.nextbtn);
		mNextBtn.setOnClickListener(this);
		// Read once here; the payment and Next paths use both, and the payment path reads
		// mAddress.district.
		mAddress = (PriviLiaEntity.Address)getIntent().getSerializableExtra("address");
		mDeliveryType = (PriviLiaEntity.Status)getIntent().getSerializableExtra("delivery");
	}
	
	@Override
	public void onClick(View v) {
		Intent payintent = null;
		switch (v.getId()) {
		case R.id.back_btn:
			this.finish();
			break;
		case R.id.payway_layout:
			payintent = new Intent(this, ChoosePayWayActivity.class);
			// The payment screen receives the delivery id and the address's district id.
			payintent.putExtra("deliveryid", mDeliveryType.id);
			payintent.putExtra("areaid", mAddress.district.id);
			this.startActivityForResult(payintent, REQUEST_PAYMENT_TYPE);
			break;
		case R.id.usergift_layout:
			Intent giftintent = new Intent(this, ChooseGiftActivity.class);
			giftintent.putExtra("product", getIntent().getSerializableExtra("product"));
			// The previous gift's i is sent only when a gift is chosen.
			if (mPresentId!=-1) {
				giftintent.putExtra("i", mPresentId);
			}
			this.startActivityForResult(giftintent, REQUEST_GIFT);
			break;	
		case R.id.card_layout:
			Intent cardintent = new Intent(this, ChooseCardActivity.class);
			// Only a non-empty list is sent as presentcard.
			if (mPresentCardList!=null&&mPresentCardList.size()!=0) {
				cardintent.putExtra("presentcard", mPresentCardList);
			}
			this.startActivityForResult(cardintent, REQUEST_GIFTCARD);
			break;	
		case R.id.balance_layout:
			Intent balanceintent = new Intent(this, UseBalanceActivity.class);
			this.startActivityForResult(balanceintent, REQUEST_BALANCE);
			break;
		case R.id.nextbtn:
			// A payment type is the only required choice; gift may be null, the card list empty
			// and balance false.
			if (mPaymentType == null) {
				Toast.makeText(mContext, mContext.getResources().getString(R.string.please_choose_payment), Toast.LENGTH_LONG).show();
			} else {
				Intent reportIntent = new Intent(mContext, AskforInvoiceActivity.class);
				// The delivery option long is forwarded as received, or 0 if absent.
				reportIntent.putExtra("deliveryoption", this.getIntent().getLongExtra("deliveryoption", 0));
				reportIntent.putExtra("delivery", mDeliveryType);
				reportIntent.putExtra("address", mAddress);
				reportIntent.putExtra("product", getIntent().getSerializableExtra("product"));
				reportIntent.putExtra("payment", mPaymentType);
				reportIntent.putExtra("gift", mPresent);
				reportIntent.putExtra("giftcard", mPresentCardList);
				reportIntent.putExtra("balance", mUsebalance);
				this.startActivity(reportIntent);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_PAYMENT_TYPE:
			if (resultCode == RESULT_OK) {
				this.mPaymentType = (PriviLiaEntity.Status)data.getSerializableExtra("payment");
				mPaymentNameView.setText(mPaymentType.name);
			}
			break;
		case REQUEST_GIFT:
			if (resultCode == RESULT_OK) {
				mPresent = (PriviLiaEntity.Present)data.getSerializableExtra("present");
				// i falls back to -1 if the gift screen did not send it.
				mPresentId = data.getIntExtra("i", -1);
				mUseGiftView.setText(mContext.getResources().getString(R.string.price_rmb)+mPresent.value);
			} else {
				mUseGiftView.setText(mContext.getResources().getString(R.string.no));
				mPresent = null;
				mPresentId = -1;
			}
			break;
		case REQUEST_GIFTCARD:
			if (resultCode == RESULT_OK) {
				mPresentCardList = data.getStringArrayListExtra("presentcard");
				// Total is a float with default 0, so the text reads like the price prefix
				// followed by 50.0.
				float total = data.getFloatExtra("mTotalPrice", 0.00f);
				mGiftCardPriceView.setText(mContext.getResources().getString(R.string.price_rmb)+total);
			} else {
				mGiftCardPriceView.setText(mContext.getResources().getString(R.string.no));
				if (mPresentCardList!=null) {
					// Cancelling empties the list in place rather than replacing it.
					mPresentCardList.clear();
				}
			}
			break;
		case REQUEST_BALANCE:
			if (resultCode == RESULT_OK) {
				mUsebalance = data.getBooleanExtra("usebalance", false);
				// An OK return with usebalance false also shows no.
				if (mUsebalance) {
					mUseBalaceTextView.setText(mContext.getResources().getString(R.string.price_rmb)+data.getFloatExtra("price", 0.00f));
				} else {
					mUseBalaceTextView.setText(mContext.getResources().getString(R.string.no));
				}
			} else {
				mUsebalance = false;
				mUseBalaceTextView.setText(mContext.getResources().getString(R.string.no));
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A Back key release finishes with RESULT_OK and consumes the event; all other key events
		// go to the default dispatch.
		boolean handled = true;
		if (event.getAction() == KeyEvent.ACTION_UP &&
			event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			this.finish();
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}
}
