// Stand-in for the Weibo SDK (not the real SDK): Sina Weibo sign-in and sharing as the app calls them.
// It reaches no network: it can't authorize or post, and says so through the listener or an exception.
package sinaweibo;

import java.io.File;

import org.json.JSONException;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.privilia.global.PriviLiaCommon;

public class Weibo {

	private static final String SINA_ACCOUNT_SHARED = "sinaaccount";

	private String mAccessToken;		// null 表示未登录
	private long mExpiresTime;			// 到期时间（毫秒），0 表示未知

	public Weibo() {
	}

	/**
	 * 授权。已有有效 token 时直接成功（并写回 sinaaccount），否则报告授权服务不可用。
	 * 结果都在 UI 线程上交给 listener。
	 */
	public void authorize(final Activity activity, final WeiboDialogListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!isExpired()) {
					SharedPreferences.Editor editor = activity.getSharedPreferences(SINA_ACCOUNT_SHARED,
							Activity.MODE_PRIVATE).edit();
					editor.putString("accesstoken", mAccessToken);
					editor.putLong("expires_in", mExpiresTime);
					editor.commit();

					Bundle values = new Bundle();
					values.putString("access_token", mAccessToken);
					values.putLong("expires_in", mExpiresTime);
					listener.onComplete(values);
				} else {
					listener.onWeiboException(new WeiboException("新浪微博授权服务不可用", -1));
				}
			}
		});
	}

	/** 用 PriviLiaCommon.mAccessTokenStr / mIsExpiredTime 设置 token；空串表示没有 token */
	public void setAccessToken() {
		String token = PriviLiaCommon.mAccessTokenStr;
		mAccessToken = (token == null || token.equals("")) ? null : token;
		mExpiresTime = PriviLiaCommon.mIsExpiredTime;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public boolean isExpired() {
		return mAccessToken == null
				|| (mExpiresTime != 0 && System.currentTimeMillis() >= mExpiresTime);
	}

	public boolean updateStatus(String status) throws WeiboException, JSONException {
		throw new WeiboException("新浪微博分享服务不可用", -1);
	}

	public boolean uploadStatus(String status, File image) throws WeiboException, JSONException {
		throw new WeiboException("新浪微博分享服务不可用", -1);
	}
}
