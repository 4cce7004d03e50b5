package com.elnovia.icsp.beans

import java.io.Serializable

/**
 * 用户优惠券（queryPromotionUser / getPromotionUser 返回的 promotionList / promotion 列表项）
 */
class UserPromotion : Serializable {
    var id: String = "" // 优惠券编号
    /**
     * 1 服务费券, 2 总额券; parsed with Integer.parseInt by CouponListAdapter.
     */
    var couponType: String? = null
    var voucherType: String? = null // 1 抵扣金额, 2 折扣
    var couponPrice: String? = null // 金额或折扣
    var startTime: String? = null // 开始时间 yyyy-MM-dd
    var endTime: String? = null // 结束时间 yyyy-MM-dd
    var useconditions: String? = null // 使用条件
}
