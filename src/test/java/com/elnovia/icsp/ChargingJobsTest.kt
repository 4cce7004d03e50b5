/*
 * Drives a charge from end to end on the simulated phone against the in-process server: a pile
 * code, scanned or typed, opens the ready page, starting opens the running page, and stopping
 * opens the settlement of the new order. The helpers build on each other. toRunningPage runs
 * toReadyPage, which runs toHome and login first, because scanning while logged out only leads to
 * the login page. Assertions check both the phone's views and the server's own records, which are
 * read back through api with the session's key.
 */
package com.elnovia.icsp

import com.alibaba.fastjson.JSONObject
import com.elnovia.icsp.ui.LineChartView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Starting, watching and stopping a charge, and the push messages about it. */
class ChargingJobsTest : JobTest() {

    /**
     * Builds the push as JSON for the default pile and account. Map plus pairs lets a later key
     * replace an earlier one, so a test can pass its own chargePointSerialNumber to speak for
     * another pile.
     */
    private fun push(code: Int, vararg more: Pair<String, Any>) =
        phone.push(JSONObject(mapOf("reqCode" to code, "chargePointSerialNumber" to "4403010102", "idToken" to "13800138000") + more).toJSONString())

    /**
     * The default code is the pile serial, a dash and the gun, which the ready page shows as gun
     * 2.
     */
    private fun toReadyPage(code: String = "4403010102-1") {
        toHome(); login()
        phone.tap("rlayout_scanqrcode").waitSeconds(1.0)
        phone.camera(qr(code))
        // Polls up to 50 rounds until the pile number shows. Each round lets 100 ms of real time
        // pass and advances the phone's clock by 0.1 s. It gives up silently after about five
        // seconds, so a page that never opens fails at the next tap or assertion instead.
        for (i in 0 until 50) if (phone.find("tv_chargernumber") == null) { Thread.sleep(100); phone.waitSeconds(0.1) }
    }

    private fun toRunningPage() {
        toReadyPage()
        phone.tap("btn_startcharging")
        // Ages the running charge by 30 minutes on the server, and the running page then shows
        // 30.0 kWh, 49.5 and 00时30分. That is 1.65 a minute, the same rate that makes an hour 99.00
        // in the order tests.
        server.ageCharging("13800138000", 30)
        phone.waitSeconds(6.0)
    }

    @Test
    fun scanningAPilesCodeOpensTheReadyPageWithTheScannedGun() {
        toHome(); login()
        phone.tap("rlayout_scanqrcode").waitSeconds(1.0).camera(qr("4403999999")).waitSeconds(1.0)
        // The unknown code only toasts and the scanner stays open, so the next camera frame is
        // read by the same page.
        assertTrue(ShadowToast.showedToast("未找到该充电桩"))         // an unknown pile: the scan goes on
        phone.camera(qr("4403010102-1")).waitSeconds(1.0)
        assertTrue(phone.text("tv_chargernumber").contains("4403010102"))
        assertEquals("2号充电枪", phone.text("tv_chargerportname"))
        assertEquals("(空闲)", phone.text("tv_chargerportstatus"))
    }

    @Test
    fun scanningIsHeldBackWhenLoggedOutChargingOrAnOrderIsUnpaid() {
        toHome()
        phone.tap("rlayout_scanqrcode").waitSeconds(1.0)
        phone.view("btn_lgn")                                    // logged out: the login page
        login()
        // The charge is started on the server directly, on another pile, so the app learns of it
        // only by asking when the scan button is tapped.
        api("setStartCharging", "chargepointserialnumber" to "4403010301", "chargePort" to "1", "chargetype" to "Auto", "chargevalue" to "0")
        phone.back().waitSeconds(1.0).tap("rlayout_scanqrcode").waitSeconds(4.0)
        assertEquals("停止充电", phone.text("menu_private"))    // a charge runs: its running page, watching its gun
        // Ending it on the server leaves an unpaid order, and its number is what the settlement
        // page must show.
        val orderno = api("setEndCharging", "chargepointserialnumber" to "4403010301", "chargePort" to "1").getString("orderno")
        phone.back().waitSeconds(1.0).tap("rlayout_scanqrcode").waitSeconds(2.0)
        assertTrue(ShadowToast.showedToast("存在未支付订单，请先支付订单！"))
        assertEquals(orderno, phone.text("tv_allorder_orderno")) // an unpaid order: its settlement
    }

    @Test
    fun typingAPileNumberOpensTheReadyPageAndAnUnknownNumberIsRefused() {
        toReadyPage()
        phone.back().tap("rlayout_scanqrcode").waitSeconds(1.0).tap("llayout_inputchargernum")
        // The whole entry is refused, and the field stays for another try.
        phone.type("et_chargernum", "4403999999-1").tap("btn_chargingbyinputnum").waitSeconds(1.0)
        assertEquals("未找到该充电桩", ShadowToast.getTextOfLatestToast())
        phone.view("et_chargernum")
        phone.type("et_chargernum", "4403010301").tap("btn_chargingbyinputnum").waitSeconds(1.0)
        assertTrue(phone.text("tv_chargernumber").contains("4403010301"))
        // Typing a bare serial must not reuse the gun parsed from the earlier refused entry.
        assertTrue(phone.find("2号充电枪") == null)                // the refused entry's gun is not kept
        phone.back().type("et_chargernum", "4403010301-").tap("btn_chargingbyinputnum").waitSeconds(1.0)
        assertTrue(phone.text("tv_chargernumber").contains("4403010301"))   // a trailing dash is dropped
    }

