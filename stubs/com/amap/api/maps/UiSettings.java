// Stand-in for AMap's com.amap.api.maps.UiSettings (AMap 3D map SDK): which controls the map
// shows. There is no renderer; the values are only kept.
package com.amap.api.maps;

/**
 * Getters return what setters last stored; zoom controls start on, other flags off, logo position
 * 0.
 */
public final class UiSettings {
	private boolean zoomControlsEnabled = true;
	private boolean compassEnabled;
	private boolean myLocationButtonEnabled;
	private boolean scaleControlsEnabled;
	private int logoPosition;

	public boolean isZoomControlsEnabled() {
		return zoomControlsEnabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		this.zoomControlsEnabled = enabled;
	}

	public boolean isCompassEnabled() {
		return compassEnabled;
	}

	public void setCompassEnabled(boolean enabled) {
		this.compassEnabled = enabled;
	}

	public boolean isMyLocationButtonEnabled() {
		return myLocationButtonEnabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		this.myLocationButtonEnabled = enabled;
	}

	public boolean isScaleControlsEnabled() {
		return scaleControlsEnabled;
	}

	public void setScaleControlsEnabled(boolean enabled) {
		this.scaleControlsEnabled = enabled;
	}

	public int getLogoPosition() {
		return logoPosition;
	}

	public void setLogoPosition(int position) {
		this.logoPosition = position;
	}
}
