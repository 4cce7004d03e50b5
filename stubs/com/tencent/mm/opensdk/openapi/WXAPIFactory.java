// Stand-in for the WeChat OpenSDK's com.tencent.mm.opensdk.openapi.WXAPIFactory. There is no
// WeChat here: it counts as installed, and every payment comes back unpaid, as when the user
// cancels in WeChat (errCode -2). The answer starts the app's <package>.wxapi.WXPayEntryActivity
// with the PayResp in the Intent extras, as WeChat does; handleIntent reads it back.
package com.tencent.mm.opensdk.openapi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new WXApi(context);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXApi(context);
	}

	private static class WXApi implements IWXAPI {
		private static final String KEY_TYPE = "_wxapi_command_type";
		private final Context context;

		WXApi(Context context) {
			this.context = context;
		}

		@Override
		public boolean registerApp(String appId) {
			return true;
		}

		@Override
		public boolean isWXAppInstalled() {
			return true;
		}

		@Override
		public boolean isWXAppSupportAPI() {
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (req instanceof PayReq) {
				PayReq payReq = (PayReq) req;
				PayResp resp = new PayResp();
				resp.errCode = -2;
				resp.errStr = "用户取消";
				resp.transaction = payReq.transaction;
				resp.prepayId = payReq.prepayId;
				resp.extData = payReq.extData;
				Bundle extras = new Bundle();
				resp.toBundle(extras);

				String packageName = context.getPackageName();
				final Intent intent = new Intent();
				intent.setComponent(new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity"));
				intent.putExtras(extras);
				if (!(context instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						context.startActivity(intent);
					}
				});
			}
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || intent.getExtras() == null || !intent.hasExtra(KEY_TYPE)) {
				return false;
			}
			Bundle extras = intent.getExtras();
			if (extras.getInt(KEY_TYPE) == ConstantsAPI.COMMAND_PAY_BY_WX) {
				PayResp resp = new PayResp();
				resp.fromBundle(extras);
				handler.onResp(resp);
				return true;
			}
			return false;
		}
	}
}
