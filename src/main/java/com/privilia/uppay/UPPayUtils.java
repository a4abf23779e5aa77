/*
 * Helps get the pay plugin onto the device: it checks whether a package is installed, copies a
 * bundled APK out of assets, and hands that APK to the system installer.
 */
package com.privilia.uppay;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 银联支付插件的安装工具
 */
public class UPPayUtils {

	private static final String TAG = "UPPayUtils";

	/**
	 * 是否已安装包名为 packageName 的应用
	 */
	public static boolean checkApkExist(Context context, String packageName) {
		try {
			// Flags are 0. The NameNotFoundException thrown for an absent package is the only
			// not-installed signal.
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 把 assets 里的 fileName 复制到 getFilesDir() 下的 targetName，并让安装程序可读。
	 * assets 里没有这个文件或写失败时返回 false。
	 */
	public static boolean retrieveApkFromAssets(Context context, String fileName,
			String targetName) {
		boolean ret = false;
		try {
			InputStream is = context.getAssets().open(fileName);
			File file = new File(context.getFilesDir(), targetName);
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			// Copies the data in 8 KB chunks until read returns -1 at the end of the stream.
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.close();
			is.close();
			// The file is made readable by everyone, not only the owner, because the installer
			// runs as another app and the file sits in this app's private files directory.
			file.setReadable(true, false);
			ret = true;
		} catch (IOException e) {
			Log.e(TAG, "retrieveApkFromAssets: " + e.toString());
		}
		return ret;
	}

	/**
	 * 调起系统安装程序安装 apkPath
	 */
	public static void installApp(Context context, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// A file URI with the APK MIME type lets the system's package installer take the intent.
		intent.setDataAndType(Uri.fromFile(new File(apkPath)),
				"application/vnd.android.package-archive");
		// This flag is needed because the context may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
