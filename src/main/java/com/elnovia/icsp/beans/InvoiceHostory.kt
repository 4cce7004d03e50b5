package com.elnovia.icsp.beans

/**
 * Every field defaults to "" rather than null, so an absent value and an empty one read the same.
 * Amounts such as totalfee are strings and must be parsed before any arithmetic.
 */
class InvoiceHostory {
    var invoiceid: String = ""//发票编号
    var applydate: String = ""//申请日期
    var invoicetype: String = ""//发票类型
    var invoicetitle: String = ""//发票抬头
    var taxpayer: String = ""//纳税人识别号
    var invoiceamount: String = ""//发票金额
    var chargingfee: String = ""//充电费
    var servicefee: String = ""//服务费
    var totalfee: String = ""//合计
    var vatname: String = ""//专票注册名称
    var taxpayno: String = ""//专票纳税人识别号
    var vataddr: String = ""//专票用户登记地址
    var vattel: String = ""//专票注册电话
    var vatbank: String = ""//专票开户银行
    var vataccount: String = ""//专票开户账号
    var fb_mailbox: String = ""//发票邮箱
    var sl: String = ""
    var send_retcode: String = ""//邮箱发送的时候的返回码
    var send_retmsg: String = ""//邮箱发送的时候返回的消息
    var mailingaddress: String = ""//邮寄地址
    var proposer: String = ""//用户名称
    var telephone: String = ""//联系电话
    var voucherno: String = ""//流水号
    var sxdate: String = ""//生效日期
    var loginaccount: String = ""//手机号码
    var printflag: String = ""//打印标志
    var qrytime: String = ""//查询时间
    var printtime: String = ""//打印时间
    var kplx: String = ""//开票类型
    var fp_hm: String = ""//发票号码
    var fp_dm: String = ""//发票代码
    var jym: String = ""//校验码
    var pdf_file: String = ""//PDF
    var pdf_url: String = ""//PDF地址
    var qry_retcode: String = ""//查询返回码
    var qry_retmsg: String = ""//查询返回消息
    var email_time: String = ""//发送邮箱时间
    /**
     * The double underscore is part of the name, so renaming it changes the property callers read.
     */
    var email__retcode: String = ""//发送邮箱返回码
    var email_retmsg: String = ""//发送邮箱返回消息
    var ddcount: String = ""//退票单数
}
