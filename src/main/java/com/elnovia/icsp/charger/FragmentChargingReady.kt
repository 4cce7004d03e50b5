/*
 * Fragment screen where a user reviews a charge point and starts charging on one of its guns, in
 * auto mode or limited by time, energy or money. Pile data comes from shared preferences and from
 * CheckChargingInfoManager replies, which arrive in onSuccess, onFail or onError under MyConstant
 * codes; initData and showChargerStatus render that data and pick a free gun. WeelDialog and
 * SelectPortDialog report choices through getRsl, which sets chargeValue, type and chargePort.
 * Pressing start checks the reservation, network and login, then startChargingReady sends the
 * start request. A 60-second countdown then polls the charging state until a CHARING reply moves
 * the user to the running screen through intentRuning.
 */
package com.elnovia.icsp.charger

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.os.CountDownTimer
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.Toolbar
import android.text.Html
import android.util.TypedValue
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.TextView

import cn.jpush.android.api.JPushInterface

import com.alibaba.fastjson.JSON
import com.elnovia.icsp.R
import com.elnovia.icsp.base.BaseActivity
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.ChargePointInfo
import com.elnovia.icsp.beans.ChargeRunningBeans
import com.elnovia.icsp.beans.ChargerPile
import com.elnovia.icsp.beans.ChargingRecord
import com.elnovia.icsp.beans.MyBespeakInfo
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.callback.MyCallback
import com.elnovia.icsp.dialog.MyProgressDialog
import com.elnovia.icsp.dialog.SelectPortDialog
import com.elnovia.icsp.dialog.WeelDialog
import com.elnovia.icsp.manager.AppoinmentManager
import com.elnovia.icsp.manager.CheckChargingInfoManager
import com.elnovia.icsp.tools.util.SPUtil
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.LogCatUtil
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler

import kotlinx.android.synthetic.main.activity_chargingparamset.*

import java.sql.Timestamp
import java.text.SimpleDateFormat

/**
 * Acts as its own RslHandler for manager replies and as MyCallback for the picker dialogs, so
 * every async result comes back to onSuccess, onFail, onError or getRsl of this one instance.
 */
class FragmentChargingReady : MyBaseFragment(), RslHandler, MyCallback {

    /**
     * Created in initData, not initV; the reservation retry in onError and getUserBespeakOrder
     * both use it, so they depend on initData having run.
     */
    internal lateinit var appoinmentManager: AppoinmentManager

    /**
     * Both are created in initV; countDownTimer, onError and the click handlers use them, so none
     * of those may run before initV.
     */
    lateinit var ccif: CheckChargingInfoManager
    lateinit var dialogStart: MyProgressDialog
    /**
     * Retry counter for CHARGERINFO errors; reset to 0 on success or after the third failure.
     */
    private var count = 0
    /**
     * Counts GETCHARING errors only; it triggers no retry and wraps back to 0 at 3.
     */
    private var chargeConut = 0
    /**
     * Retry counter for CHARING status checks; reset on CHARING or NOCHARING success and on a
     * CHARING failure.
     */
    private var checkConut = 0
    /**
     * Retry counter for the reservation request; reset when it succeeds and on any onFail.
     */
    private var countA = 0

    /**
     * Seeded from the fragment arguments in onCreate, written to preferences in initV, and re-read
     * from preferences when a CHARING reply arrives.
     */
    var ischarging = false
    private var noticeDialog: Dialog? = null
    private var builder: AlertDialog.Builder? = null

    /**
     * True when starting is allowed without the reservation dialog: set when the pile's
     * isappointment is not "2", or when the user's reservation for this pile has status "1" or
     * "4".
     */
    private var isbespeak = false
    private var mybespeakinfo: MyBespeakInfo? = null

    /**
     * Started by startChargingReady once the progress dialog is shown; runs 60 s with 1 s ticks,
     * shows the remaining seconds and polls checkChargingInfo every fifth second. A CHARING reply
     * ends the wait via intentRuning.
     */
    private val countDownTimer = object : CountDownTimer(60000, 1000) {
        // 计时过程
        override fun onTick(millisUntilFinished: Long) {
            dialogStart.setMessage("正在获取信息，请稍等...  " + (millisUntilFinished / 1000).toString() + "s")
            // millisUntilFinished / 1000 truncates, so 54 900 ms reads as 54 and is skipped, while
            // 50 000 ms reads as 50 and triggers a poll.
            if (millisUntilFinished / 1000 % 5 == 0L) {
                LogCatUtil.e("==", "正在获取信息")
                ccif.checkChargingInfo()
            }
        }

        // 计时完毕的方法
        override fun onFinish() {
            // If a minute passes without a CHARING reply, the dialog closes, one last check is
            // made and the start button is unlocked so the user can try again.
            dialogStart.cancel()
            ccif.checkChargingInfo()
            setStarBtn(false)
        }
    }

    /**
     * Every error first closes the progress dialog, then retries by request code, each with its
     * own counter; any other code resets the start button and shows a generic error.
     */
    override fun onError(code: Int) {
        dialogStart.cancel()
        when (code) {
            MyConstant.CHARGERINFO -> {
                // Trace: the first and second errors leave count at 1 and 2 and refetch; the third
                // makes it 3, which resets it to 0 without a refetch, so there are two retries in
                // all.
                count++
                if (count < 3) {
                    ccif.getChargerInfo(qcode)
                } else {
                    count = 0
                }
            }
            MyConstant.GETCHARING -> {
                chargeConut++
                if (chargeConut >= 3) {
                    chargeConut = 0
                }
            }
            MyConstant.GETAPPOINMENTLIST -> {
                if (countA < 3) {
                    // Retried while countA is below 3, incrementing after each call, so at most
                    // three extra requests until onSuccess or onFail resets it.
                    appoinmentManager.getBespeakOrder(CommUtil.getAccount())
                    countA++
                }
            }
            MyConstant.CHARING -> {
                if (checkConut < 3) {
                    ccif.checkChargingInfo()
                    checkConut++
                }
            }
            else -> {
                setStarBtn(false)
                ToastUtils.toast(getString(R.string.error))
            }
        }
    }


