/*
 * Serialises each outgoing Retrofit body with fastjson under the given SerializeConfig, sending
 * the bytes as UTF-8 JSON.
 */
package com.elnovia.icsp.webReq

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializeConfig
import com.alibaba.fastjson.serializer.SerializerFeature

import okhttp3.MediaType
import okhttp3.RequestBody

import retrofit2.Converter

class FastJsonRequestBodyConverter<T>(var serializeConfig: SerializeConfig)
    : Converter<T, RequestBody> {

    val MEDIA_TYPE: MediaType? = MediaType.parse("application/json; charset=UTF-8")

    override fun convert(value: T): RequestBody {
        // Passing an empty feature array adds no extra serializer features to this call.
        return RequestBody.create(MEDIA_TYPE, JSON.toJSONBytes(value, serializeConfig, *arrayOf<SerializerFeature>()))
    }
}
