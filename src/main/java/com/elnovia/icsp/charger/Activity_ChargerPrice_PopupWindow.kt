/*
 * Full-screen popup that lists a charge point's per-unit price for the peak, flat and valley
 * periods, each as energy price, service fee and their sum. It also shows the total that applies
 * at the current hour. The constructor inflates the layout, sets the window properties in
 * initPopupWindow and then fills every text view once in initUI from the ChargePointInfo passed
 * in, so later changes to that object are not shown. Taps on the back button or the outer layout
 * dismiss the window, while taps on the inner layout are swallowed.
 */
package com.elnovia.icsp.charger

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.beans.ChargePointInfo
import com.elnovia.icsp.utils.CommUtil
import java.util.Calendar

/**
 * 充电详细费用规则
 */
class Activity_ChargerPrice_PopupWindow(context: Activity, private val wsci: ChargePointInfo) : PopupWindow(), View.OnClickListener {
    /**
     * Inflated layout; initPopupWindow installs it as the window content, and initUI finds every
     * view inside it.
     */
    private val conentView: View

    init {
        // 设置视图
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        this.conentView = inflater.inflate(R.layout.activity_priceplan_popupwindow, null)
        // 设置弹出窗体的View
        this.initPopupWindow()
        initUI()
    }

    /**
     * 设置窗口属性
     */
    private fun initPopupWindow() {
        this.contentView = conentView
        // 设置弹出窗体的宽
        this.width = ViewGroup.LayoutParams.MATCH_PARENT
        // 设置弹出窗体的高
        this.height = ViewGroup.LayoutParams.MATCH_PARENT
        // 设置弹出窗体可点击
        this.isFocusable = true
        this.isOutsideTouchable = true
        this.update()
        // Color 0 is fully transparent, so the window has a background drawable without covering
        // what lies beneath.
        val dw = ColorDrawable(0)
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw)
        // 设置弹出窗体动画效果
        this.animationStyle = R.style.AnimationPreview
    }

    /**
     * 显示popupWindow
     */
    fun showPopupWindow(parent: View) {
        // Calling this again while the window is showing closes it, so one control toggles the
        // popup.
        if (!this.isShowing) {
            // 以下拉方式显示popupwindow
            this.showAsDropDown(parent, parent.layoutParams.width / 2, 18)
        } else {
            this.dismiss()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // lin_inner has its own listener, so taps on the price content stop there and never
            // reach the dismiss of llayout_popupwindow.
            R.id.lin_inner -> {
            }
            R.id.llayout_gotoback -> this.dismiss()
            else -> this.dismiss()
        }
    }

    /**
     * 初始化界面并填充各时段电价
     */
    private fun initUI() {
        val tv_title = conentView.findViewById(R.id.tv_title) as TextView
        val llayout_gotoback = conentView.findViewById(R.id.llayout_gotoback) as LinearLayout
        llayout_gotoback.setOnClickListener(this)
        val llayout_popupwindow = conentView.findViewById(R.id.llayout_popupwindow) as LinearLayout
        llayout_popupwindow.setOnClickListener(this)
        val lin_inner = conentView.findViewById(R.id.lin_inner) as LinearLayout
        lin_inner.setOnClickListener(this)
        val tv_currentprice = conentView.findViewById(R.id.tv_currentprice) as TextView
        val tv_servicefees_f = conentView.findViewById(R.id.tv_servicefees_f) as TextView
        val tv_price_f = conentView.findViewById(R.id.tv_price_f) as TextView
        val tv_price_total_f = conentView.findViewById(R.id.tv_price_total_f) as TextView
        val tv_servicefees_p = conentView.findViewById(R.id.tv_servicefees_p) as TextView
        val tv_price_p = conentView.findViewById(R.id.tv_price_p) as TextView
        val tv_price_total_p = conentView.findViewById(R.id.tv_price_total_p) as TextView
        val tv_servicefees_g = conentView.findViewById(R.id.tv_servicefees_g) as TextView
        val tv_price_g = conentView.findViewById(R.id.tv_price_g) as TextView
        val tv_price_total_g = conentView.findViewById(R.id.tv_price_total_g) as TextView

        // An empty parkinglot falls back to the serial number; a null parkinglot fails the
        // non-null assertion and throws.
        tv_title.text = if ("" == wsci.parkinglot) {
            wsci.chargepointserialnumber + " 桩充电价格"
        } else {
            wsci.parkinglot!! + "桩充电价格"
        }

        //服务费
        try {
            // A missing or non-numeric service fee shows 未知, and the same fee fills all three
            // periods.
            tv_servicefees_f.text = CommUtil.getDecimalFormat2(wsci.servicefees!!.toDouble()) + " 元/" + MyApp.instance.applicationContext.getResources().getString(R.string.energy_unit)
        } catch (e: Exception) {
            tv_servicefees_f.text = "未知"
        }
        //服务费
        try {
            tv_servicefees_p.text = CommUtil.getDecimalFormat2(wsci.servicefees!!.toDouble()) + " 元/" + MyApp.instance.applicationContext.getResources().getString(R.string.energy_unit)
        } catch (e: Exception) {
            tv_servicefees_p.text = "未知"
        }
        //服务费
        try {
            tv_servicefees_g.text = CommUtil.getDecimalFormat2(wsci.servicefees!!.toDouble()) + " 元/" + MyApp.instance.applicationContext.getResources().getString(R.string.energy_unit)
        } catch (e: Exception) {
            tv_servicefees_g.text = "未知"
        }


        //峰电价格
        tv_price_f.text = CommUtil.getDecimalFormat2(wsci.price2!!.toDouble()) + " 元/" + MyApp.instance.applicationContext.getResources().getString(R.string.energy_unit)
        // Total per unit is price plus service fee, e.g. 0.8 + 0.6 = 1.4 元. Every caller has parsed
        // price2 to price4 before, but a total whose service fee fails to convert shows 未知.
        try {
            tv_price_total_f.text = CommUtil.getDecimalFormat2((wsci.price2!!.toDouble() + wsci.servicefees!!.toDouble())) + " 元/" + MyApp.instance.applicationContext.getResources().getString(R.string.energy_unit)
        } catch (e: Exception) {
            tv_price_total_f.text = "未知"
        }
        //平电价格
        tv_price_p.text = CommUtil.getDecimalFormat2(wsci.price3!!.toDouble()) + " 元/" + MyApp.instance.applicationContext.getResources().getString(R.string.energy_unit)
        try {
            tv_price_total_p.text = CommUtil.getDecimalFormat2((wsci.price3!!.toDouble() + wsci.servicefees!!.toDouble())) + " 元/" + MyApp.instance.applicationContext.getResources().getString(R.string.energy_unit)
        } catch (e: Exception) {
            tv_price_total_p.text = "未知"
        }

        //谷电
        tv_price_g.text = CommUtil.getDecimalFormat2(wsci.price4!!.toDouble()) + " 元/" + MyApp.instance.applicationContext.getResources().getString(R.string.energy_unit)
        try {
            tv_price_total_g.text = CommUtil.getDecimalFormat2((wsci.price4!!.toDouble() + wsci.servicefees!!.toDouble())) + " 元/" + MyApp.instance.applicationContext.getResources().getString(R.string.energy_unit)
        } catch (e: Exception) {
            tv_price_total_g.text = "未知"
        }

        //当前价格
        val time = System.currentTimeMillis()
        // Calendar.getInstance uses the default time zone, so the period follows the device's
        // local hour.
        val mCalendar = Calendar.getInstance()
        mCalendar.timeInMillis = time
        val mHour = mCalendar.get(Calendar.HOUR_OF_DAY) //时
        // Hours 14–16 and 19–21 are peak, 8–13, 17–18 and 22–23 are flat, and 0–7 are valley.
        // These ranges cover all 24 hours, so exactly one branch sets the text. At 15:40 the hour
        // is 15, and the peak total is shown.
        if (19 <= mHour && 21 >= mHour || 14 <= mHour && 16 >= mHour) {
            tv_currentprice.text = "当前价格：" + tv_price_total_f.text
        } else if (8 <= mHour && 13 >= mHour || 17 <= mHour && 18 >= mHour || 22 <= mHour && 23 >= mHour) {
            tv_currentprice.text = "当前价格：" + tv_price_total_p.text
        } else if (0 <= mHour && 7 >= mHour) {
            // The current price copies the total text already set above, so a total of 未知 shows as
            // 未知 here too, and this block must stay after the totals.
            tv_currentprice.text = "当前价格：" + tv_price_total_g.text
        }
    }

}
