// Stand-in for AMap's com.amap.api.navi.AMapNaviView (AMap navigation SDK): the navigation
// widget. It is an empty FrameLayout that keeps its mode (north-up or car-up, overview or locked
// on the car) and options. onNaviViewLoaded comes on the main looper once the view is attached;
// clickCancel() is the user's tap on its exit button (for tests and the app runner).
package com.amap.api.navi;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AMapNaviView extends FrameLayout {
	public static final int CAR_UP_MODE = 0;
	public static final int NORTH_UP_MODE = 1;

	private AMapNaviViewOptions viewOptions = new AMapNaviViewOptions();
	private AMapNaviViewListener listener;
	private int naviMode = CAR_UP_MODE;
	private boolean routeOverview;
	private boolean loadScheduled;

	public AMapNaviView(Context context) {
		super(context);
	}

	public AMapNaviView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AMapNaviView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
		listener = null;
	}

	public void setAMapNaviViewListener(AMapNaviViewListener listener) {
		this.listener = listener;
		if (!loadScheduled) {
			loadScheduled = true;
			post(new Runnable() {
				@Override
				public void run() {
					if (AMapNaviView.this.listener != null) {
						AMapNaviView.this.listener.onNaviViewLoaded();
					}
				}
			});
		}
	}

	public AMapNaviViewOptions getViewOptions() {
		return viewOptions;
	}

	public void setViewOptions(AMapNaviViewOptions options) {
		this.viewOptions = options;
		setKeepScreenOn(options.isScreenAlwaysBright());
	}

	public void setNaviMode(int mode) {
		this.naviMode = mode;
	}

	public int getNaviMode() {
		return naviMode;
	}

	/** Shows the whole route; the view stops following the car. */
	public void displayOverview() {
		routeOverview = true;
	}

	/** Locks the view on the car again. */
	public void recoverLockMode() {
		routeOverview = false;
	}

	public boolean isRouteOverviewNow() {
		return routeOverview;
	}

	/** The user's tap on the view's exit button. */
	public void clickCancel() {
		if (listener != null) {
			listener.onNaviCancel();
		}
	}
}
