/*
 * Wraps the app's account requests to the server and reports each outcome to one RslHandler. The
 * requests are login, user-info lookup, non-card user validation, verification codes, sign-up,
 * password changes, logout, profile edits and two cancellation requests. Each method gets an
 * observable from the SiteRepository, applies CommUtil.compose(), and subscribes an anonymous
 * HttpRslt<User>. That subscriber's hooks become rslHandler.onSuccess or onFail (chosen by
 * rslBean.isResult), onError or logout, each tagged with a MyConstant code so one handler can tell
 * the calls apart. Login and non-card validation also write session values to SPUtil's usrinfo
 * store and pass the token to WebService, and login registers the account as a push alias. login,
 * modyfyPsw and upPsw build their request on a new Thread, while the rest subscribe on the calling
 * thread.
 */
package com.elnovia.icsp.manager

import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.TagAliasCallback

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.HttpRslt
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.beans.User
import com.elnovia.icsp.netconn.NetCheckTool
import com.elnovia.icsp.service.TagAliasOperatorHelper
import com.elnovia.icsp.tools.util.SPUtil
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.JEventUtils
import com.elnovia.icsp.utils.LogCatUtil
import com.elnovia.icsp.webReq.RslHandler
import com.elnovia.icsp.webReq.SiteRepository
import com.elnovia.icsp.webReq.SiteRepositoryProvider
import com.elnovia.icsp.webReq.WebService

/**
 * The repository defaults to the provider's instance but can be passed in. Both fields are vars
 * that the callbacks read only when they fire, so replacing rslHandler while a request is pending
 * sends that result to the new handler.
 */
class LoginRegManager(internal var rslHandler:RslHandler, internal var repository: SiteRepository = SiteRepositoryProvider.provideGetAllSiteRepository()){
    //用户登录
    fun login(account:String, password:String){
        // Each call starts its own thread and returns at once. Nothing here stops two logins from
        // overlapping, and their results reach rslHandler in whatever order the server answers.
        Thread {
            var ips=NetCheckTool.netIp
            // If netIp is null, an empty string is sent in its place, so the request is still made
            // and its result still reaches rslHandler.
            var siteObserver=  repository.userLogin(account, password, ips ?: "")
            siteObserver.compose(CommUtil.compose())
                    .subscribe(object : HttpRslt<User>("clientkey", User::class.java,1) {
                        override fun handleLogout() {
                            rslHandler.logout()
                        }

                        override fun handleError(err: String?) {
                            rslHandler.onError(MyConstant.LOGIN)
                        }

                        override fun handleSucess(rslBean: RslBean<User>) {
                            // Steps run in a fixed order: alias registration is started, session
                            // values are saved, then the token and login flag are set. onSuccess
                            // is called last, so the handler can already read everything stored
                            // here.
                            if (rslBean.isResult) {//登陆成功
                                // setAlias reports back later through gotResult, so login success
                                // is not held up by the alias result, and a failed alias does not
                                // undo the login.
                                JPushInterface.setAlias(MyApp.instance, account, object : TagAliasCallback {
                                    override fun gotResult(code: Int, alias: String?, tags: MutableSet<String>?) {
                                        // Code 0 is only logged and 6002 triggers a retry through
                                        // TagAliasOperatorHelper. Any other code is silently
                                        // ignored.
                                        when (code) {
                                            0 -> {
                                                LogCatUtil.e("", "==============sucesss=" + alias)
                                            }
                                            6002 -> {
                                                // Push is resumed first if it was stopped, so the
                                                // retried alias request is not sent to a stopped
                                                // service.
                                                if (JPushInterface.isPushStopped(MyApp.instance)) {
                                                    JPushInterface.resumePush(MyApp.instance)// 恢复推送服务
                                                }
                                                val tagAliasBean = TagAliasOperatorHelper.TagAliasBean()
                                                tagAliasBean.action = TagAliasOperatorHelper.getInstance().ACTION_SET
                                                // The shared helper's sequence is incremented and
                                                // then read back for handleAction, so each retry
                                                // carries a new number. Because the helper is a
                                                // singleton, every caller shares this counter.
                                                TagAliasOperatorHelper.getInstance().sequence++
                                                tagAliasBean.alias = account
                                                tagAliasBean.aliasAction = true
                                                TagAliasOperatorHelper.getInstance().handleAction(MyApp.instance, TagAliasOperatorHelper.getInstance().sequence, tagAliasBean)
                                            }
                                            else -> {
                                            }
                                        }
                                    }
                                })
                                // rsl is decoded twice. The first parse must yield a String, or
                                // the cast throws ClassCastException, and the second turns that
                                // string into an object. For example, an rsl of "\"{}\"" first
                                // becomes the text {} and then an empty JSONObject.
                                val jsonOb = JSON.parse(rslBean.rsl)
                                val o = JSON.parse(jsonOb as String)
                                val jsonObs = o as JSONObject
                                // Each key is saved only when present. A missing key leaves
                                // whatever value an earlier session stored under that name.
                                if (jsonObs.containsKey("refreshkey")) {
                                    SPUtil.put(MyApp.instance, MyConstant.SP_refreshkey, jsonObs.getString("refreshkey"), SPUtil.usrinfo)
                                }
                                if (jsonObs.containsKey("exptime")) {
                                    SPUtil.put(MyApp.instance, MyConstant.SP_exptime, jsonObs.getString("exptime"), SPUtil.usrinfo)
                                }
                                if (jsonObs.containsKey("customerid")) {
                                    SPUtil.put(MyApp.instance, MyConstant.customerid, jsonObs.getString("customerid"), SPUtil.usrinfo)
                                }
                                CommUtil.setUserSetting(MyConstant.SP_USERINFO_ACCOUNT, account)
                                // Here the token is rslBean.content, whereas sntUserValidate takes
                                // it from the "clientkey" field inside rsl.
                                WebService.setToken(rslBean.content)
                                SPUtil.put(MyApp.instance, MyConstant.SP_ISLOGIN, true, SPUtil.usrinfo)
                                SPUtil.put(MyApp.instance, MyConstant.SP_TOKEN, rslBean.content, SPUtil.usrinfo)
                                rslHandler.onSuccess(rslBean, MyConstant.LOGIN)
                            } else {
                                var fails = rslBean.rslmsg
                                rslHandler.onFail(fails, MyConstant.LOGIN)
                            }
                        }

                    })
        }.start()

    }

