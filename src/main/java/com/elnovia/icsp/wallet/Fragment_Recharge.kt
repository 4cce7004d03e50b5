/*
 * Lets a logged-in user top up their account through Alipay or WeChat Pay, with the amount capped
 * at 500 minus the current balance passed in at creation. The Alipay or WeChat branch is picked
 * from paytype, which the pay-type dialog or an activity result can change. Pressing next
 * validates the amount, disables the button and calls pay() on a worker thread, which asks
 * OrderManager or PayManager for the payment data. The answer comes back through onSuccess,
 * onError or onFail, keyed by MyConstant.PAYINFOALI or PAYINFOWX; each Alipay and WeChat outcome
 * re-enables the button, except an Alipay info error, which is retried up to three times first.
 */
package com.elnovia.icsp.wallet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elnovia.icsp.R
import com.elnovia.icsp.alipay.Alipay
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.callback.MyCallback
import com.elnovia.icsp.dialog.SelectPayTypeDialog
import com.elnovia.icsp.manager.OrderManager
import com.elnovia.icsp.manager.PayManager
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.wxapi.Wxpay
import java.math.BigDecimal

/**
 * 充值货款
 */
class Fragment_Recharge : MyBaseFragment() {

    /**
     * 充值类型
     */
    private var paytype = "alipay" //默认为支付宝 alipay or wxpay

    /**
     * Both managers are created in initV with this fragment, which then receives their results
     * through onSuccess, onError and onFail.
     */
    private var om: OrderManager? = null
    private var pm: PayManager? = null

    /**
     * 账户可充值的余额
     */
    private var balance: Float = 0.toFloat()
    /**
     * Current account balance as a decimal string, read from the arguments in onCreate and shown
     * in the input hint.
     */
    private var money = ""
    private var isExit = false


