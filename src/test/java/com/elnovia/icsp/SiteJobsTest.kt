/*
 * Drives the site-details page and the pages reached from it through Phone, as a user would,
 * against the test server from JobTest. These pages are the charger list, prices, nearby places,
 * navigation, the picture pager, the fault report, booking and coupons. The tests check on-screen
 * texts, toasts, stored user settings and the server's own state read back through api(). openSite
 * fetches the site list from the server and puts the chosen site where the map home would, then
 * starts the details page directly. booked() makes a booking on the server, so the booking pages
 * have one to show.
 */
package com.elnovia.icsp

import android.content.Intent
import android.view.ViewGroup
import android.widget.ListView
import com.alibaba.fastjson.JSON
import com.amap.api.navi.AMapNavi
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.ChargingSite
import com.elnovia.icsp.charger.Activity_ChargerSiteInfo
import com.elnovia.icsp.db.DBManager
import com.elnovia.icsp.map.Activity_AMap_NAVI
import com.elnovia.icsp.ui.ImagePagerActivity
import com.elnovia.icsp.utils.CommUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.URL

class SiteJobsTest : JobTest() {
    /** Opens a site's details as the map home does: the site in MyApp's map "siteinfo", the user's position in the extras. */
    private fun openSite(siteid: String): Phone {
        // The body is a JSON string whose content is itself JSON, so it is parsed twice. Its
        // "sitelist" field is again a JSON array held as a string. first() throws when no site has
        // this id.
        val body = URL(server.baseUrl() + "services/open/clientCdzService/getCharingSite").readText()
        val list = JSON.parseObject(JSON.parse(body) as String).getString("sitelist")
        MyApp.instance.addMap("siteinfo", JSON.parseArray(list, ChargingSite::class.java).first { it.siteid == siteid })
        // The page is started straight from an intent with a fixed user position and no booking
        // flag, rather than by tapping the map.
        phone.start(Intent(phone.app, Activity_ChargerSiteInfo::class.java)
            .putExtra("positionLat", 22.5431).putExtra("positionLon", 114.0579).putExtra("isbespeak", false))
        // Lets the page's timers fire and its server replies arrive before the texts are read.
        return phone.waitSeconds(1.5)
    }

    /**
     * The text of the latest toast, or null when none has been shown.
     */
    private fun toast() = org.robolectric.shadows.ShadowToast.getTextOfLatestToast()

    @Test
    fun siteDetailsShowPicturesPricesHoursOperatorAndTags() {
        toHome()
        openSite("S001")
        assertEquals("2张", phone.text("tv_site_piccount"))
        assertEquals("鹏城新能源", phone.text("tv_csitedetails_operatorname"))
        assertEquals("3条/共4条", phone.text("tv_siteinfo_freecount"))
        assertEquals("工作日：00:00-24:00", phone.text("tv_siteinfo_weekday"))
        assertTrue(phone.text("tv_siteinfo_minprice").contains("元"))
        assertTrue(phone.find("环境干净(12)") != null)
        // Opening the page shows no toast.
        assertTrue(toast() == null)
        // The price tab shows the breakdown of the price.
        phone.tap("tv_priceinfo")
        assertTrue(phone.find("电费+服务费") != null)
    }

    @Test
    fun theUsualSiteIsSetAndUnsetFromTheMorePopup() {
        toHome()
        // Another site is stored first, so setting S002 must replace it.
        CommUtil.setUserSetting(MyConstant.SP_USERINFO_USUALLYSITEID, "S004")   // another site is the usual one
        openSite("S002")
        phone.tap("llayout_morepopup").tap("设为常用地点")
        assertEquals("S002", CommUtil.getUserSetting(MyConstant.SP_USERINFO_USUALLYSITEID))
        phone.tap("llayout_morepopup").tap("取消常用地点")
        // Unsetting stores an empty string; the key is not removed.
        assertEquals("", CommUtil.getUserSetting(MyConstant.SP_USERINFO_USUALLYSITEID))
    }

    @Test
    fun aSiteIsFavouritedAndUnfavouritedOnceLoggedIn() {
        toHome()
        openSite("S003").tap("llayout_sitefav")   // logged out: the login page instead
        assertTrue(phone.find("et_account") != null)
        // Two Back presses leave the login page and then the site details before logging in.
        phone.back().back()
        login()
        openSite("S003").tap("llayout_sitefav")
        assertEquals("收藏成功", toast())
        // The favourite is stored locally, keyed by the user's phone number and the site id.
        assertTrue(DBManager.siteIsFav("13800138000", "S003"))
        phone.tap("llayout_sitefav")
        assertEquals("取消收藏", toast())
        assertTrue(!DBManager.siteIsFav("13800138000", "S003"))
    }

