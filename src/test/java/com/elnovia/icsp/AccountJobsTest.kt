/*
 * Drives the app's account screens end to end through the phone object and checks what a user
 * would see: validation messages, toasts, view texts and the stored state behind them. Each test
 * starts at home with toHome and often logs in with login. It then taps views by id or label and
 * types into fields. server.lastCaptcha supplies the SMS code the app requested, so captcha steps
 * can pass. The tests cover login, registration, password reset and change, logout, profile and
 * avatar edits, feedback, account closing, the hidden test page, messages and the update check.
 */
package com.elnovia.icsp

import android.content.Intent
import android.os.Environment
import android.webkit.WebView
import com.elnovia.icsp.db.DBManager
import com.elnovia.icsp.tools.util.SPUtil
import com.elnovia.icsp.ui.AutoListView
import com.elnovia.icsp.utils.CommUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class AccountJobsTest : JobTest() {
    /** Waits for the toast (the app shows it from a worker thread) and checks its text. */
    private fun assertToast(text: String) {
        // Checks up to 40 times, sleeping 50 ms and settling the phone between checks, then
        // asserts, so a missing toast fails showing the latest toast text.
        repeat(40) { if (ShadowToast.getTextOfLatestToast() == text) return; Thread.sleep(50); phone.settle(100) }
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    /**
     * Opens the side menu and then settings; returns the phone so taps can chain.
     */
    private fun settings(): Phone = phone.tap("iv_userinfo").tap("llayout_mysetting")

    @Test
    fun logInShowsTheAccountInTheSideMenu() {
        toHome()
        // A ten-digit account fails the format check with a message on the page, before any
        // request.
        phone.tap("iv_userinfo").tap("tv_account").type("et_account", "1380013800").type("et_password", "123456").tap("btn_lgn")
        assertEquals("手机号格式不对", phone.text("messageTextView"))
        // A five-character password gets the length message.
        phone.type("et_account", "13800138000").type("et_password", "12345").tap("btn_lgn")
        assertEquals("密码必须大于5位", phone.text("messageTextView"))
        // The login goes to the server, so the tap waits; a wrong password is answered by a toast.
        phone.type("et_password", "654321").tapAndWait("btn_lgn")
        assertToast("账号或密码错误")
        phone.type("et_password", "123456").tapAndWait("btn_lgn")
        phone.tap("iv_userinfo")
        assertEquals("13800138000", phone.text("tv_account"))
    }

    @Test
    fun registerWithAnSmsCaptchaThenLogIn() {
        toHome()
        phone.tap("iv_userinfo").tap("tv_account").tap("tv_reg")
        phone.type("et_usr_ac", "1370013700").tap("btn_captcha_send")
        // A ten-digit number is rejected before a captcha is sent.
        assertEquals("请输入正确的手机号码", phone.text("tv_msg"))
        phone.type("et_usr_ac", "13700137000").tap("btn_captcha_send")
        assertToast("验证码已发送")
        // A password that starts with a digit fails the registration rule of letter first and 6 to
        // 16 characters.
        phone.type("et_captcha", server.lastCaptcha("13700137000")).type("et_psw", "123456").type("et_psw_confirm", "123456").tap("bt_adduser")
        assertEquals("密码必须以字母开头，6~16位，可包含数字，下划线", phone.text("tv_msg"))
        phone.type("et_psw", "abc123").type("et_psw_confirm", "abc124").tap("bt_adduser")
        assertEquals("两次密码输入不一致", phone.text("tv_msg"))
        phone.type("et_psw_confirm", "abc123").tap("bt_adduser")
        // The agreement checkbox must be ticked before registering.
        assertToast("注册新用户请先阅读并同意用户服务协议")
        phone.tap("cb_agreement").tap("bt_adduser")
        assertToast("注册成功!")
        // Registration returns to the login page, where the new account logs in.
        phone.type("et_account", "13700137000").type("et_password", "abc123").tapAndWait("btn_lgn")
        phone.tap("iv_userinfo")
        assertEquals("13700137000", phone.text("tv_account"))
    }

    @Test
    fun aRefusedCaptchaRequestStopsTheCountdown() {
        toHome()
        phone.tap("iv_userinfo").tap("tv_account").tap("tv_reg")
        phone.type("et_usr_ac", "13800138000").tap("btn_captcha_send")
        // The server refuses an already registered number.
        assertToast("该手机号已注册")
        phone.waitSeconds(2.0)
        // Two seconds later the button shows its idle label and is enabled again, so the refusal
        // stopped the countdown.
        assertEquals("获取验证码", phone.text("btn_captcha_send"))
        assertTrue(phone.view("btn_captcha_send").isEnabled)
    }

    @Test
    fun resetAForgottenPasswordThenLogInWithTheNewOne() {
        toHome()
        phone.tap("iv_userinfo").tap("tv_account").tap("tv_fogent_psw")
        phone.type("et_usr_ac", "13800138000").tap("btn_captcha_send")
        phone.type("et_captcha", server.lastCaptcha("13800138000")).type("et_psw", "newpw").type("et_psw_confirm", "newpw").tap("bt_adduser")
        // The reset rule allows 6 to 20 characters of any kind, so a five-character password
        // fails.
        assertEquals("密码必须6~20位", phone.text("tv_msg"))
        phone.type("et_psw", "newpw1").type("et_psw_confirm", "newpw1").tapAndWait("bt_adduser")
        phone.type("et_account", "13800138000").type("et_password", "newpw1").tapAndWait("btn_lgn")
        phone.tap("iv_userinfo")
        assertEquals("13800138000", phone.text("tv_account"))
    }

    @Test
    fun logOutFromSettings() {
        toHome()
        login()
        settings().tap("llayout_logout")
        // Logout clears the login state and leads to a screen with the login button.
        assertFalse(CommUtil.isLogin())
        assertTrue(phone.find("btn_lgn") != null)
    }

    @Test
    fun viewAndEditTheUserInfo() {
        toHome()
        login()
        phone.tap("iv_userinfo").tap("riv_userpic")
        assertEquals("男", phone.text("tv_userinfo_gender"))
        assertEquals("粤B12345", phone.text("et_userinfo_platenumber"))      // the server's values keep their case
        // The save button is found by its label.
        phone.type("et_userinfo_email", "zhang@").tap("保存")
        assertToast("请输入正确的邮箱地址")
        phone.view("保存")                                        // still a button for the next tap
        phone.type("et_userinfo_email", "zhang@example.com").type("et_userinfo_platenumber", "粤B11111")
        phone.tap("llayout_userinfo_gender").tap("女")
        // The date picker's months count from zero, so updateDate(1991, 1, 3) is 3 February 1991,
        // shown later as 1991-02-03.
        phone.tap("llayout_userinfo_birthday")
        (phone.dialogShown() as android.app.DatePickerDialog).apply { updateDate(1991, 1, 3) }.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick()
        // Settling first lets the date reach the page before saving.
        phone.settle().tap("保存").waitSeconds(1.0)
        assertToast("资料保存完成")
        phone.tap("iv_userinfo").tap("riv_userpic")
        assertEquals("女" to "1991-02-03", phone.text("tv_userinfo_gender") to phone.text("tv_userinfo_birthday"))
        assertEquals("zhang@example.com", phone.text("et_userinfo_email"))
    }

    @Test
    fun setTheAvatarFromTheGallery() {
        toHome()
        login()
        phone.tap("iv_userinfo").tap("riv_userpic").tap("llayout_userinfo_pic").tap("选择本地图片")
        // Choosing a local picture starts a gallery pick, and the picked image is then sent to a
        // crop request.
        assertEquals(Intent.ACTION_GET_CONTENT, phone.started.last().action)
        phone.picture(qr("me"))                                     // the gallery's pick, then the crop app
        assertEquals("com.android.camera.action.CROP", phone.started.last().action)
        phone.picture(null)
        // The cropped avatar is saved under the account's name in external storage.
        assertTrue(File(Environment.getExternalStorageDirectory(), "icsp/images/head_13800138000.png").length() > 0)
        // the page shows the cropped picture (340 × 340) at once
        assertEquals(340, ((phone.view("iv_userinfo_pic") as android.widget.ImageView).drawable as android.graphics.drawable.BitmapDrawable).bitmap.width)
    }

    @Test
    fun changeThePasswordWhileLoggedIn() {
        toHome()
        login()
        phone.tap("iv_userinfo").tap("riv_userpic").tap("llayout_userinfo_modifypwd")
        // A confirmation that differs from the new password is rejected.
        phone.type("et_oldpassword", "123456").type("et_password", "abc123").type("et_password_enter", "abc124").tap("确认修改")
        assertToast("两次输入不一致，请 重新输入！")
        phone.type("et_oldpassword", "123456").type("et_password_enter", "abc123").tapAndWait("确认修改")
        assertToast("密码修改成功，请重新登录！")
        // A successful change logs the user out, so the next login uses the new password.
        assertFalse(CommUtil.isLogin())
        login(password = "abc123")
        phone.tap("iv_userinfo")
        assertEquals("13800138000", phone.text("tv_account"))
    }

    @Test
    fun sendFeedback() {
        toHome()
        login()
        settings().tap("llayout_feedback").tap("btn_feedback_submit")
        assertToast("你还没留下宝贵的意见")
        phone.type("et_feedback", "希望增加更多充电站")
        // The counter shows characters left: nine characters typed leaves 291, which fits a
        // 300-character limit.
        assertEquals("291", phone.text("tv_feedback_inputnumber"))
        phone.tap("btn_feedback_submit").waitSeconds(1.0)
        assertToast("你的宝贵意见我们已收到，谢谢你对我们的支持！")
    }

    @Test
    fun callCustomerService() {
        toHome()
        settings().tap("llayout_contact_service").tap("btn_contact_service")
        val call = phone.started.last()
        assertEquals(Intent.ACTION_CALL, call.action)
        // The call goes to the phone_service string resource as a tel: URI.
        assertEquals("tel:" + phone.app.getString(R.string.phone_service), call.dataString)
    }

    @Test
    fun agreementSummaryAndHelpPages() {
        toHome()
        settings().tap("llayout_agreement")
        assertEquals("用户服务协议", phone.text("tv_o_my"))
        // Robolectric's WebView shadow records the last loaded URL; the agreement comes from a
        // local asset file.
        assertEquals("file:///android_asset/html/agreement.html", shadowOf(phone.view("wv_intro_help") as WebView).lastLoadedUrl)
        phone.back().tap("llayout_usehelp")
        assertEquals("使用帮助", phone.text("tv_o_my"))
    }

    @Test
    fun closeTheAccountWithABalanceInThreeSteps() {
        toHome()
        login()
        settings().tap("llayout_ac_cancle")
        phone.tap("btn_ceal").tap("btn_captcha_send").type("et_captcha", "12345").type("passwordEditText", "123456").tap("bt_next")
        // A wrong captcha stops the first step with a message.
        assertEquals("请输入正确的验证码", phone.text("messageTextView"))
        phone.type("et_captcha", server.lastCaptcha("13800138000")).tap("bt_next").waitSeconds(1.0)
        // The second step shows the account's balance, which needs bank details for the refund.
        assertEquals("¥100.00", phone.text("tv_left_money"))
        phone.type("et_bank_name", "招商银行").tap("btn_ac_cancle")
        assertToast("请输入开户名")
        phone.type("et_bank_usr", "张三").type("et_bank_no", "6225880137000001").tap("btn_ac_cancle")
        // This card number is rejected, and one differing only in its last digit is accepted.
        assertToast("请输入正确的卡号")
        phone.type("et_bank_no", "6225880137000007").tap("btn_ac_cancle").waitSeconds(1.0)
        assertEquals("注销成功!", phone.text("tv_ac_rsl"))
    }

    @Test
    fun closeTheAccountWithZeroBalance() {
        toHome()
        login("13900139000", "123456")
        settings().tap("llayout_ac_cancle").tap("btn_ceal").tap("btn_captcha_send")
        phone.type("et_captcha", server.lastCaptcha("13900139000")).type("passwordEditText", "123456").tap("bt_next").waitSeconds(1.0)
        // A zero balance skips the bank form.
        assertTrue(phone.find("et_bank_name") == null)
        phone.tap("btn_ac_cancle").waitSeconds(1.0)
        assertEquals("注销成功!", phone.text("tv_ac_rsl"))
        phone.tap("btn_ac_rsl").waitSeconds(1.0)                   // 确定: the pages close
        // After the confirmation the main activity is on top again.
        assertTrue(phone.top is com.elnovia.icsp.search.MainActivity)
    }

    @Test
    fun hiddenTestPageSwitchesTheSavedServerAddress() {
        toHome()
        phone.tap("iv_userinfo")
        // Five taps on the hidden button reveal the test page entry in settings.
        repeat(5) { phone.tap("btn_hiddenTestPage") }
        phone.tap("llayout_mysetting").tap("llayout_test_page")
        (phone.view("sp_httpServiceIp") as android.widget.Spinner).setSelection(2)   // reported with no row view
        phone.settle()
        // The choice is saved in shared preferences and applies after a restart, as the toast
        // says.
        assertEquals("http://203.0.113.42:9091/spt/", SPUtil.get(SPUtil.updateServiceIp, SPUtil.sp_updateHttpServiceIp))
        assertToast("地址已切换至: http://203.0.113.42:9091/spt/,重启APP生效")
    }

    @Test
    fun systemMessagesListRefreshAndRead() {
        toHome()
        login()
        phone.back()
        phone.tap("iv_userinfo").tap("llayout_mymessages")
        val lv = phone.view("lv_messages") as AutoListView
        // Header and footer rows are subtracted so only the three messages are counted.
        assertEquals(3, lv.adapter.count - lv.headerViewsCount - lv.footerViewsCount)
        // Pull-to-refresh on the list.
        phone.pull("lv_messages")
        phone.tap("系统维护通知")
        // Opening a message marks it read in the local database.
        assertTrue(DBManager.getMessages("13800138000", 0).any { it.messagetitle == "系统维护通知" && it.isreaded == 1 })
    }

    @Test
    fun checkForANewVersionFromSettings() {
        toHome()
        settings().tap("llayout_bbsm").waitSeconds(1.0)
        // No newer version exists, so the no-update string appears as a toast.
        assertToast(phone.app.getString(R.string.soft_update_no))
    }
}
