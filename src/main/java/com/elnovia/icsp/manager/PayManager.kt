/*
 * Runs the payment requests against the repository and reports each result to one RslHandler.
 * These cover Alipay and WeChat prepay data, the balance lookup, balance payment, marking an order
 * paid and recharge orders. Each method gets a stream from the repository, applies
 * CommUtil.compose() and subscribes an HttpRslt. That subscriber calls logout, onSuccess or onFail
 * depending on isResult, or onError. Every method reports under a differently named MyConstant, so
 * a single handler can tell the replies apart. The methods share no state beyond the handler and
 * repository, and none depends on another having run first.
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
 * Unlike CommManager, the repository here is private and always comes from SiteRepositoryProvider,
 * so callers cannot replace it.
 */
class PayManager(internal var rslHandler: RslHandler) {
    private var repository: SiteRepository = SiteRepositoryProvider.provideGetAllSiteRepository()
    /**
     * 获得支付宝支付所需要的信息
     * @param username
     * @param orderno 订单号
     * @param payMark 支付的类型，是交定金还是尾款
     */
    fun getAlipayInfo(username: String, orderno: String, payMark: String) {
        // All three arguments go to the repository exactly as given, and no check is made here for
        // empty strings.
        val siteObserver = repository.getAlipayInfo(username, orderno, payMark)
        siteObserver.compose(CommUtil.compose()).subscribe(object : HttpRslt<User>("payInfo",User::class.java,1) {
            override fun handleLogout() {
                rslHandler.logout()
            }

            override fun handleSucess(rslBean: RslBean<User>) {
                // isResult false passes the server's rslmsg to onFail, while handleError discards
                // err and reports only PAYALI to onError.
                if (rslBean.isResult)
                    rslHandler.onSuccess(rslBean, MyConstant.PAYALI)
                else
                    rslHandler.onFail(rslBean.rslmsg, MyConstant.PAYALI)

            }

            override fun handleError(err: String?) {
                rslHandler.onError(MyConstant.PAYALI)
            }
        })

    }

    /**
     * 向服务器请求向微信服务器发送请求的所需要的参数信息
     * @param username
     * @param orderno
     * @param couponid
     * @param payMark
     */
    fun getWeiXinPrepayid(username: String, orderno: String, couponid: String, payMark: String) {
        val siteObserver = repository.getWeiXinPrepayid(username, orderno, couponid, payMark)
        siteObserver.compose(CommUtil.compose()).subscribe(object : HttpRslt<User>("payInfo",User::class.java,1) {
            override fun handleLogout() {
                rslHandler.logout()
            }

            override fun handleSucess(rslBean: RslBean<User>) {
                if (rslBean.isResult) {
                    // For a successful WeChat prepay reply the raw rsl is copied into content
                    // before the handler sees it, so the handler reads the prepay data from
                    // content.
                    rslBean.content = rslBean.rsl!!
                    rslHandler.onSuccess(rslBean, MyConstant.PAYWX)
                } else
                    rslHandler.onFail(rslBean.rslmsg, MyConstant.PAYWX)

            }

            override fun handleError(err: String?) {
                rslHandler.onError(MyConstant.PAYWX)
            }
        })

    }

    /**
     * 向服务器请求向微信服务器发送请求的所需要的参数信息
     * @param username
     * @param amount 充值金额
     */
    fun getWeiXinPrepayidByRecharger(username: String, amount: String) {
        // Recharge prepay reports under PAYINFOWX rather than PAYWX, so the handler can tell a
        // top-up from an order payment even though both fill content the same way.
        val siteObserver = repository.getWeiXinPrepayidByRecharger(username, amount)
        siteObserver.compose(CommUtil.compose()).subscribe(object : HttpRslt<User>(null,User::class.java,1) {
            override fun handleLogout() {
                rslHandler.logout()
            }

            override fun handleSucess(rslBean: RslBean<User>) {
                if (rslBean.isResult) {
                    // On a successful reply, rsl must be non-null, or the !! throws before
                    // onSuccess runs.
                    rslBean.content = rslBean.rsl!!
                    rslHandler.onSuccess(rslBean, MyConstant.PAYINFOWX)
                } else
                    rslHandler.onFail(rslBean.rslmsg, MyConstant.PAYINFOWX)

            }

            override fun handleError(err: String?) {
                rslHandler.onError(MyConstant.PAYINFOWX)
            }
        })

    }

