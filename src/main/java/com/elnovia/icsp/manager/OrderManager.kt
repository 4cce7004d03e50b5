/*
 * Sends the order, coupon, payment, invoice, review and refund requests of the signed-in account
 * through one SiteRepository, and passes each outcome to a single RslHandler tagged with a
 * MyConstant code. Each method builds an observable from the repository, applies a CommUtil
 * transformer, and subscribes an anonymous HttpRslt. Every HttpRslt maps its three callbacks the
 * same way: logout to rslHandler.logout(), a parsed reply to onSuccess or onFail, and a transport
 * error to onError. The handler sees only the bean and the tag, so methods that share a tag
 * produce replies it cannot tell apart. No call depends on another having run first.
 */
package com.elnovia.icsp.manager

import com.alibaba.fastjson.JSON
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.ChargingOrder
import com.elnovia.icsp.beans.ChargingOrderInfo
import com.elnovia.icsp.beans.CriticLabel
import com.elnovia.icsp.beans.HttpRslt
import com.elnovia.icsp.beans.LedgerRecord
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.beans.User
import com.elnovia.icsp.beans.UserRefund
import com.elnovia.icsp.beans.UserRefundDetail
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.LogCatUtil
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler
import com.elnovia.icsp.webReq.SiteRepository
import com.elnovia.icsp.webReq.SiteRepositoryProvider
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Keeps no per-request state, so several requests can be in flight at once, and their replies
 * reach the handler in whatever order they complete. rslHandler is a var that callbacks read when
 * they fire. Replacing it therefore also redirects replies to requests already started.
 */
class OrderManager(internal var rslHandler: RslHandler) {

    /**
     * Assigned once in init and reused by every request method. It is never reassigned.
     */
    private val repository: SiteRepository

    init {
        repository = SiteRepositoryProvider.provideGetAllSiteRepository()
    }

