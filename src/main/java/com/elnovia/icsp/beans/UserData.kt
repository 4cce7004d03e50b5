package com.elnovia.icsp.beans

//获取账户统计信息{"code":200,"data":{"promotioncount":0,"couponcount":0,"collectioncount":0，"ordercount":0,"invoicecount":0,"appointmentcount":0}}
data class UserData(
    var promotioncount: String = "0",//活动特惠
    var collectioncount: String = "0",//收藏充电站
    var ordercount: String = "0",//充电订单
    var invoicecount: String = "0",//电子发票
    var appointmentcount: String = "0"//预约充电
)
