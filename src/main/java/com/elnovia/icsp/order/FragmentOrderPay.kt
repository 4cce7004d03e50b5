/*
 * Shows one order's payable amount and lets the user settle it by wallet balance, Alipay or WeChat
 * Pay. When type is 0, initData asks OrderManager for the order details, and onSuccess parses up
 * to three order records and passes them to showData. Otherwise the amount comes from an
 * OrderBuild handed in through setPayInfo. Both paths end in PayManager.checkUserMoney, whose
 * reply sets the wallet label. The submit button sends the request for the chosen payment type,
 * and a successful payment callback sets isFirst to 1 and fetches the order again, so that the
 * next detail reply decides between the complete page and closing.
 */
package com.elnovia.icsp.order

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.elnovia.icsp.R
import com.elnovia.icsp.alipay.Alipay
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.BespeakOrderInfo
import com.elnovia.icsp.beans.ChargingOrderInfo
import com.elnovia.icsp.beans.OrderBuild
import com.elnovia.icsp.beans.ParkingrateOrderInfo
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.manager.OrderManager
import com.elnovia.icsp.manager.PayManager
import com.elnovia.icsp.ui.MyRadioGroup
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.LogCatUtil
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.wxapi.Wxpay

class FragmentOrderPay : MyBaseFragment() {
    lateinit var om: OrderManager
    private var couponId: String? = null
    /**
     * 0 means the order is loaded from the server by orderno. Any other value means the data comes
     * from orderBuild, and orderBuild.type is sent as the extra payment mark.
     */
    private var type: Int = 0
    private var orderBuild: OrderBuild? = null
    /**
     * Set to 0 before the first detail request. The first successful detail reply only changes it
     * to 1, and every detail reply after that is read as a check of the payment result.
     */
    internal var isFirst = 0// 是否是首次进入
    private var ischoosepay = false// 是否已设置默认支付方式
    private var orderno: String? = null
    /**
     * Only "3" starts a payment. "8" goes straight to the complete page with a no-fee toast, and
     * any other status makes the submit button do nothing.
     */
    private var orderstatus = "8"// 订单状态
    private var paytype = "alipay"
    private lateinit var pm: PayManager
    private var boi: BespeakOrderInfo? = null
    /**
     * A decimal string parsed with Float.parseFloat when compared against money. It comes from the
     * last order record present, or from orderBuild.amount.
     */
    private var amountpayable = "0"
    private var coi: ChargingOrderInfo? = null
    private var poi: ParkingrateOrderInfo? = null
    /**
     * The wallet balance text from the MONEY reply, kept as "0" when the reply is blank.
     */
    private var money = "0"
    private var isAll: String? = null
    /**
     * Counts the order-detail retries made after errors.
     */
    private var checkcount: Int = 0

    override fun setPageName(): String? {
        return getString(R.string.order_pay_page)
    }

