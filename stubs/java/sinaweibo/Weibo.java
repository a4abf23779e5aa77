// Stand-in for the Weibo SDK (not the real SDK): Sina Weibo sign-in and sharing as the app calls them.
// It reaches no network: authorize signs a local account in at once with a local token, and what is
// posted (text, image) is kept in memory.
package sinaweibo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.privilia.global.PriviLiaCommon;

public class Weibo {

	/** 发出的一条微博：文字，图片（没有时为 null） */
	public static class Post {
		public String text;
		public byte[] image;
	}

	private static final long LOCAL_USER_ID = 1000001L;
	private static final String LOCAL_SCREEN_NAME = "新浪书友";
	private static final long EXPIRES_SECONDS = 30L * 24 * 3600;

	private String mAccessToken;		// null 表示未登录
	private long mExpiresTime;			// 到期时间（毫秒），0 表示未知
	private final List<Post> mPosts = new ArrayList<Post>();

	public Weibo() {
	}

	/**
	 * 授权：本地账号立即登录，得到本地 token。写入 sinaaccount 与 PriviLiaCommon，
	 * 然后在 UI 线程上交给 listener。
	 */
	public void authorize(final Activity activity, final WeiboDialogListener listener) {
		mAccessToken = UUID.randomUUID().toString();
		mExpiresTime = System.currentTimeMillis() + EXPIRES_SECONDS * 1000;
		PriviLiaCommon.mAccessTokenStr = mAccessToken;
		PriviLiaCommon.mIsExpiredTime = mExpiresTime;
		PriviLiaCommon.mSinaUserId = LOCAL_USER_ID;
		PriviLiaCommon.mSinaScreenName = LOCAL_SCREEN_NAME;
		PriviLiaCommon.mSinaHead = "";
		SharedPreferences.Editor editor = activity.getSharedPreferences(PriviLiaCommon.SINA_ACCOUNT_SHARED,
				Activity.MODE_PRIVATE).edit();
		editor.putString(PriviLiaCommon.ACCESS_TOKEN, mAccessToken);
		editor.putLong(PriviLiaCommon.EXPIRES_IN, mExpiresTime);
		editor.putString(PriviLiaCommon.SINA_USERID, String.valueOf(LOCAL_USER_ID));
		editor.putString(PriviLiaCommon.SINA_SCREENNAME, LOCAL_SCREEN_NAME);
		editor.putString(PriviLiaCommon.SINA_HEAD, "");
		editor.commit();

		final Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", String.valueOf(EXPIRES_SECONDS));
		values.putString("uid", String.valueOf(LOCAL_USER_ID));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(values);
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
		return post(status, null);
	}

	public boolean uploadStatus(String status, File image) throws WeiboException, JSONException {
		try {
			return post(status, read(image));
		} catch (IOException e) {
			throw new WeiboException("图片读取失败", -1);
		}
	}

	/** 读出整个文件 */
	public static byte[] read(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** 已发出的微博，先发的在前 */
	public synchronized List<Post> getPosts() {
		// Post and getPosts exist only in this stub, so tests can read what was sent; the SDK
		// keeps no such record.
		return new ArrayList<Post>(mPosts);
	}

	private synchronized boolean post(String text, byte[] image) throws WeiboException {
		if (isExpired()) {
			throw new WeiboException("新浪微博未授权", -1);
		}
		Post post = new Post();
		post.text = text;
		post.image = image;
		mPosts.add(post);
		return true;
	}
}
