/*
 * Holds one recharge record as nullable strings that start as null, so the amount and the times
 * stay text.
 */
package com.elnovia.icsp.beans

/**
 * 类描述：充值记录
 */
class RechargeRecord {
    var userid: String? = null
    var ordertype: String? = null
    var orderno: String? = null
    var payorderno: String? = null
    var ordertime: String? = null
    var paytime: String? = null
    var paytype: String? = null
    var grouptitle: String? = null
    var money: String? = null
}
