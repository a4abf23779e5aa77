package com.privilia;

import android.app.Activity;
import android.os.Bundle;

/**
 * 腾讯微博授权页。收到 extra "oauth"（OAuthV2）；成功时应以 setResult(2, 带 "oauth" 的 Intent) 结束。
 * 替身授权服务无法授权，所以立即以取消结束（结果码不是 2）。
 */
public class TencentAuthorizeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
