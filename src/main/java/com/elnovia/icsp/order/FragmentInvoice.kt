/*
 * Shows the invoice menu and routes its three rows: the apply row opens FragmentInvoiceOrder, the
 * history row opens FragmentHistoryInvoice, and the status row only shows a "not yet available"
 * toast. setClickLsn makes this fragment the listener for all three rows, and myClick dispatches
 * on the clicked view's id.
 */
package com.elnovia.icsp.order

import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.view.View
import android.widget.TextView

import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.utils.ToastUtils

import kotlinx.android.synthetic.main.fragment_invoice.*

class FragmentInvoice: MyBaseFragment() {

    companion object {

        /**
         * Stores isAll in the arguments bundle, but nothing in this class reads it back.
         */
        fun newInstance(isAll: Boolean = false) :FragmentInvoice{
            val fragment = FragmentInvoice()
            var args = Bundle()
            args.putSerializable("isAll", isAll)
            fragment.arguments = args
            return fragment
        }
    }

    override fun initV() {

    }

    override fun layoutId(): Int {
        return R.layout.fragment_invoice
    }

    override fun setTitle() {
        // The app bar and the title view belong to the host activity rather than this fragment's
        // layout, so they are looked up through mActivity.
        mActivity.findViewById<AppBarLayout>(R.id.app_bar).setVisibility(View.VISIBLE)
        mActivity.findViewById<TextView>(R.id.tv_o_my).text = "开具发票"
    }

    override fun myClick(v: View) {
        when (v.id) {
            R.id.ll_apply_invoice-> {
                mActivity.replFrag(FragmentInvoiceOrder.newInstance())
            }

            R.id.ll_invoice_state-> {
                ToastUtils.toast("该功能暂未开发，敬请期待")
            }

            R.id.ll_invoice_history-> {
                mActivity.replFrag(FragmentHistoryInvoice())
            }
        }
    }

    override fun setClickLsn() {
        ll_apply_invoice.setOnClickListener(this)
        ll_invoice_history.setOnClickListener(this)
        ll_invoice_state.setOnClickListener(this)
    }

    override fun setPageName(): String? {
        return "开具发票"
    }
}
