// Stand-in for AMap's com.amap.api.maps.CameraUpdate (AMap 3D map SDK): a camera move made by
// CameraUpdateFactory and applied by AMap.moveCamera/animateCamera.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
	/** New centre, or null to keep the centre. */
	final LatLng target;
	/** New zoom level, or NaN to keep the zoom. */
	final float zoom;
	/** Bounds to fit into the view, or null. */
	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}
}
