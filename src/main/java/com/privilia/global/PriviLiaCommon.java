/*
 * Process-wide shared state and constants. It holds a cached network-availability flag that
 * verifyNetwork refreshes, singleton clients created at class load and handed out by static
 * getters, a one-thread executor, and public static fields that any class can read or overwrite.
 * The rest are constants: page URLs with matching ids, list page size, sort codes, and key strings
 * for saved login, social-account, keyword, history and location data.
 */
package com.privilia.global;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.widget.TextView;

import com.privilia.net.PriviLiaEntity;
import com.privilia.net.PriviLiaInfo;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sinaweibo.Weibo;

import tencentweibo.TencentWeibo;

/**
 * 
 * 公用类及方法
 * 
 */
public class PriviLiaCommon {

	public static final int PAY_SUCCESS = 11356;
	/**
	 * Last known network state; false until setNetWorkState or verifyNetwork writes it.
	 */
	private static Boolean mIsNetWorkAvailable = false;
	/**
	 * Created once when the class loads; every caller of the matching getter gets the same object.
	 */
	private static ImageLoader mImageLoader = new ImageLoader();
	// 微博
	private static Weibo mWeibo = new Weibo();
	private static TencentWeibo mTencentWeibo = new TencentWeibo();
	private static PriviLiaInfo mPriviLiaInfo = new PriviLiaInfo();
	private static PriviLiaEntity mPriviLiaEntity = new PriviLiaEntity();

	/**
	 * Non-static inner class: an instance needs an enclosing PriviLiaCommon, as in common.new
	 * GPSInfo().
	 */
	public class GPSInfo {

		public double lat;// 纬度
		public double lng;// 经度
	}

	/**
	 * A single worker thread, so submitted tasks run one at a time in submission order.
	 */
	public static ExecutorService exec = Executors.newFixedThreadPool(1);
	/**
	 * Null until some code assigns it, so users must check before posting.
	 */
	public static Handler mHandler = null;
	public static long mUserId = 0;
	public static TextView mCountText;
	/**
	 * Keyed by a Long id, each entry holding a list of statuses; a plain HashMap with no locking.
	 */
	public static HashMap<Long, List<PriviLiaEntity.Status>> mAreaMap = new HashMap<Long, List<PriviLiaEntity.Status>>();
	public static int mCartCount = 0;
	public static int mCurrentTab = 0;

	public static void setNetWorkState(boolean isNetWorkAvailable) {
		mIsNetWorkAvailable = isNetWorkAvailable;
	}

	public static boolean getNetWorkState() {
		return mIsNetWorkAvailable;
	}

