/*
 * Shows the settlement screen for one order and sends the user on to payment, a completion page or
 * a coupon picker. onCreate reads the order number and back-navigation flag, initV wires the
 * clicks and managers, and initData starts the coupon-list request. Replies come back through the
 * RslHandler callbacks and are told apart by request code. The coupon-list reply asks for the
 * order details and, on the first load, applies the first coupon. The detail reply fills up to
 * three order kinds (booking, charging, parking), whose amounts and status the submit button then
 * reads.
 */
package com.elnovia.icsp.order

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.alibaba.fastjson.JSON
import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.BespeakOrderInfo
import com.elnovia.icsp.beans.ChargingOrderInfo
import com.elnovia.icsp.beans.ParkingrateOrderInfo
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.beans.UserPromotion
import com.elnovia.icsp.charger.Activity_ChargingOrder_Coupon
import com.elnovia.icsp.manager.OrderManager
import com.elnovia.icsp.manager.PayManager
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.LogCatUtil
import com.elnovia.icsp.utils.NewUtils
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler

import java.text.ParseException
import java.text.SimpleDateFormat

import com.alibaba.fastjson.JSONException

/**
 * 订单结算页
 */
class FragmentOrderSettlement : MyBaseFragment(), RslHandler {
    /**
     * Booking, charging and parking details, parsed from content, content1 and content2 of the
     * detail reply. Any of them may stay null, and more than one may be set at once.
     */
    private var boi: BespeakOrderInfo? = null
    private var coi: ChargingOrderInfo? = null
    /**
     * Counts consecutive order-detail errors. onError raises it and retries while it is below 3,
     * so a first failure is followed by at most two retries (counts 1 and 2), and the third
     * failure resets it to 0. Detail success and onFail also reset it to 0.
     */
    internal var conts = 0
    /**
     * Assigned only when arguments exist, but read by the toolbar navigation click, so the
     * fragment must be built through newInstance before that button is used.
     */
    internal lateinit var isAll: String//为空时直接返回上一页,不为空时返回订单记录页
    private lateinit var om: OrderManager
    private lateinit var pm: PayManager
    private var poi: ParkingrateOrderInfo? = null

    /**
     * Filled from arguments. An empty value blocks opening the coupon picker in myClick.
     */
    private var orderno = ""//订单号
    private var total = "0"//总金额
    private var couponid = ""//优惠券ID
    /**
     * The defaults "0" and status "8" are what the submit button sees if no order detail has been
     * shown yet.
     */
    private var amountpayable = "0"//应付金额
    private var orderstatus = "8"//订单状态
    /**
     * Limits auto-selection of a coupon to the first coupon-list reply. It stays true if that
     * reply fails to parse, so a later reply can still auto-select.
     */
    private var firstInit = true

    override fun logout() {
        // Passes code 13 to the host activity; what that code opens is decided there.
        getMActivity().intent2w(13)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firstInit = true
        if (arguments != null) {
            // The keys and the String casts must match what newInstance stores.
            orderno = arguments!!.getSerializable("FragmentOrderSettlement") as String
            isAll = arguments!!.getSerializable("isAll") as String
        }
    }

    override fun initV() {
        val llayout_coupon_status = requireView()!!.findViewById<LinearLayout>(R.id.llayout_coupon_status)
        llayout_coupon_status.setOnClickListener(this)
        val btn_order_submit = requireView()!!.findViewById<Button>(R.id.btn_order_submit)
        btn_order_submit.setOnClickListener(this)
        // The managers must exist before initData, which uses om straight away.
        om = OrderManager(this)
        pm = PayManager(this)

        //先查询订单可用优惠券，再查询订单详情
        initData()

    }

    private fun initData() {
        dialog.cancel()
        // When offline, no request is sent and this fragment is popped at once.
        if (CommUtil.isNetConn()) {
            om.queryPromotionUser(orderno)
        } else {
            ToastUtils.toast("没网络了")
            getMActivity().removeFrag()
        }
    }

