/*
 * Shows a full-width dialog at the bottom of the screen that lists the coupons gained from a
 * payment, with a close button. Callers assign datas before the view is built, because initV reads
 * listData once to create the adapter and the count in the title. Later assignments are not pushed
 * into the list. onCreateView makes the window background transparent, and onResume sets the
 * gravity and width each time the dialog resumes.
 */
package com.elnovia.icsp.dialog

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.CommDialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.elnovia.icsp.R
import com.elnovia.icsp.adapter.CouponListAdapter
import com.elnovia.icsp.beans.UserPromotion
import com.elnovia.icsp.utils.CommUtil

import java.util.ArrayList

class PromotionDialog : CommDialog() {

    private lateinit var lv_promotion: ListView
    private lateinit var tv_promotion_title: TextView
    private lateinit var iv_close: ImageView
    private var listData: List<UserPromotion> = ArrayList()

    override val lId: Int
        get() = R.layout.dialog_user_promotion

    var datas: List<UserPromotion>
        get() = listData
        set(list) {
            // Only swaps the reference; the adapter and title built in initV keep the earlier
            // list.
            listData = list
        }

    override fun initV() {
        val couponListAdapter = CouponListAdapter(context, listData, "", true)
        lv_promotion = getV(R.id.lv_promotion) as ListView
        tv_promotion_title = getV(R.id.tv_promotion_title) as TextView
        // The count is listData.size at build time, so three coupons show 3.
        tv_promotion_title.text = "本次支付获得优惠券: " + listData.size + "张"
        iv_close = getV(R.id.iv_close) as ImageView
        lv_promotion.adapter = couponListAdapter
    }


    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        dialog.window.setBackgroundDrawable(ColorDrawable(0))
        return super.onCreateView(inflater, container, savedInstanceState)
    }


    override fun setClickLsn() {
        iv_close.setOnClickListener(this)
    }

    override fun myClick(v: View) {
        when (v.id) {
            R.id.iv_close -> dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        val window = dialog.window
        val lp = window!!.attributes
        lp.gravity = Gravity.BOTTOM
        // The width is in pixels, so the dialog spans the whole screen width along the bottom
        // edge.
        lp.width = CommUtil.screenWidth
        dialog.window!!.attributes = lp
    }

    companion object {

        /**
         * Attaches an empty arguments Bundle; the coupon list must be set through datas
         * afterwards.
         */
        fun newInstance(): PromotionDialog {
            val f = PromotionDialog()
            val args = Bundle()
            f.arguments = args
            return f
        }
    }

}
