/*
 * Shows a charging session in progress and lets the user stop it. Arguments and SPUtil stores
 * supply the charger, record and status. CheckChargingInfoManager requests return through the
 * RslHandler callbacks, keyed by MyConstant codes, and those callbacks drive retry counters, the
 * countdown dialogs and navigation through mActivity. Push codes from the arguments or from
 * dealPush go through dealCode, which sets the menu stop button via setChargeBtn. onCreate must
 * run before initV, because getData reads crb and initV creates ccif, which the polling Timer, the
 * countdown and every callback depend on.
 */
package com.elnovia.icsp

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.Toolbar
import android.text.Html
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar
import android.widget.TextView

import cn.jpush.android.api.JPushInterface

import com.alibaba.fastjson.JSON
import com.elnovia.icsp.base.BaseActivity
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.ChargePointInfo
import com.elnovia.icsp.beans.ChargeRunningBeans
import com.elnovia.icsp.beans.ChargingRecord
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.charger.Activity_ChargerPrice_PopupWindow
import com.elnovia.icsp.dialog.MyProgressDialog
import com.elnovia.icsp.manager.CheckChargingInfoManager
import com.elnovia.icsp.tools.util.SPUtil
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.NewUtils
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler

import kotlinx.android.synthetic.main.fragment_charging_running.*

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Timer
import java.util.TimerTask

/**
 * 充电运行中
 */
class FragmentChargeRunning : MyBaseFragment(), RslHandler {
    /**
     * Rotation of the inner ring. Started in startAnim and cancelled in onDestroyView.
     */
    private var rotation: ObjectAnimator? = null
    /**
     * Copied from crb.isCan. dealCode compares it with 11 for push code 6021 and with 9 for 6028
     * to choose between disabling the button and keeping it enabled.
     */
    private var iscan: Int = 5
    /**
     * Set only by dealPush for push code 6029. dealCode treats the bill as ready only when this is
     * empty and orderno is set.
     */
    private var error: String? = null
    /**
     * Counts STOPCHAR errors. It is incremented before the check, so errors one to three resend
     * the stop and the fourth gives up and removes the fragment. A successful stop resets it to 0.
     */
    private var stopChargingCount: Int = 0
    /**
     * Counts countdowns that finished while the status was still charging or begin. A CHARING
     * result restarts the stop only while this is below 3. Confirming a stop resets it.
     */
    private var stopCount: Int = 0
    /**
     * GETCHARING error retries, capped at three. Any GETCHARING success or failure resets it.
     */
    private var countInfo: Int = 0
    /**
     * Charging type from the stored record, lowercased before picking the label. It keeps its old
     * value when no record exists.
     */
    private var ctype: String? = "Auto"
    /**
     * Read in getData from user settings. Every ccif request unwraps it with !!, so getData must
     * have found a value before any request.
     */
    private var sp_chargernumber: String? = null
    /**
     * Port index kept as a string. initV loads it from the store and GETCHARING results replace
     * it. CHARGERINFO uses it as a list index, so it must parse to an Int within the pile list.
     */
    private var chargePort: String? = "0"
    /**
     * Order number used for navigation. It is filled by push code 6029 or by a stop result that
     * has content.
     */
    private var orderno: String? = ""
    /**
     * Effective countdown length. 30000 selects the dialogStart path and 15000 selects the
     * dialogStartE path. The timer is constructed while this is still 30000, so onTick offsets
     * every tick by the difference.
     */
    private var timerL: Long = 30000L
    private var pushCode: Int = 0
    @SuppressLint("SimpleDateFormat")
    private var sdf: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    private var timeS: String = SPUtil.get(
        MyApp.instance,
        MyConstant.SP_CHARGINGINFO_STARTTIME,
        sdf.format(System.currentTimeMillis() / 1000),
        SPUtil.chargestatus
    ) as String
    /**
     * Mirrored into the store key "ischarging" by setChargeBtn and dealPush.
     */
    private var ischarging: Boolean = false
    /**
     * One Timer for the fragment's lifetime. initData schedules a fresh MyTimerTask on it. It is
     * cancelled only in onDestroy, after which it cannot accept tasks.
     */
    private val timer = Timer()
    /**
     * Assigned in onCreate only when arguments exist. getData reads it unchecked, so the fragment
     * has to be built with arguments, as newInstance does.
     */
    lateinit var crb: ChargeRunningBeans
    private var myTimerTask: MyTimerTask? = null
    private var cinfo: ChargePointInfo? = null
    private var startTime: String? = null
    private var chargeTime: String? = null
    /**
     * True while a stop the user confirmed on an active session is pending. CHARING results are
     * ignored during that time. cancleDial and the countdown's onFinish clear it.
     */
    private var isChargeStopping: Boolean = false
    private var chargeMoney: String? = null
    private var electricityAmount: String? = null
    /**
     * Cached copy of SP_CHARGING_STATUS. It is re-read in getData, on a CHARING result and on stop
     * confirmation. The code compares it with charging, begin and pay.
     */
    private var sp_chargingstatus: String = ""
    private var crecords: ChargingRecord? = null
    /**
     * Progress dialog for the 30-second wait. dialogStartE below serves the 15-second wait that
     * follows a stopped state.
     */
    private var dialogStart: MyProgressDialog? = null
    private var dialogStartE: MyProgressDialog? = null
    private var builder: AlertDialog.Builder? = null
    private var orderstatus: String? = null
    private var alertDialog: AlertDialog? = null
    /**
     * CHARING error retries, up to three. Reset on CHARING and NOCHARING results.
     */
    private var checkConut: Int = 0
    private var chargestatus: String? = null
    /**
     * True between onStart and onStop. It is passed as the flag argument to toast calls.
     */
    var isShow: Boolean = false

