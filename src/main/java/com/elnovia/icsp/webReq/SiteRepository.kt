/*
 * Turns app-level request arguments into string key/value maps, hands each map to the matching
 * WebService call, and returns that call's Observable<String> unchanged. Every method except
 * setCancelLock and submitBespeakOrder follows the same steps: clear the one shared map field, put
 * its own keys, then pass that same map instance to apiService. So after any such call, the field
 * holds only the keys of the most recent request. The two exceptions build a local WeakHashMap and
 * leave the field as it was. No method subscribes to the Observable or reads the response; callers
 * do that.
 */
package com.elnovia.icsp.webReq

import com.google.gson.Gson
import com.elnovia.icsp.beans.User
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.LogCatUtil
import io.reactivex.Observable
import java.util.WeakHashMap
import okhttp3.MultipartBody

/**
 * Holds one WebService and one reusable parameter map. Callers get back the service's Observable
 * and decide when it runs and where its String result is handled.
 */
class SiteRepository
/**
 * apiService is fixed at construction and receives every request map built below, including the
 * local maps of setCancelLock and submitBespeakOrder.
 */
constructor(private val apiService: WebService) {

    // Shared request buffer that most methods clear first, so keys from an earlier request are not
    // sent with the next one. It is a public var, so outside code can read or replace it between
    // calls.
    var map = java.util.HashMap<String, String>()

    // Sends an empty map, since nothing is put after the clear; getUserFav, privateList and
    // similar no-argument methods do the same.
    fun getAllSite(): Observable<String> {
        map.clear()
        return apiService.getAllSite(map)
    }

    // Only siteid goes into the map. The result is passed straight through from
    // apiService.getChargerStatusBySiteId.
    fun getChargerStatusBySiteId(username: String, siteid: String): Observable<String> {
        map.clear()
        map.put("siteid", siteid)
        return apiService.getChargerStatusBySiteId(map)
    }

    // stopCharging and getChargingInfo put the same two keys, chargePort and
    // chargepointserialnumber, so a charger port is named the same way in both requests.
    fun stopCharging(username: String, chargerNumber: String, chargePort: String): Observable<String> {
        map.clear()
        map.put("chargePort", chargePort)
        map.put("chargepointserialnumber", chargerNumber)
        return apiService.stopCharging(map)
    }

    // All four values are sent as the strings given. This method does no check on chargeType or
    // chargeValue, so any format they need must already hold when it is called.
    fun startCharging(userName: String, chargerNumber: String, chargePort: String, chargeType: String, chargeValue: String): Observable<String> {
        map.clear()
        map.put("chargepointserialnumber", chargerNumber)
        map.put("chargePort", chargePort)
        map.put("chargetype", chargeType)
        map.put("chargevalue", chargeValue)
        return apiService.startCharging(map)
    }

    fun checkChargingInfo(): Observable<String> {
        map.clear()
        return apiService.checkChargingInfo(map)
    }

    fun getChargingInfo(username: String, chargerNumber: String, chargePort: String): Observable<String> {
        map.clear()
        map.put("chargePort", chargePort)
        map.put("chargepointserialnumber", chargerNumber)
        return apiService.getChargingInfo(map)
    }

    fun getChargerInfo(username: String, chargePointSerialnumber: String): Observable<String> {
        map.clear()
        map.put("chargepointserialnumber", chargePointSerialnumber)
        return apiService.getChargerInfo(map)
    }

    // The isnew key is always present. For example, getMessage(u, "2", null) sends isnew="" and
    // messagetype="2", while a non-null isNew is sent unchanged.
    fun getMessage(username: String, messagetype: String, isNew: String?): Observable<String> {
        var s: String
        // Converts a null isNew to an empty string, because the map only accepts non-null String
        // values.
        if (isNew == null) {
            s = ""
        } else {
            s = isNew
        }
        map.clear()
        map.put("isnew", s)
        map.put("messagetype", messagetype)
        return apiService.getMessage(map)
    }

    fun getUserFav(): Observable<String> {
        map.clear()
        return apiService.getUserFav(map)
    }

    fun getNoPayOrder(username: String): Observable<String> {
        map.clear()
        map.put("account", username)
        // orderstatus is a fixed literal here, while getChargingOrder takes it from its caller.
        map.put("orderstatus", "0")
        return apiService.getNoPayOrder(map)
    }

    fun getMonthOrderList(username: String): Observable<String> {
        map.clear()
        return apiService.getMonthOrderList(map)
    }

    fun getOrderList(username: String, month: String): Observable<String> {
        map.clear()
        map.put("ordertime", month)
        return apiService.getOrderList(map)
    }

    // Uses the same apiService.getOrderList call and ordertime key as getOrderList, adding only
    // the isdzfp key.
    fun getInvoiceOrderList(username: String, month: String, isdzfp: String): Observable<String> {
        map.clear()
        map.put("ordertime", month)
        map.put("isdzfp", isdzfp)
        return apiService.getOrderList(map)
    }

    fun getOrderInfo(username: String, orderNo: String): Observable<String> {
        map.clear()
        map.put("orderno", orderNo)
        return apiService.getOrderInfo(map)
    }

    // Paging values arrive as strings and are sent unchanged. For example, pageSize "20" and
    // pageIndex "1" become pagesize=20 and pageindex=1, next to account and type.
    fun getUserLedgerRecord(username: String, type: String, pageSize: String, pageIndex: String): Observable<String> {
        map.clear()
        map.put("account", username)
        map.put("type", type)
        map.put("pagesize", pageSize)
        map.put("pageindex", pageIndex)
        return apiService.getUserLedgerRecord(map)
    }

    fun getAlipayValueInfo(username: String, amount: String): Observable<String> {
        map.clear()
        map.put("account", username)
        map.put("amount", amount)
        return apiService.getAlipayValueInfo(map)
    }

    // Caller supplies all four values, including orderstatus and updatetime, which are sent
    // without checks.
    fun getChargingOrder(username: String, orderNo: String, orderStatus: String, updateTime: String): Observable<String> {
        map.clear()
        map.put("account", username)
        map.put("orderno", orderNo)
        map.put("orderstatus", orderStatus)
        map.put("updatetime", updateTime)
        return apiService.getChargingOrder(map)
    }

    fun getUserGuadan(username: String): Observable<String> {
        map.clear()
        map.put("account", username)
        return apiService.getUserGuadan(map)
    }

    fun queryInvoiceHistoryList(username: String): Observable<String> {
        map.clear()
        return apiService.queryInvoiceHistoryList(map)
    }

    fun emailUserInovice(username: String, invoiceid: String): Observable<String> {
        map.clear()
        map.put("invoiceid", invoiceid)
        return apiService.emailUserInovice(map)
    }

    // lockOrder, getWeiXinPrepayid, orderPayByBalance, getOrderByCoupon and queryPromotionOrder
    // all send the coupon under the key promotion_id, whatever the parameter is called.
    fun lockOrder(username: String, orderNo: String, couponId: String): Observable<String> {
        map.clear()
        map.put("account", username)
        map.put("promotion_id", couponId)
        map.put("orderno", orderNo)
        return apiService.lockOrder(map)
    }

    fun getCriticLabel(): Observable<String> {
        map.clear()
        return apiService.getCriticLabel(map)
    }

    fun subCritic(orderno: String, lableids: String, score: String, evaluatecontent: String): Observable<String> {
        map.clear()
        map.put("orderno", orderno)
        map.put("score", score)
        map.put("lableids", lableids)
        map.put("evaluatecontent", evaluatecontent)
        return apiService.subCritic(map)
    }

    // With twelve String parameters, this overload is chosen over the eight-parameter one by
    // argument count. It fills the vat-prefixed keys plus taxpayer, invoiceamount and fbmailbox.
    fun commitUserInvoiceInfo(ordernos: String, invoicetype: String, vatname: String, taxpayno: String,
                              vataddr: String, vattel: String, vatbank: String, vataccount: String,
                              taxpayer: String, invoiceamount: String, fbmailbox: String, kpnsrsbh: String): Observable<String> {
        map.clear()
        map.put("invoicetype", invoicetype)
        // The ordernos value goes under the singular key orderno as one unchanged string.
        map.put("orderno", ordernos)
        map.put("kpnsrsbh", "000000000000000000")
        map.put("taxpayer", taxpayer)
        map.put("invoiceamount", invoiceamount)
        map.put("vatname", vatname)
        map.put("taxpayno", taxpayno)
        map.put("vataddr", vataddr)
        map.put("vattel", vattel)
        map.put("vatbank", vatbank)
        map.put("vataccount", vataccount)
        map.put("fbmailbox", fbmailbox)
        LogCatUtil.e("clientid=========" , "${map.get("clientid")}")
        LogCatUtil.e("phonesn=========" , "${map.get("phonesn")}")
        LogCatUtil.e("account=========" , "${map.get("account")}")
        LogCatUtil.e("clienttype=========" , "${map.get("clienttype")}")

        // Each log line reads its value back from the map after all puts, so it shows what the map
        // holds when it is handed to apiService.
        LogCatUtil.e("invoicetype=========" , "${map.get("invoicetype")}")
        LogCatUtil.e("orderno=========" , "${map.get("orderno")}")
        LogCatUtil.e("kpnsrsbh=========" , "${map.get("kpnsrsbh")}")
        LogCatUtil.e("taxpayer=========" , "${map.get("taxpayer")}")
        LogCatUtil.e("invoiceamount=========" , "${map.get("invoiceamount")}")
        LogCatUtil.e("vatname=========" , "${map.get("vatname")}")
        LogCatUtil.e("taxpayno=========" , "${map.get("taxpayno")}")
        LogCatUtil.e("vataddr=========" , "${map.get("vataddr")}")
        LogCatUtil.e("vattel=========" , "${map.get("vattel")}")
        LogCatUtil.e("vatbank=========" , "${map.get("vatbank")}")
        LogCatUtil.e("vataccount=========" , "${map.get("vataccount")}")
        LogCatUtil.e("fbmailbox=========" , "${map.get("fbmailbox")}")

        return apiService.commitUserInvoiceInfo(map)
    }

    // In this eight-parameter overload, invoice_head goes to invoicetitle, invoice_shuihao to
    // vataccount and invocie_content to taxpayer. So vataccount and taxpayer carry different
    // inputs here than in the twelve-parameter form.
    fun commitUserInvoiceInfo(ordernos: String, invoicetype: String, invoice_head: String, invoice_shuihao: String,
                              invocie_content: String, invocie_money: String, email: String, kpnsrsbh: String): Observable<String> {
        map.clear()
        map.put("invoicetype", invoicetype)
        map.put("orderno", ordernos)
        map.put("kpnsrsbh", "000000000000000000")
        map.put("invoicetitle", invoice_head)
        map.put("taxpayer", invocie_content)
        map.put("invoiceamount", invocie_money)
        map.put("vataccount", invoice_shuihao)
        map.put("fbmailbox", email)
        return apiService.commitUserInvoiceInfo(map)
    }

    fun userLogin(username: String, password: String, ips: String): Observable<String> {
        map.clear()
        map.put("ip", ips)
        // The !! throws NullPointerException if CommUtil.getDeviceName() returns null. By then the
        // shared map has been cleared and already holds ip, and no request is made.
        map.put("computername", CommUtil.getDeviceName()!!)
        map.put("account", username)
        map.put("password", password)
        return apiService.userLogin(map)
    }

    fun userLogout(username: String, ip: String?): Observable<String> {
        map.clear()
        // A null ip leaves the key out entirely rather than sending an empty value.
        // setUserPassWord and editUserPassWord follow the same rule.
        if (ip != null) {
            map.put("ip", ip)
        }
        map.put("account", username)
        return apiService.userLogout(map)
    }

    fun userSignup(username: String, password: String, captcha: String): Observable<String> {
        map.clear()
        map.put("account", username)
        map.put("password", password)
        map.put("captcha", captcha)
        return apiService.userSignup(map)
    }

    // account and type are passed through unchanged; the same method serves any type value the
    // caller chooses.
    fun getCAPTCHA(account: String, type: String): Observable<String> {
        map.clear()
        map.put("account", account)
        map.put("type", type)
        return apiService.getCAPTCHA(map)
    }

    fun setUserPassWord(account: String, password: String, captcha: String, ip: String?): Observable<String> {
        map.clear()
        map.put("account", account)
        // The password argument is sent under md5newpassword exactly as given; this method does
        // not transform it.
        map.put("md5newpassword", password)
        map.put("captcha", captcha)
        if (ip != null) {
            map.put("ip", ip)
        }
        return apiService.setUserPassWord(map)
    }

    fun getUserInfo(account: String): Observable<String> {
        map.clear()
        map.put("account", account)
        return apiService.getUserInfo(map)
    }

    fun sntUserValidate(code: String): Observable<String> {
        //type: 1 身份证信息 2：驾驶证信息
        //reqcode身份证信息/驾驶证信息
        map.clear()
        // Only reqcode comes from the caller. codetype is fixed, so this method always sends the
        // first code type.
        map.put("codetype", "1")
        map.put("reqcode", code)
        return apiService.sntUserValidate(map)
    }

    fun editUserInfo(account: String, user: User): Observable<String> {
        map.clear()
        map.put("account", account)
        var gson= Gson()
        // Clears user_pic on the caller's own User object, a change that lasts after this call
        // returns. The default Gson leaves out null fields, so the picture does not appear in the
        // userinfo JSON.
        user.user_pic=null
        // The whole User is serialized into one JSON string and sent as the single userinfo value
        // next to account.
        var userj=gson.toJson(user)
        map.put("userinfo", userj)
        return apiService.editUserInfo(map)
    }

    fun acCancle1(username: String, password: String, code: String): Observable<String> {
        map.clear()
        map.put("account", username)
        map.put("password", password)
        map.put("captcha", code)
        return apiService.acCancle1(map)
    }

    fun getChargerInfoBySiteId(username: String, siteid: String): Observable<String> {
        map.clear()
        map.put("account", username)
        map.put("siteid", siteid)
        return apiService.getChargerInfoBySiteId(map)
    }

    // Sends account, bankname, name and cardnumber unchanged under keys of the same names.
    fun cCancle(username: String, bankname: String, name: String, cardnumber: String): Observable<String> {
        map.clear()
        map.put("account", username)
        map.put("bankname", bankname)
        map.put("name", name)
        map.put("cardnumber", cardnumber)
        return apiService.cCancle(map)
    }

    // oldpassword and newpassword are sent as given, and ip is added only when non-null.
    fun editUserPassWord(username: String, oldpassword: String, newpassword: String, ip: String?): Observable<String> {
        map.clear()
        map.put("account", username)
        if (ip != null) {
            map.put("ip", ip)
        }
        map.put("oldpassword", oldpassword)
        map.put("newpassword", newpassword)
        return apiService.editUserPassWord(map)
    }

    fun getFreeChargerList(username: String, siteid: String): Observable<String> {
        map.clear()
        map.put("account", username)
        map.put("siteid", siteid)
        return apiService.getFreeChargerList(map)
    }

    fun getChargerSiteFreeInfo(username: String, updatetime: String): Observable<String> {
        map.clear()
        map.put("account", username)
        return apiService.getChargerSiteFreeInfo(map)
    }

    // Fills its own WeakHashMap instead of the shared field, so the field keeps whatever the
    // previous call left in it.
    fun setCancelLock(username: String, chargepointserialnumber: String, chargeinterfaceno: String): Observable<String> {
        val map: MutableMap<String, String> = WeakHashMap()
        map["account"] = username
        map["chargepointserialnumber"] = chargepointserialnumber
        map["chargeinterfaceno"] = chargeinterfaceno
        return apiService.setCancelLock(map)
    }

    fun getChargerSiteInfoBySiteId(username: String, siteid: String): Observable<String> {
        map.clear()
        map.put("account", username)
        map.put("siteid", siteid)
        return apiService.getChargerSiteInfoBySiteId(map)
    }

    // The caller chooses action, so one method can send different action values for the same
    // account and siteid.
    fun addUserFav(username: String, siteid: String, action: String): Observable<String> {
        map.clear()
        map.put("account", username)
        map.put("action", action)
        map.put("siteid", siteid)
        return apiService.addUserFav(map)
    }

    fun getVersionInfo(appcode: String): Observable<String> {
        map.clear()
        // account is sent as an empty string and platformtype is a fixed literal, so only appcode
        // varies between calls.
        map.put("account", "")
        map.put("appcode", appcode)
        map.put("platformtype", "1")
        return apiService.getVersionInfo(map)
    }

    fun getOrderByCoupon(username: String, orderno: String, couponid: String): Observable<String> {
        map.clear()
        map.put("account", username)
        map.put("promotion_id", couponid)
        return apiService.getOrderByCoupon(map)
    }

    fun setOrderComplete(orderno: String): Observable<String> {
        map.clear()
        map.put("orderno", orderno)
        return apiService.setOrderComplete(map)
    }

    fun setOrderPayComplete(username: String, orderno: String): Observable<String> {
        map.clear()
        map.put("account", username)
        map.put("orderno", orderno)
        return apiService.setOrderPayComplete(map)
    }

    // Sends account, orderno, promotion_id and payMark. orderPayByBalance sends the same set
    // without account.
    fun getWeiXinPrepayid(username: String, orderno: String, couponid: String, payMark: String): Observable<String> {
        map.clear()
        map.put("account", username)
        map.put("orderno", orderno)
        map.put("promotion_id", couponid)
        map.put("payMark", payMark)
        return apiService.getWeiXinPrepayid(map)
    }

    fun getAlipayInfo(username: String, orderno: String, payMark: String): Observable<String> {
        map.clear()
        map.put("account", username)
        // The order number goes under the key order here, where the other payment calls use
        // orderno.
        map.put("order", orderno)
        map.put("payMark", payMark)
        return apiService.getAlipayInfo(map)
    }

    fun submitFeedback(username: String, content: String): Observable<String> {
        map.clear()
        map.put("account", username)
        map.put("content", content)
        return apiService.submitFeedback(map)
    }

    // Like setCancelLock, puts seven keys into a fresh local WeakHashMap and does not touch the
    // shared map field.
    fun submitBespeakOrder(username: String, chargepointid: String, licenseplate: String, orderduringtime: String, chargetime: String, operatorsid: String, chargeinterfaceno: String): Observable<String> {
        val map: MutableMap<String, String> = WeakHashMap()
        map["account"] = username
        map["chargepointid"] = chargepointid
        map["licenseplate"] = licenseplate
        map["orderduringtime"] = orderduringtime
        map["chargetime"] = chargetime
        map["operatorsid"] = operatorsid
        map["chargeinterfaceno"] = chargeinterfaceno
        return apiService.submitBespeakOrder(map)
    }

    fun getBespeakPrice(username: String, chargepointid: String, operatorsid: String): Observable<String> {
        map.clear()
        map.put("account", username)
        map.put("chargepointid", chargepointid)
        map.put("operatorsid", operatorsid)
        return apiService.getBespeakPrice(map)
    }

    fun setCancelBespeak(username: String, id: String, orderNo: String): Observable<String> {
        map.clear()
        map.put("account", username)
        map.put("orderno", orderNo)
        map.put("id", id)
        return apiService.setCancelBespeak(map)
    }

    fun getBespeakOrder(username: String): Observable<String> {
        map.clear()
        map.put("account", username)
        return apiService.getBespeakOrder(map)
    }

    // bespeakorderid is sent as id, and newchargernumber as chargepointid.
    fun setModifyPlateNumber(username: String, bespeakorderid: String, newchargernumber: String): Observable<String> {
        map.clear()
        map.put("account", username)
        map.put("id", bespeakorderid)
        map.put("chargepointid", newchargernumber)
        return apiService.setModifyPlateNumber(map)
    }

    fun getUserData(username: String): Observable<String> {
        map.clear()
        map.put("account", username)
        return apiService.getUserData(map)
    }

    fun getUserMoney(username: String): Observable<String> {
        map.clear()
        map.put("account", username)
        return apiService.getUserMoney(map)
    }

    // Sends only amount and orderno; the order number comes from the caller, not from this class.
    fun getUserRechargeOrder(username: String, orderno: String, amount: String): Observable<String> {
        map.clear()
        map.put("amount", amount)
        map.put("orderno", orderno)
        return apiService.getUserRechargeOrder(map)
    }

    fun orderPayByBalance(username: String, orderno: String, couponid: String, payMark: String): Observable<String> {
        map.clear()
        map.put("orderno", orderno)
        map.put("promotion_id", couponid)
        map.put("payMark", payMark)
        return apiService.orderPayByBalance(map)
    }

    fun getPromotionUser(username: String, orderno: String): Observable<String> {
        map.clear()
        map.put("orderno", orderno)
        return apiService.getPromotionUser(map)
    }


    fun queryPromotionUser(username: String, orderno: String): Observable<String> {
        map.clear()
        map.put("orderno", orderno)
        // Logs the map's toString after the put, so the line shows the pending request in map
        // form, for example {orderno=A1}.
        LogCatUtil.e("==aaa",map.toString())
        return apiService.queryPromotionUser(map)
    }

    fun queryPromotionOrder(username: String, orderno: String, promotion_id: String): Observable<String> {
        map.clear()
        map.put("orderno", orderno)
        map.put("promotion_id", promotion_id)
        // Logged after both puts, so it shows orderno and promotion_id together, for example
        // {orderno=A1, promotion_id=7}, in whatever order the HashMap iterates.
        LogCatUtil.e("==aaa",map.toString())
        return apiService.queryPromotionOrder(map)
    }

    fun getWeiXinPrepayidByRecharger(username: String, amount: String): Observable<String> {
        map.clear()
        map.put("account", username)
        map.put("amount", amount)
        return apiService.getWeiXinPrepayidByRecharger(map)
    }

    // applyPrivate and buildPileApply both send one prebuilt string under applyInfo; the caller
    // produces its whole content.
    fun applyPrivate(content: String): Observable<String> {
        map.clear()
        map.put("applyInfo", content)
        return apiService.applyPrivate(map)
    }

    fun privateList(): Observable<String> {
        map.clear()
        return apiService.privateList(map)
    }

    fun privateDetail(chargepointserialnumber: String): Observable<String> {
        map.clear()
        map.put("chargepointserialnumber", chargepointserialnumber)
        return apiService.privateDetail(map)
    }

    fun getBuildPileServer(): Observable<String> {
        map.clear()
        return apiService.getBuildPileServer(map)
    }

    // groupDetailId is sent under the lowercase key groupdetailid.
    fun getBuildPileServerDetail(groupDetailId: String): Observable<String> {
        map.clear()
        map.put("groupdetailid", groupDetailId)
        return apiService.getBuildPileServerDetail(map)
    }

    fun buildPileApply(json: String): Observable<String> {
        map.clear()
        map.put("applyInfo", json)
        return apiService.buildPileApply(map)
    }

    fun getBuildPileApplyList(): Observable<String> {
        map.clear()
        return apiService.getBuildPileApplyList(map)
    }

    fun getBuildPileApplyDetail(orderNo: String): Observable<String> {
        map.clear()
        map.put("orderno", orderNo)
        return apiService.getBuildPileApplyDetail(map)
    }

    fun getMyNewestOrder(): Observable<String> {
        map.clear()
        return apiService.getMyNewestOrder(map)
    }

    fun getSharePileAgreement(): Observable<String> {
        map.clear()
        return apiService.getSharePileAgreement(map)
    }

    fun getMyPileProfit(): Observable<String> {
        map.clear()
        return apiService.getMyPileProfit(map)
    }

    // With no argument, idf defaults to an empty string and the key is still sent.
    // queryUserRefundDetail has no default and needs an idf.
    fun queryUserRefund(idf: String = ""): Observable<String> {
        map.clear()
        map.put("idf", idf)
        return apiService.queryUserRefund(map)
    }

    fun queryUserRefundDetail(idf: String): Observable<String> {
        map.clear()
        map.put("idf", idf)
        return apiService.queryUserRefundDetail(map)
    }

    fun queryUserRefundMoney(): Observable<String> {
        map.clear()
        return apiService.queryUserRefundMoney(map)
    }

    // tkmoney and tkreason are sent as the strings given, with no check on the amount's format.
    fun commitUserRefund(tkmoney: String, tkreason: String): Observable<String> {
        map.clear()
        map.put("tkmoney", tkmoney)
        map.put("tkreason", tkreason)
        return apiService.commitUserRefund(map)
    }

    fun commitCdzError(cdzsn: String, chargePort: String?, faultid: String, faultinfo: String, parts: ArrayList<MultipartBody.Part>): Observable<String> {
        map.clear()
        map.put("cdzsn", cdzsn)
        // A null chargePort becomes an empty string, so the chargePort key is always present.
        map.put("chargePort", chargePort ?: "")
        map.put("faultid", faultid)
        // faultinfo and the multipart parts go to apiService as separate arguments and are not put
        // into the map.
        return apiService.commitCdzError(map, faultinfo, parts)
    }
}
