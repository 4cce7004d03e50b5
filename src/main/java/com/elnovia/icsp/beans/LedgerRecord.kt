package com.elnovia.icsp.beans

class LedgerRecord {
    var datadate//交易时间
            : String? = null
    var incomepaymentid//订单编号
            : String? = null
    var orderno//支付编号
            : String? = null
    var ordertype//支付途径
            : String? = null
    // 1:收入 2:支出(提现)
    var type: String? = null
    /**
     * Parse this string, and use type to tell income from withdrawal, before totalling.
     */
    var money//支付金额
            : String? = null
}
