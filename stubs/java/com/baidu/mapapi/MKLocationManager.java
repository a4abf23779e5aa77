// Stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK: its location manager. The
// key was refused at BMapManager.init (always, see there), so like the SDK it delivers no location:
// requests are taken and never answered, and the caller's own timeout applies.
package com.baidu.mapapi;

public class MKLocationManager {

	/**
	 * 位置提醒的间隔：时间（秒）和距离（米）
	 */
	public void setNotifyInternal(int seconds, int meters) {
	}

	public void requestLocationUpdates(LocationListener listener) {
	}

	public void removeUpdates(LocationListener listener) {
	}
}
