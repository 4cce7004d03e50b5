// Stand-in for AMap's com.amap.api.maps.CoordinateConverter (AMap 3D map SDK): converts a point
// from another coordinate system to AMap's GCJ-02. Only the Baidu (BD-09) source is used here,
// with the usual BD-09 to GCJ-02 formula.
package com.amap.api.maps;

import android.content.Context;

import com.amap.api.maps.model.LatLng;

public class CoordinateConverter {
	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	private CoordType from;
	private LatLng coord;

	public CoordinateConverter(Context context) {
	}

	public CoordinateConverter from(CoordType type) {
		this.from = type;
		return this;
	}

	public CoordinateConverter coord(LatLng latLng) {
		this.coord = latLng;
		return this;
	}

	/** The converted point; with no source type set the point comes back unchanged. */
	public LatLng convert() {
		if (coord == null) {
			return null;
		}
		if (from != CoordType.BAIDU) {
			return coord;
		}
		double x = coord.longitude - 0.0065;
		double y = coord.latitude - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
		return new LatLng(z * Math.sin(theta), z * Math.cos(theta));
	}

	public enum CoordType {
		BAIDU
	}
}
