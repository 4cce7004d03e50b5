/*
 * Defines the client contract for the app's backend: each method POSTs a parameter map to a fixed
 * relative path and emits the raw response body as a String. The companion builds one shared
 * instance on demand. The first create() call registers an interceptor on a shared OkHttpClient
 * builder, then TokenInterceptor, and only then builds Retrofit against the server address. That
 * first interceptor stamps every request with client-identification query parameters and fixed
 * headers, plus a clientkey header when a token is set. token is read on each request, but the
 * base URL is fixed when the instance is first built.
 */
package com.elnovia.icsp.webReq

import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.tools.util.SPUtil
import com.elnovia.icsp.utils.CommUtil
import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.QueryMap

/**
 * Only the scalars converter is registered, so every endpoint returns the unparsed body text and
 * each caller must build the parameter map and parse the reply itself.
 */
interface WebService {

    @FormUrlEncoded
    @POST("services/open/clientUserService/getcaptcha")
    fun getCAPTCHA(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientUserService/userSignup")
    fun userSignup(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientUserService/userLogin")
    fun userLogin(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientUserService/userLoginOut")
    fun userLogout(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientUserService/setUserInfo")
    fun editUserInfo(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientUserService/setUserPassWord")
    fun editUserPassWord(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientUserService/getUserInfo")
    fun getUserInfo(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientUserService/getSystemMessage")
    fun getMessage(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientUserService/queryLable")
    fun getCriticLabel(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientUserService/saveEvaluate")
    fun subCritic(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientUserService/submitFeedback")
    fun submitFeedback(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientUserService/userCancel")
    fun cCancle(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientUserService/getVersionInfo")
    fun getVersionInfo(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/CDZshareService/getBuildPileFacilitatorList")
    fun getBuildPileServer(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/CDZshareService/getBuildPileFacilitatorDetail")
    fun getBuildPileServerDetail(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientPayService/payOrders")
    fun getWeiXinPrepayid(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/getCharingSite")
    fun getAllSite(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/getChargerInfoBySiteId")
    fun getChargerInfoBySiteId(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/getChargerInfo")
    fun getChargerInfo(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/getCharingSiteLastInfoXq")
    fun getChargerSiteInfoBySiteId(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/getCharingSiteLastInfoAlways")
    fun getChargerSiteFreeInfo(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/queryCharingKx")
    fun getFreeChargerList(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/getMyReservation")
    fun getBespeakOrder(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/queryOrder")
    fun getOrderList(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/getChargingRecord")
    fun getChargingOrder(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/queryOrderMonth")
    fun getMonthOrderList(@FieldMap map: Map<String, String?>): Observable<String>

    /**
     * Posts to the same getChargingRecord path as getChargingOrder, so the two calls differ only
     * in the parameters the caller puts in the map.
     */
    @FormUrlEncoded
    @POST("services/open/clientCdzService/getChargingRecord")
    fun getNoPayOrder(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/queryOrderDetail")
    fun getOrderInfo(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/lockOrder")
    fun lockOrder(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/updateOrder")
    fun setOrderComplete(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/setStartCharging")
    fun startCharging(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/setEndCharging")
    fun stopCharging(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/queryPromotionUser")
    fun queryPromotionUser(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/getPromotionUser")
    fun getPromotionUser(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientPayService/balancePayment")
    fun orderPayByBalance(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientPayService/searchAlipay")
    fun getAlipayInfo(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientPayService/walletRechargeAlipay")
    fun getAlipayValueInfo(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientPayService/walletRechargeWeChat")
    fun getWeiXinPrepayidByRecharger(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/getFinalOrder")
    fun getOrderByCoupon(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientPayService/queryUserMoney")
    fun getUserMoney(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientPayService/balanceOfPayments")
    fun getUserLedgerRecord(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/queryPromotionOrder")
    fun queryPromotionOrder(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientPayService/queryOrderQb")
    fun getUserRechargeOrder(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientPayService/queryUserRefund")
    fun queryUserRefund(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientPayService/queryUserRefundDetail")
    fun queryUserRefundDetail(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/getChargerFayorite")
    fun getUserFav(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/setChargingFavorite")
    fun addUserFav(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/queryWorkingChargingRecord")
    fun checkChargingInfo(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/sendOpenLock")
    fun setCancelLock(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/getMakeAppointment")
    fun submitBespeakOrder(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/getChargepointByAppointment")
    fun getBespeakPrice(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/updateappointmentchargepointId")
    fun setModifyPlateNumber(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/cancelReservation")
    fun setCancelBespeak(@FieldMap map: Map<String, String?>): Observable<String>

    /**
     * The name and path are crossed here: this method posts to resetPassword, while
     * editUserPassWord posts to setUserPassWord, so choose by path rather than by name.
     */
    @FormUrlEncoded
    @POST("services/open/clientUserService/resetPassword")
    fun setUserPassWord(@FieldMap paramsMap: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientPayService/commitUserRefund")
    fun commitUserRefund(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientPayService/queryUserRefundMoney")
    fun queryUserRefundMoney(@FieldMap map: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/queryInvoiceHistoryList")
    fun queryInvoiceHistoryList(@FieldMap paramsMap: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/commitUserInvoiceInfo")
    fun commitUserInvoiceInfo(@FieldMap paramsMap: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/emailUserInovice")
    fun emailUserInovice(@FieldMap paramsMap: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientUserService/checkAccountInfo")
    fun acCancle1(@FieldMap paramsMap: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/couponPayment")
    fun setOrderPayComplete(@FieldMap paramsMap: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/thirdService/sntUserValidate")
    fun sntUserValidate(@FieldMap paramsMap: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientUserService/queryUserCounts")
    fun getUserData(@FieldMap paramsMap: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/CDZshareService/getMySharePileList")
    fun privateList(@FieldMap paramsMap: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/CDZshareService/submitPrivatePileShare")
    fun applyPrivate(@FieldMap paramsMap: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/CDZshareService/getMySharePileDetail")
    fun privateDetail(@FieldMap paramsMap: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/CDZshareService/getMyPileProfit")
    fun getMyPileProfit(@FieldMap paramsMap: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/CDZshareService/getBuildPileApplyList")
    fun getBuildPileApplyList(@FieldMap paramsMap: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/CDZshareService/getBuildPileApplyDetail")
    fun getBuildPileApplyDetail(@FieldMap paramsMap: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/CDZshareService/submitBuildPileApply")
    fun buildPileApply(@FieldMap paramsMap: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/CDZshareService/getSharePileAgreement")
    fun getSharePileAgreement(@FieldMap paramsMap: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/CDZshareService/getMyNewestOrder")
    fun getMyNewestOrder(@FieldMap paramsMap: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientPublicService/refreshPowerToken")
    fun refreshPowerToken(@FieldMap paramsMap: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/queryIsGuandan")
    fun getUserGuadan(@FieldMap paramsMap: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/getChargerStatusBySiteId")
    fun getChargerStatusBySiteId(@FieldMap paramsMap: Map<String, String?>): Observable<String>

    @FormUrlEncoded
    @POST("services/open/clientCdzService/getChargingInfo")
    fun getChargingInfo(@FieldMap params: Map<String, String?>): Observable<String>

    @Multipart
    @POST("services/open/clientCdzService/commitCdzError")
    fun commitCdzError(
        @QueryMap params: Map<String, String>,
        @Part("faultinfo") info: String,
        @Part files: List<MultipartBody.Part>
    ): Observable<String>

    companion object {

        // Holds the value used for the clientkey header. The interceptor reads it on each request
        // rather than capturing it at build time, so a value assigned after create() reaches all
        // later requests.
        var token: String? = null
        // The function needs its own JVM name because the property already generates a
        // setToken(String) setter with the same signature. Kotlin callers still write setToken,
        // while Java callers reach it as token(...).
        @JvmName("token") fun setToken(t: String?) { token = t }

        // Holds a builder rather than a built client, so interceptors can be appended before
        // createWebServiceBaseUrl calls build(). The built client keeps the interceptor list as it
        // stood at that moment.
        var client = OkHttpClient.Builder()

        // The cached instance stays null until the first create() finishes, and that null check
        // also decides whether create() registers the interceptors.
        var webService: WebService? = null

        // Interceptors are added only while no instance exists, so repeated calls return the
        // cached object without lengthening the builder's chain. OkHttp runs application
        // interceptors in the order added, so TokenInterceptor receives the request already
        // carrying these parameters and headers.
        fun create(): WebService {
            // Every request gets the client identification query parameters and headers
            if (webService == null) client.addInterceptor { chain ->
                val originalRequest = chain.request()
                // addQueryParameter appends and never replaces: if commitCdzError's own map
                // already holds clientid, the URL carries clientid twice. The device UUID is
                // force-unwrapped, so a null from getDeviceUuid() throws NullPointerException
                // inside the interceptor and that call fails.
                val url = originalRequest.url().newBuilder()
                        .addQueryParameter("clientid", MyConstant.CLIENTID)
                        .addQueryParameter("customerid", CommUtil.getCustomerid())
                        .addQueryParameter("phonesn", CommUtil.getDeviceUuid()!!)
                        .addQueryParameter("clienttype", "app")
                        .addQueryParameter("appver", MyConstant.appver)
                        .addQueryParameter("apptype", "1")
                // account is appended only while logged in, so the same endpoint sends six
                // identification parameters when logged out and seven when logged in.
                if (CommUtil.isLogin) {
                    url.addQueryParameter("account", CommUtil.account)
                }

                // addHeader appends rather than replaces, so a User-Agent already set on the
                // request would be sent alongside this one. The original method and body are
                // passed through, so form and multipart bodies survive the rebuild unchanged.
                val request = originalRequest.newBuilder()
                        .addHeader("User-Agent", "ycc/android")
                        .addHeader("User-Agent1", "ycc1/android")
                        .addHeader("User-Agent2", "ycc2/android")
                        .addHeader("User-Agent3", "ycc3/android")
                        .method(originalRequest.method(), originalRequest.body())
                        .url(url.build())
                        .build()
                // The clientkey header is added only when CommUtil.isNull(token) returns false.
                // The !! unwrap is reached only on that branch, and each branch returns the
                // response of proceed as the interceptor's result.
                if (!CommUtil.isNull(token)) {
                    val request1 = request.newBuilder().addHeader("clientkey", token!!).build()
                    chain.proceed(request1)
                } else {
                    chain.proceed(request)
                }
            }.addInterceptor(TokenInterceptor())

            // The base URL is resolved only here, on first creation; a server address stored
            // afterwards has no effect on the cached instance.
            if (webService == null) {
                createWebServiceBaseUrl()
            }

            // The cast succeeds because both branches above leave webService assigned; if
            // createWebServiceBaseUrl throws, the exception propagates out of create() instead.
            return webService as WebService
        }

        private fun createWebServiceBaseUrl() {
            // A non-null value read from SPUtil under these keys overwrites
            // MyConstant.Http_SERVICE_IP, so the stored address wins over the compiled default.
            // The overwrite persists for any other code that reads that constant.
            val curIpUrl = SPUtil.get(SPUtil.updateServiceIp, SPUtil.sp_updateHttpServiceIp)
            if (curIpUrl != null) {
                MyConstant.Http_SERVICE_IP = curIpUrl.toString()
            }

            // Retrofit's baseUrl must end in "/" or build() throws IllegalArgumentException. Each
            // endpoint path has no leading slash, so it resolves under the base path: a base
            // ending in ".../api/" plus "services/open/clientUserService/userLogin" gives
            // ".../api/services/open/clientUserService/userLogin".
            // RxJava2CallAdapterFactory.create() yields synchronous observables, so the request
            // runs on whichever thread subscribes unless the caller applies subscribeOn.
            val retrofit = Retrofit.Builder()
                    .client(client.build())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .baseUrl(MyConstant.Http_SERVICE_IP)
                    .build()

            // The returned proxy checks each method's annotations lazily the first time that
            // method is called, so a malformed declaration fails on first use rather than here.
            webService = retrofit.create(WebService::class.java)
        }
    }
}
