/*
 * Shows charging sites as clustered markers on an AMap map, with a detail panel for the site the
 * user picks. Sites come from csList, which upMapMarker or an UPDATESITE reply sets, or from a
 * database lookup near the current fix. onMapLoaded turns them into RegionItems on a worker thread
 * and hands them to a ClusterOverlay, whose cluster taps come back through onClick. A single-site
 * tap fills the panel via showSiteInfo, which also asks SiteInfoManager for that site's charger
 * statuses; the reply arrives in onSuccess and fills the free and total counts. initV sets aMap
 * and mapP, which onMapLoaded, the zoom buttons and the panel all dereference, so it has to run
 * before them.
 */
package com.elnovia.icsp.search

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.navi.model.NaviLatLng
import com.elnovia.icsp.R
import com.elnovia.icsp.adapter.SiteInforAdapter
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.ChargePointInfo
import com.elnovia.icsp.beans.ChargingSite
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.db.DBManager
import com.elnovia.icsp.manager.SiteInfoManager
import com.elnovia.icsp.map.Activity_AMap_NAVI
import com.elnovia.icsp.map.ClusterClickListener
import com.elnovia.icsp.map.ClusterItem
import com.elnovia.icsp.map.ClusterOverlay
import com.elnovia.icsp.map.MapP
import com.elnovia.icsp.map.RegionItem
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.MapUtils
import com.elnovia.icsp.utils.NewUtils
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler

/**
 * One object serves as the map's load, marker and tap listener, as the network reply handler for
 * SiteInfoManager and as the cluster tap listener for every ClusterOverlay it creates.
 */
class FragmentFindPile : MyBaseFragment(), AMap.OnMapLoadedListener, AMap.OnMarkerClickListener, AMap.OnMapClickListener, RslHandler, ClusterClickListener {
    /**
     * Replaced with a fresh Intent on each navigation tap, so extras from an earlier start never
     * carry over.
     */
    var intent: Intent = Intent()
    var aMap: AMap? = null
    //请求网络访问控制对象
    lateinit var sifm: SiteInfoManager
    private var positionLon = 113.324587
    private var positionLat = 23.106487
    //聚合功能
    private val clusterRadius = 100

    /**
     * Null means the sites are not loaded yet and empty means loaded with none; iv_convert and
     * onMapLoaded treat the two cases differently. Each RegionItem's index points into this list,
     * so onClick depends on it not changing after the overlay is built.
     */
    var csList: List<ChargingSite>? = null


    /**
     * Filled from the last charger-status reply and passed to SiteInforAdapter when a cluster at
     * full zoom is listed.
     */
    private var chargercount: Int = 0
    private var chargerfreecount: Int = 0
    //打开出现的动画
    lateinit var mShowAction: Animation

    //关闭的动画
    lateinit var mHiddenAction: Animation


    lateinit var rlayout_simpleInfo: RelativeLayout
    lateinit var llayout_simpleInfo: LinearLayout
    lateinit var map_view: MapView
    lateinit var mapP: MapP
    var mCurrentSite: ChargingSite? = null
    lateinit var newUtils: NewUtils
    /**
     * Latitude (X) and longitude (Y) of the last tapped marker; the navigation tap converts them
     * with MapUtils.convertFromBD before starting the route.
     */
    private var enNodeX: Double = 0.0
    private var enNodeY: Double = 0.0
    /**
     * Assigned from a worker thread in onMapLoaded or from upMapMarker, and replaced on every
     * rebuild, so readers see whichever overlay was built last.
     */
    private lateinit var mClusterOverlay: ClusterOverlay
    private lateinit var mLocationClient: AMapLocationClient

