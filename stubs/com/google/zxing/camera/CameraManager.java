// Stand-in for the zxing Android demo's com.google.zxing.camera.CameraManager (the app's copy of the
// zxing Android camera code, which is in no zxing artifact). There is no camera here: the picture
// in front of the camera is an image file placed with setPicture (by tests and by the app runner
// under src/test). While the driver is open, CaptureActivityHandler reads it through
// getPreviewPicture.
package com.google.zxing.camera;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;

public final class CameraManager {
	private static CameraManager cameraManager;
	private static volatile File picture;

	private volatile boolean driverOpen;
	private boolean flash;

	private CameraManager() {
	}

	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	/** Puts an image file in front of the camera; null takes it away. */
	public static void setPicture(File imageFile) {
		picture = imageFile;
	}

	public void openDriver(SurfaceHolder holder) throws IOException {
		driverOpen = true;
	}

	public void closeDriver() {
		driverOpen = false;
		flash = false;
	}

	public void setFlash(boolean on) {
		flash = on;
	}

	/** The picture the camera sees, or null when the driver is closed or nothing is in front of it. */
	public File getPreviewPicture() {
		return driverOpen ? picture : null;
	}
}
