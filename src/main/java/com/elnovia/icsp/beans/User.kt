/*
 * Holds a user's profile as a Serializable object. Most fields are nullable strings. The gender
 * code is turned into a Chinese label when it is read, and the unit name is cut to ten characters
 * when it is read.
 */
package com.elnovia.icsp.beans

import android.graphics.Bitmap
import java.io.Serializable

/**
 * 类描述：User
 */
class User : Serializable {

    var platenumber: String = ""   //车牌号码

    // "0" 为女，其余为男，未设置时为空
    fun getUser_gender(): String = if ("" == user_gender) {
        ""
    } else if (user_gender == "0") {
        "女"
    } else {
        "男"
    }

    /**
     * Stores the raw code. For example, "0" later reads back as 女 and "1" reads back as 男.
     */
    fun setUser_gender(user_gender: String) {
        this.user_gender = user_gender
    }

    var vipname: String? = null
    // 超过10个字符时只取前10个
    var userunit: String? = null
        get() = if ("" == field) {
            ""
        } else if (field != null && field!!.length > 10) {
            // For example, a 12-character unit reads back as its first 10 characters, while
            // shorter values pass through unchanged.
            field!!.substring(0, 10)
        } else field
    // 创建时间
    var createtime: String? = null
    // 手机号码
    var telnum: String? = null
    // 邮箱
    var email: String? = null
    // 用户 qq
    var user_qq: String? = null
    // 用户地址
    var user_address: String? = null
    // 出生年月日
    var user_birthday: String? = null
    // 性别
    internal var user_gender: String? = null
    // 用户ID
    var account: String? = null
    // 会员类型
    var member: String? = null
    var remark: String? = null
    // 用户名字
    var user_name: String? = null
    // 头像
    var user_pic: Bitmap? = null
    // 手机号
    var mobile: String? = null

    companion object {

        /**
         * Kotlin stores this companion property as a static field of User, and Java serialization
         * reads that field as the class version.
         */
        private val serialVersionUID = -22827297297398317L
    }

}
