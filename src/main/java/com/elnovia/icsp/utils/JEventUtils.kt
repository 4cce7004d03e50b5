/*
 * Sends login and registration events through the JAnalytics interface, each tagged with the same
 * method name and marked successful.
 */
package com.elnovia.icsp.utils

import android.content.Context
import cn.jiguang.analytics.android.api.JAnalyticsInterface
import cn.jiguang.analytics.android.api.LoginEvent
import cn.jiguang.analytics.android.api.RegisterEvent

/**
 * 极光统计事件：登录、注册（账号密码方式）。
 */
object JEventUtils {
    private const val METHOD = "account"

    /** 登录事件，在提交登录时记录 */
    fun onLoginEvent(context: Context) {
        JAnalyticsInterface.onEvent(context, LoginEvent(METHOD, true))
    }

    /** 注册事件 */
    fun onRegisterEvent(context: Context) {
        JAnalyticsInterface.onEvent(context, RegisterEvent(METHOD, true))
    }
}
