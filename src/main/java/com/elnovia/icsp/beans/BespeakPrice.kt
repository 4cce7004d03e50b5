package com.elnovia.icsp.beans

/**
 * 预约计费
 */
class BespeakPrice {
    var appointment_time: String? = null          //预约时长
    /**
     * Free-text description, kept as received and never parsed here.
     */
    var price: String? = null                     //价格信息说明 例如 1-5:5度电/100分
}
