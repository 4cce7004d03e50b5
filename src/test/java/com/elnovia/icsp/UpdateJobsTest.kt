package com.elnovia.icsp

import android.os.Environment
import com.alibaba.fastjson.JSONObject
import com.elnovia.icsp.ui.NumberProgressBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** The new-version check and download, pushes while the map home is in front. */
class UpdateJobsTest : JobTest() {

    private val apk get() = File(Environment.getExternalStorageDirectory(), "icsp/update/ggc.apk")

    /** Taps the download button; on mobile data the app asks first. */
    private fun download() {
        phone.tap("tv_update")
        if (phone.find("当前网络不是连接到wifi网络\n\n是否下载更新？") != null) phone.tap("button1")
    }

    /** The stand-in restarted from its seed with the version entry as the README tells a user to write it. */
    private fun seedOffers(forced: Boolean) {
        val seed = com.alibaba.fastjson.JSON.parseObject(standin.PlatformServer::class.java.getResource("seed.json")!!.readText())
        seed.getJSONObject("version").putAll(mapOf("versionid" to "2018080101", "appversion" to "2.4.7", "ismandatoryupdate" to if (forced) "1" else "0"))
        val port = java.net.URI(server.baseUrl()).port
        server.stop(); server = standin.PlatformServer.start(port, seed.toJSONString())
    }

    @After
    fun unbindReal() { System.clearProperty("robolectric.bindRealServices") }

    @Test
    fun aForcedUpdateAtStartDownloadsTheNewVersionWithProgress() {
        seedOffers(true)
        System.setProperty("robolectric.bindRealServices", "true") // a bound service is created and bound, as Android does
        toHome()
        assertEquals("有新版本啦！( v 2.4.7)", phone.text("tv_title"))
        download()
        repeat(100) { if (phone.text("tv_update") != "立即安装") { Thread.sleep(50); phone.waitSeconds(0.1) } }
        assertEquals("立即安装", phone.text("tv_update"))          // the dialog stays, with the install button
        val npb = phone.view("npb_downloadpercent") as NumberProgressBar
        assertEquals(100, NumberProgressBar::class.java.getDeclaredField("progress").apply { isAccessible = true }.get(npb))
        assertEquals(524288L, apk.length())
        phone.tap("tv_update")                                      // the system installer is opened on the file
        assertEquals("application/vnd.android.package-archive", phone.started.last().type)
    }

    @Test
    fun checkingFromSettingsOffersTheNewerVersionAndDownloadsIt() {
        seedOffers(false)
        toHome()                                                    // not forced: not offered at the start
        phone.tap("iv_userinfo").tap("llayout_mysetting").tap("llayout_bbsm").waitSeconds(1.0)
        assertEquals("有新版本啦！( v 2.4.7)", phone.text("tv_title"))
        download()                                                  // UpdateService downloads, then opens the installer
        repeat(100) { if (phone.started.none { it.type == "application/vnd.android.package-archive" }) { Thread.sleep(50); phone.waitSeconds(0.1) } }
        assertEquals("application/vnd.android.package-archive", phone.started.last().type)
        assertEquals(524288L, apk.length())
    }

    @Test
    fun aChargePushWhileTheMapHomeIsInFrontOpensTheRunningPageWithItsData() {
        toHome(); login()
        phone.back().tap("rlayout_scanqrcode").waitSeconds(1.0).tap("llayout_inputchargernum")
        phone.type("et_chargernum", "4403010102-1").tap("btn_chargingbyinputnum").waitSeconds(1.0)
        phone.tap("btn_startcharging").waitSeconds(6.0)
        val bar = phone.view("tb_title") as android.support.v7.widget.Toolbar       // the running page's up arrow
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { it is android.widget.ImageButton }.performClick()
        phone.waitSeconds(1.0)
        assertEquals("MainActivity", phone.top!!.javaClass.simpleName) // the map home is in front
        val msg = mapOf("reqCode" to 6024, "chargePointSerialNumber" to "4403010102", "idToken" to "13800138000",
            "param" to mapOf("energyconsume1" to "30"))                       // the pile's progress report
        server.ageCharging("13800138000", 30)
        phone.push(JSONObject(msg).toJSONString()).waitSeconds(1.0)
        assertEquals("MedienActivity", phone.top!!.javaClass.simpleName)   // the running page, with the charge's data
        assertEquals("桩编号:4403010102", phone.text("et_charge_no"))
        assertTrue(phone.text("tv_chargecomsume").startsWith("30.0"))
        assertEquals("停止充电", phone.text("menu_private"))
    }
}
