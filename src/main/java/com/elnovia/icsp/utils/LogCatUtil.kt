/*
 * Sends log messages to logcat and to a per-tag daily file, each behind its own flag in
 * MyConstant. Each level method (d, e, i, w) first writes to logcat when debug is on. That line is
 * prefixed with either the given method name or a caller location read from the stack. If saving
 * is on, the method then passes the bare message to print. print derives the file name from the
 * tag and the current day, creates missing folders through createDipPath and appends one
 * timestamped line.
 */
package com.elnovia.icsp.utils

import android.os.Environment
import android.util.Log
import com.elnovia.icsp.base.MyConstant
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/***
 * 日志打印类
 */
object LogCatUtil {
    /**
     * Captured once when this object is initialized, whereas MyConstant.isSaveLog is read again on
     * every call.
     */
    private val DEBUG = MyConstant.isDebug
    /**
     * Both formatters are shared by all callers, so print wraps each use in a synchronized block
     * because SimpleDateFormat is not thread-safe.
     */
    private val formatter = SimpleDateFormat("yyyyMMdd", Locale.SIMPLIFIED_CHINESE)
    private val deteformatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.SIMPLIFIED_CHINESE)

    fun d(TAG: String, method: String, msg: String) {
        if (DEBUG) {
            Log.d(TAG, "[$method]$msg")
        }
        // The saved line holds only tag and msg; the method prefix goes to logcat alone.
        if (MyConstant.isSaveLog) {
            print(MyConstant.LOG_PATH, TAG, msg)
        }
    }

    fun d(TAG: String, msg: String?) {
        if (DEBUG) {
            Log.d(TAG, "[" + getFileLineMethod() + "]" + msg)
        }
        if (MyConstant.isSaveLog) {
            print(MyConstant.LOG_PATH, TAG, msg)
        }
    }

    fun e(TAG: String, method: String, msg: String) {
        if (DEBUG) {
            Log.e(TAG, "[$method]$msg")
        }
        if (MyConstant.isSaveLog) {
            print(MyConstant.LOG_PATH, TAG, msg)
        }
    }

    /**
     * Returns the path of the written log file, or an empty string when saving is off, storage is
     * unavailable or the write failed.
     */
    fun e(TAG: String, msg: String) :String{
        var filename = ""
        if (DEBUG) {
            Log.e(TAG, "[" + getFileLineMethod() + "]" + msg)
        }
        if (MyConstant.isSaveLog) {
            filename = print(MyConstant.LOG_PATH, TAG, msg)
        }
        return filename
    }

    fun i(TAG: String, method: String, msg: String) {
        if (DEBUG) {
            Log.i(TAG, "[$method]$msg")
        }
        if (MyConstant.isSaveLog) {
            print(MyConstant.LOG_PATH, TAG, msg)
        }
    }

    fun i(TAG: String, msg: String) {
        if (DEBUG) {
            Log.i(TAG, "[" + getFileLineMethod() + "]" + msg)
        }
        if (MyConstant.isSaveLog) {
            print(MyConstant.LOG_PATH, TAG, msg)
        }
    }

    fun w(TAG: String, msg: String) {
        if (DEBUG) {
            Log.w(TAG, "[" + getFileLineMethod() + "]" + msg)
        }
        if (MyConstant.isSaveLog) {
            print(MyConstant.LOG_PATH, TAG, msg)
        }
    }

    private fun getFileLineMethod(): String {
        // Index 0 is this method and 1 is the d, e, i or w overload that called it, so 2 is the
        // code that called the logger; calling this from any other depth shifts the reported
        // frame.
        val stackTraceElement = Exception().stackTrace[2]
        //StackTrace: at函数调用链的列表（看顶层函数）
        return StringBuffer("[").append(stackTraceElement.fileName)
                .append(" | ").append(stackTraceElement.lineNumber)
                .append(" | ").append(stackTraceElement.methodName).append("]")
                .toString()
    }

    fun getLineMethod(): String {
        // Uses the same indexing as getFileLineMethod, so index 2 is the caller of whoever called
        // getLineMethod.
        val stackTraceElement = Exception().stackTrace[2]
        return StringBuffer("[").append(stackTraceElement.lineNumber)
                .append(" | ").append(stackTraceElement.methodName).append("]")
                .toString()
    }

    fun _FILE_(): String {
        // Index 1 gives the file of the direct caller, matching _FUNC_ and _LINE_.
        return Exception().stackTrace[1].fileName
    }

    fun _FUNC_(): String {
        return Exception().stackTrace[1].methodName
    }

    fun _LINE_(): Int {
        return Exception().stackTrace[1].lineNumber
    }

    fun _TIME_(): String {
        val now = Date()
        // A fresh formatter with the default locale is made per call, so nothing is shared between
        // threads here.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
        return sdf.format(now)
    }

    fun print(paths: String, tag: String, msg: String?):String {
        var path = paths
        var filename = ""
        if (isSDAva()) {
            val date = synchronized(formatter) { formatter.format(Date()) }
            val datetime = synchronized(deteformatter) { deteformatter.format(Date()) }
            // Example: paths "/x" and tag "Net" give "/x/logs/log-Net-<yyyyMMdd>.log", one file
            // per tag per day.
            path += "/logs/log-" + tag + "-" + date + ".log"
            val file = File(path)
            if (!file.exists()) {
                createDipPath(path)
            }
            var out: BufferedWriter? = null
            try {
                // Opened in append mode, so each call adds one CRLF-terminated line; the finally
                // block closes the writer, which flushes it, even after an error.
                out = BufferedWriter(OutputStreamWriter(
                        FileOutputStream(file, true)))
                out.append(datetime + " " + tag + " " + msg + "\r\n")
                // Set only after the append succeeded, so callers get an empty string when writing
                // throws.
                filename = path
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    out?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }

        return filename
    }

    fun createDipPath(file: String) {
        // The path must contain a slash; everything before the last one is taken as the folder,
        // and with none substring throws.
        val pathFile = file.substring(0, file.lastIndexOf("/"))
        val realFile = File(file)
        // 如果上级目录不存在则创建
        val fileParent = File(pathFile)


        if (!realFile.exists()) {
            fileParent.mkdirs()
            try {
                // A failure here is only printed, and print still goes on to open the file itself.
                realFile.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }


    /**
     * 判断SD卡是否可用
     */
    private fun isSDAva(): Boolean {
        // Treats storage as usable when it is mounted or when its root directory exists.
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED || Environment
                .getExternalStorageDirectory().exists()
    }
}