    /**
     * 取用户余额
     */
    fun checkUserMoney() {
        // Unlike the other methods in this class, this one takes the account from
        // CommUtil.getAccount() instead of a parameter.
        val siteObserver = repository.getUserMoney(CommUtil.getAccount())
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<User>("money",User::class.java,1) {
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<User>) {
                        if (rslBean.isResult)
                            rslHandler.onSuccess(rslBean, MyConstant.MONEY)
                        else
                            rslHandler.onFail(rslBean.rslmsg, MyConstant.MONEY)

                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.MONEY)
                    }
                })
    }

    /**
     * 通过余额支付订单
     * @param username
     * @param orderno  订单号
     * @param couponid  优惠券id
     * @param payMark  支付标识(预约，尾款)
     */
    fun orderPayByBalance(username: String, orderno: String, couponid: String, payMark: String) {
        val siteObserver = repository.orderPayByBalance(username, orderno, couponid, payMark)
        // Balance payment builds its subscriber with the same "money" string as checkUserMoney but
        // reports under PAYBL, so the two replies stay distinct.
        siteObserver.compose(CommUtil.compose()).subscribe(object : HttpRslt<User>("money",User::class.java,1) {
            override fun handleLogout() {
                rslHandler.logout()
            }

            override fun handleSucess(rslBean: RslBean<User>) {
                if (rslBean.isResult)
                    rslHandler.onSuccess(rslBean, MyConstant.PAYBL)
                else
                    rslHandler.onFail(rslBean.rslmsg, MyConstant.PAYBL)

            }

            override fun handleError(err: String?) {
                rslHandler.onError(MyConstant.PAYBL)
            }
        })
    }

    /**
     * 设置支付成功,修改订单状态,或者设置优惠券已经使用
     * @param username
     * @param orderno
     */
    fun setOrderPayComplete(username: String, orderno: String) {
        val siteObserver = repository.setOrderPayComplete(username, orderno)
        // The method returns nothing, so the only sign that the order was marked paid is an
        // onSuccess call tagged PAYCOUP.
        siteObserver.compose(CommUtil.compose()).subscribe(object : HttpRslt<User>(null,User::class.java,1) {
            override fun handleLogout() {
                rslHandler.logout()
            }

            override fun handleSucess(rslBean: RslBean<User>) {
                if (rslBean.isResult)
                    rslHandler.onSuccess(rslBean, MyConstant.PAYCOUP)
                else
                    rslHandler.onFail(rslBean.rslmsg, MyConstant.PAYCOUP)

            }

            override fun handleError(err: String?) {
                rslHandler.onError(MyConstant.PAYCOUP)
            }
        })
    }

    /**
     * 根据参数充值
     * @param username 充值的用户名
     * @param orderno 充值的订单号
     * @param amount 充值的金额
     */
    fun getUserRechargeOrder(username: String, orderno: String, amount: String) {
        val siteObserver = repository.getUserRechargeOrder(username, orderno, amount)
        // The recharge order reports under GETMONEYRECORD. The amount travels as a string, so it
        // is not parsed or range-checked here.
        siteObserver.compose(CommUtil.compose()).subscribe(object : HttpRslt<User>("rechargerecord",User::class.java,1) {
            override fun handleLogout() {
                rslHandler.logout()
            }

            override fun handleSucess(rslBean: RslBean<User>) {
                if (rslBean.isResult)
                    rslHandler.onSuccess(rslBean, MyConstant.GETMONEYRECORD)
                else
                    rslHandler.onFail(rslBean.rslmsg, MyConstant.GETMONEYRECORD)

            }

            override fun handleError(err: String?) {
                rslHandler.onError(MyConstant.GETMONEYRECORD)
            }
        })
    }
}
