/*
 * Tests orders from the list through settlement and payment to rating. Orders are made on the
 * server through post, as the app would make them, with a session key cached per account. Each
 * order is aged so its amount is known: 1.65 yuan a minute, so 60 minutes make 99.00 and 5 make
 * 8.25. unpaidOrder, myOrders and settlement chain into one path to the settlement page. order
 * reads the server's record back so the tests can compare it with the pages.
 */
package com.elnovia.icsp

import com.elnovia.icsp.search.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.security.MessageDigest
import java.time.YearMonth

class OrderJobsTest : JobTest() {
    /**
     * JUnit makes a fresh instance for each test, so each account logs in at most once per test.
     */
    private val keys = HashMap<String, String>()

    /** A session key of the account, logged in as the app does. */
    private fun key(account: String) = keys.getOrPut(account) {
        // The password is sent as the lowercase hex of its MD5. "%02x" on a Byte adds 256 to a
        // negative value, so each of the 16 bytes gives exactly two digits, 32 in all.
        val md5 = MessageDigest.getInstance("MD5").digest("123456".toByteArray()).joinToString("") { "%02x".format(it) }
        post("clientUserService/userLogin", mapOf("account" to account, "password" to md5)).getString("clientkey")
    }

    /** An unpaid order of an hour's charging (99.00 yuan), made as the app does: start a charge, stop it. */
    private fun unpaidOrder(account: String = "13800138000", minutes: Int = 60): String {
        // The same pile map names the charge for both the start and the end; its gun is 0 here.
        val pile = mapOf("chargepointserialnumber" to "4403010102", "chargePort" to "0", "account" to account)
        // Auto mode with value 0. The order number comes from the start reply.
        val no = post("clientCdzService/setStartCharging", pile + mapOf("chargetype" to "Auto", "chargevalue" to "0"), key(account)).getString("orderno")
        // The charge is aged before it ends, so 60 minutes yields 99.00.
        server.ageCharging(account, minutes)
        // Ending the charge leaves the order unpaid, and the reply is not needed.
        post("clientCdzService/setEndCharging", pile, key(account))
        return no
    }

    /** The order as the server keeps it. */
    private fun order(no: String, account: String = "13800138000") =
        post("clientCdzService/queryOrderDetail", mapOf("orderno" to no), key(account)).getJSONObject("charging")

    /** Home, logged in, the side menu's "my orders". */
    private fun myOrders(account: String = "13800138000"): Phone {
        // login uses the default password, the same one key hashes.
        toHome(); login(account)
        return phone.tap("iv_userinfo").tap("llayout_myorderlist").waitSeconds(2.0)
    }

