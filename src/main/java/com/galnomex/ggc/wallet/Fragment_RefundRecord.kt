/*
 * Shows a list of refund records fetched through OrderManager. initV binds an adapter to a
 * LinkedList the fragment owns and starts the query. OrderManager reports back through onSuccess,
 * onError and onFail, tagged with a request code; only QUERYUSERREFUND is acted on. A successful,
 * non-empty result replaces the list contents and refreshes the adapter. Each row's button opens
 * Fragment_RefundInfo for that record.
 */
package com.galnomex.ggc.wallet

import android.annotation.SuppressLint
import android.support.design.widget.AppBarLayout
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.elnovia.icsp.R
import com.elnovia.icsp.base.BaseActivity
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.beans.UserRefund
import com.elnovia.icsp.manager.OrderManager
import com.elnovia.icsp.utils.NewUtils
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.wallet.Fragment_RefundInfo
import java.util.LinkedList

class Fragment_RefundRecord : MyBaseFragment() {

    private lateinit var om: OrderManager
    /**
     * Counts retries made from onError and is never reset. Retries stop once it reaches 3, so at
     * most four queries run: the first one plus three retries.
     */
    private var queryRefundInt = 0
    private lateinit var recordAdapter: RecordAdapter
    /**
     * The adapter keeps this same instance, so onSuccess changes it in place. Assigning a new list
     * here would leave the adapter showing stale rows.
     */
    private val records = LinkedList<UserRefund>()

    override fun initV() {
        recordAdapter = RecordAdapter(mActivity, records)
        view.findViewById<ListView>(R.id.lv_refund_record).adapter = recordAdapter
        // This runs after recordAdapter is assigned, so the lateinit adapter is ready when
        // onSuccess calls notifyDataSetChanged.
        om = OrderManager(this)
        om.queryUserRefund()
    }

    override fun setPageName(): String? {
        return getString(R.string.refund_record_page)
    }

    companion object {

        fun newInstance(): Fragment_RefundRecord {
            return Fragment_RefundRecord()
        }

    }

    override fun layoutId(): Int {
        return R.layout.fragment_refund_record
    }

    override fun setClickLsn() {

    }

    override fun setTitle() {
        mActivity.findViewById<AppBarLayout>(R.id.app_bar).visibility = View.VISIBLE
        mActivity.findViewById<TextView>(R.id.tv_o_my).visibility = View.VISIBLE
        mActivity.findViewById<TextView>(R.id.tv_o_my).text = getString(R.string.refund_record_page)
    }

    override fun myClick(v: View) {
        when (v.id) {
        }
    }

    internal var count = 0
    override fun onError(code: Int) {
        // Retry the refund query at most three times
        if (code == MyConstant.QUERYUSERREFUND && queryRefundInt < 3) {
            queryRefundInt++
            om.queryUserRefund()
        }
    }

    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        if (code == MyConstant.QUERYUSERREFUND) {
            if (rslBe!!.t != null) {
                // A null or empty result changes nothing: the no-data layout keeps its state and
                // any earlier rows stay.
                if (rslBe.t!!.size > 0) {
                    view.findViewById<LinearLayout>(R.id.llayout_no_data).visibility = View.GONE
                    view.findViewById<ListView>(R.id.lv_refund_record).visibility = View.VISIBLE
                    // Passing the list to its own removeAll clears it while keeping the shared
                    // instance.
                    this.records.removeAll(this.records)
                    // Each element is cast to UserRefund; an element of another type throws
                    // ClassCastException.
                    rslBe.t!!.forEach { u ->
                        this.records.add(u as UserRefund)
                    }
                    recordAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onFail(s: String?, code: Int) {
        if (code == MyConstant.QUERYUSERREFUND) {
            ToastUtils.toast("$s")
        }
    }

    private class RecordAdapter(private val mActivity: BaseActivity, private val records: List<UserRefund>) : BaseAdapter() {


        @SuppressLint("ViewHolder")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // A new row is inflated on every call and convertView is ignored, which is why the
            // ViewHolder lint check is suppressed.
            val view = LayoutInflater.from(mActivity).inflate(R.layout.listitem_refund_record, null)
            val holder = ViewHolder(view)
            val item = records[position]
            holder.tv_refund_money.text = item.applyamount
            // Hides the actual-refund amount when it is empty or parses to zero. For example,
            // "0.00" becomes 0f and the amount is hidden. A non-numeric value throws
            // NumberFormatException.
            if (TextUtils.isEmpty(item.refundamount) || item.refundamount.toFloat() == 0f) {
                holder.tv_act_refund_money.visibility = View.GONE
            }
            holder.tv_act_refund_money.text = item.refundamount
            // A null apply date is shown as a fixed placeholder label.
            holder.tv_refund_date.text = item.applydate ?: "未知"
            holder.tv_refund_status.text = NewUtils.formatRefundStatus(item.refundstatus)
            holder.btn_view_refund.setOnClickListener {
                // The click does nothing unless the record has a non-empty idf.
                if (!TextUtils.isEmpty(item.idf)) {
                    mActivity.replFrag(Fragment_RefundInfo.newInstance(item.idf!!, item))
                }
            }
            return view
        }

        override fun getItem(position: Int): Any {
            return records[position]
        }

        override fun getItemId(position: Int): Long {
            // The row id is just the position, so it does not stay with a record when the list is
            // refilled.
            return position.toLong()
        }

        override fun getCount(): Int {
            return records.size
        }

    }

    /**
     * Looks up the five row views once per inflated row. The holder is not stored as the view's
     * tag, so it is never reused.
     */
    class ViewHolder(view: View) {
        val tv_refund_money: TextView = view.findViewById(R.id.tv_refund_money)
        val tv_act_refund_money: TextView = view.findViewById(R.id.tv_act_refund_money)
        val tv_refund_status: TextView = view.findViewById(R.id.tv_refund_status)
        val tv_refund_date: TextView = view.findViewById(R.id.tv_refund_date)
        val btn_view_refund: Button = view.findViewById(R.id.btn_view_refund)
    }

}