    @Test
    fun startingOnAGunThatIsNotFreeAsksForAnotherWithoutBlockingThePage() {
        toReadyPage("4403010202-1")
        phone.tap("btn_startcharging").waitSeconds(1.0)
        assertEquals("请选择空闲的充电枪!", ShadowToast.getTextOfLatestToast())
        // No progress dialog may still be showing once the toast appears, so the page stays
        // usable.
        assertTrue(org.robolectric.shadows.ShadowDialog.getShownDialogs().none { it is com.elnovia.icsp.dialog.MyProgressDialog && it.isShowing })
    }

    @Test
    fun startingByTimeChargesTheChosenGunAndOpensTheRunningPage() {
        toReadyPage()
        // Chooses charging by time and confirms the suggested value; the text is kept to compare
        // with what the server stored.
        phone.tap("llayout_time").tap("tv_yes")
        val param = phone.text("tv_chargeparam")
        phone.tap("btn_startcharging").waitSeconds(6.0)
        val rec = api("queryWorkingChargingRecord").getJSONObject("chargingrecord")
        assertEquals(listOf("4403010102", "1", "Time"), listOf("chargepointserialnumber", "chargeport", "chargingtype").map { rec.getString(it) })
        // The server's chargingvalue is divided by 60 with integer division before the search, so
        // 5400 must appear as 90 in the page's text. param also serves as the failure message.
        assertTrue(param, param.contains((rec.getString("chargingvalue").toInt() / 60).toString()))
        assertEquals("按指定时长", phone.text("tv_chargingtype"))
    }

    @Test
    fun theRunningPageShowsEnergyTimeCostAndThePowerChartFromTheServer() {
        toRunningPage()
        assertTrue(phone.text("tv_chargecomsume").startsWith("30.0"))
        assertTrue(phone.text("tv_charge_money").startsWith("49.5"))
        assertTrue(phone.text("tv_timeconsume").startsWith("00时30分"))
        phone.tap("btn_power")
        val chart = phone.view("chart_line") as LineChartView
        // At least one point must exist and every point of the power chart must lie above 50, so
        // an empty chart fails too.
        assertTrue(chart.yItem.isNotEmpty() && chart.yItem.all { it > 50f })
    }

    @Test
    fun stoppingOpensTheSettlementOfItsOrderAndItsBillOpensItFromTheMapHome() {
        toRunningPage()
        // Six seconds let the stop reach the server and the settlement page open.
        phone.tap("menu_private").tap("button2").waitSeconds(6.0)   // 停止充电, and confirm
        // orderstatus 0 asks the server for the account's unpaid order.
        val orderno = api("getChargingRecord", "orderstatus" to "0").getString("orderno")
        assertTrue(orderno.isNotEmpty())                          // the server's unpaid order
        assertEquals(orderno, phone.text("tv_allorder_orderno"))
        // 49.5 is the amount of the 30 minutes the charge was aged.
        assertTrue(phone.text("tv_allorder_totaltamount").startsWith("¥49.5"))
        // Finishing the settlement and settling the looper brings the map home back to the front,
        // which is the state the bill push needs.
        phone.top!!.finish()
        phone.settle()
        assertTrue(phone.top is com.elnovia.icsp.search.MainActivity)
        // A push with reqCode 6029 and status 3 for this order must open its settlement in
        // MedienActivity over the map home.
        push(6029, "orderNo" to orderno, "status" to "3")        // the bill pushed while the map home is in front
        assertTrue(phone.top is MedienActivity)
        assertEquals(orderno, phone.text("tv_allorder_orderno"))
    }

    @Test
    fun pushesAboutTheChargeMoveTheReadyAndRunningPages() {
        toReadyPage()
        // The taps and the pushes run while this thread holds the server object's monitor. The two
        // seconds after the block let anything held back arrive.
        synchronized(server) {                                    // the pile's pushes come before any answer
            phone.tap("btn_startcharging")
            push(6026, "result" to true)                          // the pile is ready: the running page
            assertEquals("充电中", phone.text("tv_o_my"))
            push(6023, "param" to mapOf("transactionid" to "T1"))  // it started
        }
        phone.waitSeconds(2.0)
        push(6024, "param" to mapOf("energyconsume1" to "12.5"))  // its progress
        // This push overrides the serial with another pile's, so the reading must stay at 12.5kWh.
        push(6024, "chargePointSerialNumber" to "4403010301", "param" to mapOf("energyconsume1" to "9")) // another pile's: ignored
        assertEquals("12.5kWh", phone.text("tv_chargecomsume"))
        push(6025, "param" to mapOf("energyconsume1" to "13"))    // it stopped by itself
        // After 6025 the stop button carries the unplug notice and is disabled, so it cannot be
        // tapped again.
        assertEquals("充电已停止，请拔出充电枪！", phone.text("menu_private"))
        assertFalse(phone.view("menu_private").isEnabled)
        // Raw JSON is sent here, without the pile and idToken fields the helper adds, so the toast
        // must follow from reqCode 7004 alone.
        phone.push("{\"reqCode\":7004}")                          // the platform hung the order up
        assertEquals("当前充电发生异常状态，挂单了。。。请稍后再试！", ShadowToast.getTextOfLatestToast())
    }
}
