/*
 * Shows the user's coupons in a list and hands the chosen coupon back to the calling screen as
 * result extras "couponid", "coupontype" and "couponPrice". An empty order number means browse
 * mode: the title changes and the submit and cancel buttons are hidden, and getPromotionUser is
 * used. Otherwise the coupons for that order are queried. getUserCoupon shows a spinner, restarts
 * a one-second CountDownTimer and sends the request from a background thread, and the timer's
 * onFinish calls getUserCoupon again, so the request repeats each second until analysisUserCoupon
 * cancels the timer and the dialog. Replies reach onSuccess, which passes the raw result to
 * analysisUserCoupon to fill the list or show the empty layout.
 */
package com.elnovia.icsp.charger;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elnovia.icsp.R;
import com.elnovia.icsp.adapter.CouponListAdapter;
import com.elnovia.icsp.base.BaseActivity;
import com.elnovia.icsp.beans.RslBean;
import com.elnovia.icsp.beans.UserPromotion;
import com.elnovia.icsp.manager.OrderManager;
import com.elnovia.icsp.utils.ToastUtils;
import com.elnovia.icsp.utils.JsonTool;
import com.elnovia.icsp.webReq.RslHandler;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class Activity_ChargingOrder_Coupon extends BaseActivity implements View.OnClickListener, RslHandler {


    /**
     * Coupons parsed from the last successful reply; its indices match adapter positions, which
     * the click handlers rely on.
     */
    private List<UserPromotion> colist;
    private ListView lv_coupon;
    private LinearLayout llayout_coupon;
    private LinearLayout llayout_notdata;
    private TextView tv_title;
    private TextView btn_cancel_coupon;
    private LinearLayout llayout_gotoback;
    private Button btn_coupon_submit;
    /**
     * Empty means browse mode; this value decides the title, the button visibility, which request
     * is sent and which reply key is read.
     */
    private String orderno = "";
    private String ordertypeString = "";

    /**
     * Holds the coupon id passed in by the caller, which is given to the adapter; on submit or
     * back it is overwritten by the checked row's coupon.
     */
    private String couponid = "";
    private String coupontype = "";
    private String couponPrice = "";

    private OrderManager om;
    private ProgressDialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_coupon);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Bundle bundle = this.getIntent().getExtras();

        if (bundle != null) {
            orderno = bundle.getString("orderno");
            couponid = bundle.getString("couponid");
        }

        dialog = new ProgressDialog(this);
        dialog.setTitle("正在获取优惠券信息...");
        dialog.setMessage("请稍候...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Cancelable, so the back key can close the spinner while a request is still pending.
        dialog.setCancelable(true);
        // Receives this activity, which implements RslHandler, so results can be delivered to
        // onSuccess and onFail.
        om = new OrderManager(this);
        // Views must be bound before initdata touches them, so init has to run first.
        init();
        initdata();
    }

    private void init() {
        btn_coupon_submit = (Button) findViewById(R.id.btn_coupon_submit);

        llayout_gotoback = (LinearLayout) findViewById(R.id.llayout_gotoback);
        lv_coupon = (ListView) findViewById(R.id.lv_coupon);
        tv_title = (TextView) findViewById(R.id.tv_title);

        llayout_notdata = (LinearLayout) findViewById(R.id.llayout_notdata);
        llayout_coupon = (LinearLayout) findViewById(R.id.llayout_coupon);
        btn_cancel_coupon = (TextView) findViewById(R.id.btn_cancel_coupon);
    }

    private void initdata() {
        if (("").equals(orderno)) {
            tv_title.setText("优惠券");
            btn_cancel_coupon.setVisibility(View.GONE);
            btn_coupon_submit.setVisibility(View.GONE);
        } else {
            tv_title.setText("使用优惠券");
            btn_cancel_coupon.setVisibility(View.VISIBLE);
            btn_coupon_submit.setVisibility(View.VISIBLE);
        }

        llayout_gotoback.setOnClickListener(this);
        btn_cancel_coupon.setOnClickListener(this);
        btn_coupon_submit.setOnClickListener(this);

        getUserCoupon();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_coupon_submit:
                try {

                    couponid = "";
                    couponPrice = "";
                    coupontype = "";

                    // getChildAt only returns rows currently on screen, so rows that are scrolled
                    // off come back null and are skipped. Child index p maps to adapter position
                    // getFirstVisiblePosition() + p; for example, with position 3 first visible
                    // and child 2 checked, colist.get(5) is read.
                    for (int p = 0; p < lv_coupon.getCount(); p++) {
                        View view = lv_coupon.getChildAt(p);
                        if (view == null) {
                            continue;
                        }
                        RadioButton rdobtn = (RadioButton) view.findViewById(R.id.radio_btn);

                        if (rdobtn.isChecked()) {
                            UserPromotion uscoupon = colist.get(lv_coupon.getFirstVisiblePosition() + p);

                            couponid = uscoupon.getId();
                            coupontype = uscoupon.getCouponType();
                            couponPrice = uscoupon.getCouponPrice();
                            break;
                        }
                    }
                    // Both branches put the same extras, so with no row checked the caller gets
                    // three empty strings with RESULT_OK.
                    if (("").equals(couponid) || ("").equals(coupontype)) {
                        //没有选择优惠券
                        Intent intent = new Intent();
                        intent.putExtra("couponid", couponid);
                        intent.putExtra("coupontype", coupontype);
                        intent.putExtra("couponPrice", couponPrice);
                        setResult(RESULT_OK, intent);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("couponid", couponid);
                        intent.putExtra("coupontype", coupontype);
                        intent.putExtra("couponPrice", couponPrice);
                        setResult(RESULT_OK, intent);
                    }


                    // finish sits inside the try, so if the scan throws, the trace is printed and
                    // the screen stays open.
                    finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case R.id.btn_cancel_coupon:
                // Cancel always reports "no coupon" as empty strings, still with RESULT_OK.
                Intent intent = new Intent();
                intent.putExtra("couponid", "");
                intent.putExtra("coupontype", "");
                intent.putExtra("couponPrice", "");
                setResult(RESULT_OK, intent);
                finish();

                break;
            case R.id.llayout_gotoback:
                couponid = "";
                couponPrice = "";
                coupontype = "";
                // Going back runs the same visible-row scan as submit, so leaving this way also
                // returns the checked coupon.
                for (int p = 0; p < lv_coupon.getCount(); p++) {
                    View view = lv_coupon.getChildAt(p);
                    if (view != null) {
                        RadioButton rdobtn = (RadioButton) view.findViewById(R.id.radio_btn);
                        if (rdobtn.isChecked()) {
                            UserPromotion uscoupon = colist.get(lv_coupon.getFirstVisiblePosition() + p);

                            couponid = uscoupon.getId();
                            coupontype = uscoupon.getCouponType();
                            couponPrice = uscoupon.getCouponPrice();
                            break;
                        }
                    }
                }
                Intent intent1 = new Intent();
                intent1.putExtra("couponid", couponid);
                intent1.putExtra("coupontype", coupontype);
                intent1.putExtra("couponPrice", couponPrice);
                setResult(RESULT_OK, intent1);
                finish();
                break;
            default:
                break;
        }
    }

    private void getUserCoupon() {
        dialog.show();
        // Cancelling first makes start restart the full one-second window, even when this call
        // came from the timer's own onFinish.
        countDownTimer.cancel();
        countDownTimer.start();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // The request is sent on this worker thread after a 500 ms pause; an interrupt
                    // only prints the trace, and no request is made.
                    Thread.sleep(500);
                    if (("").equals(orderno)) {
                        //获取优惠券
                        om.getPromotionUser(null);
                    } else {
                        //获取订单优惠券
                        om.queryPromotionUser(orderno);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        //启动线程
        thread.start();
    }

    /**
     * One-shot timer: the total and the interval are both 1000 ms, so onFinish fires once about a
     * second after start. A field initializer, so it already exists when onCreate first calls
     * getUserCoupon.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(1000, 1000) {

        public void onTick(long millisUntilFinished) {

        }

        public void onFinish() {
            getUserCoupon();
        }
    };

    private void analysisUserCoupon(String result, String strpromotion) {
        Object jsonObj = JSON.parse(result);
        // The result is parsed twice: the first parse yields a JSON string value, and its text is
        // parsed again into the object. The payload must therefore be JSON text wrapped in a JSON
        // string.
        JSONObject jasonobj = (JSONObject) JSON.parse((String) jsonObj);
        String responseState = jasonobj.getString("respCode");
        // Only a respCode of "200" is treated as success; any other code shows the empty layout
        // and the no-coupon toast.
        if ("200".equals(responseState)) {
            boolean ishasrecord = false;
            // The key to read is picked from orderno: "promotion" in browse mode, "promotionList"
            // for an order.
            if (("").equals(orderno)) {
                ishasrecord = jasonobj.containsKey("promotion");
            } else {
                ishasrecord = jasonobj.containsKey("promotionList");
            }

            if (ishasrecord) {
                String jsonstr;
                if (("").equals(orderno)) {
                    jsonstr = jasonobj.getString("promotion");
                } else {
                    jsonstr = jasonobj.getString("promotionList");
                }

                colist = JsonTool.getJSONString2List(jsonstr, UserPromotion.class);

                if (colist != null) {
                    if (colist.size() > 0) {
                        CouponListAdapter listAdapter = new CouponListAdapter(this, colist, couponid);
                        if (("").equals(orderno)) {
                            // In browse mode the adapter is rebuilt with its four-argument
                            // constructor, passing true.
                            listAdapter = new CouponListAdapter(this, colist, couponid, true);
                        }

                        lv_coupon.setAdapter(listAdapter);
                        llayout_coupon.setVisibility(View.VISIBLE);
                        llayout_notdata.setVisibility(View.GONE);
                    } else {
                        llayout_coupon.setVisibility(View.GONE);
                        llayout_notdata.setVisibility(View.VISIBLE);
                    }
                } else {
                    llayout_coupon.setVisibility(View.GONE);
                    llayout_notdata.setVisibility(View.VISIBLE);
                }
            } else {
                llayout_coupon.setVisibility(View.GONE);
                llayout_notdata.setVisibility(View.VISIBLE);
            }
        } else {
            llayout_coupon.setVisibility(View.GONE);
            llayout_notdata.setVisibility(View.VISIBLE);
            ToastUtils.INSTANCE.toast("你还没有优惠券，请留意优惠信息！");
        }

        // Runs after every branch, which stops the retry loop and hides the spinner once any reply
        // has been parsed.
        countDownTimer.cancel();
        dialog.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the dialog and cancelling the timer keeps onFinish from starting new requests
        // after the activity is gone.
        dialog.dismiss();
        countDownTimer.cancel();
    }

    @Override
    public void onSuccess(@Nullable RslBean<?> rslBe, int rqCode) {
        // Request code 90 maps to "promotion" and 100 to "promotionList"; any other code keeps
        // "promotion".
        String strid = "promotion";
        switch (rqCode) {
            case 90:
                strid = "promotion";
                break;
            case 100:
                strid = "promotionList";
                break;
            default:
                break;
        }
        // A null result skips parsing, so the timer is not cancelled and the request is sent again
        // after the second.
        if (rslBe != null)
            analysisUserCoupon(rslBe.getRsl(), strid);
    }

    @Override
    public void onError(int rqCode) {

    }

    @Override
    public void onFail(@Nullable String err, int code) {
        // Only a toast; the timer keeps running, so the request is retried.
        ToastUtils.INSTANCE.toast(err);
    }

    @Override
    public void logout() {

    }
}
