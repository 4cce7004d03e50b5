/*
 * Starts WeChat Pay and WeChat timeline text shares through the WeChat open SDK. pay turns a
 * server JSON string into a PayReq and tags extData with the order type and number, which
 * WXPayEntryActivity reads back. Both methods first check that WeChat is installed and supports
 * the API. They return an empty string once a request is sent, or a message for the user
 * otherwise.
 */
package com.elnovia.icsp.wxapi;

import android.content.Context;

import com.elnovia.icsp.R;
import com.elnovia.icsp.base.MyApp;
import com.elnovia.icsp.utils.LogCatUtil;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class Wxpay {
	/** appid */
	public static final String WXAPP_ID = MyApp.instance.getResources().getString(R.string.wxpay_appid);
	private Context context;
	private IWXAPI api;
	private String ordertype = "charging";

	public Wxpay(Context paramContext) {
		this.context = paramContext;
		// The third argument asks the SDK to check the app signature.
		api = WXAPIFactory.createWXAPI(context, WXAPP_ID, true);
		ordertype = "charging";
	}

	public Wxpay(Context paramContext, String ordertype) {
		this.context = paramContext;
		api = WXAPIFactory.createWXAPI(context, WXAPP_ID, true);
		this.ordertype = ordertype;
	}

	/**
	 * 发送消息，调起微信
	 */
	public String pay(String req) {
		String msg = "";
		LogCatUtil.INSTANCE.d("icsp_wx", req);
		try {
			// A reply containing backslashes is treated as a quoted, escaped string. Every
			// backslash is removed and the first and last characters are dropped, so "{\"a\":1}"
			// with its quotes becomes {"a":1}.
			if (req.contains("\\")) {
				req = req.replace("\\", "");
				req = req.substring(1, req.length() - 1);
			}
			JSONObject json = new JSONObject(req);

			PayReq request = new PayReq();
			// Fields are read only after both checks pass. A missing key throws JSONException, and
			// its message is returned.
			if (api.isWXAppInstalled()) {
				if (api.isWXAppSupportAPI()) {
					request.appId = json.getString("appid");
					request.partnerId = json.getString("partnerid");
					request.prepayId = json.getString("prepayid");
					request.nonceStr = json.getString("noncestr");
					request.timeStamp = json.getString("timestamp");
					request.packageValue = json.getString("package");
					request.sign = json.getString("sign");
					// WXPayEntryActivity splits this on the comma, so "charging,123" comes back as
					// type charging and order 123.
					request.extData = ordertype + "," + json.getString("orderno");
					api.registerApp(WXAPP_ID);
					// sendReq only reports whether the request reached WeChat. The payment result
					// arrives later in WXPayEntryActivity.onResp.
					if (!api.sendReq(request))
						msg = "无法调用微信支付，";
				} else {
					LogCatUtil.INSTANCE.d("icsp_wx", "当前版本不支持支付功能");
					msg = "当前微信版本不支持支付功能，请更新最新版本";
				}
			} else {
				LogCatUtil.INSTANCE.d("icsp_wx", "没有安装微信");
				msg = "手机没有安装微信";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			LogCatUtil.INSTANCE.d("icsp_wx", e.getMessage());
			// The exception message, which may be null, becomes the return value.
			msg = e.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
			LogCatUtil.INSTANCE.d("icsp_wx", e.getMessage());
			msg = e.getMessage();
		}
		return msg;
	}

	public String share(String msg) {
		// Registers before the install check, whereas pay registers only just before sending.
		api.registerApp(WXAPP_ID);
		String message = "";
		if (api.isWXAppInstalled()) {
			if (api.isWXAppSupportAPI()) {
				WXTextObject textObj = new WXTextObject();
				textObj.text = msg;

				WXMediaMessage msgs = new WXMediaMessage();
				msgs.mediaObject = textObj;
				msgs.description = msg;

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The transaction id is the current time in milliseconds.
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msgs;
				// Posts to the Moments timeline rather than to a chat.
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
				//发送到微信
				api.sendReq(req);
			} else {
				LogCatUtil.INSTANCE.d("icsp_wx", "当前版本不支持支付功能");
				message = "当前微信版本不支持支付功能，请更新最新版本";
			}
		} else {
			LogCatUtil.INSTANCE.d("icsp_wx", "没有安装微信");
			message = "手机没有安装微信";
		}
		return message;
	}

}
