package com.elnovia.icsp.beans

import java.io.Serializable

/**
 * 各种状态返回
 *
 */
class ChargeRunningBeans : Serializable {
    var isCharge: Boolean = false//用于充电后的返回，true代表充电中
    var orderNo: String = ""//充电后的返回订单号
    var orderStatus: String = ""//充电后的充电状态：false:orderError(充电订单获取败 )，true:order(充电订单) chargeError(充电取败)
    var extras: String = ""//充电流程： 1.获取token  2.获取桩信息  3.下发策咯
    var code: Int = 0//充电流程：5001充电桩开启不成功的代码
    var isCan: Int = 0//充电记录，已经充电进入充电等待状态的不能取消充电
    var error: String = ""
    /**
     * When set, cinfo is serialized along with this object, so its type must also be Serializable.
     */
    var cinfo: ChargePointInfo? = null
}
