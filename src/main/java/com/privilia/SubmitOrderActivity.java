/*
 * Shows the outcome of a submitted order and drives the payment that follows it. onCreate reads
 * the payment type, item count and amounts from the launching Intent and lays out the screen. It
 * then posts a loading message to mHandler, which shows a progress dialog and starts
 * getProduceOrder on a worker thread. The worker posts result codes back to mHandler, which fills
 * in the order number, shows an error toast or opens LoginActivity; a successful login comes back
 * through onActivityResult and repeats the fetch. The pay-now button either fetches a payment
 * token and starts the payment plugin through isPay, or opens a web page.
 */
package com.privilia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.unionpay.UPPayAssistEx;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.net.PriviLiaInfo;
import com.privilia.uppay.InitTask;
import com.privilia.uppay.PayResultReceiver;
import com.privilia.uppay.UPPayUtils;

import java.io.File;

import sinaweibo.WeiboException;

/**
 * Acts as its own click listener for the back, pay-now and pay-later views.
 */
public class SubmitOrderActivity extends BaseActivity implements View.OnClickListener {
	private LinearLayout mBackBtn;// 后退
	private Context mContext;
	/**
	 * SHOW_PROGRESS_DIALOG expects a String in msg.obj. PAY_INTIME reads mGenOrder, so that field
	 * must be set before the message is sent.
	 */
	public static final int SHOW_PROGRESS_DIALOG = 11265;
	public static final int HIDE_PROGRESS_DIALOG = 11266;
	public static final int PAY_INTIME = 11267;

	private ProgressDialog mProgressDialog;// 环形进度条对话框
	private ScrollView mScrollView;
	/**
	 * Stays null until the worker in getProduceOrder returns. updata, onClick and dispatchKeyEvent
	 * all read it.
	 */
	private PriviLiaEntity.ProduceOrderState mPruduceOrderState;
	private TextView mPayafterPrompt;
	private LinearLayout mPayafterLayout;
	private TextView mPaymentName;
	private TextView mOrderNum;
	private TextView mTotalPrice;
	private TextView mProductNum;
	private TextView mNeedPayPrompt;
	private TextView mSubmitPayPrompt;
	/**
	 * All three come from Intent extras and default to 0 when absent.
	 */
	private int mCount;
	private float mPrice;
	private float mNeedPay;
	private Button mPayIntimeBtn;
	private Button mPayAfterBtn;
	private PriviLiaEntity.Status mPaymentType;
	/**
	 * Set by getNewOrderGenorder just before isPay. The PAY_INTIME case reads spid, sysProvide and
	 * paaData from it.
	 */
	private PriviLiaEntity.GenOrderForm mGenOrder;
	private PayResultReceiver mReceiver;
	/**
	 * True means the receiver is not registered. It turns false after registering in initComponent
	 * and back to true once PAY_SUCCESS unregisters it. onDestroy unregisters only while it is
	 * false, so the receiver is never unregistered twice.
	 */
	private boolean mRegisterReceiver = true;
	/**
	 * Compared against the return value of UPPayAssistEx.startPay in isPay.
	 */
	private final static int PLUGIN_NOT_INSTALLED = -1;
	private final static int PLUGIN_NEED_UPGRADE = 2;