    /**
     * 显示数据
     */
    @SuppressLint("SetTextI18n")
    private fun showdata() {
        // Sections are applied in the order booking, charging, parking. The shared views and the
        // orderstatus, amountpayable and total fields are overwritten by each later section, so
        // parking values win over charging, and charging over booking.
        dialog.cancel()
        //预约
        if (boi != null) {
            requireView()!!.findViewById<TextView>(R.id.tv_allorder_amountpayable).text = "¥" + boi!!.amountpayable
            requireView()!!.findViewById<TextView>(R.id.tv_allorder_totaltamount).text = "¥" + boi!!.yytotaltamount
            orderstatus = boi!!.status
            amountpayable = boi!!.amountpayable
            total = boi!!.yytotaltamount
            requireView()!!.findViewById<LinearLayout>(R.id.llayout_allorder_bespeak).visibility = View.VISIBLE
            requireView()!!.findViewById<TextView>(R.id.tv_allorder_orderno).text = boi!!.orderno
            requireView()!!.findViewById<TextView>(R.id.tv_allorder_address).text = boi!!.address + "-" + boi!!.parkinglot + "桩"
            requireView()!!.findViewById<TextView>(R.id.tv_allorder_ordertime).text = boi!!.startTime
            requireView()!!.findViewById<TextView>(R.id.tv_allorder_bespeak_price).text = "" + boi!!.price!! + "元"
            requireView()!!.findViewById<TextView>(R.id.tv_allorder_bespeak_timeconsume).text = "" + boi!!.appointmentTime!! + "分钟"
        } else {
            requireView()!!.findViewById<LinearLayout>(R.id.llayout_allorder_bespeak).visibility = View.GONE
        }

        //充电
        if (coi != null) {
            requireView()!!.findViewById<TextView>(R.id.tv_allorder_amountpayable).text = "¥" + coi!!.amountpayable
            requireView()!!.findViewById<TextView>(R.id.tv_allorder_totaltamount).text = "¥" + coi!!.totaltamount
            // Reset to ¥0.00 first, so a missing discountPrice never leaves a stale amount from an
            // earlier section.
            requireView()!!.findViewById<TextView>(R.id.tv_allorder_promotiontamount).text = "¥0.00"
            orderstatus = coi!!.status
            amountpayable = coi!!.amountpayable
            total = coi!!.totaltamount
            requireView()!!.findViewById<LinearLayout>(R.id.llayout_allorder_charging).visibility = View.VISIBLE
            if (!CommUtil.isNull(coi!!.orderno)) {
                requireView()!!.findViewById<TextView>(R.id.tv_allorder_orderno).text = coi!!.orderno
            }
            requireView()!!.findViewById<TextView>(R.id.tv_allorder_address).text = coi!!.address
            requireView()!!.findViewById<TextView>(R.id.tv_allorder_ordertime).text = coi!!.sdatadate
            var energconsume = coi!!.energconsume
            energconsume = CommUtil.getDecimalFormat2(energconsume!!.toDouble())
            requireView()!!.findViewById<TextView>(R.id.tv_allorder_charging_energy).text = energconsume + " 度"

            //显示电费
            NewUtils.toggleDeleteLine(requireView()!!.findViewById<TextView>(R.id.tv_act_charging_price), requireView()!!.findViewById<TextView>(R.id.tv_allorder_charging_price), coi!!.promotion_id ?: "", coi!!.actualelectricityfees!!, coi!!.totalelectricity!!)

            //显示服务费
            NewUtils.toggleDeleteLine(requireView()!!.findViewById<TextView>(R.id.tv_act_service_price), requireView()!!.findViewById<TextView>(R.id.tv_allorder_service_price), coi!!.promotion_id ?: "", coi!!.actualservicefees!!, coi!!.totalservicefee!!)


            // Kept so the coupon list can be opened with the current choice. A missing
            // promotion_id is kept as empty.
            couponid = coi!!.promotion_id ?: ""//优惠券ID
            if (coi!!.discountPrice != null) {
                requireView()!!.findViewById<TextView>(R.id.tv_allorder_promotiontamount).text = "¥" + coi!!.discountPrice
            }
            // Only a non-null, non-empty promotion_id shows 已选择. Null and "" both show 未选择.
            if (coi!!.promotion_id != null) {
                if ("" != coi!!.promotion_id) {
                    requireView()!!.findViewById<TextView>(R.id.tv_allorder_promotion).text = "已选择"
                } else {
                    requireView()!!.findViewById<TextView>(R.id.tv_allorder_promotion).text = "未选择"
                }
            } else {
                requireView()!!.findViewById<TextView>(R.id.tv_allorder_promotion).text = "未选择"
            }
        } else {
            requireView()!!.findViewById<LinearLayout>(R.id.llayout_allorder_charging).visibility = View.GONE
        }
        //停车
        if (poi != null) {
            requireView()!!.findViewById<TextView>(R.id.tv_allorder_amountpayable).text = "¥" + poi!!.amountpayable
            requireView()!!.findViewById<TextView>(R.id.tv_allorder_totaltamount).text = "¥" + poi!!.totaltamount
            requireView()!!.findViewById<TextView>(R.id.tv_allorder_promotiontamount).text = "¥0.00"
            orderstatus = poi!!.status
            amountpayable = poi!!.amountpayable
            total = poi!!.totaltamount
            requireView()!!.findViewById<LinearLayout>(R.id.llayout_allorder_parking).visibility = View.VISIBLE
            requireView()!!.findViewById<TextView>(R.id.tv_allorder_orderno).text = poi!!.orderno
            requireView()!!.findViewById<TextView>(R.id.tv_allorder_address).text = poi!!.address + "-" + poi!!.parkinglot + "桩"
            requireView()!!.findViewById<TextView>(R.id.tv_allorder_ordertime).text = poi!!.startTime
            // A missing promotion_id is kept as empty.
            couponid = poi!!.promotion_id ?: ""
            // Parsed in ms with the pattern yyyy-MM-dd HH:mm:ss, for example 10:00:00 to 11:30:00
            // gives 5,400,000 ms, which is passed on as 5400 s. On a ParseException the value
            // stays 0.
            var time_consume: Long = 0
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val sdate = sdf.parse(poi!!.startTime)
                val edf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val edate = edf.parse(poi!!.endTime)
                time_consume = edate.time - sdate.time
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            requireView()!!.findViewById<TextView>(R.id.tv_allorder_parking_timeconsume).text = CommUtil.second2hms(time_consume / 1000)
            requireView()!!.findViewById<TextView>(R.id.tv_allorder_parking_price).text = "" + poi!!.tctotalAmount!! + "元"
            if (poi!!.discountPrice != null) {
                requireView()!!.findViewById<TextView>(R.id.tv_allorder_promotiontamount).text = "¥" + poi!!.discountPrice
            }
            if (poi!!.promotion_id != null) {
                if ("" != poi!!.promotion_id) {
                    // Parking uses the wording 已使用/未使用, while the charging section uses 已选择/未选择.
                    requireView()!!.findViewById<TextView>(R.id.tv_allorder_promotion).text = "已使用"
                } else {
                    requireView()!!.findViewById<TextView>(R.id.tv_allorder_promotion).text = "未使用"
                }
            } else {
                requireView()!!.findViewById<TextView>(R.id.tv_allorder_promotion).text = "未使用"
            }
        } else {
            requireView()!!.findViewById<LinearLayout>(R.id.llayout_allorder_parking).visibility = View.GONE
        }
    }

