/*
 * Sends charging-point appointment requests (booking, price query, booking lookup, cancellation
 * and unlocking) and reports each outcome to the injected RslHandler instead of returning it. Each
 * method builds its request from the repository with the account from CommUtil.getAccount(),
 * applies CommUtil.compose(), and subscribes an HttpRslt callback. That callback maps a true
 * result flag to onSuccess, a false one to onFail, an error to onError and a logout signal to
 * logout, each tagged with a MyConstant code so one handler can tell the requests apart. Nothing
 * here enforces an order between calls.
 */
package com.elnovia.icsp.manager

import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.HttpRslt
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.beans.User
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.webReq.RslHandler
import com.elnovia.icsp.webReq.SiteRepository
import com.elnovia.icsp.webReq.SiteRepositoryProvider

/**
 * Callbacks read this field when they fire, so replacing the handler after a request is sent
 * redirects that request's pending outcome.
 */
class AppoinmentManager(internal var rslHandler: RslHandler) {
    internal var repository: SiteRepository

    init {
        // Obtained once per manager, so every request from this instance goes through the same
        // repository.
        repository = SiteRepositoryProvider.provideGetAllSiteRepository()
    }


    /**
     * 预约下单
     */
    fun submitBespeakOrder(username: String, chargepointid: String, licenseplate: String, orderduringtime: String, chargetime: String, operatorsid: String, chargeinterfaceno: String) {
        // The account is read from CommUtil.getAccount() at the moment of the call.
        val siteObserver = repository.submitBespeakOrder(CommUtil.getAccount(), chargepointid, licenseplate, orderduringtime, chargetime, operatorsid, chargeinterfaceno)

        // Only the first HttpRslt argument varies between the methods: "orderno" here,
        // "appointment" or "parame" elsewhere, null for cancel and unlock, always with
        // User::class.java and 1.
        siteObserver.compose(CommUtil.compose()).subscribe(object : HttpRslt<User>("orderno", User::class.java, 1) {
            override fun handleLogout() {
                rslHandler.logout()
            }

            override fun handleSucess(rslBean: RslBean<User>) {
                // A response with isResult false is a business failure and is passed on with the
                // server's rslmsg rather than as an error.
                if (rslBean.isResult) {
                    rslHandler.onSuccess(rslBean, MyConstant.APPOINMENTSUB)
                } else {
                    rslHandler.onFail(rslBean.rslmsg, MyConstant.APPOINMENTSUB)
                }
            }

            override fun handleError(err: String?) {
                // Only the tag reaches the handler; the err text is dropped.
                rslHandler.onError(MyConstant.APPOINMENTSUB)
            }
        })
    }

    /**
     * 查询预约价格
     */
    fun getBespeakPrice(username: String, chargepointid: String, operatorsid: String) {
        val siteObserver = repository.getBespeakPrice(CommUtil.getAccount(), chargepointid, operatorsid)

        siteObserver.compose(CommUtil.compose()).subscribe(object : HttpRslt<User>("appointment", User::class.java, 1) {
            override fun handleLogout() {
                rslHandler.logout()
            }

            override fun handleSucess(rslBean: RslBean<User>) {
                if (rslBean.isResult) {
                    // The price query reports under APPOINMENTLIST, so the handler's branch for
                    // that tag receives price results.
                    rslHandler.onSuccess(rslBean, MyConstant.APPOINMENTLIST)
                } else {
                    rslHandler.onFail(rslBean.rslmsg, MyConstant.APPOINMENTLIST)
                }
            }

            override fun handleError(err: String?) {
                rslHandler.onError(MyConstant.APPOINMENTLIST)
            }
        })
    }

    /**
     * 查询预约详情
     */
    fun getBespeakOrder(username: String) {
        val siteObserver = repository.getBespeakOrder(CommUtil.getAccount())

        siteObserver.compose(CommUtil.compose()).subscribe(object : HttpRslt<User>("parame", User::class.java, 1) {
            override fun handleLogout() {
                rslHandler.logout()
            }

            override fun handleSucess(rslBean: RslBean<User>) {
                if (rslBean.isResult) {
                    // The booking lookup uses GETAPPOINMENTLIST, a different tag from the price
                    // query's APPOINMENTLIST.
                    rslHandler.onSuccess(rslBean, MyConstant.GETAPPOINMENTLIST)
                } else {
                    rslHandler.onFail(rslBean.rslmsg, MyConstant.GETAPPOINMENTLIST)
                }
            }

            override fun handleError(err: String?) {
                rslHandler.onError(MyConstant.GETAPPOINMENTLIST)
            }
        })
    }

    /**
     * 取消预定
     */
    fun setCancelBespeak(username: String, id: String, orderNo: String) {
        val siteObserver = repository.setCancelBespeak(CommUtil.getAccount(), id, orderNo)

        // Cancellation passes null as the HttpRslt key, and its outcome is tagged APPICANCLE.
        siteObserver.compose(CommUtil.compose()).subscribe(object : HttpRslt<User>(null, User::class.java, 1) {
            override fun handleLogout() {
                rslHandler.logout()
            }

            override fun handleSucess(rslBean: RslBean<User>) {
                if (rslBean.isResult) {
                    rslHandler.onSuccess(rslBean, MyConstant.APPICANCLE)
                } else {
                    rslHandler.onFail(rslBean.rslmsg, MyConstant.APPICANCLE)
                }
            }

            override fun handleError(err: String?) {
                rslHandler.onError(MyConstant.APPICANCLE)
            }
        })
    }

    /**
     * 解除车位锁（开锁）
     */
    fun setCancelLock(username: String, chargepointserialnumber: String, chargeinterfaceno: String) {
        // The lock is identified by charge point serial number and interface number, not by a
        // booking id.
        val siteObserver = repository.setCancelLock(CommUtil.getAccount(), chargepointserialnumber, chargeinterfaceno)

        siteObserver.compose(CommUtil.compose()).subscribe(object : HttpRslt<User>(null, User::class.java, 1) {
            override fun handleLogout() {
                rslHandler.logout()
            }

            override fun handleSucess(rslBean: RslBean<User>) {
                if (rslBean.isResult) {
                    // Both success and failure for unlocking carry the OPENLOCK tag.
                    rslHandler.onSuccess(rslBean, MyConstant.OPENLOCK)
                } else {
                    rslHandler.onFail(rslBean.rslmsg, MyConstant.OPENLOCK)
                }
            }

            override fun handleError(err: String?) {
                rslHandler.onError(MyConstant.OPENLOCK)
            }
        })
    }
}
