/*
 * Hands each Retrofit response body back unparsed so callers read the raw stream; the type is kept
 * but never consulted.
 */
package com.elnovia.icsp.webReq

import java.lang.reflect.Type

import okhttp3.ResponseBody

import retrofit2.Converter

/**
 * 原样返回响应体，不做解析
 */
class FastJsonResponseBodyConvert<in T>(var type: Type) : Converter<ResponseBody, ResponseBody> {

    override fun convert(value: ResponseBody?): ResponseBody {
        if (value == null) {
            throw NullPointerException()
        }
        return value
    }
}
