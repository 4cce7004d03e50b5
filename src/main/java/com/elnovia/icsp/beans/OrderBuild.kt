package com.elnovia.icsp.beans

class OrderBuild {

    /**
     * applystatus : 已通过
     * orderno : 1111111111111111111
     * applytime : 2019-01-21 14:15:05
     * amount : 1120.00
     * paystatus : 在线支付
     * linkman : 测试
     * contactnumber :
     * address : 是大大大
     * describe : 阿斯顿
     */

    var applystatus = ""
    /**
     * Fields start as empty strings rather than null; type alone defaults to "yes".
     */
    var orderno = ""
    var applytime = ""
    var amount = ""
    var paystatus = ""
    var linkman = ""
    var contactnumber = ""
    var address = ""
    var describe = ""
    var type="yes"
}
