/*
 * Fragment that shows one charging site's details: name, operator, address, prices, parking fees,
 * payment types, opening hours, ratings, free charger count and favourite state. The host creates
 * it through newInstance, which puts the ChargingSite into the arguments; onCreate reads it back,
 * and every later method needs it. On each onStart, initUI wires the click handlers and hides the
 * booking views, then initData starts an async charger-status request and fills the views from the
 * site object. Results come back through the RslHandler callbacks: onSuccess replaces the
 * free/total count and applies favourite changes. onClick sends the user to calling, navigation,
 * QR scanning, booking or the favourite toggle, and the lifecycle overrides pair analytics page
 * start and end events.
 */
package com.elnovia.icsp.charger

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import cn.jiguang.analytics.android.api.JAnalyticsInterface

import com.amap.api.maps.model.LatLng
import com.amap.api.navi.model.NaviLatLng
import com.elnovia.icsp.MedienActivity
import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.ChargePointInfo
import com.elnovia.icsp.beans.ChargingSite
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.db.DBManager
import com.elnovia.icsp.manager.SiteInfoManager
import com.elnovia.icsp.map.Activity_AMap_NAVI
import com.elnovia.icsp.scan.Activity_ScanQRCode
import com.elnovia.icsp.search.MainActivity
import com.elnovia.icsp.ui.MyFlowView
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.LogCatUtil
import com.elnovia.icsp.utils.MapUtils
import com.elnovia.icsp.utils.NewUtils
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler

/**
 * Acts as its own click listener for every view wired in initUI, and as the RslHandler that
 * SiteInfoManager reports results to.
 */
class Activity_ChargerSiteInfo_SiteInfo : Fragment(), View.OnClickListener, RslHandler {

    /**
     * Holds the most recent customer-service call dialog built in onClick.
     */
    private var noticeDialog: Dialog? = null
    /**
     * Created in initUI and reused for every call dialog, so each click overwrites the title,
     * message and buttons before calling create().
     */
    private var builder: AlertDialog.Builder? = null
    /**
     * Set only in setUserFav to "add" or "del", and read again when the ADDUSRFAV response arrives
     * to decide how to update the local store and the icon.
     */
    internal lateinit var action: String

    /**
     * Comes from the "csite" argument; initData, gotoNavi and setUserFav dereference it with !!,
     * so the fragment must be created through newInstance.
     */
    private var csite: ChargingSite? = null

    /**
     * Start point for navigation, taken from the host activity's intent extras in initData; stays
     * 0.0 when those extras are absent.
     */
    private var positionLat: Double = 0.toDouble()
    private var positionLon: Double = 0.toDouble()

    /**
     * Built in onCreateView with this fragment as the result handler, so it exists before onStart
     * runs initData.
     */
    private lateinit var siteInfoManager: SiteInfoManager

    /**
     * Snapshot taken in initData; scanQRCode uses it to choose between scanning and the login
     * screen.
     */
    private var isLogin: Boolean = false
    private var isNoPay: Boolean = false
    private var sp_chargernumber: String = ""

    private var viewA: View? = null

    /**
     * Opens MainActivity with the same "to" extra that the login redirects in this class use.
     */
    override fun logout() {
        val intent = Intent()
        intent.putExtra("to", 13)
        intent.setClass(activity, MainActivity::class.java)
        activity.startActivity(intent)
    }

    override fun onError(code: Int) {

    }

