/*
 * Carries one charging order's fields as text, most of them nullable. It also turns a numeric
 * order-status code into a Chinese display label. The mapping method uses only the code it is
 * given, so callers must pass status or another code explicitly.
 */
package com.elnovia.icsp.beans

class ChargingOrderInfo {
    /**
     * Starts as an empty string, and passing it unchanged to getOrderStatus falls through to the
     * completed label.
     */
    var status: String = ""
    var paytype: String? = null
    //总电费
    var totaltamount: String = ""
    var totalservicefee: String? = null
    //应收金额
    var amountpayable: String = ""
    //实收金额
    var actualelectricityfees: String? = null
    var actualservicefees: String? = null
    //充电电量
    var totalelectricity: String? = null
    var electricityPrice: String? = null
    var serviceFee: String? = null
    var discountPrice: String? = null
    var promotion_id: String? = null
    var orderno: String? = null
    var cdtotaltamount: String? = null
    var chargingvalue: String? = null
    var ordertime: String? = null
    var paytime: String? = null
    var edatadate: String? = null
    var energconsume: String? = null
    var chargepointname: String? = null
    var chargepointserialnumber: String? = null
    var timeconsume: String? = null
    var address: String? = null
    var price1: String? = null
    var price2: String? = null
    var price3: String? = null
    var price4: String? = null
    var sdatadate: String? = null
    var chargingtype: String? = null
    /**
     * Only the codes 3, 7, 9 and 10 get their own labels, and any other value, such as "5" or "",
     * gets the completed label.
     */
    fun getOrderStatus(ordertatus: String): String {
        return if ("3" == ordertatus) {
            "未付款"
        } else if ("7" == ordertatus) {
            "挂单"
        } else if ("9" == ordertatus){
            "退款中"
        } else if ("10" == ordertatus){
            "已退款"
        } else{
            "已完成"
        }
    }
}
