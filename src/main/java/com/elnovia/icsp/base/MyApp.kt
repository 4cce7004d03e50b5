/*
 * Application class that keeps itself in a static instance, starts the push and analytics SDKs on
 * creation, and installs MultiDex. It also offers a reusable custom toast, ToastMgr, which needs
 * init with a context before display can work. It also holds a key-value store where three memory
 * keys live in a map and all other keys go to SPUtil.
 */
package com.elnovia.icsp.base

import android.app.Application
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.support.multidex.MultiDex
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import cn.jiguang.analytics.android.api.JAnalyticsInterface
import cn.jpush.android.api.JPushInterface

import com.elnovia.icsp.R
import com.elnovia.icsp.tools.util.SPUtil

import java.util.HashMap

class MyApp : Application() {

    companion object {
        /**
         * Set in onCreate, so reading it earlier throws UninitializedPropertyAccessException. The
         * JvmName renames the getter to instance(), so on the JVM it does not clash with
         * getInstance() below.
         */
        @get:JvmName("instance") lateinit var instance:MyApp
        fun getInstance() = instance
    }

    /**
     * Holds only the userinfo, elatlng and slatlng values, so they are lost when the process ends.
     */
    private var map:MutableMap<String, Any?>? = HashMap()

    override fun onCreate() {
        super.onCreate()
        instance = this

        //在application的onCreate方法中调用init
        JPushInterface.setDebugMode(true)
        JPushInterface.init(this)

        // 极光统计
        JAnalyticsInterface.init(this)

        JAnalyticsInterface.setDebugMode(MyConstant.isDebug)

        JAnalyticsInterface.initCrashHandler(this);

    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // attachBaseContext runs before onCreate, so MultiDex is installed before any code in
        // onCreate executes.
        MultiDex.install(this)
    }


    /**
     * Single-constant enum used as a singleton. builders holds one Toast and its inflated view,
     * and every display call reuses them, so each message replaces the text and icon of the same
     * toast.
     */
    enum class ToastMgr{
        builders;
        private var toast: Toast? = null
        private var view:View? = null
        private var tv:TextView? = null
        private var iv:ImageView? = null

        fun init(context: Context) {
            view = LayoutInflater.from(context).inflate(R.layout.toast_view, null)

            iv = view!!.findViewById(R.id.toast_icon)
            tv = view!!.findViewById(R.id.toast_textview)
            toast = Toast(context)
            toast!!.setView(view)
        }

        fun display(content: CharSequence, duration: Int) {
            try {
                // Empty or whitespace-only content shows nothing. Any failure is swallowed,
                // including a call to display before init (the !! then throws), so the toast
                // silently does not appear.
                if (content.trim().isNotEmpty()) {
                    iv!!.setBackgroundResource( R.drawable.toast_icon_msg)
                    tv!!.text = content
                    toast!!.duration = duration
                    toast!!.setGravity(Gravity.CENTER, 0, 100)
                    toast!!.show()
                }
            } catch (e: Exception) {
            }
        }

        fun display(content:CharSequence, duration:Int, icon:String) {
            try {
                // Unlike the overload above, content is not trimmed, so whitespace-only text is
                // shown. Icon names match ignoring case, and an unknown name falls back to the msg
                // icon. For example, "ERR" picks toast_icon_err and "warn" picks toast_icon_msg.
                if (content.isNotEmpty()) {
                    tv!!.text = content
                    if (icon.equals("msg", true)) {
                        iv!!.setBackgroundResource( R.drawable.toast_icon_msg)
                    } else if (icon.equals("err", true)) {
                        iv!!.setBackgroundResource( R.drawable.toast_icon_err)
                    } else if (icon.equals("info", true)) {
                        iv!!.setBackgroundResource( R.drawable.toast_icon_info)
                    } else if (icon.equals("load", true)) {
                        iv!!.setBackgroundResource( R.drawable.loading_anima)
                        // If this cast fails, the exception is caught and no toast is shown.
                        val ad = iv!!.background as AnimationDrawable
                        ad.start()
                    } else if (icon.equals("recharge", true)) {
                        iv!!.setBackgroundResource( R.drawable.icon_balance)
                    } else {
                        iv!!.setBackgroundResource( R.drawable.toast_icon_msg)
                    }

                    toast!!.duration = duration
                    toast!!.setGravity(Gravity.CENTER, 0, 100)
                    toast!!.show()
                }
            } catch (e: Exception) {
            }
        }
    }

    // 这几个键只保存在内存中，其余的持久化到SPUtil
    public fun addMap(key:String, value:Any) {
        // Any other key is persisted with the key plus the suffix "instance" as the third
        // argument, so "city" passes "cityinstance". getMap and removeMap build the same suffix,
        // so all three must stay in step.
        if ((key == "userinfo") || (key == "elatlng") || (key == "slatlng")) {
            if (map!!.containsKey(key)){
                map!!.remove(key)
            }
            map!!.put(key, value)
        } else {
            SPUtil.save(key, value, key + "instance")
        }
    }

    fun getMap(key:String):Any? {
        if ((key == "userinfo") || (key == "elatlng") || (key == "slatlng")) {
            return map?.get(key)
        } else {
            return SPUtil.get(key, (key + "instance"))
        }
    }

    fun removeMap(key:String) {
        // Runs for every key, including the three memory keys, which are then also dropped from
        // the map.
        SPUtil.remove(instance, key, (key + "instance"))
        if ((key == "userinfo") || (key == "elatlng") || (key == "slatlng")) {
            map?.remove(key)
        }
    }

}
