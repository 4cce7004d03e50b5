/*
 * Runs a driving-navigation screen on AMap's shared navigator. onCreate fills the start and end
 * lists and registers the activity as the navigator's listener. The navigator's init callback then
 * asks for a drive route, and a successful route starts GPS guidance. Lifecycle calls reach the
 * map view only when a subclass has set it. onDestroy stops and releases the navigator, and a
 * cancel from the navigation view closes the screen.
 */
package com.elnovia.icsp.map;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.enums.NaviType;
import com.amap.api.navi.model.NaviLatLng;
import com.elnovia.icsp.base.MyApp;
import com.elnovia.icsp.utils.LogCatUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 导航界面基类。起点和终点由启动方放在 MyApp 的 "slatlng" / "elatlng"（NaviLatLng）里。
 * The subclass inflates its layout and sets mAMapNaviView in onCreate; this class plans the drive
 * once the navigator is ready (onInitNaviSuccess) and starts GPS guidance when the route is there.
 * Without a stored start point the route starts at the phone's position.
 */
public class BaseNaviActivity extends Activity implements AMapNaviListener, AMapNaviViewListener {
	private static final String TAG = "BaseNaviActivity";

	protected AMapNaviView mAMapNaviView;
	protected AMapNavi mAMapNavi;
	protected final List<NaviLatLng> mStartList = new ArrayList<NaviLatLng>();
	protected final List<NaviLatLng> mEndList = new ArrayList<NaviLatLng>();
	protected final List<NaviLatLng> mWayPointList = new ArrayList<NaviLatLng>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both values pass an instanceof check, so anything that is not a NaviLatLng, null
		// included, leaves its list empty instead of throwing.
		Object start = MyApp.instance.getMap("slatlng");
		Object end = MyApp.instance.getMap("elatlng");
		if (start instanceof NaviLatLng) {
			mStartList.add((NaviLatLng) start);
		}
		if (end instanceof NaviLatLng) {
			mEndList.add((NaviLatLng) end);
		}
		mAMapNavi = AMapNavi.getInstance(getApplicationContext());
		// Route planning and guidance start only from the listener callbacks below, so this
		// registration is what sets them going.
		mAMapNavi.addAMapNaviListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mAMapNaviView != null) {
			mAMapNaviView.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mAMapNaviView != null) {
			mAMapNaviView.onPause();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mAMapNaviView != null) {
			mAMapNaviView.onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mAMapNaviView != null) {
			mAMapNaviView.onDestroy();
		}
		// Guidance is stopped and the navigator destroyed even when no map view was ever set.
		mAMapNavi.stopNavi();
		mAMapNavi.destroy();
	}

	@Override
	public void onInitNaviSuccess() {
		// With no stored start point, the overload without a start list is used. The last
		// argument, 0, is the same in both calls.
		if (mStartList.isEmpty()) {
			mAMapNavi.calculateDriveRoute(mEndList, mWayPointList, 0);
		} else {
			mAMapNavi.calculateDriveRoute(mStartList, mEndList, mWayPointList, 0);
		}
	}

	@Override
	public void onCalculateRouteSuccess(int[] routeIds) {
		// The routeIds are not looked at: guidance starts as soon as any route is reported.
		mAMapNavi.startNavi(NaviType.GPS);
	}

	@Override
	public void onCalculateRouteFailure(int errorCode) {
		// A failure only logs and shows a toast. The screen stays open and no new route is
		// requested.
		LogCatUtil.INSTANCE.e(TAG, "calculate route failure: " + errorCode);
		Toast.makeText(this, "路线规划失败", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onStartNavi(int naviType) {
	}

	@Override
	public void onArriveDestination() {
	}

	@Override
	public void onGetNavigationText(String text) {
	}

	@Override
	public void onNaviViewLoaded() {
	}

	@Override
	public void onNaviCancel() {
		// Finishing leads to onDestroy, which stops and releases the navigator.
		finish();
	}
}
