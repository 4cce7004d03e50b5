/*
 * Looks up map resources and coordinates through the application instance. getOperatorLogoId
 * builds a drawable resource name from the operator id, the use property and a selector flag. It
 * resolves that name at runtime and falls back to the generic public icon. convertFromBD turns
 * Baidu coordinates into AMap ones with the AMap CoordinateConverter.
 */
package com.elnovia.icsp.utils

import com.amap.api.maps.CoordinateConverter
import com.amap.api.maps.model.LatLng
import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyApp

object MapUtils {

    /**
     *
     * @param opid 运营商的id
     * @param useproperty 使用属性 公营 私营
     * @param isselector 是否需要选择器
     */
    fun getOperatorLogoId(opid: String, useproperty: String, isselector: Boolean): Int {
        var operatorlogoid = R.drawable.icon_operator_public_default
        val resources = MyApp.getInstance().resources
        var filename = MyApp.getInstance().packageName + ":drawable/icon_operator_" + opid + "_public"
        // Only "1" selects the special variant; any other value keeps public. Example: opid "12",
        // useproperty "1", isselector true give
        // "<package>:drawable/icon_operator_12_special_selector".
        if ("1" == useproperty) {
            filename = MyApp.getInstance().packageName + ":drawable/icon_operator_" + opid + "_special"
        }
        if (isselector) {
            filename = filename + "_selector"
        }
        val indentify = resources.getIdentifier(filename, null, null)
        // getIdentifier returns 0 when no such drawable exists, so the default id is kept.
        if (indentify > 0) {
            operatorlogoid = indentify
        }
        return operatorlogoid
    }

/**
 * 把百度坐标转换为高德坐标
 * @param latlng  百度坐标
 * @return 高德坐标
 */
    fun convertFromBD(latlng: LatLng): LatLng {
        // A new converter is built on every call.
        val converter = CoordinateConverter(MyApp.getInstance())
        // 待转换坐标类型
        converter.from(CoordinateConverter.CoordType.BAIDU)
        // 待转换坐标
        converter.coord(latlng)
        return converter.convert()
    }

}
