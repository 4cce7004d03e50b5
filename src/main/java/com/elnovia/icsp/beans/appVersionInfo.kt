package com.elnovia.icsp.beans

//app更新使用
class appVersionInfo {
    var versionid: String? = null//版本号
    var appversion: String? = null//app版本号
    var appname: String? = null//app名称
    var appurl: String? = null//应用地址
    var appreleasetime: String? = null//发布时间(yyyy-MM-dd hh:mm:ss)
    var appnote: String? = null//发布说明
    /**
     * Text flag, "0" or "1", not a Boolean; stays null until set.
     */
    var ismandatoryupdate: String? = null//是否强制更新  0否   1是
    var appsize: String? = null//应用大小
}
