/*
 * Holds one nearby service provider; every field is a string that starts empty.
 */
package com.elnovia.icsp.beans

/**
 * 类描述：附近的服务商
 */
class ServiceProvider {
    var groupdetailid = ""
    var groupdetailname = ""
    var minprice: String = ""
    var maxprice = ""
    var address = ""
    var telnum = ""
    var serviceitem = ""
}
