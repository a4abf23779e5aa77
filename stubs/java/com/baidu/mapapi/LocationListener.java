// Stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK: the location callback that
// MKLocationManager.requestLocationUpdates takes.
package com.baidu.mapapi;

import android.location.Location;

public interface LocationListener {

	void onLocationChanged(Location location);
}