    /**
     * Built for 30 s with 1-second ticks. onTick shows the remaining seconds in whichever dialog
     * matches timerL and re-checks charging info every fifth second.
     */
    @SuppressLint("SetTextI18n")
    private val countDownTimer = object : CountDownTimer(timerL, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            // The timer is built for 30 s, so a shorter timerL is measured from the same start.
            val left: Long = millisUntilFinished - (30000L - timerL)
            if (left <= 0) {
                // Cancels the underlying 30-second timer so no further ticks arrive, then runs the
                // finish logic once on the handler.
                mHandler.post { cancel(); onFinish() }
                return
            }
            val s: Long = left / 1000
            if (timerL == 30000L) {
                dialogStart?.setMessage("\u6b63\u5728\u83b7\u53d6\u4fe1\u606f\uff0c\u8bf7\u7a0d\u7b49...  " + s + "s")
            } else {
                dialogStartE?.setMessage("\u6b63\u5728\u83b7\u53d6\u4fe1\u606f\uff0c\u8bf7\u7a0d\u7b49...  " + s + "s")
            }
            // Fires at 25, 20, 15 and so on. It also fires when under a second remains, because s
            // is then 0.
            if (s.toInt() % 5 == 0) {
                ccif.checkChargingInfo()
            }
        }

