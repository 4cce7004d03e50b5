// Stand-in for AMap's com.amap.api.maps.AMap (AMap 3D map SDK), the map controller behind a
// MapView. Nothing is drawn. It keeps the markers added, the camera (centre and zoom) and the
// settings, and calls the app's listeners as the map would: onMapLoaded once the MapView is
// attached, the location source's activate when the own-position layer is enabled, camera
// callbacks on the main looper after a move. Tests act as the user's finger with clickMarker,
// clickMap and touchMap, and read the markers with getMapScreenMarkers.
package com.amap.api.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public class AMap {
	private static final float MAX_ZOOM = 19f;
	private static final float MIN_ZOOM = 3f;

	private final MapView mapView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** The app clears the map from its own threads too. */
	private final List<Marker> markers = java.util.Collections.synchronizedList(new ArrayList<Marker>());
	private final UiSettings uiSettings = new UiSettings();
	/** AMap opens on Beijing at zoom 10. */
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);

	private OnMapLoadedListener onMapLoadedListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnMapClickListener onMapClickListener;
	private OnMapTouchListener onMapTouchListener;
	private OnCameraChangeListener onCameraChangeListener;
	private boolean loadScheduled;

	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private boolean sourceActive;
	private MyLocationStyle myLocationStyle;
	private Location myLocation;
	private boolean trafficEnabled;

	private final LocationSource.OnLocationChangedListener myLocationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			myLocation = location;
		}
	};

	AMap(MapView mapView) {
		this.mapView = mapView;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	// ---- markers

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	/** The markers on the map, in the order they were added. */
	public List<Marker> getMapScreenMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** Used by Marker.remove. */
	public void removeMarker(Marker marker) {
		markers.remove(marker);
	}

	public void clear() {
		markers.clear();
	}

	/** The own-position layer is not a marker here, so the flag changes nothing. */
	public void clear(boolean isKeepMyLocationOverlay) {
		markers.clear();
	}

	// ---- camera

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	/** Metres per screen pixel at the camera's centre and zoom (Web Mercator, 256 px tiles). */
	public float getScalePerPixel() {
		return (float) (156543.03392 * Math.cos(Math.toRadians(cameraPosition.target.latitude))
				/ Math.pow(2, cameraPosition.zoom));
	}

	public void moveCamera(CameraUpdate update) {
		apply(update, null);
	}

	public void animateCamera(CameraUpdate update) {
		apply(update, null);
	}

	/** Moves at once; the callback's onFinish comes on the main looper, as after an animation. */
	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		apply(update, callback);
	}

	private void apply(CameraUpdate update, final CancelableCallback callback) {
		LatLng target = cameraPosition.target;
		float zoom = cameraPosition.zoom;
		if (update.bounds != null) {
			target = new LatLng((update.bounds.southwest.latitude + update.bounds.northeast.latitude) / 2,
					(update.bounds.southwest.longitude + update.bounds.northeast.longitude) / 2);
			zoom = fitZoom(update);
		}
		if (update.target != null) {
			target = update.target;
		}
		if (!Float.isNaN(update.zoom)) {
			zoom = update.zoom;
		}
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		cameraPosition = new CameraPosition(target, zoom, cameraPosition.tilt, cameraPosition.bearing);
		final CameraPosition moved = cameraPosition;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (onCameraChangeListener != null) {
					onCameraChangeListener.onCameraChange(moved);
					onCameraChangeListener.onCameraChangeFinish(moved);
				}
				if (callback != null) {
					callback.onFinish();
				}
			}
		});
	}

	private float fitZoom(CameraUpdate update) {
		int width = mapView.getWidth() > 0 ? mapView.getWidth() : mapView.getResources().getDisplayMetrics().widthPixels;
		int height = mapView.getHeight() > 0 ? mapView.getHeight() : mapView.getResources().getDisplayMetrics().heightPixels;
		double w = Math.max(1, width - 2 * update.padding);
		double h = Math.max(1, height - 2 * update.padding);
		double lngFraction = (update.bounds.northeast.longitude - update.bounds.southwest.longitude) / 360.0;
		double latFraction = (mercatorY(update.bounds.northeast.latitude) - mercatorY(update.bounds.southwest.latitude)) / (2 * Math.PI);
		double zoom = MAX_ZOOM;
		if (lngFraction > 0) {
			zoom = Math.min(zoom, Math.log(w / 256.0 / lngFraction) / Math.log(2));
		}
		if (latFraction > 0) {
			zoom = Math.min(zoom, Math.log(h / 256.0 / latFraction) / Math.log(2));
		}
		return (float) zoom;
	}

	private static double mercatorY(double latitude) {
		double rad = Math.toRadians(latitude);
		return Math.log(Math.tan(Math.PI / 4 + rad / 2));
	}

	// ---- own position

	public void setLocationSource(LocationSource source) {
		if (sourceActive && locationSource != null) {
			locationSource.deactivate();
			sourceActive = false;
		}
		this.locationSource = source;
		updateLocationSource();
	}

	public void setMyLocationEnabled(boolean enabled) {
		this.myLocationEnabled = enabled;
		updateLocationSource();
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setMyLocationStyle(MyLocationStyle style) {
		this.myLocationStyle = style;
	}

	public MyLocationStyle getMyLocationStyle() {
		return myLocationStyle;
	}

	/** The last position the location source reported, or null. */
	public Location getMyLocation() {
		return myLocation;
	}

	private void updateLocationSource() {
		if (myLocationEnabled && locationSource != null && !sourceActive) {
			sourceActive = true;
			locationSource.activate(myLocationListener);
		} else if (!myLocationEnabled && sourceActive) {
			sourceActive = false;
			locationSource.deactivate();
		}
	}

	public void setTrafficEnabled(boolean enabled) {
		this.trafficEnabled = enabled;
	}

	public boolean isTrafficEnabled() {
		return trafficEnabled;
	}

	// ---- listeners

	/** The map "loads" once: onMapLoaded comes on the main looper once the MapView is attached. */
	public void setOnMapLoadedListener(OnMapLoadedListener listener) {
		this.onMapLoadedListener = listener;
		if (!loadScheduled) {
			loadScheduled = true;
			mapView.post(new Runnable() {
				@Override
				public void run() {
					if (onMapLoadedListener != null) {
						onMapLoadedListener.onMapLoaded();
					}
				}
			});
		}
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		this.onMarkerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		this.onMapClickListener = listener;
	}

	public void setOnMapTouchListener(OnMapTouchListener listener) {
		this.onMapTouchListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		this.onCameraChangeListener = listener;
	}

	// ---- the user's finger (for tests and the app runner)

	/**
	 * A tap on a marker: the marker click listener is called; when it returns false (or there is
	 * none) the map's own handling opens the marker's info window. Returns the listener's answer.
	 */
	public boolean clickMarker(Marker marker) {
		boolean handled = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
		if (!handled && markers.contains(marker)) {
			marker.showInfoWindow();
		}
		return handled;
	}

	/** A tap on the map away from any marker, at the given point. */
	public void clickMap(LatLng point) {
		if (onMapClickListener != null) {
			onMapClickListener.onMapClick(point);
		}
	}

	/** A touch on the map; MapView.onTouchEvent passes its events here. */
	public void touchMap(MotionEvent event) {
		if (onMapTouchListener != null) {
			onMapTouchListener.onTouch(event);
		}
	}

	/** Called by MapView.onDestroy. */
	void destroy() {
		if (sourceActive) {
			sourceActive = false;
			locationSource.deactivate();
		}
		markers.clear();
		handler.removeCallbacksAndMessages(null);
	}

	// ---- listener types

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapTouchListener {
		void onTouch(MotionEvent event);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}
}