    /**
     * 获取优惠券
     */
    private fun getUserCoupon() {
    }

    /**
     * 去支付界面
     */
    private fun gotoPayActivity() {
        // Only the order number is forwarded. The other arguments are fixed as "", "" and 0.
        getMActivity().replFrag(FragmentOrderPay.newIntance(orderno, "", "", 0))
    }

    /**
     * 隐藏优惠券UI
     *
     * @param isshow 为false时隐藏
     */
    private fun showCouponUI(isshow: Boolean) {
        // Only hides the views; passing true changes nothing, so views hidden once are not shown
        // again by this method.
        if (!isshow) {
            requireView()!!.findViewById<TextView>(R.id.tv_allorder_promotioncount).visibility = View.GONE
            requireView()!!.findViewById<LinearLayout>(R.id.llayout_coupon_status).visibility = View.GONE
            requireView()!!.findViewById<TextView>(R.id.tv_allorder_promotiontamount).visibility = View.GONE
            requireView()!!.findViewById<TextView>(R.id.tv_allorder_promotiontitle).visibility = View.GONE
        }
    }

    override fun setPageName(): String? {
        return getString(R.string.order_settle_page)
    }

    override fun layoutId(): Int {
        return R.layout.fragment_order_settlement
    }

    override fun setClickLsn() {
        getMActivity().findViewById<Toolbar>(R.id.tb_title).setNavigationOnClickListener {
            // A non-empty isAll clears every fragment before showing the order list. An empty one
            // pops just this page.
            if (!CommUtil.isNull(isAll)) {
                //去订单记录页
                getMActivity().rmAllFrag()
                getMActivity().replFrag(FragmentMyOrder.newInstance())
            } else {//返回
                getMActivity().removeFrag()
            }
        }
    }

