/*
 * Shows the detail page for one order. onCreate reads the order number and isAll flag that
 * newInstance put into the arguments. initV then shows a blocking loading dialog and asks
 * OrderManager for the order. Results come back through the RslHandler callbacks. onSuccess parses
 * up to three JSON payloads into bespeak, charging and parking-rate beans. showdata then fills the
 * shared header from whichever beans exist and hands each section to its own show method. onError
 * re-sends the same request using the count field, which onSuccess and onFail reset. The back
 * arrow and the pay button decide which fragment comes next.
 */
package com.elnovia.icsp.order

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.BespeakOrderInfo
import com.elnovia.icsp.beans.ChargingOrderInfo
import com.elnovia.icsp.beans.ParkingrateOrderInfo
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.manager.OrderManager
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.NewUtils
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler

import java.text.ParseException
import java.text.SimpleDateFormat

import kotlinx.android.synthetic.main.fragment_my_order_detail.*

class FragmentMyOrderDetail : MyBaseFragment() {

    // Order number from the arguments, used for the request, both copy listeners and the
    // settlement page; it stays empty when no arguments were set.
    private var orderno: String = ""

    // Created in initV, so onError must not run before initV has run, or this lateinit access
    // throws.
    private lateinit var om: OrderManager

    // Each of the three beans stays null unless its matching payload in onSuccess was non-empty;
    // any combination of them may be present.
    private var boi: BespeakOrderInfo? = null

    private var coi: ChargingOrderInfo? = null

    private var poi: ParkingrateOrderInfo? = null

    // Number of retries already made after an error on the detail request; reset to 0 on success,
    // on failure and after giving up.
    internal var count = 0

    // Navigation flag from the arguments; when it is not empty per CommUtil.isNull, the back arrow
    // rebuilds the order list instead of just popping this page.
    private var isAll: String = ""

