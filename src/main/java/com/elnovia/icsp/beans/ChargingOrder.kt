package com.elnovia.icsp.beans

import java.io.Serializable

class ChargingOrder : Serializable {
    var orderno: String? = null//订单编号
    var couponid: String? = null//优惠活动ID
    var chargepointname: String? = null // 桩名称
    var handlestatus: String? = null
    /**
     * Codes arrive as text such as "2", so compare them as strings and treat null as no status.
     */
    var orderstatus: String? = null// 订单状态 --orderstatus: 0已下单, 1已付款，申请退款, 2已开始充电 , 3已结束充电 ，4已退款 ，5已付款
    var chargingvalue: String? = null// 電量/時間
    var account: String? = null// 用户 (数据类型：varchar(40)，长度：40)
    var energconsume: String? = null// 能耗 (数据类型：float，长度：null)
    var timeconsume: String? = null// 耗时 (数据类型：int(11)，长度：11)
    var sdatadate: String? = null//充电日期
    var edatadate: String? = null// 结束充电时间 (数据类型：datetime(19)，长度：19)
    /**
     * Amounts are strings, so parse them before adding, and handle null or empty text.
     */
    var chargingprice: String? = null// 充电费用
    var servicefee: String? = null// 服务费用
    var totaltamount: String? = null// 总花费
    var price1: String? = null// 尖费用
    var price2: String? = null// 峰费用
    var price3: String? = null// 谷费用
    var price4: String? = null// 平费用
    var electricityprice: String? = null// 电费单价钱
    var servicefees: String? = null// 服务单价钱
    var sitename: String? = null// 场站名称
    var amountpayable: String? = null //应付价格
    var coupon_price: String? = null //优惠价格
    var paytype: String? = null   //"payType" =1 ,电子钱包支付，"payType"=2，支付宝支付，"payType"=3,微信支付，"payType"=4,银联支付
    var recordtime: String? = null// 记录时间 0 未开始充电，1-未付款或者没退款  2未开始充电或者充电中或者被锁住，3-充电中或者被锁住，5退款或者支付成功
    var orderinfo: String? = null//充电状态提示
    var chargingtype: String? = null//充电类型：1 免费充电，2其他支付充电，1 电费，2服务费
    var paytime: String? = null //支付时间
    /**
     * Stored as text rather than a Boolean, so compare against "1" and "0" and allow null.
     */
    var islock: String? = null //1是锁着，0没锁
    var grouptitle: String? = null //分组用
    companion object {
        private const val serialVersionUID = 1L
    }
}
