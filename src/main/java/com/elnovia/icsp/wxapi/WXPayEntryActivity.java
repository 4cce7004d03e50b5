/*
 * Receives WeChat SDK callbacks and shows a payment-complete screen. onCreate and onNewIntent hand
 * the intent to the IWXAPI handler, which reports responses to onResp. For a pay result, onResp
 * splits the extData written by Wxpay.pay back into ordertype and orderno. Success leads to
 * initdata, which requests charging order details through OrderManager and closes the screen for
 * charging or recharge orders. Failure or cancel sends the user to MainActivity for that order
 * type. The ordertype and orderno fields carry state between onResp, initdata, the redirects and
 * the button handler.
 */
package com.elnovia.icsp.wxapi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elnovia.icsp.R;
import com.elnovia.icsp.base.BaseActivity;
import com.elnovia.icsp.beans.BespeakOrderInfo;
import com.elnovia.icsp.beans.ChargingOrderInfo;
import com.elnovia.icsp.beans.ParkingrateOrderInfo;
import com.elnovia.icsp.beans.RechargeRecord;
import com.elnovia.icsp.beans.RslBean;
import com.elnovia.icsp.manager.OrderManager;
import com.elnovia.icsp.search.MainActivity;
import com.elnovia.icsp.utils.CommUtil;
import com.elnovia.icsp.utils.ToastUtils;
import com.elnovia.icsp.webReq.RslHandler;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends BaseActivity implements View.OnClickListener, IWXAPIEventHandler {

	private IWXAPI api;
	private TextView tv_title;
	private String amountpayable = "0.00";
	private TextView tv_ordercomplete_amountpayable;
	private Button btn_ordercomplete_gotomain;
	private Button btn_ordercomplete_orderinfo;
	private LinearLayout llayout_gotoback;
	/** 订单号 */
	private String orderno;
	private BespeakOrderInfo boi;
	private ChargingOrderInfo coi;
	private ParkingrateOrderInfo poi;
	private RechargeRecord rechargeRecord;
	private ProgressDialog dialog;
	/**
	 * Counts initdata calls for the life of this activity instance.
	 */
	private int checkcount = 0;
	/**
	 * Stays charging when extData carries no type.
	 */
	private String ordertype = "charging";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_complete);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		api = WXAPIFactory.createWXAPI(this, Wxpay.WXAPP_ID);

		// handleIntent reads the SDK extras from the intent and passes any request or response to
		// onReq or onResp.
		api.handleIntent(getIntent(), this);
		init();
	}

	private void init() {
		tv_title = (TextView) findViewById(R.id.title_name);
		tv_ordercomplete_amountpayable = (TextView) findViewById(R.id.tv_ordercomplete_amountpayable);
		btn_ordercomplete_orderinfo = (Button) findViewById(R.id.btn_ordercomplete_orderinfo);
		btn_ordercomplete_gotomain = (Button) findViewById(R.id.btn_ordercomplete_gotomain);
		llayout_gotoback = (LinearLayout) findViewById(R.id.llayout_gotoback);
		// Shows the default 0.00 until showdata replaces it.
		tv_ordercomplete_amountpayable.setText(amountpayable + "元");
		btn_ordercomplete_orderinfo.setOnClickListener(this);
		btn_ordercomplete_gotomain.setOnClickListener(this);
		llayout_gotoback.setOnClickListener(this);
		tv_title.setText("支付成功");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ordercomplete_orderinfo:
			Intent intent = new Intent();
			intent.putExtra("orderno", orderno);
			// Only charging and recharge set a target. For any other type, no component is set, so
			// nothing starts and the screen just closes.
			if ("charging".equalsIgnoreCase(ordertype)) {
				intent.putExtra("type", "2");
				intent.setClass(this, MainActivity.class);
				intent.putExtra("to", 14);
			} else if ("recharge".equalsIgnoreCase(ordertype)) {
				intent.putExtra("type", "5");
				intent.setClass(this, MainActivity.class);
				intent.putExtra("to", 14);
			}
			if (intent.getComponent() != null) {
				startActivity(intent);
			}
			finish();
			break;
		case R.id.btn_ordercomplete_gotomain:
			finish();
			break;
		case R.id.llayout_gotoback:
			finish();
			break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent lets later getIntent calls see the new intent when this activity is reused.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		switch (resp.getType()) {
		case ConstantsAPI.COMMAND_SENDAUTH: {
			ToastUtils.INSTANCE.toast("分享成功");
			break;
		}
		case ConstantsAPI.COMMAND_PAY_BY_WX: {
			final PayResp presp = (PayResp) resp;
			// Wxpay.pay writes extData as "type,number", so "recharge,A1" gives ordertype recharge
			// and orderno A1. Any other comma count keeps the whole string as orderno and leaves
			// ordertype unchanged.
			String tempstr[] = presp.extData.split(",");
			if (tempstr.length == 2) {
				ordertype = tempstr[0];
				orderno = tempstr[1];
			} else {
				orderno = presp.extData;
			}
			switch (resp.errCode) {
			case 0:// 支付成功
				// initdata and showdata both cancel this dialog, so it must exist before initdata
				// runs.
				dialog = new ProgressDialog(this);
				dialog.setTitle("正在获取订单信息...");
				dialog.setMessage("请稍候...");
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setCancelable(true);
				initdata();
				break;
			case -1:// 失败
				ToastUtils.INSTANCE.toast("支付失败！请核对后重新支付!");
				// Cleared first, so the redirect carries an empty order number.
				orderno = "";
				if ("charging".equalsIgnoreCase(ordertype)) {
					gotoOrderBalance();
				} else if ("recharge".equalsIgnoreCase(ordertype)) {
					gotoRechargeRecord();
				}
				break;
			case -2:// 取消
				ToastUtils.INSTANCE.toast("您取消了支付！请核对后重新支付!");
				orderno = "";
				if ("charging".equalsIgnoreCase(ordertype)) {
					gotoOrderBalance();
				} else if ("recharge".equalsIgnoreCase(ordertype)) {
					gotoRechargeRecord();
				}
				break;
			default:
				break;
			}
			break;
		}
		}
	}

	private void initdata() {
		dialog.cancel();
		// With checkcount starting at 0, the fifth and later calls toast and finish, yet still go
		// on to the checks below.
		if (checkcount > 3) {
			ToastUtils.INSTANCE.toast("获取订单信息失败，请稍后再试");
			finish();
		} else {
			checkcount++;
		}
		// An empty orderno ends the screen without any request.
		if ("".equals(orderno)) {
			ToastUtils.INSTANCE.toast("获取订单信息失败，请稍后再试");
			finish();
		} else if (CommUtil.INSTANCE.isNetConn()) {
			// onSuccess decodes three reply fields with fastjson. If all three are null it toasts
			// and finishes, but it still runs showdata. onFail, onError and logout do nothing.
			OrderManager om = new OrderManager(new RslHandler() {

				@Override
				public void onSuccess(RslBean<?> rslBe, int code) {
					boi = JSON.parseObject(rslBe.getContent(), BespeakOrderInfo.class);
					coi = JSON.parseObject(rslBe.getContent1(), ChargingOrderInfo.class);
					poi = JSON.parseObject(rslBe.getContent2(), ParkingrateOrderInfo.class);
					if (boi == null && coi == null && poi == null) {
						ToastUtils.INSTANCE.toast("获取订单信息失败，请稍后再试");
						finish();
					}
					showdata();
					dialog.cancel();
				}

				@Override
				public void onFail(String err, int code) {
				}

				@Override
				public void onError(int code) {
				}

				@Override
				public void logout() {
				}
			});
			// For charging, getOrderInfo starts the request and the activity finishes straight
			// after. The recharge branch makes no request. Other types leave the activity open.
			if ("charging".equalsIgnoreCase(ordertype)) {
				om.getOrderInfo(orderno);
				ToastUtils.INSTANCE.toast("支付成功", "recharge");
				removeFrag(true);
				finish();

			} else if ("recharge".equalsIgnoreCase(ordertype)) {
				ToastUtils.INSTANCE.toast("充值成功!", "recharge");
				removeFrag(true);
				finish();
			}
		} else {
			ToastUtils.INSTANCE.toast("网络中断，请稍后再试");
			finish();
		}
	}

	private void showdata() {
		dialog.cancel();
		// The checks run in order, so when several are set, the last non-null one decides the
		// amount shown.
		if (boi != null) {
			tv_ordercomplete_amountpayable.setText(boi.getAmountpayable() + "元");
		}
		if (coi != null) {
			tv_ordercomplete_amountpayable.setText(coi.getAmountpayable() + "元");
		}
		if (poi != null) {
			tv_ordercomplete_amountpayable.setText(poi.getAmountpayable() + "元");
		}
		if (rechargeRecord != null) {
			tv_ordercomplete_amountpayable.setText(rechargeRecord.getMoney() + "元");
		}
	}

	private void gotoOrderBalance() {
		Intent intent = new Intent();
		intent.putExtra("orderno", orderno);
		intent.putExtra("type", "3");
		intent.setClass(this, MainActivity.class);
		intent.putExtra("to", 14);
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity and closes the activities above
		// it. gotoRechargeRecord does not set this flag.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void gotoRechargeRecord() {
		Intent intent = new Intent();
		intent.putExtra("orderno", orderno);
		intent.putExtra("type", "5");
		intent.setClass(this, MainActivity.class);
		intent.putExtra("to", 14);
		startActivity(intent);
		finish();
	}

}
