// Stand-in for AMap's com.amap.api.maps.model.BitmapDescriptor (AMap 3D map SDK): a marker
// image. There is no renderer, so it only keeps where the image came from: a drawable resource
// id, a Bitmap or a View.
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.view.View;

public final class BitmapDescriptor {
	private final int resId;
	private final Bitmap bitmap;
	private final View view;

	BitmapDescriptor(int resId, Bitmap bitmap, View view) {
		this.resId = resId;
		this.bitmap = bitmap;
		this.view = view;
	}

	/** The drawable given to BitmapDescriptorFactory.fromResource, or 0. */
	public int getResId() {
		return resId;
	}

	/** The bitmap given to BitmapDescriptorFactory.fromBitmap, or null. */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/** The view given to BitmapDescriptorFactory.fromView, or null. */
	public View getView() {
		return view;
	}
}
