// Stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK: no map, no Baidu service,
// no key check. Its location manager hands on to Android's android.location.LocationManager.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	private Context mContext;
	private MKGeneralListener mListener;
	private MKLocationManager mLocationManager;

	public BMapManager(Context context) {
		// 只留应用的 Context，Activity 传进来也不会被拿住
		mContext = context.getApplicationContext();
	}

	/**
	 * 初始化。替身不联网校验授权 Key，总是成功。
	 */
	public boolean init(String key, MKGeneralListener listener) {
		mListener = listener;
		mLocationManager = new MKLocationManager(mContext);
		return true;
	}

	/**
	 * 启动服务。定位在 requestLocationUpdates 时直接交给 Android 的 LocationManager。
	 */
	public boolean start() {
		return mLocationManager != null;
	}

	/**
	 * 释放：取消所有还在进行的定位。
	 */
	public void destroy() {
		if (mLocationManager != null) {
			mLocationManager.removeAll();
			mLocationManager = null;
		}
		mListener = null;
	}

	public MKLocationManager getLocationManager() {
		return mLocationManager;
	}
}
