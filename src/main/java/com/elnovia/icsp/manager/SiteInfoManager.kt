/*
 * Wraps site-related server requests. Each public method gets an observable from the
 * SiteRepository, applies CommUtil.compose(), and subscribes with an HttpRslt subclass that
 * forwards logout, success, fail or error to the shared RslHandler. Every callback passes a
 * MyConstant code so one handler can tell the requests apart. Only updateSiteInfo and getUserFav
 * write to DBManager before notifying the handler. The repository is set once at construction, and
 * the methods keep no other state between calls, so they can be called in any order.
 */
package com.elnovia.icsp.manager

import android.util.Log

import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.ChargePointInfo
import com.elnovia.icsp.beans.ChargingSite
import com.elnovia.icsp.beans.HttpRslt
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.beans.User
import com.elnovia.icsp.db.DBManager
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.webReq.RslHandler
import com.elnovia.icsp.webReq.SiteRepository
import com.elnovia.icsp.webReq.SiteRepositoryProvider

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The callbacks read rslHandler when they fire, not when they subscribe, so assigning a new
 * handler also redirects the results of requests still in flight.
 */
class SiteInfoManager(internal var rslHandler: RslHandler) {
    private var repository: SiteRepository

    init {
        // The repository is fetched once here and reused by every request from this instance.
        repository = SiteRepositoryProvider.provideGetAllSiteRepository()
    }