    @Test
    fun theHotlineIsCalledAfterAConfirm() {
        toHome()
        // The hotline tap only asks for a confirmation; the call follows the "联系客服" tap.
        openSite("S002").tap("llayout_siteinfo_linknum").tap("联系客服")
        // No activity of the app takes ACTION_CALL, so Phone records the intent in started and the
        // number is read from it.
        assertEquals("tel:0755-83000102", phone.started.last { it.action == Intent.ACTION_CALL }.data.toString())
    }

    @Test
    fun navigationRunsFromTheUserToTheSite() {
        toHome()
        openSite("S004").tap("tv_siteinfo_navi").waitSeconds(1.0)
        assertTrue(phone.top is Activity_AMap_NAVI)
        // A route was worked out from the fixed user position to S004, with its length within this
        // range.
        assertTrue(AMapNavi.getInstance(phone.app).naviPath.allLength in 1000..5000)
        // The view is switched to north-up, then back to car-up, and must end in car-up mode.
        phone.tap("btn_north").tap("btn_carup")
        assertEquals(com.amap.api.navi.AMapNaviView.CAR_UP_MODE, (phone.view("amapnaviview") as com.amap.api.navi.AMapNaviView).naviMode)
    }

    @Test
    fun thePicturesOpenFullScreenAndPage() {
        toHome()
        openSite("S001").tap("image").waitSeconds(0.5)   // the second picture (the last one laid out)
        assertTrue(phone.top is ImagePagerActivity)
        // The indicator reads current page over total.
        assertEquals("2/2", phone.text("tv_imagepager_indicator"))
        // swipe(false) goes back to the previous page.
        phone.swipe(false)
        assertEquals("1/2", phone.text("tv_imagepager_indicator"))
    }

    @Test
    fun theSiteChargersAreListedWithFreeOnly() {
        toHome()
        openSite("S001").tap("桩位").waitSeconds(1.0)
        val list = phone.view("lv_chargerlists") as ListView
        assertEquals(3, list.adapter.count)            // free only, as the page opens
        assertEquals("3", phone.text("tv_devfreecount"))
        // Unchecking the free-only box lists all four chargers.
        phone.tap("cb_chargerready")
        assertEquals(4, list.adapter.count)
        phone.tap("详情").tap("tv_siteinfo_navi").top!!.finish()           // away to the navigation and back
        // settle() drops the finished navigation page and resumes the details page under it.
        phone.settle().tap("桩位")
        // On return the list shows all four chargers and the box stays unchecked.
        assertEquals(4 to false, (phone.view("lv_chargerlists") as ListView).adapter.count to (phone.view("cb_chargerready") as android.widget.CheckBox).isChecked)
    }

    @Test
    fun theTieredPriceTableOpensFromAChargerRow() {
        toHome()
        // The charger row is found by its text and tapped as a list item.
        openSite("S002").tap("桩位").waitSeconds(1.0).tap("桩名称：3号慢充桩")
        assertEquals("B2-03桩充电价格", phone.text("tv_title"))
        assertEquals("1.80 元/度" to "0.45 元/度", phone.text("tv_price_total_f") to phone.text("tv_price_g"))
        assertTrue(phone.text("tv_currentprice").startsWith("当前价格："))
    }

    @Test
    fun nearbyPlacesAreFoundAndOneIsNavigatedTo() {
        toHome()
        // Nearby banks are searched around the site; each row has its own navigation button.
        openSite("S002").tap("附近").waitSeconds(1.0).tap("llayout_sitenearby_bank").waitSeconds(1.0)
        val list = phone.view("lv_nearbylists") as ListView
        assertTrue(list.adapter.count > 0)
        phone.tap("llayout_poi_navi").waitSeconds(1.0)
        assertTrue(phone.top is Activity_AMap_NAVI)
        assertTrue(AMapNavi.getInstance(phone.app).naviPath.allLength > 0)
        phone.top!!.finish()
        phone.settle().tap("附近").tap("llayout_sitenearby_spots").waitSeconds(1.0)     // none in range: the list empties
        assertEquals(0 to "周边没找到结果", (phone.view("lv_nearbylists") as ListView).adapter.count to toast())
    }

    @Test
    fun aFaultIsReportedWithCheckBoxesTextAndAPhoto() {
        toHome(); login()
        // The scanner reads a QR picture put before the camera.
        phone.tap("rlayout_scanqrcode").waitSeconds(1.0).camera(qr("4403010102-1")).waitSeconds(1.0)
        phone.tap("tv_breakdown").tap("btn_breakdown_submit").waitSeconds(0.5)
        assertEquals("请选择或描述故障", toast())                  // nothing checked or written: the server asks for it
        phone.tap("无法启动充电").type("et_breakdown_content", "屏幕不亮")
        (phone.view("layout_imageGroup") as ViewGroup).getChildAt(0).performClick()   // the add tile
        // settle() runs what the direct click started, as tap() would have. picture() then answers
        // the camera request with a photo file.
        phone.settle().tap("拍照上传").picture(qr("photo")).waitSeconds(1.0).tap("btn_breakdown_submit").waitSeconds(1.0)
        assertTrue(phone.find("故障已提交，共1张图片，感谢您的反馈") != null)
    }

