/*
 * Retries a request once with a refreshed client key when the server answers with status 310.
 * intercept sends the original request and checks the code. On 310 it calls getNewToken, which
 * posts the client id, account and stored refresh key through HttpReq on the same thread.
 * getNewToken saves the returned keys and expiry to preferences, and the request is then rebuilt
 * with a clientkey header. Any other code passes through unchanged.
 */
package com.elnovia.icsp.webReq

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.tools.util.SPUtil
import com.elnovia.icsp.utils.CommUtil

import okhttp3.Interceptor
import okhttp3.Response

class TokenInterceptor : Interceptor {
    val map: HashMap<String, String> = HashMap()

    override fun intercept(chain: Interceptor.Chain?): Response {
        var request=chain?.request()
        var response: Response? = chain?.proceed(request!!)
        // null means chain or response was null, which becomes a NullPointerException.
        val isexpired:Boolean?=response?.let { isTokenExpired(it) }
        when(isexpired){
            null->throw NullPointerException()
            true->{
                val newSession = getNewToken()
                // 使用新的sessionId，对原请求进行改造
                //更新请求值的Token
                request = chain!!.request()
                    .newBuilder()
                    .header("clientkey", newSession)
                    .build()
                // The first response is closed before proceeding again, so its body does not keep
                // holding the connection.
                response?.close()
                response = chain.proceed(request)
            }
            false->{}
        }
        return response!!
    }

    /**
     * 根据Response，判断Token是否失效
     */
    private fun isTokenExpired(response: Response): Boolean{
        return when (response.code()){
            310->true
            else->false
        }
    }

    /**
     * 同步请求方式，获取最新的Token
     */
    @Synchronized
    private fun getNewToken(): String {
        map.clear()
        map.put("clientid", MyConstant.CLIENTID)
        map.put("account", CommUtil.getAccount())
        map.put("refreshkey", SPUtil.get(MyApp.instance, MyConstant.SP_refreshkey, "", SPUtil.usrinfo) as String)
        val res = HttpReq.getData("services/open/clientPublicService/refreshClientToken", map);
        val t = JSON.parse(res)
        // The reply is a JSON string whose content is itself JSON, so it is parsed twice: first to
        // that string, then to an object.
        val t0 = JSON.parse(t as String)
        val t1 = t0 as JSONObject
        // Each key is saved only if it is present, so fields missing from the reply keep their
        // previous stored values.
        if (t1.containsKey("clientkey")) {
            SPUtil.put(MyApp.instance, MyConstant.SP_TOKEN, t1.getString("clientkey") ?: "",SPUtil.usrinfo)
        }
        if (t1.containsKey("refreshkey")) {
            SPUtil.put(MyApp.instance, MyConstant.SP_refreshkey, t1.getString("refreshkey"),SPUtil.usrinfo)
        }
        if (t1.containsKey("exptime")) {
            SPUtil.put(MyApp.instance, MyConstant.SP_exptime, t1.getString("exptime"),SPUtil.usrinfo)
        }
        return t1.getString("refreshkey")
    }
}
