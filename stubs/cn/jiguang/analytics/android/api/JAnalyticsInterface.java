// Stand-in for JiGuang's cn.jiguang.analytics.android.api.JAnalyticsInterface (JAnalytics SDK).
// There is no analytics server here: every call is accepted and nothing is recorded.
package cn.jiguang.analytics.android.api;

import android.content.Context;

public class JAnalyticsInterface {
	public static void init(Context context) {
	}

	public static void setDebugMode(boolean debug) {
	}

	public static void initCrashHandler(Context context) {
	}

	public static void onEvent(Context context, Event event) {
	}

	public static void onPageStart(Context context, String pageName) {
	}

	public static void onPageEnd(Context context, String pageName) {
	}
}
