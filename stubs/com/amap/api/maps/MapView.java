// Stand-in for AMap's com.amap.api.maps.MapView (AMap 3D map SDK): the map widget. It is an empty
// FrameLayout that owns an AMap (see AMap for what the stand-in does); touches on it go to the
// map's touch listener.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private AMap map;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public AMap getMap() {
		if (map == null) {
			map = new AMap(this);
		}
		return map;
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
		if (map != null) {
			map.destroy();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		getMap().touchMap(event);
		return true;
	}
}
