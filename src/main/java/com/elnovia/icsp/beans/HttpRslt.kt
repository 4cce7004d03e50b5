/*
 * Abstract RxJava Observer that turns a server reply string into a RslBean and routes it to
 * subclass callbacks. onNext unwraps a doubly encoded JSON body and reads respCode. It then fills
 * either raw content or a typed list, chosen by name, cls and type, and failures still reach
 * handleSucess with isResult false. Code 300 instead wipes stored login data, deletes the push
 * alias and calls handleLogout. Subscriptions are registered with DisposableManager, and stream
 * errors go to handleError.
 */
package com.elnovia.icsp.beans

import android.content.Context
import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.manager.DisposableManager
import com.elnovia.icsp.service.TagAliasOperatorHelper
import com.elnovia.icsp.tools.util.SPUtil
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.LogCatUtil
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * 请求结果信息封装类
 */
abstract class HttpRslt<T>(var name: String?, var cls: Class<T>?, var type:Int=0) :
    Observer<String> {


    override fun onNext(response: String?) {
        val rsl = RslBean<T>()
        val jsonOb = JSON.parse(response)
        //冗余保护
        if (null == response) {

            rsl.isResult = false
            handleSucess(rsl)
            return
        }
        // 响应体是被再次编码成字符串的 JSON
        if (null == jsonOb || TextUtils.isEmpty(jsonOb as String)) {

            rsl.isResult = false
            handleSucess(rsl)
            return
        }
        // Example: the body "{\"respCode\":200,\"list\":[...]}" parses first to text, then to this
        // object.
        val jsonObs = JSON.parse(jsonOb as String) as JSONObject
        rsl.rsl = response
        if (jsonObs.containsKey("resultmsg")) {
            val string = jsonObs.getString("resultmsg")
            rsl.rslmsg = string
        }
        LogCatUtil.e("===response=", "==response=" + response)

        val respCode = jsonObs.getInteger("respCode")
        rsl.jsonObs = jsonObs
        if (respCode != null && respCode == 1 || respCode != null && respCode == 200) {
            rsl.isResult = true
            // With no name, or with type 1, the named field is kept as raw text in content.
            // Otherwise it is parsed into t as a list of cls.
            if (null == name||type==1) {

                if (null!=name&&jsonObs.containsKey(name!!)) {
                    val string = jsonObs.getString(name!!)
                    rsl.content=string
                }
                if(name.equals("appointment")){
                    rsl.content1 = jsonObs.getString("portlist")
                }
                handleSucess(rsl)
            } else {
                if (jsonObs.containsKey(name!!)) {
                    val string = jsonObs.getString(name!!)
                    rsl.t = JSON.parseArray(string, cls!!)
                }
                handleSucess(rsl)
            }
        } else if (respCode != null && respCode == 400) {
            rsl.isResult = false
            handleSucess(rsl)
        } else if (respCode != null && respCode == 300) {//会话过期
            rsl.isResult = false
            loginTimeout()
            handleLogout()
        } else if (respCode != null && respCode == 310) { // 再次登入
            rsl.isResult = false
        } else {
            rsl.isResult = false

            handleSucess(rsl)
        }

    }

    override fun onSubscribe(d: Disposable?) {
        // Hands each new subscription to DisposableManager.
        DisposableManager.getInstance().add(d)
    }

    override fun onError(err: Throwable?) {
        LogCatUtil.e("", err?.message + "")
        // handleError may receive null when the throwable carries no message.
        handleError(err?.message)
    }

    override fun onComplete() {

    }

    private fun loginTimeout() {
        SPUtil.put(MyApp.getInstance(), MyConstant.SP_ISLOGIN, false, SPUtil.usrinfo)
        //清除个人推荐信息
        SPUtil.clear(MyApp.getInstance(), SPUtil.chargestatus)
        SPUtil.clear(MyApp.getInstance(), SPUtil.usrinfo)
        //删除tag 和 alias
        val tagAliasBean =
            TagAliasOperatorHelper.TagAliasBean()
        tagAliasBean.action = TagAliasOperatorHelper.getInstance().ACTION_DELETE
        // The shared sequence is bumped and the new value is passed to handleAction, so this
        // delete request gets its own number.
        TagAliasOperatorHelper.getInstance().sequence = TagAliasOperatorHelper.getInstance().sequence + 1
        tagAliasBean.alias = CommUtil.getAccount()
        tagAliasBean.aliasAction = true
        TagAliasOperatorHelper.getInstance()
            .handleAction(MyApp.getInstance(), TagAliasOperatorHelper.getInstance().sequence, tagAliasBean)
    }

    abstract fun handleSucess(rslBean: RslBean<T>)

    abstract fun handleError(err: String?)

    abstract fun handleLogout()
}
