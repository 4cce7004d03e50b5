package com.elnovia.icsp.beans

import java.io.Serializable

/**
 * 我的预定实体类
 */

class MyBespeakInfo : Serializable {
    /**
     * Every field is a nullable String that starts as null, so values such as price or status need
     * a null check and parsing before numeric use.
     */
    var id: String?=null//		预定ID
    var operatorsid: String?=null//	     运营商ID
    var siteid: String?=null//		站点ID
    var chargepointid: String?=null//		充电桩ID
    var chargepointserialnumber : String?=null//			充电点序列号
    @JvmName("chargepointserialnumber") fun getChargepointserialnumber() = chargepointserialnumber
    var chargeinterfaceno: String?=null//		充电口：1A，1B
    var userId: String?=null//				用户ID
    var startTime: String?=null//			开始时间
    var chargeTime: String?=null//	     预计充电时长
    var endtime : String?=null//			结束时间
    var status: String?=null//			是否有效：0-已失效，1-有效
    var qrCode: String?=null//			二维码
    var sitename: String?=null//			站点名称
    var parkinglot: String?=null//	     停车场
    var price: String?=null//				价格
    /**
     * LOCKSTATUS and PARKINGLOCK are separate fields that both carry lock state.
     */
    var LOCKSTATUS: String?=null//     地锁状态 LOCKUP[升锁] LOCKDOWN[降锁] NOCONTROL[未控制]
    var PARKINGLOCK: String?=null//	     地锁状态
    var APPOINTMENTTIME:String?=null //预约时间
    var guardtele: String?=null//	     物业电话
    /**
     * orderStatus : true交费成功，false 交费不成功
     */
    var orderStatus: String?=null
    /**
     * orderno : 2420439
     */

    var orderno: String?=null

}
