/*
 * Holds one refund application as mutable properties with defaults, and implements Serializable so
 * instances can be written with Java object serialization.
 */
package com.elnovia.icsp.beans

import java.io.Serializable

//申请退款记录{"code":200,"data":{"idf":"20191204114526_StVux24Pi","applydate":"2019-12-24","applyamount":"0.02","applyreason":"EGR电","checkstatus":1,"checkdesc":"正常","refundstatus":1,"refundamount":"0.01"}}
class UserRefund : Serializable {
    var idf//订单id
            : String? = null
    var applydate//申请日期
            : String? = null
    /**
     * Amounts are kept as strings defaulting to "0", so this class does no numeric parsing or
     * rounding.
     */
    var applyamount = "0"//申请金额
    var applyreason//申请原因
            : String? = null
    var checkstatus//审核状态 （0：待审核，1：已通过，2：未通过）
            = 0
    var checkdesc//审核情况
            : String? = null
    var refundstatus//退款状态（0：待退款，1：已退款，2：处理中）
            = 0
    var refundamount = "0"//退款金额
}
