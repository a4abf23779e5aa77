/*
 * Shows the payment methods available for one delivery area and delivery type, lets the user pick
 * one, and returns it to the calling activity. onCreate sends a message to mHandler, which shows a
 * progress dialog and starts a worker thread that fetches the order payment data and copies its
 * entries into mPaymentList. The worker reports back only through handler message codes, so all UI
 * work (rebuilding the list, toasts, opening login) runs on the main thread. A login error opens
 * LoginActivity, and a successful login restarts the fetch. Tapping an entry records its position
 * in the static mItemIndex and finishes with that entry under the "payment" extra.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.privilia.adapter.PaymentAdapter;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.net.PriviLiaInfo;

import java.util.ArrayList;
import java.util.List;

import sinaweibo.WeiboException;

public class ChoosePayWayActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{

	/**
	 * Static, so the last chosen position outlives this activity instance; it is written in
	 * onItemClick before the adapter is refreshed.
	 */
	public static int mItemIndex = 0;
	
	private LinearLayout mBackBtn;
	private Context mContext;
	
	private ListView mListView;
	private PaymentAdapter mAdapter;
	/**
	 * Shared between the worker thread that fills it and PaymentAdapter that displays it; each
	 * successful fetch clears and refills it so repeated loads do not stack duplicates.
	 */
	private List<PriviLiaEntity.Status> mPaymentList = new ArrayList<PriviLiaEntity.Status>();
	private PriviLiaEntity.OrderPayment mOrderPayment;
	private ProgressDialog mProgressDialog;
	
	/**
	 * Both ids come from the "areaid" and "deliveryid" intent extras, default 0 when absent, and
	 * are passed unchanged to getOrderPayment.
	 */
	private long mAreaId;
	private long mDeliveryTypeId;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setView(R.layout.choose_pay_way);
	    mContext = this;
	    
	    initComponent();
	    // Loading goes through the handler rather than a direct call, so the dialog and fetch
	    // start from the message queue after onCreate returns.
	    mHandler.sendEmptyMessage(11112);
	}

	private void initComponent(){
		
		mBackBtn = (LinearLayout)findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		
		Intent intent = getIntent();
		mAreaId = intent.getLongExtra("areaid", 0);
		mDeliveryTypeId = intent.getLongExtra("deliveryid", 0);
		
		mListView = (ListView)findViewById(R.id.paywaylist);
		mListView.setSelector(R.drawable.app_list_corner_shape);
		mListView.setCacheColorHint(0);
		mListView.setDivider(this.getResources().getDrawable(R.drawable.payment_line));
	    mListView.setOnItemClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing here keeps a dialog that is still showing from outliving the destroyed
		// window.
		hideProgressDialog();
		System.gc();		
		super.onDestroy();
	}
	
	public boolean dispatchKeyEvent(KeyEvent event){
		
		boolean handled = true;
		
		// Both the down and up events of Back return true without reaching super; the activity
		// finishes on the up event only.
		if(event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			finish();
		}else{
			handled = super.dispatchKeyEvent(event);
		}
		
		return handled;
	}
	
	private void showProgressDialog(){
		// A new dialog is built on every call; hideProgressDialog nulls the field, so each dialog
		// is dismissed once.
		mProgressDialog = new ProgressDialog(mContext);
		String message = this.getResources().getString(R.string.loading);
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
	}
	
	private void hideProgressDialog(){
		if(null != mProgressDialog){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	/**
	 * Message codes: 11112 starts a load, 11113 shows the fetched list, 11116 means no network,
	 * 11118 a server-side failure, 11820 an exception message and 11332 a login requirement.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
				case 11112:
					showProgressDialog();
					getPaymentType();
					break;
				case 11113:
					hideProgressDialog();
					updateListView();
					break;
				case 11116:
					hideProgressDialog();
					Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
					break;
				case 11118:
					hideProgressDialog();
					String error_Detail = (String)msg.obj;
					// A non-empty errorDetail from the server is shown as is; a null response
					// arrives with no obj and falls through to the generic load_error text.
					if (error_Detail != null && !error_Detail.equals("")) {
						Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG).show();
						break;
					}
					Toast.makeText(mContext, R.string.load_error, Toast.LENGTH_LONG).show();
					break;
				case 11820:
					hideProgressDialog();
					String strMsg = (String)msg.obj;
					if((null == strMsg) || (strMsg.equals(""))){
						strMsg = mContext.getResources().getString(R.string.timeout);
					}
					Toast.makeText(mContext, strMsg, Toast.LENGTH_LONG).show();
					break;
				case 11332:
					hideProgressDialog();
					Intent intent = new Intent(mContext, LoginActivity.class);
					// Request code 1 is matched in onActivityResult to reload once login succeeds.
					startActivityForResult(intent, 1);
					break;
			}
		}
		
	};
	
	private void updateListView(){
		if(null != mAdapter){
    		mAdapter.notifyDataSetChanged();
    	}

    	// A fresh adapter over the same shared list is installed on every successful load.
    	mAdapter = new PaymentAdapter(mContext, mPaymentList);
    	mListView.setAdapter(mAdapter);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		switch(requestCode){
			case 1:
				if(resultCode == RESULT_OK){
					// Only a successful login retries; a cancelled login leaves the list empty.
					mHandler.sendEmptyMessage(11112);
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void getPaymentType(){
		if(PriviLiaCommon.verifyNetwork(mContext)){
			Thread thread = new Thread(){
				public void run(){
					try{
						// Blocking network call, kept off the main thread; the response is also
						// stored in mOrderPayment.
						mOrderPayment = PriviLiaCommon.getPriviLiaInfo().getOrderPayment(mAreaId, mDeliveryTypeId);
						
						if (null != mOrderPayment) {
							if (mOrderPayment.state.errorCode == 0) {
								
								// When the server sends no list, the previous entries are kept and
								// success is still reported.
								if(mOrderPayment.paymentList != null){
									if((null != mPaymentList) && (0 != mPaymentList.size())){
										mPaymentList.clear();
									}
									mPaymentList.addAll(mOrderPayment.paymentList);
								}			
								mHandler.sendEmptyMessage(11113);
								
							}else{
								Message message = new Message();
								message.what = 11118;
								message.obj = mOrderPayment.state.errorDetail;
								mHandler.sendMessage(message);
							}
						}else{
							mHandler.sendEmptyMessage(11118);
						}
					}catch(WeiboException ex){
						// ERROR_LOGIN sends the user to log in; any other status code is used
						// directly as a string resource id for the message text.
						if(ex.getStatusCode() == PriviLiaInfo.ERROR_LOGIN){
							mHandler.sendEmptyMessage(11332);
						}
						else{
							Message msg = new Message();
							msg.what = 11820;
							msg.obj = mContext.getResources().getString(ex.getStatusCode());
							mHandler.sendMessage(msg);
						}
					}
				}
			};
			thread.start();
		}else{
			// Without a network no thread is started and only the dialog from 11112 is closed.
			mHandler.sendEmptyMessage(11116);
		}	
	}
	
	public void onClick(View v){
		
		switch(v.getId()){
			case R.id.back_btn:
				finish();
				break;
			default:
				break;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes mPaymentList directly because the adapter was built over that same
		// list in the same order.
		mItemIndex = position;
		mAdapter.notifyDataSetChanged();
		
		Intent intent = new Intent();
		// The chosen entry travels back in the result intent under "payment" with RESULT_OK.
		intent.putExtra("payment", mPaymentList.get(position));
		setResult(RESULT_OK, intent);
		finish();
	}
}
