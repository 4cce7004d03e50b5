/*
 * Loads the signed-in account's ledger records through OrderManager and shows them in a list, or
 * shows a no-data panel when the list is empty. initV binds an empty adapter to the list, builds
 * the manager with this fragment as its callback target and sends the first request. Results come
 * back through onSuccess, onError or onFail, each checked against the request code. onError
 * resends the same request a limited number of times, with count as the retry counter shared
 * between attempts.
 */
package com.elnovia.icsp.wallet

import android.support.design.widget.AppBarLayout
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import com.elnovia.icsp.R
import com.elnovia.icsp.adapter.LedgerRecordListAdapter
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.manager.OrderManager
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.ToastUtils

class Fragment_CapitalFlow : MyBaseFragment() {

    /**
     * Created with no data in initV; onSuccess fills it through updateListData.
     */
    private var lrListAdapter: LedgerRecordListAdapter? = null

    /**
     * Built with this fragment, so its responses arrive at this class's onSuccess, onError and
     * onFail overrides. It must be assigned before initData runs.
     */
    private lateinit var om: OrderManager
    /**
     * Changed only by onError, which resets it to 0 only once the retry limit is reached.
     */
    internal var count: Int = 0//请求出错次数

    override fun initV() {
        lrListAdapter = LedgerRecordListAdapter(null, mActivity)
        view!!.findViewById<ListView>(R.id.lv_ledgerrecord).adapter = lrListAdapter
        om = OrderManager(this)
        // Called last because it uses om, which is assigned on the line above.
        initData()
    }

    override fun setPageName(): String? {
        return getString(R.string.capitalflow_page)
    }


    private fun initData() {
        mActivity.findViewById<ProgressBar>(R.id.progressbars).visibility = View.VISIBLE
        mActivity.findViewById<ProgressBar>(R.id.progressbars).isIndeterminate = true
        // The retry in onError uses the same arguments, so every retry repeats this exact request.
        om.getUserLedgerRecord(CommUtil.getAccount(), "-1", "1000", "1")
    }


    override fun layoutId(): Int {
        return R.layout.fragment_capital_flow
    }

    override fun setClickLsn() {

    }

    override fun setTitle() {
        mActivity.findViewById<AppBarLayout>(R.id.app_bar).visibility = View.VISIBLE
        mActivity.findViewById<TextView>(R.id.tv_o_my).visibility = View.VISIBLE
        mActivity.findViewById<TextView>(R.id.tv_o_my).text = "资金流水"
    }

    override fun myClick(v: View) {

    }


    override fun onError(code: Int) {
        mActivity.findViewById<ProgressBar>(R.id.progressbars).isIndeterminate = false
        if (code == MyConstant.USRLEDGERRECORD) {
            // With count starting at 0, errors at counts 0, 1 and 2 each trigger a retry, so up to
            // four requests go out in total; the fourth error resets count to 0 and shows the
            // toast.
            if (count < 3) {
                count++
                om.getUserLedgerRecord(CommUtil.getAccount(), "-1", "1000", "1")
            } else {
                count = 0
                ToastUtils.toast(getString(R.string.error))
            }
        }
    }

    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        if (code == MyConstant.USRLEDGERRECORD) {
            mActivity.findViewById<ProgressBar>(R.id.progressbars).isIndeterminate = false
            // Unchecked cast of the payload. A null list leaves the list and the empty panel as
            // they were, while an empty list switches to the no-data panel.
            val mlist = rslBe!!.t as List<com.elnovia.icsp.beans.LedgerRecord>?
            if (mlist != null) {
                if (mlist.size > 0) {
                    view!!.findViewById<LinearLayout>(R.id.llayout_no_data).visibility = View.GONE
                    view!!.findViewById<ListView>(R.id.lv_ledgerrecord).visibility = View.VISIBLE
                    lrListAdapter!!.updateListData(mlist)
                } else {
                    view!!.findViewById<LinearLayout>(R.id.llayout_no_data).visibility = View.VISIBLE
                    view!!.findViewById<ListView>(R.id.lv_ledgerrecord).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Runs for any request code: it shows the server's message and switches to the empty state
     * without retrying.
     */
    override fun onFail(s: String?, code: Int) {
        mActivity.findViewById<ProgressBar>(R.id.progressbars).isIndeterminate = false
        ToastUtils.toast(s)
        view!!.findViewById<LinearLayout>(R.id.llayout_no_data).visibility = View.VISIBLE
        view!!.findViewById<ListView>(R.id.lv_ledgerrecord).visibility = View.GONE
    }

    companion object {
        fun newInstance(): Fragment_CapitalFlow {
            return Fragment_CapitalFlow()
        }
    }
}