        // On the 30-second path, the dialog closes. If the session still looks active, the stop
        // attempt is counted, the state is re-checked and the button is re-enabled. On the
        // 15-second path, the screen moves to the order view when logged in.
        override fun onFinish() {
            isChargeStopping = false
            if (timerL == 30000L) {
                dialogStart?.setCancelable(true)
                dialogStart?.cancel()
                if (cinfo != null && (sp_chargingstatus == "charging" || sp_chargingstatus == "begin")) {
                    stopCount++
                    ccif.checkChargingInfo()
                    setChargeBtn(true, null)
                }

            } else {
                dialogStartE?.setCancelable(true)
                dialogStartE?.cancel()
                // Restores the default so the next start uses the 30-second path and dialogStart.
                timerL = 30000
                if (CommUtil.isLogin()) {
                    this@FragmentChargeRunning.mActivity.rmAllFrag()
                    this@FragmentChargeRunning.mActivity.intent2w(14, "3", orderno)
                }
            }
        }
    }

    /**
     * Retries failed requests according to their code. CHARING and GETCHARING allow three retries
     * each, STOPCHAR gives up after three, and CHARGERINFO retries without limit.
     */
    override fun onError(code: Int) {
        if (code == MyConstant.CHARING) {
            if (checkConut < 3) {
                ccif.checkChargingInfo()
                checkConut++
            }
        } else if (code == MyConstant.STOPCHAR) {
            stopChargingCount++
            if (stopChargingCount <= 3) {
                ccif.stopCharging(sp_chargernumber!!, chargePort!!)
            } else {
                cancleDial()
                ToastUtils.toast("\u5f53\u524d\u505c\u6b62\u5145\u7535\u53d1\u751f\u5f02\u5e38\u72b6\u6001\uff0c\u8bf7\u91cd\u8bd5\uff01", isShow)
                mActivity.removeFrag()
            }
        } else if (code == MyConstant.CHARGERINFO) {
            ccif.getChargerInfo(sp_chargernumber!!)
        } else if (code == MyConstant.GETCHARING) {
            if (countInfo < 3) {
                countInfo++
                ccif.getChargingInfo(sp_chargernumber!!, chargePort!!)
            }
        }

    }

    companion object {
        /**
         * Puts the bean under the key that onCreate reads back as crb.
         */
        fun newInstance(crb: ChargeRunningBeans): FragmentChargeRunning {
            val fragmentChargeRunning = FragmentChargeRunning()
            val bundle = Bundle()
            bundle.putSerializable("crb", crb)
            fragmentChargeRunning.arguments = bundle
            return fragmentChargeRunning
        }

    }

    /**
     * Created in initV with this fragment as the result handler. All requests go through it and
     * come back to onSuccess, onError or onFail.
     */
    private lateinit var ccif: CheckChargingInfoManager
    /**
     * Dispatches a successful result by its request code. Each branch updates state, dialogs or
     * navigation for that request.
     */
    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        when (code) {
            MyConstant.CHARING -> {
                // While a user-started stop is pending, CHARING results are ignored. The flag is
                // set by the stop dialog and cleared when the countdown finishes or is cancelled.
                if (!isChargeStopping) {
                    cancleDial()
                    checkConut = 0
                    sp_chargingstatus = SPUtil.get(
                        MyApp.instance, MyConstant.SP_CHARGING_STATUS,
                        "", SPUtil.chargestatus
                    ) as String
                    // If the stored status still says charging after the check, the stop is
                    // re-sent with the dialog and countdown, at most while stopCount is below 3.
                    // Any other status is treated as finished.
                    if (sp_chargingstatus == "charging") {
                        if (stopCount < 3) {
                            dialogStart?.show()
                            countDownTimer.start()
                            ccif.stopCharging(sp_chargernumber!!, chargePort!!)
                        }
                    } else {
                        showFinishInfo()
                    }
                }
            }
            // The charger reports that charging has ended. The dialogs close and the button is
            // disabled, then the user goes to the order view when logged in, or the fragment is
            // popped otherwise.
            MyConstant.NOCHARING -> {
                cancleDial()
                checkConut = 0
                setChargeBtn(false, "\u5145\u7535\u5df2\u505c\u6b62\uff0c\u8bf7\u67e5\u770b\u4f60\u7684\u8ba2\u5355\u8bb0\u5f55")
                ToastUtils.toast("\u5145\u7535\u5df2\u505c\u6b62\uff0c\u8bf7\u67e5\u770b\u4f60\u7684\u8ba2\u5355\u8bb0\u5f55", isShow)
                if (CommUtil.isLogin()) {
                    mActivity.rmAllFrag()
                    mActivity.intent2w(14, "3", orderno)
                } else {
                    mActivity.removeFrag()
                }
            }
            MyConstant.STOPCHAR -> {
                // A successful stop resets the retry counter and stops the elapsed-time ticker, so
                // the duration shown freezes. The stop's order is the one settled afterwards.
                stopChargingCount = 0
                ToastUtils.toast(rslBe!!.rslmsg)
                if (!CommUtil.isNull(rslBe.content)) orderno = rslBe.content
                mHandler.removeCallbacks(TimerRunnable)
            }
            // The fields are cleared first. A result without content therefore leaves them empty,
            // and the elapsed-time ticker then shows its placeholder.
            MyConstant.GETCHARING -> {
                countInfo = 0
                chargeTime = ""
                startTime = ""
                chargeMoney = ""
                electricityAmount = ""
                if (!CommUtil.isNull(rslBe!!.content)) {
                    val content = rslBe.content
                    // The whole content is lowercased, values included, before it is parsed into
                    // ChargePointInfo.
                    val s = content!!.toLowerCase()
                    cinfo = JSON.parseObject(s, ChargePointInfo::class.java)
                    // The port from the result replaces the stored one and must be present,
                    // because of the !!.
                    chargePort = cinfo!!.chargeport!!
                    chargeTime = cinfo!!.chargetime
                    startTime = cinfo!!.starttime
                    chargeMoney = cinfo!!.chargemoney
                    electricityAmount = cinfo!!.electricityamount
                    showData()
                }

            }
            // Saves the charger under chargerinfo, which getData reads next time. It then takes
            // the status of the pile at the chargePort index, lowercased.
            MyConstant.CHARGERINFO -> {
                val wsci = JSON.parseObject(rslBe!!.content, ChargePointInfo::class.java)
                SPUtil.save("chargerinfo", wsci, SPUtil.chargestatus)
                cinfo = wsci

                // Without a pile list the field keeps the status from an earlier result, or null
                // on the first call.
                if (cinfo != null && cinfo!!.chargingpile != null) {
                    this.chargestatus = cinfo!!.chargingpile!![chargePort!!.toInt()].chargestatus!!.toLowerCase()
                }
                if (chargestatus != null) {
                    when (chargestatus) {
                        "faulted" -> {
                            ToastUtils.toast("\u6869\u53d1\u751f\u6545\u969c\uff0c\u8bf7\u786e\u8ba4\u6025\u505c\u6309\u626d\u662f\u5426\u590d\u4f4d!", isShow)
                        }
                        "ready" -> {
                            ToastUtils.toast("\u6869\u51c6\u5907\u5c31\u7eea!!!", isShow)
                        }
                        "offline" -> {
                            ToastUtils.toast("\u6869\u5df2\u79bb\u7ebf\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5!", isShow)
                        }
                        else -> {
                        }
                    }

                }

                // Any status other than charging, including null, leaves this screen for
                // intent2w(23, …).
                if (chargestatus != "charging") {
                    mActivity.rmAllFrag()
                    mActivity.intent2w(
                        23,
                        null,
                        null,
                        null,
                        false
                    )
                }

            }
            else -> {
            }
        }
    }


    /**
     * Passes a non-null message to setChargeBtn. That switches the countdown to the 15-second
     * dialogStartE path unless it is already running.
     */
    private fun showFinishInfo() {
        ToastUtils.toast("\u5145\u7535\u5df2\u505c\u6b62\uff0c\u8bf7\u62d4\u51fa\u5145\u7535\u67aa\uff01", isShow)
        setChargeBtn(false, "\u5145\u7535\u5df2\u505c\u6b62\uff0c\u8bf7\u62d4\u51fa\u5145\u7535\u67aa\uff01")
    }

    /**
     * A failed stop is followed by a state check rather than a resend. A failed NOCHARING check is
     * treated as a finished session. A failed info request only clears the shown values.
     */
    override fun onFail(s: String?, code: Int) {

        when (code) {
            MyConstant.STOPCHAR -> {
                ccif.checkChargingInfo()
            }
            MyConstant.NOCHARING -> {
                checkConut = 0
                cancleDial()
                showFinishInfo()
            }
            MyConstant.GETCHARING -> {
                countInfo = 0
                chargeTime = ""
                startTime = ""
                chargeMoney = ""
                electricityAmount = ""
            }
        }
    }

    /**
     * Hides the title views that setTitle showed, before the base logout runs.
     */
    override fun logout() {
        mActivity.findViewById<TextView>(R.id.tv_o_my).visibility = View.GONE
        mActivity.findViewById<ProgressBar>(R.id.progressbars).visibility = View.GONE
        super.logout()
    }

    /**
     * getData must come first, since it sets cinfo and sp_chargernumber from crb. Then ccif is
     * created and the charger info request is issued. chargePort is loaded from the store after
     * the request is sent, and the result uses whatever chargePort holds when it arrives.
     */
    override fun initV() {
        getData()
        builder = AlertDialog.Builder(mActivity)
        ccif = CheckChargingInfoManager(this)
        ccif.getChargerInfo(sp_chargernumber!!)
        chargePort = SPUtil.get(MyApp.instance, "chargePort", chargePort!!, SPUtil.chargestatus) as String?
        dialogStart = MyProgressDialog(mActivity)
        dialogStart?.setCancelable(true)
        dialogStartE = MyProgressDialog(mActivity)
        dialogStartE?.setCancelable(true)
        // setChargeBtn uses cBtn?., so calls made before the options menu exists only update
        // flags, store values and toasts.
        dealCode()
        btn_chargepoint_info.isSelected = true
        initData()
        startAnim()
        // The toolbar back arrow clears the fragment stack before removing this fragment.
        mActivity.findViewById<Toolbar>(R.id.tb_title).setNavigationOnClickListener {
            mActivity.rmAllFrag()
            mActivity.removeFrag(true)
        }

    }


    /**
     * Enables the options menu that carries the stop button, and copies the push state from the
     * bean. For push code 6029 the order number and status are taken from the arguments when
     * present.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        if (arguments != null) {
            crb = arguments!!.getSerializable("crb") as ChargeRunningBeans
            ischarging = crb.isCharge
            pushCode = crb.code
            iscan = crb.isCan
            if (pushCode == 6029) {
                if (arguments!!.getSerializable("orderno") != null) {
                    orderno = arguments!!.getSerializable("orderno") as String
                    orderstatus = arguments!!.getSerializable("orderstatus") as String
                }
            }
        }
    }

    /**
     * The bean's charger wins over the stored chargerinfo entry, and that entry is removed from
     * MyApp's map afterwards. The record, charger number and status are read fresh.
     */
    private fun getData() {
        if (crb.cinfo != null) {
            cinfo = crb!!.cinfo
        } else {
            cinfo = SPUtil.get("chargerinfo", SPUtil.chargestatus) as ChargePointInfo?
        }
        MyApp.instance!!.removeMap("chargerinfo")
        crecords = SPUtil.get(MyConstant.SP_CRECORD, SPUtil.chargerecord) as ChargingRecord?
        sp_chargernumber = CommUtil.getUserSetting(MyConstant.SP_CHARGINGINFO_CHARGERNUM)
        sp_chargingstatus = SPUtil.get(
            MyApp.instance,
            MyConstant.SP_CHARGING_STATUS, "", SPUtil.chargestatus
        ) as String
    }

    /**
     * The previous poll task is cancelled before a new one is scheduled with no delay and a
     * 30-second period. The first GETCHARING request is therefore sent at once.
     */
    @SuppressLint("SetTextI18n")
    private fun initData() {
        if (myTimerTask != null) {
            myTimerTask!!.cancel()
        }
        myTimerTask = MyTimerTask()
        timer.schedule(myTimerTask, 0, 30000)
        if (cinfo != null) {
            tv_chargepoint_name.text = cinfo!!.chargepointname
            et_charge_no.setText("\u6869\u7f16\u53f7:" + cinfo!!.chargepointserialnumber)
            tv_voltage.text = "\u7535    \u538b:" + cinfo!!.dvdef + "V"
            tv_parking_fee.text = "\u505c\u8f66\u8d39:\u672a\u77e5"
            tv_type.text = "\u6869\u7c7b\u578b:" + cinfo!!.chargeType()
            tv_current.text = "\u7535    \u6d41:" + cinfo!!.dldef + "A"
            tv_chargingprice.text = "\u5145\u7535\u8d39:" + cinfo!!.price + "\u5143/\u5ea6"
            tv_chargingfees.text = "\u670d\u52a1\u8d39:" + cinfo!!.servicefees + "\u5143/\u5ea6"
            val crecord = SPUtil.get("crecord", SPUtil.chargerecord) as ChargingRecord?
            if (crecord != null) {
                tv_stopCode.text = NewUtils.formatTransactionid(crecord.transactionid)
                ctype = crecord.chargingtype
                val toUpperCase = ctype!!.toLowerCase()
                // Types not listed leave the label unchanged.
                when (toUpperCase) {
                    "auto" -> {
                        tv_chargingtype.text = "\u81ea\u52a8\u5145\u6ee1"
                    }
                    "time", "appointment_time" -> {
                        tv_chargingtype.text = "\u6309\u6307\u5b9a\u65f6\u957f"
                    }
                    "money" -> {
                        tv_chargingtype.text = "\u6309\u6307\u5b9a\u91d1\u989d"
                    }
                    "energy" -> {
                        tv_chargingtype.text = "\u6309\u6307\u5b9a\u7535\u91cf"
                    }
                }
            }
        }
    }

    /**
     * Rotates the ring from 0 to 359 degrees every 3 s, linearly and without end.
     */
    private fun startAnim() {
        rotation = ObjectAnimator.ofFloat(iv_cycle_inner, "rotation", 0.0f, 359.0f)
        rotation!!.repeatCount = ObjectAnimator.INFINITE
        rotation!!.interpolator = LinearInterpolator()
        rotation!!.duration = 3000
        rotation!!.start()
    }

    /**
     * Entry point for later pushes. It updates the push state and persists ischarging. For push
     * code 6029 with an order number it goes straight to payment and skips dealCode.
     */
    fun dealPush(crb: ChargeRunningBeans) {
        pushCode = crb.code
        iscan = crb.isCan
        ischarging = crb.isCharge
        SPUtil.put(MyApp.instance, "ischarging", ischarging, SPUtil.chargestatus)
        if (pushCode == 6029) {
            orderno = crb.orderNo
            error = crb.error
            orderstatus = crb.orderStatus
            if (!CommUtil.isNull(orderno)) {
                //去支付流程
                setChargeBtn(false, null)
                ToastUtils.toast("\u8d26\u5355\u5df2\u751f\u6210\uff0c\u8bf7\u652f\u4ed8\uff01", isShow)
                showPayInfo()
                return
            }
        }
        dealCode()
    }

    /**
     * Marks the page as showing. The static foreground flag and the isfront store key are set
     * before and after the base call respectively.
     */
    override fun onStart() {
        isShow = true
        BaseActivity.isChagringForeground = true
        super.onStart()
        SPUtil.put(MyApp.instance, "isfront", true, SPUtil.chargestatus)
    }

    /**
     * Parses the power samples and refreshes every label from cinfo, or shows placeholders when
     * cinfo is null. It restarts the elapsed-time ticker and finally sets the button or moves to
     * payment according to sp_chargingstatus.
     */
    private fun showData() {
        val powers = cinfo!!.powerlists
        if (!CommUtil.isNull(powers)) {
            powerList.clear()
            // Splits on commas with optional spaces and drops trailing empties. For example, "
            // 1.2, 3.4,5" becomes 1.2, 3.4 and 5.0. A non-numeric piece throws in toFloat. An
            // empty list keeps the previous curve.
            val po = powers!!.trim().split("\\s*,\\s*".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            var p: String
            for (strings in po) {
                p = strings
                powerList.add(p.toFloat())
            }
        }
        val crecord = SPUtil.get("crecord", SPUtil.chargerecord) as ChargingRecord?

        if (cinfo != null) {
            // When the charger has no name, the site name is shown instead.
            if (CommUtil.isNull(cinfo!!.chargepointname)) {
                tv_chargepoint_name.text = cinfo!!.sitename
            } else {
                tv_chargepoint_name.text = cinfo!!.chargepointname
            }
            et_charge_no.setText("\u6869\u7f16\u53f7:" + cinfo!!.chargepointserialnumber)
            tv_voltage.text = "\u7535    \u538b:" + cinfo!!.dvdef + "V"
            tv_parking_fee.text = "\u505c\u8f66\u8d39:\u672a\u77e5"
            tv_type.text = "\u6869\u7c7b\u578b:" + cinfo!!.chargeType()
            tv_current.text = "\u7535    \u6d41:" + cinfo!!.dldef + "A"
            tv_chargingprice.text = "\u5145\u7535\u8d39:" + cinfo!!.price + "\u5143/\u5ea6"
            tv_chargingfees.text = "\u670d\u52a1\u8d39:" + cinfo!!.servicefees + "\u5143/\u5ea6"
            tv_stopCode.text = NewUtils.formatTransactionid(crecord?.transactionid)
        } else {
            tv_stopCode.text = "\u83b7\u53d6\u4e2d"
            et_charge_no.setText("\u6869\u7f16\u53f7:" + crecord?.chargernumber)
            tv_voltage.text = "\u7535    \u538b:\u83b7\u53d6\u4e2d"
            tv_parking_fee.text = "\u505c\u8f66\u8d39:\u83b7\u53d6\u4e2d"
            tv_type.text = "\u6869\u7c7b\u578b:\u83b7\u53d6\u4e2d"
            tv_current.text = "\u7535    \u6d41:\u83b7\u53d6\u4e2d"
            tv_chargingprice.text = "\u5145\u7535\u8d39:\u83b7\u53d6\u4e2d"
            tv_chargingfees.text = "\u670d\u52a1\u8d39:\u83b7\u53d6\u4e2d"
        }

        // Without a stored record the charging type keeps its last value, as in initData.
        ctype = crecord?.chargingtype ?: ctype
        val toUpperCase = ctype!!.toLowerCase()
        when (toUpperCase) {
            "auto" -> {
                tv_chargingtype.text = "\u81ea\u52a8\u5145\u6ee1"
            }
            "time", "appointment_time" -> {
                tv_chargingtype.text = "\u6309\u6307\u5b9a\u65f6\u957f"
            }
            "money" -> {
                tv_chargingtype.text = "\u6309\u6307\u5b9a\u91d1\u989d"
            }
            "energy" -> {
                tv_chargingtype.text = "\u6309\u6307\u5b9a\u7535\u91cf"
            }
        }
        // Removing before posting keeps a single ticker chain. Without the removal, each showData
        // call would add another chain that updates once per second.
        mHandler.removeCallbacks(TimerRunnable)
        countTimer()
        val money: String = if (CommUtil.isNull(chargeMoney)) {
            "\u83b7\u53d6\u4e2d"
        } else {
            chargeMoney + "元"
        }
        tv_charge_money.text = Html.fromHtml(
            "<font color='#ffffff'>" + money + "</font>" + "<br>" + "<font color='#333333'>" +
                    "\u5145\u7535\u91d1\u989d\uff08\u9884\u4f30\uff09" + "</font>"
        )
        val s: String = if (CommUtil.isNull(electricityAmount)) {
            "\u83b7\u53d6\u4e2d"
        } else {
            electricityAmount + "kWh"
        }
        tv_chargecomsume.text = s
        val sTime: String = if (CommUtil.isNull(startTime)) {
            "\u83b7\u53d6\u4e2d"
        } else {
            // Elapsed milliseconds since the parsed start, with negative values clamped to 0, then
            // converted to seconds. For example, a start at 10:00:00 with the clock at 10:01:05
            // gives 65000 ms, which is 65 s.
            var t = (System.currentTimeMillis() - sdf.parse(startTime)!!.getTime())
            if (t < 0) {
                t = 0
            }
            CommUtil.s2HMS(t / 1000)
        }
        tv_timeconsume.text = Html.fromHtml(
            "<font color='#ffffff'>" + sTime + "</font>" + "<br>" + "<font color='#333333'>"
                    + "\u5145\u7535\u65f6\u957f" + "</font>"
        )
        if (sp_chargingstatus == "charging") {
            setChargeBtn(true, null)
        } else if (sp_chargingstatus == "pay") {
            showPayInfo()
        }
    }

    /**
     * Applies a push code to the button and dialogs. Codes not listed change nothing.
     */
    @SuppressLint("SetTextI18n")
    private fun dealCode() {

        when (pushCode) {
            6023 -> {
                ischarging = true
                setChargeBtn(true, null)
            }
            6024 -> {
                crecords = SPUtil.get(MyConstant.SP_CRECORD, SPUtil.chargerecord) as ChargingRecord?
                //充电中
                setChargeBtn(true, null)
                if (crecords != null) {
                    val energyconsume = crecords!!.energyconsume!!
                    tv_chargecomsume.text = "" + energyconsume + "kWh"
                }
            }
            6026 -> {
                setChargeBtn(true, null)
            }
            6021 -> {
                // With iscan 11 the button is disabled. Otherwise a toast appears and the button
                // stays enabled.
                if (iscan == 11) {
                    setChargeBtn(false, null)
                } else {
                    //暂时无法停止
                    ToastUtils.toast("\u6682\u65f6\u65e0\u6cd5\u505c\u6b62\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01", isShow)
                    setChargeBtn(true, null)
                }
            }
            6022 -> {
                ToastUtils.toast("\u5145\u7535\u5df2\u505c\u6b62\uff0c\u53ef\u4ee5\u62d4\u51fa\u5145\u7535\u67aa\uff01", isShow)
                setChargeBtn(false, "\u5145\u7535\u5df2\u505c\u6b62\uff0c\u53ef\u4ee5\u62d4\u51fa\u5145\u7535\u67aa\uff01")
            }
            6025 -> {
                cancleDial()
                showFinishInfo()
            }
            6029 -> {
                //订单已生成
                cancleDial()
                // The bill counts as ready only when no error came with it and an order number
                // exists. Otherwise the message passed to setChargeBtn triggers navigation to the
                // order view when logged in.
                if (CommUtil.isNull(error) && !CommUtil.isNull(orderno)) {
                    ToastUtils.toast("\u8d26\u5355\u5df2\u751f\u6210\uff0c\u8bf7\u652f\u4ed8\uff01", isShow)
                    setChargeBtn(false, "\u8d26\u5355\u5df2\u751f\u6210\uff0c\u8bf7\u652f\u4ed8\uff01")
                    showData()
                } else {
                    setChargeBtn(false, "\u8ba2\u5355\u751f\u6210\u4e2d\uff01")
                }
            }
            7004 -> {
                cancleDial()
                mActivity.removeFrag()
            }

            6028 -> {
                //充电停止
                cancleDial()
                if (iscan == 9) {
                    showFinishInfo()
                } else {
                    ToastUtils.toast("\u6682\u65f6\u65e0\u6cd5\u505c\u6b62\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01", isShow)
                    setChargeBtn(true, null)
                }
            }
        }
    }

    /**
     * A true isCharge enables the stop button, restores its title and persists the flag. A false
     * one disables the button. A message then sets the title and either navigates or, while
     * stopped, swaps in the 15-second countdown.
     */
    fun setChargeBtn(isCharge: Boolean, msg: String?) {
        if (isCharge) {
            ischarging = true
            SPUtil.put(MyApp.instance, "ischarging", true, SPUtil.chargestatus)
            cBtn?.isEnabled = true

            cBtn?.setTitle(getString(R.string.chargingstop))
        } else {
            ischarging = false
            cBtn?.isEnabled = false

            ToastUtils.toast("\u5145\u7535\u505c\u6b62", isShow)
            SPUtil.put(MyApp.instance, "ischarging", false, SPUtil.chargestatus)
        }
        if (msg != null) {
            ToastUtils.toast(msg, isShow)
            cBtn?.setTitle(msg)
            // Only this exact message navigates. dealCode passes it for push code 6029 when the
            // bill is not ready.
            if (msg == "\u8ba2\u5355\u751f\u6210\u4e2d\uff01") {//"订单生成中！"
                if (CommUtil.isLogin()) {
                    this@FragmentChargeRunning.mActivity.rmAllFrag()
                    this@FragmentChargeRunning.mActivity.intent2w(14, "3", orderno)
                }
            } else {
                if (!ischarging) {
                    // The guard stops repeated calls from restarting the 15-second wait. The timer
                    // restarts from its 30-second base, and onTick subtracts 15000 from every
                    // tick, so the dialog counts down from 14.
                    if (timerL != 15000L) {
                        dialogStart?.cancel()
                        countDownTimer.cancel()
                        dialogStartE?.show()
                        dialogStartE?.setCancelable(false)
                        timerL = 15000
                        countDownTimer.start()
                    }
                }
            }
        }
    }


    /**
     * Clears the foreground flags and closes the dialogs. cancleDial also stops the countdown and
     * any pending stop wait.
     */
    override fun onStop() {
        isShow = false
        BaseActivity.isChagringForeground = false
        super.onStop()
        SPUtil.put(MyApp.instance, "isfront", false, SPUtil.chargestatus)
        cancleDial()
    }


    /**
     * Stops the animation, the poll task, the ticker and the countdown, since they touch views.
     * The Timer itself survives until onDestroy, because initData schedules a new task on it if
     * the view is recreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (rotation != null) rotation!!.cancel()
        if (myTimerTask != null) {
            myTimerTask!!.cancel()
        }
        mHandler.removeCallbacks(TimerRunnable)
        isShow = false
        countDownTimer.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
    }

    override fun setPageName(): String? {
        return getString(R.string.charging_page)
    }

    override fun layoutId(): Int {
        return R.layout.fragment_charging_running
    }


    /**
     * btn_power and btn_chargepoint_info switch panels. btn_price opens the price popup only for
     * chargingtype 2 when price2, price3 and price4 differ; any of them being null throws.
     * btn_storageB removes the fragment.
     */
    override fun myClick(v: View) {
        when (v.id) {
            R.id.btn_power -> clickEvent(0)
            R.id.btn_chargepoint_info -> clickEvent(1)
            R.id.btn_price -> {
                if (cinfo == null || cinfo!!.chargingtype == "1") return
                if (cinfo!!.chargingtype == "2") {
                    val p2 = cinfo!!.price2!!.toFloat()
                    val p3 = cinfo!!.price3!!.toFloat()
                    val p4 = cinfo!!.price4!!.toFloat()
                    if (p2 == p3 && p3 == p4) return
                    val acpp =
                        Activity_ChargerPrice_PopupWindow(mActivity, cinfo!!)
                    val layout = mActivity.findViewById<AppBarLayout>(R.id.app_bar)
                    acpp.showPopupWindow(layout)
                }
            }
            R.id.btn_storageB -> {//返回图标
                mActivity.removeFrag(true)
            }
        }
    }

    /**
     * Menu item that acts as the stop button. It stays null until onCreateOptionsMenu runs.
     */
    var cBtn: MenuItem? = null
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        menu?.clear()
        inflater?.inflate(R.menu.right_tx, menu)
        cBtn = menu?.findItem(R.id.menu_private)
        cBtn?.setTitle(getString(R.string.chargingstop))
    }

    /**
     * Works only with a network connection. The shared builder gets new listeners on each tap. The
     * positive button keeps charging and the negative button sends the stop.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.menu_private -> {//停止充电
                if (CommUtil.isNetConn()) {
                    builder!!.setTitle("\u505c\u6b62\u5145\u7535")
                    builder!!.setMessage("\u4f60\u786e\u5b9a\u8981\u505c\u6b62\u5145\u7535\u5417\uff1f")
                    builder!!.setPositiveButton("\u7ee7\u7eed\u5145\u7535") { dialog, _ ->
                        dialog.dismiss()
                    }
                    builder!!.setNegativeButton("\u505c\u6b62\u5145\u7535") { dialog, _ ->
                        if (JPushInterface.isPushStopped(MyApp.instance)) {
                            JPushInterface.resumePush(MyApp.instance)
                        }
                        stopCount = 0
                        sp_chargingstatus = SPUtil.get(
                            MyApp.instance,
                            MyConstant.SP_CHARGING_STATUS, "", SPUtil.chargestatus
                        ) as String
                        // For an active session, isChargeStopping is set so CHARING results are
                        // ignored while dialogStart and the 30-second countdown run. Both branches
                        // send the stop and disable the button immediately, with no message, so
                        // the 15-second swap is not triggered.
                        if (cinfo != null && (sp_chargingstatus == "charging" || sp_chargingstatus == "begin")) {
                            isChargeStopping = true
                            dialogStart?.show()
                            countDownTimer.start()
                            ccif.stopCharging(sp_chargernumber!!, chargePort!!)
                            setChargeBtn(false, null)
                        } else {
                            ccif.stopCharging(sp_chargernumber!!, chargePort!!)
                            setChargeBtn(false, null)
                        }
                        dialog.dismiss()
                    }
                    alertDialog = builder!!.create()
                    alertDialog!!.show()
                } else {
                    ToastUtils.toast("\u7f51\u7edc\u4e2d\u65ad\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", isShow)
                }
            }

        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Routes the four buttons to myClick.
     */
    override fun setClickLsn() { for (b in listOf(btn_power, btn_chargepoint_info, btn_price, btn_storageB)) b.setOnClickListener(this) }

    /**
     * Shows the app bar, title text and progress bar that logout hides again.
     */
    override fun setTitle() {
        mActivity.findViewById<AppBarLayout>(R.id.app_bar).visibility = View.VISIBLE
        mActivity.findViewById<TextView>(R.id.tv_o_my).visibility = View.VISIBLE
        mActivity.findViewById<ProgressBar>(R.id.progressbars).visibility = View.VISIBLE
        mActivity.findViewById<TextView>(R.id.tv_o_my).text = getString(R.string.charging)

    }


    /**
     * Type 0 shows the power chart and type 1 shows charger info. Each also updates the selected
     * state of both buttons.
     */
    private fun clickEvent(type: Int) {
        when (type) {
            0 -> {
                chart_line.visibility = View.VISIBLE
                len = powerList.size
                if (len > 0) {
                    // X labels step by 5 starting at 0, one per sample. For example, 3 samples
                    // give 0, 5 and 10. The Y maximum is taken from the last sample, not the
                    // largest.
                    mXAxis.clear()
                    mXAxis.add("0")
                    var x = 0
                    for (i in 0 until len - 1) { //分段
                        x += 5
                        mXAxis.add(x.toString() + "")
                    }
                    chart_line.maxYValue = powerList[len - 1]
                    chart_line.xItem = mXAxis
                    chart_line.yItem = powerList
                }
                rl_pointinfo.visibility = View.INVISIBLE
                btn_power.isSelected = true
                btn_chargepoint_info.isSelected = false
            }
            1 -> {
                chart_line.visibility = View.INVISIBLE
                rl_pointinfo.visibility = View.VISIBLE

                btn_chargepoint_info.isSelected = true
                btn_power.isSelected = false
            }
        }
    }

    /**
     * Created on the constructing thread's looper. It carries the ticker and the countdown's
     * early-finish post.
     */
    private val mHandler: Handler = Handler()
    /**
     * Redraws the elapsed time and reposts itself every second. A successful stop, showData
     * (before restarting it) and onDestroyView remove it.
     */
    private val TimerRunnable = object : Runnable {

        @SuppressLint("SetTextI18n")
        override fun run() {
            val startTime1: String
            if (CommUtil.isNull(startTime)) {
                startTime1 = "\u83b7\u53d6\u4e2d"
            } else {
                var t = (System.currentTimeMillis() - sdf.parse(startTime)!!.getTime())
                if (t < 0) {
                    t = 0
                }
                startTime1 = CommUtil.s2HMS(t / 1000)
            }
            tv_timeconsume.text = Html.fromHtml(
                "<font color='#ffffff'>" + startTime1 + "</font>" + "<br>" + "<font color='#333333'>"
                        + "\u5145\u7535\u65f6\u957f" + "</font>"
            )
            countTimer()
        }
    }

    private fun countTimer() {
        mHandler.postDelayed(TimerRunnable, 1000)
    }

    /**
     * Closes both dialogs and cancels the countdown. CountDownTimer.cancel does not call onFinish,
     * so no navigation follows. The pending-stop flag is cleared here too.
     */
    private fun cancleDial() {
        if (dialogStart != null) dialogStart!!.cancel()
        if (dialogStartE != null) dialogStartE!!.cancel()
        countDownTimer.cancel()
        isChargeStopping = false
    }

    /**
     * Filled by showData and plotted by clickEvent.
     */
    private var powerList: ArrayList<Float> = ArrayList()
    private val mXAxis = ArrayList<String>()
    private var len: Int = 0

    /**
     * Runs on the Timer's thread and hands the GETCHARING request to the UI thread, where ccif and
     * the views are used.
     */
    inner class MyTimerTask : TimerTask() {
        var timsss: Long = 0

        override fun run() {
            mActivity.runOnUiThread {
                timsss += 60
                ccif.getChargingInfo(sp_chargernumber!!, chargePort!!)
            }
        }
    }

    private fun CheckUserBespeakOrder() {}

    /**
     * Clears the stored status, record id and charger number before leaving. Order status 3 with
     * an order number, or status 8, goes to intent2w(14, …) with a different second argument.
     * Other cases call CheckUserBespeakOrder.
     */
    private fun showPayInfo() {
        cancleDial()
        SPUtil.put(MyApp.instance, MyConstant.SP_CHARGING_STATUS, "", SPUtil.chargestatus)
        CommUtil.setUserSetting(MyConstant.SP_CHARGINGINFO_RECORDID, "0")
        CommUtil.setUserSetting(MyConstant.SP_CHARGINGINFO_CHARGERNUM, "")
        if (orderstatus == "3") {
            if (orderno != "") {
                this@FragmentChargeRunning.mActivity.rmAllFrag()
                this@FragmentChargeRunning.mActivity.intent2w(14, "3", orderno)
            } else {
                CheckUserBespeakOrder()
            }

        } else if (orderstatus == "8") {
            this@FragmentChargeRunning.mActivity.rmAllFrag()
            this@FragmentChargeRunning.mActivity.intent2w(14, "4", orderno)
        } else {
            CheckUserBespeakOrder()
        }

    }

}
