package com.elnovia.icsp.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.widget.Toast

import com.elnovia.icsp.base.MyApp

object ToastUtils {
    private var toast: Toast? = null

    /**
     * 显示Toast消息
     *
     * @param content 显示的内容
     * @param isShow  是否显示
     */
    fun toast(content: String?,isShow:Boolean=true) {
            if (isShow) {
            // This one-argument call resolves to the single-parameter overload, not back to this
            // function.
            toast(content)
        }
    }

    /**
     * 显示Toast消息
     *
     * @param content 显示的内容
     */
    fun toast(content: String?) {
        // Content that is blank after trimming is dropped.
        if ((content != null) && !TextUtils.isEmpty(content.trim())) {
            sysToastCenter(content)
        }
    }

    fun toastSys(content: String?) {
        toast(content)
    }

    fun sysToastCenter(content: String?) {
        if (!TextUtils.isEmpty(content)) {
            // Posting to the main looper gives Toast the message queue it needs and keeps
            // every access to the shared toast field on one thread.
            Handler(Looper.getMainLooper()).post {
                // Cancel the previous toast so new messages replace it instead of queueing.
                if (toast != null) {
                    toast!!.cancel()
                }
                val context: Context? = MyApp.instance.applicationContext

                if (context != null) {
                    toast = Toast.makeText(context, content, Toast.LENGTH_SHORT)
                    toast!!.setGravity(Gravity.CENTER, 0, 0);
                    toast!!.show()
                }
            }
        }
    }

    /**
     * 显示带图标的Toast消息
     */
    fun toast(content: String?, icon: String) {
        if (content != null) {
            try {
                // Any failure while displaying is ignored.
                MyApp.ToastMgr.builders.display(content, Toast.LENGTH_LONG, icon)
            } catch (e: Exception) {
            }
        }
    }
}
