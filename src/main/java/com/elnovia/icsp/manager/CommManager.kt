/*
 * Sends the user-account, bookable-goods and feedback requests through the repository and reports
 * each outcome to one RslHandler. Every method takes the account from CommUtil, asks the
 * repository for a stream, applies CommUtil.compose() and subscribes an HttpRslt whose three
 * overrides route logout, success and error. Each outcome carries its own MyConstant tag, so the
 * one shared handler can tell which request answered.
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
 * The repository defaults to SiteRepositoryProvider's instance but can be passed in; both fields
 * are mutable, and each method reads them when it is called.
 */
class CommManager(internal var rslHandler: RslHandler,
                  internal var repository: SiteRepository = SiteRepositoryProvider.provideGetAllSiteRepository()) {

    /**
     * 取用户账号
     */
    fun getUserData() {

        val siteObserver = repository.getUserData(CommUtil.getAccount())
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<User>("counts", User::class.java,1) {
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<User>) {
                        // A reply can arrive and still be refused: isResult false sends the
                        // server's rslmsg to onFail, while handleError drops its err text and
                        // passes only the tag to onError.
                        if (rslBean.isResult)
                            rslHandler.onSuccess(rslBean, MyConstant.GETUSRSTATUS)
                        else
                            rslHandler.onFail(rslBean.rslmsg, MyConstant.GETUSRSTATUS)

                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.GETUSRSTATUS)
                    }
                })
    }
    /**
     * 获取用户可以预约的货物
     * @param username
     */
    fun getBespeakOrder(username: String) {
        val siteObserver = repository.getBespeakOrder(CommUtil.getAccount())
        // GETAPPOINTMENTS keeps these replies apart from user-data replies in the shared handler.
        siteObserver.compose(CommUtil.compose()).subscribe(object : HttpRslt<User>("parame", User::class.java,1) {
            override fun handleLogout() {
                rslHandler.logout()
            }

            override fun handleSucess(rslBean: RslBean<User>) {
                if (rslBean.isResult)
                    rslHandler.onSuccess(rslBean, MyConstant.GETAPPOINTMENTS)
                else
                    rslHandler.onFail(rslBean.rslmsg, MyConstant.GETAPPOINTMENTS)

            }

            override fun handleError(err: String?) {
                rslHandler.onError(MyConstant.GETAPPOINTMENTS)
            }
        })
    }

    /**
     * 提交反馈
     */
    fun submitFeedback(content: String) {
        // The feedback text goes out with the current account, and the outcome is reported under
        // FEEDBACK.
        val siteObserver = repository.submitFeedback(CommUtil.getAccount(), content)
        siteObserver.compose(CommUtil.compose()).subscribe(object : HttpRslt<User>(null,User::class.java,1) {
            override fun handleLogout() {
                rslHandler.logout()
            }

            override fun handleSucess(rslBean: RslBean<User>) {
                if (rslBean.isResult)
                    rslHandler.onSuccess(rslBean, MyConstant.FEEDBACK)
                else
                    rslHandler.onFail(rslBean.rslmsg, MyConstant.FEEDBACK)

            }

            override fun handleError(err: String?) {
                rslHandler.onError(MyConstant.FEEDBACK)
            }
        })
    }

}
