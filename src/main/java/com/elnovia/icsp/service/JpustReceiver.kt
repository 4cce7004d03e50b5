/*
 * Receives JPush broadcasts and turns custom push messages about a charging session into saved
 * state, records, in-app broadcasts and local notifications. onReceive dispatches by intent action
 * and hands custom messages to CustomMessage. CustomMessage lowercases and parses the JSON, takes
 * a code from reqcode or respcode, and for session codes checks the serial number and idtoken
 * against the stored charger number and account. A status string kept in SPUtil (ready, begin,
 * charging, finish, pay) decides which codes are accepted and is advanced here, while the numbered
 * Message helpers fill a ChargingRecord or ChargerRecord from the message. Tapping a local
 * notification posted here reopens MainActivity, after a charger lookup for id 111111.
 */
package com.elnovia.icsp.service

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager

import cn.jpush.android.api.JPushInterface
import cn.jpush.android.data.JPushLocalNotification

import com.alibaba.fastjson.JSON
import com.elnovia.icsp.base.BaseActivity
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.ChargePointInfo
import com.elnovia.icsp.beans.ChargerRecord
import com.elnovia.icsp.beans.ChargingRecord
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.manager.CheckChargingInfoManager
import com.elnovia.icsp.search.MainActivity
import com.elnovia.icsp.tools.util.SPUtil
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.LogCatUtil
import com.elnovia.icsp.webReq.RslHandler

import java.sql.Timestamp
import java.text.SimpleDateFormat

import org.json.JSONException
import org.json.JSONObject

class JpustReceiver : BroadcastReceiver() {
    /**
     * Context from the latest onReceive; the callbacks in gotoChargingRunning have no context
     * parameter and read this field when starting MainActivity.
     */
    private var mContext: Context? = null
    /**
     * Working copy of the session status; CustomMessage reloads it from SPUtil before any check
     * and writes each change back, so the stored value, not this field, carries state from one
     * message to the next.
     */
    private var status: String = ""// 充电状态
    private var ccif: CheckChargingInfoManager? = null