    companion object {
        fun newInstance(): FragmentFindPile {
            return FragmentFindPile()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // viewA is read right after this call, so the base onCreateView has to run first.
        super.onCreateView(inflater, container, savedInstanceState)
        rlayout_simpleInfo = viewA.findViewById(R.id.rlayout_simpleInfo);
        llayout_simpleInfo = viewA.findViewById(R.id.llayout_simpleInfo);
        //获取地图控件引用
        map_view = viewA.findViewById(R.id.map_view);
        //在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，实现地图生命周期管理
        map_view.onCreate(savedInstanceState);
        return viewA
    }

    override fun setPageName(): String? {
        return getString(R.string.i_w_find_pile_page)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // If the fragment is saved before onCreateView has set map_view, the lateinit read throws;
        // the catch lets the save go on without the map's state.
        try {
            map_view.onSaveInstanceState(outState);
        } catch (e: Exception) {
        }
    }

    override fun onPause() {
        super.onPause()
        //在activity执行onPause时执行mMapView.onPause ()，实现地图生命周期管理
        map_view.onPause();
    }


    override fun onDestroy() {
        super.onDestroy()
        //在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        map_view.onDestroy();
    }

    override fun onResume() {
        super.onResume();
        // Rebuilds the markers on every resume, so a csList changed while the fragment was hidden
        // shows up when it returns.
        onMapLoaded()
        //在activity执行onResume时执行mMapView.onResume ()，实现地图生命周期管理
        map_view.onResume();
        (mActivity as MainActivity).checkChargingInfo()
        (mActivity as MainActivity).resetUserInfo()

    }


    override fun layoutId(): Int {
        return R.layout.fragment_find_pile
    }

    override fun myClick(v: View) {
        when (v.id) {
            //充电站信息跳转
            R.id.llayout_simpleInfo, R.id.btn_bespeak -> {
                // The detail screen reads the site under the "siteinfo" key. mCurrentSite is only
                // set after a marker or single-site cluster tap, and the bespeak button only has
                // this listener once showSiteInfo has run.
                MyApp.getInstance().addMap("siteinfo", this.mCurrentSite!!)
                (this.mActivity as MainActivity).gotoChargerSiteInfo(false)
            }
            R.id.iv_convert -> {
                // 切换列表
                if (this.csList == null) {
                    ToastUtils.toast("亲,桩数据正在加载中，请稍候")
                } else {
                    // A list that loaded empty gets its own message and does not switch to the
                    // list page.
                    if (this.csList!!.size < 1) {
                        ToastUtils.toast("没有桩呢,亲")
                    } else {
                        mActivity.findViewById<ImageView>(R.id.iv_convert)
                            .setImageResource(R.drawable.home_icon_map)
                        mActivity.replFrag((mActivity as MainActivity).siteListFragment)
                    }
                }

            }
            // The panel is visible only after a site was picked, so this check ensures enNodeX and
            // enNodeY hold a real destination.
            R.id.rlayout_naiv ->
                if (rlayout_simpleInfo.visibility == View.VISIBLE) {
                    intent = Intent()
                    // The start point comes from the app-wide map keys "latitude" and "longitude".
                    // Before the first fix (no keys yet) it falls back to 0.0.
                    val slatlng =  NaviLatLng(MyApp.getInstance().getMap("latitude") as? Double ?: 0.0, MyApp.getInstance().getMap("longitude") as? Double ?: 0.0)


                    var ll = LatLng(enNodeX, enNodeY);
                    ll = MapUtils.convertFromBD(ll);
                    val elatlng = NaviLatLng(ll.latitude, ll.longitude)
                    // The navigation activity gets its start and end points through the app-wide
                    // map under these two keys, not through Intent extras.
                    MyApp.getInstance().addMap("slatlng", slatlng)
                    MyApp.getInstance().addMap("elatlng", elatlng)
                    intent.setClass(mContext, Activity_AMap_NAVI::class.java)
                    startActivity(intent)
                }
            R.id.tv_searchs ->
                mActivity.addFrag((mActivity as MainActivity).fragmentSearch, this)
        }
    }


    /**
     * The search text and the convert icon belong to the activity's title bar, so they are looked
     * up on mActivity; the other two views are in this fragment's layout.
     */
    override fun setClickLsn() {
        llayout_simpleInfo.setOnClickListener(this)
        viewA.findViewById<RelativeLayout>(R.id.rlayout_naiv).setOnClickListener(this)
        mActivity.findViewById<TextView>(R.id.tv_searchs).setOnClickListener(this)
        mActivity.findViewById<ImageView>(R.id.iv_convert).setOnClickListener(this)
    }

    /**
     * Sets the shared title bar to its map-page state: the search entry shows as a tappable text,
     * and the filter row, convert icon and user icon are visible.
     */
    override fun setTitle() {
        mActivity.findViewById<TextView>(R.id.tv_searchs).visibility = View.VISIBLE
        mActivity.findViewById<EditText>(R.id.et_search).visibility = View.GONE
        mActivity.findViewById<ImageView>(R.id.iv_convert).visibility = View.VISIBLE
        mActivity.findViewById<Button>(R.id.btn_search).visibility = View.GONE
        mActivity.findViewById<LinearLayout>(R.id.ln_filter).visibility = View.VISIBLE
        mActivity.findViewById<ImageView>(R.id.iv_back).visibility = View.GONE
        mActivity.findViewById<ImageView>(R.id.iv_userinfo).visibility = View.VISIBLE
    }

    override fun initV() {
        // The order matters here: aMap must exist before MapP wraps it, and both animations must
        // be loaded before setAction hands them to mapP together with the panel.
        aMap = map_view.map
        aMap!!.setTrafficEnabled(false)
        mLocationClient = AMapLocationClient(mContext)
        mapP=MapP(aMap!!, mLocationClient)

        mapP.initMap()
        aMap!!.setOnMapLoadedListener(this)
        aMap!!.setOnMarkerClickListener(this)
        aMap!!.setOnMapClickListener(this)
        mHiddenAction = AnimationUtils.loadAnimation(activity, R.anim.push_down_out)
        mShowAction = AnimationUtils.loadAnimation(activity, R.anim.push_up_in)
        mapP.setAction(mHiddenAction,mShowAction,rlayout_simpleInfo)
        newUtils = NewUtils()
        // The SiteInfoManager built here gets this fragment as its reply handler; onMapLoaded may
        // replace it with a new instance when the local table is empty.
        sifm = SiteInfoManager(this)
        viewA.findViewById<ImageView>(R.id.btn_myLocation).setOnClickListener {
            mapP.toMyLocation()
        }
        viewA.findViewById<ImageView>(R.id.btn_mapZoomUp).setOnClickListener(mapZoomClickListener)
        viewA.findViewById<ImageView>(R.id.btn_mapZoomDown).setOnClickListener(mapZoomClickListener)
        // Any touch can change the zoom, so the zoom buttons are checked again after each one.
        aMap!!.setOnMapTouchListener {
            this.toggleMapZoomBtn()
        }
    }
    /**
     * Both zoom buttons share this listener, and each zoom passes callback so the buttons are
     * checked again once the animation finishes or is cancelled.
     */
    private val mapZoomClickListener = View.OnClickListener {
        when (it.id) {
            //地图放大缩小
            R.id.btn_mapZoomUp -> {
                mapP.mapZoomUp(callback)

            }
            R.id.btn_mapZoomDown -> {
                mapP.mapZoomDown(callback)

            }
        }
    }
    private val callback = object : AMap.CancelableCallback {
        override fun onFinish() {
            this@FragmentFindPile.toggleMapZoomBtn()
        }

        override fun onCancel() {
            this@FragmentFindPile.toggleMapZoomBtn()
        }
    }

    /**
     * Enables each zoom button only while the camera can still move that way. For example, at the
     * map's maximum zoom the up button is disabled while the down button stays enabled. The up
     * icon is the same in both states; only isEnabled changes.
     */
    private fun toggleMapZoomBtn() {
        val currentZoom = this.aMap!!.cameraPosition.zoom;
        if (currentZoom < this.aMap!!.maxZoomLevel) {
            viewA.findViewById<ImageView>(R.id.btn_mapZoomUp).isEnabled = true
            viewA.findViewById<ImageView>(R.id.btn_mapZoomUp).setImageResource(R.drawable.icon_add)
        } else {
            viewA.findViewById<ImageView>(R.id.btn_mapZoomUp).isEnabled = false
            viewA.findViewById<ImageView>(R.id.btn_mapZoomUp).setImageResource(R.drawable.icon_add)
        }
        val iv_map_zoom_down = viewA.findViewById<ImageView>(R.id.btn_mapZoomDown)
        if (currentZoom > this.aMap!!.minZoomLevel) {
            iv_map_zoom_down.isEnabled = true
        } else {
            iv_map_zoom_down.isEnabled = false
        }

    }

    //单击标记时的处理
    override fun onMarkerClick(marker: Marker?): Boolean {
        // The marker's object must be a ChargingSite, or the cast below throws a
        // ClassCastException.
        mapP.siteBarShowAH(marker)
            //设置充电站信息
            val mlllist = marker?.`object` as ChargingSite
            showSiteInfo(mlllist)
            mCurrentSite = marker.`object` as ChargingSite

            enNodeX = marker.position.latitude
            enNodeY = marker.position.longitude
        // Returning false lets the map's default marker handling run after this one.
        return false
    }

    /**
     * 点击地图的事件
     */
    override fun onMapClick(latLng: LatLng?) {
        // A tap on empty map closes the single-site panel, clears the highlighted cluster and also
        // closes the cluster list panel, each with the hide animation.
        if (rlayout_simpleInfo.visibility == View.VISIBLE) {
            rlayout_simpleInfo.visibility = View.GONE
            rlayout_simpleInfo.startAnimation(mHiddenAction)
            if (mClusterOverlay != null) {
                mClusterOverlay.clearCurClusterActive()
            }
        }
        if (viewA.findViewById<RelativeLayout>(R.id.rlayout_simpleInfo_list).visibility == View.VISIBLE) {
            viewA.findViewById<RelativeLayout>(R.id.rlayout_simpleInfo_list).visibility = View.GONE
            viewA.findViewById<RelativeLayout>(R.id.rlayout_simpleInfo_list).startAnimation(mHiddenAction)
        }
    }

    /**
     * 设置选中某个站点后的信息显示
     */
    @SuppressLint("SetTextI18n")
    private fun showSiteInfo(mlllist: ChargingSite) {
        //是否预约桩
        if ("0" == mlllist.isappointment || "" == mlllist.isappointment) {
            // An isappointment value of "0" or empty hides the bespeak button and removes its
            // listener, so a hidden button cannot reach myClick.
            viewA.findViewById<Button>(R.id.btn_bespeak).visibility = View.GONE
            viewA.findViewById<Button>(R.id.btn_bespeak).setOnClickListener(null)
        } else {
            viewA.findViewById<Button>(R.id.btn_bespeak).visibility = View.VISIBLE
            viewA.findViewById<Button>(R.id.btn_bespeak).setOnClickListener(this)
        }
        //充电站名称
        viewA.findViewById<TextView>(R.id.tv_chargername).text =
            if ("" == mlllist.sitename) getString(R.string.unget) else mlllist.sitename
        //充电站地址
        viewA.findViewById<TextView>(R.id.tv_address).text = mlllist.district + ' ' + mlllist.address

        // NewUtils.setChargingSiteTag fills these two tag views from the site.
        val tv_abbreviation = viewA.findViewById<TextView>(R.id.tv_abbreviation)
        val tv_useproperty = viewA.findViewById<TextView>(R.id.tv_useproperty)
        //充电站主体类型
        NewUtils.setChargingSiteTag(mlllist, tv_abbreviation, tv_useproperty)
        //计算充电站的充电和停车费用
        val tvMineChargerPrice = viewA.findViewById<TextView>(R.id.tv_charger_price)
        val tvMinePackPrice = viewA.findViewById<TextView>(R.id.tv_park_price)
        // calcuPrice writes the charging and parking prices straight into the two views.
        newUtils.calcuPrice(mlllist, tvMineChargerPrice, tvMinePackPrice)
        viewA.findViewById<TextView>(R.id.tv_paytype).visibility = View.GONE
        // payType is a comma list of codes: 1 is APP, 2 is charge card and 3 is cash. Trailing
        // empty pieces are dropped, other numbers are skipped, and a part that is not a number
        // makes toInt throw. For example, "1,3," gives "APP\现金". If no code matches, the label
        // stays hidden.
        val paytype = mlllist.payType
        if ("" != paytype && null != paytype) {
            val s = Regex(",").split(paytype, 0)
            val the_charging_method = s.dropLastWhile { it.isEmpty() }
            var pt = ""
            for (a in the_charging_method) {
                when (a.toInt()) {
                    1 -> pt += (if ("" == pt) "APP" else "\\APP")
                    2 -> pt += (if ("" == pt) "充电卡" else "\\充电卡")
                    3 -> pt += (if ("" == pt) "现金" else "\\现金")
                }
            }
            if ("" != pt) {
                viewA.findViewById<TextView>(R.id.tv_paytype).visibility = View.VISIBLE
                viewA.findViewById<TextView>(R.id.tv_paytype).text = "支付方式：" + pt
            }
        }
        //显示运营商
        if ("" == mlllist.group_detail_name) {
            viewA.findViewById<TextView>(R.id.tv_operator_name).visibility = View.GONE
        } else {
            viewA.findViewById<TextView>(R.id.tv_operator_name).visibility = View.VISIBLE
            viewA.findViewById<TextView>(R.id.tv_operator_name).text = "运营商： " + mlllist.group_detail_name
        }
        //充电站距离自己多远
        val la = mapP.getAmapLocations()?.latitude ?: 0.0
        val lo = mapP.getAmapLocations()?.longitude ?: 0.0
        val startLatlng = LatLng(la, lo)
        // The site's latitude and longitude must be non-null numeric strings; they are converted
        // with convertFromBD before the distance is measured.
        val latLng = LatLng(mlllist.latitude!!.toDouble(), mlllist.longitude!!.toDouble())
        // 转换成与高德地图计算一致的经纬度，这是可以忽略一些误差的问题
        val gdLatLng = MapUtils.convertFromBD(latLng)
        // The result is also stored on the site as distance. For example, 2534 m shows as the
        // value of CommUtil.getDecimalFormat(2.534) followed by 公里, while 800 m, or exactly 1000
        // m, shows in 米.
        val mDistance = AMapUtils.calculateLineDistance(startLatlng, gdLatLng).toDouble()
        mlllist.distance = mDistance;
        if (mDistance > 1000) {
            viewA.findViewById<TextView>(R.id.tv_distance).text = CommUtil.getDecimalFormat(mDistance / 1000) + "公里"
        } else {
            viewA.findViewById<TextView>(R.id.tv_distance).text = CommUtil.getDecimalFormat(mDistance) + "米"
        }

        // Both counts show 0 until the charger-status reply for this site arrives in onSuccess.
        viewA.findViewById<TextView>(R.id.tv_devusecount).text = "0"
        viewA.findViewById<TextView>(R.id.tv_devfreecount).text = "0"
        // The count row is hidden if either total is missing. Missing free counts are written back
        // into the site as "0", so the row reads as zero free rather than blank.
        if (CommUtil.isNull(mlllist.kccnt) || CommUtil.isNull(mlllist.mccnt)) {
            viewA.findViewById<LinearLayout>(R.id.ln_cnt_count).visibility = View.GONE
        } else {
            viewA.findViewById<LinearLayout>(R.id.ln_cnt_count).visibility = View.VISIBLE
            if (CommUtil.isNull(mlllist.kckxcnt)) {
                mlllist.kckxcnt = "0"
            }
            if (CommUtil.isNull(mlllist.mckxcnt)) {
                mlllist.mckxcnt = "0"
            }
            viewA.findViewById<TextView>(R.id.tv_kc_count).text =
                "空闲" + mlllist.kckxcnt + "/共" + mlllist.kccnt
            viewA.findViewById<TextView>(R.id.tv_mc_count).text =
                "空闲" + mlllist.mckxcnt + "/共" + mlllist.mccnt
        }


        val uid = CommUtil.getAccount()
        val siteid = mlllist.siteid

        // Asynchronous; the status list comes back in onSuccess, which overwrites the two counts
        // reset above. A null siteid throws here, after the rest of the panel is filled.
        sifm.getChargerStatusBySiteId(uid, siteid!!)
    }

    /**
     * If csList has been loaded, even when empty, the clusters are rebuilt from it. Otherwise sites near the
     * current fix are read from the database. Both paths build the overlay on a worker thread, so
     * mClusterOverlay is only set some time after this returns.
     */
    override fun onMapLoaded() {
        if (csList != null) {
            object : Thread() {
                override fun run() {
                    // Each item's index is items.size when it is added, so it equals the site's
                    // position in csList; onClick relies on this when it looks up mCurrentSite.
                    val items = ArrayList<ClusterItem>()
                    for (mlblist in csList!!) {
                        val position = mlblist.position
                        val clusterItem = RegionItem(position, "test" + (items.size + 1), items.size, mlblist)
                        items.add(clusterItem)
                    }
                    // Existing markers are removed before the new overlay is added; true keeps the
                    // my-location layer. The database path clears the same way.
                    aMap!!.clear(true)
                    // The cluster radius is given in pixels. For example, 100dp at density 3.0
                    // gives 300.5, which truncates to 300 px.
                    mClusterOverlay = ClusterOverlay(aMap, items, dp2px(activity, clusterRadius.toFloat()), activity)

                    mClusterOverlay.setOnClusterClickListener(this@FragmentFindPile)

                }
            }.start()

        } else {
            // The fix is read on the calling thread; the worker thread then uses 0.0, 0.0 as the
            // search point when there is none.
            val latitude = mapP.getAmapLocations()?.latitude
            val longitude = mapP.getAmapLocations()?.longitude
            var position :LatLng? = null
            if (latitude!= null && longitude != null) {
                 position = LatLng(latitude, longitude)
            }
            object : Thread() {
                override fun run() {
                    if (position == null){
                        position = LatLng(0.0, 0.0)
                    }
                    // csList is set here from the worker thread. findLocale's result is cast to
                    // MutableList, and a result of another type throws.
                    csList = DBManager.findLocale(null, position!!,false) as MutableList<ChargingSite>
                    // An empty local table triggers a network site update. Its reply comes back
                    // with code UPDATESITE, which onSuccess shows as markers.
                    if (csList!!.size < 1) {
                        // The markers built below from the empty list clear the map for now; the
                        // update's reply then redraws it through onSuccess.
                        sifm = SiteInfoManager(this@FragmentFindPile)
                        sifm.updateSiteInfo()
                    }
                    val items = ArrayList<ClusterItem>()
                    for (mlblist in csList!!) {
                        val position = mlblist.position
                        val clusterItem = RegionItem(position, "test" + (items.size + 1), items.size, mlblist)
                        items.add(clusterItem)
                    }
                    // Errors while clearing the map or building the overlay are only printed, so
                    // the map can be left without an overlay.
                    try {
                        aMap!!.clear(true)
                        mClusterOverlay = ClusterOverlay(aMap, items, dp2px(activity, clusterRadius.toFloat()), activity)
                        mClusterOverlay.setOnClusterClickListener(this@FragmentFindPile)


                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }.start()

        }


    }

    /**
     * Shows the given sites (a fresh site update or the filtered/sorted list) as the map markers.
     * Before the map exists only csList is set; onResume builds the markers from it.
     */
    fun upMapMarker(list: List<ChargingSite>) {
        csList = list
        if (aMap == null) {
            return
        }
        // A non-empty list is handed to onMapLoaded, which rebuilds the clusters from csList on a
        // worker thread.
        if (list.isNotEmpty()) {
            onMapLoaded()
        } else {
            // Nothing matches: the old markers go, and an empty overlay takes over the listeners.
            aMap!!.clear(true)
            mClusterOverlay = ClusterOverlay(aMap, ArrayList<ClusterItem>(), dp2px(mContext, clusterRadius.toFloat()), mContext)
            mClusterOverlay.setOnClusterClickListener(this)
        }
    }

    override fun onClick(marker: Marker?, clusterItems: MutableList<ClusterItem>?) {
        // A cluster of one site opens the detail panel. A larger cluster either lists its sites or
        // zooms to them.
        if (clusterItems!!.size == 1) {
            val regionItem = clusterItems.get(0) as RegionItem
            if (rlayout_simpleInfo.visibility == View.GONE) {
                rlayout_simpleInfo.visibility = View.VISIBLE
                rlayout_simpleInfo.startAnimation(mShowAction)
            }
            // getmIndex is a position in csList. It is only correct while csList is the list the
            // overlay was built from.
            mCurrentSite = csList!![regionItem.getmIndex()]
            enNodeX = marker!!.position.latitude
            enNodeY = marker.position.longitude
            if (viewA.findViewById<RelativeLayout>(R.id.rlayout_simpleInfo_list).visibility == View.VISIBLE) {
                viewA.findViewById<RelativeLayout>(R.id.rlayout_simpleInfo_list).visibility = View.GONE
                viewA.findViewById<RelativeLayout>(R.id.rlayout_simpleInfo_list).startAnimation(mHiddenAction)
            }
            showSiteInfo(mCurrentSite!!)

            // The marker's info window opens only when isOwnerGroupDetailId returns false for the
            // site's group_detail_id.
            if (!NewUtils().isOwnerGroupDetailId(mCurrentSite!!.group_detail_id)) {
                marker.showInfoWindow();
            }
        } else {
            //控制聚合点的点击行为。
            if (rlayout_simpleInfo.visibility == View.VISIBLE) {
                rlayout_simpleInfo.visibility = View.GONE
                rlayout_simpleInfo.startAnimation(mHiddenAction)
            }


            val mlllists = ArrayList<ChargingSite>()
            //显示到列表中
            if (aMap!!.cameraPosition.zoom == aMap!!.maxZoomLevel) {
                for (i in clusterItems.indices) {
                    val iterms = clusterItems[i] as RegionItem
                    val mlblist = iterms.getchar()
                    mlllists.add(mlblist)
                }

                if (mlllists.size > 0) {
                    //把信息显示到列表中
                    val siteInforAdapter = SiteInforAdapter(activity!!, mlllists, MyApp.getInstance().getMap("longitude") as? Double ?: 0.0, MyApp.getInstance().getMap("latitude") as? Double ?: 0.0, chargercount, chargerfreecount)
                    viewA.findViewById<ListView>(R.id.list_Site).adapter = siteInforAdapter
                    viewA.findViewById<RelativeLayout>(R.id.rlayout_simpleInfo_list).visibility = View.VISIBLE
                } else {
                    ToastUtils.toast("里面没有可预约的桩")
                }

            } else {
                val builder = LatLngBounds.Builder()
                for (mlblist in clusterItems) {
                    builder.include(mlblist.getPosition())
                }
                val build = builder.build()
                // Padding 0 fits the bounds to the map's edges, so the outermost sites can sit at
                // the border.
                aMap!!.animateCamera(CameraUpdateFactory.newLatLngBounds(build, 0))
            }

        }
    }

    override fun logout() {
        mActivity.intent2w(13)
    }

    /**
     * Failed requests change nothing, so the counts keep whatever they last showed.
     */
    override fun onError(code: Int) {

    }

    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        // An UPDATESITE reply shows the stored sites as markers. Any other reply is treated as the
        // charger list for the site last shown.
        if (code == MyConstant.UPDATESITE) upMapMarker((mActivity as MainActivity).getChargingSiteLists())
        else {
            // 处理信息
            val t = rslBe?.t
            if (t != null) {
                // The payload is cast to a list of ChargePointInfo; a payload of another type
                // fails when its elements are read. A null payload leaves the panel as it was.
                val jsonArrays = t as List<ChargePointInfo>
                val res: MutableList<Int> = ArrayList()
                for (i in jsonArrays.indices) {
                    if ("Ready"==jsonArrays[i].chargestatus) {
                        res.add(i)//代表这个桩为可用状态
                    }
                }

                // freecount equals the number of "Ready" chargers. For example, the statuses
                // Ready, Charging, Ready give 2 free of 3.
                var freecount = 0
                for (ress in res) {
                    freecount += 1
                }
                chargerfreecount = freecount
                chargercount = jsonArrays.size
                viewA.findViewById<TextView>(R.id.tv_devusecount).text = jsonArrays.size.toString() + ""
                viewA.findViewById<TextView>(R.id.tv_devfreecount).text = "$freecount"
            }
        }
    }

    override fun onFail(s: String?, code: Int) {
    }

    //dp 转换为 px
    fun dp2px(context: Context, dpValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel, for example 10dp at density
        // 1.5 gives 15.5, which becomes 15.
        return (dpValue * scale + 0.5f).toInt()
    }

}
