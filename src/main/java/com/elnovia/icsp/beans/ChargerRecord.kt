package com.elnovia.icsp.beans

import java.io.Serializable

/**
 *
 * 充电记录
 */
class ChargerRecord : Serializable {
    var orderno: String? = null//充电订单号
    var datadate: String? = null //前台的日期分组
    var chargernumber: String? =null // 充电桩编号
    var account: String? = null// 用户 (数据类型：varchar(40)，长度：40)
    var transactionid: String? = null// 交易ID (数据类型：varchar(9)，长度：9)
    /**
     * A Float holds whole numbers exactly only up to 16,777,216, so larger meter readings round to
     * steps of 2 or more.
     */
    var meterstart1: Float=0f// 起始智能电表初值 (数据类型：float，长度：null)
    var meterstart2: Float=0f// 起始智能电表初值 (数据类型：float，长度：null)
    var meterstart3: Float=0f// 起始智能电表初值 (数据类型：float，长度：null)
    var meterstart4: Float =0f
    var meterstop1: Float =0f// 停止智能电表初值 (数据类型：float，长度：null)
    var meterstop2: Float =0f // 停止智能电表初值 (数据类型：float，长度：null)
    var meterstop3: Float =0f// 停止智能电表初值 (数据类型：float，长度：null)
    var meterstop4: Float =0f// 停止智能电表初值 (数据类型：float，长度：null)
    var energyconsume1: Float =0f// 能耗 (数据类型：float，长度：null)
    var energyconsume2: Float =0f// 能耗 (数据类型：float，长度：null)
    var energyconsume3: Float =0f// 能耗 (数据类型：float，长度：null)
    var energyconsume4: Float =0f// 能耗 (数据类型：float，长度：null)
    var timestart: String? = null// 开始充电时间 (数据类型：datetime(19)，长度：19)
    var timestop: String? = null// 结束充电时间 (数据类型：datetime(19)，长度：19)
    var timeconsume: Int= 0// 耗时


    companion object {
        /**
         * Deserialization skips field initializers, so fields missing from an older stream read
         * back as 0f, 0 or null.
         */
        private const val serialVersionUID = 1L
    }
}
