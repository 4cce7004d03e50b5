/*
 * Sends private charging pile and pile-building requests through a SiteRepository and reports each
 * outcome to one RslHandler. Every public method asks the repository for an observable and passes
 * it through CommUtil.compose(). It then subscribes with an HttpRslt that routes a successful
 * result, a rejected result, an error or a logout to the handler. Each report except logout
 * carries a MyConstant tag, so one handler can tell the requests apart. The repository is fetched
 * once at construction and shared by all methods, no call depends on another, and nothing is
 * returned, so callers learn results only through the handler. getMyPileProfit alone reshapes the
 * reply, unpacking a doubly encoded JSON payload into the bean's content fields.
 */
package com.elnovia.icsp.manager

import android.widget.ProgressBar

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.ChargePointInfo
import com.elnovia.icsp.beans.HttpRslt
import com.elnovia.icsp.beans.OrderBuild
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.beans.ServiceProvider
import com.elnovia.icsp.beans.ServiceProviderDetail
import com.elnovia.icsp.beans.User
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.webReq.RslHandler
import com.elnovia.icsp.webReq.SiteRepository
import com.elnovia.icsp.webReq.SiteRepositoryProvider

/**电站管理的presenter类
 * Describe: 私人桩管理类
 */
class PrivateSiteManager(rslHandler: RslHandler) {
    /**
     * Filled once in init from SiteRepositoryProvider and never reassigned; every request method
     * starts from it.
     */
    private val repository: SiteRepository
    /**
     * 返回结果处理类
     */
    var rslHandler: RslHandler

    var progressBar: ProgressBar? = null

    var bars = 0

    /**
     * @param rslHandler 返回结果处理类
     */
    init {
        // Kept as a var and read inside each callback when the reply arrives, not when the request
        // is sent. If the handler is swapped after a call, that call's result goes to the new
        // handler.
        this.rslHandler = rslHandler
        repository = SiteRepositoryProvider.provideGetAllSiteRepository()
    }

    /**
     * 私人桩申请接口
     */
    fun applyPrivate(json: String) {
        // The json string goes to the repository unchanged, and this class builds no request body.
        // Here HttpRslt gets a null key with User. The apply, detail, agreement and profit calls
        // pass a third argument 1; the list calls omit it.
        val siteObserver = repository.applyPrivate(json)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<User>(null, User::class.java, 1) {
                    override fun handleSucess(rslBean: RslBean<User>) {
                        // Splits a reply that did arrive: true hands the whole bean to onSuccess,
                        // false hands only rslmsg to onFail, so the handler never sees the bean of
                        // a rejected request.
                        if (rslBean.isResult) {
                            rslHandler.onSuccess(rslBean,
                                    MyConstant.PRIVATEAPPLY)
                        } else {
                            rslHandler.onFail(rslBean.rslmsg,
                                    MyConstant.PRIVATEAPPLY)
                        }
                    }

                    // err is dropped; onError receives only the request tag, so the handler cannot
                    // tell different errors apart.
                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.PRIVATEAPPLY)
                    }

