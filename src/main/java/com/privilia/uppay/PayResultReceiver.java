/*
 * Forwards the pay plugin's result broadcast to the Handler given at construction.
 */
package com.privilia.uppay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.privilia.global.PriviLiaCommon;

/**
 * 接收银联支付插件的结果广播（com.unionpay.uppay.payResult），支付成功时给界面的 mHandler
 * 发 PriviLiaCommon.PAY_SUCCESS。失败和取消不通知。
 */
public class PayResultReceiver extends BroadcastReceiver {

	private Handler mHandler;

	public PayResultReceiver(Handler handler) {
		mHandler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// 支付控件返回字符串:success、fail、cancel
		String result = intent.getStringExtra("pay_result");
		// Because the comparison starts from the literal, a missing pay_result extra (null) simply
		// counts as not successful. Case is ignored, so "SUCCESS" also passes.
		if ("success".equalsIgnoreCase(result)) {
			mHandler.sendEmptyMessage(PriviLiaCommon.PAY_SUCCESS);
		}
	}
}
