/*
 * Drives the logged-in wallet, invoice, recharge and refund pages through the phone helper and
 * checks what they show or toast. menu opens a side-menu row and waits for its data, and
 * askInvoice fills in the invoice form. Server state is set up before the page that reads it,
 * through setBalance, stop, or startCharging and commitUserRefund on the site repository.
 */
package com.elnovia.icsp

import com.elnovia.icsp.webReq.SiteRepositoryProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Invoices, wallet, recharge, money flow, refunds. */
class WalletJobsTest : JobTest() {
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * Waits 2 s after the tap so the chosen page can load its data from the server.
     */
    private fun menu(row: String) = phone.tap("iv_userinfo").tap(row).waitSeconds(2.0)

    /** From the invoice page: picks July 2018's paid order and asks for a personal invoice. */
    private fun askInvoice(email: String = "zhangsan@example.com") {
        // Without a selection tv_next only toasts, as the first invoice test checks, so the list
        // gets 3 s to load and tv_sile_name is tapped first.
        phone.tap("ll_apply_invoice").waitSeconds(3.0).tap("tv_sile_name").tap("tv_next").waitSeconds(1.0)
        // The email is typed last, so a test can pass a malformed address and then retype only
        // that field.
        phone.tap("ll_type2").type("edt_invoice_head", "张三").type("edt_email", email).tap("tv_submit").waitSeconds(2.0)
    }

    @Test
    fun anInvoiceIsAskedForAMonthsOrder() {
        toHome(); login(); menu("llayout_myinvoice")
        phone.tap("ll_apply_invoice").waitSeconds(3.0).tap("tv_next")
        assertEquals("请选择您要开发票的订单", toast())
        phone.back().waitSeconds(1.0)
        // An address with no dot after the @ fails the format check and leaves the form open for
        // the retyped email.
        askInvoice("zhangsan@example")
        assertEquals("电子邮箱格式不正确，请重新填写", toast())
        phone.type("edt_email", "zhangsan@example.com").tap("tv_submit").waitSeconds(2.0)
        assertEquals("开票申请已提交，电子发票将发送至zhangsan@example.com", toast())
        assertEquals("9.31", phone.text("tv_meony"))
        assertEquals("已开票", phone.text("tv_flag"))
    }

    @Test
    fun invoiceHistoryShowsAnInvoiceWhoseMailIsResent() {
        toHome(); login(); menu("llayout_myinvoice")
        askInvoice()
        phone.back().back().waitSeconds(1.0).tap("ll_invoice_history").waitSeconds(2.0)
        assertEquals("开票历史", phone.text("tv_o_my"))
        phone.tap("tv_time").waitSeconds(1.0)
        assertEquals("开票详情", phone.text("tv_o_my"))
        assertEquals("电子发票已开具", phone.text("tv_state"))
        assertEquals("zhangsan@example.com", phone.text("tv_shoujianemail"))
        assertEquals("张三", phone.text("tv_shoujian_head"))
        assertEquals("一张发票，含1个充电订单", phone.text("tv_invoice_state"))
        phone.tap("tv_chongfa_email").waitSeconds(1.0)
        assertEquals("发票已重新发送至zhangsan@example.com", toast())
        phone.tap("Navigate up")                                    // the toolbar's arrow
        assertEquals("开票历史", phone.text("tv_o_my"))
    }

    @Test
    fun theWalletShowsTheBalance() {
        // Set before login so the wallet reads it; 123.4 is shown with two decimals.
        server.setBalance("13800138000", "123.4")
        toHome(); login(); menu("llayout_mywallet")
        assertEquals("123.40", phone.text("tv_balance"))
    }

    @Test
    fun aRechargeIsLeftUnpaidByAlipayAndWeChat() {
        toHome(); login(); menu("llayout_mywallet")
        // 0 is under the 0.01 minimum, so no payment is started and the limits are toasted.
        phone.tap("llayout_recharge").waitSeconds(1.0).type("et_money", "0").tap("btn_next")
        assertEquals("请输入正确的金额,最低0.01元，最高400.0元", toast())
        // PayTask.payV2 answers resultStatus 6001 at once, so the app toasts a cancelled payment
        // and Next stays usable.
        phone.type("et_money", "20").tap("btn_next").waitSeconds(2.0)
        assertEquals("您取消了支付！请核对后重新支付!", toast())
        assertTrue(phone.view("btn_next").isEnabled)
        phone.tap("llayout_paytype").tap("llayout_wxpay")
        assertEquals("微信充值", phone.text("tv_paytype"))
        phone.tap("btn_next").waitSeconds(2.0)
        assertEquals("您取消了支付！请核对后重新支付!", toast())
        phone.back().waitSeconds(1.0)
        menu("llayout_mywallet")
        assertEquals("100.00", phone.text("tv_balance"))
    }

