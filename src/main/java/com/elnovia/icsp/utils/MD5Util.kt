/*
 * Turns a string into its MD5 digest as hex text.
 */
package com.elnovia.icsp.utils

import java.security.MessageDigest

/**
 * MD5 工具：密码在发给服务器前转换成 MD5（32 位小写十六进制，UTF-8 字节，无盐）。
 */
object MD5Util {
    fun String2MD5(inStr: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(inStr.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(32)
        for (b in digest) {
            // Masking turns the signed byte into 0..255, e.g. -1 becomes 255 instead of a negative
            // int.
            val v = b.toInt() and 0xff
            // Values below 16 have one hex digit, so a leading zero keeps two characters per byte,
            // e.g. 10 becomes "0a".
            if (v < 16) {
                sb.append('0')
            }
            sb.append(Integer.toHexString(v))
        }
        return sb.toString()
    }
}
