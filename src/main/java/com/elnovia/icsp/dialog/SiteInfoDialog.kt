/*
 * Shows the layout named by lId as a full-width panel along the bottom of the screen on a
 * transparent background, with no views wired and no clicks handled.
 */
package com.elnovia.icsp.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.CommDialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.elnovia.icsp.R
import com.elnovia.icsp.utils.CommUtil

class SiteInfoDialog : CommDialog() {
    override val lId: Int get() = R.layout.dialog_site_info

    companion object {
        /**
         * One dialog object is created once and shared by every caller that shows it through
         * instance.
         */
        val instance = SiteInfoDialog()
    }

    override fun initV() {}

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A transparent window background lets the layout's own shapes show instead of the default
        // dialog frame.
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun setClickLsn() {

    }

    override fun myClick(v: View) {

    }

    override fun onResume() {
        super.onResume()
        val lp = dialog.window!!.attributes
        // Bottom gravity combined with the full screen width pins the dialog to the lower edge as
        // a sheet.
        lp.gravity = Gravity.BOTTOM
        lp.width = CommUtil.getScreenWidth()
        dialog.window!!.attributes = lp
    }
}
