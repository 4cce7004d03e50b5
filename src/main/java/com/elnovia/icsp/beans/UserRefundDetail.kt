package com.elnovia.icsp.beans

//退款详情{"code":200,"data":{"idf":"20191227133256_DmS5UaqRN","datedate":"2019-12-27 13:33:05","oprdesc":"账号充值-充电卡丢失补充","tkid":"20191227133256_DmS5UaqRN","tkpaytype":1,"paytime":"2019-12-27 13:33:06","refundfee":0.01,"oprtype":3,"oprstatus":1,"refunddesc":"退款原因"}}
class UserRefundDetail {
    var idf//订单id
            : String? = null
    var datedate//订单日期
            : String? = null
    var oprdesc//操作描述
            : String? = null
    var tkid//退款订单id
            : String? = null
    var tkpaytype//支付类型 （0：微信，1：支付宝）退款使用与充值相同支付方式
            = 0
    var paytime//支付时间
            : String? = null
    /**
     * A number here, e.g. 0.01, while UserRefund keeps its amounts as text.
     */
    var refundfee//退款金额
            = 0f
    var oprtype//操作类型 （0：重复扫码，1：设备充值，2：APP充值，3：计费补充，4：充电卡充值，5：充电卡丢失补充）
            = 0
    /**
     * These codes differ from UserRefund.refundstatus: here 1 means approved and 2 refused.
     */
    var oprstatus//退款状态 （0：待退款，1：已通过，2：已拒绝）
            = 0
    var refunddesc//退款原因
            : String? = null
}
