/*
 * Holds one serializable charging detail record, with per-channel energy, meter start and stop
 * readings, fees and timing. The total energy is not stored but worked out on each read. The
 * energyconsume getter adds the four per-channel values through the two adds overloads, which use
 * BigDecimal for the decimal arithmetic.
 */
package com.elnovia.icsp.beans

import java.io.Serializable
import java.math.BigDecimal

//====获取充电详单实体类==============================================
class ChargingRecord : Serializable {
    /**
     * 充电详单标识
     */
    var chargingrecordrowid: Long = 0
    /**
     * 充电类型（1电量，2金额）
     */
    var chargingtype: String = ""
    /**
     * 充电数据（充电量/金额）
     */
    var chargingvalue: Float = 0f
    /**
     * These four values feed the energyconsume getter, which ignores any value assigned to that
     * property.
     */
    var energyconsume1: Float = 0f
    var energyconsume2: Float = 0f
    var energyconsume3: Float = 0f
    var energyconsume4: Float = 0f
    var timeconsume: Int = 0
    var servicefees: Float = 0f
    var chargingstatus: Int = 0
    var meterstart1: Float = 0f
    var meterstart2: Float = 0f
    var meterstart3: Float = 0f
    var meterstart4: Float = 0f
    var meterstop1: Float = 0f
    var meterstop2: Float = 0f
    var meterstop3: Float = 0f
    var meterstop4: Float = 0f
    /**
     * 大设备（充电设备号）
     */
    var chargernumber: String = ""
    var price: Float = 0f
    var current: Float = 0f
    var vlotage: Float = 0f

    /**
     * 充电枪号
     */
    var account: String = ""
    var transactionid: String = ""
    var datadate: String = ""
    var timestart: String = ""
    var timestop: String = ""
    /**
     * 充电总电量（每桩有四条枪，四条枪的电量之和则为充电总电量）
     */
    var energyconsume: String? = null
    get() = adds(adds(energyconsume1, energyconsume2),
            adds(energyconsume3, energyconsume4))
    /**
     * 0=正在充电
     * 1=热枪头充电
     * 2=异常结束充电
     * 3=正常结束充电
     */
    var recordtype: Int = 0

    companion object {
        private const val serialVersionUID = 1L
    }

    fun adds(v1: Float?, v2: Float?): String {
        // Going through toString gives BigDecimal the shortest decimal text of each Float, so 0.1f
        // plus 0.2f yields "0.3".
        val bg1 = BigDecimal(v1!!.toString())
        val bg2 = BigDecimal(v2!!.toString())
        val add = bg1.add(bg2).toString()
        return add
    }

    /**
     * The getter uses this to join its two partial sums, so "1.5" and "2.25" give "3.75", and any
     * non-numeric text throws NumberFormatException.
     */
    fun adds(v1: String, v2: String): String {
        val bd1 = BigDecimal(v1)
        val bd2 = BigDecimal(v2)
        val add = bd1.add(bd2)
        return add.toString()
    }
}
