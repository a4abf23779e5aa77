// Stand-in for the Weibo SDK (not the real SDK): Tencent Weibo sign-in and sharing as the app calls them.
// It reaches no network: com.privilia.TencentAuthorizeActivity authorizes a local account at once,
// and what is posted (text, image) is kept in memory.
package tencentweibo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sinaweibo.Weibo;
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

	/** 发出的一条微博：文字，图片（没有时为 null） */
	public static class Post {
		public String text;
		public byte[] image;
	}

	private static final String LOCAL_SCREEN_NAME = "腾讯书友";

	private OAuthV2 mOAuth = new OAuthV2();
	private String mAccessToken;		// null 表示未登录
	private long mExpiredTime;			// 到期时间（毫秒）
	private String mOpenId;
	private final List<Post> mPosts = new ArrayList<Post>();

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

	/** 未授权时返回 null；本地账号没有头像 */
	public User showUser() {
		if (isExpired()) {
			return null;
		}
		User user = new User();
		user.screenName = LOCAL_SCREEN_NAME;
		user.headimgUrl = "";
		return user;
	}

	public ReturnInfo uploadStatus(String content) {
		return post(content, null);
	}

	public ReturnInfo upload(String content, String imagePath) {
		try {
			return post(content, Weibo.read(new File(imagePath)));
		} catch (IOException e) {
			return fail("图片读取失败");
		}
	}

	/** 已发出的微博，先发的在前 */
	public synchronized List<Post> getPosts() {
		return new ArrayList<Post>(mPosts);
	}

	private synchronized ReturnInfo post(String text, byte[] image) {
		if (isExpired()) {
			return fail("腾讯微博未授权");
		}
		Post post = new Post();
		post.text = text;
		post.image = image;
		mPosts.add(post);
		ReturnInfo info = new ReturnInfo();
		info.ret = 0;
		info.msg = "ok";
		return info;
	}

	private ReturnInfo fail(String msg) {
		ReturnInfo info = new ReturnInfo();
		info.ret = -1;
		info.msg = msg;
		return info;
	}
}
