/*
 * Shows the user's orders as an expandable list grouped by order time, with a toolbar button that
 * opens the invoice page. initV builds empty group and child lists, binds them to the adapter and
 * calls queryMonthOrderList, which shows the dialog, restarts a one-second timeout timer and asks
 * OrderManager for the list. The reply reaches onSuccess, which parses the content as a JSONArray
 * and hands it to initGroupData to rebuild and sort the groups. onError re-queries until three
 * errors in a row, and the timer re-queries each time it finishes.
 */
package com.elnovia.icsp.order

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.manager.OrderManager
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.ToastUtils
import kotlinx.android.synthetic.main.fragment_my_order.*
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Collections

/**
 * 我的订单
 */
class FragmentMyOrder : MyBaseFragment(), OrderRecordExpandableListViewAdapter_2.OnItemClickInterface {

    /**
     * Holds one child list per group at the same index as groupData; initGroupData only adds empty
     * child lists.
     */
    private var childData: ArrayList<ArrayList<HashMap<String, Any>>>? = null
    private var groupData: ArrayList<HashMap<String, Any>>? = null
    private var om: OrderManager? = null
    /**
     * Counts consecutive MONTHORDER errors; a successful MONTHORDER reply resets it to 0.
     */
    private var times: Int = 0
    private var adapter: OrderRecordExpandableListViewAdapter_2? = null
    // 组展开关闭指示器
    private var groupIndicator = intArrayOf(R.drawable.icon_arrow_down, R.drawable.icon_arrow_up)
    /**
     * Stays 0 in this class, so every group's location value comes out as 0.
     */
    private var GROUP_HEIGHT = 0

    /**
     * Set in onCreate from the arguments and passed to removeFrag when the toolbar navigation icon
     * is tapped.
     */
    var isAll: Boolean = false
    companion object {
         /**
          * Stores the flag in the arguments bundle under "isAll", which onCreate reads back.
          */
         fun newInstance(isAll: Boolean = false): FragmentMyOrder{
            val fragment = FragmentMyOrder()
            val bundle = Bundle()
            bundle.putSerializable("isAll", isAll)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!isHidden) {
            mActivity.findViewById<TextView>(R.id.tv_o_my).text = getString(R.string.my_order)
        } else {
            // The invoice button is shared activity UI, so it is hidden while this fragment is
            // hidden.
            mActivity.findViewById<TextView>(R.id.tv_o_my_right).visibility = View.GONE
        }
    }

    /**
     * 初始化视图
     */
    override fun initV() {
        groupData = ArrayList()
        childData = ArrayList()
        // The adapter gets the same list instances that initGroupData later clears and refills.
        adapter = OrderRecordExpandableListViewAdapter_2(mActivity, groupData!!, childData!!, this)
        elv_order_list.setAdapter(adapter)
        elv_order_list.setGroupIndicator(null)
        adapter?.notifyDataSetChanged()
        om = OrderManager(this)
        queryMonthOrderList()
        dialog.setMessage(getString(R.string.dialog_order_msg))
    }

    private fun queryMonthOrderList() {
        dialog.show()
        // Cancelling before starting restarts the 1000 ms timeout; a re-query from the timer does
        // not add to times.
        countDownTimer.cancel()
        countDownTimer.start()
        om!!.getMonthOrderList(CommUtil.account)
    }

    override fun layoutId(): Int {
        return R.layout.fragment_my_order
    }

    override fun setClickLsn() {
        mActivity.findViewById<Toolbar>(R.id.tb_title).setNavigationOnClickListener {
            CommUtil.hideKeyboard(mActivity)
            //二级页面
            mActivity.removeFrag(isAll)
        }
    }

    override fun setTitle() {
        mActivity.findViewById<AppBarLayout>(R.id.app_bar).visibility = View.VISIBLE
        mActivity.findViewById<TextView>(R.id.tv_o_my).visibility = View.VISIBLE
        mActivity.findViewById<TextView>(R.id.tv_o_my).text = getString(R.string.my_order)
        mActivity.findViewById<TextView>(R.id.tv_o_my_right).visibility = View.VISIBLE
        mActivity.findViewById<TextView>(R.id.tv_o_my_right).text = "开具发票"
        setLsn(mActivity.findViewById<TextView>(R.id.tv_o_my_right))
    }

    override fun myClick(v: View) {
        when (v.id) {
            R.id.tv_o_my_right -> mActivity.replFrag(FragmentInvoice.newInstance())
            else -> {
            }
        }
    }

