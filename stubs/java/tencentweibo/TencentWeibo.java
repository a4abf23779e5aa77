// Stand-in for the Weibo SDK (not the real SDK): Tencent Weibo sign-in and sharing as the app calls them.
// It reaches no network: posts report failure, and the user's profile is only what the token gives.
package tencentweibo;

import tencentweibo.oauthv2.OAuthV2;

import com.privilia.global.PriviLiaCommon;

public class TencentWeibo {

	/** 接口返回：ret 为 0 表示成功 */
	public static class ReturnInfo {
		public int ret;
		public String msg;
	}

	public static class User {
		public String screenName;
		public String headimgUrl;
	}

	private OAuthV2 mOAuth = new OAuthV2();
	private String mAccessToken;		// null 表示未登录
	private long mExpiredTime;			// 到期时间（毫秒）
	private String mOpenId;

	public TencentWeibo() {
	}

	public OAuthV2 getOAtuth() {
		return mOAuth;
	}

	/** 授权成功后设置 */
	public void setOAuth(OAuthV2 oauth) {
		mOAuth = oauth;
		if (oauth.getStatus() == 0) {
			mAccessToken = oauth.getAccessToken();
			mExpiredTime = System.currentTimeMillis() + Long.parseLong(oauth.getExpiresIn()) * 1000;
			mOpenId = oauth.getOpenid();
		}
	}

	/** 用 PriviLiaCommon.mTencentAccessToken / mTencentExpiredTime 设置 token */
	public void setAccessToken() {
		String token = PriviLiaCommon.mTencentAccessToken;
		mAccessToken = (token == null || token.equals("")) ? null : token;
		mExpiredTime = PriviLiaCommon.mTencentExpiredTime;
	}

	/** 用 PriviLiaCommon.mTencentUserId 设置 openid */
	public void setOpenId() {
		mOpenId = PriviLiaCommon.mTencentUserId;
	}

	public boolean isExpired() {
		return mAccessToken == null || System.currentTimeMillis() >= mExpiredTime;
	}

	/** 未授权时返回 null；替身取不到资料，昵称用 openid */
	public User showUser() {
		if (isExpired()) {
			return null;
		}
		User user = new User();
		user.screenName = mOpenId;
		return user;
	}

	public ReturnInfo uploadStatus(String content) {
		return unavailable();
	}

	public ReturnInfo upload(String content, String imagePath) {
		return unavailable();
	}

	private ReturnInfo unavailable() {
		ReturnInfo info = new ReturnInfo();
		info.ret = -1;
		info.msg = "腾讯微博分享服务不可用";
		return info;
	}
}
