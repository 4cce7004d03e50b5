// Stand-in for AMap's com.amap.api.maps.model.MyLocationStyle (AMap 3D map SDK): how the map
// shows the user's own position. There is no renderer; the values are only kept.
package com.amap.api.maps.model;

public class MyLocationStyle {
	private long interval = 1000L;
	private int myLocationType = 4;
	private int radiusFillColor;
	private int strokeColor;
	private boolean showMyLocation = true;

	public MyLocationStyle interval(long interval) {
		this.interval = interval;
		return this;
	}

	public MyLocationStyle myLocationType(int type) {
		this.myLocationType = type;
		return this;
	}

	public MyLocationStyle radiusFillColor(int color) {
		this.radiusFillColor = color;
		return this;
	}

	public MyLocationStyle strokeColor(int color) {
		this.strokeColor = color;
		return this;
	}

	public MyLocationStyle showMyLocation(boolean show) {
		this.showMyLocation = show;
		return this;
	}

	public long getInterval() {
		return interval;
	}

	public int getMyLocationType() {
		return myLocationType;
	}

	public int getRadiusFillColor() {
		return radiusFillColor;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public boolean isMyLocationShowing() {
		return showMyLocation;
	}
}
