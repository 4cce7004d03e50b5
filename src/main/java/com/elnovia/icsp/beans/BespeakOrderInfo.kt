/*
 * Mutable holder for one reservation order, with its status, amounts, payment, times and charger
 * details, all stored as strings. Status and the two amounts default to empty strings, and every
 * other field defaults to null.
 */
package com.elnovia.icsp.beans

class BespeakOrderInfo {
    var status = ""                                   //预约状态

    var yytotaltamount = ""                          //应付金额

    var amountpayable = ""                          //实付金额

    var paytype: String? = null                      //支付方式 例如微信

    var paytime: String? = null                      //支付时间

    var orderno: String? = null                      //预约单号

    var ordertime: String? = null                    //下单时间

    var startTime: String? = null                     //预约开始时间

    var endtime: String? = null                       //预约结束时间

    var chargeTime: String? = null                   //充电时长

    var appointmentTime: String? = null              //预约时间

    /**
     * Reading couponid never yields null: a null backing value comes back as an empty string,
     * while the stored field itself stays null.
     */
    var couponid: String? = null
        get() = field ?: ""

    var parkinglot: String? = null                   //停车费

    var yystatus: String? = null                     //预约取消原因

    var price: String? = null                        //计费金额

    var qrCode: String? = null                       //充电桩订单号

    var address: String? = null                      //充电桩地址
}
