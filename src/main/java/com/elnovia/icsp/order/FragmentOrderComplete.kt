/*
 * Shows the completion page for a paid order. It reads the order number from the arguments, asks
 * the OrderManager for the order details, and one second later, on a background thread, asks for
 * the user's promotions. Results come back through onSuccess, onError and onFail, and the request
 * code tells them apart. The details fill one of three order-info fields, which the amount display
 * and the evaluation button both read. Each request has its own retry counter, and initV must run
 * before any request because it creates om.
 */
package com.elnovia.icsp.order

import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.BespeakOrderInfo
import com.elnovia.icsp.beans.ChargingOrderInfo
import com.elnovia.icsp.beans.ParkingrateOrderInfo
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.beans.UserPromotion
import com.elnovia.icsp.dialog.PromotionDialog
import com.elnovia.icsp.manager.OrderManager
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.LogCatUtil
import com.elnovia.icsp.utils.ToastUtils

/** 订单完成页
 * @details 获取订单详情，并查询用户的优惠信息
 */
class FragmentOrderComplete : MyBaseFragment() {
    /** 订单号 */
    private var orderno: String? = null
    /** 预约订单详情信息 */
    private var boi: BespeakOrderInfo? = null
    /** 充电订单详情信息 */
    private var coi: ChargingOrderInfo? = null
    /** 停车订单详情信息 */
    private var poi: ParkingrateOrderInfo? = null
    private var isAll: String? = null
    /** 订单管理对象 */
    lateinit var om: OrderManager
    /** 获取订单详情失败时的剩余重试次数 */
    private var checkcount = 3
    /** 获取用户优惠信息失败时的剩余重试次数 */
    private var checkPromotionCount = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            orderno = arguments!!.getSerializable("FragmentOrderComplete") as String
            isAll = arguments!!.getSerializable("isAll") as String
        }
    }

    /**
     * Sets up the shared progress dialog and creates om, which initdata and every callback use.
     * The order matters: om is lateinit, so using it before this assignment would throw.
     */
    override fun initV() {
        dialog.setTitle("正在获取订单信息...")
        dialog.setMessage("请稍候...")
        dialog.setCancelable(false)
        om = OrderManager(this)
        initdata()
    }

    private fun initdata() {
        // An empty order number only hides the order-number row; the requests below still go out.
        if (!CommUtil.isNull(orderno)) {
            val tvOrdercompleteOrderno = view!!.findViewById<View>(R.id.tv_ordercomplete_orderno) as TextView
            tvOrdercompleteOrderno.text = orderno
        } else {
            view!!.findViewById<View>(R.id.ln_o_complete).visibility = View.GONE
        }
        // With a connection, the detail request goes out at once. The promotion request waits 1000
        // ms on its own thread, so it starts after the detail request. Without a connection, the
        // page shows a toast and removes itself.
        if (CommUtil.isNetConn()) {
            om.getOrderInfo(orderno!!)
            object : Thread() {
                override fun run() {
                    try {
                        sleep(1000)
                        om.getPromotionUser(orderno!!)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                }
            }.start()
        } else {
            ToastUtils.toast("网络中断，请稍后再试")
            mActivity.removeFrag()
        }
    }

    private fun showPromotionDialog(list: List<UserPromotion>) {
        val dialog = PromotionDialog.newInstance()
        dialog.datas = list
        dialog.show(mActivity.supportFragmentManager, "promotion")
    }

    /**
     * 显示数据
     */
    private fun showdata() {
        // Closes the progress dialog, then writes the payable amount with a 元 suffix. All three
        // checks write to the same TextView, so when several order types are set, the last
        // non-null one wins: parking over charging over booking.
        dialog.cancel()
        if (boi != null) {
            val tvOrdercompleteAmountpayable = view!!.findViewById<View>(R.id.tv_ordercomplete_amountpayable) as TextView
            tvOrdercompleteAmountpayable.text = boi!!.amountpayable + "元"
        }
        if (coi != null) {
            val tvOrdercompleteAmountpayable = view!!.findViewById<View>(R.id.tv_ordercomplete_amountpayable) as TextView
            tvOrdercompleteAmountpayable.text = coi!!.amountpayable + "元"
        }
        if (poi != null) {
            val tvOrdercompleteAmountpayable = view!!.findViewById<View>(R.id.tv_ordercomplete_amountpayable) as TextView
            tvOrdercompleteAmountpayable.text = poi!!.amountpayable + "元"
        }
    }

    override fun setPageName(): String? {
        return getString(R.string.order_complete_page)
    }

    override fun layoutId(): Int {
        return R.layout.fragment_order_complete
    }

    /**
     * Both buttons send their clicks to myClick through this. The toolbar's back arrow clears
     * every fragment and opens the order list, passing true.
     */
    override fun setClickLsn() {
        view!!.findViewById<Button>(R.id.btn_critic).setOnClickListener(this)
        view!!.findViewById<Button>(R.id.btn_ordercomplete_gotomain).setOnClickListener(this)
        mActivity.findViewById<Toolbar>(R.id.tb_title).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mActivity.rmAllFrag()
                mActivity.replFrag(FragmentMyOrder.newInstance(true))
            }
        })
    }

    override fun setTitle() {
        mActivity.findViewById<AppBarLayout>(R.id.app_bar).visibility = View.VISIBLE
        val tv = mActivity.findViewById<TextView>(R.id.tv_o_my)
        tv.text = "支付成功"
    }

    override fun myClick(v: View) {
        when (v.id) {
            R.id.btn_ordercomplete_gotomain -> {
                mActivity.rmAllFrag()
                mActivity.removeFrag(true)
            }
            R.id.btn_critic -> {
                // adr and time start empty, and each non-null order type overwrites them in the
                // same order as showdata. If several are set, parking data wins, then charging,
                // then booking. Each branch also rewrites the amount text.
                var adr = ""
                var time = ""
                if (boi != null) {
                    val tvOrdercompleteAmountpayable = view!!.findViewById<View>(R.id.tv_ordercomplete_amountpayable) as TextView
                    tvOrdercompleteAmountpayable.text = boi!!.amountpayable + "元"
                    adr = boi!!.address!!
                    time = boi!!.endtime!!
                }
                if (coi != null) {
                    val tvOrdercompleteAmountpayable = view!!.findViewById<View>(R.id.tv_ordercomplete_amountpayable) as TextView
                    tvOrdercompleteAmountpayable.text = coi!!.amountpayable + "元"
                    adr = coi!!.chargepointname!!
                    time = coi!!.edatadate!!
                }
                if (poi != null) {
                    val tvOrdercompleteAmountpayable = view!!.findViewById<View>(R.id.tv_ordercomplete_amountpayable) as TextView
                    tvOrdercompleteAmountpayable.text = poi!!.amountpayable + "元"
                    adr = poi!!.address!!
                    time = poi!!.endTime!!
                }
                // Opens the evaluation page with the order number, address and end time, added on
                // top of this fragment.
                mActivity.addFrag(FragmentOrderCritic.newInstance(orderno!!, adr, time), this)
            }
        }
    }

    override fun onError(code: Int) {
        // Detail errors retry while checkcount is above zero. Starting from 3, this gives three
        // re-requests; the fourth error closes the dialog, shows a toast and leaves the page.
        if (code == MyConstant.ORDERDETAIL) {
            if (checkcount > 0) {
                checkcount--
                om.getOrderInfo(orderno!!)
            } else {
                dialog.cancel()
                checkcount = 0
                ToastUtils.toast("获取订单信息失败，请稍后再试")
                mActivity.removeFrag()
            }
        } else if (code == MyConstant.GETUSERPROMOTION) {
            // Promotion errors retry the same way, up to three times, then stop without telling
            // the user.
            if (checkPromotionCount > 0) {
                checkPromotionCount--
                om.getPromotionUser(orderno!!)
            } else {
                checkPromotionCount = 0
            }
        } else {
            // Any other request code only closes the progress dialog.
            dialog.cancel()
        }
    }

    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        dialog.cancel()
        if (code == MyConstant.ORDERDETAIL) {
            // Zeroing the counter after a success means a later error for this code will not
            // retry.
            checkcount = 0
            // content, content1 and content2 hold the booking, charging and parking details in
            // that order. Each one is parsed only when CommUtil.isNull reports it non-empty.
            if (!CommUtil.isNull(rslBe?.content)) {
                boi = JSON.parseObject(rslBe!!.content, BespeakOrderInfo::class.java)
            }
            if (!CommUtil.isNull(rslBe?.content1)) {
                coi = JSON.parseObject(rslBe?.content1, ChargingOrderInfo::class.java)
            }
            if (!CommUtil.isNull(rslBe?.content2)) {
                poi = JSON.parseObject(rslBe?.content2, ParkingrateOrderInfo::class.java)
            }
            showdata()
        } else if (code == MyConstant.GETUSERPROMOTION) {
            checkPromotionCount = 0
            LogCatUtil.e("rslBe", rslBe.toString());
            try {
                // content is parsed as a JSON array of UserPromotion. A parse error is caught and
                // printed, so a bad payload just skips the dialog. The dialog opens only for a
                // non-empty list.
                val list = JSON.parseArray(rslBe?.content, UserPromotion::class.java)
                if (list != null && list.size > 0) {
                    showPromotionDialog(list)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * onFail ends retries for order details by setting checkcount to 0, closes the dialog and
     * shows the message s. Unlike the final onError branch, it keeps the page open.
     */
    override fun onFail(s: String?, code: Int) {
        checkcount = 0
        dialog.cancel()
        ToastUtils.toast(s)
    }

    companion object {
        /**
         * 通过订单号来获取订单详情
         * @param orderno 订单号
         */
        fun newInstance(orderno: String, isAll: String): FragmentOrderComplete {
            // Stores both strings under the keys "FragmentOrderComplete" and "isAll", which
            // onCreate reads back with getSerializable.
            val fragment = FragmentOrderComplete()
            val bundle = Bundle()
            bundle.putSerializable("FragmentOrderComplete", orderno)
            bundle.putSerializable("isAll", isAll)
            fragment.arguments = bundle
            return fragment
        }
    }

}