    /** A booking of charger 4403010103 (site S001) made for the logged-in user; its fee order number. */
    private fun booked(): String = api("getMakeAppointment", "chargepointid" to "P0103", "operatorsid" to "6460", "licenseplate" to "粤B12345",
        "orderduringtime" to "15", "chargetime" to "60", "chargeinterfaceno" to "0").getString("orderno")

    /**
     * Opens my booking from the side menu behind the user icon.
     */
    private fun myBooking() = phone.tap("iv_userinfo").tap("llayout_mybespeak").waitSeconds(1.5)

    @Test
    fun aChargerIsBookedWithPlateDurationAndPrice() {
        toHome(); login()
        openSite("S001").tap("桩位").waitSeconds(1.0).tap("id_btn_siteinfo_bespeak").waitSeconds(1.5)
        // This is the fee at the default duration; choosing 30 minutes raises it to 4.00.
        assertEquals("2.00元", phone.text("tv_bespeaktotal"))
        phone.tap("tv_bespeaktime").tap("30分钟")
        assertEquals("4.00元", phone.text("tv_bespeaktotal"))
        // A lower-case plate and a charging time in words are typed; the time is refused.
        phone.type("et_platenumber", "粤b12345").type("et_chargingtime", "一小时").tap("bt_submit")
        assertEquals("请输入正确的计划充电时长", toast())
        phone.type("et_chargingtime", "60").tap("bt_submit").waitSeconds(2.0)
        assertEquals("预约成功！请支付预约费用！", toast())
        val b = api("getMyReservation").getJSONObject("parame")
        // The server holds the plate in upper case.
        assertEquals("粤B12345", b.getString("licenseplate"))
        // The booking keeps the 30 minutes chosen on the page.
        assertEquals("30", b.getString("APPOINTMENTTIME"))
        // view() throws when the button is absent, so this asserts that the settlement page is
        // showing.
        phone.view("btn_order_submit")                                    // the booking fee's settlement page
    }

    @Test
    fun myBookingOpensFromTheSideMenuAndIsCancelled() {
        toHome(); login()
        myBooking()
        // No booking exists yet.
        assertEquals("预约已失效或未预约", toast())
        // A booking is now made on the server, so the page has one to show.
        booked()
        myBooking()
        assertEquals("福田中心区充电站", phone.text("tv_mybespeak_sitename"))
        assertEquals("已生效，请及时到达充电地点", phone.text("tv_mybespeak_status"))
        phone.tap("btn_mybespeak_cancel").tap("取消预约").waitSeconds(1.0)
        assertEquals("预约订单已取消！", toast())
        // After cancelling, the server reports no booking.
        assertTrue(api("getMyReservation").getJSONObject("parame") == null)
    }

    @Test
    fun aBookingIsPaidFromItsPageAndThenItsParkingLockOpens() {
        toHome(); login()
        booked()
        // Pays from the booking page through the settlement page to the payment confirmation.
        myBooking().tap("btn_orderpay").waitSeconds(1.5).tap("btn_order_submit").waitSeconds(2.0).tap("btn_orderpay_submit").waitSeconds(2.0)
        // Status 4 is the value the server reports once the fee is paid.
        assertEquals("4", api("getMyReservation").getJSONObject("parame").getString("orderStatus"))
        phone.back().back().back()
        // The booking page is opened anew to reach the parking lock.
        myBooking().tap("btn_lock_cancel").tap("确定").waitSeconds(1.5)
        assertEquals("LOCKDOWN", api("getMyReservation").getJSONObject("parame").getString("LOCKSTATUS"))
        // showedToast checks every toast shown, not only the latest.
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("开锁后，请在5分钟内插枪，该订单将失效"))
        assertEquals("已进场!", phone.text("tv_mybespeak_status"))
    }

    @Test
    fun myCouponsOpenFromTheSideMenu() {
        toHome(); login()
        phone.tap("iv_userinfo").tap("llayout_mycoupon").waitSeconds(1.5)
        // The server's count of the user's coupons, asked with an empty order number.
        val n = api("getPromotionUser", "orderno" to "").getJSONArray("promotion").size
        assertTrue(n > 0)
        assertEquals(n, (phone.view("lv_promotions") as ListView).adapter.count)
        // The page is rebuilt from its saved state.
        phone.recreate().waitSeconds(1.5)
        assertEquals(n, (phone.view("lv_promotions") as ListView).adapter.count)   // made anew, it still lists them
        assertTrue(phone.find("未使用($n)") != null)
    }
}
