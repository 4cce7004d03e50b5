/*
 * Shows the wallet balance and decides whether the refund action opens the refund page or a dialog
 * asking the user to finish unsettled orders first. initV starts a balance request through
 * PayManager, with one extra request after 1.5 s if no balance callback has arrived yet. It also
 * starts a refund-eligibility query through OrderManager, which a one-second CountDownTimer
 * resends until a response to that query cancels the timer. Results come back through onSuccess,
 * onError and onFail, each checked against the request code; money and refundable carry those
 * results to the recharge, refund and dialog paths in myClick.
 */
package com.elnovia.icsp.wallet

import android.annotation.SuppressLint
import android.os.CountDownTimer
import android.os.Handler
import android.support.design.widget.AppBarLayout
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.dialog.ConfirmDialog
import com.elnovia.icsp.manager.CheckChargingInfoManager
import com.elnovia.icsp.manager.OrderManager
import com.elnovia.icsp.manager.PayManager
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.ToastUtils
import com.galnomex.ggc.wallet.Fragment_RefundRecord

//我的钱包页面
class Fragment_MyWallet : MyBaseFragment() {

    /**
     * Set only by refund-query responses: true on success, false on failure. It stays false until
     * one arrives, so an early tap on refund shows the dialog.
     */
    var refundable = false

    lateinit var pm: PayManager
    lateinit var om: OrderManager
    /**
     * Last balance text from the server, or "0" when that text was empty; passed unchanged to the
     * recharge and refund pages.
     */
    private var money: String = ""
    private lateinit var ccif: CheckChargingInfoManager
    /**
     * Incremented both on a balance success and on each balance error, so the delayed check in
     * initV sees 0 only if no balance callback has come back at all.
     */
    internal var count: Int = 0//余额查询次数

    private lateinit var confirmDialog: ConfirmDialog
    /**
     * Limits direct refund-query retries in onError to three; nothing resets it.
     */
    internal var queryIndex = 0
    /**
     * Each finish calls countDownQueryDatas, which restarts the timer and resends the query. The
     * query therefore repeats about once a second until a refund-query callback cancels the timer
     * or the fragment is destroyed.
     */
    private val countDownTimer = object : CountDownTimer(1000, 1000) {
        override fun onTick(l: Long) {

        }

        override fun onFinish() {
            countDownQueryDatas()
        }
    }

    override fun initV() {
        pm = PayManager(this)
        om = OrderManager(this)
        ccif = CheckChargingInfoManager(this)
        if (CommUtil.isLogin()) {//如果用户已经登录则进行网络请求
            dialog.setMessage("正在获取钱包余额")
            dialog.show()
            pm.checkUserMoney()//检测用户余额
            val hnadler = Handler()
            hnadler.postDelayed(object : Runnable {
                override fun run() {
                    if (count == 0) {//超过1.5s，没有获取到请求则再次网络请求
                        pm.checkUserMoney()//检测用户余额
                    }
                }
            }, (1000 + 500).toLong())
        }

        // Runs whether or not the user is logged in.
        countDownQueryDatas()

        //余额退款之前，请先完成未结算订单
        confirmDialog = ConfirmDialog(mContext, "余额退款之前，请先完成未结算订单")
        confirmDialog.setConfirmText("查看订单")
        confirmDialog.setOnConfirmListener(object : ConfirmDialog.OnConfirmListener {
            override fun onConfirm() {
                mActivity.intent2w(14)//跳转到：订单列表
            }
        })
    }


    override fun setPageName(): String? {
        return getString(R.string.my_wallet_page)
    }


    override fun layoutId(): Int {
        return R.layout.fragment_my_wallet
    }

    override fun setClickLsn() {
        view!!.findViewById<LinearLayout>(R.id.llayout_gotoback).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.llayout_recharge).setOnClickListener(this)

        view!!.findViewById<LinearLayout>(R.id.llayout_mywallet_ledger).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.llayout_refund_record).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_refund).setOnClickListener(this)

    }

    override fun setTitle() {
        mActivity.findViewById<AppBarLayout>(R.id.app_bar).visibility = View.GONE
    }

    override fun myClick(v: View) {
        when (v.id) {
            R.id.llayout_gotoback -> mActivity.removeFrag()
            R.id.llayout_mywallet_ledger//资金流水
            -> mActivity.replFrag(Fragment_CapitalFlow.newInstance())
            R.id.llayout_recharge -> mActivity.replFrag(Fragment_Recharge.newInstance(money))//打开充值卡
            R.id.tv_refund -> queryUserOrder()//提现
            R.id.llayout_refund_record-> mActivity.replFrag(Fragment_RefundRecord.newInstance())
        }
    }

    /**
     * 可退款时打开退款页面，否则提示先完成未结算订单
     */
    private fun queryUserOrder() {
        if (refundable){
            mActivity.replFrag(Fragment_Refund.newInstance(money))
        }else{
            confirmDialog.show()
        }

    }


    override fun onError(code: Int) {
        if (code == MyConstant.MONEY) {//检测用户钱包余额
            // Errors at count 0, 1 and 2 each resend the balance request; the fourth error, at
            // count 3, shows the toast. The progress dialog closes on the first error and is not
            // shown again during retries.
            if (count < 3) {
                dialog.cancel()
                pm.checkUserMoney()//检测用户余额
                count++
            } else {
                dialog.cancel()
                ToastUtils.toast(MyApp.instance.getString(R.string.error))
            }

        } else if (code == MyConstant.QUERYUSERREFUNDMONEY) {
            // Stops the one-second polling. From here on, only the three direct retries below
            // resend the query.
            countDownTimer.cancel()
            if (queryIndex < 3) {//退款查询
                om.queryUserRefundMoney()
                queryIndex++
            }
        }

    }

    @SuppressLint("SetTextI18n")
    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        if (code == MyConstant.MONEY) {//检测用户钱包余额
            dialog.cancel()
            count++
            if (rslBe != null) {
                // When the bean is null, money keeps its previous value.
                money = rslBe.content
            }
            if (TextUtils.isEmpty(money)) {
                money = "0"
                view!!.findViewById<TextView>(R.id.tv_balance)!!.text = money
            } else {
                // Numeric text is shown through CommUtil.getDecimalFormat2; any other text is
                // shown raw.
                if (CommUtil.isFloatNum(money)) {
                    view!!.findViewById<TextView>(R.id.tv_balance).text = CommUtil.getDecimalFormat2(money.toDouble())
                } else {
                    view!!.findViewById<TextView>(R.id.tv_balance).text = money
                }
            }
        } else if (code == MyConstant.QUERYUSERREFUNDMONEY) {
            countDownTimer.cancel()
            refundable = true
        }

    }

    override fun onFail(s: String?, code: Int) {
        if (code == MyConstant.MONEY) {
            ToastUtils.toast(s)
        }else if (code == MyConstant.QUERYUSERREFUNDMONEY) {
            countDownTimer.cancel()
            refundable = false
        }
    }


    private fun countDownQueryDatas() {
        // Cancelling before starting means repeated calls never run two countdowns at once. The
        // query is sent as the countdown begins.
        countDownTimer.cancel()
        countDownTimer.start()
        om.queryUserRefundMoney()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the timer so onFinish cannot send a query after the fragment is gone.
        countDownTimer.cancel()
    }

    companion object {
        fun newInstance(): Fragment_MyWallet {
            return Fragment_MyWallet()
        }
    }
}
