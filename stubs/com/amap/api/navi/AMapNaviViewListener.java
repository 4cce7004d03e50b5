// Stand-in for AMap's com.amap.api.navi.AMapNaviViewListener (AMap navigation SDK): the buttons
// of AMapNaviView, reduced to loading and the exit button.
package com.amap.api.navi;

public interface AMapNaviViewListener {
	void onNaviViewLoaded();

	void onNaviCancel();
}
