// Stand-in for AMap's com.amap.api.maps.model.MarkerOptions (AMap 3D map SDK): what
// AMap.addMarker places.
package com.amap.api.maps.model;

/**
 * Builder methods return this for chaining, but setFlat returns void; anchor defaults to bottom
 * centre (0.5, 1).
 */
public final class MarkerOptions {
	private LatLng position;
	private BitmapDescriptor icon;
	private String title;
	private String snippet;
	private float anchorU = 0.5f;
	private float anchorV = 1f;
	private boolean flat;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		this.anchorU = u;
		this.anchorV = v;
		return this;
	}

	public void setFlat(boolean flat) {
		this.flat = flat;
	}

	public boolean isFlat() {
		return flat;
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public float getAnchorU() {
		return anchorU;
	}

	public float getAnchorV() {
		return anchorV;
	}
}