    /**
     * Wheel mode passed to WeelDialog and set by getRsl: 0 is time, 1 is energy and 2 is money,
     * matching the labels in getRsl; AutoClick puts it back to 999.
     */
    internal var type = 999
    /**
     * Mode name sent to startCharing; the start click sets it to Auto, Time, Energy or Money from
     * chargingtype.
     */
    private var ctype = "Auto"
    /**
     * Scanned code read from preferences in onStart and used for every getChargerInfo request.
     */
    private var qcode = ""
    private var crecord: ChargingRecord? = null
    /**
     * Gun number sent with the start request; the "-1" default stays until showChargingPile sees a
     * numeric interface number or getRsl receives a pick.
     */
    private var chargePort: String? = "-1"
    private var chargePorts = -1
    var cinfo: ChargePointInfo? = null
    /**
     * Set only by getRsl from a WeelDialog answer; time, energy and money starts read it, so those
     * modes need a wheel answer first or the lateinit access throws.
     */
    private lateinit var chargeValue: String
    /**
     * Value string sent with the start request; it is "0" in auto mode, and each mode switch
     * resets it to "0".
     */
    private var chargingvalue: String? = null
    private var chargingtype = "auto"//auto,appointment_time,energy,money


    /**
     * Hides the host activity's app bar while this page is shown; the null check covers layouts
     * that lack it.
     */
    override fun setTitle() {
        if (mActivity.findViewById<AppBarLayout>(R.id.app_bar) != null) {
            mActivity.findViewById<AppBarLayout>(R.id.app_bar).visibility = View.GONE
        }
    }


    /**
     * Single click handler for every view that initUI and initData register with this fragment.
     */
    override fun myClick(v: View) {
        when (v.id) {
            R.id.tv_reset -> {
                val weelDialog = WeelDialog.newInstance(type)
                weelDialog.setMyCallback(this)
                weelDialog.show(mActivity.supportFragmentManager, "reset")
            }
            // Refreshes the pile data and puts the current cinfo into the app map before opening
            // the gun picker, so cinfo must be non-null here; getRsl handles the picked gun under
            // type 123.
            R.id.llayout_chargerport -> {
                ccif.getChargerInfo(qcode)
                MyApp.instance.addMap("chargerinfo", cinfo!!)
                val slpd = SelectPortDialog.newInstance(type)
                slpd.setMyCallback(this)
                slpd.show(mActivity.supportFragmentManager, "port")
            }
            R.id.rb_auto, R.id.llayout_auto -> {
                AutoClick()
            }
            // type is set before the wheel opens so the dialog gets the time mode; the ...Click
            // helpers change only chargingtype and the radio state, not type.
            R.id.llayout_time, R.id.rb_time -> {
                type = 0
                val wldt = WeelDialog.newInstance(type)
                wldt.setMyCallback(this)
                wldt.show(mActivity.supportFragmentManager, "appointment_time")
                TimeClick()
            }
            R.id.llayout_money, R.id.rb_money -> {
                MoneyClick()
                type = 2
                val wldy = WeelDialog.newInstance(type)
                wldy.setMyCallback(this)
                wldy.show(mActivity.supportFragmentManager, "money")
            }
            R.id.llayout_energy, R.id.rb_energy -> {
                type = 1
                val wldsg = WeelDialog.newInstance(type)
                wldsg.setMyCallback(this)
                wldsg.show(mActivity.supportFragmentManager, "energy")
                EnergyClick()
            }
            R.id.btn_startcharging -> {
                // If push delivery is stopped, it is resumed before any start attempt.
                if (JPushInterface.isPushStopped(MyApp.instance)) {
                    JPushInterface.resumePush(MyApp.instance)
                }
                // Without a reservation grant, a pile whose appointment field is "0" offers to go
                // and reserve, storing cinfo for the next screen; every other case, including a
                // null cinfo, shows the reserved-pile toast and stops.
                if (!isbespeak) {
                    if (cinfo != null) {
                        if ("0" == cinfo!!.appointment) {
                            builder!!.setTitle("此桩必须预约才能启动充电，你暂时还未预约!")
                            builder!!.setMessage("是否现在预约充电？")
                            builder!!.setPositiveButton("我就看看") { _, _ -> }
                            builder!!.setNegativeButton("现在预约") { dialog, which ->
                                MyApp.instance.addMap("chargerinfo", cinfo!!)
                                mActivity.intent2w(24)
                            }
                            noticeDialog = builder!!.create()
                            noticeDialog!!.show()
                            return
                        }
                    }
                    ToastUtils.toast("该桩已被预约，请稍后再试！")
                    return
                }
                if (CommUtil.isNetConn()) {
                    if (CommUtil.isLogin()) {
                        // Locks the button before the request is built; the error, fail and
                        // timeout paths call setStarBtn(false) to unlock it.
                        setStarBtn(true)
                        // This local record stores only the chosen mode; the full record is built
                        // into the crecord field in startChargingReady.
                        var crecord = SPUtil.get("crecord", SPUtil.chargerecord) as ChargingRecord?
                        if (crecord == null) {
                            crecord = ChargingRecord()
                        }
                        crecord.chargingtype = chargingtype
                        SPUtil.save("crecord", crecord, SPUtil.chargerecord)
                        if (cinfo != null) {
                            when {
                                "auto".equals(chargingtype, true) -> {
                                    ctype = "Auto"
                                    chargingvalue = "0"
                                }
                                "appointment_time".equals(chargingtype, true) -> {
                                    ctype = "Time"
                                    // Time is picked in minutes and passed through CommUtil.mul
                                    // with "60"; an empty or "0" result stops with a toast asking
                                    // the user to choose a time.
                                    chargingvalue = CommUtil.mul(chargeValue, "60")
                                    if (chargingvalue == "0" || chargingvalue == "") {
                                        ToastUtils.toast("请选择时间")
                                        return
                                    }
                                }
                                "energy"==chargingtype -> {
                                    chargingvalue = chargeValue
                                    ctype = "Energy"
                                }
                                "money"==chargingtype -> {
                                    chargingvalue = chargeValue
                                    ctype = "Money"
                                }
                            }
                            startChargingReady()
                        } else {
                            ToastUtils.toast("出错了")
                            setStarBtn(false)
                        }
                    } else {
                        ToastUtils.toast("登录超时，请重新登录！")
                        mActivity.intent2w(13)
                    }
                } else {
                    ToastUtils.toast("网络中断，请稍后再试")
                }
            }
            R.id.llayout_gotoback -> {
                mActivity.rmAllFrag()
                mActivity.removeFrag(true)
            }
            // Manual refresh: the CHARGERINFO reply in onSuccess closes this dialog and re-renders
            // the page, and onError closes it as well.
            R.id.llayout_refresh -> {
                dialogStart.setMessage("正在获取信息，请稍等...  ")
                dialogStart.show()
                ccif.getChargerInfo(qcode)
            }
            // The tiered price popup appears only for chargingtype "2" and only when price2,
            // price3 and price4 are not all equal; initData registers this listener under the same
            // chargingtype check.
            R.id.llayout_chargingprice -> if ("1" != cinfo!!.chargingtype) {
                if ("2" == cinfo!!.chargingtype) {
                    val price2 = java.lang.Float.valueOf(cinfo!!.price2)
                    val price3 = java.lang.Float.valueOf(cinfo!!.price3)
                    val price4 = java.lang.Float.valueOf(cinfo!!.price4)
                    if (price2 == price3 && price3 == price4) {
                        return
                    }
                    val acpp = Activity_ChargerPrice_PopupWindow(mActivity, cinfo!!)
                    // The popup is built from the current cinfo, while the refresh requested next
                    // only updates later renders.
                    ccif.getChargerInfo(qcode)
                    acpp.showPopupWindow(llayout_gotoback)
                }
            }
        }
    }

