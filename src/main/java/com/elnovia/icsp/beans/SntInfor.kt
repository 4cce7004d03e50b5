/*
 * A Serializable response holder whose respCode starts at 200 and whose strings start empty.
 */
package com.elnovia.icsp.beans

import java.io.Serializable

/**
 * 类描述：sntinfor
 */
class SntInfor : Serializable {
    var respCode: Int = 200
    var rssultmsg: String = ""
    var userStatus: String = ""
    var account: String = ""
    var clientkey: String = ""
}