    override fun setTitle() {
        getMActivity().findViewById<AppBarLayout>(R.id.app_bar).visibility = View.VISIBLE
        val tv_o_my = getMActivity().findViewById<TextView>(R.id.tv_o_my)
        tv_o_my.text = "订单结算"
    }

    override fun myClick(v: View) {
        when (v.id) {
            // The coupon comes from the charging order first, else the parking order; a
            // booking-only order leaves it null. A payable amount of exactly "0" with a non-empty
            // coupon marks the order paid directly. Anything else, for example "0.00" even with a
            // coupon, goes to the payment page.
            R.id.btn_order_submit -> {
                //去支付
                var couponId: String? = null
                if (coi != null) {
                    couponId = coi!!.promotion_id
                } else if (poi != null) {//停车
                    couponId = poi!!.promotion_id
                }
                if (!CommUtil.isNull(amountpayable)) { //有支付金额
                    //判断金额是否为0
                    if ("0" == amountpayable && couponId != null && "" != couponId) {
                        //扣除停车费或充电费-》完成订单
                        pm.setOrderPayComplete(CommUtil.getAccount(), orderno)
                    } else {
                        //去支付
                        gotoPayActivity()
                    }
                } else {//没支付金额就去订单完成页或待结算
                    // With no payable amount, status "8" opens the completion page and "3" marks
                    // the order paid. Any other status does nothing on this click.
                    amountpayable = "0"
                    if ("8" == orderstatus) {//已完成
                        getMActivity().replFrag(FragmentOrderComplete.newInstance(orderno, ""))
                    } else if ("3" == orderstatus) {//待结算
                        pm.setOrderPayComplete(CommUtil.getAccount(), orderno)
                    }
                }
            }
            R.id.llayout_coupon_status //选择优惠券--去优惠券列表
            -> if ("" != orderno) {
                val intent = Intent()
                intent.setClass((getMActivity() as Context?)!!, Activity_ChargingOrder_Coupon::class.java)
                intent.putExtra("orderno", orderno)
                intent.putExtra("couponid", couponid)
                startActivityForResult(intent, 1)
            }
        }
    }

