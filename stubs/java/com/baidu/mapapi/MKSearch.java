// Stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK: the search service. It only
// keeps its manager and listener; the app starts no search, and the stand-in has no Baidu service.
package com.baidu.mapapi;

public class MKSearch {

	private BMapManager mBMapManager;
	private MKSearchListener mListener;

	public MKSearch() {
	}

	public boolean init(BMapManager manager, MKSearchListener listener) {
		mBMapManager = manager;
		mListener = listener;
		return true;
	}
}