	/**
	 * Returns true only when an active network exists and is connected, and stores the same answer
	 * in the shared flag. Reading it needs the network-state permission.
	 */
	public static boolean verifyNetwork(Context context) {
		boolean state = true;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			boolean isAvailable = networkInfo.isConnected();
			if (isAvailable) {
				setNetWorkState(true);
			} else {
				setNetWorkState(false);
				state = false;
			}
		} else {
			setNetWorkState(false);
			state = false;
		}
		return state;
	}

	public static ImageLoader getImageLoader() {
		return mImageLoader;
	}

	public static Weibo GetWeiboInstance() {
		return mWeibo;
	}

	public static TencentWeibo GetTencentWeiboInstance() {
		return mTencentWeibo;
	}

	public static PriviLiaInfo getPriviLiaInfo() {
		return mPriviLiaInfo;
	}

	public static PriviLiaEntity getPriviLiaEntity() {
		return mPriviLiaEntity;
	}

	/**
	 * Each fragment URL below ends in the number held by its matching _ID constant; change both
	 * together.
	 */
	public static final String URL_HOST = "http://www.bookstore.example";

	public static final String REMITTANCE_URL = "http://www.bookstore.example/fragment/43";
	public static final long REMITTANCE_ID = 43;

	// 使用帮助
	public static final String HELP_URL = "http://www.bookstore.example/fragment/42";
	public static final long HELP_ID = 42;

	// 服务声明
	public static final String SERVICE_URL = "http://www.bookstore.example/fragment/41";
	public static final long SERVICE_ID = 41;

	public static final String REGISTER_URL = "http://www.bookstore.example/fragment/40";
	public static final long REGISTER_ID = 40;

	public static final String TRANSFER_URL = "http://www.bookstore.example/fragment/44";
	public static final long TRANFER_ID = 44;

	/**
	 * Default number of items per list page.
	 */
	public static final int LIST_DEFAULT_COUNTS = 20;

	/**
	 * Sort codes are not contiguous: 3, 4 and 5 are not defined here.
	 */
	public static final int SORT_DEFAULT = 0;
	public static final int SORT_PRICE_ASC = 1;
	public static final int SORT_PRICE_DESC = 2;
	public static final int SORT_NEW = 6;
	public static final int SORT_SALE_COUNT = 7;

	// 用户登录
	public static final String PRIVILIA_USERNAME = "winxuanusername";
	public static final String PRIVILIA_PASSWORD = "winxuanpwd";

	// SharedPreferences
	public static final String PRIVILIA_ACCOUNT_SHARED = "winxuanaccount";
	public static final String SINA_ACCOUNT_SHARED = "sinaaccount";
	public static final String TENCENT_ACCOUNT_SHARED = "tencentaccount";

	// 用户信息
	public static final String PRIVILIA_ACCESS_TOKEN = "winxuantoken";// token
	public static final String PRIVILIA_REFRESH_TOKEN = "winxuanrefreshtoken";// 刷新token
	public static final String PRIVILIA_ISREMENBER = "isremenber";// 是否记住密码
	public static final String PRIVILIA_EXPIRES_IN = "winxuanexpired";// token到期时间
	public static final String PRIVILIA_USERID = "privilia_userid";// 用户ID

	/**
	 * Login token values held in memory; null or 0 until assigned.
	 */
	public static String mPriviLiaAccessToken;
	public static long mPriviLiaExpired;
	public static String mPriviLiaRefreshToken;

	// 微博
	public static String mAccessTokenStr;
	public static long mSinaUserId;
	public static long mIsExpiredTime;
	public static String mSinaScreenName;
	public static String mSinaHead;
	public static String mTencentAccessToken;
	public static long mTencentExpiredTime;
	public static String mTencentUserId;
	public static String mTencentScreenName;
	public static String mTencentHead;

	// 存储登录信息
	public static final String SINA_HEAD = "sina_head";
	public static final String SINA_SCREENNAME = "sina_nick";
	public static final String PRIVILIA_REMENBER_SHARED = "remenbershared";// 记住密码
	public static final String ACCESS_TOKEN = "accesstoken";
	public static final String EXPIRES_IN = "expires_in";
	public static final String SINA_USERID = "sina_userid";
	public static final String TENCENT_ACCESS_TOKEN = "tencent_accesstoken";
	public static final String TENCENT_EXPIRES_IN = "tencent_expires_in";
	public static final String TENCENT_USERID = "tencent_userid";
	public static final String TENCENT_SCREENNAME = "tencent_nick";
	public static final String TENCENT_HEAD = "tencent_head";

	// 关键词/扫描历史列表
	public static final String KEYWORD_SHARED = "keywordshared";
	public static final String KEYWORD_LIST = "keywordlist";
	public static final String SCAN_HISTORY_SHARED = "historyshared";
	public static final String SCAN_HISTORY_LIST = "historylist";

	/**
	 * Keys and file name for the last saved address and coordinates.
	 */
	public static final String CURRENT_ADDR = "addr";
	public static final String CURRENT_LNG = "lng";
	public static final String CURRENT_LAT = "lat";
	public static final String CURRENT_LOCATION_SHARED = "locationshared";
}
