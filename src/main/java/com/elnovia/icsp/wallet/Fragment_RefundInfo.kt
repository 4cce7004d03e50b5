/*
 * Shows one user refund's status page and, when its refundstatus is 1 or 2, a list of its refund
 * detail records. initV reads the refund number and an optional refund from the arguments. With no
 * refund, it asks OrderManager for one, and onSuccess fills the status view and then requests the
 * details. With a refund passed in, it fills the view at once and may request the details straight
 * away. Results come back through onSuccess, onError and onFail, matched by MyConstant request
 * code, while the shared dialog shows progress. Detail rows sit in one LinkedList that
 * RefundDetailAdapter shares and renders into the list view.
 */
package com.elnovia.icsp.wallet

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.beans.UserRefund
import com.elnovia.icsp.beans.UserRefundDetail
import com.elnovia.icsp.manager.OrderManager
import com.elnovia.icsp.utils.NewUtils
import com.elnovia.icsp.utils.ToastUtils
import java.text.SimpleDateFormat
import java.util.LinkedList

class Fragment_RefundInfo : MyBaseFragment() {
    private lateinit var om: OrderManager
    /**
     * The adapter holds this same list by reference, so it is changed only in place; assigning a
     * new list would leave the adapter on the old one.
     */
    private val refundDetails = LinkedList<UserRefundDetail>()
    private lateinit var refundDetailAdapter: RefundDetailAdapter
    @SuppressLint("SimpleDateFormat")
    private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    companion object {
        // The arguments go into the fragment's own bundle, so each instance shows its own refund
        // and a fragment the system recreates gets them back.
        fun newInstance(idf: String, userRefund: UserRefund? = null) = Fragment_RefundInfo().apply {
            arguments = Bundle().apply { putString("idf", idf); putSerializable("userRefund", userRefund) }
        }
    }

    /**
     * Both the arguments and the "idf" entry are asserted non-null, so either missing throws here;
     * an empty string passes and is caught in initV.
     */
    private val idf get() = arguments!!.getString("idf")!!
    // A refund loaded by its number takes the place of the one passed in.
    private var userRefund: UserRefund? = null
        get() = field ?: arguments!!.getSerializable("userRefund") as UserRefund?

    override fun layoutId(): Int {
        return R.layout.fragment_refund_info
    }

    override fun setTitle() {
        // These views belong to the host activity: the app bar and title are shown and its
        // progress bar hidden while this page is on top.
        mActivity.findViewById<AppBarLayout>(R.id.app_bar).visibility = View.VISIBLE
        mActivity.findViewById<TextView>(R.id.tv_o_my).visibility = View.VISIBLE
        mActivity.findViewById<ProgressBar>(R.id.progressbars).visibility = View.GONE
    }

    override fun setClickLsn() {
        // This runs only once the fragment's view exists, since view!! throws before that.
        view!!.findViewById<Button>(R.id.btn_back_to_home).setOnClickListener(this)
        view!!.findViewById<Button>(R.id.btn_const_service).setOnClickListener(this)
    }

    override fun initV() {
        // The title is set only if the activity has that view, so hosts without it do not crash
        // here.
        if (mActivity.findViewById<TextView>(R.id.tv_o_my) != null)
            mActivity.findViewById<TextView>(R.id.tv_o_my).text = getString(R.string.refund_info_page)
        // With an empty refund number nothing can be queried, so the fragment removes itself
        // before om or the adapter is created.
        if (TextUtils.isEmpty(idf)) {
            ToastUtils.toast("\u9000\u6b3e\u8ba2\u5355\u7f16\u53f7\u4e3a\u7a7a\uff0c\u67e5\u8be2\u6570\u636e\u5931\u8d25!\u8bf7\u8054\u7cfb\u5ba2\u670d\u4eba\u5458\u5904\u7406!")
            mActivity.removeFrag(true)
        } else {
            om = OrderManager(this)
            // A refund passed in skips the first query; otherwise the refund is fetched and
            // onSuccess continues the chain.
            if (userRefund == null) {
                om.queryUserRefund(idf)
                dialog.setMessage("\u6b63\u5728\u83b7\u53d6\u9000\u6b3e\u660e\u7ec6")
                dialog.show()
            } else {
                // Only statuses 1 and 2 have detail records to fetch, but the status view is
                // filled for every status.
                if (userRefund!!.refundstatus == 1 || userRefund!!.refundstatus == 2) {
                    om.queryUserRefundDetail(idf)
                    dialog.setMessage("\u6b63\u5728\u83b7\u53d6\u9000\u6b3e\u660e\u7ec6")
                    dialog.show()
                }
                setRefundStatus(userRefund!!)
            }

            // The adapter is bound to refundDetails, which stays empty until a detail query
            // succeeds.
            refundDetailAdapter = RefundDetailAdapter(this, mActivity, refundDetails)
            val view = requireView().findViewById<ListView>(R.id.lv_refund_detail)
            view.adapter = refundDetailAdapter
        }
    }

