// Stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK: the listener given to
// BMapManager.init for network and key (permission) errors. The stand-in refuses every key (300).
package com.baidu.mapapi;

public interface MKGeneralListener {

	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
