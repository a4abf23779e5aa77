/*
 * Shows the logistics record for the order whose id arrives in the "orderid" intent extra: the
 * order id, delivery code and company, plus a list of tracking entries. onCreate posts 11112,
 * which shows a progress dialog and calls getLogistics. That method fetches the record on a
 * background thread, keeps it in mOrderState, appends its entries to mLogisticList and posts 11113
 * to fill the fields and rebind the list. Error codes dismiss the dialog and show a toast. A login
 * failure opens LoginActivity and reloads from the start when it returns OK.
 */
package com.privilia;

import android.app.Activity;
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
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.adapter.DeliveryAdapter;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.net.PriviLiaInfo;

import java.util.ArrayList;
import java.util.List;

import sinaweibo.WeiboException;

/**
 * 
 * <p>Description: 查询物流界面</p>
 * 
 */
public class DeliveryInfoActivity extends BaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener{
	
	private Context mContext;
	private LinearLayout mBackBtn;
	private TextView mOrderIdText;
	private TextView mDeliveryIDText;
	private TextView mDeliveryCompanyText;
	private ListView mListView;
	/**物流信息列表*/
	private List<PriviLiaEntity.Logistics> mLogisticList = new ArrayList<PriviLiaEntity.Logistics>();
	/**订单信息*/
	private PriviLiaEntity.OrderState mOrderState;
	private DeliveryAdapter mAdapter;
	private ProgressDialog mProgressDialog;
	/**
	 * Read once in initComponent and passed unchanged to getOrderLogistics; it is null when the
	 * extra is absent.
	 */
	private String mOrderId;
	/**处理更新UI的Handler*/
	private Handler mHandler = new Handler() {
		// Created on the main thread, so every case runs on the UI thread and may update views.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 11112://开始加载
				showProgressDialog();
				getLogistics();
				break;

			case 11113://加载结束
				hideProgressDialog();
				updata();
				break;
			case 11116://网络不可用
				// The error cases dismiss the dialog themselves because 11113 is not sent on those
				// paths.
				hideProgressDialog();
				Toast.makeText(mContext, R.string.network_error,
						Toast.LENGTH_LONG).show();
				break;
			case 11820://请求异常
				hideProgressDialog();
				String except_detail = (String) msg.obj;
				// An empty or missing detail falls back to the timeout text.
				if (except_detail == null || except_detail.equals("")) {
					except_detail = mContext.getResources().getString((R.string.timeout));
				}
				Toast.makeText(mContext, except_detail,
						Toast.LENGTH_LONG).show();
				break;
			case 11118://加载出错
				hideProgressDialog();
				String error_Detail = (String) msg.obj;
				if (error_Detail == null || error_Detail.equals("")) {
					Toast.makeText(mContext, R.string.load_error,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG).show();
				}
				break;

			case 11332://需要重新登录
				Intent intent = new Intent(mContext, LoginActivity.class);
				// Request code 1 returns to onActivityResult, which restarts the load on
				// RESULT_OK.
				startActivityForResult(intent,1);
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.delivery_info);
		mContext = this;
		initComponent();
		mHandler.sendEmptyMessage(11112);
	}
	
	
	/**
	 * 界面初始化
	 */
	private void initComponent() {
		mOrderIdText = (TextView) findViewById(R.id.orderId);
		mDeliveryIDText = (TextView) findViewById(R.id.delivery_id);
		mDeliveryCompanyText = (TextView) findViewById(R.id.delivery_company);
		mListView = (ListView) findViewById(R.id.delivery_list);
		mListView.setCacheColorHint(0);
		mListView.setDivider(getResources().getDrawable(R.drawable.devider_line));
		mListView.setOnItemClickListener(this);
		mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);	
		mOrderId = getIntent().getStringExtra("orderid");
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1://登录返回
			if (resultCode == Activity.RESULT_OK) {
				// Re-posting 11112 runs the whole load again, dialog included.
				mHandler.sendEmptyMessage(11112);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void updata() {
		// The header fields are filled only when the response carries orderLogistics; the list is
		// rebound either way.
		if (mOrderState != null && mOrderState.orderLogistics != null) {
			mOrderIdText.setText(mOrderState.orderLogistics.orderId);
			mDeliveryIDText.setText(mOrderState.orderLogistics.deliverycode);
			mDeliveryCompanyText.setText(mOrderState.orderLogistics.deliveryCompany.company);
		}
		updateListView();
	}
	
	/**
	 * 更新listview界面
	 */
	private void updateListView() {
		// 先调用notifyDataSetChanged来清空之前的View状态
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		// 重新创建Adapter并刷新ListView
		mAdapter = new DeliveryAdapter(mContext, mLogisticList);
		mListView.setAdapter(mAdapter);
	}
	
	private void showProgressDialog() {
		mProgressDialog = new ProgressDialog(mContext);
		String message = getResources().getString(R.string.loading);
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
	}

	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	@Override
	protected void onDestroy() {
		hideProgressDialog();
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key acts on release and finishes without setResult, so the caller receives
		// RESULT_CANCELED.
		boolean flag = true;
		if (event.getAction() == KeyEvent.ACTION_UP
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	/**
	 * Tapping a tracking row does nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}
	
	/**
	 * 请求订单物流信息
	 */
	public void getLogistics() {//请求数据接口
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			new Thread() {
				@Override
				public void run() {
					try {
						mOrderState = PriviLiaCommon.getPriviLiaInfo()
								.getOrderLogistics(mOrderId);
						if (mOrderState != null) {//结果对象不为空，判断code值
							if (mOrderState.state.errorCode == 0) {//成功
								// Entries are appended only when the list is present and
								// non-empty; 11113 is sent either way, so the dialog always closes
								// on success.
								if (mOrderState.orderLogistics != null&& mOrderState.orderLogistics.logisticsList != null&& mOrderState.orderLogistics.logisticsList.size() != 0) {
									mLogisticList.addAll(mOrderState.orderLogistics.logisticsList);
								}
								mHandler.sendEmptyMessage(11113);
							}else{
								//错误信息
								Message msg = new Message();
								msg.what = 11118;
								msg.obj = mOrderState.state.errorDetail;
								mHandler.sendMessage(msg);
							}
						}else{//结果对象为空
							mHandler.sendEmptyMessage(11118);
						}
					} catch (WeiboException e) {
						// On a login error, 11113 closes the dialog and refreshes the views before
						// 11332 opens the login screen.
						if (e.getStatusCode() == PriviLiaInfo.ERROR_LOGIN) {//imei错误
							mHandler.sendEmptyMessage(11113);
							mHandler.sendEmptyMessage(11332);
						} else {
							Message msg = new Message();
							msg.what = 11820;
							// The exception's status code is used as a string resource id for the
							// toast text.
							msg.obj = mContext.getResources().getString(e.getStatusCode());
							mHandler.sendMessage(msg);
						}
					}

				}
			}.start();
		} else {
			// Without a network, no request is made; the handler dismisses the dialog and shows
			// the network toast.
			mHandler.sendEmptyMessage(11116);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_btn:
			finish();
			break;

		default:
			break;
		}
	}
}
