// Stand-in for AMap's com.amap.api.navi.AMapNaviListener (AMap navigation SDK), reduced to the
// callbacks a navigation screen uses.
package com.amap.api.navi;

public interface AMapNaviListener {
	void onInitNaviSuccess();

	void onCalculateRouteSuccess(int[] routeIds);

	void onCalculateRouteFailure(int errorCode);

	void onStartNavi(int naviType);

	void onArriveDestination();

	void onGetNavigationText(String text);
}
