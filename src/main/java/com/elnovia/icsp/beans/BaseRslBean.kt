/*
 * Base response fields: a code that defaults to 200 and a message string.
 */
package com.elnovia.icsp.beans

/**
 * 请求返回基类
 */
class BaseRslBean {
    var respCode = 200
    var rssultmsg = ""
}