    override fun layoutId(): Int = R.layout.fragment_recharge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Reads the same key that newInstance writes, the class's simple name.
            money = arguments!!.getSerializable(Fragment_Recharge::class.java.simpleName) as String
        }
    }

    override fun initV() {
        om = OrderManager(this)
        pm = PayManager(this)
        dialog.setTitle("正在获取订单信息...")
        dialog.setMessage("请稍候...")
        dialog.setCancelable(true)

        view!!.findViewById<EditText>(R.id.et_money).addTextChangedListener(EditChangedListener())
        if("alipay".equals(paytype, true)){
            view!!.findViewById<ImageView>(R.id.iv_paytype).setImageResource(R.drawable.pay_alipay)
            view!!.findViewById<TextView>(R.id.tv_paytype).setText("支付宝充值")
        }else if("wxpay".equals(paytype, true)){
            view!!.findViewById<ImageView>(R.id.iv_paytype).setImageResource(R.drawable.pay_wechat)
            view!!.findViewById<TextView>(R.id.tv_paytype).setText("微信充值")
        }

        // The cap is 500 minus the current balance, computed before an empty money is replaced by
        // "0"; for example money "120.5" gives balance 379.5.
        balance = subtract("500", money).toFloat()
        if ("".equals(money)) {
            money = "0"
        }
        view!!.findViewById<EditText>(R.id.et_money).hint = "当前余额" + money + "元,最多充值" + balance + "元"
    }

    override fun setPageName(): String? = getString(R.string.recharge_page)

    /**
     * 减法
     *
     * @param v1 被减数
     * @param v2 减数
     */
    private fun subtract(v1: String, v2: String): String {
        // Returns "0" when CommUtil.isNull reports either operand; otherwise BigDecimal does the
        // exact subtraction, so "500" minus "120.5" yields "379.5".
        return if (CommUtil.isNull(v1) || CommUtil.isNull(v2)) {
            "0"
        } else {
            val b1 = BigDecimal(v1)
            val b2 = BigDecimal(v2)

            b1.subtract(b2).toString()
        }
    }

    override fun setClickLsn() {
        view!!.findViewById<Button>(R.id.btn_next).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.llayout_paytype).setOnClickListener(this)
    }

    override fun setTitle() {
        mActivity!!.findViewById<AppBarLayout>(R.id.app_bar).setVisibility(View.VISIBLE)
        mActivity!!.findViewById<TextView>(R.id.tv_o_my).setVisibility(View.VISIBLE)
        mActivity!!.findViewById<TextView>(R.id.tv_o_my).setText("账户充值")
    }

    override fun myClick(v: View) {
        when (v.id) {
            R.id.btn_next -> if (CommUtil.isLogin()) {
                // This local shadows the money field, so the stored balance string is left
                // untouched.
                var money: Float? = null
                try {
                    money = java.lang.Float.valueOf(view!!.findViewById<EditText>(R.id.et_money)!!.text.toString())
                    // Accepts only amounts from 0.01 up to the cap; text that does not parse
                    // throws and reaches the catch, which shows the same message.
                    if (money!! < 0.01f || money > balance) {
                        ToastUtils.toast("请输入正确的金额,最低0.01元，最高" + this.balance + "元")
                        return
                    }

                    //获取支付信息
                    Thread {
                        pay(view!!.findViewById<EditText>(R.id.et_money)!!.text.toString())
                    }.start()
                    view!!.findViewById<Button>(R.id.btn_next).setEnabled(false)
                } catch (e: Exception) {
                    ToastUtils.toast("请输入正确的金额,最低0.01元，最高" + this.balance + "元")
                    return
                }
            }
            R.id.llayout_paytype -> {
                val slpTd = SelectPayTypeDialog.newInstance(paytype)
                slpTd.setMyCallback(object : MyCallback {
                    // The dialog passes the chosen type as rsl; paytype and the icon and label are
                    // updated to match, and a value other than alipay or wxpay leaves the icon and
                    // label as they were.
                    override fun getRsl(rsl: String?, type: Int) {
                        paytype = rsl!!
                        if("alipay".equals(paytype, true)){
                            view!!.findViewById<ImageView>(R.id.iv_paytype)!!.setImageResource(R.drawable.pay_alipay)
                            view!!.findViewById<TextView>(R.id.tv_paytype)!!.setText("支付宝充值")
                        }else if("wxpay".equals(paytype, true)){
                            view!!.findViewById<ImageView>(R.id.iv_paytype).setImageResource(R.drawable.pay_wechat)
                            view!!.findViewById<TextView>(R.id.tv_paytype).setText("微信充值")
                        }

                    }
                })
                slpTd.show(mActivity!!.supportFragmentManager, "paytype")
            }
            else -> {
            }
        }
    }


    /**
     * 点击支付时，获取支付信息，请求后台开启支付
     */
    private fun pay(amount: String) {

        // The Alipay request re-reads the amount from the input field, while the WeChat request
        // uses the amount captured at click time.
        if ("alipay".equals(this.paytype, true)) {//选择的是支付宝
            //获取支付宝交易信息
            om!!.getAlipayValueInfo(CommUtil.getAccount(), view!!.findViewById<EditText>(R.id.et_money)!!.text.toString())
        } else if ("wxpay".equals(this.paytype, true)) {//选择的是微信支付
            //后台获取
            pm!!.getWeiXinPrepayidByRecharger(CommUtil.getAccount(), amount)
        }
    }//调用此回调函数，对支付结果进行处理

    /**
     * 重复调支付宝支付次数
     */
    internal var countAli: Int = 0

    private val mAlipayListener = object : Alipay.OnAlipayListener() {
        override fun OnAlipayCallback(resultcode: String) {
            super.OnAlipayCallback(resultcode)
            // 9000 and 8000 are both treated as a finished top-up and close this fragment; 6001 is
            // reported as a cancellation, 5000 as a duplicate request, and any other code as a
            // failure.
            if (TextUtils.equals(resultcode, "9000") || TextUtils.equals(resultcode, "8000")) {
                dialog.setTitle("支付完成，等待支付结果返回")
                dialog.setMessage("请稍候...")
                dialog.show()
                ToastUtils.toast("充值完成！")
                dialog.cancel()
                mActivity!!.removeFrag()
            } else if (TextUtils.equals(resultcode, "6001")) {
                ToastUtils.toast("您取消了支付！请核对后重新支付!")
            } else if (TextUtils.equals(resultcode, "5000")) {
                ToastUtils.toast("重复请求,请核对后重新支付!")
            } else {
                ToastUtils.toast("支付失败，请核对后重新支付!")
            }
        }
    }


    /**
     * Another way to change paytype: an OK result carrying a "paytype" extra updates the icon and
     * label just as the dialog callback does.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            paytype = data.getStringExtra("paytype")
            if("alipay".equals(paytype, true)){
                view!!.findViewById<ImageView>(R.id.iv_paytype)!!.setImageResource(R.drawable.pay_alipay)
                view!!.findViewById<TextView>(R.id.tv_paytype)!!.setText("支付宝充值")
            }else if("wxpay".equals(paytype, true)){
                view!!.findViewById<ImageView>(R.id.iv_paytype)!!.setImageResource(R.drawable.pay_wechat)
                view!!.findViewById<TextView>(R.id.tv_paytype)!!.setText("微信充值")
            }
        }
    }

    /**
     * 检查输入
     */
    inner class EditChangedListener : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        /**
         * Text above the cap is replaced by the cap with the cursor moved to its end; for a cap of
         * 379.5, typing 400 becomes "379.5". That setText fires this watcher again, which then
         * passes because the value equals the cap. Empty or non-numeric text throws and shows a
         * toast.
         */
        override fun afterTextChanged(s: Editable) {
            try {
                if (balance >= java.lang.Float.valueOf(s.toString())) {
                } else {
                    ToastUtils.toast("本次充值最多只可以充" + balance + "元")
                    view!!.findViewById<EditText>(R.id.et_money)!!.setText(balance.toString())
                    view!!.findViewById<EditText>(R.id.et_money)!!.setSelection(balance.toString().length)
                }
            } catch (e: Exception) {
                ToastUtils.toast("请输入正确的充值金额")
            }

        }
    }

    companion object {

        /**
         * Stores the current balance under the class's simple name, the key onCreate reads back.
         */
        fun newInstance(money: String): Fragment_Recharge {
            val fr_recharge = Fragment_Recharge()
            val bundle = Bundle()
            bundle.putSerializable(Fragment_Recharge::class.java.simpleName, money)
            fr_recharge.arguments = bundle
            return fr_recharge
        }
    }


    override fun onError(code: Int) {
        // An Alipay info error is retried while countAli is below 3, so there are at most three
        // retries before the user is told and the button is enabled again.
        if (code == MyConstant.PAYINFOALI) {
            if (countAli < 3) {
                countAli++
                //获取以及重新请求支付的交易
                om!!.getAlipayValueInfo(CommUtil.getAccount(), view!!.findViewById<EditText>(R.id.et_money)!!.text.toString())
            } else {
                ToastUtils.toast("支付未完成，请重新支付!")
                view!!.findViewById<Button>(R.id.btn_next).setEnabled(true)
            }
        } else if (code == MyConstant.PAYINFOWX) {
            // A WeChat info error only enables the button again, with no retry or message.
            view!!.findViewById<Button>(R.id.btn_next).setEnabled(true)
        }
    }

    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {

        if (code == MyConstant.PAYINFOALI) {
            // The retry counter is cleared, and the returned content is handed to Alipay, whose
            // result reaches mAlipayListener.
            countAli = 0
            val alipay = Alipay(mActivity)
            alipay.setListener(mAlipayListener)
            alipay.pay(rslBe!!.getContent())
            view!!.findViewById<Button>(R.id.btn_next).setEnabled(true)
        } else if (code == MyConstant.PAYINFOWX) {
            val wxpay = Wxpay(mActivity!!, "recharge")
            // Wxpay.pay returns a message that is shown only when it is not empty.
            var mWxMsg: String? = wxpay.pay(rslBe!!.getContent())
            if (!TextUtils.isEmpty(mWxMsg)) {
                ToastUtils.toast("" + mWxMsg)
            }
            view!!.findViewById<Button>(R.id.btn_next).setEnabled(true)
        }
    }

    override fun onFail(s: String?, code: Int) {
        // The failure text from the manager is shown as is, and the retry counter is cleared so
        // the next attempt starts from zero.
        countAli = 0
        ToastUtils.toast(s)
        view!!.findViewById<Button>(R.id.btn_next).setEnabled(true)
    }



}
