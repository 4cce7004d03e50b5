// Stand-in for AMap's com.amap.api.navi.AMapNaviViewOptions (AMap navigation SDK): display
// options of AMapNaviView. There is no renderer; the values are only kept (screen-always-bright
// keeps the view's screen on).
package com.amap.api.navi;

public class AMapNaviViewOptions {
	private boolean layoutVisible = true;
	private boolean reCalculateRouteForYaw = true;
	private boolean routeListButtonShow;
	private boolean screenAlwaysBright = true;

	public boolean isLayoutVisible() {
		return layoutVisible;
	}

	public void setLayoutVisible(boolean visible) {
		this.layoutVisible = visible;
	}

	public boolean isReCalculateRouteForYaw() {
		return reCalculateRouteForYaw;
	}

	public void setReCalculateRouteForYaw(boolean enabled) {
		this.reCalculateRouteForYaw = enabled;
	}

	public boolean isRouteListButtonShow() {
		return routeListButtonShow;
	}

	public void setRouteListButtonShow(boolean show) {
		this.routeListButtonShow = show;
	}

	public boolean isScreenAlwaysBright() {
		return screenAlwaysBright;
	}

	public void setScreenAlwaysBright(boolean bright) {
		this.screenAlwaysBright = bright;
	}
}
