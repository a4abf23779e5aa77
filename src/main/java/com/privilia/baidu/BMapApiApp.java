/*
 * Sets up the map SDK when the application process starts and releases it on termination. onCreate
 * stores this instance in the static mApp, then initializes BMapManager with mStrKey and, only if
 * init returns true, sets the location notification intervals. MyGeneralListener reads mApp to
 * show toasts for network errors and for permission error 300, which also clears m_bKeyRight.
 */
package com.privilia.baidu;

import android.app.Application;
import android.util.Log;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

public class BMapApiApp extends Application {
	public static BMapApiApp mApp;
	public BMapManager mBMapMan = null;
	// 授权Key
	public String mStrKey = "YOUR_BAIDU_MAP_KEY";
	/**
	 * Starts true and is only cleared by the permission callback on error 300.
	 */
	boolean m_bKeyRight = true;
	@Override
	public void onCreate() {
		Log.v("BMapApiApp", "onCreate");
		// Assigned before init so listener callbacks arriving from then on find a non-null mApp.
		mApp = this;
		mBMapMan = new BMapManager(this);
		boolean ret = mBMapMan.init(this.mStrKey,new MyGeneralListener());
		if (ret == true) {
			mBMapMan.getLocationManager().setNotifyInternal(10, 5);//进行位置提醒时，必须设置位置监听的事件间隔，时间间隔为秒，距离间隔为米
		}
		super.onCreate();
	}

	@Override
	public void onTerminate() {

		// The null check and reset let onTerminate run safely when the manager is absent and keep
		// destroy from running twice.
		if (mBMapMan != null) {
			mBMapMan.destroy();
			mBMapMan = null;
		}
		super.onTerminate();
	}

	public static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
			Log.v("MyGeneralListener", "onGetNetworkState error is "+ iError);
			// Every network-state callback shows the same toast whatever iError holds.
			Toast.makeText(BMapApiApp.mApp.getApplicationContext(),
					"您的网络出错啦！", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onGetPermissionState(int iError) {
			Log.v("MyGeneralListener", "onGetPermissionState error is "
					+ iError);
			// 300: permission error from the map service
			if (iError == 300) {
				Toast.makeText(BMapApiApp.mApp.getApplicationContext(),
						"请在BMapApiDemoApp.java文件输入正确的授权Key！",
						Toast.LENGTH_LONG).show();
				BMapApiApp.mApp.m_bKeyRight = false;
			}
		}
	}
	
}
