// Stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK: its location manager.
// Requests go to Android's android.location.LocationManager (GPS and network providers); fixes
// come back on the main thread to the SDK-style LocationListener.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class MKLocationManager {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER };

	private LocationManager mLocationManager;
	private long mMinTime = 0; // 毫秒
	private float mMinDistance = 0; // 米
	private Map<LocationListener, android.location.LocationListener> mListeners =
			new HashMap<LocationListener, android.location.LocationListener>();

	MKLocationManager(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * 位置提醒的间隔：时间（秒）和距离（米）
	 */
	public void setNotifyInternal(int seconds, int meters) {
		mMinTime = seconds * 1000L;
		mMinDistance = meters;
	}

	public void requestLocationUpdates(final LocationListener listener) {
		android.location.LocationListener proxy = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		mListeners.put(listener, proxy);
		for (String provider : PROVIDERS) {
			if (!mLocationManager.getAllProviders().contains(provider)) {
				continue;
			}
			try {
				mLocationManager.requestLocationUpdates(provider, mMinTime, mMinDistance, proxy,
						Looper.getMainLooper());
			} catch (SecurityException e) {
				// 没有定位权限：和 SDK 一样不给位置，由调用者自己超时
			}
		}
	}

	public void removeUpdates(LocationListener listener) {
		android.location.LocationListener proxy = mListeners.remove(listener);
		if (proxy != null) {
			mLocationManager.removeUpdates(proxy);
		}
	}

	void removeAll() {
		for (android.location.LocationListener proxy : mListeners.values()) {
			mLocationManager.removeUpdates(proxy);
		}
		mListeners.clear();
	}
}
