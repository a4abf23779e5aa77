// Stand-in for the UnionPay payment plugin SDK (com.unionpay.UPPayAssistEx), not the real SDK.
// It launches no plugin and no payment: every payment answers unpaid ("fail"). Only a test's own
// call to setPaid(true) makes it answer paid ("success"); nothing in the app calls setPaid.
// The answer goes out as the plugin's result broadcast "com.unionpay.uppay.payResult" with the
// extra "pay_result", sent to this app only.
package com.unionpay;

import android.content.Context;
import android.content.Intent;

public class UPPayAssistEx {

	private static final int PLUGIN_VALID = 0;

	private static boolean mPaid = false;

	/**
	 * 只供测试调用：之后的支付回答已支付（true）或未支付（false）。
	 */
	public static void setPaid(boolean paid) {
		mPaid = paid;
	}

	/**
	 * 支付订单 tn。替身不打开任何支付界面，直接以广播回答结果；没有 tn 时总是未支付。
	 */
	public static int startPay(Context context, String spId, String sysProvider, String tn,
			String mode) {
		Intent intent = new Intent("com.unionpay.uppay.payResult");
		intent.setPackage(context.getPackageName());
		boolean paid = mPaid && tn != null && !tn.equals("");
		intent.putExtra("pay_result", paid ? "success" : "fail");
		context.sendBroadcast(intent);
		return PLUGIN_VALID;
	}

	/**
	 * 安装支付插件。替身没有插件可装，什么也不做。
	 */
	public static void installUPPayPlugin(Context context) {
	}
}
