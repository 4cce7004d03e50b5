/*
 * Handles the reply to a booking-info request: the reply content is parsed into MyBespeakInfo,
 * stored in the app-wide map under "bespeakinfo", and then MedienActivity is opened with "to" set
 * to 21. An empty parse result shows a toast instead. A failure toasts the server message, and
 * logout opens MedienActivity with "to" set to 13. onError does nothing.
 */
package com.elnovia.icsp.search

import android.content.Intent

import com.alibaba.fastjson.JSON
import com.elnovia.icsp.MedienActivity
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.beans.MyBespeakInfo
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler

class BespeakRslHandler internal constructor(private val menuItem: MainActivity.MyMenuItemOnClick) : RslHandler {
    override fun onError(code: Int) {}
    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        // A null rslBe throws here; a null parse result goes to the toast branch below.
        val myBespeakInfo = JSON.parseObject(rslBe!!.content, MyBespeakInfo::class.java)
        if (myBespeakInfo != null) {
            MyApp.getInstance().addMap("bespeakinfo", myBespeakInfo)
            // This replaces the host activity's own intent with a fresh one before filling it, so
            // the activity's original launch intent is gone afterwards.
            menuItem.activity.intent = Intent()
            menuItem.activity.intent.putExtra("to", 21)
            menuItem.activity.intent.setClass(menuItem.activity, MedienActivity::class.java)
            menuItem.activity.startActivity(menuItem.activity.intent)
        } else {
            ToastUtils.toast("预约已失效或未预约");
        }
    }

    override fun onFail(s: String?, code: Int) {
        ToastUtils.toast(s)
    }

    override fun logout() {
        menuItem.activity.intent = Intent()
        menuItem.activity.intent.putExtra("to", 13)
        menuItem.activity.intent.setClass(menuItem.activity, MedienActivity::class.java)
        menuItem.activity.startActivity(menuItem.activity.intent)
    }
}
