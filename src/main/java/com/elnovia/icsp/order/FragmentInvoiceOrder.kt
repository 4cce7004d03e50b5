/*
 * Lists the account's monthly orders, grouped by order time, so the user can pick orders to
 * invoice, and then hands the picked order numbers and total to FragmentInvoiceWrite. initV
 * creates empty group and child lists that it shares with the expandable-list adapter, then starts
 * the request through OrderManager. The result comes back through onSuccess, onError or onFail,
 * and onSuccess turns the content into groups via initGroupData. The adapter reports each change
 * in the selection through onItemOnClick, which stores the count, price and order numbers that the
 * next button checks. The times counter is shared by initData, onError and onSuccess, and it
 * limits how often the request is repeated.
 */
package com.elnovia.icsp.order

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.os.Handler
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
import com.elnovia.icsp.utils.LogCatUtil
import com.elnovia.icsp.utils.ToastUtils

import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.HashMap

import kotlinx.android.synthetic.main.fragment_invoice_order.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FragmentInvoiceOrder : MyBaseFragment(), OrderRecordExpandableListViewAdapter_3.OnItemClickInterface {


    companion object {

        /**
         * isAll travels in the arguments and is read back in onCreate. It is later passed to
         * removeFrag when the toolbar's back arrow is pressed.
         */
        fun newInstance(isAll: Boolean = false) :FragmentInvoiceOrder{
            val fragment = FragmentInvoiceOrder()
            val args = Bundle()
            args.putSerializable("isAll", isAll)
            fragment.arguments = args
            return fragment
        }
    }


    /**
     * @param orderPrice 订单的总金额
     * @param orderSize  订单的数量
     * @param orderno    订单编号
     */
    override fun onItemOnClick(orderno: String?, orderSize: Int, orderPrice: Float) {
        // The adapter calls this after each selection change with a summary of what is selected.
        // The stored values replace the previous selection rather than adding to it.
        if (orderno == null) {
            throw NullPointerException()
        }
        this.orderno = orderno
        this.OrderSize = orderSize
        this.OrderPrice = orderPrice
        if (orderno.length > 0) {
            // the first character is dropped
            this.orderno = orderno.substring(1)
        }
        // The labels show the count followed by "个订单" and the price followed by "元", using
        // Float.toString, so a price of 12.5 appears as "12.5元".
        tv_order_size.setText(orderSize.toString() + "个订单")
        tv_order_price.setText(orderPrice.toString() + "元")
    }

    /**
     * Nothing in this class assigns this, so it stays 0 and every group's "location" entry is 0.
     */
    private var GROUP_HEIGHT: Int = 0
    var isAll: Boolean = false
    /**
     * Counts MONTHORDER replies. Both onSuccess and onError increment it, and the delayed repeat
     * in initData fires only while it is still 0.
     */
    private var times = 0
    private var orderno = ""
    private var OrderSize: Int = 0
    /**
     * tv_next reads this only after onItemOnClick has set OrderSize above 0, so the starting value
     * of 1.0 is never forwarded.
     */
    private var OrderPrice = 1.0f
    private var adapter: OrderRecordExpandableListViewAdapter_3? = null
    /**
     * These lists are the same instances handed to the adapter in initV. initGroupData clears and
     * refills them in place and then calls updateGroupData.
     */
    private var groupData: ArrayList<HashMap<String, Any>>? = null
    private var childData: ArrayList<ArrayList<HashMap<String, Any>>>? = null
    private var om: OrderManager? = null
    private var groupIndicator = intArrayOf(R.drawable.icon_arrow_down, R.drawable.icon_arrow_up)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            isAll = arguments!!.getSerializable("isAll") as Boolean
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!isHidden) {
            mActivity.findViewById<TextView>(R.id.tv_o_my).text = "开具发票"
        }
    }

    override fun initV() {
        groupData = ArrayList()
        childData = ArrayList()
        // groupData and childData were just assigned, so the non-null assertions cannot fail here.
        adapter = OrderRecordExpandableListViewAdapter_3(mActivity, groupData!!, childData!!, this)
        elv_order_list.setAdapter(adapter)
        // The default indicator is removed, and each group map carries groupIndicator under
        // "groupimg" instead.
        elv_order_list.setGroupIndicator(null)
        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
        }
        om = OrderManager(this)
        initData()
        dialog.setMessage(getString(R.string.dialog_order_msg))
    }

    private fun initData() {
        // The dialog stays up until onSuccess, onFail or the third onError cancels it.
        dialog.show()
        LogCatUtil.e("==response=", "13213232")
        if (om == null) {
            throw NullPointerException()
        }
        om!!.getMonthOrderList(CommUtil.getAccount())
        // A second request is posted 2500 ms later in case no reply has arrived yet. It is skipped
        // once any success or error has incremented times.
        Handler().postDelayed( {
            if (times == 0) {
                if (om == null) {
                    throw NullPointerException()
                }
                om!!.getMonthOrderList(CommUtil.getAccount())
            }
        }, 2500)
    }

    override fun layoutId(): Int {
        return R.layout.fragment_invoice_order
    }

    override fun setClickLsn() {
        mActivity.findViewById<Toolbar>(R.id.tb_title).setNavigationOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                CommUtil.hideKeyboard(mActivity)
                // removeFrag receives the isAll value read from the arguments in onCreate.
                mActivity.removeFrag(isAll)
            }
        })

        tv_all_select.setOnClickListener(this)
        tv_next.setOnClickListener(this)
    }

    override fun setPageName(): String? {
        return "开具发票"
    }

    override fun setTitle() {
        mActivity.findViewById<AppBarLayout>(R.id.app_bar).setVisibility(View.VISIBLE)
        mActivity.findViewById<TextView>(R.id.tv_o_my).setVisibility(View.VISIBLE)
        mActivity.findViewById<TextView>(R.id.tv_o_my).text = "开具发票"
    }

    private var isAllSelect = false

    override fun myClick(v: View) {
        when (v.id) {

            R.id.tv_next -> {
                // OrderSize is 0 until the adapter reports a selection, so pressing next first
                // only shows the "please choose an order" toast.
                if (OrderSize > 0) {

                    // Forwards orderno without its first character, as stored by onItemOnClick,
                    // and the price as its Float string form.
                    mActivity.replFrag(FragmentInvoiceWrite.newInstance(orderno, OrderPrice.toString()), false)

                } else {
                    ToastUtils.toast("请选择您要开发票的订单")
                }
            }

            // Toggles isAllSelect and has the adapter apply the new state to every child. The
            // button's background switches between the selected and unselected radio drawables to
            // match.
            R.id.tv_all_select -> {
                if (isAllSelect) {
                    isAllSelect = false
                    if (adapter == null) {
                        throw NullPointerException()
                    }
                    adapter!!.updateAllSelectChildData(isAllSelect)
                    tv_all_select.setBackgroundResource(R.drawable.radio_unselect)
                } else {
                    isAllSelect = true
                    if (adapter == null) {
                        throw NullPointerException()
                    }
                    adapter!!.updateAllSelectChildData(isAllSelect)
                    tv_all_select.setBackgroundResource(R.drawable.radio_select)
                }
            }
        }
    }

    /**
     * 初始化一级列表
     * @param orderlist
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private fun initGroupData(orderlist: JSONArray) {
        try {
            if (orderlist.length() > 0) {
                val len = orderlist.length()
                if (groupData == null) {
                    throw NullPointerException()
                }
                groupData!!.clear()
                if (childData == null) {
                    throw NullPointerException()
                }
                childData!!.clear()
                if (elv_order_list != null) {
                    elv_order_list.visibility = View.VISIBLE
                }
                if (llayout_no_data != null) {
                    llayout_no_data.visibility = View.GONE
                }
                try {
                    // The loop walks the array from its last entry to its first. Entries with a
                    // missing or empty "ordertime" add no group.
                    for (i in len - 1 downTo 0) {
                        if (orderlist.get(i) != null) {
                            var jo = orderlist.get(i) as JSONObject
                            if (jo.has("ordertime") && "" != jo.getString("ordertime")) {
                                var groupmap = HashMap<String, Any>()
                                // Each group starts with a total and childcount of 0 and gets an
                                // empty child list at the same index in childData.
                                groupmap.put("groupimg", groupIndicator)
                                groupmap.put("groupname", jo.getString("ordertime"))
                                groupmap.put("total", 0.0f)
                                groupmap.put("groupid", 0)
                                groupmap.put("childcount", 0)
                                groupmap.put("location", GROUP_HEIGHT * i)
                                if (groupData == null) {
                                    throw NullPointerException()
                                }
                                groupData!!.add(groupmap)
                                var list = ArrayList<HashMap<String, Any>>()
                                if (childData == null) {
                                    throw NullPointerException()
                                }
                                childData!!.add(list)
                            }
                        }
                    }
                } catch (e: Exception) {
                }

                if (groupData == null) {
                    throw NullPointerException()
                }
                // The comparator passes date2 before date1, so groups come out in the reverse of
                // compare_date's order. Only groupData is sorted, but every child list is still
                // empty at this point, so no group ends up paired with another group's children.
                Collections.sort(groupData, object :Comparator<HashMap<String, Any>>{
                    override fun compare(paramT1: HashMap<String, Any>?, paramT2: HashMap<String, Any>?): Int {
                        var date1 = paramT1!!.get("groupname") as String
                        var date2 = paramT2!!.get("groupname") as String
                        return CommUtil.compare_date(date2, date1)
                    }
                })
                if (adapter == null) {
                    throw NullPointerException()
                }
                if (groupData == null) {
                    throw NullPointerException()
                }
                adapter!!.updateGroupData(groupData!!)


                if (groupData == null) {
                    throw NullPointerException()
                }
                if (groupData!!.size > 0) {
                    // Group 0 is collapsed first so that the animated expandGroup call runs even
                    // if the group was already open.
                    elv_order_list?.collapseGroup(0)
                    //默认展开第一个Group
                    elv_order_list?.expandGroup(0, true)
                }
            } else {
                // An empty array hides the list and shows the no-data layout. The earlier groups
                // stay in groupData because this branch does not clear it.
                if (elv_order_list != null) {
                    elv_order_list.visibility = View.GONE
                }
                if (llayout_no_data != null) {
                    llayout_no_data.visibility = View.VISIBLE
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    override fun onError(code: Int) {
        // Replies for other codes are ignored. For MONTHORDER, the first error sets times to 1 and
        // the second to 2, and each of these calls initData again. The third error sets times to
        // 3, so the dialog is cancelled and times returns to 0.
        if (code == MyConstant.MONTHORDER) {
            times++
            if (times < 3) {
                initData()
            } else {
                dialog.cancel()
                times = 0
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        // The dialog is cancelled for every code, before the code is checked.
        dialog.cancel()
        if (code == MyConstant.MONTHORDER) {
            // Incrementing times here stops the delayed repeat posted by initData from sending
            // another request.
            times++
            if (rslBe == null) {
                throw NullPointerException()
            }
            if (rslBe.isResult) {
                var orderlist = rslBe.getContent()
                // Content for which CommUtil.isNull returns true leaves the list unchanged.
                // Content that is not a JSON array is caught below, and the list is left unchanged
                // as well.
                if (!CommUtil.isNull(orderlist)) {
                    try {
                        var jsonArray = JSONArray(orderlist)
                        initGroupData(jsonArray)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }

    override fun onFail(s: String?, code: Int) {
        // Unlike onError, a failure does not retry. It shows the server's message as a toast, but
        // only for MONTHORDER.
        dialog.cancel()
        if (code == MyConstant.MONTHORDER) {
            ToastUtils.toast(s)
        }
    }

}
