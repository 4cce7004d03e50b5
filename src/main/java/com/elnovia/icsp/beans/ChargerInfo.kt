package com.elnovia.icsp.beans

import java.io.Serializable

class ChargerInfo : Serializable {
    var chargepointid: String? = null// 桩体编号 (数据类型：varchar(9)，长度：9)
    var chargepointserialnumber: String? = null// 硬件序列号 (数据类型：varchar(40)，长度：40)
    var factoryid: String? = null// 厂家编号 (数据类型：varchar(9)，长度：9)
    var chargepointname: String? = null// 桩体名称 (数据类型：varchar(30)，长度：30)
    var level: Int = 0//  状态有系统设置 (数据类型：int(11)，长度：11)
    var type: String? = null// 数据类型：varchar(8)，长度：8)
    var gldef: Float = 0.toFloat()// (电流1) 直流 额定电流(A) (数据类型：float，长度：null)
    var dvdef: Float = 0.toFloat()// (电压1) 直流 额定电压 (数据类型：float，长度：null)
    var dldef: Float = 0.toFloat()// (功率1) 直流 功率 (数据类型：float，长度：null)
    var address: String? = null
    /**
     * Coordinates are text, so parse them before any numeric use and expect null when a point has
     * none.
     */
    var latitude: String? = null// 纬度
    var longitude: String? = null// 经度
    var siteid: String? = null
    var isvalid: Int = 0
    var remark: String? = null
    var operatorsid: String? = null// 操作人客户编号 (数据类型：char(9)，长度：9)
    var charginguserid: String? = null
    var bdtime: String? = null// 注册时间 (数据类型：datetime(19)，长度：19)
    var productdate: String? = null
    /**
     * Not transient, so this value is written out whenever the object is serialized.
     */
    var chargepointpassword: String? = null// 服务用

    companion object {
        /**
         * Changing this ID makes previously serialized copies fail to load.
         */
        private const val serialVersionUID = 5074389221488820414L
    }
}