    override fun layoutId(): Int {
        return R.layout.fragment_my_order_detail
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            // The keys must match the ones newInstance writes; the cast assumes both values were
            // stored as String.
            orderno = args.getSerializable("FragmentMyOrderDetail") as String
            isAll = args.getSerializable("isAll") as String
        }
    }

    override fun setClickLsn() {
        btn_orderpay.setOnClickListener(this)
        tv_orderproblem.setOnClickListener(this)
        // A non-empty isAll clears the whole fragment stack and shows a fresh FragmentMyOrder;
        // otherwise only this fragment is removed.
        mActivity.findViewById<Toolbar>(R.id.tb_title).setNavigationOnClickListener {
            if (!CommUtil.isNull(isAll)) {
                mActivity.rmAllFrag()
                val fmo = FragmentMyOrder.newInstance()
                mActivity.replFrag(fmo)
            } else {
                mActivity.removeFrag()
            }

        }
    }

    override fun setTitle() {
        mActivity.findViewById<AppBarLayout>(R.id.app_bar).visibility = View.VISIBLE
        mActivity.findViewById<TextView>(R.id.tv_o_my).text = "订单详情"
    }

    override fun initV() {
        // Loading cannot be dismissed by the user; the dialog is closed in showdata, onFail, or
        // onError once the retries are used up.
        dialog.setCancelable(false)

        // Both a long press on the number and a tap on the copy label put the same order number on
        // the clipboard; the listeners capture the value already set in onCreate.
        tv_orderno.setOnLongClickListener(MyOnLongClickListener(orderno))
        tv_copyorderno.setOnClickListener(MyOnClickListener(orderno))

        // The fragment passes itself as the handler, so the request's result comes back through
        // onSuccess, onError or onFail below.
        om = OrderManager(this as RslHandler)
        dialog.setMessage("数据加载中，请稍等")

        // The dialog is shown before the request starts, so a fast reply cannot cancel it before
        // it appears.
        dialog.show()
        om.getOrderInfo(orderno)
    }

    // The three beans are read in the order bespeak, charging, parking-rate. If more than one is
    // present, the later one overwrites paytype, status, amount, order number and site name, so
    // the parking-rate values win.
    private fun showdata() {
        dialog.cancel()

        var paytype = ""
        var ordertatus: String? = ""
        var amountpayable: String? = ""

        if (null != boi) {
            paytype = boi!!.paytype!!
            ordertatus = boi!!.status
            amountpayable = boi!!.amountpayable
            tv_orderno.text = boi!!.orderno
            tv_sitename.text = boi!!.address + "-" + boi!!.parkinglot + "桩"
        }

        if (null != coi) {
            paytype = coi!!.paytype!!
            ordertatus = coi!!.status
            amountpayable = coi!!.amountpayable
            tv_orderno.text = coi!!.orderno
            tv_sitename.text = coi!!.address
        }

        if (null != poi) {
            paytype = poi!!.paytype!!
            ordertatus = poi!!.status
            amountpayable = poi!!.amountpayable
            tv_orderno.text = poi!!.orderno
            tv_sitename.text = poi!!.address + "-" + poi!!.parkinglot + "桩"
        }

        // The icon is made visible here first; most status branches then hide it again, so it
        // stays visible only in the branches that leave it alone.
        iv_payicon.visibility = View.VISIBLE

        // The status string picks one branch that sets the payment block, the pay button, the
        // status text and the payment label together; any value not listed falls to the final
        // branch, which shows 未知.
        if ("8" == ordertatus) {    //支付金额为零的情况
            rlayout_payinfo.visibility = View.VISIBLE
            btn_orderpay.visibility = View.GONE
            tv_orderstatus.text = "交易完成"
            iv_payicon.setBackgroundResource(R.drawable.pay_free)
            iv_payicon.visibility = View.GONE
            tv_paytype.text = "未产生支付费用"
        } else if ("5" == ordertatus) {
            rlayout_payinfo.visibility = View.GONE
            btn_orderpay.visibility = View.GONE
            tv_orderstatus.text = "交易完成"
            iv_payicon.setBackgroundResource(R.drawable.unpaid)
            iv_payicon.visibility = View.GONE
            tv_paytype.text = "未知"
        } else if ("7" == ordertatus) {    //挂单
            rlayout_payinfo.visibility = View.GONE
            btn_orderpay.visibility = View.GONE
            tv_orderstatus.text = "挂单"
            iv_payicon.setBackgroundResource(R.drawable.unpaid)
            iv_payicon.visibility = View.GONE
            tv_paytype.text = "订单未完成"
        } else if ("9" == ordertatus) {    //退款申请中
            rlayout_payinfo.visibility = View.GONE
            btn_orderpay.visibility = View.GONE
            tv_orderstatus.text = "退款中"
            iv_payicon.setBackgroundResource(R.drawable.unpaid)
            iv_payicon.visibility = View.GONE
            tv_paytype.text = "订单完成"
        } else if ("10" == ordertatus) {    //退款完成
            rlayout_payinfo.visibility = View.GONE
            btn_orderpay.visibility = View.GONE
            tv_orderstatus.text = "已退款"
            iv_payicon.setBackgroundResource(R.drawable.unpaid)
            iv_payicon.visibility = View.GONE
            tv_paytype.text = "订单完成"
        } else if ("4" == ordertatus) {    //支付成功
            rlayout_payinfo.visibility = View.VISIBLE
            btn_orderpay.visibility = View.GONE

            when (paytype) {
                "0"    -> {     //支付宝
                    tv_orderstatus.text = "交易完成"
                    iv_payicon.setBackgroundResource(R.drawable.pay_alipay)
                    tv_paytype.text = "支付宝支付"
                }
                "1"    -> {     //微信
                    tv_orderstatus.text = "交易完成"
                    iv_payicon.setBackgroundResource(R.drawable.pay_wechat)
                    tv_paytype.text = "微信支付"
                }
                "2"    -> {
                }
                "3"    -> {     //抵扣券
                    tv_orderstatus.text = "交易完成"
                    iv_payicon.setBackgroundResource(R.drawable.pay_coupon)
                    iv_payicon.visibility = View.GONE
                    tv_paytype.text = "抵扣券支付"
                }
                "8"    -> {     //钱包支付
                    tv_orderstatus.text = "交易完成"
                    iv_payicon.setBackgroundResource(R.drawable.pay_balance)
                    tv_paytype.text = "钱包支付"
                }
            }
        } else if ("3" == ordertatus) { //未支付
            rlayout_payinfo.visibility = View.GONE
            tv_orderstatus.text = "未支付"
            iv_payicon.setBackgroundResource(R.drawable.unpaid)
            iv_payicon.visibility = View.GONE
            tv_paytype.text = "请支付订单"
            btn_orderpay.visibility = View.VISIBLE
        } else {
            rlayout_payinfo.visibility = View.GONE
            btn_orderpay.visibility = View.GONE
            tv_orderstatus.text = "未知"
            iv_payicon.setBackgroundResource(R.drawable.unpaid)
            iv_payicon.visibility = View.GONE
            tv_paytype.text = "未知"
        }

        // The amount is shown only when it parses as a float, e.g. "12.50" becomes "¥12.5";
        // otherwise the field keeps its layout text.
        if (CommUtil.isFloatNum(amountpayable ?: "")) {
            tv_amountpayable.text = "¥" + java.lang.Float.parseFloat(amountpayable)
        }

        // Each section method shows its block when its bean exists and hides it otherwise, so all
        // three are called every time.
        showBespeakOrderData()

        showChargingOrderData()

        showParkingrateOrderData()

    }

    private fun showBespeakOrderData() {
        if (null != boi) {
            llayout_bespeakorderinfo.visibility = View.VISIBLE
            tv_bespeaktimeconsume.text = boi!!.appointmentTime!! + "分钟"
            tv_bespeakstarttime.text = boi!!.ordertime
            tv_bespeakprice.text = boi!!.price!! + "元"
        } else {
            llayout_bespeakorderinfo.visibility = View.GONE
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showChargingOrderData() {
        // Shows either a single electricity price or a price range, together with the service fee,
        // start time, duration, energy used and the fee lines.
        if (null != coi) {
            llayout_chargingorderinfo.visibility = View.VISIBLE

            // This default survives if any price field is null or fails to parse, because the
            // exception is caught below.
            var priceinfo = "未知"
            try {
                val electricityPrice = coi!!.electricityPrice!!
                // An empty single price means the four tier prices are used. When all four are
                // equal, one price is shown; otherwise the first and last entries after
                // CommUtil.sort are shown as "low~high".
                if ("".equals(electricityPrice, ignoreCase = true)) {
                    val price1 = CommUtil.formatEmpNum(coi!!.price1!!).toFloat()
                    val price2 = CommUtil.formatEmpNum(coi!!.price2!!).toFloat()
                    val price3 = CommUtil.formatEmpNum(coi!!.price3!!).toFloat()
                    val price4 = CommUtil.formatEmpNum(coi!!.price4!!).toFloat()
                    if (price1 == price2 && price2 == price3 && price3 == price4) {
                        priceinfo = StringBuilder().append(price1).toString() + "元/" + resources.getString(R.string.energy_unit)
                    } else {
                        val pricels = floatArrayOf(price1, price2, price3, price4)
                        CommUtil.sort(pricels)
                        priceinfo = StringBuilder().append(pricels[0]).toString() + "~" + pricels[3] + "元/" + resources.getString(R.string.energy_unit)
                    }
                } else {
                    val price = CommUtil.formatEmpNum(electricityPrice).toFloat()
                    priceinfo = StringBuilder().append(price).toString() + "元/" + resources.getString(R.string.energy_unit)
                }
            } catch (e: Exception) {
            }

            var chargingcostinfo = "电    费：" + priceinfo + "\n服务费："
            // The service fee is appended only when it is non-null and non-empty, e.g. "0.8" gives
            // "0.8元/度"; otherwise 未知.
            if (null != coi!!.serviceFee && "" != coi!!.serviceFee) {
                chargingcostinfo += "" + CommUtil.formatEmpNum(coi!!.serviceFee!!).toFloat() + "元/度"
            } else {
                chargingcostinfo += "未知"
            }
            tv_chargingcostinfo.text = chargingcostinfo

            tv_chargingstarttime.text = coi!!.sdatadate

            var t = 0
            // A non-numeric duration falls back to 0 seconds before the hours-minutes-seconds
            // formatting.
            if (CommUtil.isNumeric(coi!!.timeconsume)) {
                t = Integer.parseInt(coi!!.timeconsume)
            }
            tv_chargingtimeconsume.text = CommUtil.second2hms(t)

            tv_chargingenergconsume.text = coi!!.energconsume!! + " 度"

            // The promotion id is passed as an empty string when it is null; the actual and total
            // amounts are passed for electricity here and for the service fee on the next call.
            NewUtils.toggleDeleteLine(tv_act_chargingprice, tv_chargingprice, coi!!.promotion_id ?: "", coi!!.actualelectricityfees!!, coi!!.totalelectricity!!)

            NewUtils.toggleDeleteLine(tv_act_serviceprice, tv_serviceprice, coi!!.promotion_id ?: "", coi!!.actualservicefees!!, coi!!.totalservicefee!!)

        } else {
            llayout_chargingorderinfo.visibility = View.GONE
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun showParkingrateOrderData() {
        // Duration is end minus start in milliseconds, e.g. 10:00:00 to 11:30:00 gives 5,400,000
        // ms, which becomes 5400 seconds for second2hms. If either time fails to parse, the
        // duration stays 0.
        if (null != poi) {
            llayout_parkingrateorderinfo.visibility = View.VISIBLE
            val sdf1 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val endTime = sdf1
            var between: Long = 0
            try {
                val sdate = endTime.parse(poi!!.startTime)
                val edate = endTime.parse(poi!!.endTime)
                between = edate.time - sdate.time
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            tv_parkingratetimeconsume.text = CommUtil.second2hms(between / 1000)
            tv_parkingratestarttime.text = poi!!.startTime
            // Only types "1", "2" and "3" set a label; any other value leaves the field's existing
            // text.
            if ("1" == poi!!.parkingrate_type) {
                tv_parkingratechargemode.text = "无"
            } else if ("2" == poi!!.parkingrate_type) {
                tv_parkingratechargemode.text = "按时间收费"
            } else if ("3" == poi!!.parkingrate_type) {
                tv_parkingratechargemode.text = "按电量收费"
            }
            // With unitPrice "5" and smallest_unit "15", this reads "5/小时(不足15分钟，按15分钟计)".
            tv_parkingratepriceunit.text = poi!!.unitPrice + "/小时(不足" + poi!!.smallest_unit + "分钟，按" + poi!!.smallest_unit + "分钟计)"
            tv_parkingrateprice.text = poi!!.tctotalAmount!! + "元"
        } else {
            llayout_parkingrateorderinfo.visibility = View.GONE
        }
    }

    // The pay button opens settlement for this order as a fragment added over this page; nothing
    // happens when the order number is empty.
    override fun myClick(v: View) {
        when (v.id) {
            R.id.btn_orderpay -> {
                if (!CommUtil.isNull(orderno)) {
                    mActivity.addFrag(FragmentOrderSettlement.newInstance(orderno, ""), this)
                }
            }
        }
    }

    // Errors for the detail request resend it up to three times, so there are at most four
    // attempts. After that the counter is reset, the dialog is closed and a generic error toast is
    // shown.
    override fun onError(code: Int) {
        if (code == MyConstant.ORDERDETAIL) {
            if (count < 3) {
                count++
                om.getOrderInfo(orderno)
            } else {
                count = 0
                dialog.cancel()
                ToastUtils.toast(getString(R.string.error))
            }
        }
    }

    // Each payload is parsed only when it is not empty. A payload that is absent leaves its bean
    // as it was, which is null on the first load.
    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        if (code == MyConstant.ORDERDETAIL) {
            count = 0
            if (!CommUtil.isNull(rslBe?.content)) {
                boi = JSON.parseObject<BespeakOrderInfo>(rslBe!!.content, BespeakOrderInfo::class.java)
            }
            if (!CommUtil.isNull(rslBe?.content1)) {
                coi = JSON.parseObject<ChargingOrderInfo>(rslBe?.content1, ChargingOrderInfo::class.java)
            }
            if (!CommUtil.isNull(rslBe?.content2)) {
                poi = JSON.parseObject<ParkingrateOrderInfo>(rslBe?.content2, ParkingrateOrderInfo::class.java)
            }
            showdata()
        }
    }

    // Closes the loading dialog and shows the message supplied by the failure callback; the
    // counter is reset so a later request starts with fresh retries.
    override fun onFail(s: String?, code: Int) {
        count = 0
        dialog.cancel()
        ToastUtils.toast(s)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    // Copies the order number captured when the listener was built, not the text currently in the
    // view.
    inner class MyOnClickListener//构造函数
    (private var orderno: String) : View.OnClickListener {

        override fun onClick(v: View) {
            val cm = mActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // 创建一个剪贴数据集，包含一个普通文本数据条目（需要复制的数据）
            val clipData = ClipData.newPlainText("orderno", orderno)
            // 把数据集设置（复制）到剪贴板
            cm.primaryClip = clipData
            ToastUtils.toast("订单号已复制到剪切板！")
        }
    }

    inner class MyOnLongClickListener//构造函数
    (private var orderno: String) : View.OnLongClickListener {

        // Returns false, so the long press is not reported as consumed.
        override fun onLongClick(v: View): Boolean {
            val cm = mActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // 创建一个剪贴数据集，包含一个普通文本数据条目（需要复制的数据）
            val clipData = ClipData.newPlainText("orderno", orderno)
            // 把数据集设置（复制）到剪贴板
            cm.primaryClip = clipData
            ToastUtils.toast("订单号已复制到剪切板！")

            return false
        }
    }

    companion object {

        /**
         * Both values are stored as Serializable under the keys that onCreate reads back.
         */
        fun newInstance(orderno: String, isAll: String): FragmentMyOrderDetail {
            val fragment = FragmentMyOrderDetail()
            val args = Bundle()
            args.putSerializable("FragmentMyOrderDetail", orderno)
            args.putSerializable("isAll", isAll)
            fragment.arguments = args
            return fragment
        }
    }

    override fun setPageName() = getString(R.string.order_detail_page)

}
