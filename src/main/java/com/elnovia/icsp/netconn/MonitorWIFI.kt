/*
 * Turns system connectivity-change broadcasts into Handler messages whose what is 0 for no
 * connection, 1 for WiFi and 2 for mobile. The receiver and its filter are built in init, but
 * nothing is delivered until registerReceiver is called, and unregisterReceiver should only follow
 * a matching registerReceiver.
 */
package com.elnovia.icsp.netconn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Handler

/**
 * 监听网络连接变化，并通过handler发送当前连接类型
 * （0：无连接，1：WIFI，2：移动网络）
 * @param context 用于注册广播的上下文
 * @param handler 接收连接类型消息的handler
 */
class MonitorWIFI(context: Context, handler: Handler) {

    private var context: Context? = context

    private var handler: Handler? = handler

    private var mIntenFilter:IntentFilter? = null

    private var mReceiver:BroadcastReceiver? = null

    init {
        // Runs in init so that mReceiver and mIntenFilter are set before either register method
        // passes them to the context.
        broadcastReceiver()
    }

    fun registerReceiver() {
        context!!.registerReceiver(mReceiver, mIntenFilter)
    }

    fun unregisterReceiver() {
        context!!.unregisterReceiver(mReceiver)
    }

    private fun broadcastReceiver() {
        mIntenFilter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        mReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                var success: Boolean = false
                var msgwhat = 0

                var connectivityManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // A missing NetworkInfo gives a null state, which never equals CONNECTED, so an
                // absent interface counts as disconnected.
                val state = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.state
                if(NetworkInfo.State.CONNECTED == state) {
                    success = true
                    msgwhat = 1
                }
                // Checked after WiFi, so when both report CONNECTED the mobile value 2 overwrites
                // 1 and is the one sent.
                val statestate = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.state
                if(NetworkInfo.State.CONNECTED == statestate) {
                    success = true
                    msgwhat = 2
                }
                if(!success) {
                    msgwhat = 0
                }
                handler!!.sendEmptyMessage(msgwhat)
            }
        }
    }
}