    /** An unpaid order's settlement page, reached from its details. */
    private fun settlement(account: String = "13800138000", minutes: Int = 60): String {
        val no = unpaidOrder(account, minutes)
        // On an unpaid row btn_view_order opens the details, and the details' pay button opens the
        // settlement.
        myOrders(account).tap("btn_view_order").waitSeconds(1.0).tap("btn_orderpay").waitSeconds(2.0)
        return no
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun myOrdersAreGroupedByMonthAndAMonthsRowsLoadWhenItIsExpanded() {
        unpaidOrder()
        myOrders()
        // YearMonth.toString gives the yyyy-MM form the group header uses, and the order was made
        // in the clock's current month.
        val thisMonth = YearMonth.now().toString()
        assertEquals(thisMonth, phone.text("tv_groupname"))
        assertEquals("立即支付", phone.text("btn_view_order"))
        assertEquals("应付: 99.00元" to "APP中停止充电", phone.text("tv_paymoney") to phone.text("tv_tdreason"))
        // the paid order of July 2018, in a row the unpaid one showed before: its set hour was reached
        phone.tap(thisMonth).tap("2018-07").waitSeconds(1.0)
        assertEquals("查看订单" to "时间到自动停止", phone.text("btn_view_order") to phone.text("tv_tdreason"))
        assertTrue(phone.text("tv_paymoney").startsWith("实付"))
        assertEquals("评价", phone.text("btn_comment"))
    }

    @Test
    fun anOrdersDetailsShowItsStateAndAmount() {
        val no = unpaidOrder()
        myOrders().tap("btn_view_order").waitSeconds(1.0)
        assertEquals(no, phone.text("tv_orderno"))
        assertEquals("未支付", phone.text("tv_orderstatus"))
        // The details show one decimal, while the settlement shows two.
        assertEquals("¥99.0", phone.text("tv_amountpayable"))
        assertTrue(phone.view("btn_orderpay").isShown)
    }

    @Test
    fun settlingAnUnpaidOrderPicksTheCouponItCanUse() {
        val no = settlement()
        assertEquals("订单结算", phone.text("tv_o_my"))
        // With two coupons usable, the 5.00 one is chosen: 99.00 − 5.00 = 94.00, which the server
        // also records as payable.
        assertEquals("系统已帮您选择一张最优优惠券", toast())
        assertEquals("2张可用", phone.text("tv_allorder_promotioncount"))
        assertEquals("¥5.00", phone.text("tv_allorder_promotiontamount"))
        assertEquals("¥94.00", phone.text("tv_allorder_amountpayable"))
        assertEquals("94.00", order(no).getString("amountpayable"))
    }

    @Test
    fun theOrdersCouponCanBeChangedOrDropped() {
        val no = settlement()
        phone.tap("llayout_coupon_status").waitSeconds(3.0)
        // 700 ms of real time covers one half-second wait with room to spare.
        Thread.sleep(700) // the coupon page's retries each wait half a second of real time before they ask
        // The service-fee coupon takes 2.00 off: 99.00 − 2.00 = 97.00.
        phone.settle().tap("抵扣服务费").tap("btn_coupon_submit").waitSeconds(2.0)
        assertEquals("¥2.00", phone.text("tv_allorder_promotiontamount"))
        assertEquals("¥97.00", phone.text("tv_allorder_amountpayable"))
        // Cancelling drops the coupon, and the server clears its promotion_id.
        phone.tap("llayout_coupon_status").waitSeconds(2.0).tap("btn_cancel_coupon").waitSeconds(2.0)
        assertEquals("未选择", phone.text("tv_allorder_promotion"))
        assertEquals("¥99.00", phone.text("tv_allorder_amountpayable"))
        assertEquals("", order(no).getString("promotion_id"))
    }

    @Test
    fun anOrderACouponPaysInFullIsFinishedWithoutPaying() {
        val no = settlement("13900139000", 5) // five minutes (8.25 yuan); the account's coupon takes 10 yuan off
        // The 10-yuan coupon is capped at the order's 8.25, so 0 remains to pay.
        assertEquals("¥8.25" to "¥0", phone.text("tv_allorder_promotiontamount") to phone.text("tv_allorder_amountpayable"))
        phone.tap("btn_order_submit").waitSeconds(2.0)
        assertEquals("支付成功", phone.text("tv_o_my"))
        assertEquals("0元", phone.text("tv_ordercomplete_amountpayable"))
        // The server's status becomes 4, whereas the refused payments below leave it at 3.
        assertEquals("4", order(no, "13900139000").getString("status"))
        assertEquals("3", order(no, "13900139000").getString("paytype"))
        phone.tap("btn_ordercomplete_gotomain").tap("iv_userinfo").tap("llayout_mycoupon").waitSeconds(1.5)
        assertTrue(phone.find("未使用") != null)                 // its only coupon used: none left
    }

    @Test
    fun payingByWalletBalanceIsRefusedWhenItIsShortAndDoneWhenItIsNot() {
        // 50 is short of the 94.00 due after the coupon. Raising it to 100 later leaves 100 − 94 =
        // 6.00 in the wallet.
        server.setBalance("13800138000", "50")
        val no = settlement()
        phone.tap("btn_order_submit").waitSeconds(2.0)
        assertEquals("我的钱包 (50.00元)-余额不足", phone.text("tv_balance"))
        phone.tap("btn_orderpay_submit")
        assertEquals("钱包余额不足，请选择其他支付方式", toast())
        assertEquals("3", order(no).getString("status"))
        server.setBalance("13800138000", "100")
        // llayout_gotoback returns to the settlement, so the payment starts again with the new
        // balance.
        phone.tap("llayout_gotoback").tap("btn_order_submit").waitSeconds(2.0).tap("btn_orderpay_submit").waitSeconds(2.0)
        assertEquals("94.00元", phone.text("tv_ordercomplete_amountpayable"))
        assertEquals("8", order(no).getString("paytype"))
        assertEquals("6.00", post("clientPayService/queryUserMoney", mapOf(), key("13800138000")).getString("money"))
    }

    @Test
    fun payingByAlipayComesBackUnpaidAndTheAppSaysSo() {
        val no = settlement()
        phone.tap("btn_order_submit").waitSeconds(2.0).tap("llayout_alipay").tap("btn_orderpay_submit").waitSeconds(2.0)
        assertEquals("您取消了支付！请核对后重新支付!", toast())
        // The payment page stays open with its submit button, and the order stays unpaid on the
        // server.
        assertTrue(phone.view("btn_orderpay_submit").isShown)
        assertEquals("3", order(no).getString("status"))
    }

    @Test
    fun payingByWeChatComesBackUnpaidAndTheAppSaysSo() {
        val no = settlement()
        phone.tap("btn_order_submit").waitSeconds(2.0).tap("llayout_wxpay").tap("btn_orderpay_submit").waitSeconds(2.0)
        assertEquals("您取消了支付！请核对后重新支付!", toast())
        // Unlike the other option, this one ends on my orders in MedienActivity.
        assertTrue(phone.top is MedienActivity)                 // my orders, a page of its own over the map home
        assertEquals("我的订单", phone.text("tv_o_my"))
        assertEquals("3", order(no).getString("status"))
    }

    @Test
    fun theOrderCompletePageShowsThePaidOrderAndGoesHome() {
        val no = settlement()
        // The default choice on the payment page completes the order.
        phone.tap("btn_order_submit").waitSeconds(2.0).tap("btn_orderpay_submit").waitSeconds(2.0)
        assertEquals("支付成功", phone.text("tv_o_my"))
        assertEquals(no, phone.text("tv_ordercomplete_orderno"))
        phone.tap("btn_ordercomplete_gotomain")
        assertTrue(phone.top is MainActivity)
    }

    @Test
    fun anOrderIsRatedWithStarsLabelsAndText() {
        // No order is made here, so the rating goes to the server's July 2018 order.
        myOrders().tap("btn_comment").waitSeconds(1.0) // July 2018's order, at 岗厦北 (S007: 8.8 points over 10 ratings)
        phone.tap("ib4")
        // The colour literal exceeds Int's range and is a Long, so toInt keeps its low 32 bits,
        // the form currentTextColor returns.
        val orange = 0xFFF5A623.toInt()                         // four of five stars drawn picked
        assertEquals(listOf(true, true, true, true, false), (1..5).map { (phone.view("ib$it") as android.widget.TextView).currentTextColor == orange })
        // Stars and text without a label are refused.
        phone.type("et_critic", "很方便").tap("menu_private")
        assertEquals("亲，请您评分", toast())
        phone.view("menu_private")                              // still a button for the next tap
        phone.tap("环境干净").tap("menu_private").waitSeconds(1.0)
        assertEquals("评价成功，感谢您的反馈", toast())
        val row = post("clientCdzService/queryOrder", mapOf("ordertime" to "2018-07"), key("13800138000")).getJSONArray("orderlist").getJSONObject(0)
        // The order's rating count becomes 1, and the site's average becomes 96 / 11 ≈ 8.73, shown
        // as 8.7.
        assertEquals("1", row.getString("evaluatecount"))
        // four stars are 8 points: (8.8 × 10 + 8) / 11
        assertEquals("8.7", post("clientCdzService/getCharingSiteLastInfoXq", mapOf("siteid" to "S007")).getJSONObject("charingsite").getString("avgscore"))
    }
}