    /**
     * A non-empty time opens the critic page in place of this one; otherwise the detail page is
     * added over this fragment.
     */
    override fun onItemOnClick(orderno: String, site_name: String?, time: String?) {
        if (!CommUtil.isNull(time)) {
            mActivity.replFrag(FragmentOrderCritic.newInstance(orderno, site_name, time))
        } else
            mActivity.addFrag(FragmentMyOrderDetail.newInstance(orderno, ""), this)
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private fun initGroupData(orderlist: JSONArray) {
        try {
            val l = orderlist.length()
            // An empty array shows the no-data layout instead of the list.
            if (l > 0) {
                groupData!!.clear()
                childData!!.clear()
                elv_order_list?.visibility = View.VISIBLE
                llayout_no_data?.visibility = View.GONE
                // 解析到异常的订单时停止解析后续订单
                try {
                    // Walks from the last entry to the first; the sort below sets the final order
                    // anyway.
                    for (i in l - 1 downTo 0) {
                        val obj = orderlist[i]
                        if (obj != null) {
                            val order = obj as JSONObject
                            // Orders with no ordertime or an empty one get no group.
                            if (order.has("ordertime") && "" != order.getString("ordertime")) {
                                val groupmap = HashMap<String, Any>()
                                groupmap["groupimg"] = groupIndicator
                                groupmap["groupname"] = order.getString("ordertime")
                                groupmap["total"] = 0.0f
                                groupmap["groupid"] = 0
                                groupmap["childcount"] = 0
                                groupmap["location"] = GROUP_HEIGHT * i//groupView到item顶部的距离
                                groupData!!.add(groupmap)
                                val childs = ArrayList<HashMap<String, Any>>()
                                childData!!.add(childs)
                            }
                        }
                    }
                } catch (e: Exception) {
                }
                // Groups added before a parse failure are kept and still sorted and shown. Passing
                // o2 before o1 reverses the order that compare_date gives.
                Collections.sort(groupData!!) { lhs, rhs ->
                    val o1 = lhs["groupname"] as String
                    val o2 = rhs["groupname"] as String
                    CommUtil.compare_date(o2, o1)
                }
                adapter!!.updateGroupData(groupData!!)
                // Collapsing and then expanding with animation leaves the first group open after
                // each reload.
                if (groupData!!.size > 0) {
                    elv_order_list?.collapseGroup(0)
                    elv_order_list?.expandGroup(0, true)
                }
            } else {
                elv_order_list?.visibility = View.GONE
                llayout_no_data?.visibility = View.VISIBLE
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Example: the first and second errors set times to 1 and 2 and re-query; the third makes
     * times 3, so the dialog and timer are stopped.
     */
    override fun onError(code: Int) {
        if (code == MyConstant.MONTHORDER) {
            times++
            if (times < 3) {
                queryMonthOrderList()
            } else {
                dialog.cancel()
                countDownTimer.cancel()
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        dialog.cancel()
        when (code) {
            MyConstant.MONTHORDER -> {
                times = 0
                countDownTimer.cancel()
                // Throws if rslBe is null. A failed result or empty content leaves the current
                // list unchanged.
                if (rslBe!!.isResult) {
                    val cont = rslBe.content
                    if (!CommUtil.isNull(cont)) {
                        val order: JSONArray
                        try {
                            order = JSONArray(cont)
                            initGroupData(order)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }
                }
            }
            else -> {
            }
        }

    }

    /**
     * Shows the message from the order query as a toast; other codes are ignored.
     */
    override fun onFail(s: String?, code: Int) {
        dialog.cancel()
        when (code) {
            MyConstant.MONTHORDER -> ToastUtils.toast(s)
            else -> {
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The cast assumes newInstance stored a Boolean under this key.
            isAll = it.getSerializable("isAll") as Boolean
        }
    }

    override fun setPageName(): String? {
        return getString(R.string.my_order_page)
    }

    /**
     * 超时无响应检测
     */
    private val countDownTimer = object : CountDownTimer(1000, 1000) {
        override fun onTick(millisUntilFinished: Long) {

        }

        // Calls queryMonthOrderList, which starts this timer again, so the query repeats each
        // second until onSuccess or the third error cancels it.
        override fun onFinish() {
            queryMonthOrderList()
        }
    }

    /**
     * Hides the invoice button that setTitle made visible.
     */
    override fun onPause() {
        super.onPause()
        mActivity.findViewById<TextView>(R.id.tv_o_my_right).visibility = View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timer here stops onFinish from starting a query after the fragment is
        // destroyed.
        dialog.cancel()
        countDownTimer.cancel()
    }
}
