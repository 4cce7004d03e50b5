/*
 * Serializable holder describing one charging point, with its identity, operator, location,
 * boards, status, tariffs and nested lists of appointments, piles, promotions and shared slots.
 * Several getters supply placeholder text when a value is missing. The price getter can choose a
 * time-of-day rate from the current hour. chargeType() turns the level and devicetype codes into
 * display text.
 */
package com.elnovia.icsp.beans

import com.elnovia.icsp.utils.CommUtil
import java.io.Serializable
import java.util.Calendar

/**
 * 充电点信息
 */
class ChargePointInfo : Serializable {
    var level: String? = null//充电点类型，1：慢充，2：快充，3：超充

    var remark: String? = null//充电点备注

    var chargepointid: String? = null//充电点id

    var operatorsid: String? = null//运营商id
    var operatorsname: String? = null//运营商名称
    var type: String? = null//充电点所属类型，1：直流（快慢充），2：交流（快充），0：无电源，只有储能和小电组

    /**
     * Name, serial number and address default to empty strings rather than null.
     */
    var chargepointname: String = ""//充电点名称
    var chargepointserialnumber: String = ""//充电点编号
    var chargeinterfacecount: String? = null//充电点接口数量
    var chargestatus: String? = null//充电点充电状态
    var operatestatus: String? = null//充电点运营状态
    var electricityamount: String? = null//充电点余电
    var currentpowers: String? = null//充电点当前功率
    var gldef: String? = null//充电点光伏主板型号
    var dvdef: String? = null//充电点控制主板型号
        get() {
            // When CommUtil.isNull accepts the stored value, the placeholder is written into the
            // backing field, so later reads keep returning it until a setter replaces it.
            if (CommUtil.isNull(field))
                field = "获取中..."
            return field
        }
    var dldef: String? = null//充电点电量板型号
        get() {
            // Same write-back placeholder rule as dvdef.
            if (CommUtil.isNull(field))
                field = "获取中..."
            return field
        }
    var longitude: String? = null//充电点的经度
    var latitude: String? = null//充电点的纬度
    var sitename: String? = null//充电站名称
    var factoryname: String? = null//厂家名称
    var avgscore: String? = null//平均评分
    var chargepointstatus: String? = null//充电桩状态
    var appointment: String? = null//是否支持预约充电，1：支持，0：不支持
    var starttime: String? = null//开始时间（有分时预约的充电桩，需要用到）
    var chargingmode: String? = null//是否包停， 1：包停， 其他：不包停
    /**
     * The getter substitutes a placeholder for null without storing it, unlike dvdef and dldef.
     */
    var servicefees: String? = null//充电桩服务费
        get() = field ?: "未获取"
    var price: String? = null
        get() {
            // With chargingtype "1", or any code other than "2", the getter returns the stored
            // price, or "0" when that is null. With "2", it picks a rate from the current hour.
            if ("1" == chargingtype) {
                return field ?: "0"
            } else if ("2" == chargingtype) {
                // The hour is read from the device clock in the default time zone. HOUR_OF_DAY
                // runs from 0 to 23, so with "2" one of the three bands below always matches.
                val time = System.currentTimeMillis()
                val mCalendar = Calendar.getInstance()
                mCalendar.timeInMillis = time
                val mHour = mCalendar.get(Calendar.HOUR_OF_DAY)//获取当前小时
                //峰
                if (19 <= mHour && 21 >= mHour || 14 <= mHour && 16 >= mHour) {
                    // Hours 14-16 and 19-21 return price2; for example, 15:30 gives hour 15. The
                    // result may be null if that rate is unset.
                    return price2
                }
                //平
                if (8 <= mHour && 13 >= mHour || 17 <= mHour && 18 >= mHour || 22 <= mHour && 23 >= mHour) {
                    // Hours 8-13, 17-18 and 22-23 return price3; for example, 17:05 gives hour 17.
                    return price3
                }
                //谷
                if (mHour in 0..7) {
                    return price4
                }
            }
            return field ?: "0"
        }

    var price1: String? = null//尖费率
    var price2: String? = null//峰费率
    var price3: String? = null//平费率
    var price4: String? = null//谷费率

    var chargetime: String? = null//预计充满时长，单位：分钟
    var chargingtype: String? = null//充电模式，Auto：自动充满，Energy：按电量，Time：按时间，Money：按金额
    var isappointment: String? = null//用户是否预约，1：是预约，2：不是预约
    var account: String? = null//预约后最后分给你的充电枪的账号？
    var wifissid: String? = null//车主ssid
    var wifipwd: String? = null//车主密码
    var powerlists: String? = null//充电点功率列表
    var chargeport: String? = null//充电枪口
    var appointmentinfo: ChargerAppointment? = null//预约列表
    var chargingpile: List<ChargerPile>? = null//充电桩的枪口详情
    var promotion: List<ChargerPromotion>? = null
    var sharetime: List<AppoShare>? = null//预约的分时长车时信息
    var appointmentprice: List<BespeakPrice>? = null//预约计费时长信息
    var isvalid: Int = 1

    var address: String = ""

    var devicetype: String? = null
    var planlist: String? = null
    var evaluatelist: String? = null
    var chargemoney: String? = null
    var parkinglot: String? = null

    /**
     * 充电类型描述（快慢充 + 直流/交流）
     * @return
     */
    fun chargeType(): String {
        // A null or unknown level code keeps this default.
        var level = "慢充"
        //判断 快充 or 慢充 or 超快充
        when {
            "1" == this.level -> level = "慢充"
            "2" == this.level -> level = "快充"
            "3" == this.level -> level = "超快充"
        }

        // A null devicetype adds nothing, and codes other than "0" or "1" add an empty string. For
        // example, level "2" with devicetype "1" gives 快充交流.
        var devicetype: String? = ""
        if (this.devicetype != null) {
            devicetype = if ("0" == this.devicetype)
                "直流"
            else if ("1" == this.devicetype)
                "交流"
            else
                ""
        }
        return level + devicetype
    }

    //获取充电模式
    val chargeType: String
        get() = when {
            "Auto".equals(chargingtype, ignoreCase = true) -> "自动充满" //自动充满
            "Energy".equals(chargingtype, ignoreCase = true) -> "按充电电量" //按充电电量
            "Time".equals(chargingtype, ignoreCase = true) -> "按充电时长" //按充电时长
            "Money".equals(chargingtype, ignoreCase = true) -> "按充电金额" //按充电金额
            else -> "自动充满"
        }
}
