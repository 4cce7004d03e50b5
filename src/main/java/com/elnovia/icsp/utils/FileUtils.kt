/*
 * Companion helpers that turn files into URIs for intents, launch an APK install, resolve a picked
 * image URI to a file path and read a device MAC address. The URI helpers branch on API 24, using
 * FileProvider from that level on and file URIs below it. Image paths come from the data column of
 * a content resolver query through getImagePath. MAC lookup branches on API level and falls back
 * from WifiManager to the wlan0 and eth0 sysfs files. Read failures there are caught and logged,
 * and the result is an empty or fixed string.
 */
package com.elnovia.icsp.utils

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.text.TextUtils
import android.util.Log
import java.io.File
import java.io.FileReader
import java.io.InputStreamReader
import java.io.LineNumberReader
import java.io.Reader

class FileUtils {
    companion object {
        /**
         * 获取文件的uri路径
         */
        fun getFileUri(context: Context, intent: Intent, file: File): Uri {
            lateinit var data: Uri
            //判断版本是否在7.0以上
            if (Build.VERSION.SDK_INT >= 24) {
                // On API 24+ the authority must match a FileProvider declared in the manifest. The
                // read grant is added to the caller's intent, so that same intent must be the one
                // started.
                data = FileProvider.getUriForFile(
                    context,
                    "com.elnovia.icsp.fileprovider", file
                )
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                data = Uri.fromFile(file)
            }
            return data
        }

        fun installApk(context: Context, apkFile: File) {
            val intent = Intent(Intent.ACTION_VIEW)
            // Called before flags are set: below API 24 no grant flag was added, so overwriting
            // flags with NEW_TASK loses nothing.
            val data = getFileUri(context, intent, apkFile)
            if (Build.VERSION.SDK_INT < 24) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            intent.setDataAndType(data, "application/vnd.android.package-archive")
            context.startActivity(intent)
        }

        /**
         * 通过uri和selection来获取真实的图片路径, 从相册获取图片时要用到
         */
        @SuppressLint("Range")
        private fun getImagePath(context: Context, uri: Uri, selection: String?): String? {
            var path: String? = null
            // Takes the data column of the first row only, and returns null when the query gives
            // no cursor or no rows. The cursor is closed in both of those cases.
            val cursor = context.getContentResolver().query(uri, null, selection, null, null)
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
                }
                cursor.close()
            }
            return path
        }

        fun handleImageOnKitKat(context: Context, uri: Uri): String? {
            // Stays null for document URIs from other authorities and for schemes other than
            // content and file.
            var imagePath: String? = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // 如果是document类型的uri, 则通过document id来进行处理
                if (DocumentsContract.isDocumentUri(context, uri)) {
                    val docId: String?
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        docId = DocumentsContract.getDocumentId(uri)
                    } else {
                        docId = null
                    }
                    if (docId != null) {
                        if ("com.android.providers.media.documents" == uri.getAuthority()) {
                            // A media document id such as image:42 splits to 42, which gives the
                            // selection _id=42 on external images.
                            val id = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                                .toTypedArray()[1] // 解析出数字格式的id
                            val selection = MediaStore.Images.Media._ID + "=" + id
                            imagePath = getImagePath(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection)
                        } else if ("com.android.providers.downloads.documents" == uri.getAuthority()) {
                            // A downloads document id that is not numeric gives null.
                            docId.toLongOrNull()?.let {
                                val contentUri = ContentUris.withAppendedId(
                                    Uri.parse("content://downloads/public_downloads"), it)
                                imagePath = getImagePath(context, contentUri, null)
                            }
                        }
                    }
                } else if ("content".equals(uri.getScheme(), ignoreCase = true)) {
                    // 如果是content类型的Uri
                    imagePath = getImagePath(context, uri, null)
                } else if ("file".equals(uri.getScheme(), ignoreCase = true)) {
                    // 如果是file类型的Uri, 直接获取图片路径即可
                    imagePath = uri.getPath()
                }
            } else {
                // 如果是file类型的Uri, 直接获取图片路径即可
                imagePath = uri.getPath()
            }
            return imagePath
        }

        fun getMac(context: Context): String? {
            var strMac: String? = null
            // Below API 23 this asks WifiManager directly; from API 23 on it reads through
            // getMacAddress.
            if (Build.VERSION.SDK_INT < 23) {
                strMac = getLocalMacAddressFromWifiInfo(context)
            } else if (Build.VERSION.SDK_INT < 24 && Build.VERSION.SDK_INT >= 23) {
                strMac = getMacAddress(context)
            } else if (Build.VERSION.SDK_INT >= 24) {
                // The first call only tests for an empty result and the second supplies the value,
                // so the address file is read twice.
                if (!TextUtils.isEmpty(getMacAddress(context))) {
                    strMac = getMacAddress(context)
                } else {
                    var str: String? = null
                    ToastUtils.toast(str)
                    // When no address is found, a fixed literal is returned instead of null or an
                    // empty string.
                    strMac = "02:00:00:00:00:00"
                }
            }

            return strMac
        }

        private fun getLocalMacAddressFromWifiInfo(context: Context): String {
            val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val winfo = wifi.connectionInfo
            var macAddress: String = winfo.macAddress;
            return macAddress
        }

        private fun getMacAddress(context: Context): String {
            var WifiAddress: String = ""

            if (Build.VERSION.SDK_INT < 23) {
                // 方法1: 通过 WifiManager 获取 MAC 地址
                WifiAddress = getMacAddress0(context) as String
                if (!TextUtils.isEmpty(WifiAddress)) {
                    return WifiAddress
                }
            }

            // 方法2： 读取 wlan0 的地址文件
            // 普通情况下的 MAC 地址
            try {
                // Runs cat in a separate process and reads only its first line. trim drops every
                // character at or below space, such as a newline.
                val pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address")
                try {
                    val ir = InputStreamReader(pp.getInputStream())
                    val input = LineNumberReader(ir)

                    val str = input.use { it.readLine() }
                    if (str != null) {
                        WifiAddress = str.trim { it <= ' ' }// 去空格
                    }
                } finally {
                    // destroy runs even if reading throws, and use has already closed the reader.
                    // Any exception lands in the catch below and leaves WifiAddress empty.
                    pp.destroy()
                }
            } catch (ex: Exception) {
                Log.e("----->NetInfoManager", "getMacAddress:" + ex.toString())
            }

            // 如果是特殊情况，使用下面的方式获取有线网卡 MAC 地址
            if (WifiAddress == "") {
                try {
                    // Falls back to the wired interface file, upper-cased and cut to 17
                    // characters. A shorter file makes substring throw, which is caught, so the
                    // result stays empty.
                    WifiAddress = loadFileAsString("/sys/class/net/eth0/address").toUpperCase().substring(0, 17)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e("----->NetInfoManager", "getMacAddress:" + e.toString())
                }

            }
            return WifiAddress
        }

        private fun getMacAddress0(context: Context): String {
            // Returns empty without touching WifiManager unless ACCESS_WIFI_STATE is granted.
            if (isAccessWifiStateAuthorized(context)) {
                @SuppressLint("WifiManagerLeak")
                var wifiMgr = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                var wifiInfo: WifiInfo
                try {
                    wifiInfo = wifiMgr.getConnectionInfo()
                    return wifiInfo.getMacAddress()
                } catch (e: Exception) {
                    Log.e("----->NetInfoManager", "getMacAddress0:" + e.toString())
                }

            }
            return ""
        }

        private fun isAccessWifiStateAuthorized(context: Context): Boolean {
            // checkCallingOrSelfPermission also passes when a calling process in an IPC holds the
            // permission.
            if (PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE")) {
                Log.e("----->NetInfoManager", "isAccessWifiStateAuthorized:access wifi state is enabled")
                return true
            }
            return false
        }

        @Throws(Exception::class)
        private fun loadFileAsString(fileName: String): String {
            // Exceptions propagate to the caller; getMacAddress catches them.
            val reader = FileReader(fileName)
            val text = loadReaderAsString(reader)
            reader.close()
            return text
        }

        @Throws(Exception::class)
        private fun loadReaderAsString(reader: Reader): String {
            val builder = StringBuilder()
            val buffer = CharArray(4096)
            var readLength = reader.read(buffer)
            // read fills up to 4096 chars per call and returns -1 at the end. Appending only
            // readLength chars keeps short reads intact, so a 20-char file takes one read of 20
            // and then -1.
            while (readLength >= 0) {
                builder.append(buffer, 0, readLength)
                readLength = reader.read(buffer)
            }
            return builder.toString()
        }
    }
}