                    // Logout carries no tag, so the handler gets the same call whichever request
                    // triggered it.
                    override fun handleLogout() {
                        rslHandler.logout()
                    }
                })
    }

    /**
     * 获取私人桩列表
     */
    fun getPrivateList() {
        // Takes no argument and passes the key "myPileList" with no third argument. Calling it
        // twice sends two independent requests, each reported under GETPRIVATELIST.
        val siteObserver = repository.privateList()
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<ChargePointInfo>("myPileList", ChargePointInfo::class.java) {
                    override fun handleSucess(rslBean: RslBean<ChargePointInfo>) {
                        if (rslBean.isResult) {
                            rslHandler.onSuccess(rslBean,
                                    MyConstant.GETPRIVATELIST)
                        } else {
                            rslHandler.onFail(rslBean.rslmsg,
                                    MyConstant.GETPRIVATELIST)
                        }
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.GETPRIVATELIST)
                    }

                    override fun handleLogout() {
                        rslHandler.logout()
                    }
                })
    }

    /**
     * 私人桩详情接口
     */
    fun getprivateDetail(chargeNo: String) {
        // chargeNo is passed through as is. Both this and getPrivateList deliver ChargePointInfo,
        // so the handler must use the tag GETPRIVATEDETAIL versus GETPRIVATELIST to tell them
        // apart.
        val siteObserver = repository.privateDetail(chargeNo)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<ChargePointInfo>("myPileDetail", ChargePointInfo::class.java, 1) {
                    override fun handleSucess(rslBean: RslBean<ChargePointInfo>) {
                        if (rslBean.isResult) {
                            rslHandler.onSuccess(rslBean,
                                    MyConstant.GETPRIVATEDETAIL)
                        } else {
                            rslHandler.onFail(rslBean.rslmsg,
                                    MyConstant.GETPRIVATEDETAIL)
                        }
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.GETPRIVATEDETAIL)
                    }

                    override fun handleLogout() {
                        rslHandler.logout()
                    }
                })
    }

    /**
     *建桩服务商列表接口
     */
    fun getBuildPileServer() {
        // Same routing as the other methods; only the key "facilitatorList", the ServiceProvider
        // type and the tag GetBuildPileServer differ.
        val siteObserver = repository.getBuildPileServer()
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<ServiceProvider>("facilitatorList", ServiceProvider::class.java) {
                    override fun handleSucess(rslBean: RslBean<ServiceProvider>) {
                        if (rslBean.isResult) {
                            rslHandler.onSuccess(rslBean,
                                    MyConstant.GetBuildPileServer)
                        } else {
                            rslHandler.onFail(rslBean.rslmsg,
                                    MyConstant.GetBuildPileServer)
                        }
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.GetBuildPileServer)
                    }

                    override fun handleLogout() {
                        rslHandler.logout()
                    }
                })
    }

    /**
     *建桩服务商详情接口
     */
    fun getBuildPileServerDetail(groupDetailId: String) {
        // groupDetailId goes straight to the repository, and every outcome is tagged
        // GetBuildPileServerDetail.
        val siteObserver = repository.getBuildPileServerDetail(groupDetailId)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<ServiceProviderDetail>("serviceItemList", ServiceProviderDetail::class.java) {
                    override fun handleSucess(rslBean: RslBean<ServiceProviderDetail>) {
                        if (rslBean.isResult) {
                            rslHandler.onSuccess(rslBean,
                                    MyConstant.GetBuildPileServerDetail)
                        } else {
                            rslHandler.onFail(rslBean.rslmsg,
                                    MyConstant.GetBuildPileServerDetail)
                        }
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.GetBuildPileServerDetail)
                    }

                    override fun handleLogout() {
                       rslHandler.logout()
                    }
                })
    }

    /**
     * 申请建桩接口
     */
    fun buildPileApply(json: String) {
        // The json string is forwarded unchanged. The key "orderMap" and type OrderBuild are
        // shared with getBuildPileApplyDetail, so only the tag BuildPileApply marks this reply.
        val siteObserver = repository.buildPileApply(json)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<OrderBuild>("orderMap", OrderBuild::class.java, 1) {
                    override fun handleSucess(rslBean: RslBean<OrderBuild>) {
                        if (rslBean.isResult) {
                            rslHandler.onSuccess(rslBean,
                                    MyConstant.BuildPileApply)
                        } else {
                            rslHandler.onFail(rslBean.rslmsg,
                                    MyConstant.BuildPileApply)
                        }
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.BuildPileApply)
                    }

                    override fun handleLogout() {
                        rslHandler.logout()
                    }
                })
    }

    /**
     * 建桩申请列表接口
     */
    fun getBuildPileApplyList() {
        // Uses the key "applyList" with OrderBuild and no third argument; results are tagged
        // GetBuildPileApply.
        val siteObserver = repository.getBuildPileApplyList()
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<OrderBuild>("applyList", OrderBuild::class.java) {
                    override fun handleSucess(rslBean: RslBean<OrderBuild>) {
                        if (rslBean.isResult) {
                            rslHandler.onSuccess(rslBean,
                                    MyConstant.GetBuildPileApply)
                        } else {
                            rslHandler.onFail(rslBean.rslmsg,
                                    MyConstant.GetBuildPileApply)
                        }
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.GetBuildPileApply)
                    }

                    override fun handleLogout() {
                        rslHandler.logout()
                    }
                })
    }

    /**
     * 建桩申请详情接口
     */
    fun getBuildPileApplyDetail(orderNo: String) {
        // orderNo is passed through as is. The handler can tell this reply from buildPileApply
        // only by the tag GetBuildPileApplyDetail, since key and type match.
        val siteObserver = repository.getBuildPileApplyDetail(orderNo)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<OrderBuild>("orderMap", OrderBuild::class.java, 1) {
                    override fun handleSucess(rslBean: RslBean<OrderBuild>) {
                        if (rslBean.isResult) {
                            rslHandler.onSuccess(rslBean,
                                    MyConstant.GetBuildPileApplyDetail)
                        } else {
                            rslHandler.onFail(rslBean.rslmsg,
                                    MyConstant.GetBuildPileApplyDetail)
                        }
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.GetBuildPileApplyDetail)
                    }

                    override fun handleLogout() {
                        rslHandler.logout()
                    }
                })
    }

    /**
     * 获取分享桩协议
     */
    fun getSharePileAgreement() {
        // Uses the key "sharePileAgreement" with OrderBuild; every outcome is tagged
        // GetSharePileAgreement.
        val siteObserver = repository.getSharePileAgreement()
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<OrderBuild>("sharePileAgreement", OrderBuild::class.java, 1) {
                    override fun handleSucess(rslBean: RslBean<OrderBuild>) {
                        if (rslBean.isResult) {
                            rslHandler.onSuccess(rslBean,
                                    MyConstant.GetSharePileAgreement)
                        } else {
                            rslHandler.onFail(rslBean.rslmsg,
                                    MyConstant.GetSharePileAgreement)
                        }
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.GetSharePileAgreement)
                    }

                    override fun handleLogout() {
                        rslHandler.logout()
                    }
                })
    }

    /*
     * 获取分享桩收益
     */
    fun getMyPileProfit() {
        // Unlike the other methods, the success path here rewrites the bean before passing it on
        // rather than forwarding it untouched.
        val siteObserver = repository.getMyPileProfit()
        siteObserver.compose(CommUtil.compose())
            .subscribe(object : HttpRslt<OrderBuild>("totalProfitList", OrderBuild::class.java, 1) {
                override fun handleSucess(rslBean: RslBean<OrderBuild>) {
                    // A rejected reply leaves here, before either JSON parse, so its rsl is never
                    // read.
                    if (!rslBean.isResult) {
                        rslHandler.onFail(rslBean.rslmsg, MyConstant.GetMyPileProfit)
                        return
                    }
                    // rsl holds a JSON-encoded string that itself contains the profit object
                    var jsonOb = JSON.parse(rslBean.rsl) as String
                    // rsl must decode to a JSON string, and that string must itself decode to a
                    // JSON object. Otherwise one of the two casts throws. Both parses run only
                    // after isResult is checked, so a failed reply reaches onFail whatever its rsl.
                    var jsonObs = JSON.parse(jsonOb) as JSONObject

                    if(rslBean.isResult){
                        // Each of the four keys is copied only if present, and a missing key
                        // leaves the matching content field as it arrived. For example, a payload
                        // of {"totalProfit":12.5} sets only content2, to "12.5", because getString
                        // returns the value's text; nested lists arrive as JSON text.
                        if (jsonObs.containsKey("totalProfitList")) {
                            var string = jsonObs.getString("totalProfitList")
                            rslBean.content = string
                        }
                        if(jsonObs.containsKey("yesterdayProfitList")){
                            rslBean.content1 = jsonObs.getString("yesterdayProfitList")
                        }
                        if(jsonObs.containsKey("totalProfit")){
                            rslBean.content2 = jsonObs.getString("totalProfit")
                        }
                        if(jsonObs.containsKey("yesterdayProfit")){
                            rslBean.content3 = jsonObs.getString("yesterdayProfit")
                        }
                        // The handler gets the same bean, now carrying content through content3,
                        // tagged GetMyPileProfit.
                        rslHandler.onSuccess(rslBean,
                            MyConstant.GetMyPileProfit)
                    }else{
                        rslHandler.onFail(rslBean.rslmsg,
                            MyConstant.GetMyPileProfit)
                    }
                }
                // As elsewhere, err is dropped and only the GetMyPileProfit tag reaches onError.
                override fun handleError(err: String?) {
                    rslHandler.onError(MyConstant.GetMyPileProfit)
                }

                // Shares the untagged logout path with every other request in this class.
                override fun handleLogout() {
                    rslHandler.logout()
                }
            })
    }

}
