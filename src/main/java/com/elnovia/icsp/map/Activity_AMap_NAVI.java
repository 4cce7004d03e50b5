/*
 * Runs the in-car navigation screen on the AMap navigation view held by BaseNaviActivity: onCreate
 * binds and configures that view and wires four buttons that change the map orientation or show
 * the route overview. Analytics page start and end are reported from onResume and onPause under
 * one page name. The back key goes through a two-press exit, where isExit is raised on the first
 * press and cleared by a timer 2 seconds later, and only a press while it is raised finishes the
 * activity.
 */
package com.elnovia.icsp.map;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.jiguang.analytics.android.api.JAnalyticsInterface;

import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewOptions;
import com.elnovia.icsp.R;
import com.elnovia.icsp.base.MyApp;

import java.util.Timer;
import java.util.TimerTask;

public class Activity_AMap_NAVI extends BaseNaviActivity implements View.OnClickListener {
	private Button northButton;
	private Button overViewButton;
	private Button naviViewButton;
	private Button carButton;
	private Boolean isExit=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_amap_navi);
		mAMapNaviView = (AMapNaviView) findViewById(R.id.amapnaviview);
		// The navigation view is given the activity's saved state before its options or listener
		// are touched.
		mAMapNaviView.onCreate(savedInstanceState);
		mAMapNaviView.setAMapNaviViewListener(this);
		// The options are fetched, edited and passed back to the view as one object.
		AMapNaviViewOptions viewOptions = mAMapNaviView.getViewOptions();
		viewOptions.setLayoutVisible(true);
		// Asks the view to plan a new route when the vehicle leaves the current one.
		viewOptions.setReCalculateRouteForYaw(true);
		viewOptions.setRouteListButtonShow(true);
		viewOptions.setScreenAlwaysBright(true);
		mAMapNaviView.setViewOptions(viewOptions);
		
		northButton = (Button) findViewById(R.id.btn_north);
		northButton.setOnClickListener(this);
		overViewButton = (Button) findViewById(R.id.btn_overview);
		overViewButton.setOnClickListener(this);
		naviViewButton = (Button) findViewById(R.id.btn_naviview);
		naviViewButton.setOnClickListener(this);
		// The car-up button keeps no field, since only its click listener is needed.
		findViewById(R.id.btn_carup).setOnClickListener(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		JAnalyticsInterface.onPageStart(MyApp.instance, getString(R.string.map_navi_page));
		
	}
	@Override
	protected void onPause() {
		super.onPause();
		JAnalyticsInterface.onPageEnd(MyApp.instance, getString(R.string.map_navi_page));
	}
	@Override
	public void onGetNavigationText(String s) {

	}

	/**
	 * Plans a drive route to mEndList through mWayPointList only when GPS reports ready, and does
	 * nothing otherwise.
	 */
	private void noStartCalculate(){
		if(mAMapNavi.isGpsReady()){
			mAMapNavi.calculateDriveRoute(mEndList, mWayPointList, 0);
		}
	}
	@Override
	public void onClick(View view) {
		// Each case maps one button id to one view action, and clicks from other ids fall through
		// with no effect.
		switch (view.getId()) {
		case R.id.btn_north:
			mAMapNaviView.setNaviMode(AMapNaviView.NORTH_UP_MODE);
			break;
		case R.id.btn_overview:
			mAMapNaviView.displayOverview();
			break;
		case R.id.btn_naviview:
			mAMapNaviView.recoverLockMode();
			break;
		case R.id.btn_carup:
			mAMapNaviView.setNaviMode(AMapNaviView.CAR_UP_MODE);
			break;

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){//监控/拦截/屏蔽返回键
			exitBy2Click();
		}
	return false;
	}

	/**
	 * 双击退出函数
	 */

	public void exitBy2Click() {
		final Timer tExit;
		// For example, a first back press at 0 s sets the flag and shows the hint, and a second
		// press at 1.5 s finishes the activity. With no second press, the timer clears the flag at
		// 2 s and the next press starts over.
		if (!isExit) {
			isExit = true; // 准备退出
			Toast.makeText(this, "再按一次退出导航", Toast.LENGTH_SHORT).show();
			tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
					// Cancelling the one-shot timer after it fires lets its background thread end.
					tExit.cancel();
				}
			}, 2000); // 2秒内未再次按下返回键，则取消退出状态

		} else {
			finish();
		}
	
	}
}
