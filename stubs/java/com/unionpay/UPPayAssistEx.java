// Stand-in for the UnionPay payment plugin SDK (com.unionpay.UPPayAssistEx), not the real SDK.
// It takes no payment: startPay opens the plugin's screen for a result, as the SDK does, and that
// screen (PluginActivity, a stand-in too) shows nothing and answers at once unpaid ("fail"). Only a
// test's own call to setPaid(true) makes it answer paid ("success"); nothing in the app calls setPaid.
// The answer goes back as the plugin's result (extra "pay_result", to onActivityResult) and as its
// result broadcast "com.unionpay.uppay.payResult" with the same extra, sent to this app only.
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class UPPayAssistEx {

	private static final int PLUGIN_VALID = 0;

	/** 支付插件界面的请求码。 */
	public static final int REQUEST_PAY = 10;

	private static boolean mPaid = false;

	/**
	 * 只供测试调用：之后的支付回答已支付（true）或未支付（false）。
	 */
	public static void setPaid(boolean paid) {
		mPaid = paid;
	}

	/**
	 * 支付订单 tn：打开支付插件界面，结果回到 activity 的 onActivityResult。可在后台线程调用。
	 */
	public static int startPay(Context context, String spId, String sysProvider, String tn,
			String mode) {
		final Intent intent = new Intent(context, PluginActivity.class).putExtra("tn", tn);
		if (context instanceof Activity) {
			final Activity activity = (Activity) context;
			activity.runOnUiThread(() -> activity.startActivityForResult(intent, REQUEST_PAY));
		} else {
			context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		// Always 0 here; the real plugin returns -1 when the plugin isn't installed, which this
		// stub never reports.
		return PLUGIN_VALID;
	}

	/**
	 * 安装支付插件。替身没有插件可装，什么也不做。
	 */
	public static void installUPPayPlugin(Context context) {
	}

	/**
	 * 替身的支付插件界面：不显示任何内容，立即以结果和广播回答；没有 tn 时总是未支付。
	 */
	public static class PluginActivity extends Activity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			String tn = getIntent().getStringExtra("tn");
			// Never answers "cancel", which the real plugin gives when the user backs out.
			String result = mPaid && tn != null && !tn.equals("") ? "success" : "fail";
			sendBroadcast(new Intent("com.unionpay.uppay.payResult").setPackage(getPackageName())
					.putExtra("pay_result", result));
			setResult(RESULT_OK, new Intent().putExtra("pay_result", result));
			finish();
		}
	}
}
