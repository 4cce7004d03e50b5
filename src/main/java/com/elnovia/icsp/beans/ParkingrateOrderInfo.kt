package com.elnovia.icsp.beans

class ParkingrateOrderInfo {
    /**
     * address :
     * discountPrice :
     * endTime : 2018-12-13 20:20:57
     * orderno : 10
     * ordertime : 2018-12-13 20:07:21
     * parkinglot :
     * parkingrate_type : 按小时计费
     * paytime : 2018-12-11 15:09:53
     * paytype : 在线支付
     * promotion_id : KC2180120450
     * quantity : 40
     * smallest_unit : 16
     * startTime : 2018-12-12 09:01:57
     * status : 已完成
     * totaltamount : 0.10
     * amountpayable 合计金额
     * unitPrice : 小时
     */

    var address: String?=null
    var discountPrice: String?=null
    var endTime: String?=null
    var orderno: String?=null
    var ordertime: String?=null
    var parkinglot: String?=null
    var parkingrate_type: String?=null
    var paytime: String?=null
    var paytype: String?=null
    var promotion_id: String?=null
    var quantity: String?=null
    var smallest_unit: String?=null
    var startTime: String?=null
    /**
     * Only status, totaltamount and amountpayable are non-null, starting empty; other fields stay
     * null until set.
     */
    var status   : String=""
    var tctotalAmount : String?=null
    /**
     * Amounts arrive as text such as "0.10"; an empty value will not parse as a number.
     */
    var totaltamount  : String=""
    var amountpayable  : String=""
    var unitPrice: String?=null
}
