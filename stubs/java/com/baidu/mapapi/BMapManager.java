// Stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK: no map and no Baidu service.
// The SDK's key check is a licence check: the stand-in can't reach Baidu's licence service, so it
// refuses every key at init, as the SDK answers a wrong key (onGetPermissionState(300)), and its
// location manager then gives no location. Nothing makes the key pass; the user picks the area by hand.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	private MKLocationManager mLocationManager;

	public BMapManager(Context context) {
	}

	/**
	 * 初始化并校验授权 Key。替身无法向百度校验，任何 Key 都不通过：回调 onGetPermissionState(300)，返回 false。
	 */
	public boolean init(String key, MKGeneralListener listener) {
		mLocationManager = new MKLocationManager();
		listener.onGetPermissionState(300);
		return false;
	}

	public boolean start() {
		return mLocationManager != null;
	}

	public void destroy() {
		mLocationManager = null;
	}

	public MKLocationManager getLocationManager() {
		return mLocationManager;
	}
}