    override fun onError(code: Int) {
        // When offline, a toast is shown and the page closes whatever request failed.
        if (!CommUtil.isNetConn()) {
            ToastUtils.toast("请检查网络")
            getMActivity().removeFrag()
        } else {
            // Only the order-detail request is retried, reusing the same order number. Other
            // failures just close the dialog.
            if (code == MyConstant.ORDERDETAIL) {
                conts++
                if (conts < 3) {
                    om.getOrderInfo(orderno)
                } else {
                    conts = 0
                    dialog.cancel()
                }
            } else dialog.cancel()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        // Detail reply: the three parts are parsed independently, and the view is then rendered.
        if (code == MyConstant.ORDERDETAIL) {//订单详情
            dialog.cancel()
            conts = 0 //重置重试计数
            // An empty part leaves the earlier object in place, because the fields are not cleared
            // first, so a later reply with fewer parts still shows the older data.
            if (!CommUtil.isNull(rslBe?.content)) {
                boi = JSON.parseObject(rslBe!!.content, BespeakOrderInfo::class.java)
            }
            if (!CommUtil.isNull(rslBe?.content1)) {
                coi = JSON.parseObject(rslBe?.content1, ChargingOrderInfo::class.java)
            }
            if (!CommUtil.isNull(rslBe?.content2)) {
                poi = JSON.parseObject(rslBe?.content2, ParkingrateOrderInfo::class.java)
            }
            // A booking-only order hides every coupon view. Any charging or parking part keeps
            // them shown.
            if (boi != null && coi == null && poi == null) {
                showCouponUI(false)
            } else {
                getUserCoupon()
            }
            showdata()//订单详情
        } else if (code == MyConstant.PAYCOUP) {//减金额支付前完成-》完成订单页
            //去完成订单详情
            getMActivity().replFrag(FragmentOrderComplete.newInstance(orderno, ""))
        } else if (code == MyConstant.QUERYPROMOTIONORDER) {//充电订单优惠信息请求
            //查询订单详情
            om.getOrderInfo(orderno)
        } else if (code == MyConstant.GETORDERUSERPROMOTION) {//所有订单优惠券请求
            // The detail is requested before the coupon list is parsed, so the auto-selection
            // update below runs alongside that detail request.
            om.getOrderInfo(orderno)

            val orderlist = rslBe!!.content
            var orderNum = 0
            if (!CommUtil.isNull(orderlist)) {
                try {
                    // The list size becomes the count label, for example 3 coupons give "3张可用". A
                    // JSONException leaves the count at 0 and firstInit unchanged.
                    val jsonArray = JSON.parseArray(orderlist, UserPromotion::class.java)
                    orderNum = jsonArray.size
                    if (firstInit && jsonArray.size > 0) {
                        val promotion = jsonArray[0]
                        selectPromotionForOrder(promotion)
                    }
                    firstInit = false
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

            requireView()!!.findViewById<TextView>(R.id.tv_allorder_promotioncount).text = orderNum.toString() + "张可用"
        }
    }

    /**
     * Sends the coupon choice for this order through the order manager and tells the user with a
     * long toast.
     */
    private fun selectPromotionForOrder(promotion: UserPromotion) {
        om.updatePromotionOrder(orderno, promotion.id)
        Toast.makeText(context, "系统已帮您选择一张最优优惠券", Toast.LENGTH_LONG).show()
    }

    override fun onFail(s: String?, code: Int) {
        // Only the retry counter is reset here.
        conts = 0
    }


    /**
     * Accepts any result for request 1 that carries data. The couponid extra must be present,
     * because of the !! operators, and it is both logged and sent as the new coupon for the order.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && data != null) {
            val couponNo = data.getStringExtra("couponid")
            LogCatUtil.e("===", couponNo!!)
            val couponId = data.getStringExtra("couponid")
            //修改优惠券
            om.updatePromotionOrder(orderno, couponId!!)
        }
    }

    companion object {

        /**
         * 创建订单结算页
         *
         * @param orderno 订单号
         * @param isAll 不为空时返回订单记录页
         */
        fun newInstance(orderno: String, isAll: String): FragmentOrderSettlement {
            // Both values are stored as Serializable under the keys onCreate reads back; an empty
            // isAll makes the back button pop only this page.
            val fragment = FragmentOrderSettlement()
            val args = Bundle()
            args.putSerializable("FragmentOrderSettlement", orderno)
            args.putSerializable("isAll", isAll)
            fragment.arguments = args
            return fragment
        }
    }
}
