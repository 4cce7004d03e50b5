// Stand-in for AMap's com.amap.api.location.AMapLocation (AMap location SDK): a fix reported by
// AMapLocationClient. errorCode 0 means a fix; otherwise errorInfo says why there is none.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	public static final int LOCATION_SUCCESS = 0;
	/** AMap's code for a missing location permission. */
	public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;
	/** AMap's code for "no fix: no GPS, Wi-Fi or cell data". */
	public static final int ERROR_CODE_FAILURE_NOENOUGHSATELLITES = 13;

	private int errorCode;
	private String errorInfo = "success";

	public AMapLocation(String provider) {
		super(provider);
	}

	public AMapLocation(Location location) {
		super(location);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}
}
