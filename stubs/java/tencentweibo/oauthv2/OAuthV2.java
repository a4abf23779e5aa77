// Stand-in for the Weibo SDK (not the real SDK): Tencent Weibo's OAuth 2 result, passed between
// activities as the extra "oauth".
package tencentweibo.oauthv2;

import java.io.Serializable;

public class OAuthV2 implements Serializable {

	private static final long serialVersionUID = 1L;

	private int mStatus = -1;		// 0 表示已授权
	private String mExpiresIn;		// 有效期，秒
	private String mAccessToken;
	private String mOpenid;

	public int getStatus() {
		return mStatus;
	}

	public String getExpiresIn() {
		return mExpiresIn;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public String getOpenid() {
		return mOpenid;
	}

	/** 授权页填入授权结果 */
	public void setAuthorized(String accessToken, String expiresIn, String openid) {
		mStatus = 0;
		mAccessToken = accessToken;
		mExpiresIn = expiresIn;
		mOpenid = openid;
	}
}