    fun updateSiteInfo() {
        val observable = repository!!.getAllSite()

        // This start time is captured before subscribing. The success callback logs the network
        // round trip from it and then logs the database write time separately.
        val time = System.currentTimeMillis()
        Log.e("???????", "time0 : $time")

        observable.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<ChargingSite>("sitelist", ChargingSite::class.java) {

                    override fun handleLogout() {
                        rslHandler!!.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<ChargingSite>) {

                        val time1 = System.currentTimeMillis()
                        Log.e("???????", "end-time1 : " + (time1 - time))

                        val list = rslBean.t
                        // If the list is null, the stored sites are left untouched, but onSuccess
                        // below still fires.
                        if (list != null)
                            DBManager.updateSiteInfo(list)

                        Log.e("???????", "end-time2 : " + (System.currentTimeMillis() - time1))

                        // Unlike the methods further down, this reports success without checking
                        // isResult.
                        rslHandler!!.onSuccess(rslBean, MyConstant.UPDATESITE)
                    }

                    override fun handleError(err: String?) {
                        rslHandler!!.onError(MyConstant.UPDATESITE)
                    }
                })
    }

    fun getChargerStatusBySiteId(username: String, siteid: String) {
        val observable = repository!!.getChargerStatusBySiteId(username, siteid)

        observable.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<ChargePointInfo>("chargingstatus", ChargePointInfo::class.java) {

                    override fun handleLogout() {
                        rslHandler!!.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<ChargePointInfo>) {
                        // There is no isResult check here, so a body the server marks as failed
                        // still reaches onSuccess.
                        rslHandler!!.onSuccess(rslBean, MyConstant.CHARGEPOINTSTATUSBYID)
                    }

                    override fun handleError(err: String?) {
                        rslHandler!!.onError(MyConstant.CHARGEPOINTSTATUSBYID)
                    }
                })
    }

    fun getChargerSiteInfoBySiteId(username: String, siteid: String) {
        val observable = repository!!.getChargerSiteInfoBySiteId(username, siteid)

        observable.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<User>(null, User::class.java, 1) {

                    override fun handleLogout() {
                        rslHandler!!.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<User>) {
                        if (rslBean.isResult) {
                            // The handler receives rsl in place of content. The !! throws a
                            // NullPointerException if rsl is null.
                            rslBean.content = rslBean.rsl!!
                            rslHandler!!.onSuccess(rslBean, MyConstant.GETSITEBYID)
                        } else {
                            // On failure, the server's rslmsg is passed on so the handler can show
                            // it.
                            rslHandler!!.onFail(rslBean.rslmsg, MyConstant.GETSITEBYID)
                        }
                    }

                    override fun handleError(err: String?) {
                        rslHandler!!.onError(MyConstant.GETSITEBYID)
                    }
                })
    }

    fun addUserFav(username: String, siteid: String, action: String) {
        val observable = repository!!.addUserFav(username, siteid, action)

        observable.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<User>(null, User::class.java, 1) {

                    override fun handleLogout() {
                        rslHandler!!.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<User>) {
                        if (rslBean.isResult) {
                            // Nothing is written to DBManager here, so local favourites stay as
                            // they were whatever action was sent.
                            rslHandler!!.onSuccess(rslBean, MyConstant.ADDUSRFAV)
                        } else {
                            rslHandler!!.onFail(rslBean.rslmsg, MyConstant.ADDUSRFAV)
                        }
                    }

                    override fun handleError(err: String?) {
                        rslHandler!!.onError(MyConstant.ADDUSRFAV)
                    }
                })
    }

    fun getUserFav() {
        val observable = repository!!.getUserFav()

        observable.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<User>("favs", User::class.java, 1) {

                    override fun handleLogout() {
                        rslHandler!!.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<User>) {
                        if (rslBean.isResult) {
                            // On a JSONException the trace is printed, onFail is called and no
                            // favourite is stored.
                            try {
                                // For example, content [{"SITEID":"A"},{"siteid":"B"}] yields
                                // siteids ["A","B"]. Content that is not a JSON array throws and
                                // is caught below.
                                val jsonArray = JSONArray(rslBean.content)
                                val len = jsonArray.length()
                                val siteids = ArrayList<String>()
                                var i = 0
                                while (i < len) {
                                    // Each element is re-parsed from its string form, so an
                                    // element that is not a JSON object throws JSONException.
                                    val jsonObject = JSONObject(jsonArray.get(i).toString())
                                    // the site id may come under either key; the lowercase one wins
                                    var siteid = ""
                                    if (jsonObject.has("SITEID")) {
                                        siteid = jsonObject.getString("SITEID")
                                    }
                                    if (jsonObject.has("siteid")) {
                                        siteid = jsonObject.getString("siteid")
                                    }

                                    // If neither key is present, siteid stays empty and is
                                    // still stored.
                                    siteids.add(siteid)
                                    i++
                                }

                                // Stored under CommUtil.account rather than a username argument,
                                // only once every element has parsed.
                                for (s in siteids) {
                                    // Ids go to the database in array order, and duplicates are
                                    // passed on as they are.
                                    DBManager.addChargerSiteFav(CommUtil.account, s)
                                }

                                // The handler gets the original rslBean; the parsed id list is not
                                // handed on.
                                rslHandler!!.onSuccess(rslBean, MyConstant.FAV)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                // A parse failure is reported through onFail with the server's
                                // rslmsg, even though the server reported success.
                                rslHandler!!.onFail(rslBean.rslmsg, MyConstant.FAV)
                            }

                        } else {
                            rslHandler!!.onFail(rslBean.rslmsg, MyConstant.FAV)
                        }
                    }

                    override fun handleError(err: String?) {
                        rslHandler!!.onError(MyConstant.FAV)
                    }
                })
    }

    fun getChargerInfoBySiteId(username: String, siteid: String) {
        val observable = repository!!.getChargerInfoBySiteId(username, siteid)

        observable.compose(CommUtil.compose())
                .subscribe(object : HttpRslt<ChargePointInfo>("chargerinfo", ChargePointInfo::class.java) {

                    override fun handleLogout() {
                        rslHandler!!.logout()
                    }

                    override fun handleSucess(rslBean: RslBean<ChargePointInfo>) {
                        if (rslBean.isResult) {
                            // Unlike getChargerStatusBySiteId, which also returns ChargePointInfo,
                            // this one splits on isResult before notifying.
                            rslHandler!!.onSuccess(rslBean, MyConstant.GETCHARGEINFOBYID)
                        } else {
                            rslHandler!!.onFail(rslBean.rslmsg, MyConstant.GETCHARGEINFOBYID)
                        }
                    }

                    override fun handleError(err: String?) {
                        rslHandler!!.onError(MyConstant.GETCHARGEINFOBYID)
                    }
                })
    }
}
