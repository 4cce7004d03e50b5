/*
 * Shows order records as an expandable list with one group per month and one row per order. The
 * caller supplies the groups. Each group's rows are filled in only when it is expanded:
 * onGroupExpanded calls initOrderChildData, which sends the request through queryOrderlist, and
 * the response handler parses the JSON into maps stored in childData at that group's index. The
 * adapter keeps a running pixel height (CHILD_HEIGHT per row) and a "location" value for each
 * group, adjusts both on expand and collapse, and passes the height to the Context when it
 * implements onGroupClickInterface. The row buttons pass the order number to OnItemClickInterface.
 */
package com.elnovia.icsp.order

import android.annotation.SuppressLint
import android.content.Context
import android.os.CountDownTimer
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.elnovia.icsp.R
import com.elnovia.icsp.base.BaseActivity
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.manager.OrderManager
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.NewUtils
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler
import com.squareup.picasso.Picasso
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import org.json.JSONArray

/**
 * groupdata and childdata are parallel by index: childdata[i] holds the rows of groupdata[i], so
 * both lists must keep the same length and order.
 */
class OrderRecordExpandableListViewAdapter_2(
    context: Context,
    groupdata: ArrayList<HashMap<String, Any>>,
    childdata: ArrayList<ArrayList<HashMap<String, Any>>>,
    onItemClickInterface: OnItemClickInterface
) : BaseExpandableListAdapter() {
    private var context: Context? = context
    private var groupData: ArrayList<HashMap<String, Any>>? = groupdata
    private var childData: ArrayList<ArrayList<HashMap<String, Any>>>? = childdata
    internal var onItemClickInterface: OnItemClickInterface? = onItemClickInterface
    /**
     * Counts retries after onError; it is reset on each new expansion, on success and on onFail.
     */
    internal var count = 0
    /**
     * Estimated pixel height of one row, used for the height and "location" values passed on
     * through callback.
     */
    private val CHILD_HEIGHT = 180
    /**
     * Running total of the estimated list height; setHeight seeds it, each expansion adds rows ×
     * CHILD_HEIGHT and each collapse removes it.
     */
    private var height = 0
    /**
     * Replaced by a new instance on every expansion, so queryOrderlist may only run after
     * initOrderChildData has set it.
     */
    internal lateinit var om: OrderManager
    /**
     * Re-sends the request if no reply arrives within one second; null until the first expansion.
     */
    var orderTimer: CountDownTimer? = null
    /**
     * Parses the full order timestamp; h2s and d2s then format the same Date as the row's time and
     * date.
     */
    internal var sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    private val h2s = SimpleDateFormat("HH:mm")
    private val d2s = SimpleDateFormat("yyyy-MM-dd")

    /**
     * Replaces the list reference rather than copying it, so later changes the caller makes to
     * that list show on the next redraw.
     */
    fun updateGroupData(groupdata: ArrayList<HashMap<String, Any>>) {
        groupData = groupdata
        this.notifyDataSetChanged()
    }

    /**
     * Must stay aligned with the current group list, because getChildView and getChildrenCount
     * index it by group position.
     */
    fun updateChildData(childdata: ArrayList<ArrayList<HashMap<String, Any>>>) {
        childData = childdata
        this.notifyDataSetChanged()
    }


    /**
     * Sets the starting value that later expand and collapse adjustments build on.
     */
    fun setHeight(height: Int) {

        this.height = height
    }


    override fun getChild(groupPosition: Int, childPosition: Int): Any? {


        return null
    }

    /**
     * Numbers rows across all groups by adding the sizes of the earlier groups, e.g. group sizes 3
     * and 2 give the second row of group 1 the id 3 + 1 = 4.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {

        var id: Long = 0
        for (i in 0..groupPosition - 1) {
            id = id + childData!![i].size
        }
        return id + childPosition
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertViews: View?,

        parent: ViewGroup
    ): View {


        // Each row is a map built in initOrderChildData; a missing key reads as null and prints as
        // "null" through toString.
        val childdata = childData!![groupPosition][childPosition]
        var convertView: View
        val holder: ChildViewHolder
        // Inflating without a parent keeps the layout's own root size out of play; the holder
        // keeps the looked-up views in the view's tag so a recycled row skips findViewById.
        if (convertViews == null) {
            convertView = LayoutInflater.from(context)
                .inflate(R.layout.activity_orderrecord_listitem_2, null)
            holder = ChildViewHolder()
            holder.tv_orderdate = convertView.findViewById<View>(R.id.tv_orderdate) as TextView?
            holder.tv_time = convertView.findViewById<View>(R.id.tv_time) as TextView?
            holder.tv_paymoney = convertView.findViewById<View>(R.id.tv_paymoney) as TextView?
            holder.tv_orderno = convertView.findViewById<View>(R.id.tv_orderno) as TextView?
            holder.tv_sitename = convertView.findViewById<View>(R.id.tv_sitename) as TextView?
            holder.tv_status = convertView.findViewById<View>(R.id.tv_status) as TextView?
            holder.tv_tdreason = convertView.findViewById<View>(R.id.tv_tdreason) as TextView?
            holder.iv_couponPrice = convertView.findViewById<View>(R.id.iv_couponPrice) as TextView?
            holder.btn_comment = convertView.findViewById<View>(R.id.btn_comment) as Button?
            holder.btn_view_order = convertView.findViewById<View>(R.id.btn_view_order) as Button?
            holder.tv_chargepoint_name =
                convertView.findViewById<View>(R.id.tv_chargepoint_name) as TextView?

            holder.tv_gname = convertView.findViewById<View>(R.id.tv_gname) as TextView?

            holder.tv_elePrice = convertView.findViewById<View>(R.id.tv_elePrice) as TextView?
            holder.tv_quantity = convertView.findViewById<View>(R.id.tv_quantity) as TextView?
            holder.iv_orderrecord_pic =
                convertView.findViewById<View>(R.id.iv_orderrecord_pic) as ImageView?
            convertView.tag = holder
        } else {
            // A recycled view always carries a ChildViewHolder, because only this method creates
            // the child views.
            convertView = convertViews
            holder = convertView.tag as ChildViewHolder

        }

        // Only the "today" and "yesterday" results of getWeek change what is shown; any other
        // result falls back to the formatted date below.
        var week = getWeek(childdata["week"].toString())
        var time = ""
        try {

            // The substring "ntt" is replaced by a space before parsing; if parsing fails the time
            // stays empty and tv_orderdate keeps whatever the view already showed.
            val date1 = sdf.parse(
                childdata["appointment_time"]
                    .toString().replace("ntt", " ")
            )
            time = h2s.format(date1)
            try {
                if ("昨天" == week || "今天" == week) {
                    holder.tv_orderdate!!.text = week
                } else {
                    holder.tv_orderdate!!.text = d2s.format(date1)
                }
            } catch (ps: ParseException) {
                ps.printStackTrace()
            }

        } catch (e: ParseException) {

            e.printStackTrace()
        }

        //设置时间
        holder.tv_time!!.text = time

        holder.tv_gname!!.text = childdata["gname"].toString()

        //支付方式
        val paytype = childdata["paytype"].toString()

        // The status is compared as a string, so "2" and "02" are different cases; any value not
        // listed, including null, goes to the final else branch.
        val ordertatus = childdata["status"].toString()
        // a recycled row starts again from the layout's state
        holder.btn_view_order!!.text = "查看订单"; holder.btn_view_order!!.isEnabled = true
        holder.tv_quantity!!.visibility = View.VISIBLE; holder.tv_paymoney!!.visibility = View.VISIBLE
        //订单状态
        if ("2" == ordertatus) {
            // Statuses "2", "6" and "7" hide the amount, the quantity and the comment button, and
            // disable the view-order button.
            holder.tv_status!!.setTextColor(0xff0675F9.toInt())
            holder.tv_status!!.text = "充电中"
            holder.btn_comment!!.visibility = View.GONE
            holder.tv_quantity!!.visibility = View.GONE
            holder.tv_paymoney!!.visibility=View.GONE
            holder.btn_view_order!!.isEnabled = false
        } else if ("3" == ordertatus) {
            holder.tv_status!!.visibility=View.VISIBLE
            holder.tv_status!!.text = "未付款"
            holder.tv_status!!.setTextColor(0xffEC1A1D.toInt())
            holder.btn_comment!!.visibility = View.GONE
            holder.btn_view_order!!.text = "立即支付"
        } else if ("6" == ordertatus) {
            holder.tv_status!!.setTextColor(0xff0675F9.toInt())
            holder.tv_status!!.text = "充电结束"
            holder.btn_comment!!.visibility = View.GONE
            holder.tv_quantity!!.visibility = View.GONE
            holder.tv_paymoney!!.visibility=View.GONE
            holder.btn_view_order!!.isEnabled = false
        } else if ("7" == ordertatus) {
            holder.tv_status!!.visibility=View.VISIBLE
            holder.tv_status!!.setTextColor(0xff0675F9.toInt())
            holder.tv_status!!.text = "挂单"
            holder.btn_comment!!.visibility = View.GONE
            holder.tv_quantity!!.visibility = View.GONE
            holder.tv_paymoney!!.visibility=View.GONE
            holder.btn_view_order!!.isEnabled = false
        } else if ("9" == ordertatus) {
            holder.tv_status!!.visibility=View.VISIBLE
            holder.tv_status!!.setTextColor(0xff0675F9.toInt())
            holder.tv_status!!.text = "退款中"
            holder.btn_comment!!.visibility = View.GONE
        } else if ("10" == ordertatus) {
            holder.tv_status!!.visibility=View.VISIBLE
            holder.tv_status!!.setTextColor(0xff0675F9.toInt())
            holder.tv_status!!.text = "已退款"
            holder.btn_comment!!.visibility = View.GONE
        } else {
            // The comment button shows only when "evaluatecount" was in the response and equals 0,
            // so an order without that key never offers it.
            holder.tv_status!!.text = "已完成"
            holder.tv_status!!.setTextColor(0xff999999.toInt())
            holder.tv_status!!.visibility=View.VISIBLE
            if (childdata["evaluatecount"] != null && childdata["evaluatecount"].toString().toInt() == 0) {
                holder.btn_comment!!.visibility = View.VISIBLE
            } else {
                holder.btn_comment!!.visibility = View.GONE
            }

        }

        //付款金额
        val paymoney = childdata["paymoney"].toString()

        // Status "3" rows show the amount as payable rather than paid, matching the pay-now button
        // set above.
        var payjs = "实付"
        if ("3" == ordertatus) {
            payjs = "应付"
        }
        // Html.fromHtml turns the font tag into a coloured span; the amount is inserted as
        // received, with no formatting.
        val afterPayHtml = Html.fromHtml(
            "$payjs: <font color='#ec1a1d'>$paymoney</font>元"
        )
        holder.tv_paymoney!!.text = afterPayHtml
        //电价+服务费
        val electricityprice = childdata["electricityprice"]
        val servicefee = childdata["servicefee"]
        var eleprice: Spanned? = Html.fromHtml("<font color='#ec1a1d'>未知</font>")
        // If either price does not parse as a number, the exception is caught and the red
        // placeholder set just above is kept.
        try {

            var e1: String? = "0"
            var s1: String? = "0"

            // Missing or empty price fields count as "0", so a single known component still gives
            // a total, e.g. electricity 1.0 with no service fee shows 1.0 formatted.
            if (electricityprice != null && electricityprice != "") {
                e1 = electricityprice.toString()
            }
            if (servicefee != null && servicefee != "") {
                s1 = servicefee.toString()
            }
            // Adds the two components per unit, e.g. 1.0 + 0.5 gives 1.5 before formatting.
            val eleprice1 = java.lang.Double.valueOf(e1) + java.lang.Double.valueOf(s1)
            var priceStr = CommUtil.getDecimalFormat2(eleprice1)
            // A zero total is shown as a plain "0" instead of the formatted value.
            if (eleprice1 == 0.0) {
                priceStr = "0"
            }
            eleprice = Html.fromHtml("<font color='#ec1a1d'>¥${priceStr}元</font>/度")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        holder.tv_elePrice!!.text = eleprice

        //电量
        var quantity: Any? = childdata["quantity"]
        // optString stores an empty string for an absent key, so both null and empty strings show
        // as 0.
        if (quantity == null || quantity == "") {
            quantity = "0"
        }

        val qualityHtml = Html.fromHtml("<font color='#f0b440'>$quantity</font>度")
        holder.tv_quantity!!.text = qualityHtml
        //充电点名
        holder.tv_chargepoint_name!!.text = childdata["chargepointname"].toString()

        //退款原因
        var tdreason = ""
        // Statuses "2", "6" and "7" get fixed text here; every other status shows the server's
        // tdreason after NewUtils.formatTdReason.
        if ("2" == ordertatus) {
            tdreason = "充电中"
        } else if ("6" == ordertatus || "7" == ordertatus) {
            tdreason = "充电结束，等待后台结算"
        } else {
            tdreason = NewUtils.formatTdReason(childdata["tdreason"].toString())
        }
        // Whatever the status branch set, tv_status ends hidden here, so the row's visible state
        // text is the one in tv_tdreason.
        holder.tv_status!!.visibility = View.GONE
        holder.tv_tdreason!!.visibility = View.VISIBLE
        holder.tv_tdreason!!.text = tdreason

        //优惠卷
        val couponPrice = childdata["discountPrice"]
        // Only the exact strings "" and "0" (or a missing key) hide the discount line.
        if (couponPrice == null || couponPrice == "" || couponPrice == "0") {
            holder.iv_couponPrice!!.visibility = View.GONE
        } else {
            val couponHtml = Html.fromHtml(
                "优惠: <font color='#ec1a1d'>$couponPrice</font>元"
            )
            holder.iv_couponPrice!!.visibility = View.VISIBLE
            holder.iv_couponPrice!!.text = couponHtml
        }
        //订单编号
        holder.tv_orderno!!.text = childdata["orderno"].toString()
        //站点名称
        holder.tv_sitename!!.text = childdata["sitename"].toString()
        // Relative picture paths are joined to MyConstant.SERVICE_IP with a slash; fit() makes
        // Picasso wait until the ImageView has been measured.
        val url = childdata["picurl"]
        if (url != null && url != "") {
            val transformation = RoundedCornersTransformation(10, 0)
            Picasso.get().load(MyConstant.SERVICE_IP + "/" + url)
                .fit()
                .centerCrop()
                .transform(transformation)
                .error(R.drawable.orderrecord_pic2)
                .into(holder.iv_orderrecord_pic)
        } else {
            // Cancelling and clearing stops a recycled row from keeping, or later receiving, the
            // picture of the row it showed before.
            Picasso.get().cancelRequest(holder.iv_orderrecord_pic!!)
            holder.iv_orderrecord_pic!!.setImageDrawable(null)
        }
        // The view-order listener passes only the order number; receivers must accept null for
        // site name and time.
        holder.btn_view_order!!.setOnClickListener(
            myItemOnClick(
                childdata["orderno"].toString(),
                null,
                null
            )
        )
        // The comment listener passes the site name as currently shown and the HH:mm time worked
        // out above, which is empty if parsing failed.
        holder.btn_comment!!.setOnClickListener(myItemOnClick(childdata["orderno"].toString(), holder.tv_sitename!!.text.toString(), time))
        return convertView
    }

    /**
     * Returns 0 while childData is empty; otherwise childData must have an entry at every group
     * position.
     */
    override fun getChildrenCount(groupPosition: Int): Int {
        var count = 0
        if (childData!!.size > 0) {
            count = childData!![groupPosition].size
        }
        return count
    }

    override fun getGroup(groupPosition: Int): Any? {

        return null
    }

    override fun getGroupCount(): Int {

        return groupData!!.size
    }

    override fun getGroupId(groupPosition: Int): Long {

        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, converViews: View?, parent: ViewGroup): View? {
        val groupitem = groupData!![groupPosition]
        var converView = converViews
        val holder: GroupViewHolder
        if (converView == null) {
            converView = LayoutInflater.from(context).inflate(R.layout.activity_orderrecord_group, null)
            holder = GroupViewHolder()
            holder.iv_groupimg = converView.findViewById<View>(R.id.iv_groupimg) as ImageView?
            holder.tv_groupname = converView.findViewById<View>(R.id.tv_groupname) as TextView?
            converView.tag = holder
        } else {
            holder = converView.tag as GroupViewHolder

        }
        // "groupimg" must hold an IntArray of two drawable ids: index 0 for a collapsed group,
        // index 1 for an expanded one.
        val groupIndicator = groupitem["groupimg"] as IntArray
        holder.iv_groupimg!!.setBackgroundResource(groupIndicator[if (isExpanded) 1 else 0])
        // Parses the group name as year-month by adding a day and a time, then formats it back,
        // which pads a single-digit month to two digits; if parsing fails the raw name is shown.
        val month = try {
            val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val s = SimpleDateFormat("yyyy-MM")
            val date = f.parse(groupitem["groupname"].toString() + "-01" + " 00:00:00")
            s.format(date)
        } catch (e: Exception) {
            e.printStackTrace()
            groupitem["groupname"].toString()
        }
        holder.tv_groupname!!.text = month
        val total = groupitem["total"].toString()
        if (CommUtil.isFloatNum(total)) {
            CommUtil.getDecimalFormat(java.lang.Float.parseFloat(total))
        }
        return converView
    }

    /**
     * Ids come from positions, so they change whenever data is replaced.
     */
    override fun hasStableIds(): Boolean {

        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {

        return true
    }

    /**
     * Expanding always reloads the month's orders from the server; the group name is sent as the
     * month key.
     */
    override fun onGroupExpanded(groupPosition: Int) {
        super.onGroupExpanded(groupPosition)

        val year_month = groupData!![groupPosition]["groupname"].toString()
        initOrderChildData(groupPosition, year_month)

    }

    /**
     * Replaces any pending timer and the OrderManager, so a reply to an earlier expansion goes to
     * a handler whose own timer is no longer the current one.
     */
    private fun initOrderChildData(position: Int, groupName: String) {
        count = 0
        if (orderTimer != null) {
            orderTimer!!.cancel()
            orderTimer = null
        }
        // A single one-second interval; only onFinish matters, and queryOrderlist restarts it with
        // each request.
        orderTimer = object : CountDownTimer(1000, 1000) {

            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                queryOrderlist(groupName)
            }
        }

        // The handler captures position, so the reply always fills the group that was expanded,
        // even if the user has since expanded another.
        om = OrderManager(object : RslHandler {
            override fun onSuccess(rslbean: RslBean<*>?, requestCode: Int) {
                if (orderTimer != null) {
                    orderTimer!!.cancel()
                }
                // Replies with any other request code are ignored, although the timer has already
                // been cancelled.
                if (requestCode == MyConstant.GETORDERLIST) {
                    try {
                        count = 0
                        val orderlist = rslbean!!.content
                        // The old rows are cleared before parsing, so a parse error part-way
                        // leaves only the rows read so far.
                        childData!![position].clear()
                        val jsonArray = JSONArray(orderlist)
                        var i = 0
                        val len = jsonArray.length()
                        while (i < len) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            val childmap = java.util.HashMap<String, Any>()
                            // "week" and "appointment_time" hold the same order time; getWeek
                            // reads only its date part, and the row parses the full timestamp.
                            childmap["week"] = jsonObject.getString("ordertime")
                            childmap["appointment_time"] = jsonObject.getString("ordertime")
                            childmap["paytype"] = jsonObject.getString("paytype")
                            childmap["paymoney"] = jsonObject.getString("amountpayable")
                            childmap["orderno"] = jsonObject.getString("orderno")
                            childmap["energy"] = jsonObject.getString("totaltamount")
                            childmap["sitename"] = jsonObject.getString("address")

                            childmap["status"] = jsonObject.getString("status")
                            // optString gives an empty string for a missing key, so an absent
                            // optional field is stored as empty and the fields after it are still
                            // read.
                            try {
                                childmap["promotionid"] = jsonObject.optString("promotionid")
                                childmap["picurl"] = jsonObject.optString("picurl")
                                childmap["electricityprice"] = jsonObject.optString("electricityprice")
                                childmap["servicefee"] = jsonObject.optString("servicefee")
                                childmap["quantity"] = jsonObject.optString("quantity")
                                childmap["chargepointname"] = jsonObject.optString("chargepointname")
                                childmap["discountPrice"] = jsonObject.optString("discountPrice")
                                childmap["gname"] = jsonObject.optString("gname")
                            } catch (e: Exception) {
                                e.printStackTrace()

                            }

                            // tdreason is always present in the map, empty when absent, so
                            // formatTdReason always gets a string.
                            var tdreason = ""
                            if (jsonObject.has("tdreason")) {
                                tdreason = jsonObject.getString("tdreason")
                            }
                            childmap["tdreason"] = tdreason
                            // evaluatecount is stored only when present, which getChildView checks
                            // before converting it to an int.
                            if (jsonObject.has("evaluatecount")) {
                                childmap["evaluatecount"] = jsonObject.getString("evaluatecount")
                            }
                            childData!![position].add(childmap)
                            i++
                        }
                        val data = childData!![position]
                        // sortBy sorts by a Boolean where false comes first and keeps order among
                        // equal keys, so rows with status "3" move to the top in their original
                        // order.
                        if (data.size > 1) {
                            // 未付款的订单排在前面
                            data.sortBy {
                                it["status"] != "3"
                            }
                        }
                        // A group already marked expanded only redraws; otherwise GroupExpanded
                        // marks it, shifts the later groups and reports the new height.
                        if (groupData!![position]["expanded"] == true) notifyDataSetChanged() else GroupExpanded(position)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }

            // Shows the server message and resets the retry count, so the next error gets the full
            // three retries again.
            override fun onFail(msg: String?, requestCode: Int) {
                ToastUtils.toast(msg)
                count = 0
            }

            // Re-sends at most three times in a row; count goes 0, 1, 2 before each retry, and a
            // fourth error is dropped.
            override fun onError(requestCode: Int) {

                if (count < 3) {
                    queryOrderlist(groupName)
                    count++
                }
            }

            // Needs the context to be a BaseActivity, otherwise the cast throws.
            override fun logout() {
                val activity = context as BaseActivity
                activity.intent2w(13)
            }
        })
        queryOrderlist(groupName)
    }

    /**
     * The timer starts before the request, so a reply not received within one second triggers
     * another request.
     */
    private fun queryOrderlist(groupName: String) {
        if (orderTimer != null) {
            orderTimer!!.start()
        }
        om.getOrderList(CommUtil.account, groupName)
    }

    /**
     * Undoes the height added on expansion, using the current row count, e.g. 4 rows remove 4 ×
     * 180 = 720.
     */
    override fun onGroupCollapsed(groupPosition: Int) {
        super.onGroupCollapsed(groupPosition)

        // Each later group's "location" must already hold an Int, or the cast in the loop below
        // throws.
        height -= childData!![groupPosition].size * CHILD_HEIGHT
        callback(height)

        groupData!![groupPosition]["expanded"] = false
        var position = 0
        var y = 0

        // Only groups after the collapsed one move up; earlier groups keep their locations.
        var i = groupPosition + 1
        val len = groupData!!.size
        while (i < len) {
            //后面各组的位置都要重新计算
            y = (groupData!![i]["location"] as Int).toInt()
            position = y - childData!![groupPosition].size * CHILD_HEIGHT
            groupData!![i]["location"] = position
            i++
        }

    }

    /**
     * Called from the response handler; it redraws, then marks the group expanded so a later reply
     * for the same group only redraws.
     */
    private fun GroupExpanded(groupPosition: Int) {
        this.notifyDataSetChanged()
        groupData!![groupPosition]["expanded"] = true
        var position = 0
        var y = 0

        // Each later group moves down by the expanded group's height, e.g. 3 rows add 540.
        var i = groupPosition + 1
        val len = groupData!!.size
        while (i < len) {
            //后面各组的位置都要重新计算
            y = (groupData!![i]["location"] as Int).toInt()
            position = y + childData!![groupPosition].size * CHILD_HEIGHT
            groupData!![i]["location"] = position
            i++
        }

        // Sums half of each group's whole-row count, e.g. locations 0, 360 and 900 give 0 + 1 +
        // 2.5 = 3.5, which floatToInt rounds to 4 and subtracts from the reported height.
        val deviationFix = groupData!!.indices.map { j ->
            val location = (groupData!![j]["location"] as Int).toInt()
            val i1 = location / CHILD_HEIGHT
            (i1 * 0.5).toFloat()
        }.sum()
        // The stored height grows by the full row height; only the value passed to callback has
        // the deviation taken off.
        height += childData!![groupPosition].size * CHILD_HEIGHT
        callback(height - floatToInt(deviationFix.toDouble()))
    }

    /**
     * Stored in the group view's tag by getGroupView so that recycled group views skip lookups.
     */
    internal inner class GroupViewHolder {
        var iv_groupimg: ImageView? = null
        var tv_groupname: TextView? = null
    }

    /**
     * Stored in the row view's tag by getChildView; every field is filled on inflation and assumed
     * non-null when binding.
     */
    internal inner class ChildViewHolder {

        var tv_orderdate: TextView? = null
        var tv_paymoney: TextView? = null
        var tv_orderno: TextView? = null
        var tv_sitename: TextView? = null
        var tv_status: TextView? = null
        var tv_tdreason: TextView? = null
        var tv_time: TextView? = null
        var iv_couponPrice: TextView? = null
        var tv_chargepoint_name: TextView? = null
        var iv_orderrecord_pic: ImageView? = null
        var btn_view_order: Button? = null
        var btn_comment: Button? = null

        var tv_elePrice: TextView? = null
        var tv_gname: TextView? = null
        var tv_quantity: TextView? = null
    }

    interface OnItemClickInterface {
        fun onItemOnClick(orderno: String, site_name: String?, time: String?)
    }

    /**
     * A new listener is created on every bind, which replaces the old one, so a recycled button
     * always reports its current row.
     */
    internal inner class myItemOnClick(private var orderno: String, private val site_name: String?, private val time: String?) :
        View.OnClickListener {
        override fun onClick(v: View) {
            if (onItemClickInterface != null) {
                onItemClickInterface!!.onItemOnClick(orderno, site_name, time)
            }
        }

    }

    /**
     * The Context, not a field, is checked for this interface; only onGroupClick is called by this
     * adapter.
     */
    interface onGroupClickInterface {
        fun onGroupClick(height: Int)

        fun onCheckBoxClick(total: Float, orderList: List<String>)
    }

    /**
     * Rounds half away from zero, e.g. 3.5 gives 4, -2.5 gives -3, and 0.0 gives 0.
     */
    private fun floatToInt(f: Double): Int {
        var b = 0
        if (f > 0) {
            b = (f + 0.5).toInt()
        } else {
            b = (f - 0.5).toInt()
        }
        return b
    }


    /**
     * Does nothing when the Context does not implement onGroupClickInterface.
     */
    private fun callback(mheight: Int) {
        if (context is onGroupClickInterface) {
            (context as onGroupClickInterface).onGroupClick(mheight)// 回调给这个Context上 onGroupClick()
        }

    }

    /**
     * Returns the "today" or "yesterday" label, a weekday label, the "unknown" label for null, or
     * an empty string if pTime cannot be parsed.
     */
    @SuppressLint("SimpleDateFormat")
    private fun getWeek(pTime: String?): String {
        var Week = ""
        if (pTime == null) {
            return "未知"
        }
        val format = SimpleDateFormat("yyyy-MM-dd")
        val c = Calendar.getInstance()
        val today = Calendar.getInstance()
        try {
            // Formatting and parsing the current date again drops the time of day, so it can equal
            // the parsed order date at midnight.
            today.time = format.parse(format.format(Date()))
        } catch (e1: ParseException) {
            e1.printStackTrace()
        }

        try {

            c.time = format.parse(pTime)
            // Both Calendars come from getInstance with the same settings, so equality depends
            // only on the time value.
            if (today == c) {
                return "今天"
            }
            // today is moved back by one day, so the second comparison checks for the previous
            // calendar day.
            today.add(Calendar.DATE, -1)
            if (today == c) {
                return "昨天"
            }

            // The weekday labels are reached only for dates that are neither today nor yesterday.
            when (c.get(Calendar.DAY_OF_WEEK)) {
                Calendar.SUNDAY -> Week = "周日"
                Calendar.MONDAY -> Week = "周一"
                Calendar.TUESDAY -> Week = "周二"
                Calendar.WEDNESDAY -> Week = "周三"
                Calendar.THURSDAY -> Week = "周四"
                Calendar.FRIDAY -> Week = "周五"
                Calendar.SATURDAY -> Week = "周六"
                else -> Week = "未知"
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return Week
    }
}
