// Stand-in for AMap's com.amap.api.location.AMapLocationClientOption (AMap location SDK): how
// AMapLocationClient reports (once, or every interval ms).
package com.amap.api.location;

public class AMapLocationClientOption {
	private boolean onceLocation;
	private boolean onceLocationLatest;
	private long interval = 2000L;
	private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;

	public boolean isOnceLocation() {
		return onceLocation;
	}

	public void setOnceLocation(boolean onceLocation) {
		this.onceLocation = onceLocation;
	}

	public boolean isOnceLocationLatest() {
		return onceLocationLatest;
	}

	/**
	 * Only kept: AMap then returns the best fix of the past 3 s; AMapLocationClient here never
	 * reads it.
	 */
	public void setOnceLocationLatest(boolean onceLocationLatest) {
		this.onceLocationLatest = onceLocationLatest;
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public AMapLocationMode getLocationMode() {
		return locationMode;
	}

	public void setLocationMode(AMapLocationMode locationMode) {
		this.locationMode = locationMode;
	}

	public enum AMapLocationMode {
		Battery_Saving, Device_Sensors, Hight_Accuracy
	}
}
