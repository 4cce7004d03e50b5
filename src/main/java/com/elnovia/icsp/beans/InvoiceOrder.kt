/*
 * Holds one charging order, with separate charging and service fees, payment details and site.
 * Every field is a nullable string starting at null, so amounts and times must be parsed before
 * any arithmetic.
 */
package com.elnovia.icsp.beans

class InvoiceOrder {
    var grouP_DETAIL_ID: String? = null
    var grouP_DETAIL_NAME: String? = null
    var orderno//订单
            : String? = null
    var amountpayable//充电费
            : String? = null
    var servicefees//服务费
            : String? = null
    var paytype//支付方式
            : String? = null
    var address //充电地址
            : String? = null
    var paytime//支付时间
            : String? = null
    var ordertime//订单时间
            : String? = null
    var chargingprice: String? = null
    var sitename//站点名称
            : String? = null
    var status: String? = null
    var orderType: String? = null
}
