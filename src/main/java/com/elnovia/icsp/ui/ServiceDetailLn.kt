/*
 * Builds one card view for a ServiceProviderDetail by inflating a layout into itself and filling
 * its name, price and content text views. Only the second constructor does this and sets spdl. A
 * view made from XML stays empty, and reading spdl on it throws.
 */
package com.elnovia.icsp.ui

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.elnovia.icsp.R
import com.elnovia.icsp.beans.ServiceProviderDetail

class ServiceDetailLn : ConstraintLayout {

    lateinit var spdl: ServiceProviderDetail

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    }


    constructor(context: Context, spd: ServiceProviderDetail) : super(context) {
        var inflat = LayoutInflater.from(context)
        inflat.inflate(R.layout.ln_service_detail, this)
        val tv_service_name = findViewById<TextView>(R.id.tv_service_name)
        val tv_price = findViewById<TextView>(R.id.tv_price)
        val tv_content = findViewById<TextView>(R.id.tv_content)
        tv_service_name.setText(spd.sname)
        tv_price.setText("服务价格:" + spd.sprice + "元")
        tv_content.setText(spd.scontent)
        // Uses LinearLayout params, so the card expects a LinearLayout parent; the bottom margin
        // of 30 is in raw pixels.
        var parms = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        parms.bottomMargin = 30
        layoutParams = parms
        setBackgroundResource(R.drawable.listview_item_bg)
        spdl = spd
    }
}