    /**
     * Selects auto mode: hides the parameter row, checks only rb_auto, highlights its label,
     * clears chargingvalue and sets type back to 999, so tv_reset then opens the wheel in that
     * state.
     */
    private fun AutoClick() {
        lv_chargepar.visibility = View.GONE
        chargingtype = "auto"
        rb_auto.isChecked = true
        rb_time.isChecked = false
        rb_energy.isChecked = false
        rb_money.isChecked = false
        chargingvalue = "0"
        tv_auto.setTextColor(-0xad4701)
        tv_time.setTextColor(-0xcccccd)
        tv_energy.setTextColor(-0xcccccd)
        tv_money.setTextColor(-0xcccccd)
        type = 999
    }

    /**
     * Same pattern as AutoClick, for time mode, but it leaves type and the parameter row
     * unchanged; the caller sets type.
     */
    private fun TimeClick() {
        chargingvalue = "0"
        chargingtype = "appointment_time"
        rb_auto.isChecked = false
        rb_time.isChecked = true
        rb_energy.isChecked = false
        rb_money.isChecked = false
        tv_auto.setTextColor(-0xcccccd)
        tv_time.setTextColor(-0xad4701)
        tv_energy.setTextColor(-0xcccccd)
        tv_money.setTextColor(-0xcccccd)
    }

    /**
     * Energy counterpart of TimeClick; the caller sets type to 1.
     */
    private fun EnergyClick() {
        chargingvalue = "0"
        chargingtype = "energy"
        rb_auto.isChecked = false
        rb_time.isChecked = false
        rb_energy.isChecked = true
        rb_money.isChecked = false
        tv_auto.setTextColor(-0xcccccd)
        tv_time.setTextColor(-0xcccccd)
        tv_energy.setTextColor(-0xad4701)
        tv_money.setTextColor(-0xcccccd)
    }


    /**
     * Money counterpart of TimeClick; the caller sets type to 2.
     */
    private fun MoneyClick() {
        chargingvalue = "0"
        chargingtype = "money"
        rb_auto.isChecked = false
        rb_time.isChecked = false
        rb_energy.isChecked = false
        rb_money.isChecked = true
        tv_auto.setTextColor(-0xcccccd)
        tv_time.setTextColor(-0xcccccd)
        tv_energy.setTextColor(-0xcccccd)
        tv_money.setTextColor(-0xad4701)
    }


    /**
     * Listeners are registered in initUI and initData instead.
     */
    override fun setClickLsn() {
    }

