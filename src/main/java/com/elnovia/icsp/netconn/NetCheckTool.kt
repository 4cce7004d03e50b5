/*
 * Provides stateless network checks: whether any interface is connected, the device's local IP on
 * the active network, a public IP read from a remote HTTP service, and reachability through a
 * one-packet ping. The IP getters reach system services through MyApp.instance, so the application
 * instance must exist before they are used. Caught failures end as false or an empty string rather
 * than being rethrown. The HTTP and ping getters block the calling thread.
 */
package com.elnovia.icsp.netconn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.text.format.Formatter
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.LogCatUtil
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.MalformedURLException
import java.net.NetworkInterface
import java.net.URL
import java.util.Collections
import org.json.JSONException
import org.json.JSONObject

object NetCheckTool {
    /**
     * 判断网络连接是否已开
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val result = false
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivityManager == null) {
            LogCatUtil.i("NetWorkState", "Unavailabel")
        } else {
            // Returns true as soon as any interface reports CONNECTED. If none do, or the array is
            // null, it falls through to false.
            val networkInfo = connectivityManager.allNetworkInfo
            if (networkInfo != null) {
                for (i in networkInfo) {
                    if (i.state == NetworkInfo.State.CONNECTED) {
                        LogCatUtil.i("NetWorkState", "Availabel")
                        return true
                    }
                }
            }
        }
        return result
    }

    /**
     * 获取本机IP地址
     */
    val ip: String
        get() {
            var ip = ""
            val cm = MyApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // Only WiFi and mobile active networks are resolved. No active network, or any other
            // type, leaves the empty string.
            val activeNetInfo = cm.activeNetworkInfo
            if (activeNetInfo != null) {
                if (activeNetInfo.type == ConnectivityManager.TYPE_WIFI) {
                    ip = wifiIPAddress
                } else if (activeNetInfo.type == ConnectivityManager.TYPE_MOBILE) {
                    ip = mobileIPAddress
                }
            }

            return ip
        }

    private val wifiIPAddress: String
        get() {
            val wifiMgr = MyApp.instance.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiMgr.connectionInfo
            val ipAddress = wifiInfo.ipAddress
            // formatIpAddress turns the packed int into dotted IPv4 text, so an unassigned address
            // of 0 comes out as 0.0.0.0.
            return Formatter.formatIpAddress(ipAddress)
        }

    private val mobileIPAddress: String
        get() {
            var ip = ""
            var strNetworkAddress = ""
            try {
                val en = NetworkInterface.getNetworkInterfaces()
                // Walks the interfaces in enumeration order and stops at the first non-loopback
                // IPv4 address. The labelled break leaves both loops at once, while running out of
                // interfaces returns the empty string.
                search@ while (true) {
                    // 没有找到非回环的IPv4地址时直接返回空字符串
                    if (!en.hasMoreElements()) {
                        return ip
                    }
                    val intf = en.nextElement()
                    val enumIpAddr = intf.inetAddresses
                    while (enumIpAddr.hasMoreElements()) {
                        val inetAddress = enumIpAddr.nextElement()
                        if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                            strNetworkAddress = inetAddress.hostAddress
                            break@search
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure while enumerating interfaces also yields the empty string.
                return ip
            }

            try {
                if (CommUtil.isNull(strNetworkAddress)) {
                    val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
                    for (networkInterface in interfaces) {
                        val addrs = networkInterface.inetAddresses.toList()
                        for (addr in addrs) {
                            if (!addr.isLoopbackAddress) {
                                strNetworkAddress = addr.hostAddress
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                return strNetworkAddress
            }

            return strNetworkAddress
        }

    /**
     * 获取公网IP地址
     */
    val netIp: String?
        get() {
            var jsonstr: String? = ""
            var inputStream: InputStream? = null
            try {
                // The body is expected to be text that wraps a JSON object rather than pure JSON,
                // so the object is cut out below before parsing.
                val infoUrl = URL("http://pv.sohu.com/cityjson?ie=utf-8")
                val openConnection = infoUrl.openConnection()
                val httpConnection : HttpURLConnection = openConnection as HttpURLConnection
                // Reading responseCode performs the request. Any status other than 200 returns the
                // initial empty string without reading the body.
                val responseCode = httpConnection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = httpConnection.inputStream
                    val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
                    jsonstr = reader.use { it.readText() }
                } else {
                    return jsonstr
                }
            } catch (e: MalformedURLException) {
                e.printStackTrace()
                return jsonstr
            } catch (e: IOException) {
                e.printStackTrace()
                return jsonstr
            }
            try {
                inputStream?.close()
                val startIndex = jsonstr!!.indexOf("{")
                val endIndex = jsonstr!!.indexOf("}")
                jsonstr = jsonstr!!.substring(startIndex, endIndex + 1)
                val jsonObject = JSONObject(jsonstr!!)
                // optString yields an empty string when the cip field is absent.
                jsonstr = jsonObject.optString("cip")
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: IndexOutOfBoundsException) {
                e.printStackTrace()
                jsonstr = ""
            } catch (e: JSONException) {
                e.printStackTrace()
                jsonstr = ""
            }
            return jsonstr
        }

    /**
     * 判断互联网连接是否可用
     */
    val isNetworkOnline: Boolean
        get() {
            var online = false
            val process = Runtime.getRuntime()
            try {
                // Sends a single ping packet. Exit status 0 means a reply came back; any other
                // status, a failure to start the process, or an interruption leaves false.
                val ipProcess = process.exec("ping -c 1 www.baidu.com") //会阻塞调用线程
                val exitvalues = ipProcess.waitFor()
                if (exitvalues == 0) {
                    online = true
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            return online
        }
}