    /**
     * Dispatches on the intent action; only custom messages and opened notifications lead to
     * further work, and the whole body sits in one try, so any exception, including a null bundle
     * hitting !!, is printed and the broadcast ends without effect.
     */
    override fun onReceive(context: Context, intent: Intent) {// 在JpustReceiver里监听用户点击通知的动作
        mContext = context
        try {
            val bundle = intent.extras

            if (JPushInterface.ACTION_REGISTRATION_ID == intent.action) {
                bundle!!.getString(JPushInterface.EXTRA_REGISTRATION_ID)
            } else if (JPushInterface.ACTION_MESSAGE_RECEIVED == intent.action) {// 自定义接收消息
                LogCatUtil.e("JPush", "[MyReceiver] 接收到推送下来的自定义消息: " + bundle!!.getString(JPushInterface.EXTRA_MESSAGE))
                // Raw message text; CustomMessage lowercases its own copy, while
                // processCustomMessage re-reads this unchanged text from the bundle.
                val message = bundle.getString(JPushInterface.EXTRA_MESSAGE)
                LogCatUtil.w("icsp_code", message)
                CustomMessage(context, bundle, message)

            } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED == intent.action) {
                bundle!!.getInt(JPushInterface.EXTRA_NOTIFICATION_ID)

            } else if (JPushInterface.ACTION_NOTIFICATION_OPENED == intent.action) {
                // Local notifications posted by this class use id 111111 for progress, stop, bill
                // and failed-stop notices and 222222 for a failed start; the tapped one is removed
                // before routing.
                val notifactionId = bundle!!.getInt(JPushInterface.EXTRA_NOTIFICATION_ID)
                JPushInterface.removeLocalNotification(context, notifactionId.toLong())// 停止/启动充电
                if (notifactionId == 111111) {
                    val extras = bundle.getString(JPushInterface.EXTRA_EXTRA)
                    // Forwards the string JPush supplies in EXTRA_EXTRA to gotoChargingRunning,
                    // which passes it on under the key 'extras'.
                    gotoChargingRunning(extras)

                } else if (notifactionId == 222222) {// 有些动作可能需要将用户引导到某个界面进行
                    // Opens MainActivity with 'to' = 18; FLAG_ACTIVITY_NEW_TASK is needed because
                    // a receiver's context is not an Activity, and CLEAR_TOP clears activities
                    // above an existing MainActivity in its task.
                    val i = Intent()
                    i.putExtra("to", 18)
                    i.setClass(context, MainActivity::class.java)
                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    context.startActivity(i)
                }
            } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK == intent.action) {

            } else if (JPushInterface.ACTION_CONNECTION_CHANGE == intent.action) {
                intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false)

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * 获取充电桩信息后打开充电页面
     */
    private fun gotoChargingRunning(extras: String) {
        // Charger number saved for the current session; when it is empty nothing is fetched and no
        // page opens.
        val sp_chargernumber = CommUtil.getUserSetting(MyConstant.SP_CHARGINGINFO_CHARGERNUM)
        if ("" != sp_chargernumber) {
            // The lookup result arrives through this RslHandler; onError and onFail are empty, so
            // a failed lookup opens no page.
            val ccif1 = CheckChargingInfoManager(object : RslHandler {
                // Opens MainActivity with 'to' = 13; the start is skipped when mContext is null.
                override fun logout() {
                    val intent = Intent()
                    intent.putExtra("to", 13)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.setClass(this@JpustReceiver.mContext, MainActivity::class.java)
                    mContext?.let {
                        it.startActivity(intent)
                    }
                }

                override fun onError(code: Int) {

                }

                override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
                    // Parses the response content into ChargePointInfo with fastjson; a null
                    // result opens nothing.
                    val wsci = JSON.parseObject(rslBe!!.content, ChargePointInfo::class.java)
                    if (wsci != null) {
                        val resultIntent = Intent()
                        resultIntent.setClass(this@JpustReceiver.mContext, MainActivity::class.java)
                        val bundle = Bundle()
                        bundle.putBoolean("ischarging", true)
                        bundle.putInt("to", 22)
                        bundle.putString("extras", extras)
                        // The charger info travels through MyApp's map under 'chargerinfo', not
                        // through the intent bundle, which carries only ischarging, 'to' = 22 and
                        // the forwarded extras.
                        MyApp.instance.addMap("chargerinfo", wsci)
                        resultIntent.putExtras(bundle)
                        resultIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        this@JpustReceiver.mContext!!.startActivity(resultIntent)
                    }
                }

                override fun onFail(s: String?, code: Int) {

                }
            })

            // Starts the lookup for the stored charger number; the handler above receives the
            // outcome.
            ccif1.getChargerInfo(sp_chargernumber)
        }
    }

    /**
     * Rebroadcasts the original, non-lowercased message text under MESSAGE_RECEIVED_ACTION with
     * KEY_MESSAGE through LocalBroadcastManager, so only receivers registered with that in-process
     * manager get it.
     */
    private fun processCustomMessage(context: Context, bundle: Bundle) {
        val message = bundle.getString(JPushInterface.EXTRA_MESSAGE)
        val msgIntent = Intent(MyConstant.MESSAGE_RECEIVED_ACTION)
        msgIntent.putExtra(MyConstant.KEY_MESSAGE, message)
        LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent)
    }

    private fun process7002Message(context: Context, bundle: Bundle) {

    }

    /**
     * 自定义消息处理
     */
    @SuppressLint("DefaultLocale")
    private fun CustomMessage(context: Context, bundle: Bundle, message: String) {
        try {
            // Lowercasing the whole text makes key lookups match regardless of case; string values
            // such as idtoken and the serial number are lowercased too before the comparisons
            // below.
            val str = message.toLowerCase()
            val JsonMSG = JSONObject(str)
            var code = 0
            // reqcode wins over respcode; with neither, code stays 0 and falls to the else branch.
            // Example: {'respcode':6025,...} gives 6025.
            if (!JsonMSG.isNull("reqcode")) {
                code = JsonMSG.getInt("reqcode")
            } else if (!JsonMSG.isNull("respcode")) {
                code = JsonMSG.getInt("respcode")
            }
            LogCatUtil.w("icsp_jp", "code=$code")

            // Codes 1000, 7002 and 7004 bypass the row-id, serial number and account checks; 7004
            // is rebroadcast unconditionally.
            when (code) {
                1000 -> Message1000(JsonMSG)
                7002 -> process7002Message(context, bundle)
                7004 -> processCustomMessage(context, bundle)
                else -> {
                    // The saved record row id gates session messages: '' becomes '0', so with no
                    // record only code 6024 passes; a non-numeric value makes parseLong throw,
                    // which the outer catch absorbs.
                    var crowid = CommUtil.getUserSetting(MyConstant.SP_CHARGINGINFO_RECORDID)
                    if ("" == crowid) {
                        crowid = "0"
                    }
                    val chargingrecordrowid = java.lang.Long.parseLong(crowid)
                    if (chargingrecordrowid.toInt() != 0 || code == 6024) {

                        // Reloads the persisted status so each message is judged against what the
                        // previous one stored.
                        val sp_status = SPUtil.get(MyApp.instance, MyConstant.SP_CHARGING_STATUS, "", SPUtil.chargestatus)
                        status = sp_status as String

                        val chargernumber = CommUtil.getUserSetting(MyConstant.SP_CHARGINGINFO_CHARGERNUM)
                        val account = CommUtil.getUserSetting(MyConstant.SP_USERINFO_ACCOUNT)

                        try {

                            // Messages without a serial number are ignored; with one, getString
                            // throws JSONException if idtoken is missing, which the catch below
                            // takes.
                            if (!JsonMSG.isNull("chargepointserialnumber")) {
                                val cno = JsonMSG.getString("chargepointserialnumber")
                                val un = JsonMSG.getString("idtoken")

                                // Only messages for the stored charger and the stored account go
                                // on; the comparison is exact, against the lowercased message
                                // values.
                                if (cno == chargernumber && un == account) {
                                    // True when BaseActivity.isChagringForeground() returns false;
                                    // the failure notices below are posted only then.
                                    val isforeground = !BaseActivity.isChagringForeground()
                                    // Status path kept by these branches: ready to begin on 6026
                                    // with result true; begin or ready to charging on 6023; begin
                                    // to charging on 6024; charging or begin to finish on 6025 or
                                    // on 6028 with result true; charging or finish to pay on 6029.
                                    // A code arriving in a status its branch does not accept is
                                    // dropped with no rebroadcast, e.g. 6023 while 'finish' does
                                    // nothing; codes not listed do nothing at all.
                                    when (code) {
                                        // 6020 is only rebroadcast while status is 'ready'.
                                        6020 -> if ("ready" == status) {
                                            processCustomMessage(context, bundle)
                                        }
                                        // 6021 is only rebroadcast during 'begin' or 'charging'
                                        // and changes no status.
                                        6021 -> if ("charging" == status || "begin" == status) {
                                            processCustomMessage(context, bundle)
                                        }

                                        // 6022 is rebroadcast in every status.
                                        6022 -> processCustomMessage(context, bundle)

                                        6023 -> if ("begin" == status || "ready" == status) {
                                            status = "charging"
                                            // Status is persisted before Message6023 runs, so a
                                            // parse failure while filling the record still leaves
                                            // 'charging' stored.
                                            SPUtil.put(MyApp.instance, MyConstant.SP_CHARGING_STATUS, status, SPUtil.chargestatus)

                                            Message6023(context, chargingrecordrowid, JsonMSG)
                                            processCustomMessage(context, bundle)

                                        }
                                        // 6024 is the only code that passes the row-id gate with
                                        // id 0; from 'begin' it also moves status to 'charging'.
                                        6024 -> if ("begin" == status || "charging" == status) {
                                            status = "charging"
                                            SPUtil.put(MyApp.instance, MyConstant.SP_CHARGING_STATUS, status, SPUtil.chargestatus)
                                            Message6024(context, chargingrecordrowid, JsonMSG)
                                            processCustomMessage(context, bundle)
                                        }
                                        6025 -> if ("finish" == status || "charging" == status || "begin" == status) {
                                            // Here the record is written first and status set to
                                            // 'finish' after; a meter value that fails parseFloat
                                            // escapes Message6025, and the outer catch then skips
                                            // both the status change and the rebroadcast.
                                            Message6025(context, chargingrecordrowid, JsonMSG)
                                            status = "finish"
                                            SPUtil.put(MyApp.instance, MyConstant.SP_CHARGING_STATUS, status, SPUtil.chargestatus)
                                            processCustomMessage(context, bundle)
                                        }
                                        // Start reply: status only leaves 'ready' when result is
                                        // true; on false it stays 'ready' and a notice with id
                                        // 222222 is posted, which onReceive routes to MainActivity
                                        // with 'to' = 18 when tapped. Either way the message is
                                        // rebroadcast.
                                        6026 -> if ("ready" == status) {
                                            // getBoolean throws JSONException when result is
                                            // missing, which ends this message at the catch below
                                            // with no status change and no rebroadcast.
                                            if (JsonMSG.getBoolean("result")) {
                                                status = "begin"
                                                SPUtil.put(MyApp.instance, MyConstant.SP_CHARGING_STATUS, status, SPUtil.chargestatus)
                                            } else {
                                                if (isforeground) {
                                                    val ln = JPushLocalNotification()
                                                    ln.builderId = 0
                                                    ln.content = ""
                                                    ln.title = "无法启动充电，请稍后再试！"
                                                    ln.notificationId = 222222
                                                    ln.broadcastTime = System.currentTimeMillis()
                                                    // The notice carries the full lowercased message as
                                                    // its extras.
                                                    ln.extras = message
                                                    JPushInterface.addLocalNotification(context, ln)
                                                }
                                            }
                                            processCustomMessage(context, bundle)

                                        }
                                        // Stop reply: true moves status to 'finish'; false keeps
                                        // the status and posts id 111111, which on tap reopens the
                                        // charging flow through gotoChargingRunning.
                                        6028 -> if ("charging" == status || "begin" == status) {
                                            if (JsonMSG.getBoolean("result")) {
                                                status = "finish"
                                                SPUtil.put(MyApp.instance, MyConstant.SP_CHARGING_STATUS, status, SPUtil.chargestatus)
                                            } else {
                                                if (isforeground) {
                                                    // Clears any local notification with id 6024 before
                                                    // posting the new one.
                                                    JPushInterface.removeLocalNotification(context, 6024)
                                                    val ln = JPushLocalNotification()
                                                    ln.builderId = 0
                                                    ln.content = ""
                                                    ln.title = "无法停止充电，请稍后再试！"
                                                    ln.notificationId = 111111
                                                    ln.broadcastTime = System.currentTimeMillis()
                                                    ln.extras = message
                                                    JPushInterface.addLocalNotification(context, ln)
                                                }
                                            }
                                            processCustomMessage(context, bundle)

                                        }
                                        // Bill message: Message6029 runs before status becomes
                                        // 'pay', the last status this class sets.
                                        6029 -> if ("charging" == status || "finish" == status) {
                                            Message6029(context, chargingrecordrowid, JsonMSG)
                                            status = "pay"
                                            SPUtil.put(MyApp.instance, MyConstant.SP_CHARGING_STATUS, status, SPUtil.chargestatus)
                                            processCustomMessage(context, bundle)
                                        }
                                    }
                                }
                            }
                        } catch (e: JSONException) {
                            // Covers JSON lookups inside the session branch; other exceptions,
                            // such as NumberFormatException from the helpers, go to the outer
                            // catch.
                            e.printStackTrace()
                        }

                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Records the start of charging into the saved ChargingRecord, creating one if none is stored:
     * row id, data time, transaction id, start meters and start time, then chargingstatus 1 and a
     * save. Nothing is saved when the message has no param object.
     */
    @SuppressLint("SimpleDateFormat")
    private fun Message6023(context: Context, chargingrecordrowid: Long, JsonMSG: JSONObject) {
        // The same SP_CRECORD key is loaded by Message6024 and Message6025, so one record is
        // extended across the session.
        var crecord = SPUtil.get(MyConstant.SP_CRECORD, SPUtil.chargerecord) as ChargingRecord?
        if (crecord == null) {
            crecord = ChargingRecord()
        }

        @SuppressLint("SimpleDateFormat") val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        crecord.chargingrecordrowid = chargingrecordrowid
        try {
            // Times are epoch seconds and a missing reqtime falls back to now. Example: reqtime 90
            // becomes Timestamp(90000) and is formatted in the device's default time zone.
            var time = System.currentTimeMillis() / 1000
            if (!JsonMSG.isNull("reqtime")) {
                time = JsonMSG.getLong("reqtime")
            }
            val datadate = Timestamp(time * 1000)
            val s = sdf.format(datadate)
            crecord.datadate = s
            if (!JsonMSG.isNull("param")) {
                val JsonParam = JsonMSG.getJSONObject("param")
                // An absent or empty transactionid is stored as '00'.
                if (JsonParam.has("transactionid")) {
                    var s: String
                    if ("" == JsonParam.getString("transactionid")) {
                        s = "00"
                    } else {
                        s = JsonParam.getString("transactionid")
                    }
                    crecord.transactionid = s
                } else {
                    crecord.transactionid = "00"
                }
                // Each meter is read as a string and parsed; a non-numeric value throws
                // NumberFormatException, which this method's JSONException catch does not take, so
                // it reaches CustomMessage's outer catch.
                if (JsonParam.has("meterstart1") && !JsonParam.isNull("meterstart1")) {
                    val f = java.lang.Float.parseFloat(JsonParam.getString("meterstart1"))
                    crecord.meterstart1 = f
                }
                if (JsonParam.has("meterstart2") && !JsonParam.isNull("meterstart2")) {
                    val f = java.lang.Float.parseFloat(JsonParam.getString("meterstart2"))
                    crecord.meterstart2 = f
                }
                if (JsonParam.has("meterstart3") && !JsonParam.isNull("meterstart3")) {
                    val f = java.lang.Float.parseFloat(JsonParam.getString("meterstart3"))
                    crecord.meterstart3 = f
                }
                if (JsonParam.has("meterstart4") && !JsonParam.isNull("meterstart4")) {
                    val f = java.lang.Float.parseFloat(JsonParam.getString("meterstart4"))
                    crecord.meterstart4 = f
                }
                var t = System.currentTimeMillis() / 1000
                // timestart is read from the top level of the message, not from param.
                if (!JsonMSG.isNull("timestart")) {
                    t = JsonMSG.getLong("timestart")
                }
                val d = Timestamp(t * 1000)

                val s1 = sdf.format(d)
                crecord.timestart = s1
                // The start time is also kept in the charge-status preferences, apart from the
                // record.
                SPUtil.put(MyApp.instance, MyConstant.SP_CHARGINGINFO_STARTTIME, sdf.format(d), SPUtil.chargestatus)
                crecord.chargingstatus = 1
                // Saved only at the end, so a JSONException earlier in param leaves the stored
                // record unchanged.
                SPUtil.save(MyConstant.SP_CRECORD, crecord, SPUtil.chargerecord)
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * 处理1000消息
     *
     * @param JsonMSG
     */
    private fun Message1000(JsonMSG: JSONObject) {
        // Fields are read only when result is the text 'true'; getString throws if any of the
        // three keys is missing, which the catch absorbs.
        try {
            val state = JsonMSG.getString("result")
            if ("true" == state) {
                JsonMSG.getString("idtoken")
                JsonMSG.getString("chargepointserialnumber")
                JsonMSG.getString("transactionid")

            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * 停止 完成充电 ,充电结束。
     *
     * @param JsonMSG
     */
    @SuppressLint("SimpleDateFormat")
    private fun Message6025(context: Context, chargingrecordrowid: Long, JsonMSG: JSONObject) {
        // Completes the saved ChargingRecord with stop data, using the same row id, data time and
        // transaction id handling as Message6023, then meterstop1 to 4, energyconsume1 to 4,
        // timestop from the top level and timeconsume from param; saved only when param exists.
        var crecord = SPUtil.get(MyConstant.SP_CRECORD, SPUtil.chargerecord) as ChargingRecord?
        if (crecord == null) {
            crecord = ChargingRecord()
        }
        @SuppressLint("SimpleDateFormat") val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        crecord.chargingrecordrowid = chargingrecordrowid
        try {
            var time = System.currentTimeMillis() / 1000
            if (!JsonMSG.isNull("reqtime")) {
                time = JsonMSG.getLong("reqtime")
            }
            val datadate = Timestamp(time * 1000)
            val s = sdf.format(datadate)
            crecord.datadate = s
            if (!JsonMSG.isNull("param")) {
                val JsonParam = JsonMSG.getJSONObject("param")
                if (JsonParam.has("transactionid")) {
                    var s: String
                    if ("" == JsonParam.getString("transactionid")) {
                        s = "00"
                    } else {
                        s = JsonParam.getString("transactionid")
                    }
                    crecord.transactionid = s
                } else {
                    crecord.transactionid = "00"
                }
                if (JsonParam.has("meterstop1") && !JsonParam.isNull("meterstop1")) {
                    val f = java.lang.Float.parseFloat(JsonParam.getString("meterstop1"))
                    crecord.meterstop1 = f
                }
                if (JsonParam.has("meterstop2") && !JsonParam.isNull("meterstop2")) {
                    val f = java.lang.Float.parseFloat(JsonParam.getString("meterstop2"))
                    crecord.meterstop2 = f
                }
                if (JsonParam.has("meterstop3") && !JsonParam.isNull("meterstop3")) {
                    val f = java.lang.Float.parseFloat(JsonParam.getString("meterstop3"))
                    crecord.meterstop3 = f
                }
                if (JsonParam.has("meterstop4") && !JsonParam.isNull("meterstop4")) {
                    val f = java.lang.Float.parseFloat(JsonParam.getString("meterstop4"))
                    crecord.meterstop4 = f
                }
                if (JsonParam.has("energyconsume1") && !JsonParam.isNull("energyconsume1")) {
                    val f = java.lang.Float.parseFloat(JsonParam.getString("energyconsume1"))
                    crecord.energyconsume1 = f
                }
                if (JsonParam.has("energyconsume2") && !JsonParam.isNull("energyconsume2")) {
                    val f = java.lang.Float.parseFloat(JsonParam.getString("energyconsume2"))
                    crecord.energyconsume2 = f
                }
                if (JsonParam.has("energyconsume3") && !JsonParam.isNull("energyconsume3")) {
                    val f = java.lang.Float.parseFloat(JsonParam.getString("energyconsume3"))
                    crecord.energyconsume3 = f
                }
                if (JsonParam.has("energyconsume4") && !JsonParam.isNull("energyconsume4")) {
                    val f = java.lang.Float.parseFloat(JsonParam.getString("energyconsume4"))
                    crecord.energyconsume4 = f
                }

                var t = System.currentTimeMillis() / 1000
                if (!JsonMSG.isNull("timestop")) {
                    t = JsonMSG.getLong("timestop")
                }
                val d = Timestamp(t * 1000)

                val s1 = sdf.format(d)
                crecord.timestop = s1
                // A missing timeconsume leaves the value already in the loaded record, e.g. one
                // written by Message6024.
                if (JsonParam.has("timeconsume") && !JsonParam.isNull("timeconsume")) {
                    crecord.timeconsume = JsonParam.getInt("timeconsume")
                }
                SPUtil.save(MyConstant.SP_CRECORD, crecord, SPUtil.chargerecord)

                // The stop notice is posted only when BaseActivity.isChagringForeground() returns
                // false; it uses id 111111, so a tap goes through gotoChargingRunning.
                if (!BaseActivity.isChagringForeground()) {
                    JPushInterface.removeLocalNotification(context, 6024)
                    val ln = JPushLocalNotification()
                    ln.builderId = 0
                    ln.content = "本次充电已停止，请拔充电枪"
                    ln.title = "点击查看详情"
                    ln.notificationId = 111111
                    ln.extras = JsonMSG.toString()
                    ln.broadcastTime = System.currentTimeMillis()
                    JPushInterface.addLocalNotification(context, ln)
                }

            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * 充电账单生成。通知客户端前往充电账单页
     *
     * @param JsonMSG
     */
    private fun Message6029(context: Context, chargingrecordrowid: Long, JsonMSG: JSONObject) {
        // A fresh ChargerRecord, not the saved ChargingRecord, so fields absent from the message
        // keep ChargerRecord's defaults.
        val crecord = ChargerRecord()

        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        try {
            // orderno defaults to '0' when the key is absent.
            if (JsonMSG.has("orderno")) {
                crecord.orderno = JsonMSG.getString("orderno")
            } else {
                crecord.orderno = "0"
            }
            var time = System.currentTimeMillis() / 1000
            if (!JsonMSG.isNull("reqtime")) {
                time = JsonMSG.getLong("reqtime")
            }
            val datadate = Timestamp(time * 1000)
            crecord.datadate = sdf.format(datadate)
            // getString would throw JSONException for a missing serial number or idtoken, but
            // CustomMessage has already read both before calling this.
            crecord.chargernumber = JsonMSG.getString("chargepointserialnumber")
            crecord.account = JsonMSG.getString("idtoken")
            if (!JsonMSG.isNull("param")) {
                val JsonParam = JsonMSG.getJSONObject("param")
                if (JsonParam.has("transactionid")) {
                    var s: String
                    if ("" == JsonParam.getString("transactionid")) {
                        s = "00"
                    } else {
                        s = JsonParam.getString("transactionid")
                    }
                    crecord.transactionid = s
                } else {
                    crecord.transactionid = "00"
                }

                // Both start and stop meters are parsed here; as in the other helpers, a
                // non-numeric value throws past the JSONException catch.
                if (JsonParam.has("meterstart1") && !JsonParam.isNull("meterstart1")) {
                    val f = java.lang.Float.parseFloat(JsonParam.getString("meterstart1"))
                    crecord.meterstart1 = f
                }
                if (JsonParam.has("meterstart2") && !JsonParam.isNull("meterstart2")) {
                    val f = java.lang.Float.parseFloat(JsonParam.getString("meterstart2"))
                    crecord.meterstart2 = f
                }
                if (JsonParam.has("meterstart3") && !JsonParam.isNull("meterstart3")) {
                    val f = java.lang.Float.parseFloat(JsonParam.getString("meterstart3"))
                    crecord.meterstart3 = f
                }
                if (JsonParam.has("meterstart4") && !JsonParam.isNull("meterstart4")) {
                    val f = java.lang.Float.parseFloat(JsonParam.getString("meterstart4"))
                    crecord.meterstart4 = f
                }
                if (JsonParam.has("meterstop1") && !JsonParam.isNull("meterstop1")) {
                    val f = java.lang.Float.parseFloat(JsonParam.getString("meterstop1"))
                    crecord.meterstop1 = f
                }
                if (JsonParam.has("meterstop2") && !JsonParam.isNull("meterstop2")) {
                    val f = java.lang.Float.parseFloat(JsonParam.getString("meterstop2"))
                    crecord.meterstop2 = f
                }
                if (JsonParam.has("meterstop3") && !JsonParam.isNull("meterstop3")) {
                    val f = java.lang.Float.parseFloat(JsonParam.getString("meterstop3"))
                    crecord.meterstop3 = f
                }
                if (JsonParam.has("meterstop4") && !JsonParam.isNull("meterstop4")) {
                    val f = java.lang.Float.parseFloat(JsonParam.getString("meterstop4"))
                    crecord.meterstop4 = f
                }
                if (JsonParam.has("energyconsume1") && !JsonParam.isNull("energyconsume1")) {
                    val f = java.lang.Float.parseFloat(JsonParam.getString("energyconsume1"))
                    crecord.energyconsume1 = f
                }
                if (JsonParam.has("energyconsume2") && !JsonParam.isNull("energyconsume2")) {
                    val f = java.lang.Float.parseFloat(JsonParam.getString("energyconsume2"))
                    crecord.energyconsume2 = f
                }
                if (JsonParam.has("energyconsume3") && !JsonParam.isNull("energyconsume3")) {
                    val f = java.lang.Float.parseFloat(JsonParam.getString("energyconsume3"))
                    crecord.energyconsume3 = f
                }
                if (JsonParam.has("energyconsume4") && !JsonParam.isNull("energyconsume4")) {
                    val f = java.lang.Float.parseFloat(JsonParam.getString("energyconsume4"))
                    crecord.energyconsume4 = f
                }

                // Start and stop times both come from the top level of the message and fall back
                // to the current time when absent, so a message lacking both formats the current
                // time for each.
                var timestart = System.currentTimeMillis() / 1000
                if (!JsonMSG.isNull("timestart")) {
                    timestart = JsonMSG.getLong("timestart")
                }
                val tstamp_start = Timestamp(timestart * 1000)
                crecord.timestart = sdf.format(tstamp_start)

                var timestop = System.currentTimeMillis() / 1000
                if (!JsonMSG.isNull("timestop")) {
                    timestop = JsonMSG.getLong("timestop")
                }
                val tstamp_end = Timestamp(timestop * 1000)

                crecord.timestop = sdf.format(tstamp_end)
                if (JsonParam.has("timeconsume") && !JsonParam.isNull("timeconsume")) {
                    crecord.timeconsume = JsonParam.getInt("timeconsume")
                }
                // Posts the bill notice with id 111111 when isChagringForeground() returns false;
                // tapping it runs gotoChargingRunning like the other charging notices.
                if (!BaseActivity.isChagringForeground()) {
                    JPushInterface.removeLocalNotification(context, 6024)
                    val ln = JPushLocalNotification()
                    ln.builderId = 0
                    ln.content = "本次充电账单已生成，请完成支付！"
                    ln.title = "点击查看详情"
                    ln.notificationId = 111111
                    ln.extras = JsonMSG.toString()
                    ln.broadcastTime = System.currentTimeMillis()
                    JPushInterface.addLocalNotification(context, ln)
                }

            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Updates the saved ChargingRecord with progress: row id, transaction id, timeconsume and
     * energyconsume1 to 4, then saves it and, when isChagringForeground() returns false, posts a
     * progress notice.
     */
    @SuppressLint("SimpleDateFormat")
    private fun Message6024(context: Context, chargingrecordrowid: Long, JsonMSG: JSONObject) {
        var crecord = SPUtil.get(MyConstant.SP_CRECORD, SPUtil.chargerecord) as ChargingRecord?
        if (crecord == null) {
            crecord = ChargingRecord()
        }
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        crecord.chargingrecordrowid = chargingrecordrowid
        try {
            // Unlike the other helpers there is no fallback to now: without reqtime the record
            // keeps its earlier datadate.
            if (JsonMSG.has("reqtime")) {
                val time = JsonMSG.getLong("reqtime")
                val datadate = Timestamp(time * 1000)
                val s = sdf.format(datadate)
                crecord.datadate = s
            }

            if (!JsonMSG.isNull("param")) {
                val JsonParam = JsonMSG.getJSONObject("param")
                if (JsonParam.has("transactionid")) {
                    var s: String
                    if ("" == JsonParam.getString("transactionid")) {
                        s = "00"
                    } else {
                        s = JsonParam.getString("transactionid")
                    }
                    crecord.transactionid = s
                } else {
                    crecord.transactionid = "00"
                }
                if (JsonParam.has("timeconsume") && !JsonParam.isNull("timeconsume")) {
                    crecord.timeconsume = JsonParam.getInt("timeconsume")
                }
                if (JsonParam.has("energyconsume1") && !JsonParam.isNull("energyconsume1")) {
                    val f = java.lang.Float.parseFloat(JsonParam.getString("energyconsume1"))
                    crecord.energyconsume1 = f
                }
                if (JsonParam.has("energyconsume2") && !JsonParam.isNull("energyconsume2")) {
                    val f = java.lang.Float.parseFloat(JsonParam.getString("energyconsume2"))
                    crecord.energyconsume2 = f
                }
                if (JsonParam.has("energyconsume3") && !JsonParam.isNull("energyconsume3")) {
                    val f = java.lang.Float.parseFloat(JsonParam.getString("energyconsume3"))
                    crecord.energyconsume3 = f
                }
                if (JsonParam.has("energyconsume4") && !JsonParam.isNull("energyconsume4")) {
                    val f = java.lang.Float.parseFloat(JsonParam.getString("energyconsume4"))
                    crecord.energyconsume4 = f
                }

                // The saved record is what later 6025 messages load and extend.
                SPUtil.save(MyConstant.SP_CRECORD, crecord, SPUtil.chargerecord)
                if (!BaseActivity.isChagringForeground()) {
                    // Sums the four energy values for display; e.g. 2.5, 1.0, 0 and 0 give 3.5,
                    // appended to the text as a Float after the time from CommUtil.second2hms.
                    val eneryconsume = crecord.energyconsume1 + crecord.energyconsume2 + crecord.energyconsume3 + crecord.energyconsume4
                    JPushInterface.removeLocalNotification(context, 6024)
                    val ln = JPushLocalNotification()
                    ln.builderId = 0
                    ln.content = "用时：" + CommUtil.second2hms(crecord.timeconsume) + ";充电量：" + eneryconsume
                    ln.title = "充电进行中,点击查看详情"
                    ln.notificationId = 111111
                    ln.extras = JsonMSG.toString()
                    ln.broadcastTime = System.currentTimeMillis()
                    JPushInterface.addLocalNotification(context, ln)
                }

            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }
}