    override fun setPageName(): String? {
        return getString(R.string.start_charge_page)
    }

    /**
     * First setup: saves the current ischarging flag, loads the last stored pile info, creates the
     * manager and progress dialog that later callbacks rely on, wires the toolbar back button and
     * the views, then selects a mode.
     */
    override fun initV() {
        SPUtil.put(MyApp.instance, "ischarging", ischarging, SPUtil.chargestatus)
        cinfo = SPUtil.get("chargerinfo", SPUtil.chargestatus) as ChargePointInfo?
        ccif = CheckChargingInfoManager(this)
        dialogStart = MyProgressDialog(mActivity)
        dialogStart.setCancelable(false)
        dialogStart.setMessage("正在启动充电，请稍等...  ")
        if (mActivity.findViewById<Toolbar>(R.id.tb_title) != null) {
            mActivity.findViewById<Toolbar>(R.id.tb_title).setNavigationOnClickListener {
                mActivity.rmAllFrag()
                mActivity.removeFrag(true)
            }
        }


        initUI()

        // ctype starts as "Auto", and the case-insensitive match below sends that to AutoClick.
        if (ctype == "2") {
            ctype = "auto"
        }
        if ("auto".equals(ctype, true)) {
            AutoClick()
        } else if ("appointment_time".equals(ctype, true)) {
            TimeClick()
        } else if ("energy".equals(ctype, true)) {
            EnergyClick()
        } else if ("money".equals(ctype, true)) {
            MoneyClick()
        }
    }

    private var operatingAnim: Animation? = null

    /**
     * Wires the views to myClick through the synthetic layout properties, so it must run after the
     * layout exists.
     */
    private fun initUI() {

        builder = AlertDialog.Builder(mActivity)
        llayout_refresh.setOnClickListener(this)
        iv_refresh.clearAnimation()
        operatingAnim = AnimationUtils.loadAnimation(mActivity, R.anim.tip)
        val lin = LinearInterpolator()
        operatingAnim!!.interpolator = lin
        lv_chargepar.visibility = View.GONE
        llayout_gotoback.setOnClickListener(this)
        llayout_auto.setOnClickListener(this)
        llayout_time.setOnClickListener(this)
        llayout_energy.setOnClickListener(this)
        llayout_money.setOnClickListener(this)
        tv_title.text = "启动充电"
        tv_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)

        tv_reset.setOnClickListener(this)
        rb_auto.setOnClickListener(this)
        rb_time.setOnClickListener(this)
        rb_energy.setOnClickListener(this)
        rb_money.setOnClickListener(this)

        btn_startcharging.setOnClickListener(this)
        llayout_chargerport.setOnClickListener(this)

