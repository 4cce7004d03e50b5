/*
 * Shows a list of orders that can be invoiced and lets the user toggle a selection flag on each
 * row. initV hides the ListView and attaches an adapter built over the fragment's own `list`. A
 * successful CANINCOICEORDER response refills that list, clears the adapter's selection map and
 * refreshes the view. Per-row flags live in the adapter's WeakHashMap, keyed by position: getCount
 * sets missing ones to false and a row click flips them. Failures are counted, and the count
 * resets on success or onFail.
 */
package com.elnovia.icsp.order

import android.content.Context
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.elnovia.icsp.R
import com.elnovia.icsp.adapter.CommonAdapter
import com.elnovia.icsp.adapter.CommonViewHolder
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.InvoiceInfo
import com.elnovia.icsp.beans.InvoiceOrder
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.ui.MyView
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.ToastUtils
import java.math.BigDecimal
import java.util.WeakHashMap

class FragmentOrderSelect : MyBaseFragment() {

    companion object {
        fun newInstance(): FragmentOrderSelect {
            return FragmentOrderSelect()
        }
    }

    private var invoiceInfo: InvoiceInfo? = null
    private var mlist: MutableList<InvoiceOrder>? = null
    internal lateinit var myView: MyView
    internal lateinit var adapterOrder: AdapterOrder
    internal var list: MutableList<InvoiceOrder> = ArrayList()

    override fun initV() {
        // The list stays hidden until onSuccess receives at least one order.
        getFView<ListView>(R.id.lv_order_sel).visibility = View.GONE
        invoiceInfo = InvoiceInfo()
        // The adapter is given the same list object that onSuccess later clears and refills before
        // calling notifyDataSetChanged.
        adapterOrder = AdapterOrder(mActivity, list, R.layout.lv_item_selcet_order)
        getFView<ListView>(R.id.lv_order_sel).adapter = adapterOrder
    }

    override fun layoutId(): Int = R.layout.fragment_order_select

    override fun setClickLsn() {
        // The toolbar's navigation button and the iv_my_s click both close this fragment through
        // removeFrag.
        getMActivity().findViewById<Toolbar>(R.id.tb_title).setNavigationOnClickListener {
            mActivity.removeFrag()
        }
    }

    override fun setTitle() {
        mActivity.findViewById<TextView>(R.id.tv_o_my).text = getString(R.string.order_selc)
    }

    override fun myClick(v: View) {
        when (v.id) {
            R.id.iv_my_s -> {
                mActivity.removeFrag()
            }
        }
    }

    /**
     * Sums two decimal strings exactly with BigDecimal, so "0.1" and "0.2" give "0.3". Input that
     * is not numeric throws NumberFormatException.
     */
    fun add(v1: String, v2: String): String {
        val b1 = BigDecimal(v1)
        val b2 = BigDecimal(v2)
        return b1.add(b2).toString()
    }

    internal var count = 0
    override fun onError(code: Int) {
        when (code) {
            MyConstant.CANINCOICEORDER -> {
                // Only report the error after several consecutive failures
                if (count < 3) {
                    count++
                } else {
                    count = 0
                    ToastUtils.toast(getString(R.string.error))
                }
            }
        }
    }

    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        when (code) {
            MyConstant.CANINCOICEORDER -> {
                count = 0
                // The response payload is taken to be the list of orders.
                mlist = rslBe!!.t as MutableList<InvoiceOrder>?
                if (null != mlist) {
                    if (mlist!!.size > 0) {
                        list.clear()
                        getFView<LinearLayout>(R.id.llayout_no_data).visibility = View.GONE
                        getFView<ListView>(R.id.lv_order_sel).visibility = View.VISIBLE
                        list.addAll(mlist!!)
                        // Once its rows are copied into `list`, the received list is emptied and
                        // the reference dropped.
                        mlist!!.clear()
                        mlist = null
                        // Positions now refer to new rows, so old flags are discarded. getCount
                        // then refills them with false.
                        adapterOrder.wHm.clear()
                        adapterOrder.notifyDataSetChanged()
                    } else {
                        // An empty result leaves the rows already shown in place and only shows
                        // the server message.
                        ToastUtils.toast(rslBe.rslmsg)
                    }
                }
            }
        }

    }

    override fun onFail(s: String?, code: Int) {
        count = 0
        ToastUtils.toast(s)
    }

    override fun setPageName(): String? = "选择订单"


    inner class AdapterOrder(
            context: Context,
            list: MutableList<InvoiceOrder>,
            layoutId: Int
    ) : CommonAdapter<InvoiceOrder>(context, list, layoutId) {
        /**
         * Maps each row position to whether that row is selected.
         */
        internal var wHm = WeakHashMap<Int, Boolean>()
        // Strong references to the current keys of wHm, so its entries stay in place.
        private val heldKeys = ArrayList<Int>()
        override fun getCount(): Int {
            return if (list.size < 1) {
                0
            } else {
                // Positions without a stored flag start as false; existing selections are kept.
                for (i in 0..list.size - 1) {
                    if (!wHm.containsKey(i)) {
                        wHm.put(i, false)
                    }
                }
                // Rebuilt on every getCount call so that it matches the current key set.
                heldKeys.clear()
                heldKeys.addAll(wHm.keys)
                list.size
            }
        }

        override fun setViewContent(viewHolder: CommonViewHolder, t: InvoiceOrder, pos: Int) {
            val tv_order_head: TextView = viewHolder.getView(R.id.tv_order_head)
            val tv_order_time: TextView = viewHolder.getView(R.id.tv_order_time)
            val rl_lv_o_s: RelativeLayout = viewHolder.getView(R.id.rl_lv_o_s)
            val tv_order_price: MyView = viewHolder.getView(R.id.tv_order_price)

            tv_order_head.text = t.sitename
            // paytime is parsed as a Long timestamp, and only when CommUtil.isNull does not report
            // it.
            if (!CommUtil.isNull(t.paytime)) {
                tv_order_time.text = CommUtil.timeStampToDate(java.lang.Long.valueOf(t.paytime))
            }
            tv_order_price.setExampleString("¥" + t.amountpayable!!)
            // Relies on getCount having stored an entry for every position. For example, three
            // rows give keys 0, 1 and 2, each false.
            val isClicke: Boolean = wHm.get(pos)!!

            tv_order_price.onClick(isClicke)

            // The listener flips the stored flag for this position and passes the new value to
            // onClick.
            rl_lv_o_s.setOnClickListener {
                // A first tap on a row stores true and a second tap stores false.
                val selected = !(wHm.get(pos) ?: false)
                wHm.put(pos, selected)
                tv_order_price.onClick(selected)
            }
        }
    }

}