    @Test
    fun aRechargeRequestThatFailsLeavesNextUsable() {
        toHome(); login(); menu("llayout_mywallet")
        phone.tap("llayout_recharge").waitSeconds(1.0).tap("llayout_paytype").tap("llayout_wxpay")
        // With the server stopped the recharge request fails; Next must still be enabled for a
        // retry.
        server.stop()
        phone.type("et_money", "20").tap("btn_next").waitSeconds(2.0)
        assertTrue(phone.view("btn_next").isEnabled)
    }

    @Test
    fun theMoneyFlowListsTheOrderPaidFromTheWallet() {
        toHome(); login(); menu("llayout_mywallet")
        phone.tap("llayout_mywallet_ledger").waitSeconds(2.0)
        assertEquals("充电费", phone.text("tv_type"))
        assertEquals("-9.31", phone.text("tv_money"))
    }

    @Test
    fun aRefundOfTheBalanceIsAskedFor() {
        toHome(); login(); menu("llayout_mywallet")
        // A zero amount is refused in a confirm dialog, which back then closes.
        phone.tap("tv_refund").waitSeconds(2.0).type("et_refund_money", "0").tap("btn_refund")
        assertEquals("申请的退款余额必须大于0元，请您重新输入。", phone.text("tv_confirm_title"))
        phone.back().type("et_refund_money", "10").tap("tv_selectReason").tap("ll_reason_1").tap("btn_closeDialog")
        phone.tap("btn_refund").waitSeconds(2.0)
        assertEquals("已成功发起退款申请", phone.text("message"))
        phone.tap("好的").waitSeconds(2.0)
        assertEquals("请等待平台处理", phone.text("tv_refund_info_title"))
    }

    @Test
    fun aRefundWaitsForAnUnsettledOrder() {
        toHome(); login()
        // Starts a charge through the repository and blocks until the server answers, leaving an
        // unsettled order.
        SiteRepositoryProvider.provideGetAllSiteRepository().startCharging("13800138000", "4403010102", "0", "Auto", "0").blockingFirst()
        menu("llayout_mywallet")
        phone.tap("tv_refund")
        assertEquals("余额退款之前，请先完成未结算订单", phone.text("tv_confirm_title"))
        phone.tap("查看订单").waitSeconds(2.0)
        assertEquals("我的订单", phone.text("tv_o_my"))
    }

    @Test
    fun aRefundPageWhoseQueryFailsAsksOnlyOnce() {
        toHome(); login(); menu("llayout_mywallet")
        // The charge starts after the wallet is open, so the refund tap itself finds the unsettled
        // order.
        SiteRepositoryProvider.provideGetAllSiteRepository().startCharging("13800138000", "4403010102", "0", "Auto", "0").blockingFirst()
        // Toasts are counted before the tap; the refund page must add exactly one during the 4 s
        // wait.
        val toasts = ShadowToast.shownToastCount()
        phone.tap("tv_refund").waitSeconds(4.0)
        assertEquals("存在未结算订单", toast())
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
    }

    @Test
    fun refundRecordsShowARefundAndItsDetail() {
        toHome(); login()
        // Files a refund of 10 directly, so the record list has an entry before the wallet opens.
        SiteRepositoryProvider.provideGetAllSiteRepository().commitUserRefund("10", "不再使用").blockingFirst()
        menu("llayout_mywallet")
        phone.tap("llayout_refund_record").waitSeconds(2.0)
        val date = phone.text("tv_refund_date")
        assertEquals("10.00", phone.text("tv_refund_money"))
        assertEquals("退款中", phone.text("tv_refund_status"))
        phone.tap("btn_view_refund").waitSeconds(2.0)
        assertEquals("请等待平台处理", phone.text("tv_refund_info_title"))
        assertEquals(date, phone.text("tv_refund_date_residue"))
    }
}
