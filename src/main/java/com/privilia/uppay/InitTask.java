/*
 * Starts the pay plugin from a background thread, passing the three execute arguments and the
 * fixed mode mMode.
 */
package com.privilia.uppay;

import android.content.Context;
import android.os.AsyncTask;

import com.unionpay.UPPayAssistEx;

/**
 * 用下单返回的 spid、sysProvide、paaData 在后台启动银联支付插件。
 * 支付结果由插件以广播 com.unionpay.uppay.payResult 送回（PayResultReceiver）。
 */
public class InitTask extends AsyncTask<String, Void, Void> {

	private Context mContext;
	private String mMode = "00";

	public InitTask(Context context) {
		mContext = context;
	}

	@Override
	protected Void doInBackground(String... params) {
		// execute needs at least three strings; with fewer, this throws on the worker thread.
		UPPayAssistEx.startPay(mContext, params[0], params[1], params[2], mMode);
		return null;
	}
}
