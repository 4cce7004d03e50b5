// Stand-in for AMap's com.amap.api.navi.model.AMapNaviPath (AMap navigation SDK): the route
// AMapNavi worked out. Without road data its length is the straight (great-circle) length from the
// start through the way points to the end.
package com.amap.api.navi.model;

import java.util.List;

public class AMapNaviPath {
	private final List<NaviLatLng> points;
	private final int allLength;

	public AMapNaviPath(List<NaviLatLng> points, int allLength) {
		this.points = points;
		this.allLength = allLength;
	}

	/** Start, way points and end, in order. */
	public List<NaviLatLng> getCoordList() {
		return points;
	}

	public NaviLatLng getStartPoint() {
		return points.get(0);
	}

	public NaviLatLng getEndPoint() {
		return points.get(points.size() - 1);
	}

	/** Metres. */
	public int getAllLength() {
		return allLength;
	}
}
