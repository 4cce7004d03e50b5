/*
 * Holds one detail entry of a service provider, with string fields that start empty.
 */
package com.elnovia.icsp.beans

/**
 * 类描述：服务商详情
 */
class ServiceProviderDetail {
    var id = ""
    var sname = ""
    var sprice = ""
    var scontent = ""
}