    //检查是否有未支付订单
    fun checkNoPayOrder() {
        // The request carries CommUtil.account. The reply is sorted by whether content is empty
        // (per CommUtil.isNull) and by isResult.
        val siteObserver = repository.getNoPayOrder(CommUtil.account)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<User>("orderno", User::class.java, 1) {
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<User>) {
                        // Logs the whole bean under an empty tag before branching, including
                        // failed replies.
                        LogCatUtil.e("", "" + rslBean)
                        // Worked cases: result=true with empty content gives onSuccess/NOORDERNO,
                        // and result=true with content gives onSuccess/ORDERNO. Result=false with
                        // empty content still gives onSuccess/NOORDERNO. Only result=false with
                        // content reaches onFail/ORDERNO.
                        if (rslBean.isResult) {
                            if (CommUtil.isNull(rslBean.content)) {
                                rslHandler.onSuccess(rslBean, MyConstant.NOORDERNO)
                            } else {
                                rslHandler.onSuccess(rslBean, MyConstant.ORDERNO)
                            }
                        } else {
                            // A failed reply with no content is treated like "no unpaid order",
                            // not as a failure.
                            if (CommUtil.isNull(rslBean.content)) {
                                rslHandler.onSuccess(rslBean, MyConstant.NOORDERNO)
                            } else {
                                rslHandler.onFail(rslBean.rslmsg, MyConstant.ORDERNO)
                            }
                        }
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.ORDERNO)
                    }
                })
    }

    fun getMonthOrderList(username: String) {
        // The request carries CommUtil.account. This is the only method here that uses
        // CommUtil.composeOrder() instead of CommUtil.compose().
        val siteObserver = repository.getMonthOrderList(CommUtil.account)
        siteObserver.compose(CommUtil.composeOrder())
                .subscribe(object : HttpRslt<User>("orderlist", User::class.java, 1) {
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<User>) {
                        // isResult is not checked here, so failed replies also arrive through
                        // onSuccess, and the handler must inspect the bean itself.
                        rslHandler.onSuccess(rslBean, MyConstant.MONTHORDER)
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.MONTHORDER)
                    }
                })

    }

    fun getOrderList(username: String, month: String) {
        // The request carries CommUtil.account and month. The reply goes to onSuccess unchecked,
        // under GETORDERLIST.
        val siteObserver = repository.getOrderList(CommUtil.account, month)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<User>("orderlist", User::class.java, 1) {
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<User>) {
                        rslHandler.onSuccess(rslBean, MyConstant.GETORDERLIST)
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.GETORDERLIST)
                    }
                })
    }

    fun getInvoiceOrderList(username: String, month: String, isdzfp: String) {
        // The request carries CommUtil.account, month and isdzfp as given.
        val siteObserver = repository.getInvoiceOrderList(CommUtil.account, month, isdzfp)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<User>("orderlist", User::class.java, 1) {
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<User>) {
                        // Uses the same GETORDERLIST tag as getOrderList, so a handler that runs
                        // both sees two replies with the same tag.
                        rslHandler.onSuccess(rslBean, MyConstant.GETORDERLIST)
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.GETORDERLIST)
                    }
                })
    }

    /**
     * 获取用户优惠券列表
     */
    fun getPromotionUser(orderNo: String?) {

        // The repository call below takes a non-null String, so a null orderNo is replaced by an
        // empty string before the request is made.
        var s = ""
        if (orderNo == null) {
            s = ""
        } else {
            s = orderNo
        }
        // The request carries CommUtil.account and the normalised order number. The reply is
        // passed on unchecked under GETUSERPROMOTION.
        val siteObserver = repository.getPromotionUser(CommUtil.account,s)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<User>("promotion", User::class.java, 1) {
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<User>) {
                        rslHandler.onSuccess(rslBean, MyConstant.GETUSERPROMOTION)
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.GETUSERPROMOTION)
                    }
                })
    }

    /**
     * 查询用户单个订单优惠券列表
     * @param orderno
     */
    fun queryPromotionUser(orderno: String) {
        // The request carries CommUtil.account and orderno. The reply goes to onSuccess unchecked
        // under GETORDERUSERPROMOTION.
        val siteObserver = repository.queryPromotionUser(CommUtil.account, orderno)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<User>("promotionList", User::class.java, 1) {
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<User>) {
                        rslHandler.onSuccess(rslBean, MyConstant.GETORDERUSERPROMOTION)
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.GETORDERUSERPROMOTION)
                    }
                })
    }

    /**
     * 订单使用优惠券
     */
    fun updatePromotionOrder(orderno: String, promotion_id: String) {
        // Calls repository.queryPromotionOrder with the account, order number and promotion id,
        // then reports under QUERYPROMOTIONORDER. isResult is not checked.
        val siteObserver = repository.queryPromotionOrder(CommUtil.account, orderno, promotion_id)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<User>("promotionList", User::class.java, 1) {
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<User>) {
                        rslHandler.onSuccess(rslBean, MyConstant.QUERYPROMOTIONORDER)
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.QUERYPROMOTIONORDER)
                    }
                })
    }

    /**
     * Flattens the order detail reply into the bean's content fields before handing it on.
     */
    fun getOrderInfo(orderNo: String) {
        val siteObserver = repository.getOrderInfo(CommUtil.account, orderNo)
        siteObserver.compose(CommUtil.compose()).subscribe(object : HttpRslt<User>(null, User::class.java, 1) {
            override fun handleLogout() {
                rslHandler.logout()
            }

            override fun handleSucess(rslBean: RslBean<User>) {
                // onSuccess in the finally block runs exactly once, whether parsing succeeds or
                // throws JSONException. Fields filled before a failure stay set, and isResult is
                // never consulted.
                try {
                    // rsl must be non-null here, because the !! on the next use throws otherwise.
                    var result = rslBean.rsl
                    // escaped and quoted JSON: read the outer JSON string to get the object text
                    if (result!!.contains("\\")) {
                        // Worked example: "{\"charging\":\"x\"}" with its outer quotes is read as a
                        // JSON string and becomes {"charging":"x"}. A payload that is not wrapped in
                        // quotes is left as it is, and escapes inside values are kept.
                        val decoded = JSONTokener(result).nextValue()
                        if (decoded is String) {
                            result = decoded
                        }
                    }
                    // Throws JSONException when the text is not a JSON object. In that case none
                    // of the three fields below are set, and the untouched bean still reaches
                    // onSuccess.
                    val json = JSONObject(result)
                    // Each key present is copied to its own slot: appointment to content, charging
                    // to content1, parkingrate to content2. For example, {"charging":"x"} sets
                    // only content1 = "x" and leaves content and content2 as they were.
                    if (json.has("appointment")) {//预约
                        val string = json.getString("appointment")
                        rslBean.content = string
                    }
                    if (json.has("charging")) {//充电
                        val string = json.getString("charging")
                        rslBean.content1 = string
                    }
                    if (json.has("parkingrate")) {//停车
                        val string = json.getString("parkingrate")
                        rslBean.content2 = string
                    }

                } catch (e: JSONException) {
                    // Only the message is logged. The handler is not told that parsing failed.
                    LogCatUtil.e("JSONException", e.message!!)
                } finally {
                    rslHandler.onSuccess(rslBean, MyConstant.ORDERDETAIL)
                }

            }

            override fun handleError(err: String?) {
                rslHandler.onError(MyConstant.ORDERDETAIL)
            }
        })
    }

    fun getUserLedgerRecord(username: String, type: String, pageSize: String, pageIndex: String) {
        // The request carries CommUtil.account, type and the paging values as given. This HttpRslt
        // is built without the third constructor argument, unlike most others here.
        val siteObserver = repository.getUserLedgerRecord(CommUtil.account, type, pageSize, pageIndex)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<LedgerRecord>("commentlist", LedgerRecord::class.java) {
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<LedgerRecord>) {
                        // Passes the ledger page on unchecked under USRLEDGERRECORD.
                        rslHandler.onSuccess(rslBean, MyConstant.USRLEDGERRECORD)
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.USRLEDGERRECORD)
                    }
                })
    }

    fun getAlipayValueInfo(username: String, amount: String) {

        // The request carries CommUtil.account and the amount string. The payment info reply is
        // passed on unchecked under PAYINFOALI.
        val siteObserver = repository.getAlipayValueInfo(CommUtil.account, amount)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<User>("payInfo", User::class.java, 1) {
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<User>) {
                        rslHandler.onSuccess(rslBean, MyConstant.PAYINFOALI)
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.PAYINFOALI)
                    }
                })
    }

    //充电订单查询
    fun updateOrderRecord(orderNo: String, orderStatus: String, updateTime: String) {
        // Calls repository.getChargingOrder with the account, order number, status and update
        // time.
        val siteObserver = repository.getChargingOrder(CommUtil.account, orderNo, orderStatus, updateTime)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<ChargingOrder>("chargingrecord", ChargingOrder::class.java) {
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<ChargingOrder>) {
                        // The reply is split on isResult. A failed reply reaches onFail with only
                        // its rslmsg, not the bean.
                        if (rslBean.isResult) {
                            rslHandler.onSuccess(rslBean, MyConstant.UPDATEORDER)
                        } else {
                            rslHandler.onFail(rslBean.rslmsg, MyConstant.UPDATEORDER)
                        }

                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.UPDATEORDER)
                    }
                })
    }

    //APP查询APP挂单Event码
    fun getUserGuadan() {
        // The request carries only CommUtil.account. The reply goes to onSuccess unchecked under
        // GETGUADAN.
        val siteObserver = repository.getUserGuadan(CommUtil.account)
        siteObserver.compose(CommUtil.compose()).subscribe(object : HttpRslt<User>(null, User::class.java, 1) {
            override fun handleLogout() {
                rslHandler.logout()
            }

            override fun handleSucess(rslBean: RslBean<User>) {
                rslHandler.onSuccess(rslBean, MyConstant.GETGUADAN)
            }

            override fun handleError(err: String?) {
                rslHandler.onError(MyConstant.GETGUADAN)
            }
        })
    }

    //开票相关接口***************************************************
    fun queryInvoiceHistoryList(usename: String) {
        // The request carries CommUtil.account. The reply is split on isResult under
        // INVOICEHOSTORYS.
        val siteObserver = repository.queryInvoiceHistoryList(CommUtil.account)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<User>("relist", User::class.java, 1) {
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<User>) {
                        if (rslBean.isResult) {
                            rslHandler.onSuccess(rslBean, MyConstant.INVOICEHOSTORYS)
                        } else {
                            rslHandler.onFail(rslBean.rslmsg, MyConstant.INVOICEHOSTORYS)
                        }

                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.INVOICEHOSTORYS)
                    }
                })
    }

    /**
     * 冲发邮件
     * @param usename
     * @param invoiceid
     */
    fun emailUserInovice(usename: String, invoiceid: String) {
        // The request carries CommUtil.account and invoiceid. The reply is split on isResult under
        // CHONGFAYOUJIAN.
        val siteObserver = repository.emailUserInovice(CommUtil.account, invoiceid)
        siteObserver.compose(CommUtil.compose()).subscribe(object : HttpRslt<User>("", User::class.java, 1) {
            override fun handleLogout() {
                rslHandler.logout()
            }

            override fun handleSucess(rslBean: RslBean<User>) {
                if (rslBean.isResult) {
                    rslHandler.onSuccess(rslBean, MyConstant.CHONGFAYOUJIAN)
                } else {
                    rslHandler.onFail(rslBean.rslmsg, MyConstant.CHONGFAYOUJIAN)
                }
            }

            override fun handleError(err: String?) {
                rslHandler.onError(MyConstant.CHONGFAYOUJIAN)
            }
        })
    }
    //开票相关接口***************************************************

    fun lockOrder(username: String, orderNo: String, couponId: String) {
        // The request carries CommUtil.account, orderNo and couponId.
        val siteObserver = repository.lockOrder(CommUtil.account, orderNo, couponId)
        siteObserver.compose(CommUtil.compose()).subscribe(object : HttpRslt<User>(null, User::class.java, 1) {
            override fun handleLogout() {
                rslHandler.logout()
            }

            override fun handleSucess(rslBean: RslBean<User>) {
                if (rslBean.isResult) {
                    // On success the raw rsl text is copied into content, so the handler reads the
                    // lock result from content. rsl must be non-null when isResult is true,
                    // because of the !!.
                    rslBean.content = rslBean.rsl!!
                    rslHandler.onSuccess(rslBean, MyConstant.LOCKORDER)
                } else {
                    // A failed lock reaches onFail with rslmsg only, and content is left
                    // untouched.
                    rslHandler.onFail(rslBean.rslmsg, MyConstant.LOCKORDER)
                }
            }

            override fun handleError(err: String?) {
                rslHandler.onError(MyConstant.LOCKORDER)
            }
        })
    }

    //评论****************************************************************************
    fun getCriticLabel() {
        // Takes no account or parameters. The label list is passed on unchecked under CRITICLABEL.
        val siteObserver = repository.getCriticLabel()
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<CriticLabel>("lablelist", CriticLabel::class.java) {
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<CriticLabel>) {
                        rslHandler.onSuccess(rslBean, MyConstant.CRITICLABEL)
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.CRITICLABEL)
                    }
                })
    }

    fun subCritic(orderno: String, lableids: String, score: String, evaluatecontent: String) {
        // Sends only the four review fields, with no account, and passes the reply on unchecked
        // under SUBCRITIC.
        val siteObserver = repository.subCritic(orderno, lableids, score, evaluatecontent)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<CriticLabel>(null, CriticLabel::class.java, 1) {
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<CriticLabel>) {
                        rslHandler.onSuccess(rslBean, MyConstant.SUBCRITIC)
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.SUBCRITIC)
                    }
                })
    }
    //评论****************************************************************************

    fun getMyNewestOrder() {
        val siteObserver = repository.getMyNewestOrder()
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<ChargingOrderInfo>(null, ChargingOrderInfo::class.java, 1) {
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<ChargingOrderInfo>) {
                        // Failed replies return here, before any parsing, so only successful
                        // replies reach the JSON code below.
                        if (!rslBean.isResult) {
                            rslHandler.onFail(rslBean.rslmsg, MyConstant.getMyNewestOrder)
                            return
                        }
                        // the payload is a JSON string that itself holds the JSON object
                        val jsonOb = JSON.parse(rslBean.rsl)
                        // rsl is usually double encoded. The first parse then yields a String, and
                        // this second parse turns it into the object. If rsl is plain JSON, the
                        // first parse already returns the object.
                        val o = if (jsonOb is String) JSON.parse(jsonOb) else jsonOb
                        // The cast requires the decoded payload to be a JSON object. Anything else
                        // throws ClassCastException out of handleSucess, and neither onSuccess nor
                        // onFail is called from here.
                        val jsonObs = o as com.alibaba.fastjson.JSONObject
                        // Parsing runs only after isResult is checked, so a failed reply reaches
                        // onFail whatever its payload.
                        if (rslBean.isResult) {
                            // orderCD goes to content and orderYY to content1. For example,
                            // {"orderCD":"a"} sets content = "a" and leaves content1 unchanged,
                            // and the handler still gets onSuccess.
                            if (jsonObs.containsKey("orderCD")) {
                                val string = jsonObs.getString("orderCD")
                                rslBean.content = string
                            }
                            if (jsonObs.containsKey("orderYY")) {
                                val string = jsonObs.getString("orderYY")
                                rslBean.content1 = string
                            }
                            rslHandler.onSuccess(rslBean, MyConstant.getMyNewestOrder)
                        } else {
                            rslHandler.onFail(rslBean.rslmsg, MyConstant.getMyNewestOrder)
                        }
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.getMyNewestOrder)
                    }
                })
    }

    /**
     *  个人开票 <request>
     * ★orderno：订单号
     * ★invoicetype：票抬
     * ★vatname：售方名称
     * ★taxpayno：售方税号
     * ★vataddr：售方地址
     * ★vattel：售方电话
     * ★vatbank：售方开户银行
     * ★vataccount：售方银行账号
     * ★taxpayer：收方识别号
     * ★invoiceamount：发票金额
     * ★fbmailbox：发佈邮箱
     * ★kpnsrsbh：开票纳税人识别号
     */
    fun commitUserInvoiceInfo(orderno: String, invoicetype: String, vatname: String,
                              taxpayno: String, vataddr: String, vattel: String, vatbank: String,
                              vataccount: String, taxpayer: String, invoiceamount: String, fbmailbox: String, kpnsrsbh: String) {
        // Passes all twelve fields positionally in the declared order, with no account. The result
        // is split on isResult under INVOICEWRITE.
        val siteObserver = repository.commitUserInvoiceInfo(orderno, invoicetype,
                vatname, taxpayno, vataddr, vattel, vatbank, vataccount, taxpayer, invoiceamount, fbmailbox, kpnsrsbh)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<CriticLabel>(null, CriticLabel::class.java, 1) {
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<CriticLabel>) {
                        if (rslBean.isResult) {
                            rslHandler.onSuccess(rslBean, MyConstant.INVOICEWRITE)
                        } else {
                            rslHandler.onFail(rslBean.rslmsg, MyConstant.INVOICEWRITE)
                        }

                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.INVOICEWRITE)
                    }
                })
    }



    /**
     * <request>
     * ★ordernos：充电订单号
     * ★invoicetype：发票种类
     * ★invoice_head：发票头
     * ★invoice_shuihao:发票税号
     * ★invocie_content:发票内容
     * ★invocie_money:发票金额
     * ★kpnsrsbh：开票纳税人识别号
     * email:邮箱（发邮件时填充）
     * </request>
     * @param ordernos
     * @param invoicetype
     * @param invoice_head
     * @param invocie_content
     * @param invocie_money
     * @param kpnsrsbh
     * @param email
     */
    fun commitUserInvoiceInfo(ordernos: String, invoicetype: String, invoice_head: String,
                              invoice_shuihao: String, invocie_content: String, invocie_money: String, email: String, kpnsrsbh: String) {
        // This overload takes eight String parameters against the other's twelve, so calls are
        // resolved by argument count. email is passed seventh and kpnsrsbh eighth, matching the
        // parameter order. It reports under the same INVOICEWRITE tag, so the handler cannot tell
        // which overload replied.
        val siteObserver = repository.commitUserInvoiceInfo(ordernos, invoicetype, invoice_head, invoice_shuihao, invocie_content, invocie_money, email, kpnsrsbh)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<CriticLabel>(null, CriticLabel::class.java, 1) {
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<CriticLabel>) {
                        if (rslBean.isResult) {
                            rslHandler.onSuccess(rslBean, MyConstant.INVOICEWRITE)
                        } else {
                            rslHandler.onFail(rslBean.rslmsg, MyConstant.INVOICEWRITE)
                        }

                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.INVOICEWRITE)
                    }
                })
    }

    /**
     * idf defaults to an empty string, so the method can be called with no argument. The reply is
     * split on isResult under QUERYUSERREFUND.
     */
    fun queryUserRefund(idf: String = "") {
        val siteObserver = repository.queryUserRefund(idf)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<UserRefund>("relist", UserRefund::class.java, 2) {
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<UserRefund>) {
                        if (rslBean.isResult) {
                            rslHandler.onSuccess(rslBean, MyConstant.QUERYUSERREFUND)
                        } else {
                            rslHandler.onFail(rslBean.rslmsg, MyConstant.QUERYUSERREFUND)
                        }

                    }

                    override fun handleError(err: String?) {
                        // The refund methods differ from the rest: they toast the error text
                        // before calling onError, so the user sees err even if the handler shows
                        // nothing.
                        ToastUtils.toast(err)
                        rslHandler.onError(MyConstant.QUERYUSERREFUND)
                    }
                })
    }

    fun queryUserRefundDetail(idf: String) {
        // Sends idf unchanged and splits the reply on isResult under QUERYUSERREFUNDDETAIL.
        val siteObserver = repository.queryUserRefundDetail(idf)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<UserRefundDetail>("relist", UserRefundDetail::class.java, 2) {
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<UserRefundDetail>) {
                        if (rslBean.isResult) {
                            rslHandler.onSuccess(rslBean, MyConstant.QUERYUSERREFUNDDETAIL)
                        } else {
                            rslHandler.onFail(rslBean.rslmsg, MyConstant.QUERYUSERREFUNDDETAIL)
                        }

                    }

                    override fun handleError(err: String?) {
                        // The error is shown as a toast before the handler is told.
                        ToastUtils.toast(err)
                        rslHandler.onError(MyConstant.QUERYUSERREFUNDDETAIL)
                    }
                })
    }

    fun queryUserRefundMoney() {
        // Takes no parameters. The reply is split on isResult under QUERYUSERREFUNDMONEY.
        val siteObserver = repository.queryUserRefundMoney()
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<UserRefund>("UserRefund", UserRefund::class.java, 1) {
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<UserRefund>) {
                        if (rslBean.isResult) {
                            rslHandler.onSuccess(rslBean, MyConstant.QUERYUSERREFUNDMONEY)
                        } else {
                            rslHandler.onFail(rslBean.rslmsg, MyConstant.QUERYUSERREFUNDMONEY)
                        }

                    }

                    override fun handleError(err: String?) {
                        // The error is shown as a toast before the handler is told.
                        ToastUtils.toast(err)
                        rslHandler.onError(MyConstant.QUERYUSERREFUNDMONEY)
                    }
                })
    }

    fun commitUserRefund(tkmoney: String, tkreason: String) {
        // Sends the refund amount and reason as given, with no account. The reply is split on
        // isResult under COMMITUSERREFUND.
        val siteObserver = repository.commitUserRefund(tkmoney, tkreason)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<UserRefund>("UserRefund", UserRefund::class.java, 1) {
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<UserRefund>) {
                        if (rslBean.isResult) {
                            rslHandler.onSuccess(rslBean, MyConstant.COMMITUSERREFUND)
                        } else {
                            rslHandler.onFail(rslBean.rslmsg, MyConstant.COMMITUSERREFUND)
                        }

                    }

                    override fun handleError(err: String?) {
                        // The error is shown as a toast before the handler is told.
                        ToastUtils.toast(err)
                        rslHandler.onError(MyConstant.COMMITUSERREFUND)
                    }
                })
    }

    companion object {

        /**
         * Private and assigned nowhere in this class, so it stays "1". Other code can read it only
         * through query_UserPromotion_New below.
         */
        private var Query_UserPromotion_New = "1"

        /**
         * Read-only view of the private value: a getter with no setter, so callers cannot change
         * it.
         */
        val query_UserPromotion_New: String
            get() = Query_UserPromotion_New
    }

}