    /**
     * Handles both requests this fragment starts; view is read null-safely because an answer can
     * arrive after the view is gone.
     */
    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        if (code == MyConstant.GETCHARGEINFOBYID) {
            // The charger-status request returns a list of ChargePointInfo; any other payload type
            // would fail this cast.
            val wscistatuslist = rslBe?.t as List<ChargePointInfo>?
            if (wscistatuslist != null) {

                // Counts chargers whose status equals "Ready", ignoring case; e.g. statuses Ready,
                // Charging, ready give 2 free of 3.
                val freecount = wscistatuslist.count { "Ready".equals(it.chargestatus!!, ignoreCase = true) }

                val chargercount = wscistatuslist.size

                // Replaces the provisional available/total text set in initData with the live
                // counts.
                val tv_siteinfo_freecount = view?.findViewById<View>(R.id.tv_siteinfo_freecount) as TextView?
                tv_siteinfo_freecount?.text = freecount.toString() + "条/共" + chargercount.toString() + "条"
            }

        } else if (code == MyConstant.ADDUSRFAV) {

            // action still holds the value set by the setUserFav call that sent this request, so
            // the local store is brought in line with the server-side change.
            if ("del" == action) {

                // After removal the icon and isfav go back to the not-favourite state, so the next
                // tap on the favourite row sends "add".
                DBManager.delChargerSiteFav(CommUtil.getAccount(), csite!!.siteid!!)

                //显示未收藏
                val iv_sitefav = view?.findViewById<View>(R.id.iv_sitefav) as ImageView?
                iv_sitefav?.setBackgroundResource(R.drawable.icon_siteinfo_fav)
                //未收藏
                csite!!.isfav = 0
                ToastUtils.toast("取消收藏")
            } else if ("add" == action) {

                // Records the favourite locally under the current account; siteIsFav in initData
                // reads this store when the page is rebuilt.
                DBManager.addChargerSiteFav(CommUtil.getAccount(), csite!!.siteid!!)

                //显示收藏
                val iv_sitefav = view?.findViewById<View>(R.id.iv_sitefav) as ImageView?
                iv_sitefav?.setBackgroundResource(R.drawable.icon_charger_fav_selected)
                ToastUtils.toast("收藏成功")
                //收藏
                csite!!.isfav = 1
            }
        }
    }

    override fun onFail(s: String?, code: Int) {

    }

    /**
     * Runs before onCreateView and onStart, so csite is set before initData reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            csite = args.getSerializable("csite") as ChargingSite
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Inflated without attaching; the framework attaches the returned view to the container.
        viewA = inflater!!.inflate(R.layout.activity_chargersiteinfo_info,
                container, false)

        siteInfoManager = SiteInfoManager(this)

        return viewA as View
    }

    /**
     * Both init steps run on every start, so returning to the page re-wires listeners, starts a
     * new status request and rebinds all fields.
     */
    override fun onStart() {
        initUI()
        initData()
        super.onStart()
    }

    /**
     * 初始化UI
     */
    private fun initUI() {

        // Needs the host activity as context, so it is built here rather than when the field is
        // declared.
        builder = AlertDialog.Builder(activity)

        // 联系客服
        view.findViewById<View>(R.id.llayout_siteinfo_linknum).setOnClickListener(this)
        // 地址
        view.findViewById<View>(R.id.tv_siteinfo_address).setOnClickListener(this)
        // 导航
        view.findViewById<View>(R.id.tv_siteinfo_navi).setOnClickListener(this)
        // 充电
        view.findViewById<View>(R.id.btn_siteinfo_charging).setOnClickListener(this)
        // 预约
        view.findViewById<View>(R.id.btn_siteinfo_bespeak).setOnClickListener(this)
        // 收藏
        view.findViewById<View>(R.id.llayout_sitefav).setOnClickListener(this)
        view.findViewById<View>(R.id.tv_priceinfo).setOnClickListener(this)
        // 默认不开放预约
        view.findViewById<View>(R.id.btn_siteinfo_bespeak).visibility = View.GONE
        view.findViewById<View>(R.id.llayout_siteinfo_bespeakprice).visibility = View.GONE
    }

    // 控制扫码支持运营商范围，通过groupid
    private fun limitChargerByGroupId(groupId: String): Boolean {
        val groupIdArr = arrayOf("6460", "7243", "11037509")
        var flag = false
        for (it in groupIdArr) {
            if (it == groupId) {
                flag = true
            }
        }
        if (!flag) {
            ToastUtils.toast("羊城充目前不支持该运营商下的充电桩扫码充电")
        }
        return flag
    }

    /**
     * 初始化数据
     */
    @SuppressLint("SetTextI18n")
    private fun initData() {
        // Started first so the request runs while the rest of the view is filled; its answer then
        // overwrites the free/total text set further down.
        siteInfoManager.getChargerInfoBySiteId("", csite!!.siteid!!)

        isLogin = CommUtil.isLogin()
        //是否未支付
        isNoPay = CommUtil.getUserSetting(MyConstant.SP_USERINFO_NOPAY, false)
        //桩号缓存
        sp_chargernumber = CommUtil.getUserSetting(MyConstant.SP_CHARGINGINFO_CHARGERNUM)

        // Reads the host activity's intent, not the fragment arguments; gotoNavi uses these
        // coordinates as the route start.
        val bundle = activity.intent.extras
        if (bundle != null) {
            positionLat = bundle.getDouble("positionLat")
            positionLon = bundle.getDouble("positionLon")
        }

        //电站名称
        val sitename = view.findViewById<View>(R.id.tv_csitedetails_csitename) as TextView
        sitename.text = csite!!.sitename
        //运营商
        val operatorname = view.findViewById<View>(R.id.tv_csitedetails_operatorname) as TextView
        operatorname.text = csite!!.group_detail_name
        LogCatUtil.e("", "======csite.toString()======" + csite!!.toString())

        val tv_siteinfo_address = view.findViewById<View>(R.id.tv_siteinfo_address) as TextView
        // Shows the district followed by the street address, with no separator between them.
        tv_siteinfo_address.text = csite?.district!! + csite?.address!!

        // A null or blank average score is shown as "10".
        var asco: String? = csite?.avgScore
        if (CommUtil.isNull(asco)) {
            asco = "10"
        }
        //评价总数
        val tv_critic_score = view.findViewById<View>(R.id.tv_critic_score) as TextView
        // Built as HTML so that only the score part is drawn in the accent colour.
        tv_critic_score.text = Html.fromHtml("车主评价<font color='#f08519'>&nbsp;($asco" + "分)<font>")

        //评价
        if (csite!!.evaluateList_2 != null) {
            val mfv_critic = view.findViewById<View>(R.id.mfv_critic) as MyFlowView
            mfv_critic.setFlowLayout(csite!!.evaluateList_2, onItemClickListener())
        }

        // Different min and max prices are shown as a range, e.g. "1.2" and "1.5" give "1.2-1.5"
        // plus the unit_yuan string; equal prices show one price per energy unit.
        if (!csite!!.mincdprice!!.equals(csite!!.maxcdprice!!, ignoreCase = true)) {
            val minpriceStr = csite!!.mincdprice!!.toString()
            val maxpriceStr = csite!!.maxcdprice!!.toString()
            (view.findViewById<View>(R.id.tv_siteinfo_minprice) as TextView).text = minpriceStr + "-" + maxpriceStr + resources.getString(R.string.unit_yuan)
        } else {
            val minpriceStr = csite!!.mincdprice!!.toString()
            (view.findViewById<View>(R.id.tv_siteinfo_minprice) as TextView).text = minpriceStr + "元/" + resources.getString(R.string.energy_unit)
        }

        // The discount text is always visible; a null or blank value and the literal "无" both fall
        // back to the fixed no-discount text.
        if (!CommUtil.isNull(csite!!.discount)) {
            if ("无" != csite!!.discount) {
                view.findViewById<View>(R.id.tv_siteinfo_saleinfo).visibility = View.VISIBLE
                val tv_siteinfo_saleinfo = view.findViewById<View>(R.id.tv_siteinfo_saleinfo) as TextView
                tv_siteinfo_saleinfo.text = csite!!.discount
            } else {
                view.findViewById<View>(R.id.tv_siteinfo_saleinfo).visibility = View.VISIBLE
                val tv_siteinfo_saleinfo = view.findViewById<View>(R.id.tv_siteinfo_saleinfo) as TextView
                tv_siteinfo_saleinfo.text = "暂无优惠活动"
            }
        } else {
            view.findViewById<View>(R.id.tv_siteinfo_saleinfo).visibility = View.VISIBLE
            val tv_siteinfo_saleinfo = view.findViewById<View>(R.id.tv_siteinfo_saleinfo) as TextView
            tv_siteinfo_saleinfo.text = "暂无优惠活动"
        }

        val tv_siteinfo_isgetparkprice = view.findViewById<View>(R.id.tv_siteinfo_isgetparkprice) as TextView
        // Hidden by default and shown only when the site has no parking-rate entries; it then
        // shows the merchant's parking note or a fixed note that the car park charges separately.
        tv_siteinfo_isgetparkprice.visibility = View.GONE
        if (csite!!.parkingrate == null || csite!!.parkingrate!!.size <= 0) {
            if (CommUtil.isNull(csite!!.parkingrate_merchant)) {
                val tv_siteinfo_isgetparkprice1 = view.findViewById<View>(R.id.tv_siteinfo_isgetparkprice) as TextView
                tv_siteinfo_isgetparkprice1.visibility = View.VISIBLE
                tv_siteinfo_isgetparkprice1.text = "(停车费由停车场单独收取)"
            } else {
                val tv_siteinfo_isgetparkprice1 = view.findViewById<View>(R.id.tv_siteinfo_isgetparkprice) as TextView
                tv_siteinfo_isgetparkprice1.visibility = View.VISIBLE
                tv_siteinfo_isgetparkprice1.text = csite!!.parkingrate_merchant
            }
        }
        //停车费
        val startpricecount = csite!!.maxtcprice
        val tv_siteinfo_parkprice = view
                .findViewById<View>(R.id.tv_siteinfo_parkprice) as TextView
        // NewUtils fills the parking-price text from the site's maximum parking price.
        NewUtils.setTCPrice(startpricecount, tv_siteinfo_parkprice)

        // The payment row stays hidden unless at least one payment type is listed.
        view.findViewById<View>(R.id.llayout_siteinfo_paytype).visibility = View.GONE
        if (!CommUtil.isNull(csite!!.payType)) {
            var pt = ""
            // Splits the comma list and drops trailing empty entries, so "1,2," gives ["1","2"].
            val paytype = csite!!.payType!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (s in paytype) {
                var pts = "其他方式收取"
                // Codes 1, 2 and 3 map to app, card and cash labels; any other number gets the
                // generic label.
                val type = Integer.valueOf(s)
                if (type == 1) {
                    pts = "APP"
                } else if (type == 2) {
                    pts = "充电卡"
                } else if (type == 3) {
                    pts = "现金"
                }
                // Entries are joined with a backslash; e.g. "1,3" gives "APP\现金".
                pt += if ("" == pt) pts else "\\$pts"
            }
            if ("" != pt) {
                view.findViewById<LinearLayout>(R.id.llayout_siteinfo_paytype).visibility = View.VISIBLE
                (view.findViewById<View>(R.id.tv_siteinfo_paytype) as TextView).text = pt
            }
        }
        //空闲/共
        val tv_siteinfo_freecount = view.findViewById<View>(R.id.tv_siteinfo_freecount) as TextView
        // Uses the cached counts from the site object until onSuccess replaces them.
        tv_siteinfo_freecount.text = "" + csite!!.available + " 条/共" + csite!!.total + "条"
        //联系客服
        if (!CommUtil.isNull(csite!!.phonenumber)) {
            val tv_siteinfo_linknum = view.findViewById<View>(R.id.tv_siteinfo_linknum) as TextView
            tv_siteinfo_linknum.text = csite!!.phonenumber
            view.findViewById<LinearLayout>(R.id.llayout_siteinfo_linknum).visibility = View.VISIBLE
        } else {
            view.findViewById<LinearLayout>(R.id.llayout_siteinfo_linknum).visibility = View.GONE
        }

        // 工作日，节假日
        val operatingtime = csite!!.operatingtime
        if (operatingtime != null) {
            // Expects "weekday,holiday"; the two labels are set only when the split gives exactly
            // two parts, otherwise they keep their layout text.
            val ot = operatingtime.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (ot.size == 2) {
                (view.findViewById<View>(R.id.tv_siteinfo_weekday) as TextView).text = "工作日：" + ot[0]
                val tv_siteinfo_holiday = view.findViewById<View>(R.id.tv_siteinfo_holiday) as TextView
                tv_siteinfo_holiday.text = "节假日：" + ot[1]
            }
        }

        //预约
        //判断后台是否开启预约功能
        if ("yes" == MyConstant.display_mybespeak) {
            if ("0".equals(csite!!.isappointment!!, ignoreCase = true)) {
                //不可预约
                view.findViewById<View>(R.id.btn_siteinfo_bespeak).visibility = View.GONE
                view.findViewById<View>(R.id.llayout_siteinfo_bespeakprice).visibility = View.GONE
            } else {
                //可预约
                view.findViewById<View>(R.id.btn_siteinfo_bespeak).visibility = View.VISIBLE
                view.findViewById<View>(R.id.llayout_siteinfo_bespeakprice).visibility = View.GONE
            }
        }

        //显示站点收藏
        if (isLogin) {
            if (DBManager.siteIsFav(CommUtil.getAccount(), csite!!.siteid!!)) {
                csite!!.isfav = 1
                //显示收藏
                val iv_sitefav = view.findViewById<View>(R.id.iv_sitefav) as ImageView
                iv_sitefav.setBackgroundResource(R.drawable.icon_charger_fav_selected)
            } else {
                csite!!.isfav = 0
                //显示未收藏
                val iv_sitefav = view.findViewById<View>(R.id.iv_sitefav) as ImageView
                iv_sitefav.setBackgroundResource(R.drawable.icon_siteinfo_fav)
            }
        } else {
            csite!!.isfav = 0
            //显示未收藏
            val iv_sitefav = view.findViewById<View>(R.id.iv_sitefav) as ImageView
            iv_sitefav.setBackgroundResource(R.drawable.icon_siteinfo_fav)
        }
    }

    @SuppressLint("MissingPermission")
    override fun onClick(v: View) {
        // Address and navigation link both open the same navigation screen.
        when (v.id) {
            R.id.llayout_siteinfo_linknum -> {
                val tv_siteinfo_linknum = view.findViewById<TextView>(R.id.tv_siteinfo_linknum)
                // Trims whitespace and control characters, so an empty or blank number opens no
                // dialog.
                val phonenumber = tv_siteinfo_linknum!!.text.toString().trim { it <= ' ' }
                if ("" != phonenumber) {
                    builder!!.setTitle("正准备拔打客服电话：")
                    builder!!.setMessage(phonenumber)
                    builder!!.setPositiveButton("不想拔打") { dialog, which -> dialog.dismiss() }
                    // The call is placed only from this button, using ACTION_CALL with a tel: URI
                    // built from the shown number.
                    builder!!.setNegativeButton("联系客服") { dialog, which ->
                        val phone = Intent(Intent.ACTION_CALL, Uri.parse("tel:$phonenumber"))
                        activity.startActivity(phone)
                    }
                    noticeDialog = builder!!.create()
                    noticeDialog!!.show()
                }
            }
            R.id.btn_siteinfo_bespeak -> gotoChargerBespeak()
            R.id.btn_siteinfo_charging -> scanQRCode()
            R.id.llayout_sitefav -> //收藏站点
                setUserFav()
            R.id.tv_siteinfo_address -> gotoNavi()
            R.id.tv_siteinfo_navi -> gotoNavi()
            R.id.tv_priceinfo -> {
                val tv_priceinfo = view.findViewById<TextView>(R.id.tv_priceinfo)
                showPopupWindow(tv_priceinfo!!)
            }
        }
    }

    /**
     * Shows a small popup that explains the price is electricity fee plus service fee, placed by
     * screen coordinates taken from the tapped view.
     */
    private fun showPopupWindow(view: View) {
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val contentView = LinearLayout(activity)
        contentView.layoutParams = lp
        contentView.orientation = LinearLayout.HORIZONTAL
        contentView.gravity = Gravity.CENTER
        val vlp = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val tv1 = TextView(activity)
        tv1.layoutParams = vlp
        tv1.text = "电费+服务费"
        tv1.setTextColor(0xFF333333.toInt())
        // Padding is given in dp and turned into pixels so it looks the same at every screen
        // density.
        tv1.setPadding(calculateDpToPx(10), calculateDpToPx(10), calculateDpToPx(10), calculateDpToPx(10))
        contentView.addView(tv1)
        val popupWindow = PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popupWindow.isTouchable = true
        // Outside touches close the popup; the interceptor returns false, so touches go on to the
        // popup's own handling.
        popupWindow.isOutsideTouchable = true
        popupWindow.setTouchInterceptor { v, event -> false }
        popupWindow.setBackgroundDrawable(resources.getDrawable(R.drawable.rangeseekbar_bg))
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        // The offsets are raw pixels subtracted from the anchor's screen position, so the popup
        // sits up and to the left of the tapped text.
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0] - 140, location[1] - 170)
    }

    /**
     * Uses the login state captured in initData; logged-out users get the login screen, started
     * for a result.
     */
    private fun scanQRCode() {
        if (isLogin) {
            val context: Context = this.activity
            val asqrc = Activity_ScanQRCode(context, "", null)
            asqrc.scanqrcode()
        } else {
            val intent = Intent()
            intent.putExtra("to", 13)
            intent.setClass(activity, MedienActivity::class.java)
            activity.startActivityForResult(intent, 0)
        }
    }

    private fun gotoNavi() {
        val slatlng = NaviLatLng(positionLat, positionLon)
        // The site's coordinates are strings parsed to doubles and converted by
        // MapUtils.convertFromBD before use as the route end.
        var ell = LatLng(csite!!.latitude!!.toDouble(), csite!!.longitude!!.toDouble())
        ell = MapUtils.convertFromBD(ell)
        val elatlng = NaviLatLng(ell.latitude, ell.longitude)
        // Start and end points are stored in the app-wide map under "slatlng" and "elatlng"
        // instead of intent extras before the navigation activity starts.
        MyApp.instance!!.addMap("slatlng", slatlng)
        MyApp.instance!!.addMap("elatlng", elatlng)
        LogCatUtil.e("==slatlng", MyApp.instance!!.getMap("slatlng").toString())
        LogCatUtil.e("==elatlng", MyApp.instance!!.getMap("elatlng").toString())
        val intent = Intent()
        intent.setClass(activity, Activity_AMap_NAVI::class.java)
        activity.startActivity(intent)
    }

    /**
     * Booking is delegated to the host activity, and only if it implements
     * BespeakButtonClickListener; otherwise the tap does nothing.
     */
    private fun gotoChargerBespeak() {
        if (activity is BespeakButtonClickListener) {
            (activity as BespeakButtonClickListener).onBespeakButtonClick()
        }
    }

    // 点击事件接口，用于通知父活动
    interface BespeakButtonClickListener {
        fun onBespeakButtonClick()
    }

    /**
     * Checks login live rather than using the isLogin snapshot, then sends the toggle request; the
     * icon and local store change only when onSuccess gets the ADDUSRFAV answer.
     */
    private fun setUserFav() {
        // 用户未登录调转登录
        if (!CommUtil.isLogin()) {
            val intent = Intent()
            intent.putExtra("to", 13)
            intent.setClass(activity, MedienActivity::class.java)
            activity.startActivity(intent)
        } else {
            //判断取消收藏还是添加收藏
            //0为未收藏 1为已收藏
            action = if (csite!!.isfav == 0) "add" else "del"

            siteInfoManager.addUserFav(CommUtil.getAccount(), csite!!.siteid!!, action)
        }
    }

    /**
     * 点击事件
     */
    class onItemClickListener : MyFlowView.OnItemClickListener {
        override fun onItemClick(tv: Button?, lid: Int) {

        }
    }

    /**
     * Rounds to the nearest pixel; e.g. 10 dp at density 3.0 gives 30.5, truncated to 30.
     */
    private fun calculateDpToPx(padding_in_dp: Int): Int {
        val scale = resources.displayMetrics.density
        return (padding_in_dp * scale + 0.5f).toInt()
    }

    /**
     * Covers show and hide transactions: a page end is logged when hidden and a page start when
     * shown again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            JAnalyticsInterface.onPageEnd(activity, getString(R.string.point_detail_page))
        } else {
            JAnalyticsInterface.onPageStart(activity, getString(R.string.point_detail_page))
        }
    }

    /**
     * Covers pager-style visibility changes, but only once resumed, so onResume does not record
     * the same start twice.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isResumed) {
            if (isVisibleToUser) {
                JAnalyticsInterface.onPageStart(activity, getString(R.string.point_detail_page))
            } else {
                JAnalyticsInterface.onPageEnd(activity, getString(R.string.point_detail_page))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // 仅当Fragment可见时才记录界面开始
        if (!isHidden && userVisibleHint) {
            JAnalyticsInterface.onPageStart(activity, getString(R.string.point_detail_page))
        }
    }

    override fun onPause() {
        super.onPause()
        if (!isHidden && userVisibleHint) {
            JAnalyticsInterface.onPageEnd(activity, getString(R.string.point_detail_page))
        }
    }

    companion object {

        /**
         * The required way to create this fragment: the site is passed as a Serializable under
         * "csite", which onCreate reads back.
         */
        fun newInstance(csite: ChargingSite): Activity_ChargerSiteInfo_SiteInfo {
            val fragment = Activity_ChargerSiteInfo_SiteInfo()
            val bundle = Bundle()
            bundle.putSerializable("csite", csite)
            fragment.arguments = bundle
            return fragment
        }
    }
}
