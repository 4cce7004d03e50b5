/*
 * Sends charging and account requests to a SiteRepository and reports each outcome to one shared
 * RslHandler, tagged with a MyConstant code so the handler can tell which request answered. Most
 * methods pass CommUtil.getAccount() to the repository, apply CommUtil.compose() to the returned
 * observable and subscribe with an HttpRslt subclass that routes logout, success, failure and
 * error to the handler. A success whose isResult is false goes to onFail with the server's rslmsg.
 * checkSysMessage also stores the returned messages through DBManager. checkChargingInfo parses
 * the current charging record, stores it and the charging flags in SPUtil and user settings, and
 * may start the silent getChargerInfo overload as a side request.
 */
package com.elnovia.icsp.manager

import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.ChargingRecord
import com.elnovia.icsp.beans.HttpRslt
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.beans.User
import com.elnovia.icsp.db.DBManager
import com.elnovia.icsp.msg.UserMessage
import com.elnovia.icsp.tools.util.SPUtil
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.JsonTool
import com.elnovia.icsp.utils.LogCatUtil
import com.elnovia.icsp.webReq.RslHandler
import com.elnovia.icsp.webReq.SiteRepository
import com.elnovia.icsp.webReq.SiteRepositoryProvider

import org.json.JSONException
import org.json.JSONObject


/**
 * rslHandler is a mutable internal var, so a later assignment redirects every callback from that
 * point on, including callbacks of requests already in flight. The repository defaults to the
 * provider's instance but can be passed in instead.
 */