    override fun layoutId(): Int {
        return R.layout.fragment_order_pay
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
           // The arguments are written by newIntance under these keys. orderBuild is read back
           // from the JSON string that setPayInfo stores, so it survives recreation of the
           // fragment, and it is only read while the field is still null.
           orderno=arguments!!.getSerializable("FragmentOrderPay") as String
           couponId=arguments!!.getSerializable("couponId") as String
           isAll=arguments!!.getSerializable("isAll") as String
           type=arguments!!.getSerializable("type") as Int
           val ob = arguments!!.getString("orderBuild")
           if (orderBuild == null && ob != null) {
               orderBuild = JSON.parseObject(ob, OrderBuild::class.java)
           }
        }
    }

    override fun setTitle() {
        mActivity.findViewById<AppBarLayout>(R.id.app_bar).visibility=View.GONE
    }

    /**
     * pm and om are created before initData runs, because initData uses one of them on each of its
     * paths.
     */
    override fun initV() {
        dialog.setMessage("正在获取订单信息...")
        dialog.setCancelable(false)
        requireView().findViewById<LinearLayout>(R.id.llayout_gotoback).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn_orderpay_submit).setOnClickListener(this)
        val rg =requireView().findViewById<MyRadioGroup>(R.id.rg_orderpay_type)
        rg.setOnCheckedChangeListener(RadioOnCheckedChangeListener())
        requireView().findViewById<LinearLayout>(R.id.llayout_balance).setOnClickListener(this)
        // Each payment row is hidden and then shown again, so all three rows end up visible.
        requireView().findViewById<TextView>(R.id.tv_balance).text = "我的钱包"
        requireView().findViewById<LinearLayout>(R.id.llayout_balance).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_balance_line).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llayout_balance).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_balance_line).visibility = View.VISIBLE
        // The first block sets ischoosepay, so balance becomes the checked default. The alipay and
        // wxpay default blocks below only run if ischoosepay was already false when they are
        // reached, which does not happen on first setup.
        if (!ischoosepay) {
            ischoosepay = true
            requireView().findViewById<MyRadioGroup>(R.id.rg_orderpay_type).check(R.id.rb_orderpay_balance)
            paytype = "balance"
        }
        requireView().findViewById<LinearLayout>(R.id.llayout_alipay).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llayout_alipay).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_alipay_line).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llayout_alipay).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_alipay_line).visibility = View.VISIBLE
        if (!ischoosepay) {
            ischoosepay = true
            requireView().findViewById<MyRadioGroup>(R.id.rg_orderpay_type).check(R.id.rb_orderpay_alipay)
            paytype = "alipay"
        }
        pm = PayManager(this)
        om=OrderManager(this)
        requireView().findViewById<LinearLayout>(R.id.llayout_wxpay).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llayout_wxpay).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_wxpay_line).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llayout_wxpay).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_wxpay_line).visibility = View.VISIBLE
        if (!ischoosepay) {
            ischoosepay = true
            requireView().findViewById<MyRadioGroup>(R.id.rg_orderpay_type).check(R.id.rb_orderpay_wechat)
            paytype = "wxpay"
        }
        initData()
    }

    /**
     * 初始化数据
     */
    private fun initData() {
        // With no network or an empty order number, a toast is shown and the page is closed. A
        // null orderno passes the empty check and reaches the non-null assertion.
        if (type == 0) {
            if (CommUtil.isNetConn()) {
                if ("" == orderno) {
                    ToastUtils.toast("获取订单信息失败，请稍后再试")
                    mActivity.removeFrag()
                } else {
                    isFirst = 0
                    dialog.show()
                    om.getOrderInfo(orderno!!)
                }
            } else {
                ToastUtils.toast("获取订单信息失败，请稍后再试")
                mActivity.removeFrag()
            }
        } else {
            requireView().findViewById<TextView>(R.id.tv_orderpay_amountpayable).text = "¥" + orderBuild?.amount  // 待支付金额
            requireView().findViewById<TextView>(R.id.tv_orderpay_orderno).text = orderno
            requireView().findViewById<TextView>(R.id.tv_orderpay_info).text = orderBuild?.applytime
            // A locally built order skips the server, so it is marked payable ("3") right away.
            orderstatus = "3"
            val a = orderBuild?.amount
            if (a != null) {
                amountpayable = a
            }
            pm.checkUserMoney()
        }

    }

    /**
     * Stores the order both in the field and as JSON in arguments, so onCreate can restore it
     * later. When used, it has to be called before initV reaches initData.
     */
    fun setPayInfo(orderBuilds: OrderBuild) {
        orderBuild = orderBuilds
        arguments?.putString("orderBuild", JSON.toJSONString(orderBuilds))
    }

    /**
     * The three records are applied in order: booking, then charging, then parking. Each one
     * overwrites the amount, the status and the info text, so the last record present wins. For
     * example, with booking price 5 and charging total 12, payinfo becomes "预约费用:5元充电费用:12元", and
     * the amount and status come from the charging record.
     */
    private fun showData() {
        var payinfo = ""
        if (boi != null) {
            requireView().findViewById<TextView>(R.id.tv_orderpay_amountpayable).text = "¥" + boi!!.amountpayable  // 待支付金额
            requireView().findViewById<TextView>(R.id.tv_orderpay_orderno).text = orderno
            requireView().findViewById<TextView>(R.id.tv_orderpay_info).text = "总费用：" + boi!!.yytotaltamount + "元"
            orderstatus = boi!!.status
            amountpayable = boi!!.amountpayable
            payinfo = "预约费用:" + boi!!.price + "元"
        }
        if (coi != null) {
            requireView().findViewById<TextView>(R.id.tv_orderpay_amountpayable).text = "¥" + coi!!.amountpayable  // 待支付金额
            requireView().findViewById<TextView>(R.id.tv_orderpay_orderno).text = orderno
            requireView().findViewById<TextView>(R.id.tv_orderpay_info).text = "总费用：" + coi!!.totaltamount + "元"
            orderstatus = coi!!.status
            amountpayable = coi!!.amountpayable
            payinfo += "充电费用:" + coi!!.cdtotaltamount + "元"
        }
        if (poi != null) {
            requireView().findViewById<TextView>(R.id.tv_orderpay_amountpayable).text = "¥" + poi!!.amountpayable  // 待支付金额
            requireView().findViewById<TextView>(R.id.tv_orderpay_orderno).text = orderno
            requireView().findViewById<TextView>(R.id.tv_orderpay_info).text = "总费用：" + poi!!.totaltamount + "元"
            orderstatus = poi!!.status
            amountpayable = poi!!.amountpayable
            payinfo += "停车费用:" + poi!!.tctotalAmount + "元"
        }
        if ("" != payinfo) {
            requireView().findViewById<TextView>(R.id.tv_orderpay_info).text = payinfo
        }
        // Asks for the wallet balance only after amountpayable is set, so that initWalleData
        // compares against the current amount.
        pm.checkUserMoney()
    }

    /**
     * alipay支付
     */
    private fun alipay() {
        if ("3" == orderstatus) {
            if (type == 0) {
                // Type-0 orders send an empty mark. Local orders send orderBuild.type, which must
                // be non-null at this point.
                pm.getAlipayInfo(CommUtil.getAccount(), orderno!!, "")
            } else {
                pm.getAlipayInfo(CommUtil.getAccount(), orderno!!, orderBuild!!.type)
            }
        } else if ("8" == orderstatus) {
            ToastUtils.toast("本次充电未产生费用！")
            gotoCompleteActivity()
        }
    }

    /**
     * 微信支付
     */
    private fun weixinpay() {
        if ("3" == orderstatus) {
            if (type == 0) {
                // couponId is asserted non-null. newIntance always stores a string under this key.
                pm.getWeiXinPrepayid(CommUtil.getAccount(), orderno!!, couponId!!, "")
            } else {
                pm.getWeiXinPrepayid(CommUtil.getAccount(), orderno!!, couponId!!, orderBuild!!.type)
            }
        } else if ("8" == orderstatus) {
            ToastUtils.toast("本次充电未产生费用！")
            gotoCompleteActivity()
        }
    }

    /**
     * 银联支付
     */
    private fun unionpay() {
        // No request is made for this type: status "3" goes directly to the complete page.
        if ("3" == orderstatus) {
            gotoCompleteActivity()
        } else if ("8" == orderstatus) {
            ToastUtils.toast("本次充电未产生费用！")
            gotoCompleteActivity()
        }

    }

    override fun onError(code: Int) {
        if (code == MyConstant.ORDERDETAIL) {
            // Only order-detail errors are counted. The first four raise checkcount (0 to 4) and ask
            // again, and the fifth closes the page. onFail resets the count.
            if(checkcount>3){
                // The fifth consecutive error closes the page and resets the counter for any later
                // use.
                dialog.cancel()
                checkcount=0
                ToastUtils.toast("获取订单信息失败，请稍后再试")
                mActivity.removeFrag()
            }else{
                checkcount++
                om.getOrderInfo(orderno!!)
            }
        }
    }

    override fun onSuccess(rslBean: RslBean<*>?, code: Int) {
        if (code == MyConstant.ORDERDETAIL) {
            dialog.cancel()
            var payinfo = ""
            // Each content field is parsed only when CommUtil.isNull reports it as non-empty. A
            // record parsed on an earlier reply stays set when a later reply leaves its field
            // empty.
            if (!CommUtil.isNull(rslBean?.content)) {
                val bOrderinfo = rslBean!!.content
                boi = JSON.parseObject(bOrderinfo, BespeakOrderInfo::class.java)
            }
            if (!CommUtil.isNull(rslBean?.content1)) {
                val cOrderinfo = rslBean?.content1
                coi = JSON.parseObject(cOrderinfo, ChargingOrderInfo::class.java)
            }
            if (!CommUtil.isNull(rslBean?.content2)) {
                val pOrderinfo = rslBean?.content2
                poi = JSON.parseObject(pOrderinfo, ParkingrateOrderInfo::class.java)
            }
            showData()
            // Only replies that come after a payment attempt reach this branch. The status of the
            // last record present decides the outcome: "4" or "8" opens the complete page, and
            // anything else shows a pending-payment toast and closes the page.
            if (isFirst == 1) {
                if (boi != null) {
                    payinfo = boi!!.status
                }
                if (coi != null) {
                    payinfo = coi!!.status
                }
                if (poi != null) {
                    payinfo = poi!!.status
                }
                if ("4" == payinfo || "8" == payinfo) {
                    dialog.cancel()
                    gotoCompleteActivity()
                } else {
                    ToastUtils.toast("支付未完成，如果已扣款,请稍后再查询订单！")
                    mActivity.removeFrag()
                }
            } else {
                // The first reply only fills the screen.
                isFirst = 1
            }
        } else if (code == MyConstant.PAYALI) {// 支付宝预支付订单信息
            // content holds the signed order string that the Alipay client takes. The result comes
            // back through mAlipayListener.
            val payinfo = rslBean!!.content
            val alipay = Alipay(mActivity)
            alipay.setListener(mAlipayListener)
            alipay.pay(payinfo)// 谨此请求支付
        } else if (code == MyConstant.PAYWX) {
            val wxpay = Wxpay(mActivity)
            // An empty returned message counts as success and closes the page. Any other text is
            // shown, followed by a prompt to choose another method.
            val msg = wxpay.pay(rslBean!!.content)
            if ("" == msg) {
                LogCatUtil.w("icsp_pay", "支付完成")
                mActivity.removeFrag()
            } else {
                ToastUtils.toast(msg + ",请选择另外一种支付方式！")
            }
        } else if (code == MyConstant.MONEY) {
            if (rslBean != null) {
                money = rslBean.content
            }
            // A null content or blank balance is shown as "0", so that initWalleData and
            // balancepay get a number.
            if (CommUtil.isNull(money)){
                money = "0"
            }
            initWalleData()
        } else if (code == MyConstant.PAYBL) {
            //余额支付成功
            gotoCompleteActivity()
        }
    }

    /**
     * Any reported failure clears the retry counter and the loading dialog.
     */
    override fun onFail(msg: String?, code: Int) {
        checkcount=0
        dialog.cancel()
        ToastUtils.toast(msg)
    }

    /**
     * 支付完成跳转到完成页面
     */
    private fun gotoCompleteActivity() {
        mActivity.replFrag(FragmentOrderComplete.newInstance(orderno!!, ""))
    }

    /**
     * Reads the "pay_result" extra from a returned payment activity. Only "success" triggers a
     * re-query with isFirst set to 1. Any other value, compared without regard to case, only
     * produces a toast, and an unknown value produces an empty one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            var msg = ""
            val payResult = data.extras!!.getString("pay_result")
            if (payResult.equals("success", ignoreCase = true)) {
                msg = "支付成功！"
                dialog.setTitle("支付完成，等待支付结果返回")
                dialog.setMessage("请稍候...")
                dialog.show()
                isFirst = 1
                om.getOrderInfo(orderno!!)
            } else if (payResult.equals("fail", ignoreCase = true)) {
                msg = "支付失败！请核对后重新支付!"
            } else if (payResult.equals("cancel", ignoreCase = true)) {
                msg = "您取消了支付！请核对后重新支付!"
            }
            ToastUtils.toast(msg)
        }
    }

    /**
     * 支付宝监听
     */
    private val mAlipayListener = object : Alipay.OnAlipayListener() {
        override fun OnAlipayCallback(resultcode: String) {
            super.OnAlipayCallback(resultcode)
            // Codes 9000 and 8000 are both handled as finished payments and lead to a status
            // re-query. 5000 shows a toast and closes the page, while 6001 and every other code
            // show a toast and leave the user on the page.
            if (TextUtils.equals(resultcode, "9000") || TextUtils.equals(resultcode, "8000")) {
                dialog.setTitle("支付完成，等待支付结果返回")
                dialog.setMessage("请稍候...")
                dialog.show()
                isFirst = 1
                om.getOrderInfo(orderno!!)
            } else {
                if (TextUtils.equals(resultcode, "6001")) {
                    ToastUtils.toast("您取消了支付！请核对后重新支付!")
                } else if (TextUtils.equals(resultcode, "5000")) {
                    ToastUtils.toast("重复请求,请核对后重新支付!")
                    mActivity.removeFrag()
                } else {
                    ToastUtils.toast("支付失败，请核对后重新支付!")
                }
            }
        }
    }

    override fun setClickLsn() {
    }

    override fun myClick(v: View) {
        when (v.id) {
            R.id.llayout_gotoback // 点击退出
            -> if (!CommUtil.isNull(isAll)) {
                mActivity.rmAllFrag()
                mActivity.replFrag(FragmentMyOrder.newInstance())
            } else {
                mActivity.removeFrag()
            }
            R.id.llayout_wxpay ->{// 选择微信支付
                requireView().findViewById<MyRadioGroup>(R.id.rg_orderpay_type).check(R.id.rb_orderpay_wechat)
                paytype = "wxpay"
            }
            R.id.llayout_alipay ->{// 选择支付宝支付
                requireView().findViewById<MyRadioGroup>(R.id.rg_orderpay_type).check(R.id.rb_orderpay_alipay)
                paytype = "alipay"
            }
            R.id.llayout_balance ->{// 选择钱包支付
                requireView().findViewById<MyRadioGroup>(R.id.rg_orderpay_type).check(R.id.rb_orderpay_balance)
                paytype = "balance"
            }
            // paytype is matched without regard to case. "unionpay" is never set anywhere in this
            // class, so that branch is reached only if paytype is set elsewhere.
            R.id.btn_orderpay_submit ->// 支付
                if ("alipay".equals(paytype, ignoreCase = true)) {
                    alipay()// alipay支付
                } else if ("wxpay".equals(paytype, ignoreCase = true)) {
                    weixinpay()// 微信支付
                } else if ("unionpay".equals(paytype, ignoreCase = true)) {
                    unionpay()// 银联支付
                } else if ("balance".equals(paytype, ignoreCase = true)) {
                    balancepay()
                }
            else -> {
            }
        }
    }

    /**
     * Runs after the MONEY reply. The comparison only happens when money is a float string. For
     * example, money "20" against amountpayable "35.5" appends the insufficient-balance suffix,
     * while "20" against "10" leaves just the balance on the label.
     */
    private fun initWalleData() {
        requireView().findViewById<TextView>(R.id.tv_balance).text = "我的钱包 (" + money + "元)"
        if (CommUtil.isFloatNum(money)) {
            val mo = java.lang.Float.parseFloat(money)
            val fee = java.lang.Float.parseFloat(amountpayable)
            if (mo < fee) {
                requireView().findViewById<TextView>(R.id.tv_balance).text = "我的钱包 (" + money + "元)-余额不足"
            }
        }

    }

    private fun balancepay() {
        if ("3" == orderstatus) {
            // The same float comparison as initWalleData, here blocking the request when the
            // balance is below the amount due. Success arrives as the PAYBL reply, which opens the
            // complete page.
            if(java.lang.Float.parseFloat(money) < java.lang.Float.parseFloat(amountpayable)){
                ToastUtils.toast("钱包余额不足，请选择其他支付方式")
            }else{
                var payMark=""
                if (type == 0) {
                    payMark = ""
                } else {
                    payMark = orderBuild!!.type
                }
                pm.orderPayByBalance(CommUtil.getAccount(), orderno!!, couponId!!,payMark)
            }
        } else if ("8" == orderstatus) {
            ToastUtils.toast("本次充电未产生费用！")
            gotoCompleteActivity()
        }
    }

    /**
     * Keeps paytype in step when a radio button is checked directly, and not only through the row
     * clicks in myClick.
     */
    internal inner class RadioOnCheckedChangeListener : MyRadioGroup.OnCheckedChangeListener {
        override fun onCheckedChanged(group: MyRadioGroup, checkedId: Int) {
            when (group.getCheckedRadioButtonId()) {
                R.id.rb_orderpay_alipay -> paytype = "alipay"
                R.id.rb_orderpay_wechat -> paytype = "wxpay"
                R.id.rb_orderpay_balance -> paytype = "balance"
                else -> {
                }
            }
        }
    }

    companion object {
        /**
         * Packs the order number, the coupon, isAll and type into arguments under the keys
         * onCreate reads. An empty coupon is stored as "".
         */
        fun newIntance(orderno: String, couponId: String, isAll: String,
                       type: Int): FragmentOrderPay {
            val fragmentOrderPay = FragmentOrderPay()
            val bundle = Bundle()
            bundle.putSerializable("FragmentOrderPay", orderno)
            var cp = ""
            if (!TextUtils.isEmpty(couponId)) {
                cp = couponId
            }
            bundle.putSerializable("couponId", cp)
            bundle.putSerializable("isAll", isAll)
            bundle.putSerializable("type", type)
            fragmentOrderPay.arguments = bundle
            return fragmentOrderPay
        }
    }
}
