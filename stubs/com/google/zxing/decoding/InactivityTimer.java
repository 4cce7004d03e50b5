// Stand-in for the zxing Android demo's com.google.zxing.decoding.InactivityTimer (the app's copy of
// the zxing Android camera code, which is in no zxing artifact): finishes the activity after five
// minutes without a decode.
package com.google.zxing.decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class InactivityTimer {
	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finishActivity;

	public InactivityTimer(final Activity activity) {
		finishActivity = new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		};
		onActivity();
	}

	public void onActivity() {
		handler.removeCallbacks(finishActivity);
		handler.postDelayed(finishActivity, INACTIVITY_DELAY_MS);
	}

	public void shutdown() {
		handler.removeCallbacks(finishActivity);
	}
}
