/*
 * Serializable bean that holds one charging site's details from the server, mostly as raw strings.
 * Two computed views sit on top of it. getPosition turns the latitude and longitude strings into a
 * LatLng passed through MapUtils.convertFromBD. evaluateList_2 parses the evaluateList JSON text
 * into CriticLabel objects again on every read, with no caching.
 */
package com.elnovia.icsp.beans

import com.amap.api.maps.model.LatLng
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.MapUtils
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 地图站点上栋信息
 */
class ChargingSite : Serializable {
    companion object {
         /**
          * Fixed stream id, so serialization does not fall back to one computed from the class
          * shape.
          */
         private const val serialVersionUID = 2940146548251793318L
    }
    var rowid: Int = 0
    var siteid: String? = null
    var sitename: String? = null
    var address: String? = null
    var type: String? = null
    var avgScore: String? = null
    var distance: Double = 0.toDouble()
    var isfav: Int = 0
    var latitude: String? = null
    var longitude: String? = null
    /**
     * Lateinit: reading it before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var piclist: ArrayList<String>
    var speed: String? = null
    var payType: String? = null
    var evaluateList: String? = null
    var discount: String? = null
    var available: Int = 0
    var total: Int = 0
    var useproperty: String? = null
    var operatingtime: String? = null
    var phonenumber: String? = null // 站点联系电话
    var parkingrate: ArrayList<String>? = null
    var maxtcprice: String? = null
    var mintcprice: String? = null
    var maxcdprice: String? = null
    var mincdprice: String? = null
    var parkingrate_merchant: String= ""
    var isappointment: String? = null
    var district: String? = null
    var city: String? = null
    var province: String? = null
    var group_detail_id: String? = null
    var group_detail_name: String? = null
    var kccnt: String="" // 快充场总数
    var kckxcnt: String="" // 快充场可用
    var mccnt: String="" // 慢充场总数
    var mckxcnt: String="" // 慢充场可用
    var priceinfo: String? = null
    var abbreviation: String? = null // 站点简称

    /**
     * The getter is renamed to position() because its default JVM name, getPosition(), would clash
     * with the explicit method below.
     */
    @get:JvmName("position") val position get() = getPosition()
    /**
     * 站点位置
     */
    fun getPosition(): LatLng {
        // Throws NullPointerException if either coordinate is null, and NumberFormatException if
        // it is not numeric text: "31.2" parses but "abc" fails.
        return  MapUtils.convertFromBD(LatLng(latitude!!.toDouble(), longitude!!.toDouble()))
    }

    /**
     * *评价标签列表[{ "amount": "7", "lablecontent": "很干净" },{ "amount": "5", "lablecontent": "很清静" }]
     */
    val evaluateList_2: List<CriticLabel>?
        get() {
            // When CommUtil.isNull flags the text, the result is null rather than an empty list.
            if (CommUtil.isNull(evaluateList)) {
                return null
            }
            val lst = ArrayList<CriticLabel>()
            try {
                val jsonArray = JSONArray(evaluateList)
                for (i in 0 until jsonArray.length()) {
                    val labe = CriticLabel()
                    // Each element is turned back into text and reparsed as an object, so a
                    // non-object element throws JSONException.
                    val jsonObject = JSONObject(jsonArray[i].toString())
                    // getInt also accepts numeric strings, so the sample's "amount": "7" yields 7.
                    // lableid is never set and stays 0.
                    labe.amount = jsonObject.getInt("amount")
                    labe.lablecontent = jsonObject.getString("lablecontent")
                    lst.add(labe)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                // One malformed element discards the labels already parsed and makes the whole
                // result null.
                return null
            }

            return lst
        }
}