        // Copies the current gun into cinfo before handing it to the screen opened with code 31.
        tv_breakdown.setOnClickListener {
            val crb = ChargeRunningBeans()
            if (cinfo != null) {
                cinfo!!.chargeport = chargePort
            }
            crb.cinfo = cinfo
            mActivity.intent2w(31, null, null, crb)
        }
    }


    @SuppressLint("SetTextI18n")
    private fun initData() {
        appoinmentManager = AppoinmentManager(this)
        if (cinfo != null) {
            tv_sitename.text = Html.fromHtml("<font color='#cccccc'>充电站 &nbsp;&nbsp;&nbsp;</font><font color='#333333'>" + cinfo!!.sitename + "</font>")
            tv_chargernumber.text = Html.fromHtml("<font color='#cccccc'>电桩号 &nbsp;&nbsp;&nbsp;</font><font color='#333333'>" + cinfo!!.chargepointserialnumber + "</font>")
            (tv_chargerlevel as TextView).text = cinfo!!.chargeType()

            // Piles marked "2" need a reservation lookup, whose reply in onSuccess decides
            // isbespeak; any other value unlocks start at once.
            if ("2" == cinfo!!.isappointment) {
                tv_isappointment.visibility = View.VISIBLE
                getUserBespeakOrder()
            } else {
                tv_isappointment.visibility = View.GONE
                isbespeak = true
            }

            // gldef is parsed as watts, and empty text or parse errors leave 0; for example "7000"
            // shows 7.0 kW and "800" stays 800.0 W, since only values above 1000 are divided.
            var gl = 0f
            try {
                if ("" != cinfo!!.gldef) {
                    gl = java.lang.Float.valueOf(cinfo!!.gldef)
                }
            } catch (e: Exception) {
            }

            if (gl > 1000) {
                tv_chargerpower.text = "最大功率 " + gl / 1000 + " kW"
            } else {
                tv_chargerpower.text = "最大功率 " + gl + " W"
            }
            tv_chargercurrent.text = "输出电流 " + cinfo!!.dldef + " A"

            try {
                iv_pricedetail.visibility = View.GONE
                // Any parse failure or null price in this block lands in the catch, which replaces
                // only the price text.
                val servicefees = java.lang.Float.valueOf(CommUtil.float2String(cinfo!!.servicefees!!))
                if ("2".equals(cinfo!!.chargingtype, true)) {
                    val price1 = CommUtil.formatEmpNum(cinfo!!.price1!!).toFloat()
                    val price21 = CommUtil.formatEmpNum(cinfo!!.price2!!).toFloat()
                    val price3 = CommUtil.formatEmpNum(cinfo!!.price3!!).toFloat()
                    val price4 = CommUtil.formatEmpNum(cinfo!!.price4!!).toFloat()
                    val price: Float
                    if (price1 == price21 && price21 == price3 && price3 == price4) {
                        price = price1
                        tv_chargingprice.text = price.toString() + "元/" + resources.getString(R.string.energy_unit)
                        tv_chargingfees.text = servicefees.toString() + "元/" + resources.getString(R.string.energy_unit)
                    } else {
                        // Prices differ: the first and last entries after CommUtil.sort form the
                        // displayed range, and the detail arrow is shown as a cue for the popup.
                        val pricels = floatArrayOf(price1, price21, price3, price4)
                        CommUtil.sort(pricels)
                        tv_chargingprice.text = pricels[0].toString() + "~" + pricels[3] + "元/" + resources.getString(R.string.energy_unit)
                        tv_chargingfees.text = servicefees.toString() + "元/" + resources.getString(R.string.energy_unit)
                        llayout_chargingprice.setBackgroundResource(R.drawable.btn_selector_bgtransparent)
                        iv_pricedetail.visibility = View.VISIBLE
                    }
                    llayout_chargingprice.setOnClickListener(this)
                } else {
                    val price = CommUtil.formatEmpNum(cinfo!!.price!!).toFloat()
                    tv_chargingprice.text = price.toString() + "元/" + resources.getString(R.string.energy_unit)
                    tv_chargingfees.text = servicefees.toString() + "元/" + resources.getString(R.string.energy_unit)
                }
                tv_chargingprice.visibility = View.VISIBLE
            } catch (e: Exception) {
                tv_chargingprice.text = "未知"
            }

            // showChargerStatus already shows the first ready gun and sets the button; the loop
            // below repeats that pick, then prefers the gun stored under sp_chargePort when it is
            // ready.
            showChargerStatus(cinfo!!.chargingpile)
            var isready = 0
            if (cinfo!!.chargingpile != null) {
                if (cinfo!!.chargingpile!!.size > 0) {
                    iv_chargerportdetail.visibility = View.VISIBLE
                    for (i in cinfo!!.chargingpile!!.indices) {
                        val wscp = cinfo!!.chargingpile!![i]
                        if ("ready".equals(wscp.chargestatus!!, true)) {
                            isready++
                            showChargingPile(wscp)
                            break
                        }
                    }
                    if (isready == 0) {
                        iv_chargerportdetail.visibility = View.GONE
                        rb_chargerport.isChecked = false
                        tv_chargerportname.setTextColor(-0xcccccd)
                        tv_chargerportname.text = "没有空闲的充电枪"
                        tv_chargerport.text = ""
                        tv_chargerportstatus.text = ""
                    }
                    // the gun scanned or typed with the pile number ("serial-gun"), when it is free
                    cinfo!!.chargingpile!!.firstOrNull { it.chargeinterfaceno == SPUtil.get(MyApp.instance, SPUtil.sp_chargePort, "", SPUtil.chargerecord) && "ready".equals(it.chargestatus, true) }?.let { showChargingPile(it) }
                } else {
                    iv_chargerportdetail.visibility = View.GONE
                    rb_chargerport.isChecked = false
                    tv_chargerportname.setTextColor(-0xcccccd)
                    tv_chargerportname.text = "没有空闲的充电枪"
                    tv_chargerport.text = ""
                    tv_chargerportstatus.text = ""
                }
            } else {
                iv_chargerportdetail.visibility = View.GONE
                rb_chargerport.isChecked = false
                tv_chargerportname.setTextColor(-0xcccccd)
                tv_chargerportname.text = "没有空闲的充电枪"
                tv_chargerport.text = ""
                tv_chargerportstatus.text = ""
            }
        }
    }


    /**
     * Shows one gun; only a ready gun gets the highlight and a checked radio, and otherwise the
     * branches differ only in the status suffix. A numeric interface number becomes chargePort, is
     * saved under "chargePort" and is displayed one higher, for example "0" shows as gun 1; a
     * non-numeric one is shown as is and leaves chargePort unchanged.
     */
    private fun showChargingPile(wscp: ChargerPile) {
        if ("ready".equals(wscp.chargestatus!!, true)) {
            tv_chargerportname.setTextColor(-0xad4701)
            rb_chargerport.isChecked = true
            if (CommUtil.isNumeric(wscp.chargeinterfaceno)) {
                chargePort = wscp.chargeinterfaceno
                SPUtil.put(MyApp.instance, "chargePort", chargePort!!, SPUtil.chargestatus)
                tv_chargerportname.text = (Integer.valueOf(wscp.chargeinterfaceno) + 1).toString() + "号充电枪"
            } else {
                tv_chargerportname.text = wscp.chargeinterfaceno!! + "号充电枪"
            }

            tv_chargerport.text = wscp.chargeinterfaceno
            tv_chargerportstatus.text = "(空闲)"
        } else if ("charging".equals(wscp.chargestatus!!, true)) {
            tv_chargerportname.setTextColor(-0xcccccd)
            rb_chargerport.isChecked = false
            if (CommUtil.isNumeric(wscp.chargeinterfaceno)) {
                chargePort = wscp.chargeinterfaceno
                SPUtil.put(MyApp.instance, "chargePort", chargePort!!, SPUtil.chargestatus)
                tv_chargerportname.text = (Integer.valueOf(wscp.chargeinterfaceno) + 1).toString() + "号充电枪"
            } else {
                tv_chargerportname.text = wscp.chargeinterfaceno!! + "号充电枪"
            }

            tv_chargerport.text = wscp.chargeinterfaceno
            tv_chargerportstatus.text = "(充电中)"
        } else if ("faulted".equals(wscp.chargestatus!!, true)) {
            tv_chargerportname.setTextColor(-0xcccccd)
            rb_chargerport.isChecked = false
            if (CommUtil.isNumeric(wscp.chargeinterfaceno)) {
                chargePort = wscp.chargeinterfaceno
                SPUtil.put(MyApp.instance, "chargePort", chargePort!!, SPUtil.chargestatus)
                tv_chargerportname.text = (Integer.valueOf(wscp.chargeinterfaceno) + 1).toString() + "号充电枪"
            } else {
                tv_chargerportname.text = wscp.chargeinterfaceno!! + "号充电枪"
            }

            tv_chargerport.text = wscp.chargeinterfaceno
            tv_chargerportstatus.text = "(故障)"
        } else if ("offline".equals(wscp.chargestatus!!, true)) {
            tv_chargerportname.setTextColor(-0xcccccd)
            rb_chargerport.isChecked = false
            if (CommUtil.isNumeric(wscp.chargeinterfaceno)) {
                chargePort = wscp.chargeinterfaceno
                SPUtil.put(MyApp.instance, "chargePort", chargePort!!, SPUtil.chargestatus)
                tv_chargerportname.text = (Integer.valueOf(wscp.chargeinterfaceno) + 1).toString() + "号充电枪"
            } else {
                tv_chargerportname.text = wscp.chargeinterfaceno!! + "号充电枪"
            }

            tv_chargerport.text = wscp.chargeinterfaceno
            tv_chargerportstatus.text = "(离线)"
        } else if ("chargestop".equals(wscp.chargestatus!!, true)) {
            tv_chargerportname.setTextColor(-0xcccccd)
            rb_chargerport.isChecked = false
            if (CommUtil.isNumeric(wscp.chargeinterfaceno)) {
                chargePort = wscp.chargeinterfaceno
                SPUtil.put(MyApp.instance, "chargePort", chargePort!!, SPUtil.chargestatus)
                tv_chargerportname.text = (Integer.valueOf(wscp.chargeinterfaceno) + 1).toString() + "号充电枪"
            } else {
                tv_chargerportname.text = wscp.chargeinterfaceno!! + "号充电枪"
            }

            tv_chargerport.text = wscp.chargeinterfaceno
            tv_chargerportstatus.text = "(等待拔枪)"
        } else {
            tv_chargerportname.setTextColor(-0xcccccd)
            rb_chargerport.isChecked = false
            if (CommUtil.isNumeric(wscp.chargeinterfaceno)) {
                chargePort = wscp.chargeinterfaceno
                SPUtil.put(MyApp.instance, "chargePort", chargePort!!, SPUtil.chargestatus)
                tv_chargerportname.text = (Integer.valueOf(wscp.chargeinterfaceno) + 1).toString() + "号充电枪"
            } else {
                tv_chargerportname.text = wscp.chargeinterfaceno!! + "号充电枪"
            }

            tv_chargerport.text = wscp.chargeinterfaceno
            tv_chargerportstatus.text = "(未知)"
        }
    }

    /**
     * Sets the start button from the gun list: null means the pile is offline (button disabled,
     * refresh shown); an empty list leaves erros null and enables the button; a non-empty list
     * without a ready gun disables it with the no-free-gun text.
     */
    private fun showChargerStatus(chargerstasus: List<ChargerPile>?) {
        var erros: String? = null
        if (chargerstasus == null) {
            btn_startcharging.isEnabled = false
            btn_startcharging.setBackgroundResource(R.drawable.btn_select_red)
            btn_startcharging.text = "桩离线"
            llayout_refresh.visibility = View.VISIBLE
        } else {
            val len = chargerstasus.size
            if (len > 0) {
                iv_chargerportdetail.visibility = View.VISIBLE
                var isready = 0
                // Stops at the first ready gun, so for guns [charging, ready, ready] the second
                // one is shown.
                for (i in chargerstasus.indices) {
                    val wscp = chargerstasus[i]
                    if ("ready".equals(wscp.chargestatus!!, true)) {
                        isready++
                        showChargingPile(wscp)
                        break
                    }
                }
                if (isready == 0) {
                    llayout_refresh.visibility = View.VISIBLE
                    erros = "没有空闲的充电枪"
                    iv_chargerportdetail.visibility = View.GONE
                    rb_chargerport.isChecked = false
                    tv_chargerportname.setTextColor(-0xcccccd)
                    tv_chargerportname.text = "没有空闲的充电枪"
                    tv_chargerport.text = ""
                    tv_chargerportstatus.text = ""
                } else {
                    llayout_refresh.visibility = View.GONE
                }
            }

            if (erros != null) {
                btn_startcharging.isEnabled = false
                btn_startcharging.setBackgroundResource(R.drawable.btn_select_red)
                btn_startcharging.text = erros
            } else {
                btn_startcharging.isEnabled = true
                btn_startcharging.setBackgroundResource(R.drawable.btn_select_blue)
                btn_startcharging.text = "启动充电"
            }
        }
    }

    /**
     * Dispatches manager replies by request code; each success resets that request's retry
     * counter.
     */
    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        if (code == MyConstant.GETAPPOINMENTLIST) {
            countA = 0
            mybespeakinfo = JSON.parseObject(rslBe!!.content, MyBespeakInfo::class.java)
            if (mybespeakinfo != null) {
                // Start is granted only if the reservation is for this pile and has status "1" or
                // "4", which also forces auto mode; any other reply keeps start blocked.
                if (cinfo!!.chargepointserialnumber == mybespeakinfo!!.chargepointserialnumber) {
                    if ("1" == mybespeakinfo!!.status || "4" == mybespeakinfo!!.status) {
                        isbespeak = true
                        tv_isappointment.text = "(您已预约了，可以启动充电)"
                        AutoClick()
                    } else {
                        tv_isappointment.text = "(此桩必须预约后才能启动充电,请先预约!)"
                        isbespeak = false
                    }
                } else {
                    tv_isappointment.text = "(此桩必须预约后才能启动充电,请先预约!)"
                    isbespeak = false
                }
            } else {
                tv_isappointment.text = "(此桩必须预约后才能启动充电,请先预约!)"
                isbespeak = false
            }
        } else if (code == MyConstant.CHARING) {
            checkConut = 0
            dialogStart.cancel()
            // The decision reads the flag from preferences rather than from the reply content.
            ischarging = SPUtil.get(MyApp.instance, "ischarging", false, SPUtil.chargestatus) as Boolean
            if (ischarging) {
                intentRuning()
            }
        } else if (code == MyConstant.NOCHARING) {
            checkConut = 0
        } else if (code == MyConstant.CHARGERINFO) {
            count = 0
            dialogStart.cancel()
            // The new info replaces both the stored copy and cinfo before re-rendering, so later
            // clicks and startChargingReady use it.
            val wsci_in = JSON.parseObject(rslBe!!.content, ChargePointInfo::class.java)
            SPUtil.save("chargerinfo", wsci_in!!, SPUtil.chargestatus)
            cinfo = wsci_in
            initData()
            showChargerStatus(wsci_in.chargingpile)
        } else if (code == MyConstant.STARPCHAR) {
            ToastUtils.toast(rslBe!!.rslmsg)
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val t = System.currentTimeMillis()
            val d = Timestamp(t)
            // Saves the local start time as yyyy-MM-dd HH:mm:ss; isResult true keeps the button
            // locked while the countdown polls, and false unlocks it.
            SPUtil.put(MyApp.instance, MyConstant.SP_CHARGINGINFO_STARTTIME, sdf.format(d), SPUtil.chargestatus)
            setStarBtn(rslBe.isResult)
        }
    }


    /**
     * Any failure stops the countdown and the dialog and resets the reservation counter; start and
     * status-check failures also clear ischarging and unlock the button.
     */
    override fun onFail(s: String?, code: Int) {
        cancleDial()
        countA = 0
        if (code == MyConstant.STARPCHAR) {
            count = 0
            ischarging = false
            setStarBtn(false)
            ToastUtils.toast(s)
        } else if (code == MyConstant.CHARING) {
            checkConut = 0
            ischarging = false
            setStarBtn(false)
        }
    }

    override fun logout() {
        mActivity.intent2w(13)
    }

    override fun layoutId(): Int {
        return R.layout.activity_chargingparamset
    }

    /**
     * true only relabels and disables the button, keeping its current background; false restores
     * the label, the blue background and the enabled state.
     */
    private fun setStarBtn(isStart: Boolean) {
        if (isStart) {
            btn_startcharging.text = "正在启动充电,请稍候"
            btn_startcharging.isEnabled = false
        } else {
            btn_startcharging.text = "启动充电"
            btn_startcharging.setBackgroundResource(R.drawable.btn_select_blue)
            btn_startcharging.isEnabled = true
        }
    }

    /**
     * Stops the countdown so its ticks no longer touch the dialog or the manager after the view is
     * gone.
     */
    override fun onDestroyView() {
        dialogStart.cancel()
        countDownTimer.cancel()
        super.onDestroyView()
    }

    private fun cancleDial() {
        dialogStart.cancel()
        countDownTimer.cancel()
    }

    /**
     * Clears the foreground flag set in onResume and stops any pending start wait when the page
     * leaves the screen.
     */
    override fun onStop() {
        BaseActivity.setChargeReadyForeground(false)
        super.onStop()
        cancleDial()
    }

    @SuppressLint("SimpleDateFormat")
    private fun startChargingReady() {
        if (CommUtil.isLogin()) {
            if (cinfo != null) {
                dialogStart.show()
                countDownTimer.start()
                var nnn = 0
                // Matches by exact string, so chargePort must equal a gun's chargeinterfaceno, as
                // set by showChargingPile or getRsl.
                for (i in cinfo!!.chargingpile!!.indices) {
                    if (cinfo!!.chargingpile!![i].chargeinterfaceno == chargePort) {
                        if ("ready".equals(cinfo!!.chargingpile!![i].chargestatus, true)) {
                            nnn = 1
                            val now = Timestamp(System.currentTimeMillis())
                            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            crecord = ChargingRecord()
                            crecord!!.chargingrecordrowid = System.currentTimeMillis()
                            crecord!!.chargernumber = cinfo!!.chargepointserialnumber
                            crecord!!.chargingtype = chargingtype
                            // chargingvalue is "0" in auto mode and must be numeric text here, or
                            // toFloat throws.
                            crecord!!.chargingvalue = chargingvalue!!.toFloat()
                            crecord!!.account = CommUtil.getAccount()
                            crecord!!.chargingstatus = 0
                            crecord!!.datadate = sdf.format(now)
                            crecord!!.recordtype = 0
                            // price and servicefees are parsed without a guard; onStart replaces
                            // null or empty values with "0.00".
                            crecord!!.price = java.lang.Float.valueOf(cinfo!!.price)
                            crecord!!.servicefees = java.lang.Float.valueOf(cinfo!!.servicefees)
                            ischarging = true
                            SPUtil.put(MyApp.instance, MyConstant.SP_CHARGING_STATUS, "ready", SPUtil.chargestatus)
                            CommUtil.setUserSetting(MyConstant.SP_CHARGINGINFO_RECORDID, crecord!!.chargingrecordrowid.toString())
                            CommUtil.setUserSetting(MyConstant.SP_CHARGINGINFO_CHARGERNUM, crecord!!.chargernumber)
                            MyApp.instance.addMap("chargerinfo", cinfo!!)
                            SPUtil.put(MyApp.instance, "chargePort", chargePort!!, SPUtil.chargestatus)
                            ccif.startCharing(cinfo!!.chargepointserialnumber, chargePort!!, ctype, chargingvalue.toString())
                        }
                    }
                }
                if (nnn == 0) {
                    cancleDial()
                    ToastUtils.toast("请选择空闲的充电枪!")
                    setStarBtn(false)
                    MyApp.instance.addMap("chargerinfo", cinfo!!)
                    val slpd = SelectPortDialog.newInstance(type)
                    slpd.setMyCallback(this)
                    slpd.show(mActivity.supportFragmentManager, "port")
                }
            }
        } else {
            ToastUtils.toastSys("充电请先登录账号")
            mActivity.intent2w(13)
        }
    }

    /**
     * Moves to the running screen (code 22): stops the wait, marks the status "charging" in
     * preferences and passes cinfo both in the app map and in the ChargeRunningBeans.
     */
    private fun intentRuning() {
        cancleDial()
        SPUtil.put(MyApp.instance, MyConstant.SP_CHARGING_STATUS, "charging", SPUtil.chargestatus)
        if (cinfo != null) {
            MyApp.instance.addMap("chargerinfo", cinfo!!)
        }
        val crb = ChargeRunningBeans()
        crb.cinfo = cinfo
        crb.code = 1
        crb.isCan = 0
        crb.isCharge = true
        mActivity.intent2w(22, null, null, crb)
    }

    /**
     * Receives dialog answers; the type parameter shadows the field, hence this.type below.
     */
    override fun getRsl(rsl: String?, type: Int) {
        // 123: 选择的充电枪编号
        if (type == 123) {
            // The label changes only when the picked gun is ready, for example rsl "1" on a ready
            // gun shows 2号充电枪, but chargePort is set either way.
            chargePorts = rsl?.toInt()!!
            chargePort = chargePorts.toString()
            for (j in cinfo!!.chargingpile!!.indices) {
                if (cinfo!!.chargingpile!![j].chargeinterfaceno == chargePort) {
                    if ("ready".equals(cinfo!!.chargingpile!![j].chargestatus, true)) {
                        tv_chargerportname.text = (chargePorts + 1).toString() + "号充电枪"
                    }
                }
            }
        } else {
            // A null answer drops the wheel choice and returns to auto mode; otherwise the value
            // is kept for the start click, for example type 1 with "20" shows 充电电量: 20 kWh.
            if (rsl == null) {
                AutoClick()
            } else {
                lv_chargepar.visibility = View.VISIBLE
                chargeValue = rsl
                this.type = type
                when (type) {
                    0 -> tv_chargeparam.text = "充电时长:  " + rsl + " min"
                    1 -> tv_chargeparam.text = "充电电量:  " + rsl + " kWh"
                    2 -> tv_chargeparam.text = "指定金额:  " + rsl + " 元"
                }
            }
        }
    }

    /**
     * Resets the page to not-charging: stops the wait and unlocks the start button.
     */
    fun dealPush() {
        cancleDial()
        ischarging = false
        setStarBtn(ischarging)
    }

    private fun getUserBespeakOrder() {
        appoinmentManager.getBespeakOrder(CommUtil.getAccount())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Reads the flag that newInstance stored; without arguments, ischarging stays false.
            ischarging = arguments!!.getSerializable("ischarging") as Boolean
        }
    }

    /**
     * Fills an empty price, service fee and level with defaults so that later parsing in initData
     * and startChargingReady gets numbers. It then either jumps straight to the running screen or
     * loads the scanned code used by getChargerInfo, and renders the page.
     */
    override fun onStart() {
        super.onStart()
        if (cinfo != null) {
            if (cinfo!!.price == null || cinfo!!.price == "") {
                cinfo!!.price = "0.00"
            }
            if (cinfo!!.servicefees == null || cinfo!!.servicefees == "") {
                cinfo!!.servicefees = "0.00"
            }
            if (cinfo!!.level == null || cinfo!!.level == "") {
                cinfo!!.level = "0"
            }
        }
        // When already charging, qcode is not loaded, but initData still runs below.
        if (ischarging) {
            intentRuning()
        } else {
            qcode = SPUtil.get(MyApp.instance, SPUtil.scan_qcode, "", SPUtil.chargerecord) as String
        }

        llayout_auto.visibility = View.VISIBLE
        llayout_energy.visibility = View.VISIBLE
        initData()
    }

    override fun onResume() {
        super.onResume()
        // Paired with the false flag set in onStop.
        BaseActivity.setChargeReadyForeground(true)
    }

    companion object {

        /**
         * The flag is stored as a Serializable, and onCreate casts it back to Boolean.
         */
        fun newInstance(ischarging: Boolean): FragmentChargingReady {
            val fragmentChargingStart = FragmentChargingReady()
            val bundle = Bundle()
            bundle.putSerializable("ischarging", ischarging)
            fragmentChargingStart.arguments = bundle
            return fragmentChargingStart
        }
    }

}
