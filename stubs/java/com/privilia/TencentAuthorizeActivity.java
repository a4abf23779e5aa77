// Stand-in for the Tencent Weibo SDK's sign-in page (not the real SDK): it shows nothing and reaches
// no network. It authorizes a local account at once with a local token and returns the OAuthV2.
package com.privilia;

import java.util.UUID;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import tencentweibo.oauthv2.OAuthV2;

/**
 * 腾讯微博授权页。收到 extra "oauth"（OAuthV2），填入本地 token 后以 setResult(2, 带 "oauth" 的 Intent) 结束。
 */
public class TencentAuthorizeActivity extends Activity {

	/** 调用方只认结果码 2 */
	public static final int RESULT_AUTHORIZED = 2;
	private static final String EXPIRES_SECONDS = String.valueOf(7L * 24 * 3600);
	private static final String LOCAL_OPENID = "1000002";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OAuthV2 oauth = (OAuthV2) getIntent().getSerializableExtra("oauth");
		if (oauth == null) {
			oauth = new OAuthV2();
		}
		oauth.setAuthorized(UUID.randomUUID().toString(), EXPIRES_SECONDS, LOCAL_OPENID);
		setResult(RESULT_AUTHORIZED, new Intent().putExtra("oauth", oauth));
		finish();
	}
}
