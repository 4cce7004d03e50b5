/*
 * Shows the user's promotions in a ListView, or a no-data layout when there are none. The list
 * goes into the secondary constructor and is stored in the arguments. onCreateView reads it back,
 * chooses which view is visible and hands the same list to a CouponListAdapter.
 */
package com.elnovia.icsp.charger

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView

import com.elnovia.icsp.R
import com.elnovia.icsp.adapter.CouponListAdapter
import com.elnovia.icsp.beans.UserPromotion

class FragmentPromotion() : Fragment() {

    /**
     * The list is copied into an ArrayList so the value is Serializable; the no-argument
     * constructor leaves arguments unset, and pList then throws in onCreateView.
     */
    constructor(promotions: List<UserPromotion>) : this() {
        arguments = Bundle().apply { putSerializable("promotions", ArrayList(promotions)) }
    }

    private lateinit var root: View
    private lateinit var lv_promotions: ListView
    private lateinit var llayout_no_data: LinearLayout
    private lateinit var couponListAdapter: CouponListAdapter
    /**
     * The list is kept in the fragment arguments, so a fragment the system recreates still has it.
     */
    @Suppress("UNCHECKED_CAST")
    private val pList get() = arguments!!.getSerializable("promotions") as List<UserPromotion>

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater!!.inflate(R.layout.fragment_order_coupon, null)
        lv_promotions = root.findViewById(R.id.lv_promotions)
        llayout_no_data = root.findViewById(R.id.llayout_no_data)
        // Only a non-empty list changes visibility; an empty one keeps the layout's own defaults.
        if (pList.isNotEmpty()) {
            lv_promotions.visibility = View.VISIBLE
            llayout_no_data.visibility = View.GONE
        }
        couponListAdapter = CouponListAdapter(context, pList, "", true)
        lv_promotions.adapter = couponListAdapter
        return root
    }
}
