/*
 * Checks the map home and the pages reached from it: markers and the site summary, clusters and
 * their lists, the list view, filters and sorting, search, the side menu, favourites, the system
 * notice, the back key and hand-off links. home and map are read afresh from the top activity on
 * each use, so they hold only while the map home is in front. Markers are clicked through the map
 * object itself rather than by screen taps. size tells a single site from a cluster by the length
 * of the private items list of the marker's object, read by reflection. Most tests first close the
 * notice with iv_close.
 */
package com.elnovia.icsp

import android.view.View
import com.amap.api.maps.model.Marker
import com.elnovia.icsp.charger.Activity_ChargerSiteInfo
import com.elnovia.icsp.map.Activity_AMap_NAVI
import com.elnovia.icsp.map.ClusterItem
import com.elnovia.icsp.map.RegionItem
import com.elnovia.icsp.search.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeJobsTest : JobTest() {
    /**
     * The cast throws if another activity is on top.
     */
    private val home get() = phone.top as MainActivity
    /**
     * Throws if the fragment's map is not ready yet.
     */
    private val map get() = home.fragmentFindPile.aMap!!
    /**
     * One item means a single site, and more than one means a cluster. A marker object without an
     * items field throws.
     */
    private fun size(m: Marker) = (m.`object`.javaClass.getDeclaredField("items").apply { isAccessible = true }.get(m.`object`) as List<*>).size
    private fun tapSite(name: String) {
        // The predicate clicks each single-site marker in turn and checks the summary panel's
        // name, so the markers before the match are clicked too. The match is then clicked once
        // more and the looper settled. With no match, first throws NoSuchElementException.
        map.clickMarker(map.mapScreenMarkers.first { size(it) == 1 && home.fragmentFindPile.run { map.clickMarker(it); phone.settle(); phone.text("tv_chargername") == name } })
        phone.settle()
    }

    @Test
    fun mapHomeShowsTheServersSitesASiteSummaryAndZoomsIntoACluster() {
        toHome().tap("iv_close")
        // At the starting zoom each of the eight sites has a marker of its own.
        assertEquals(8, map.mapScreenMarkers.size)
        tapSite("会展中心地下停车场充电站")
        assertEquals("福田区 深圳市福田区福华三路111号会展中心B2", phone.text("tv_address"))
        // Comparing pairs lets one failure show both texts.
        assertEquals("支付方式：APP" to "3", phone.text("tv_paytype") to phone.text("tv_devusecount"))
        assertEquals("空闲1/共2" to "空闲1/共1", phone.text("tv_kc_count") to phone.text("tv_mc_count"))
        assertEquals("鹏城" to "10.00 元/小时", phone.text("tv_abbreviation") to phone.text("tv_park_price")) // its operator, its parking fee
        // Clicking bare map at the camera's centre must hide the summary panel.
        map.clickMap(map.cameraPosition.target); phone.settle()
        assertEquals(View.GONE, home.fragmentFindPile.rlayout_simpleInfo.visibility)
        // Three steps out merge nearby sites into a cluster marker, and clicking it must zoom the
        // camera in.
        repeat(3) { phone.tap("btn_mapZoomDown").waitSeconds(1.0) }
        val cluster = map.mapScreenMarkers.first { size(it) > 1 }
        val zoom = map.cameraPosition.zoom
        map.clickMarker(cluster); phone.waitSeconds(1.0)
        assertTrue(map.cameraPosition.zoom > zoom)
    }

    @Test
    fun eachRowOfAClusterListNavigatesToAndOpensItsOwnSite() {
        toHome().tap("iv_close")
        tapSite("福田中心区充电站")                                   // a single site's pile counts were fetched
        val pile = home.fragmentFindPile
        // At the top zoom a cluster cannot zoom further, so its click shows the list of its sites.
        map.moveCamera(com.amap.api.maps.CameraUpdateFactory.zoomTo(map.maxZoomLevel))
        // Blanking S004's pay types checks that a row still renders without them.
        pile.csList!!.first { it.siteid == "S004" }.payType = ""                       // a site without pay types
        // Each RegionItem carries the site's index in csList and the site itself. The coordinates
        // are parsed from the site's strings, and a missing one throws at !!.
        val rows = listOf("S002", "S004").map { id -> pile.csList!!.indexOfFirst { it.siteid == id } }.map { i ->
            pile.csList!![i].let { RegionItem(com.amap.api.maps.model.LatLng(it.latitude!!.toDouble(), it.longitude!!.toDouble()), it.sitename, i, it) } }
        // Calls the fragment's click handler directly with two sites, as a cluster click would.
        pile.onClick(map.mapScreenMarkers.first(), rows.toMutableList<ClusterItem>())   // a cluster of two sites at the top zoom
        val row = (phone.settle().view("list_Site") as android.widget.ListView).getChildAt(0)
        // The second row's distance must be a value followed by 米 or 公里.
        assertTrue((phone.view("list_Site") as android.widget.ListView).getChildAt(1).findViewById<android.widget.TextView>(R.id.tv_distance).text.matches(Regex(".+(米|公里)")))
        // Navigating from the first row stores the destination in the app's map under elatlng. Its
        // latitude must be within 0.01 of 22.537.
        row.findViewById<View>(R.id.rlayout_naiv).performClick()
        phone.settle()
        assertEquals(22.537, (com.elnovia.icsp.base.MyApp.instance.getMap("elatlng") as com.amap.api.navi.model.NaviLatLng).latitude, 0.01)
        // Finishing the navigation page returns to the list, whose first row is used again.
        phone.top!!.finish()
        phone.settle()
        row.findViewById<View>(R.id.rlayout_simpleInfo).performClick()
        phone.settle()
        // The site page must receive the first row's total gun count in its intent; -1 would mean
        // the extra is missing.
        assertEquals(rows[0].getchar().total, (phone.top as Activity_ChargerSiteInfo).intent.getIntExtra("chargercount", -1))
    }

    @Test
    fun withoutALocationFixASiteStillOpensAndNavigates() {
        // Same first run as toHome, but with no location set, so the app has no fix.
        phone.launch().swipe(true).swipe(true).tap("立即体验").permissions(true).waitSeconds(1.0).tap("iv_close")
        tapSite("福田中心区充电站")
        phone.tap("llayout_simpleInfo")
        assertTrue(phone.top is Activity_ChargerSiteInfo)
        phone.back().tap("rlayout_naiv")
        assertTrue(phone.top is Activity_AMap_NAVI)
    }

    @Test
    fun splashAsksForPermissionsAndARefusalOffersSettingsOrExit() {
        // The imported database and the cleared first-run flag make the launch skip the welcome
        // pages and go straight to the permission request.
        com.elnovia.icsp.db.ImportDB(phone.app).importDBFile(true) // what a first run left: the database and its flag
        com.elnovia.icsp.utils.CommUtil.setUserSetting("isfirsttimerun", false)
        // With permissions refused the splash stays, and its settings button must start the app
        // details settings screen. A relaunch with permissions granted reaches the map home.
        phone.launch().permissions(false)
        assertTrue(phone.top is SplashActivity)
        phone.tap("设置")
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, phone.started.last().action)
        phone.launch().permissions(true)
        assertTrue(phone.top is MainActivity)
    }

    @Test
    fun siteListInsteadOfTheMapRefreshesFromTheServer() {
        // iv_convert swaps the map for the site list and, when tapped again, swaps back.
        toHome().tap("iv_close").tap("iv_convert")
        val list = phone.view("rcy_site_list") as android.support.v7.widget.RecyclerView
        assertEquals(8, list.adapter!!.itemCount)
        fun row(i: Int, id: Int) = list.getChildAt(i).findViewById<android.widget.TextView>(id).text.toString()
        // 福田中心区: parking free for two hours, then 5 yuan an hour; its operator's piles can be scanned, 市民中心's not
        assertEquals("5.00 元/小时" to "", row(0, R.id.tv_site_park_price) to row(0, R.id.tv_site_chargeable))
        // The third row's operator cannot be scanned, so it carries the notice the first row
        // leaves blank.
        assertEquals("暂不支持该站点充电桩扫码充电", row(2, R.id.tv_site_chargeable))
        val swrl = phone.view("swrl") as android.support.v4.widget.SwipeRefreshLayout
        // A pull must refresh, toast the loaded message and leave the spinner off.
        phone.pull()
        assertEquals("加载完成", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertTrue(!swrl.isRefreshing)
        phone.tap("iv_convert")
        assertTrue(phone.find("map_view") != null)
    }

    @Test
    fun filterAndSortTheSites() {
        // Picking slow charging keeps six of the eight sites.
        toHome().tap("iv_close").tap("my_tx_first").tap("慢充")
        assertEquals("慢充", phone.text("my_tx_first"))
        assertEquals(6, home.fragmentFindPile.csList!!.size)
        // Sorting by nearest must order the list fragment's sites by ascending distance, with 岗厦北
        // first.
        phone.tap("my_tx_sec").tap("距离最近")
        val sites = home.siteListFragment.chargingSites!!
        assertEquals(6 to "岗厦北地铁站P+R充电站", sites.size to sites.first().sitename)
        assertEquals(sites.map { it.distance }.sorted(), sites.map { it.distance })
        phone.tap("my_tx_thir")
        // The operator buttons sit in rows; flattening them in order gives the four short names.
        val rows = phone.view("llayout_operator_t") as android.view.ViewGroup // one button an operator, by its short name
        assertEquals(listOf("鹏城", "绿源", "星驰", "蓝湾"), (0 until rows.childCount).map { rows.getChildAt(it) as android.view.ViewGroup }
            .flatMap { r -> (0 until r.childCount).map { (r.getChildAt(it) as android.widget.TextView).text.toString() } })
        // Picks all speeds, only free guns and one operator. Every site left must have a free gun
        // and the expected group_detail_id, and the speed label resets.
        phone.tap("llayout_filter_kx_t").tap("btn_filter_speed_all_t").tap("鹏城").tap("btn_filter_submit_t")
        val free = home.siteListFragment.chargingSites!!
        assertEquals("不限快慢充", phone.text("my_tx_first"))
        assertTrue(free.isNotEmpty() && free.all { it.available > 0 && it.group_detail_id == "6460" })
        // Reset and submit restore the default sort label and all eight sites.
        phone.tap("my_tx_thir").tap("btn_filter_reset_t").tap("btn_filter_submit_t")
        assertEquals("综合排序" to 8, phone.text("my_tx_sec") to home.fragmentFindPile.csList!!.size)
    }

    @Test
    fun searchSitesByKeywordWithHistory() {
        // An empty search is refused with the placeholder text as a toast.
        toHome().tap("iv_close").tap("tv_searchs").tap("btn_search")
        assertEquals(home.getString(R.string.fragment_search_placeholder), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        phone.type("et_search", "会展").tap("btn_search")
        assertEquals("1.会展中心地下停车场充电站", phone.text("tv_site_name"))
        // The earlier keyword is kept in the history, and tapping it fills the field.
        phone.tap("iv_back").tap("tv_searchs").type("et_search", "").tap("会展")
        assertEquals("会展", phone.text("et_search"))
        // Clearing the history shows the empty notice and removes the keyword.
        phone.type("et_search", "").tap("btn_clear_his")
        assertTrue(phone.find("暂无搜索记录") != null && phone.find("会展") == null)
    }

    @Test
    fun sideMenuShowsTheAccountAndOpensItsPages() {
        toHome().tap("iv_close").tap("iv_userinfo")
        assertEquals("点这里登录", phone.text("tv_account"))
        // Logged out, a menu row is refused with a login prompt.
        phone.tap("llayout_myorderlist").tap("iv_userinfo")
        assertEquals("请先登录", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        login()
        phone.tap("iv_userinfo")
        assertEquals("13800138000", phone.text("tv_account"))
        // Each row and the avatar must open a page of its own. Back is pressed until the map home
        // is on top again.
        for (row in listOf("llayout_myorderlist", "llayout_mywallet", "llayout_mymessages", "llayout_myinvoice", "llayout_mysetting", "llayout_mycoupon", "riv_userpic")) {
            phone.tap(row)
            assertTrue(row, phone.top !is MainActivity)
            while (phone.top !is MainActivity) phone.back()
        }
        // back on the map home, the counts come from the server: the account's two coupons
        assertEquals("2", phone.text("tv_mycoupon_title"))
        // Every network the ConnectivityManager lists is marked disconnected through its
        // Robolectric shadow. The wallet row must then stay on the map home and toast the network
        // notice.
        val cm = home.getSystemService(android.net.ConnectivityManager::class.java)
        cm.allNetworkInfo.forEach { shadowOf(cm).setNetworkInfo(it.type, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
            android.net.NetworkInfo.DetailedState.DISCONNECTED, it.type, 0, false, android.net.NetworkInfo.State.DISCONNECTED)) }
        phone.tap("llayout_mywallet")
        assertTrue(phone.top is MainActivity)
        assertEquals("网络中断，请稍后再试", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun favouriteSitesFromTheSideMenu() {
        toHome().tap("iv_close")
        login().tap("iv_userinfo").tap("llayout_myfav")
        // The one favourite, with its distance from the location set in toHome.
        assertEquals("1.福田中心区充电站" to "1.3公里", phone.text("tv_site_name") to phone.text("tv_site_distance"))
        // The search box filters the favourites, and none matches this keyword.
        phone.tap("llayout_search").type("et_search", "会展")
        assertTrue(phone.find("tv_site_name") == null)
        phone.type("et_search", "").tap("tv_site_name")
        assertTrue(phone.top is Activity_ChargerSiteInfo)
    }

    @Test
    fun systemNoticeIsShownOncePerMessage() {
        toHome()
        assertEquals("系统维护通知", phone.text("tv_msg_title"))
        phone.tap("iv_close")
        // After the notice is closed, a recreated home must not show the same message again.
        home.recreate(); phone.settle()
        assertTrue(phone.find("tv_msg_title") == null)
    }

    @Test
    fun backClosesThePanelThenTheMenuThenLeavesOnTheSecondPress() {
        toHome().tap("iv_close")
        tapSite("福田中心区充电站")
        // Back first hides the summary panel, then closes the side menu, and only then asks for a
        // second press to leave.
        phone.back()
        assertEquals(View.GONE, home.fragmentFindPile.rlayout_simpleInfo.visibility)
        phone.tap("iv_userinfo"); phone.back()
        assertTrue(!(phone.view("slideHolder") as com.elnovia.icsp.ui.SlideHolder).isOpened())
        phone.back()
        assertEquals("再按一次退出程序", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun handOffLinkLogsInAndOpensThePageOrOffersRegistration() {
        toHome().tap("iv_close")
        // The link's code logs in the account after SNT-, and pushView opens the wallet with that
        // account's balance.
        phone.open("icsp://open/page?code=SNT-13800138000&pushView=mywallet")
        assertEquals("100.00", phone.text("tv_balance"))
        assertTrue(com.elnovia.icsp.utils.CommUtil.isLogin())
        // An account the server does not know is offered registration instead.
        phone.open("icsp://open/main?code=SNT-13700137000")
        assertEquals("账号注册", phone.text("tv_o_my"))
    }
}
