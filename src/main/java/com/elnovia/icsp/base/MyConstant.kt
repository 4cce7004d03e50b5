/*
 * Gathers the app's shared constants in one singleton: server base URLs, key strings for stored
 * user and charging data, database settings, numeric status and request codes, and a few
 * process-wide flags. Most members are read-only, but several are vars, so any code can reassign
 * them at runtime. The object is set up on first access, and every later reader sees that same
 * state.
 */
package com.elnovia.icsp.base

import android.os.Environment

object MyConstant {
     /**
      * A var that any code can reassign, unlike SERVICE_IP on the next line, which is fixed and
      * uses a different port.
      */
     var Http_SERVICE_IP = "https://www.charge-service.example:5052/sptgdj/"
    val SERVICE_IP = "http://www.charge-service.example:5054/electricity"
    /**
     * 接口常量
     */

    var SP_USERINFO_USERNAME = "username"

    /**
     * Like the other SP_ values, this is only the key name; the code here holds no stored value.
     */
    var SP_USERINFO_PWD = "password"

    var SP_USERINFO_ACCOUNT = "account"

    var SP_USERINFO_ISFTR = "isfirsttimerun"

    var SP_USERINFO_ISFAP = "isfirstappear"

    var SP_USERINFO_USUALLYSITEID = "usuallysiteid"

    var SP_USERINFO_NOPAY = "nopayorder"

    //---------------------------------------------------
    var SP_CHARGING_STATUS = "chargingstatus" //当前是否处于充电

    var SP_CHARGINGINFO_RECORDID = "chargingrecordid" //记录编号

    var SP_CHARGINGINFO_CHARGERNUM = "chargernumber" //桩式编号

    var SP_CHARGINGINFO_STARTTIME = "chargerstarttime" //开始充电时间

    var SP_DEVICEID = "deviceid" //设备ID号

    var SP_TOKEN = "SP_TOKEN"

    /**
     * This in-memory key string pairs with isLoginLive, which starts as false in each new process.
     * A login that must survive a restart is read back under this key.
     */
    var SP_ISLOGIN = "SP_ISLOGIN" //是否已登录 (Boolean, SPUtil.usrinfo)

    var SP_refreshkey = "SP_refreshkey"
    var SP_exptime = "SP_exptime"
    val SP_CRECORD = "crecord"

    val DATABASE_NAME = "icsp_Resource_1.0.db" //数据库名称
    /**
     * Kept next to DATABASE_NAME, since both describe the same local database file.
     */
    val DATABASE_VERSION = 18 //数据库版本

    /**
     * 请求状态码
     */
    val CHARING = 0 //正在充电

    /**
     * Status codes 0 to 10 form their own small group. Handler_Msg_Toast also uses 1, so one
     * receiver should not test both groups against the same value.
     */
    val NOCHARING = 1 //暂无充电任务

    val ORDERNO = 2 //完成后生成支付宝唯一订单
    var customerid = "SP_customerid"

    val NOORDERNO = 3 //没有未支付的订单

    val SYSMSG = 4 // 系统消息

    val PREMSG = 5 //充电提示信息

    val FAV = 6 //我的收藏

    val MONEY = 8

    val UPDATEORDER = 9

    val UPDATESITE = 10 //刷新充电桩

    /**
     * This is a bare count, and no unit is given here.
     */
    val Site_Refresh_Interval = 5

    //连接
    var MESSAGE_RECEIVED_ACTION = "com.elnovia.icsp.MESSAGE_RECEIVED_ACTION"

    //log
    val LOG_PATH = Environment.getExternalStorageDirectory().path + "/icsp/ggc"

    /**
     * Same value as NOCHARING.
     */
    val Handler_Msg_Toast = 1

    val PACKAGE_NAME = "com.elnovia.icsp"
    /**
     * The only const val here, so its value is inlined where it is used. Changing it means
     * rebuilding every caller.
     */
    const val ImagesPath = "/icsp/images"
    /**
     * Reads versionCode at each access, so a change to that var shows up here at once.
     */
    val appver: String
        get() = versionCode.toString()

    val CHARGERINFO = 22
    val STOPCHAR = 20
    val STARPCHAR = 21
    val GETCHARING = 25
    val MONTHORDER = 24
    /**
     * Decimal codes share one number range with the hex step codes. PAYWX = 55 sits between PAYALI
     * 0x36 (54) and PAYBL 0x38 (56), so any new code must be checked against both styles.
     */
    val APPOINMENTSUB = 58     // 预约充电桩
    val APPOINMENTLIST = 59    // 预约充电桩订单列表
    val GETAPPOINMENTLIST = 61    // 获取预约列表
    val PAYWX = 55    //微信支付
    /**
     * 公共参数
     */
    val isDebug = false
    /**
     * A shared key name, kept in a var.
     */
    var KEY_MESSAGE = "message"