    override fun myClick(v: View) {
        when (v.id) {
            R.id.btn_back_to_home -> {
                // All fragments are cleared first, then this one is removed, returning the user to
                // the home page.
                mActivity.rmAllFrag()
                mActivity.removeFrag(true)
            }
            R.id.btn_const_service -> {
                val tel = resources.getString(R.string.phone_service)
                NewUtils.callPhone(tel, mActivity)
            }
        }
    }

    override fun setPageName(): String? {
        return getString(R.string.refund_info_page)
    }

    /**
     * Retry counters, one per request code; neither is reset, so each query gets at most three
     * retries over the fragment's life.
     */
    internal var count1 = 0
    internal var count2 = 0
    override fun onError(code: Int) {
        if (code == MyConstant.QUERYUSERREFUND) {
            // Trace: the first error sees count1 0 and retries, and the same happens for 1 and 2;
            // the fourth error sees 3 and only dismisses the dialog.
            if (count1 < 3)
                om.queryUserRefund(idf)
            else
                dialog.dismiss()
            count1++
        } else if (code == MyConstant.QUERYUSERREFUNDDETAIL) {
            if (count2 < 3)
                om.queryUserRefundDetail(idf)
            else
                dialog.dismiss()
            count2++
        }
    }

    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        // The dialog is closed for every result and reopened at the detail query below when one
        // follows.
        dialog.dismiss()
        if (code == MyConstant.QUERYUSERREFUND) {
            // An empty result means no refund matched the number, so the page closes; a null rslBe
            // or t throws instead.
            if (rslBe!!.t!!.size == 0) {
                ToastUtils.toast("\u67e5\u8be2\u7ed3\u679c\u51fa\u9519\uff0c\u9000\u6b3e\u8bb0\u5f55\u4e0d\u5b58\u5728\uff01\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002")
                mActivity.removeFrag(true)
            } else {
                // Only the first record is used, and assigning it overrides the refund from the
                // arguments via the getter.
                userRefund = rslBe.t!![0] as UserRefund
                setRefundStatus(userRefund!!)
                if (userRefund!!.refundstatus == 1 || userRefund!!.refundstatus == 2) {
                    om.queryUserRefundDetail(idf)
                    dialog.show()
                }
            }
        } else if (code == MyConstant.QUERYUSERREFUNDDETAIL) {
            // Each element is cast, so a record of another type throws ClassCastException.
            val list = LinkedList<UserRefundDetail>()
            rslBe!!.t!!.forEach { it ->
                list.add(it as UserRefundDetail)
            }
            setRefundDetailStatus(list)
        }
    }

    override fun onFail(s: String?, code: Int) {
        // Failures are only reported, with no retry, unlike onError.
        dialog.dismiss()
        ToastUtils.toast(s)
    }

    /**
     * 退款是否成功的处理
     */
    private fun setRefundDetailStatus(list: LinkedList<UserRefundDetail>) {
        // Once details arrive, the summary block is hidden and the detail block shown in its
        // place.
        requireView().findViewById<LinearLayout>(R.id.llayout_refund_info).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llayout_refund_detail_info).visibility = View.VISIBLE
        // Removing the list's own elements from itself empties it, so a second result replaces
        // rows rather than appending.
        refundDetails.removeAll(refundDetails)
        refundDetails.addAll(list)
        refundDetailAdapter.notifyDataSetChanged()
    }

    /**
     * 设置退款页面类容
     */
    private fun setRefundStatus(userRefund: UserRefund) {
        // The apply date is also written to the countdown field, so that field shows a date, not a
        // remaining time.
        requireView().findViewById<TextView>(R.id.tv_refund_date_residue).text = userRefund.applydate
        // This default text stays only for statuses other than 1 and 2.
        var content: String = "\u60a8\u5df2\u7ecf\u6210\u529f\u53d1\u8d77\u4e86\u4f59\u989d\u9000\u6b3e\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u5e73\u53f0\u5904\u7406\uff0c\u60a8\u53ef\u4ee5\u5728\u9000\u6b3e\u8bb0\u5f55\u4e2d\u67e5\u770b\u7533\u8bf7\u8fdb\u5ea6\u3002";
        when (userRefund.refundstatus) {
            // Status 1 clears the body text, sets both page and activity titles, and hides the
            // detail content block.
            1 -> {
                content = ""
                requireView().findViewById<TextView>(R.id.tv_refund_info_title).text = "\u9000\u6b3e\u6210\u529f"
                mActivity.findViewById<TextView>(R.id.tv_o_my).text = "\u9000\u6b3e\u6210\u529f"
                requireView().findViewById<LinearLayout>(R.id.llayout_refund_detail_content).visibility = View.GONE
            }
            // Status 2 hides the home button and restyles the service button as the main action.
            2 -> {
                requireView().findViewById<TextView>(R.id.tv_refund_info_title).text = "\u9000\u6b3e\u5931\u8d25"
                mActivity.findViewById<TextView>(R.id.tv_o_my).text = "\u9000\u6b3e\u5931\u8d25"
                content = "\u975e\u5e38\u611f\u8c22\u60a8\u7684\u4f7f\u7528\uff0c\u8bf7\u62e8\u6253\u6211\u4eec\u7684\u5ba2\u670d\u7535\u8bdd\u534f\u52a9\u60a8\u9000\u6b3e\u3002"
                requireView().findViewById<Button>(R.id.btn_back_to_home).visibility = View.GONE
                requireView().findViewById<Button>(R.id.btn_const_service).setTextColor(Color.WHITE)
                requireView().findViewById<Button>(R.id.btn_const_service).setBackgroundResource(R.drawable.btn_select_blue)
            }
            else -> {
                requireView().findViewById<TextView>(R.id.tv_refund_info_title).text = "\u8bf7\u7b49\u5f85\u5e73\u53f0\u5904\u7406"
                // For any other status the service button is hidden and only the default text and
                // title remain.
                requireView().findViewById<Button>(R.id.btn_const_service).visibility = View.GONE
            }
        }
        requireView().findViewById<TextView>(R.id.tv_refund_content).text = content;
        // An empty or null reason is replaced with a fixed placeholder.
        var reason = if (TextUtils.isEmpty(userRefund.applyreason)) "\u65e0" else userRefund.applyreason
        requireView().findViewById<TextView>(R.id.tv_refund_info_reason).text = reason
        // The amount goes into both the summary and detail blocks, so whichever is visible shows
        // it.
        requireView().findViewById<TextView>(R.id.tv_refund_info_money).text = userRefund.applyamount;
        requireView().findViewById<TextView>(R.id.tv_refund_detail_money).text = userRefund.applyamount;
        requireView().findViewById<TextView>(R.id.tv_refund_info_date).text = userRefund.applydate
    }

    /**
     * 计算退款时间
     */
    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    private fun calcCurrentRefundDate(date: String) {
        val applydate = sdf.parse(date).time
        val limitTime = 1000 * 60 * 60 * 24 * 5
        val cur = System.currentTimeMillis()
        val cdTime = (limitTime - (cur - applydate))
        if (view!!.findViewById<TextView>(R.id.tv_refund_date_residue) != null) {
            val dt = cdTime / 1000// 秒
            val ms = dt / 60//分
            val hours = ms / 60// 时
            val day = hours / 24// 日
            view!!.findViewById<TextView>(R.id.tv_refund_date_residue).text = "\u8fd8\u5269" + day + "\u5929" + hours % 24 + "\u5c0f\u65f6" + ms % 60 + "\u5206" + dt % 60 + "\u79d2"
            if (cdTime > 0)
                view!!.findViewById<TextView>(R.id.tv_refund_date_residue)
                        .postDelayed({ calcCurrentRefundDate(date) }, 1000)
        }
    }

    /**
     * Each row reads outer.userRefund when it is drawn, so it reflects the refund currently held
     * by the fragment.
     */
    class RefundDetailAdapter(private val outer: Fragment_RefundInfo, private val context: Context, private var refundDetails: LinkedList<UserRefundDetail>) : BaseAdapter() {

        @SuppressLint("ViewHolder")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // A new row is inflated and a new holder built on every call; convertView is not
            // reused.
            val view = LayoutInflater.from(context).inflate(R.layout.listitem_refund_detail, null)
            val item = refundDetails[position]
            val holder = ViewHolder(view)
            // Concatenating with "" turns refundfee into text whatever its type.
            holder.tv_refund_detail_money.text = "" + item.refundfee
            holder.tv_refund_detail_number.text = item.tkid

            // A row is marked failed if its own oprstatus is 2, or if the page's refund's
            // checkstatus is 2.
            val failed = if (outer.userRefund != null) if (2 == outer.userRefund?.checkstatus) "\u5931\u8d25" else "" else ""
            // Example: oprstatus 2 gives the failure suffix regardless of checkstatus; oprstatus 1
            // with checkstatus 2 also gives it; oprstatus 1 with checkstatus 0 gives none.
            var failedStatus = if (2 == item.oprstatus) "\u5931\u8d25" else failed
            // Types 0, 1 and 2 each get their own label followed by failedStatus; any other value
            // gets a fixed label with no suffix.
            val s = when (item.tkpaytype) {
                0 -> "\u9000\u56de\u652f\u4ed8\u5b9d" + failedStatus
                1 -> "\u9000\u56de\u5fae\u4fe1" + failedStatus
                2 -> "\u8f6c\u8d26\u9000\u6b3e" + failedStatus
                else -> "\u83b7\u53d6\u8f6c\u8d26\u65b9\u5f0f\u51fa\u9519"
            }
            holder.tv_tkpaytype.text = s
            return view
        }

        override fun getItem(position: Int): Any {
            return refundDetails[position]
        }

        override fun getItemId(position: Int): Long {
            // Row ids are just positions, so they change when rows are replaced.
            return position.toLong()
        }

        override fun getCount(): Int {
            return refundDetails.size
        }

        /**
         * Looks up the three row fields once for each inflated row.
         */
        class ViewHolder(view: View) {
            val tv_tkpaytype: TextView = view.findViewById(R.id.tv_tkpaytype)
            val tv_refund_detail_money: TextView = view.findViewById(R.id.tv_refund_detail_money)
            val tv_refund_detail_number: TextView = view.findViewById(R.id.tv_refund_detail_number)
        }
    }
}
