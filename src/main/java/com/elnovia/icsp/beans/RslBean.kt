/*
 * Carries one network response: result fields, several content strings, an optional list of T and
 * a JSONObject. The type T applies only to the list t.
 */
package com.elnovia.icsp.beans

import com.alibaba.fastjson.JSONObject

/**
 * 类描述：网络请求的响应数据装载类
 */
class RslBean<T> {
    // 几种不同的字段表示请求的响应结果
    var code: Int = 0
    var content1: String? = null
    var rsl: String? = null
    var err: String? = null
    var isResult: Boolean = false
    var rslmsg: String = ""

    var content: String = ""
    /**
     * The JVM name content() avoids a clash with the property's own getContent() getter, and both
     * return the same string.
     */
    @JvmName("content") fun getContent() = content
    var content2: String? = null
    var content3: String? = null

    var t: List<T>? = null

    // json获取Object
    lateinit var jsonObs: JSONObject
}