    //获取用户信息
    fun getUsrInfo(username:String){

        // Unlike login, this runs on the caller's thread with no extra Thread.
        var siteObserver=  repository.getUserInfo(username)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object :HttpRslt<User>("userinfo",User::class.java,1){
                    override fun handleSucess(rslBean: RslBean<User>) {
                        if (rslBean.isResult) {
                            // A null user_name is stored as an empty string, but platenumber is
                            // passed through unchanged.
                            var user = JSON.parseObject(rslBean.content, User::class.java)
                            CommUtil.setUserSetting(MyConstant.platenumber, user.platenumber)
                            CommUtil.setUserSetting(MyConstant.SP_USERINFO_USERNAME, user.user_name ?: "")
                            rslHandler.onSuccess(rslBean, MyConstant.USRINFO)
                        } else {
                            rslHandler.onFail(rslBean.rslmsg, MyConstant.USRINFO)
                        }
                    }

                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.USRINFO)
                    }
                })
    }
    /**
     * 非刷卡用戶
     * @param code
     */
    fun sntUserValidate(code:String){
        // Validates a code for a user without a card. On success it sets up the same session
        // values as login, but without the push alias.
        var siteObserver=  repository.sntUserValidate(code)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<User>("",User::class.java,1) {
                    override fun handleSucess(rslBean: RslBean<User>) {
                        if (rslBean.isResult) {
                            // This uses the same double decode as login, so rsl must again hold a
                            // JSON-encoded string.
                            val jsonOb = JSON.parse(rslBean.rsl)
                            val o = JSON.parse(jsonOb as String)
                            val jsonObs = o as JSONObject
                            if (jsonObs.containsKey("refreshkey")) {
                                SPUtil.put(MyApp.instance, MyConstant.SP_refreshkey, jsonObs.getString("refreshkey"), SPUtil.usrinfo)
                            }
                            if (jsonObs.containsKey("exptime")) {
                                SPUtil.put(MyApp.instance, MyConstant.SP_exptime, jsonObs.getString("exptime"), SPUtil.usrinfo)
                            }
                            if (jsonObs.containsKey("customerid")) {
                                SPUtil.put(MyApp.instance, MyConstant.customerid, jsonObs.getString("customerid"), SPUtil.usrinfo)
                            }
                            // The account saved here comes from the response, not from an argument
                            // as in login.
                            if (jsonObs.containsKey("account")) {
                                CommUtil.setUserSetting(MyConstant.SP_USERINFO_ACCOUNT, jsonObs.getString("account"))
                            }
                            // The token is set only when clientkey is present, yet the login flag
                            // below is set true either way.
                            if (jsonObs.containsKey("clientkey")) {
                                WebService.setToken(jsonObs.getString("clientkey"))
                                SPUtil.put(MyApp.instance, MyConstant.SP_TOKEN, jsonObs.getString("clientkey"), SPUtil.usrinfo)
                            }
                            SPUtil.put(MyApp.instance, MyConstant.SP_ISLOGIN, true, SPUtil.usrinfo)
                            rslHandler.onSuccess(rslBean, MyConstant.SNT)
                        } else {
                            // The failure branch also double-decodes rsl, so failure responses
                            // must use the same encoded form.
                            val jsonOb = JSON.parse(rslBean.rsl)
                            val o = JSON.parse(jsonOb as String)
                            val jsonObs = o as JSONObject
                            // Failures are mapped as follows. userStatus "0" with an account gives
                            // onFail(account). userStatus "0" without an account, or any other
                            // status, gives onFail(""). No userStatus gives the resultmsg text,
                            // and a missing resultmsg becomes "null" through the string
                            // concatenation.
                            if (jsonObs.containsKey("userStatus")) {
                                if (jsonObs.getString("userStatus").equals("0")) {
                                    if (jsonObs.containsKey("account")) {
                                        rslHandler.onFail(jsonObs.getString("account"), MyConstant.SNT)
                                    } else {
                                        rslHandler.onFail("", MyConstant.SNT)
                                    }
                                } else {
                                    rslHandler.onFail("", MyConstant.SNT)
                                }
                            } else {
                                rslHandler.onFail("" + jsonObs.get("resultmsg"), MyConstant.SNT)
                            }
                        }
                    }

                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.SNT)
                    }
                })

    }

    //获取验证码
    fun getCAPTCHA(account:String,type:String){
        // The type value is passed to the repository as is; this method gives it no meaning of its
        // own.
        var siteObserver =repository.getCAPTCHA(account,type)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<User>("clientkey", User::class.java,1) {
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.CAPTCHA)
                    }

                    // No session data is touched here. The result only goes to the handler under
                    // CAPTCHA.
                    override fun handleSucess(rslBean: RslBean<User>) {
                        if (rslBean.isResult) {
                            rslHandler.onSuccess(rslBean, MyConstant.CAPTCHA)
                        } else {
                            rslHandler.onFail(rslBean.rslmsg, MyConstant.CAPTCHA)
                        }
                    }
                })

    }

    /**
     * 用户注册
     */
    fun regist(username:String,password: String,CAPTCHA:String){
        var siteObserver =repository.userSignup(username,password,CAPTCHA)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object :HttpRslt<User>(null,User::class.java){
                    override fun handleSucess(rslBean: RslBean<User>) {
                        if(rslBean.isResult){
                            // The registration event is recorded only on success and before the
                            // handler is told.
                            JEventUtils.onRegisterEvent(MyApp.instance)
                            rslHandler.onSuccess(rslBean, MyConstant.REGISTER)
                        }else{
                            var fails=rslBean.rslmsg
                            rslHandler.onFail(fails, MyConstant.REGISTER)
                        }
                    }

                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.REGISTER)
                    }
                })
    }

    //用户修改密码
    fun modyfyPsw(username:String,password:String,captcha:String){
        // Runs on its own thread like login, but here a null netIp is passed to the repository as
        // null rather than replaced with an empty string.
        Thread{
            var ips=NetCheckTool.netIp
            var siteObserver=  repository.setUserPassWord(username, password,captcha,ips)

            siteObserver.compose(CommUtil.compose())
                    .subscribe(object : HttpRslt<User>(null, User::class.java,1) {
                        override fun handleLogout() {
                            rslHandler.logout()
                        }

                        override fun handleError(err: String?) {
                            rslHandler.onError(MyConstant.MODYPSW)
                        }

                        override fun handleSucess(rslBean: RslBean<User>) {
                            if (rslBean.isResult) {
                                rslHandler.onSuccess(rslBean, MyConstant.MODYPSW)
                            } else {
                                rslHandler.onFail(rslBean.rslmsg, MyConstant.MODYPSW)
                            }
                        }
                    })
        }.start()

    }

    //登出
    fun logout(username:String,ip:String?){
            // The ip comes from the caller rather than NetCheckTool, and the request runs on the
            // caller's thread. This method writes nothing to SPUtil and does not change the
            // WebService token.
            var siteObserver=  repository.userLogout(username,ip)
            siteObserver.compose(CommUtil.compose())
                    .subscribe(object : HttpRslt<User>(null, User::class.java,1) {
                        override fun handleLogout() {
                            rslHandler.logout()
                        }

                        // A false isResult goes to onFail with the server message. The
                        // handleLogout hook is separate and calls rslHandler.logout instead.
                        override fun handleSucess(rslBean: RslBean<User>) {
                            if (rslBean.isResult) {
                                rslHandler.onSuccess(rslBean, MyConstant.LOGOUT)
                            } else {
                                rslHandler.onFail(rslBean.rslmsg, MyConstant.LOGOUT)
                            }
                        }

                        override fun handleError(err: String?) {
                            rslHandler.onError(MyConstant.LOGOUT)
                        }

                    })
    }

    /**
     *  用户设置新密码
     */
    fun upPsw(username:String,oldpassword:String,newpassword:String){
        // Changes the password using the old one, on a new thread. NetCheckTool.netIp is passed as
        // read, null included.
        Thread{
            var ips=NetCheckTool.netIp
            var siteObserver=  repository.editUserPassWord(username,oldpassword,newpassword,ips)
            siteObserver.compose(CommUtil.compose())
                    .subscribe(object : HttpRslt<User>(null,User::class.java,1) {
                        override fun handleLogout() {
                            rslHandler.logout()
                        }

                        override fun handleError(err: String?) {
                            rslHandler.onError(MyConstant.UPDATEPSW)
                        }

                        override fun handleSucess(rslBean: RslBean<User>) {
                            // The success and failure paths only notify the handler; no stored
                            // password or token is changed here.
                            if (rslBean.isResult) {
                                rslHandler.onSuccess(rslBean, MyConstant.UPDATEPSW)
                            } else {
                                rslHandler.onFail(rslBean.rslmsg, MyConstant.UPDATEPSW)
                            }
                        }
                    })
        }.start()

    }


    /**
     * Sends the given User to the server. The response is forwarded but not copied into local
     * settings, unlike getUsrInfo.
     */
    fun updateUsrInfo(username:String,user: User){
        var siteObserver=  repository.editUserInfo(username, user)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object :HttpRslt<User>(null,User::class.java,1){
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<User>) {
                        if (rslBean.isResult) {
                            // Reported under UPDATEUSRINFO, so the handler can tell it apart from
                            // the USRINFO result of getUsrInfo.
                            rslHandler.onSuccess(rslBean, MyConstant.UPDATEUSRINFO)
                        } else {
                            rslHandler.onFail(rslBean.rslmsg, MyConstant.UPDATEUSRINFO)
                        }
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.UPDATEUSRINFO)
                    }
                })
    }

    /**
     * Passes the bank name, holder name and card number to the repository's cCancle call. Results
     * come back under ACCANCLE.
     */
    fun acCancle(username:String,bankname:String,name:String,cardnumber:String){
        var siteObserver=repository.cCancle(username,bankname,name,cardnumber)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object :HttpRslt<User>(null,User::class.java,1){
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<User>) {
                        // Only the isResult flag picks the branch; on failure, rslmsg is forwarded
                        // as the message.
                        if (rslBean.isResult) {
                            rslHandler.onSuccess(rslBean, MyConstant.ACCANCLE)
                        } else {
                            rslHandler.onFail(rslBean.rslmsg, MyConstant.ACCANCLE)
                        }
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.ACCANCLE)
                    }
                })
    }

    /**
     * Sends username, password and code to acCancle1. Results use the separate ACCANCLE1 code so
     * they are not confused with those of acCancle.
     */
    fun acCancle1(username:String,password: String,code: String){
        var siteObserver=repository.acCancle1(username,password,code)
        siteObserver.compose(CommUtil.compose())
                .subscribe(object :HttpRslt<User>(null,User::class.java,1){
                    override fun handleLogout() {
                        rslHandler.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<User>) {
                        if (rslBean.isResult) {
                            rslHandler.onSuccess(rslBean, MyConstant.ACCANCLE1)
                        } else {
                            rslHandler.onFail(rslBean.rslmsg, MyConstant.ACCANCLE1)
                        }
                    }

                    // A transport or parse error reaches the handler only as the ACCANCLE1 code.
                    // The err text is dropped, as it is in every handleError in this class.
                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.ACCANCLE1)
                    }
                })
    }

}
