package com.elnovia.icsp.beans

import java.io.Serializable

class ChargerPromotion : Serializable {
    /*
     * coupon_type：1 会员优惠，是否会员可以查看
     * coupon_type：2 支付宝~微信活动
     * coupon_type：3 次卡
     * coupon_type：4 充值卡
     * coupon_type：5 银联活动，0 普通优惠
     */
    var planid: String? = null
    var planname: String? = null
    var programDescription: String? = null
    var amount_price: String? = null //2为次卡
    var uendTime: String? = null // 结束时间
    var ustartTime: String? = null // 开始时间
    var lendTime: String? = null // 结束时间
    var lstartTime: String? = null // 开始时间
    var priceType: String? = null //0计算电量，1计算电费-1不计费，2计按时计费
    /**
     * Codes are compared as text against the list above, and null matches no type.
     */
    var coupon_type: String? = null
    /**
     * Parse only after checking coupon_type, since the same text can be a discount or a count
     * card.
     */
    var coupon_price: String? = null //打折就是减价，或者2就是次卡
    var limitprice: String? = null //项目满多少钱可以用
    var coupon_valid_time: String? = null

    companion object {
        private const val serialVersionUID = 5066265862932390092L
    }
}
