// Stand-in for AMap's com.amap.api.navi.AMapNavi (AMap navigation SDK). There are no roads and no
// voice here: a drive route is the straight line from the start through the way points to the end,
// its length the great-circle length (getNaviPath().getAllLength(), metres). The start of the
// three-list form is the phone's position: the newest last known fix of the LocationManager.
// Listeners hear, on the main looper: onInitNaviSuccess once added, onCalculateRouteSuccess (or
// onCalculateRouteFailure with 3 for no start, 6 for no end) after calculateDriveRoute, and
// onStartNavi after startNavi.
package com.amap.api.navi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

public class AMapNavi {
	private static final int ERROR_START_POINT = 3;
	private static final int ERROR_END_POINT = 6;

	private static AMapNavi instance;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<AMapNaviListener> listeners = new ArrayList<AMapNaviListener>();
	private AMapNaviPath naviPath;
	private boolean navigating;

	private AMapNavi(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized AMapNavi getInstance(Context context) {
		if (instance == null) {
			instance = new AMapNavi(context);
		}
		return instance;
	}

	public void addAMapNaviListener(final AMapNaviListener listener) {
		if (listeners.contains(listener)) {
			return;
		}
		listeners.add(listener);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listeners.contains(listener)) {
					listener.onInitNaviSuccess();
				}
			}
		});
	}

	public void removeAMapNaviListener(AMapNaviListener listener) {
		listeners.remove(listener);
	}

	/** True once the GPS provider has a fix. */
	public boolean isGpsReady() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null;
		} catch (SecurityException e) {
			return false;
		}
	}

	/** A route from the phone's position. */
	public boolean calculateDriveRoute(List<NaviLatLng> to, List<NaviLatLng> wayPoints, int strategy) {
		Location fix = lastFix();
		List<NaviLatLng> from = new ArrayList<NaviLatLng>();
		if (fix != null) {
			from.add(new NaviLatLng(fix.getLatitude(), fix.getLongitude()));
		}
		return calculateDriveRoute(from, to, wayPoints, strategy);
	}

	public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints, int strategy) {
		if (from == null || from.isEmpty()) {
			report(ERROR_START_POINT);
			return false;
		}
		if (to == null || to.isEmpty()) {
			report(ERROR_END_POINT);
			return false;
		}
		List<NaviLatLng> points = new ArrayList<NaviLatLng>();
		points.add(from.get(0));
		if (wayPoints != null) {
			points.addAll(wayPoints);
		}
		points.add(to.get(0));
		double length = 0;
		for (int i = 1; i < points.size(); i++) {
			length += distance(points.get(i - 1), points.get(i));
		}
		naviPath = new AMapNaviPath(points, (int) Math.round(length));
		report(0);
		return true;
	}

	private void report(final int errorCode) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (AMapNaviListener l : new ArrayList<AMapNaviListener>(listeners)) {
					if (errorCode == 0) {
						l.onCalculateRouteSuccess(new int[] { 12 });
					} else {
						l.onCalculateRouteFailure(errorCode);
					}
				}
			}
		});
	}

	/** The last route worked out, or null. */
	public AMapNaviPath getNaviPath() {
		return naviPath;
	}

	/** Starts guidance on the calculated route (NaviType.GPS or EMULATOR); false without a route. */
	public boolean startNavi(final int naviType) {
		if (naviPath == null) {
			return false;
		}
		navigating = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (AMapNaviListener l : new ArrayList<AMapNaviListener>(listeners)) {
					l.onStartNavi(naviType);
				}
			}
		});
		return true;
	}

	public void stopNavi() {
		navigating = false;
	}

	public boolean isNavigating() {
		return navigating;
	}

	/** Releases the navigator; the next getInstance makes a new one. */
	public void destroy() {
		navigating = false;
		listeners.clear();
		handler.removeCallbacksAndMessages(null);
		synchronized (AMapNavi.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	private Location lastFix() {
		try {
			return com.amap.api.location.AMapLocationClient.newestFix(context);
		} catch (SecurityException e) {
			return null;
		}
	}

	private static double distance(NaviLatLng a, NaviLatLng b) {
		return AMapUtils.calculateLineDistance(new LatLng(a.getLatitude(), a.getLongitude()), new LatLng(b.getLatitude(), b.getLongitude()));
	}
}
