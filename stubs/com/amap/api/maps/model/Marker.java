// Stand-in for AMap's com.amap.api.maps.model.Marker (AMap 3D map SDK): a point placed on the map
// by AMap.addMarker. It keeps its position, icon, texts, the object the app attaches, and whether
// its info window is open; remove() takes it off the map.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public final class Marker {
	private static int count;

	private final AMap map;
	private final String id;
	private LatLng position;
	private BitmapDescriptor icon;
	private String title;
	private String snippet;
	private float anchorU;
	private float anchorV;
	private Object object;
	private boolean infoWindowShown;

	/** Made by AMap.addMarker. */
	public Marker(AMap map, MarkerOptions options) {
		this.map = map;
		this.id = "Marker" + (++count);
		this.position = options.getPosition();
		this.icon = options.getIcon();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
		this.anchorU = options.getAnchorU();
		this.anchorV = options.getAnchorV();
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public void setAnchor(float u, float v) {
		this.anchorU = u;
		this.anchorV = v;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	/** Opens this marker's info window; the map shows one at a time. */
	public void showInfoWindow() {
		for (Marker m : map.getMapScreenMarkers()) {
			m.infoWindowShown = false;
		}
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void remove() {
		infoWindowShown = false;
		map.removeMarker(this);
	}
}