	/**
	 * Passed unchanged as the last argument to startPay.
	 */
	private String mMode = "00";
	private String strTN = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setView(R.layout.submit_success);
		mContext = this;
		initComponent();
		// Goes through the handler rather than a direct call. The login return in onActivityResult
		// reuses the same case, which shows the dialog and starts the fetch.
		Message message = mHandler.obtainMessage(
				11112,
				mContext.getResources().getString(R.string.loading));
		mHandler.sendMessage(message);
	}

	/***
	 * 控件初始化
	 */
	private void initComponent() {
		mScrollView = (ScrollView) findViewById(R.id.scrollView);
		// Hidden until updata sees errorCode 0.
		mScrollView.setVisibility(View.GONE);
		mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);

		// The payment extra must be present, because its name is read below whatever the amount
		// is.
		mPaymentType = (PriviLiaEntity.Status) getIntent().getSerializableExtra("payment");
		mCount = getIntent().getIntExtra("count", 0);
		mPrice = getIntent().getFloatExtra("price", (float) 0);
		mNeedPay = getIntent().getFloatExtra("need", (float) 0);
		mSubmitPayPrompt = (TextView) findViewById(R.id.pay_intime_prompt);
		mNeedPayPrompt = (TextView) findViewById(R.id.need_pay);
		mPayafterPrompt = (TextView) findViewById(R.id.pay_way_prompt);
		mPaymentName = (TextView) findViewById(R.id.paymentname);
		mOrderNum = (TextView) findViewById(R.id.order_num);
		mTotalPrice = (TextView) findViewById(R.id.total_price);
		mProductNum = (TextView) findViewById(R.id.product_num);
		mPayafterLayout = (LinearLayout) findViewById(R.id.payaferlayout);
		mPayIntimeBtn = (Button) findViewById(R.id.payintime);
		mPayIntimeBtn.setOnClickListener(this);
		mPayAfterBtn = (Button) findViewById(R.id.payafter);
		mPayAfterBtn.setOnClickListener(this);

		// Exact float comparison. A zero amount hides every prompt and the pay-now button,
		// whatever the payment type.
		if (mNeedPay == 0) {
			mSubmitPayPrompt.setVisibility(View.GONE);
			mPayafterPrompt.setVisibility(View.GONE);
			mPayafterLayout.setVisibility(View.GONE);
			mPayIntimeBtn.setVisibility(View.GONE);
		} else {
			// Ids not matched by any case leave the layout's default visibility.
			switch ((int) mPaymentType.id) {

			case 1:
				mSubmitPayPrompt.setVisibility(View.GONE);
				mPayafterPrompt.setVisibility(View.VISIBLE);
				mPayafterLayout.setVisibility(View.GONE);
				mPayIntimeBtn.setVisibility(View.GONE);
				break;
			case 22:
				// The flag keeps this branch from registering a second receiver.
				if (mRegisterReceiver) {
					IntentFilter filter = new IntentFilter(
							"com.unionpay.uppay.payResult");
					mReceiver = new PayResultReceiver(mHandler);
					registerReceiver(mReceiver, filter);
					mRegisterReceiver = false;
				}
				mSubmitPayPrompt.setVisibility(View.VISIBLE);
				mPayafterPrompt.setVisibility(View.GONE);
				mPayafterLayout.setVisibility(View.VISIBLE);
				mPayIntimeBtn.setVisibility(View.VISIBLE);
				// onClick picks its action by comparing the button text with these same strings,
				// so a label and its behavior must change together.
				mPayIntimeBtn.setText(mContext.getResources().getString(
						R.string.undo_unionpay));
				String prompt = mContext.getResources().getString(
						R.string.submit_prompt);
				// The colored span starts at the last "24" in submit_prompt and runs for the
				// length of inner_time. submit_prompt must therefore contain that text, with
				// inner_time starting there.
				int index = prompt.lastIndexOf("24");
				String subString = mContext.getResources().getString(
						R.string.inner_time);
				SpannableString promptSpan = new SpannableString(prompt);
				promptSpan.setSpan(new ForegroundColorSpan(getResources()
						.getColor(R.color.submit_time)), index, index
						+ subString.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mSubmitPayPrompt.setText(promptSpan);
				break;

			case 3:
				mSubmitPayPrompt.setVisibility(View.GONE);
				mPayafterPrompt.setVisibility(View.GONE);
				mPayafterLayout.setVisibility(View.GONE);
				mPayIntimeBtn.setVisibility(View.VISIBLE);
				mPayIntimeBtn.setText(mContext.getResources().getString(
						R.string.done_remittance));
				break;

			case 4:
				mSubmitPayPrompt.setVisibility(View.GONE);
				mPayafterPrompt.setVisibility(View.GONE);
				mPayafterLayout.setVisibility(View.GONE);
				mPayIntimeBtn.setVisibility(View.VISIBLE);
				mPayIntimeBtn.setText(mContext.getResources().getString(
						R.string.done_transfer));
				break;
			}
		}

		// Appends the currency label and the float's default text to whatever the view already
		// holds. A need of 10 shows as "10.0".
		mNeedPayPrompt.setText(mNeedPayPrompt.getText().toString().trim()
				+ mContext.getResources().getString(R.string.price_rmb)
				+ mNeedPay);
		mPaymentName.setText(mPaymentType.name);
		mProductNum.setText(String.valueOf(mCount));
		mTotalPrice.setText((mContext.getResources()
				.getString(R.string.price_rmb))
				+ mPrice);
	}

	/**
	 * Returns true only when the plugin package is already installed. Otherwise it copies the apk
	 * from assets and starts the installer, or shows a notice dialog. Both of those paths return
	 * false, so the caller does not start payment this time.
	 */
	private boolean checkUPPay() {
		boolean isInstall = false;
		// check to see if the UPPayService Plugin has been already installed
		if (!UPPayUtils.checkApkExist(SubmitOrderActivity.this,
				"com.unionpay.uppay")) {
			// try to install UPPayService in the apkpath
			// find the UPPayService plugin under assets path and copy to
			// filepath
			if (UPPayUtils.retrieveApkFromAssets(this,
					"UPPayPlugin.apk",
					"UPPayPlugin.apk")) {
				// Installs the UPPayPlugin.apk copy from the app's files directory.
				String fileName = getFilesDir().getAbsolutePath()
						+ File.separator + "UPPayPlugin.apk";
				UPPayUtils.installApp(this, fileName);
			} else {
				// prompt to install UPPayService plugin
				AlertDialog alertDialog;
				alertDialog = new AlertDialog(this) {
				};
				alertDialog.setTitle(mContext.getResources().getString(
						R.string.unionpay_title));
				alertDialog.setMessage(mContext.getResources().getString(
						R.string.unionpay_content));
				alertDialog.setButton(mContext.getResources().getString(
						R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.show();
				alertDialog.setCancelable(false);
			}
		} else {
			isInstall = true;
		}
		return isInstall;
	}

	/**
	 * A non-null data Intent is treated as a payment plugin result carrying pay_result. Any other
	 * value leaves msg empty and still shows the toast.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			String msg = "";
			// 支付控件返回字符串:success、fail、cancel
			// 分别代表支付成功，支付失败，支付取消
			String str = data.getExtras().getString("pay_result");
			if (str.equalsIgnoreCase("success")) {
				msg = "支付成功！";
				// On success, MyOrderActivity opens with action pay_after while this activity
				// stays open.
				Intent intent = new Intent(mContext, MyOrderActivity.class);
				intent.setAction("pay_after");
				mContext.startActivity(intent);
			} else if (str.equalsIgnoreCase("fail")) {
				msg = "支付失败！";
			} else if (str.equalsIgnoreCase("cancel")) {
				msg = "您取消了支付！";
			}

			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		}
		// 登录返回时没有 data
		switch (requestCode) {
		// Request code 1 matches the LoginActivity launch in handler case 11332. RESULT_OK
		// restarts the loading flow.
		case 1:
			if (resultCode == RESULT_OK) {
				mHandler.sendEmptyMessage(11112);
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/***
	 * 更新界面
	 */
	private void updata() {
		// 当请求成功，errorCode为0显示订单提交成功界面

		if (mPruduceOrderState.state.errorCode == 0) {
			// After success the on-screen back control is hidden, and the hardware back key is
			// handled in dispatchKeyEvent.
			mBackBtn.setVisibility(View.GONE);
			mScrollView.setVisibility(View.VISIBLE);
		}
		// The order can be null even on success. In that case the order number view keeps its
		// layout text.
		if (mPruduceOrderState.order != null) {
			mOrderNum.setText(mPruduceOrderState.order.orderId);
		}
	}

	/**
	 * @info 显示环形进度条对话框
	 * @param text
	 *            String 显示进度条内容
	 */
	private void showProgressDialog(String text) {
		// Each call creates a new dialog and overwrites the reference, so hideProgressDialog
		// dismisses only the latest one.
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(text);
		mProgressDialog.show();
	}

	/**
	 * @info 隐藏环形进度条对话框
	 */
	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			// Clearing the field makes repeat calls no-ops, for example in onDestroy after a
			// handler case has already hidden the dialog.
			mProgressDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		hideProgressDialog();
		// Unregisters only when initComponent registered the receiver and PAY_SUCCESS has not
		// already removed it.
		if (!mRegisterReceiver && mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean isBack = true;
		// Acts on key release. After a successful order it goes to StartActivity with action
		// pay_after, then always finishes and consumes the event. All other events go to the
		// superclass.
		if (event.getAction() == android.view.KeyEvent.ACTION_UP
				&& event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK) {
			if (mPruduceOrderState != null
					&& mPruduceOrderState.state.errorCode == 0) {
				Intent intent = new Intent(mContext, StartActivity.class);
				intent.setAction("pay_after");
				mContext.startActivity(intent);
			}
			finish();
		} else {
			isBack = super.dispatchKeyEvent(event);
		}
		return isBack;
	}

	
	/**
	 * @info 重新刷新获取商品信息
	 */
	public void getProduceOrder() {

		// 判断网络是否连接
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			// The network call runs off the UI thread. Results come back as handler codes: 11113
			// for success, 11118 for an error (with errorDetail or none), 11332 for the login
			// error, 11820 for other exceptions and 11116 for no network.
			new Thread() {
				@Override
				public void run() {
					try {

						// 返回信息数据
						mPruduceOrderState = PriviLiaCommon.getPriviLiaInfo()
								.produceOrder();

						if (mPruduceOrderState != null) {
							if (mPruduceOrderState.state.errorCode == 0) {
								mHandler.sendEmptyMessage(11113);
							} else {
								Message message = new Message();
								message.what = 11118;
								message.obj = mPruduceOrderState.state.errorDetail;
								mHandler.sendMessage(message);
							}
						} else {
							mHandler.sendEmptyMessage(11118);// 加载错误
						}
					} catch (WeiboException e) {
						// session超时
						if (e.getStatusCode() == PriviLiaInfo.ERROR_LOGIN) {
							mHandler.sendEmptyMessage(11332);

						} else {
							Message msg = new Message();
							msg.what = 11820;
							// The exception's status code is used directly as a string resource
							// id.
							msg.obj = mContext.getResources().getString(
									e.getStatusCode());
							mHandler.sendMessage(msg);

						}

					}

				}
			}.start();
		} else {
			mHandler.sendEmptyMessage(11116);// 网络不给力
		}

	}

	/**
	 * 点击button得到的视图对象调用的方法
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.back_btn:
			finish();
			break;
		// Does nothing until an order has loaded. The button label set in initComponent chooses
		// between fetching a payment token and opening one of two web pages.
		case R.id.payintime:
			if (mPruduceOrderState.order != null) {

				if ((mPayIntimeBtn.getText().toString().trim()).equals(mContext
						.getResources().getString(R.string.undo_unionpay))) {
					getNewOrderGenorder();
				} else if ((mPayIntimeBtn.getText().toString().trim())
						.equals(mContext.getResources().getString(
								R.string.done_remittance))) {
					Intent webintent = new Intent(mContext, WebActivity.class);
					webintent.putExtra("url",
							"http://www.shop.example/fragment/43");
					webintent.putExtra("title", mContext.getResources()
							.getString(R.string.done_remittance));
					startActivity(webintent);
				} else {
					Intent webintent = new Intent(mContext, WebActivity.class);
					webintent.putExtra("url",
							"http://www.shop.example/fragment/44");
					webintent.putExtra("title", mContext.getResources()
							.getString(R.string.done_transfer));
					startActivity(webintent);
				}
			}

			break;
		// Leaves the order screen for StartActivity with action pay_after and closes this
		// activity.
		case R.id.payafter:
			Intent intent = new Intent(mContext, StartActivity.class);
			intent.setAction("pay_after");
			mContext.startActivity(intent);
			finish();
			break;
		}
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread. The
	 * worker threads post here instead of touching views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Shows the dialog and also starts the fetch, so every reload path passes through this
			// case.
			case 11112:
				String msgString = (String) msg.obj;
				showProgressDialog(msgString);
				getProduceOrder();
				break;
			case 11113:
				hideProgressDialog();
				updata();
				break;

			case 11116:// 网络错误
				hideProgressDialog();
				Toast.makeText(mContext, R.string.network_error,
						Toast.LENGTH_LONG).show();
				break;

			case 11118:
				hideProgressDialog();
				String error_Detail = (String) msg.obj;
				// A null or empty detail falls back to the generic load_error text.
				if (error_Detail != null && !error_Detail.equals("")) {
					Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG)
							.show();
				} else {
					Toast.makeText(mContext, R.string.load_error,
							Toast.LENGTH_LONG).show();
				}
				break;

			case 11332:
				hideProgressDialog();
				Intent intent = new Intent(mContext, LoginActivity.class);
				// Request code 1 brings the login result back to onActivityResult case 1.
				startActivityForResult(intent, 1);
				break;

			case 11820:
				hideProgressDialog();
				String message = (String) msg.obj;
				// With no message text, the timeout string is shown instead.
				if (message == null || message.equals("")) {
					message = mContext.getResources()
							.getString(R.string.timeout);
				}
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
				break;
			case SHOW_PROGRESS_DIALOG:// 显示对话框
				String msgStr = (String) msg.obj;
				showProgressDialog(msgStr);
				break;
			case HIDE_PROGRESS_DIALOG:// 隐藏对话框
				hideProgressDialog();
				break;
			case PAY_INTIME:
				hideProgressDialog();
				// Payment setup starts only when the plugin is already installed. The three
				// InitTask arguments come from mGenOrder.
				if (checkUPPay()) {
					// 初始化任务初始化
					new InitTask(mContext).execute(mGenOrder.spid,
							mGenOrder.sysProvide, mGenOrder.paaData);
				}
				break;
			case PriviLiaCommon.PAY_SUCCESS:
				// Unregisters at most once and resets the flag, so onDestroy skips it later.
				if (!mRegisterReceiver) {

					unregisterReceiver(mReceiver);
					mRegisterReceiver = true;
				}
				Intent payintent = new Intent(mContext, StartActivity.class);
				payintent.setAction("pay_after");
				mContext.startActivity(payintent);
				((Activity) mContext).finish();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Called from the worker thread in getNewOrderGenorder, sometimes with an empty token after an
	 * error. If startPay reports a missing or outdated plugin, it asks the plugin to be installed.
	 */
	public void isPay(String tn) {
		// 通过银联工具类启动支付插件
		int ret = UPPayAssistEx.startPay(this, null, null, tn, mMode);
		if (ret == PLUGIN_NEED_UPGRADE || ret == PLUGIN_NOT_INSTALLED) {
			Log.e("需要重新安装控件", "没有发现插件或需要升级!!!");
			// 需要重新安装控件
			UPPayAssistEx.installUPPayPlugin(this);
		}

	}

	/*
	 * 新银联支付方式获取订单数据
	 */
	public void getNewOrderGenorder() {
		// With no network this method does nothing and shows no message.
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			new Thread() {

				public void run() {
					try {
						// 返回信息数据
						PriviLiaEntity.OrderGenorder genorder = PriviLiaCommon
								.getPriviLiaInfo().getOrderGenorder(
										mPruduceOrderState.order.orderId);
						// A null response does nothing, and so does a success with no form. A
						// nonzero errorCode or an exception calls isPay with an empty token. On
						// success mGenOrder is stored before isPay, so a later PAY_INTIME can read
						// it.
						if (genorder != null) {
							if (genorder.state.errorCode == 0) {
								if (genorder.genOrderForm != null) {
									// 得到用银联支付的tn 串
									mGenOrder = genorder.genOrderForm;
									isPay(genorder.genOrderForm.tn);
								}
							} else {
								// 传过去空字符串
								isPay("");
							}
						}
					} catch (WeiboException e) {
						isPay("");
						// 传过去空字符串
						Log.e("新银联接口异常", e.toString());
					}
				}

			}.start();
		}
	}
}