class CheckChargingInfoManager
(internal var rslHandler: RslHandler,
 private val repository: SiteRepository = SiteRepositoryProvider.provideGetAllSiteRepository()) {

    // Reports under STOPCHAR: onSuccess when isResult is true, onFail with rslmsg when it is
    // false, and onError on a transport error.
    fun stopCharging(chargerNumber: String, chargePort: String) {
        val siteObserver = repository.stopCharging(CommUtil.getAccount(), chargerNumber, chargePort)
        siteObserver.compose(CommUtil.compose()).subscribe(object : HttpRslt<User>("orderno", User::class.java, 1) {

            override fun handleLogout() {
                rslHandler.logout()
            }

            override fun handleSucess(rslBean: RslBean<User>) {
                if (rslBean.isResult)
                    rslHandler.onSuccess(rslBean, MyConstant.STOPCHAR)
                else
                    rslHandler.onFail(rslBean.rslmsg, MyConstant.STOPCHAR)
            }

            // The err text is dropped, so the handler gets only the request tag.
            override fun handleError(err: String?) {
                rslHandler.onError(MyConstant.STOPCHAR)
            }
        })
    }

    // Same routing as stopCharging, but the tag is STARPCHAR. chargeType and chargeValue are
    // passed to the repository unchanged.
    fun startCharing(chargerNumber: String, chargePort: String, chargeType: String, chargeValue: String) {
        val siteObserver = repository.startCharging(CommUtil.getAccount(), chargerNumber, chargePort, chargeType,
                chargeValue)
        siteObserver.compose(CommUtil.compose()).subscribe(object : HttpRslt<User>("orderno", User::class.java, 1) {

            override fun handleLogout() {
                rslHandler.logout()
            }

            override fun handleError(err: String?) {
                rslHandler.onError(MyConstant.STARPCHAR)
            }

            override fun handleSucess(rslBean: RslBean<User>) {
                if (rslBean.isResult)
                    rslHandler.onSuccess(rslBean, MyConstant.STARPCHAR)
                else
                    rslHandler.onFail(rslBean.rslmsg, MyConstant.STARPCHAR)
            }
        })
    }

    // Reports under GETCHARING, with the same success, failure and error split as the start and
    // stop calls.
    fun getChargingInfo(chargerNumber: String, chargePort: String) {
        val siteObserver = repository.getChargingInfo(CommUtil.getAccount(), chargerNumber, chargePort)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<User>("ChargePointInfo", User::class.java, 1) {
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<User>) {
                        if (rslBean.isResult)
                            rslHandler.onSuccess(rslBean, MyConstant.GETCHARING)
                        else
                            rslHandler.onFail(rslBean.rslmsg, MyConstant.GETCHARING)
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.GETCHARING)
                    }
                })
    }

    // checkChargingInfo calls this when it starts a new local record. Logout and errors still
    // reach the handler, and errors use the same CHARGERINFO tag as the overload below, so the
    // handler cannot tell which overload failed.
    fun getChargerInfo(chargePointSerialnumber: String, value: Int) {
        val siteObserver = repository.getChargerInfo(CommUtil.getAccount(), chargePointSerialnumber)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<User>("chargerinfo", User::class.java, 1) {
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<User>) {
                        // the response is not forwarded to the handler
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.CHARGERINFO)
                    }
                })
    }

    // This overload forwards the full result: onSuccess or onFail under CHARGERINFO, depending on
    // isResult.
    fun getChargerInfo(chargePointSerialnumber: String) {
        val siteObserver = repository.getChargerInfo(CommUtil.getAccount(), chargePointSerialnumber)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<User>("chargerinfo", User::class.java, 1) {
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<User>) {
                        if (rslBean.isResult)
                            rslHandler.onSuccess(rslBean, MyConstant.CHARGERINFO)
                        else
                            rslHandler.onFail(rslBean.rslmsg, MyConstant.CHARGERINFO)
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.CHARGERINFO)
                    }
                })
    }

    // Passes null for isNew, so the repository gets no filter value for that argument.
    fun checkSysMessage() {
        checkSysMessage(null)
    }

    fun checkSysMessage(isNew: String?) {
        // isNew is passed through as given. The "0" argument is a fixed literal.
        val siteObserver = repository.getMessage(CommUtil.getAccount(), "0", isNew)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<User>("sysmessage", User::class.java, 1) {
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    // A failure result from the server is handed to the handler as onFail.
                    override fun handleSucess(rslBean: RslBean<User>) {
                        if (!rslBean.isResult) {
                            rslHandler.onFail(rslBean.rslmsg, MyConstant.SYSMSG)
                            return
                        }
                        // Parses the content into a list of UserMessage. If the list is null or
                        // empty, the database step is skipped.
                        val mlist = JsonTool.getJSONString2List(rslBean.getContent(), UserMessage::class.java)
                        //save message
                        LogCatUtil.e("==========", mlist.toString())
                        if (mlist != null && mlist.size > 0) {
                            try {
                                // The account string is converted to Long here. A non-numeric
                                // account throws NumberFormatException, and it is caught together
                                // with database errors, so the handler still gets onSuccess.
                                DBManager.updateMessage(mlist, CommUtil.getAccount().toLong())
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                        // Runs for every successful result, whether or not any message was stored.
                        rslHandler.onSuccess(rslBean, MyConstant.SYSMSG)
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.SYSMSG)
                    }
                })
    }

    // This request, unlike the others, takes no account argument. The response decides whether a
    // charging session is active, and the method keeps the locally stored record and flags in step
    // with it.
    fun checkChargingInfo() {


        val siteObserver = repository.checkChargingInfo()
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<User>("chargingrecord", User::class.java, 1) {
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.CHARING)
                    }

                    override fun handleSucess(rslBean: RslBean<User>) {
                        try {
                            // There are three outcomes. A successful result with content is
                            // parsed. If the server supplied an err, ischarging is cleared and the
                            // handler gets onFail under NOCHARING. In every other case ischarging
                            // is cleared and the handler gets onSuccess under NOCHARING.
                            if (rslBean.isResult && !CommUtil.isNull(rslBean.content)) {
                                    // Malformed content throws JSONException, which is reported as
                                    // onFail with CHARING.
                                    val jobj = JSONObject(rslBean.content)
                                // assumed to be charging unless the server reports otherwise
                                var sp_chargingstatus = "charging"
                                // An empty or "0" stored id means no session is being tracked
                                // locally yet.
                                var sp_recordrowid = CommUtil.getUserSetting(MyConstant.SP_CHARGINGINFO_RECORDID)
                                var crecord = SPUtil.get("crecord", SPUtil.chargerecord) as ChargingRecord?
                                if (crecord == null) {
                                    crecord = ChargingRecord()
                                }
                                // no stored record id yet: start a new local record
                                if ("" == sp_recordrowid || ("0" == sp_recordrowid)) {
                                    // The new row id is the current time in milliseconds. It is
                                    // written to user settings later only if the status turns out
                                    // to be charging.
                                    crecord.chargingrecordrowid = System.currentTimeMillis()
                                    sp_recordrowid = crecord.chargingrecordrowid.toString()
                                    crecord.chargernumber = jobj.getString("chargepointserialnumber")
                                    crecord.chargingtype = jobj.getString("chargingtype")
                                    // A non-numeric value throws NumberFormatException. The
                                    // generic catch below reports it as onFail with CHARING.
                                    crecord.chargingvalue = jobj.getString("chargingvalue")
                                            .toFloat()
                                    // When both key spellings are present, the uppercase ACCOUNT
                                    // value is checked second and wins.
                                    if (jobj.has("account")) {
                                        crecord.account = jobj.getString("account")
                                    }
                                    if (jobj.has("ACCOUNT")) {
                                        crecord.account = jobj.getString("ACCOUNT")
                                    }
                                    crecord.chargingstatus = 0
                                    crecord.datadate = jobj.getString("sdatedate")
                                    crecord.recordtype = 0
                                    // Price and service fee are fixed at 1 for a new record.
                                    crecord.price = 1f
                                    crecord.servicefees = 1f
                                    // This request runs asynchronously. Its outcome never changes
                                    // what this method reports.
                                    getChargerInfo(jobj.getString("chargepointserialnumber"), 0)
                                    // getString throws JSONException when a key is absent. So
                                    // transactionid, shd1 to shd4 and sdatedate are required in
                                    // both branches, and chargepointserialnumber, chargingtype,
                                    // chargingvalue and the sdatedate read for datadate are also
                                    // required in this one.
                                    if (!CommUtil.isNull(jobj.getString("transactionid")))
                                        crecord.transactionid = jobj.getString("transactionid")
                                    // An empty shd value is read as "0", so "" gives 0f and "12.5"
                                    // gives 12.5f. Any other non-numeric text throws
                                    // NumberFormatException.
                                    crecord.meterstart1 = java.lang.Float.parseFloat(if ("" == jobj.getString("shd1")) "0" else jobj.getString("shd1"))
                                    crecord.meterstart2 = java.lang.Float.parseFloat(if ("" == jobj.getString("shd2")) "0" else jobj.getString("shd2"))
                                    crecord.meterstart3 = java.lang.Float.parseFloat(if ("" == jobj.getString("shd3")) "0" else jobj.getString("shd3"))
                                    crecord.meterstart4 = java.lang.Float.parseFloat(if ("" == jobj.getString("shd4")) "0" else jobj.getString("shd4"))
                                    if (!CommUtil.isNull(jobj.getString("sdatedate")))
                                        crecord.timestart = jobj.getString("sdatedate")

                                    // The record is saved before the charging status is known, so
                                    // a stopped session still leaves this record in SPUtil.
                                    SPUtil.save("crecord", crecord as Any, SPUtil.chargerecord)
                                } else {
                                    // A stored id that is not numeric throws here. That exception
                                    // is reported as onFail with CHARING.
                                    crecord.chargingrecordrowid = java.lang.Long.parseLong(sp_recordrowid)
                                    // For a session already being tracked, only the row id,
                                    // transaction id, meter starts and start time are refreshed.
                                    // Charger number, type, value and account come from the cached
                                    // record, or stay at their defaults if nothing was cached.
                                    if (!CommUtil.isNull(jobj.getString("transactionid")))
                                        crecord.transactionid = jobj.getString("transactionid")
                                    crecord.meterstart1 = java.lang.Float.parseFloat(if ("" == jobj.getString("shd1")) "0" else jobj.getString("shd1"))
                                    crecord.meterstart2 = java.lang.Float.parseFloat(if ("" == jobj.getString("shd2")) "0" else jobj.getString("shd2"))
                                    crecord.meterstart3 = java.lang.Float.parseFloat(if ("" == jobj.getString("shd3")) "0" else jobj.getString("shd3"))
                                    crecord.meterstart4 = java.lang.Float.parseFloat(if ("" == jobj.getString("shd4")) "0" else jobj.getString("shd4"))
                                    if (!CommUtil.isNull(jobj.getString("sdatedate")))
                                        crecord.timestart = jobj.getString("sdatedate")
                                    SPUtil.save("crecord", crecord as Any, SPUtil.chargerecord)

                                }
                                // A value of "0" means charging and any other value means ready.
                                // If the key is missing, the status stays "charging" and the
                                // ischarging flag is left untouched.
                                if (jobj.has("chargingstatus")) {
                                    sp_chargingstatus = if ("0" == jobj.getString("chargingstatus"))
                                        "charging"
                                    else
                                        "ready"
                                    if (sp_chargingstatus == "0" || sp_chargingstatus == "charging") {
                                        SPUtil.put(MyApp.Companion.getInstance(), "ischarging",
                                                true, SPUtil.chargestatus)
                                        sp_chargingstatus = "charging"
                                    } else
                                        SPUtil.put(MyApp.Companion.getInstance(), "ischarging",
                                                false, SPUtil.chargestatus)
                                }

                                // When the status is not charging, the handler gets onSuccess
                                // under NOCHARING and the record id and charger number are not
                                // stored.
                                if (sp_chargingstatus != "charging") {
                                    rslHandler.onSuccess(rslBean, MyConstant.NOCHARING)
                                } else {
                                    // Saves the status, record id, charger number and charge port.
                                    // chargeport is required: if it is missing, JSONException is
                                    // thrown after the record is saved, and the handler gets
                                    // onFail under CHARING.
                                    SPUtil.put(MyApp.Companion.getInstance(),
                                            MyConstant.SP_CHARGING_STATUS, sp_chargingstatus,
                                            SPUtil.chargestatus)
                                    CommUtil.setUserSetting(MyConstant.SP_CHARGINGINFO_RECORDID, sp_recordrowid)
                                    CommUtil.setUserSetting(MyConstant.SP_CHARGINGINFO_CHARGERNUM, jobj.getString("chargepointserialnumber"))
                                    SPUtil.put(MyApp.Companion.getInstance(), "chargePort", jobj.getString("chargeport"), SPUtil.chargestatus)
                                    rslHandler.onSuccess(rslBean, MyConstant.CHARING)
                                }

                            } else if (!CommUtil.isNull(rslBean.err)) {
                                SPUtil.put(MyApp.Companion.getInstance(), "ischarging", false,
                                        SPUtil.chargestatus)
                                rslHandler.onFail(rslBean.err, MyConstant.NOCHARING)
                            } else {
                                SPUtil.put(MyApp.Companion.getInstance(), "ischarging", false,
                                        SPUtil.chargestatus)
                                rslHandler.onSuccess(rslBean, MyConstant.NOCHARING)
                            }
                        } catch (e: JSONException) {
                            // JSONException is caught first, so missing keys and malformed JSON
                            // are reported without being logged.
                            rslHandler.onFail(e.message, MyConstant.CHARING)
                        } catch (e: Exception) {

                            // Other exceptions, such as number parsing failures, are reported to
                            // the handler first and then logged.
                            rslHandler.onFail(e.message, MyConstant.CHARING)
                            LogCatUtil.e("checkcharging", e.message!!)

                        }
                    }
                })
    }
}
