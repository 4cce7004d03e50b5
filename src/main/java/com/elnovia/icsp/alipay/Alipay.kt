/*
 * Runs an Alipay payment for an order string and reports the SDK's result status to a listener.
 * pay cleans the string and calls PayTask.payV2 on a new thread. The result map comes back as a
 * message to mHandler, which parses it with PayResult and calls OnAlipayCallback.
 */
package com.elnovia.icsp.alipay

import android.app.Activity
import android.os.Handler
import android.os.Message

import com.alipay.sdk.app.PayTask

import java.lang.ref.WeakReference

// 所有关于支付宝的操作
class Alipay(activity: Activity) {
    private val mActivity: WeakReference<Activity>
    private lateinit var orderInfos: String
    private var mListener: OnAlipayListener? = null

    // alipay操作回调接口
    open class OnAlipayListener {
        open fun OnAlipayCallback(resultcode: String) {}
    }

    // 支付完成后的回调
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == SDK_PAY_FLAG) {
                val payResult = PayResult(msg.obj as Map<String, String>)
                val resultStatus = payResult.resultStatus
                if (mListener != null) {
                    // 通知result
                    mListener!!.OnAlipayCallback(resultStatus!!)
                }
            }
        }
    }

    init {
        this.mActivity = WeakReference(activity)
    }

    fun pay(orderInfob: String) {
        var orderInfo = orderInfob
        // 去除转义符及首尾字符
        if (orderInfo.contains("\\")) {
            orderInfo = orderInfo.replace("\\", "")
            orderInfo = orderInfo.substring(1, orderInfo.length - 1)
        }
        orderInfos = orderInfo
        val payRunnable = Runnable {
            val alipay = PayTask(mActivity.get())
            val result = alipay.payV2(orderInfos, true)
            val msg = Message()
            msg.what = SDK_PAY_FLAG
            msg.obj = result
            mHandler.sendMessage(msg)
        }
        val payThread = Thread(payRunnable)
        payThread.start()
    }

    fun setListener(l: OnAlipayListener) {
        mListener = l
    }

    companion object {
        private var SDK_PAY_FLAG = 1
    }
}
