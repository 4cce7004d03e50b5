package com.elnovia.icsp.webReq

import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.utils.LogCatUtil

import java.io.IOException
import java.io.InputStream
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL

import kotlin.text.Charsets

object HttpReq {

    /**
     * 转换成 key=value&key=value 形式的字符串
     */
    fun map2String(map: Map<String, String>?) = when (map) {
        // A null map gives an empty body.
        null -> ""
        else -> {
            var obj = StringBuffer()
            for ((key, value) in map) {
                // Keys and values are joined as-is, with no URL encoding, in map iteration order;
                // e.g. {a=1, b=2} gives "a=1&b=2".
                obj.append(key + "=" + value)
                obj.append("&")
            }
            var pro_str = obj.toString()

            // Drops only the final separator, so an empty map also yields "".
            if (pro_str.endsWith("&")) {
                val ln = pro_str.length
                pro_str = pro_str.substring(0, ln - 1)
            }
            pro_str
        }
    }

    /**
     * POSTs the form string to the service base URL plus urls and returns the UTF-8 body text on
     * HTTP 200.
     */
    fun getData(urls: String, map: Map<String, String>?): String {

        var rtn = ""
        var `is`: InputStream? = null
        try {
            var url1: URL
            try {
                url1 = URL(MyConstant.Http_SERVICE_IP + urls)

                val conn = url1.openConnection() as HttpURLConnection
                conn.doInput = true
                conn.doOutput = true
                conn.useCaches = false
                // Only connecting is bounded, at 5 s; no read timeout is set.
                conn.connectTimeout = 5000
                conn.requestMethod = "POST"
                conn.connect()

                val out = PrintWriter(conn.getOutputStream())
                val propertie = map2String(map)
                LogCatUtil.e("icsp_ws_out", urls)
                LogCatUtil.w("icsp_ws_out", propertie)
                out.write(propertie)
                out.flush()
                out.close()

                if (conn.getResponseCode() == 200) {
                    val iput = conn.getInputStream()
                    `is` = iput

                    // use closes the reader chain after the whole body has been read.
                    if (`is` != null) rtn = `is`.reader(Charsets.UTF_8).buffered().use { it.readText() }
                } else
                    return "fail" + conn.getResponseCode()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        } finally {

            try {
                `is`?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // 在 finally 中返回：非200响应或出现异常时都返回当前的 rtn
            return rtn
        }
    }

}