    var isLoginLive = false         //是否已登录
    var isModifyPLive = false      //是否修改了个人信息

    var versionName = "v2.4.6"    //版本名称
    var versionCode = 2018072901 //版本号
    var isSaveLog = false
    var platenumber = "SP_platenumber"
    val CLIENTID = "YOUR_CLIENT_ID" //接口配置id
    val display_mybespeak = "yes"
    // 接口setp
    val LOGIN = 0x1e //登录验证
    val CAPTCHA = 0x21 //获取验证码
    val REGISTER = 0x22 //注册
    val MODYPSW = 0x20 //修改密码
    val USRINFO = 0x1f //获取用户信息
    val PAYALI = 0x36    //支付宝支付
    val PAYBL = 0x38    //余额支付
    val PAYCOUP = 0x39    //减免券支付
    val LOGOUT = 0x23 // 登出
    val GETSITEBYID = 0x24 //根据桩式编号fav获取充电桩名称
    val UPDATEVERSION = 0x25 // 获取最新版本
    val UPDATEPSW = 0x26 // 修改密码
    val UPDATEUSRINFO = 0x27 // 更新用户资料
    val GETUSRSTATUS = 0x28 // 判断用户是否预约 未支付订单list
    val GETAPPOINTMENTS = 0x29    // 获取用户预约订单
    val SETINVOICE = 0x2a    // 保存用户发票信息
    val INVOICELIST = 0x2b    // 获取用户发票列表
    val PAYINFOALI = 0x2f    // 获取支付宝、微信订单信息
    val PAYINFOWX = 0x30    // 获取支付宝、微信订单信息
    val FEEDBACK = 0x31    // 用户反馈
    val GETORDERLIST = 0x33    // 获取订单信息
    val CHARGEPOINTSTATUSBYID = 0x34    // 根据充电点id获取充电桩列表，巡检接口
    val ADDUSRFAV = 0x35    //添加用户常用地点
    val USRLEDGERRECORD = 0x2e // 个人账户充电记录
    val LOCKORDER = 0x42    // 锁定订单
    val GETGUADAN = 0x40 // 获取申请挂单
    val GETMONEYRECORD = 0x41 // 获取现金流水记录
    val OPENLOCK = 0x3f    //申请开锁
    val APPICANCLE = 0x3e    //申请取消预约
    val ACCANCLE = 0x43    //确认取消预约成功
    val ACCANCLE1 = 0x44    //确认取消预约失败
    val CRITICLABEL = 0x45    //评价标签
    val SUBCRITIC = 0x46    //提交评论
    val GETCHARGEINFOBYID = 0x47    //升级后SITESBYID接口，根据charingLotId、状态查询充电桩列表
    val GETPRIVATELIST = 0x4a    // 获取桩主申请类型1用户申请2充电数据查询3开蓝牙申请4网关升级 列表
    val GETPRIVATEDETAIL = 0x4b    // 获取桩主申请详情
    val PRIVATEAPPLY = 0x49    // 申请（1-6）
    val GetBuildPileServer = 0x4c    // 闲置充电车位申请服务（0）
    val GetBuildPileServerDetail = 0x4d    // 闲置充电车位申请服务详情（0）
    val BuildPileApply = 0x4e    // 建桩安装（1）
    val GetBuildPileApply = 0x4f    // 建桩安装申请列表（1）
    val GetBuildPileApplyDetail = 0x50    // 建桩安装申请详情（1）
    val GetSharePileAgreement = 0x52    // 分享共享充电桩协议
    val getMyNewestOrder = 0x51    // 获取用户最新两天内的已完成的订单
    val GetMyPileProfit = 0x53    // 获取我的充电桩收益
    val CANINCOICEORDER = 0x2d //查询可开发票的订单
    val ORDERDETAIL = 0x2c // 订单详情
    val QUERYPROMOTIONORDER: Int = 0x6E  //查询距离24H内该用户未使用的优惠券
    val QUERYUSERREFUND: Int = 0x6F             //查询用户退款详情
    val GETUSERPROMOTION: Int = 0x5A  //查询用户优惠券列表
    val QUERYUSERREFUNDDETAIL: Int = 0x70  //查询用户退款明细
    val QUERYUSERREFUNDMONEY: Int = 0x71  //查询用户退款拆分账户信息
    val COMMITUSERREFUND: Int = 0x72     //提交退款申请成功
    val GETORDERUSERPROMOTION: Int = 0x64    //查询订单可用优惠券列表
    val SNT: Int = 0x5c
    val INVOICEWRITE = 0x5d // 发票信息填写
    val INVOICEHOSTORYS = 0x5e // 验证上传电子发票
    val CHONGFAYOUJIAN = 0x5f // 重新发送发票邮件
}
