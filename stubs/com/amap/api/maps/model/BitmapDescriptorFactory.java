// Stand-in for AMap's com.amap.api.maps.model.BitmapDescriptorFactory (AMap 3D map SDK).
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.view.View;

public final class BitmapDescriptorFactory {
	/**
	 * Stores the source as given; AMap's factory turns each source into a bitmap, while this stub
	 * decodes and draws nothing.
	 */
	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(resId, null, null);
	}

	public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
		return new BitmapDescriptor(0, bitmap, null);
	}

	public static BitmapDescriptor fromView(View view) {
		return new BitmapDescriptor(0, null, view);
	}
}
