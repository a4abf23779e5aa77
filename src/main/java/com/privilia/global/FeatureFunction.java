/*
 * Static helpers shared across the app: bitmap decoding with one out-of-memory retry, folder
 * creation and bitmap saving under a fixed temp directory, format checks by regular expression,
 * and small display conversions for distances, star ratings and dp values. Coordinates go through
 * switchBaidu, which sends the point to a remote conversion service through the shared
 * PriviLiaInfo request and yields null on failure; getGPSInfo builds its answer from that result.
 * Several helpers catch their own exceptions and report failure as null, an empty string or false
 * instead of throwing.
 */
package com.privilia.global;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.privilia.net.PriviLiaParameters;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

import sinaweibo.WeiboException;

public class FeatureFunction {
	private static final String TAG = "FeatureFunction";

	/**
	 * Absolute folder that saveTempBitmap writes into; it is created and given full permissions on
	 * every save.
	 */
	public static final String PUB_TEMP_DIRECTORY = "/sdcard/baike/";

	// Decode the images to the special size
	public static android.graphics.Bitmap tryToDecodeImageFile(
			String filename, int quanlity, boolean is_re_decode) {

		android.graphics.Bitmap ret = null;

		try {

			// quanlity is used as inSampleSize, so 1 decodes at full size and 2 decodes at half
			// width and half height, a quarter of the pixels.
			if (quanlity == 1)
				ret = BitmapFactory.decodeFile(filename);

			else {
				BitmapFactory.Options tmp = new BitmapFactory.Options();
				tmp.inSampleSize = quanlity;

				ret = BitmapFactory.decodeFile(filename, tmp);
			}

		} catch (OutOfMemoryError error) {

			// The retry passes false, so there is at most one retry per call.
			if (is_re_decode == true) {
				// Retry factor: 4 for sample sizes below 4, otherwise 2; for example 1 retries at
				// 4 and 4 retries at 8.
				int nrate = 4;

				if (quanlity >= 4)
					nrate = 2;

				Log.d(TAG, "Decode the file automatically with quanlity :"
						+ quanlity * nrate);

				// Retry once with a larger sample size
				return tryToDecodeImageFile(filename, quanlity * nrate, false);
			} else {
				Log.d(TAG, "Decode the file failed!, out of memory!");

				error.printStackTrace();

				return null;
			}

		} catch (Exception e) {
			// Other exceptions are printed and leave ret null.
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * 返回值含义：目录结构是否成功
	 */
	public static boolean newFolder(String folderPath) {
		// The result only shows whether an exception was thrown; a false return from mkdirs still
		// gives true.
		boolean isSuccess = true;
		try {
			File myFilePath = new File(folderPath);
			if (!myFilePath.exists()) {
				myFilePath.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}

	public static boolean checkSDCard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public static int chineseCompare(String str1, String str2) {

		// Orders by the Chinese-locale collation rules rather than by raw char values, so it suits
		// sorting Chinese names.
		return Collator.getInstance(Locale.CHINESE)
				.compare(str1, str2);
	}

	/* 创建拥有所有权限的文件夹 */
	public static boolean createWholePermissionFolder(String strFolderPath) {
		boolean bRet = false;
		try {
			File myFolderPath = new File(strFolderPath);
			if (!myFolderPath.exists())
				myFolderPath.mkdirs();

			// Runs chmod as a shell process; the method returns true only when that process exits
			// with code 0, whatever mkdirs returned.
			Process p = Runtime.getRuntime().exec(
					"chmod 777 " + myFolderPath.toString());
			int nRet = p.waitFor();
			if (0 == nRet) {
				Log.d(TAG, "Modify folder permission success!");

				bRet = true;
			}
		} catch (Exception e) {
			Log.d(TAG, "Modify folder permission exception!: " + e.toString());
		}

		return bRet;
	}

	/* 将图片保存到临时目录，成功返回完整路径，否则返回空串 */
	public static String saveTempBitmap(Bitmap bitmap, String strFileName,
			int nQuality) {

		// A null bitmap or a null or empty name returns "" without touching the disk.
		if ((bitmap == null) || (strFileName == null)
				|| (strFileName.length() == 0)) {
			Log.d(TAG, "saveTempBitmap(), illegal param, bitmap = " + bitmap
					+ "filename = " + strFileName);

			return "";
		}

		File saveFolder = new File(PUB_TEMP_DIRECTORY);
		// The return value is ignored; if the folder is missing, opening the stream below fails
		// and "" is returned.
		createWholePermissionFolder(PUB_TEMP_DIRECTORY);

		String strFullName = "";
		// 测试保存文件
		File testFile = new File(saveFolder, strFileName);

		try {
			FileOutputStream testWriter = new FileOutputStream(testFile);

			// PNG is lossless, so Android ignores nQuality for this format.
			if (bitmap.compress(Bitmap.CompressFormat.PNG, nQuality, testWriter)) {
				Log.d("TAG", "Save picture successfully! file name = "
						+ PUB_TEMP_DIRECTORY + strFileName);

				testWriter.flush();
				testWriter.close();

				// The full path is set only after compress succeeds; any other outcome returns "".
				strFullName = PUB_TEMP_DIRECTORY + strFileName;
			}

		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return strFullName;
	}

	/**
	 * 判断是否为数字
	 * 
	 * @param str
	 *            待测的字符串
	 * @return 是数字返回true，否则false
	 */
	public static boolean isNumeric(String str) {
		// The whole string must match, and * allows zero digits, so "" counts as numeric while
		// signs and decimal points do not.
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}

	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel for positive values: 3 dp at
		// density 1.5 gives 4.5 + 0.5 = 5.
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Get Application Version
	 * 
	 * @param context
	 *            current Context
	 * 
	 * @return this Application Version by version name
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi;
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			// A missing or empty version name gives ""; an exception is logged and also leaves "".
			if (null == versionName || versionName.length() <= 0) {
				return "";
			}
			versionName = versionName.substring(0, versionName.length());
		} catch (Exception e) {
			Log.d(TAG, "Exception", e);
		}

		return versionName;
	}

	/**
	 * 替换Html标签
	 * 
	 * @return
	 */
	public static String replaceHtml(String str) {
		// The reluctant .+? removes each <...> tag on its own and keeps the text between tags; a
		// tag containing a line break is left in place, because . does not match newlines.
		String regEx = "<.+?>"; // 表示标签
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		String s = m.replaceAll(""); // 将html标签全部删除
		return s;
	}

	/**
	 * 计算距离
	 * 
	 * @param mDistance 距离，单位千米
	 * @return
	 */
	public static String getDistance(double mDistance) {

		String strDistance = "";
		// Input is in kilometres. 0.35 becomes 350 and gives "350m". 12.345 becomes 12345 m,
		// floor(123.45) / 10 = 12.3, so "12.3km". Anything above 1,000,000 m gives ">1000km", and
		// exactly 1000 m gives "1.0km".
		double m_distance = mDistance * 1000;
		if (m_distance < 1000) {
			strDistance = (int) m_distance + "m";
		} else if (m_distance > 1000000) {
			strDistance = ">1000km";
		} else {
			double km_distance = Math.floor((m_distance / 1000) * 10) / 10.00;
			strDistance = km_distance + "km";
		}
		return strDistance;
	}

	/**
	 * 计算用户的星数
	 * 
	 * @param recome_nums
	 *            点赞的次数
	 * @param not_recome_nums
	 *            没有点赞的次数
	 * @return 星数值
	 */
	public static int getRecommValue(int recome_nums, int not_recome_nums) {
		int startNums;
		// Zero positive votes returns 0 before the division, so 0 / 0 never happens.
		if (recome_nums == 0) {
			startNums = 0;
		} else {
			// The share of positive votes picks a star in bands of 0.2: 3 of 5 is 0.6, giving 3
			// stars, and 7 of 10 is 0.7, giving 4.
			double starValue = (double) recome_nums
					/ (recome_nums + not_recome_nums);
			if (0.0 < starValue && starValue <= 0.2) {
				startNums = 1;
			} else if (0.2 < starValue && starValue <= 0.4) {
				startNums = 2;
			} else if (0.4 < starValue && starValue <= 0.6) {
				startNums = 3;
			} else if (0.6 < starValue && starValue <= 0.8) {
				startNums = 4;
			} else if (0.8 < starValue && starValue <= 1.0) {
				startNums = 5;
			} else {
				startNums = 0;
			}
		}
		return startNums;
	}

	/**
	 * 按高度200缩放解码图片
	 * 
	 * @param path
	 *            图片路径
	 * 
	 * @return
	 */
	public Bitmap setImagSize(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image size into options; the pixels are decoded in the
		// second pass.
		options.inJustDecodeBounds = true;

		Bitmap map = BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;

		int hh = options.outHeight;

		// Truncated height / 200 becomes the sample size, with a minimum of 1: height 1000 samples
		// by 5, height 450 by 2 (225 rows), height 150 by 1.
		int sizeH = (int) (hh / 200f);
		int sampleSize;

		if (sizeH > 0) {
			sampleSize = sizeH;
		} else {
			sampleSize = 1;
		}
		options.inSampleSize = sampleSize;
		map = BitmapFactory.decodeFile(path, options);

		map.getWidth();
		map.getHeight();

		return map;
	}

	public static Date parseDate(String date) {
		Date date1 = null;
		if (null != date && !"".equals(date)) {
			try {
				// Uses the default time zone and SimpleDateFormat's default lenient parsing; null,
				// empty or unparsable input returns null.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				date1 = sdf.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return date1;
	}

	public static void freeBitmap(HashMap<String, Bitmap> bitmaps) {
		// Recycles every non-null bitmap that is not already recycled, then empties the map, so
		// callers must not draw those bitmaps afterwards; an empty map is left untouched.
		if (!bitmaps.isEmpty()) {
			for (Bitmap bitmap : bitmaps.values()) {
				if (null != bitmap && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			bitmaps.clear();
			System.gc();
		}
	}

	/**
	 * 验证登录信息
	 * 
	 * @return true登录状态正常，false登录已失效
	 */
	public static boolean verifyLogin() {
		// Logged in means the shared PriviLiaInfo holds a token and reports it as not expired.
		return (PriviLiaCommon.getPriviLiaInfo().getToken() != null && !PriviLiaCommon
				.getPriviLiaInfo().isExpired());
	}

	/**
	 * 转百度坐标
	 * 
	 * @param mLongitude
	 * @param mLatitude
	 * @return
	 */
	public static PriviLiaCommon.GPSInfo switchBaidu(double mLongitude,
			double mLatitude) {
		PriviLiaCommon common = new PriviLiaCommon();
		// Pre-filled with the input point, so an empty response returns the point unchanged.
		PriviLiaCommon.GPSInfo objGpsInfo = common.new GPSInfo();
		objGpsInfo.lat = mLatitude;
		objGpsInfo.lng = mLongitude;
		try {
			String url = "http://api.map.baidu.com/ag/coord/convert";

			PriviLiaParameters bundle = new PriviLiaParameters();
			bundle.add("from", String.valueOf(0));
			bundle.add("to", String.valueOf(4));
			// x carries the longitude and y the latitude.
			bundle.add("x", String.valueOf(mLongitude));
			bundle.add("y", String.valueOf(mLatitude));

			String response = PriviLiaCommon.getPriviLiaInfo().request(false, url,
					bundle, "GET", null);
			// An empty response keeps the input coordinates rather than returning null.
			if (null != response && !response.trim().equals("")) {
				JSONObject jsonObject = new JSONObject(response);
				// Each field holds Base64 text that is decoded to a string and then parsed as a
				// double.
				double lng = Double.parseDouble(new String(Base64
						.decodeBase64(jsonObject.getString("x"))));
				double lat = Double.parseDouble(new String(Base64
						.decodeBase64(jsonObject.getString("y"))));

				// A -1 / -1 pair is taken as "no conversion" and the input point is kept.
				if (lng == -1 && lat == -1) {
					objGpsInfo.lat = mLatitude;
					objGpsInfo.lng = mLongitude;
				} else {
					objGpsInfo.lat = lat;
					objGpsInfo.lng = lng;
				}
			}
		} catch (WeiboException e) {
			e.printStackTrace();
			// On either of these exceptions the method returns null; getGPSInfo checks for that.
			objGpsInfo = null;
		} catch (JSONException e) {
			e.printStackTrace();
			objGpsInfo = null;
		}

		return objGpsInfo;
	}

	/**
	 * 切换到百度坐标
	 * 
	 * @param mLongitude
	 * @param mLatitude
	 * @return
	 */
	public static PriviLiaCommon.GPSInfo getGPSInfo(double mLongitude,
			double mLatitude) {
		PriviLiaCommon.GPSInfo objGpsInfo = FeatureFunction.switchBaidu(
				mLongitude, mLatitude);
		if (null != objGpsInfo) {
			// Result is 2 × input − returned value, both in decimal degrees as switchBaidu gives
			// them; an unconverted (kept) input comes back unchanged.
			objGpsInfo.lng = 2 * mLongitude - objGpsInfo.lng;
			objGpsInfo.lat = 2 * mLatitude - objGpsInfo.lat;
		}

		return objGpsInfo;
	}

	/**
	 * 判断邮箱格式
	 * 
	 * @param strEmail
	 * @return
	 */
	public static boolean isEmail(String strEmail) {
		String strPattern = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,4}$";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(strEmail);
		Log.d("m.matches()", String.valueOf(m.matches()));
		return m.matches();
	}

	public static boolean isMobileNum(String mobiles) {
		// Exactly 11 digits starting 13, 15 or 18: "13812345678" matches and "17012345678" does
		// not.
		Pattern pattern = Pattern.compile("^(1(3|5|8)[0-9]{9})$");
		Matcher m = pattern.matcher(mobiles);

		return m.matches();
	}

	public static boolean isPhoneNum(String phone) {
		// An area code of 0 plus 2 or 3 digits and a hyphen, then 7 or 8 digits starting 2 to 9,
		// for example "010-62345678".
		Pattern pattern = Pattern.compile("^(0[0-9]{2,3}\\-)+([2-9][0-9]{6,7})$");
		Matcher m = pattern.matcher(phone);

		return m.matches();
	}

	public static boolean isZipNum(String zipNum) {
		// Six digits with a non-zero first digit: "100080" matches and "012345" does not.
		Pattern pattern = Pattern.compile("^[1-9]\\d{5}(?!\\d)$");
		Matcher m = pattern.matcher(zipNum);

		return m.matches();
	}

}
