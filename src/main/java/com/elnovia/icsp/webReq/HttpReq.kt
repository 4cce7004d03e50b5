/*
 * Sends a blocking form-encoded POST through HttpURLConnection, outside Retrofit. map2String
 * builds the request body from a map. getData adds the configured service address in front of the
 * path, writes that body and returns the UTF-8 text of a 200 response. The input stream and the
 * connection are released in the finally block whatever the outcome.
 */
package com.elnovia.icsp.webReq

import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.utils.LogCatUtil

import java.io.IOException
import java.io.InputStream
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlin.text.Charsets

object HttpReq {

    /**
     * 转换成 key=value&key=value 形式的字符串
     */
    fun map2String(map: Map<String, String>?) = when (map) {
        // A null map yields an empty body rather than failing.
        null -> ""
        else -> {
            var obj = StringBuffer()
            for ((key, value) in map) {
                // Keys and values are URL-encoded as UTF-8 and joined in map iteration order;
                // e.g. {a=1, b=2} gives "a=1&b=2".
                obj.append(URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8"))
                obj.append("&")
            }
            var pro_str = obj.toString()

            // Every pair adds a trailing separator, so the last one is dropped; an empty map
            // leaves the empty string unchanged.
            if (pro_str.endsWith("&")) {
                val ln = pro_str.length
                pro_str = pro_str.substring(0, ln - 1)
            }
            pro_str
        }
    }

    fun getData(urls: String, map: Map<String, String>?): String {

        var rtn = ""
        var `is`: InputStream? = null
        var connection: HttpURLConnection? = null
        try {
            var url1: URL
            try {
                // urls is a path joined to the service address, not a full URL.
                url1 = URL(MyConstant.Http_SERVICE_IP + urls)

                val conn = url1.openConnection() as HttpURLConnection
                connection = conn
                conn.doInput = true
                // doOutput must be set before connect and getOutputStream, or writing the body
                // fails.
                conn.doOutput = true
                conn.useCaches = false
                // Connecting and each read are bounded, at 5 s.
                conn.connectTimeout = 5000
                conn.readTimeout = conn.connectTimeout
                conn.requestMethod = "POST"
                conn.connect()

                val out = PrintWriter(conn.getOutputStream())
                val propertie = map2String(map)
                LogCatUtil.e("icsp_ws_out", urls)
                LogCatUtil.w("icsp_ws_out", propertie)
                out.write(propertie)
                out.flush()
                out.close()

                // The body is fully written and closed before getResponseCode, which reads the
                // server's reply.
                if (conn.getResponseCode() == 200) {
                    val iput = conn.getInputStream()
                    `is` = iput

                    // use closes the reader; the finally block closes is again.
                    if (`is` != null) rtn = `is`.reader(Charsets.UTF_8).buffered().use { it.readText() }
                } else
                    return "fail" + conn.getResponseCode()
            } catch (e: IOException) {
                e.printStackTrace()
                throw e
            }

        } finally {

            try {
                `is`?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // connection is still null if URL creation or opening failed, so there is nothing to
            // disconnect.
            connection?.disconnect()
        }
        // 非200响应时返回 fail 加状态码；网络异常时抛出 IOException，不当作空回复
        return rtn
    }

}
