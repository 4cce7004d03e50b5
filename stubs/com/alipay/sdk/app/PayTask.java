// Stand-in for Alipay's com.alipay.sdk.app.PayTask (Alipay App Payment SDK). There is no Alipay
// here: every payment comes back unpaid, as when the user cancels in Alipay (resultStatus 6001).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
	private final Activity activity;

	public PayTask(Activity activity) {
		this.activity = activity;
	}

	/** The real call blocks until Alipay answers; this one answers at once. */
	public Map<String, String> payV2(String orderInfo, boolean showLoading) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", "6001");
		result.put("memo", "用户取消");
		result.put("result", "");
		return result;
	}
}
