// Stand-in for AMap's com.amap.api.location.AMapLocationClient (AMap location SDK). The device
// here is the phone's LocationManager: startLocation reports, on the main looper, the newest last
// known fix of any provider (under Robolectric a test sets it with
// shadowOf(locationManager).setLastKnownLocation) as an AMapLocation with errorCode 0. With no fix
// the report has errorCode 13 (12 when the location permission is missing) and an errorInfo.
// Unless the option says once, it reports again every interval until stopLocation or onDestroy.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AMapLocationListener listener;
	private AMapLocationClientOption option = new AMapLocationClientOption();
	private boolean started;

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			AMapLocation location = readLocation();
			if (option.isOnceLocation()) {
				started = false;
			} else {
				handler.postDelayed(this, option.getInterval());
			}
			if (listener != null) {
				listener.onLocationChanged(location);
			}
		}
	};

	public AMapLocationClient(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public void setLocationOption(AMapLocationClientOption option) {
		this.option = option;
	}

	public void startLocation() {
		handler.removeCallbacks(report);
		started = true;
		handler.post(report);
	}

	public void stopLocation() {
		started = false;
		handler.removeCallbacks(report);
	}

	public boolean isStarted() {
		return started;
	}

	public void onDestroy() {
		stopLocation();
		listener = null;
	}

	/** The phone's newest last known fix of any provider, or null (navigation reads it too). */
	public static Location newestFix(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : manager.getAllProviders()) {
			Location fix = manager.getLastKnownLocation(provider);
			if (fix != null && (best == null || fix.getTime() > best.getTime())) {
				best = fix;
			}
		}
		return best;
	}

	private AMapLocation readLocation() {
		Location best;
		try {
			best = newestFix(context);
		} catch (SecurityException e) {
			AMapLocation failed = new AMapLocation("lbs");
			failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION);
			failed.setErrorInfo("缺少定位权限");
			return failed;
		}
		if (best == null) {
			AMapLocation failed = new AMapLocation("lbs");
			failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_NOENOUGHSATELLITES);
			failed.setErrorInfo("定位失败，没有可用的定位结果");
			return failed;
		}
		AMapLocation location = new AMapLocation(best);
		location.setErrorCode(AMapLocation.LOCATION_SUCCESS);
		location.setErrorInfo("success");
		return location;
	}
}
