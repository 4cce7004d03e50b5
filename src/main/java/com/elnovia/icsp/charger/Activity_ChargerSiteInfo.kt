/*
 * Shows one charging site's details from a ChargingSite object that the caller leaves in the
 * app-wide map, with a photo carousel and three tabs (details, charger list, nearby) on a
 * ViewPager. Each onResume re-reads the user settings and favourite flag, then requests the site
 * data. A one-second CountDownTimer resends that request every second until onSuccess, onFail, the
 * error limit in onError or onDestroy cancels it. The RslHandler callbacks fill phone, hours,
 * pictures, parking rates and ratings into the shared csite and then build the tabs. The tab
 * fragments are cached in activity fields, so every rebuilt adapter hands back the same instances.
 */
package com.elnovia.icsp.charger

import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Parcelable
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import cn.jiguang.analytics.android.api.JAnalyticsInterface

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.elnovia.icsp.R
import com.elnovia.icsp.base.BaseActivity
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.ActionItem
import com.elnovia.icsp.beans.ChargePointInfo
import com.elnovia.icsp.beans.ChargingSite
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.db.DBManager
import com.elnovia.icsp.manager.CheckChargingInfoManager
import com.elnovia.icsp.manager.SiteInfoManager
import com.elnovia.icsp.search.MainActivity
import com.elnovia.icsp.ui.ImagePagerActivity
import com.elnovia.icsp.ui.More_Popup
import com.elnovia.icsp.ui.PagerSlidingTabStrip
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.nostra13.universalimageloader.core.assist.QueueProcessingType
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener

import org.json.JSONArray

/**
 * @desc 充电站详情Activity
 */
class Activity_ChargerSiteInfo : BaseActivity(), Activity_ChargerSiteInfo_ChargerList.ChargerListItemClickListener, Activity_ChargerSiteInfo_SiteInfo.BespeakButtonClickListener, RslHandler
{

    // Replaces this activity's own intent with a new one carrying "to" = 13 and opens MainActivity
    // with it; this page is not finished here, and any later read of intent.extras sees the new
    // intent.
    override fun logout()
    {
        intent = Intent()
        intent.putExtra("to", 13)
        intent.setClass(this@Activity_ChargerSiteInfo, MainActivity::class.java)
        startActivity(intent)
    }

    /**
     * 充电站信息
     */
    private lateinit var csite: ChargingSite
    /**
     * 充电桩总数
     */
    private var chargercount: Int = 0
    /**
     * 空闲充电桩数量
     */
    private var chargerfreecount: Int = 0
    /**
     * 更多操作Popup
     */
    private var more_Popup: More_Popup? = null
    /**
     * 固定Tab滑动栏
     */
    private var tabs: PagerSlidingTabStrip? = null
    /**
     * 是否正在充电
     */
    private var isCharging: Boolean = false
    /**
     * 当前充电站经纬度
     */
    private var positionLat: Double = 0.toDouble()
    private var positionLon: Double = 0.toDouble()
    /**
     * 是否免密支付
     */
    private var isNoPay: Boolean = false
    /**
     * 控制Tab的statechanged是否执行预约操作
     */
    private var isbespeak: Boolean = false
    /**
     *充电站信息(Fragment)
     */
    private var siteinfoFragment: Activity_ChargerSiteInfo_SiteInfo? = null
    /**
     * 充电桩列表(Fragment)
     */
    private var chargerlistFragment: Activity_ChargerSiteInfo_ChargerList? = null
    /**
     * 附近地址(Fragment)
     */
    private var nearbyFragment: Activity_ChargerSiteInfo_Nearby? = null
    /**
     * 获取站点信息相关Manager类
     */
    private lateinit var siteInfoManager: SiteInfoManager
    private lateinit var ccif:CheckChargingInfoManager
    /**
     * 常用充电地点
     */
    private var usuallysiteid = ""
    /**
     * 用于充电请求
     */
    private var sp_chargernumber = ""
    // Error count for the site-info request; once it has reached 3, the next error stops the
    // polling, and only onFail resets it to 0.
    private var count: Int = 0
    // Number of charger-info resends made from onError, capped at 3.
    private var countCharge:Int = 0
    // Photo carousel, shown only when the response lists at least one picture path; its current
    // page is what onSaveInstanceState stores.
    private lateinit var imagepager: ViewPager
    protected var imageLoader = ImageLoader.getInstance()
    // Shared by every carousel page: missing or failed images fall back to site_pic, images are
    // cached on disc and decoded as RGB_565, which takes 2 bytes per pixel instead of 4.
    private lateinit var options: DisplayImageOptions
    /**
     * 显示屏相关参数 像素
     */
    private var dm:DisplayMetrics? = null
    // Stays null until the first site-info response, success or failure, builds the tabs, so any
    // code that dereferences it must run after that.
    private var pager: ViewPager? = null
    // Carousel page restored from saved state and applied once pictures load; 0 on a fresh start.
    private var pagerPosition: Int = 0

    // Fires once, one second after start, and onFinish calls getSiteInfo, which starts it again;
    // an unanswered request is therefore resent every second until something cancels the timer.
    // onTick is empty because the interval equals the whole duration.
    private val myCountDownTimer = object : CountDownTimer(1000, 1000)
    {
        override fun onTick(millisUntilFinished: Long)
        {
        }

        override fun onFinish()
        {
            getSiteInfo()
        }
    }

    // Sets the global ImageLoader configuration on every creation, then takes the site from the
    // app map; the cast throws if no ChargingSite is stored under "siteinfo".
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chargersiteinfo)
        val config = ImageLoaderConfiguration.Builder(
                MyApp.instance)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build()
        ImageLoader.getInstance().init(config) // 全局初始化此配置
        csite = MyApp.instance.getMap("siteinfo") as ChargingSite
        val bundle = intent.extras
        if (bundle != null)
        {
            // The map entry is removed only when the intent has extras; without them it stays in
            // the app map.
            MyApp.instance.removeMap("siteinfo")
            chargercount = bundle.getInt("chargercount")
            chargerfreecount = bundle.getInt("chargerfreecount")
            isCharging = bundle.getBoolean("ischarging")
            positionLat = bundle.getDouble("positionLat")
            positionLon = bundle.getDouble("positionLon")
            // Defaults to false, so the tabs open on the first page unless the caller asks for the
            // charger list.
            isbespeak = bundle.getBoolean("isbespeak", false)
        }

        if (savedInstanceState != null)
        {
            pagerPosition = savedInstanceState.getInt(STATE_POSITION)
        }
        // The loading dialog stays up until a response callback cancels it, though the user may
        // also dismiss it.
        dialog.setCancelable(true)
        dialog.show()
        initView()
    }

    // Runs on every return to the page, so the usual-site title, the no-password flag, the stored
    // charger number and the favourite flag are re-read and the site data is requested again each
    // time.
    override fun onResume()
    {
        super.onResume()
        initMorePopupItem()
        JAnalyticsInterface.onPageStart(this.applicationContext, getString(R.string.charge_detail_page))
        isNoPay = CommUtil.getUserSetting(MyConstant.SP_USERINFO_NOPAY, false)
        sp_chargernumber = CommUtil.getUserSetting(MyConstant.SP_CHARGINGINFO_CHARGERNUM)

        if (CommUtil.isLogin ) {

            // The favourite lookup needs a logged-in account; logged-out users always get isfav =
            // 0. siteid must be non-null or the !! throws.
            if (DBManager.siteIsFav(CommUtil.getAccount(), csite.siteid!!))
                csite.isfav = 1
            else
                csite.isfav = 0
        }
        else
        {
            csite.isfav = 0
        }
        getSiteInfo()
    }

    override fun onPause()
    {
        super.onPause()
        JAnalyticsInterface.onPageEnd(this.applicationContext, getString(R.string.charge_detail_page))
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        super.onSaveInstanceState(outState)
        // imagepager is assigned in initView during onCreate, so it is set whenever state is
        // saved.
        outState.putInt(STATE_POSITION, imagepager.currentItem)
    }

    /**
     * 初始化View组件
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private fun initView()
    {
        // Both buttons share one listener class that dispatches on view id. No request starts
        // here; the managers are only created, with this activity passed in.
        val ll_back = findViewById<LinearLayout>(R.id.llayout_gotoback)
        ll_back.setOnClickListener(ToolsOnClickListener())
        //设置右上角更多操作Popupwindow
        val moreTools_Btn = findViewById<LinearLayout>(R.id.llayout_morepopup)
        moreTools_Btn.setOnClickListener(ToolsOnClickListener())
        // 获取充电站信息
        siteInfoManager = SiteInfoManager(this)
        ccif = CheckChargingInfoManager(this)
        more_Popup = More_Popup(this.applicationContext)
        // 设置Popup事件
        more_Popup!!.setItemOnClickListener(object : More_Popup.OnItemOnClickListener{
            // Every item except "分享" toggles the usual site: with nothing stored, this site is
            // stored; with this site stored (compared ignoring case), the setting is cleared; with
            // another site stored, this site replaces it. "分享" has no action in this handler. The
            // titles are then rebuilt from the stored setting.
            override fun onItemClick(item: ActionItem, position: Int) {
                //功能(1:设置为常用地点,已设置的设置为非常用地点;2:分享)
                if (item.mTitle != "分享")
                {
                    if ("" == usuallysiteid)
                    {
                        usuallysiteid = csite.siteid!!
                        CommUtil.setUserSetting(MyConstant.SP_USERINFO_USUALLYSITEID, usuallysiteid)
                        ToastUtils.toast("已设置为常用充电地点")
                    }
                    else
                    {
                        if (usuallysiteid.equals(csite.siteid!!, ignoreCase = true))
                        {
                            CommUtil.setUserSetting(MyConstant.SP_USERINFO_USUALLYSITEID, "")
                            ToastUtils.toast("已取消设置为常用充电地点")
                        }
                        else
                        {
                            usuallysiteid = csite.siteid!!
                            CommUtil.setUserSetting(MyConstant.SP_USERINFO_USUALLYSITEID, usuallysiteid)
                            ToastUtils.toast("已设置为常用充电地点")
                        }
                    }
                    initMorePopupItem()
                }
            }
        })
        // Used by setTabsValue to turn dp and sp sizes into pixels.
        dm = resources.displayMetrics

        options = DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.site_pic)//uri为空、加载失败时显示指定资源图片
                .showImageOnFail(R.drawable.site_pic)
                .resetViewBeforeLoading(true)//加载之前重置视图
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY)//图像缩放类型
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)//展示在线图片的时候 是否考虑exif参数
                .displayer(FadeInBitmapDisplayer(300)) //淡入效果
                .build()

        imagepager = findViewById<ViewPager>(R.id.imagepager)
    }

    /**
     * 运行GetSiteInfo，获取站点数据
     */
    private fun getSiteInfo()
    {
        // Cancel before start restarts the countdown from zero, so the resend comes one full
        // second after this request.
        myCountDownTimer.cancel()
        myCountDownTimer.start()
        // The callbacks below handle its reply under the GETSITEBYID code.
        siteInfoManager.getChargerSiteInfoBySiteId(CommUtil.getAccount(), csite.siteid!!)
    }

    override fun onDestroy()
    {
        super.onDestroy()
        // Stops the timer from calling getSiteInfo after the page is gone.
        myCountDownTimer.cancel()
    }
    /**
     * 初始化Popup
     */
    private fun initMorePopupItem()
    {
        // Also refreshes the site name header, since this runs on every onResume and after every
        // popup toggle.
        val sname = findViewById<TextView>(R.id.tv_csitedetails_csitename)
        sname.text = csite.sitename
        // Reloaded from settings on each call, so the field reflects a clear made by the click
        // handler. The title reads "取消常用地点" when this site is the stored one.
        usuallysiteid = CommUtil.getUserSetting(MyConstant.SP_USERINFO_USUALLYSITEID)
        //清空之前数据
        more_Popup!!.cleanAction()
        var title1 = "设为常用地点"
        if (usuallysiteid.equals(csite.siteid!!, ignoreCase = true))
        {
            title1 = "取消常用地点"
        }
        // Exactly two items, the usual-site toggle first and share second; the click handler tells
        // them apart only by the title "分享".
        more_Popup!!.addAction(ActionItem(this, title1, R.drawable.icon_siteinfo_fav))
        more_Popup!!.addAction(ActionItem(this, "分享", R.drawable.icon_siteinfo_share))
    }
    /**
     * 设置Tab的属性值
     */
    private fun setTabsValue()
    {
        // 设置Tab是自动填充满屏幕的
        tabs!!.setShouldExpand(true)
        // 设置Tab的分割线颜色
        tabs!!.setDividerColor(Color.LTGRAY)
        // 设置Tab底部线的高度
        tabs!!.setUnderlineHeight(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1F, dm).toInt())
        // 设置Tab Indicator的高度
        tabs!!.setIndicatorHeight(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2F, dm).toInt())
        // 设置Tab标题文字的大小
        tabs!!.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14F, dm).toInt())
        // 设置Tab Indicator的颜色
        tabs!!.setIndicatorColor(Color.parseColor("#2788fb"))
        // 设置选中Tab文字的颜色
        tabs!!.setSelectedTextColor(Color.parseColor("#2788fb"))
        // 取消点击Tab时的背景色
        tabs!!.setTabBackground(0)
        // 设置Tab背景色
        var background = -0x1
        // 让背景颜色为白色
        tabs!!.setBackgroundColor(background)
    }
    /**
     * 充电桩列表Item点击事件
     * @param wsci
     */
    override fun onChargerListItemClick(wsci: ChargePointInfo)
    {
        // Only mixed-type points ("2") react: when price2 is set and the three prices are not all
        // equal, a price popup opens under the back button. For example 1.2, 1.2 and 1.5 open it,
        // while 1.2 for all three does not. Type "1" and any other value do nothing.
        when (wsci.chargingtype) {
            "1"//直流
            -> {
            }
            "2"//混合，分时价格不同时弹出价格说明
            -> if (!CommUtil.isNull(wsci.price2))
                {
                    // price3 and price4 must be present and numeric whenever price2 is, or the !!
                    // or toFloat throws.
                    val price2 = wsci.price2!!.toFloat()
                    val price3 = wsci.price3!!.toFloat()
                    val price4 = wsci.price4!!.toFloat()
                    if (price2 != price3 || price3 != price4)
                    {
                        val acpp = Activity_ChargerPrice_PopupWindow(this@Activity_ChargerSiteInfo, wsci)
                        val llLayout = findViewById<LinearLayout>(R.id.llayout_gotoback)
                        acpp.showPopupWindow(llLayout!!)
                    }
                }
        }
    }

    /**
     * 预约按钮事件
     */
    override fun onBespeakButtonClick()
    {
        // Setting isbespeak makes any later tab rebuild also land on tab 1; pager must already
        // have been built by a site-info response.
        isbespeak = true
        pager!!.currentItem = 1
    }
    /**
     * 加载图片
     */
    private inner class ImagePagerAdapter : PagerAdapter{

        /**
         * Relative picture paths; each is prefixed with MyConstant.Http_SERVICE_IP when loaded.
         */
        private val images: List<String>
        private val inflater: LayoutInflater

        constructor( images:List<String>)
        {
            this.images = images
            inflater = this@Activity_ChargerSiteInfo.layoutInflater
        }

        /**
         * The page object is the inflated view itself, so removing it undoes the addView made in
         * instantiateItem.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any)
        {
            container.removeView(`object` as View)
        }

        override fun getCount(): Int
        {
            return images.size
        }

        /**
         * Inflates a page without attaching it, adds it at index 0 of the container and returns
         * the view as the page key. The spinner shows while loading and hides on completion or
         * failure; a failure also toasts a message picked by its fail type.
         */
        override fun instantiateItem(view: ViewGroup, position: Int): Any
        {
            val imageLayout = inflater.inflate(R.layout.activity_imagepager_item, view, false)!!
            val imageView = imageLayout.findViewById<ImageView>(R.id.image)
            imageView.visibility = View.VISIBLE
            // The listener keeps this page's index so the full-screen viewer opens on the same
            // picture.
            imageView.setOnClickListener(MyOnImageViewOnClickListener(position))

            val spinner = imageLayout.findViewById<ProgressBar>(R.id.loading)
            imageLoader.displayImage(MyConstant.Http_SERVICE_IP + images[position], imageView, options, object : SimpleImageLoadingListener()
            {
                override fun onLoadingStarted(imageUri: String?, view: View?)
                {
                    spinner.visibility = View.VISIBLE
                }

                override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?)
                {
                    var message: String? = null
                    when (failReason?.type)
                    {
                        FailReason.FailType.IO_ERROR -> message = "加载图片失败"
                        FailReason.FailType.DECODING_ERROR -> message = "图片无法解码"
                        FailReason.FailType.NETWORK_DENIED -> message = "图片无法下载"
                        FailReason.FailType.OUT_OF_MEMORY -> message = "内存溢出"
                        FailReason.FailType.UNKNOWN -> message = "未知错误"
                        else -> message = "加载图片失败"
                    }
                    ToastUtils.toast(message)
                    spinner.visibility = View.GONE
                }

                override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?)
                {

                    spinner.visibility = View.GONE
                }
            })

            view.addView(imageLayout, 0)
            return imageLayout
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean
        {
            return view == `object`
        }

        override fun restoreState(state: Parcelable?, loader: ClassLoader?)
        {
        }

        /**
         * No adapter state is kept; pages are rebuilt from the path list.
         */
        override fun saveState(): Parcelable?
        {
            return null
        }

        private inner class MyOnImageViewOnClickListener(var position:Int) : View.OnClickListener
        {

            override fun onClick(v: View)
            {
                // Opens the full-screen viewer only when the site has pictures, passing the start
                // index, the whole list and the site name.
                if (csite.piclist.size > 0)
                {
                    val intent = Intent(this@Activity_ChargerSiteInfo, ImagePagerActivity::class.java)
                    intent.putExtra("position", this.position)
                    intent.putStringArrayListExtra("images", csite.piclist)
                    intent.putExtra("sitename", csite.sitename)
                    this@Activity_ChargerSiteInfo.startActivity(intent)
                }
            }

        }
    }

    /**
     * 错误信息截获
     * *
     * @param       code    消息码
     */
    override fun onError(code: Int)
    {
        // For GETSITEBYID the error is only counted, since the running timer resends the request;
        // when count has already reached 3, the polling stops and an error toast shows, so the
        // fourth error ends it. For CHARGERINFO the request is resent directly up to three times,
        // after which only the dialog closes.
        if (code == MyConstant.GETSITEBYID)
        {
            if (count < 3)
                count++
            else
            {
                dialog.cancel()
                myCountDownTimer.cancel()
                ToastUtils.toast(getString(R.string.error))
            }
        }
        else if (code == MyConstant.CHARGERINFO)
        {
            if (countCharge < 3)
            {
                ccif.getChargerInfo(sp_chargernumber)
                countCharge++
            }
            else
            {
                dialog.cancel()
            }
        }
    }
    /**
     * 成功信息截获
     * *
     * @param       rslBe   共通返回类
     * *
     * @param       code    消息码
     */
    override fun onSuccess(rslBe: RslBean<*>?, code: Int)
    {
        // The dialog closes on any success code.
        this@Activity_ChargerSiteInfo.dialog.cancel()
        if (code == MyConstant.GETSITEBYID)
        {
            myCountDownTimer.cancel()
            try
            {
                // The content is a JSON string whose text is itself a JSON object, so it is parsed
                // twice; if the first parse does not yield a String, the cast throws and the catch
                // routes to onFail.
                var jsonOb = JSON.parse(rslBe?.content!!) as String
                var jsonObs = JSON.parse(jsonOb) as JSONObject

                // This value is again JSON text; when it is null or empty, no site field is
                // updated and the code goes straight to building the tabs.
                val siStr = jsonObs.getString("charingsite")

                if (siStr != null && "" != siStr)
                {
                    val jsonSiteInfo = org.json.JSONObject(siStr)
                    csite.phonenumber = jsonSiteInfo.getString("phonenumber")
                    csite.operatingtime = jsonSiteInfo.getString("operatingtime")
                    val picUrls = jsonSiteInfo.getString("picurls")
                    val pics = ArrayList<String>()
                    var array: JSONArray? = null
                    // Three picture cases: no picurls text hides the whole picture area; an empty
                    // array shows the placeholder and "0张"; a non-empty array, say of 3 paths,
                    // shows "3张", hides the placeholder and fills the carousel.
                    if (!CommUtil.isNull(picUrls))
                    {
                        array = JSONArray(picUrls)
                    }
                    if (array != null)
                    {
                        val tv_site_piccount = this@Activity_ChargerSiteInfo.findViewById<TextView>(R.id.tv_site_piccount)
                        tv_site_piccount!!.text = array.length().toString() + "张"
                        val len = array.length()
                        if (len > 0)
                        {
                            val iv_site_pic = this@Activity_ChargerSiteInfo.findViewById<ImageView>(R.id.iv_site_pic)
                            iv_site_pic!!.visibility = View.GONE
                            imagepager.visibility = View.VISIBLE
                            for (i in 0 until array.length())
                            {
                                pics.add(array.getString(i))
                            }
                            csite.piclist = pics
                            imagepager.adapter = ImagePagerAdapter(pics)

                            // Restores the carousel page saved before recreation.
                            imagepager.currentItem = pagerPosition
                        }
                        else
                        {
                            val iv_site_pic = this@Activity_ChargerSiteInfo.findViewById<ImageView>(R.id.iv_site_pic)
                            iv_site_pic!!.visibility = View.VISIBLE
                            imagepager.visibility = View.GONE
                        }
                    }
                    else
                    {
                        val rl_pic = this@Activity_ChargerSiteInfo.findViewById<RelativeLayout>(R.id.rl_pic)
                        rl_pic!!.visibility = View.GONE
                    }
                    // Reset so the parking-rate step cannot reuse the picture array.
                    array = null
                    // Parking rates are replaced only by a non-empty array; an empty or absent
                    // array leaves csite.parkingrate as it was.
                    if (jsonSiteInfo.has("parkingrate"))
                    {
                        val pr = jsonSiteInfo.getString("parkingrate")
                        if (!CommUtil.isNull(pr))
                        {
                            array = JSONArray(pr)
                        }
                        if (array != null)
                        {
                            var p = ArrayList<String>()
                            if (array.length() > 0)
                            {

                                for (i in 0 until array.length())
                                {
                                    p.add(array.getString(i))
                                }
                                csite.parkingrate = p
                            }
                        }
                    }

                    // Parsed again from the whole text in lower case, so keys match whatever their
                    // case; the values read from it, avgscore and evaluatelist, come out
                    // lowercased too.
                    val jsonSiteInfo2 = org.json.JSONObject(siStr.toLowerCase())
                    if (jsonSiteInfo2.has("avgscore"))
                    {
                        csite.avgScore = jsonSiteInfo2.getString("avgscore")
                    }
                    if (jsonSiteInfo2.has("evaluatelist"))
                    {
                        var evaluateList = jsonSiteInfo2.getString("evaluatelist")
                        if (!CommUtil.isNull(evaluateList))
                            csite.evaluateList = evaluateList
                    }
                }
                // The tabs are built only after a response, here or in onFail. Any exception above
                // jumps to the catch, which builds them through onFail unless the page is closing.
                pager = findViewById<ViewPager>(R.id.pager)
                tabs = findViewById<PagerSlidingTabStrip>(R.id.tabs)
                // A new adapter is set on every success, but getItem returns the cached fragments;
                // useproperty must be non-null.
                pager!!.adapter = MyPagerAdapter(supportFragmentManager, csite.useproperty!!)

                tabs!!.setViewPager(pager)

                setTabsValue()

                // Opens the charger list tab when booking was requested by the intent or by the
                // bespeak button.
                if (isbespeak)
                {
                    pager!!.currentItem = 1
                }
            }
            catch (e: Exception)
            {
                e.printStackTrace()
                if (!isFinishing) onFail(e.message, code)
            }

        }
        else if (code == MyConstant.CHARGERINFO){

            // Hands the parsed charger point to MainActivity through the app map under
            // "chargerinfo", with "ischarging" true and "to" = 22, then closes this page.
            var resultIntent = Intent()

            resultIntent.setClass(this@Activity_ChargerSiteInfo , MainActivity::class.java )

            var bundle:Bundle = Bundle()
            bundle.putBoolean("ischarging" , true)
            bundle.putInt("to" , 22)
            var wsci = JSON.parseObject(rslBe!!.content , ChargePointInfo::class.java )

            MyApp.instance.addMap("chargerinfo" , wsci!!)
            resultIntent.putExtras(bundle)
            startActivity(resultIntent)
            finish()
        }
    }
    /**
     * 错误信息截获
     * *
     * @param       s       错误信息
     * *
     * @param       code    消息码
     */
    override fun onFail(s: String?, code: Int)
    {
        // A GETSITEBYID failure stops polling, resets the error count and still builds the tabs
        // from what csite already holds, hiding the picture area because no picture data arrived.
        // Other codes only close the dialog.
        this@Activity_ChargerSiteInfo.dialog.cancel()
        if (code == MyConstant.GETSITEBYID)
        {
            myCountDownTimer.cancel()
            count = 0
            pager = findViewById<ViewPager>(R.id.pager)
            tabs = findViewById<PagerSlidingTabStrip>(R.id.tabs)
            pager!!.adapter = MyPagerAdapter(supportFragmentManager, csite.useproperty!!)
            tabs!!.setViewPager(pager)
            setTabsValue()
            val rl_pic = this@Activity_ChargerSiteInfo.findViewById<RelativeLayout>(R.id.rl_pic)
            rl_pic.visibility = View.GONE
            if (isbespeak)
            {
                pager!!.currentItem = 1
            }
        }
    }

    /**
     * 列表Adapter
     */
    inner class MyPagerAdapter(fm: FragmentManager, useproperty: String) : FragmentPagerAdapter(fm) {

        private val titles: Array<String>
        init
        {
            val title1 = "详情"
            val title2 = "桩位"
            var title3 = "附近"
            var billTitle = ""
            if ("1" == useproperty)
                billTitle = ""
            else if ("2" == useproperty)
                billTitle = ""

            else if ("3" == useproperty)
                billTitle = ""
            val tilteStr = title1 + "," + title2 + "," + title3 + billTitle

            // The title text is split on commas with trailing empty parts dropped; every
            // useproperty branch sets billTitle to "", so the result is always three titles: 详情,
            // 桩位, 附近.
            titles = tilteStr.split(",".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()
        }


        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }

        override fun getCount(): Int {
            return titles.size
        }

        /**
         * Positions 0 to 2 map to site info, charger list and nearby; each fragment is created on
         * first request and kept in an activity field, so later adapters reuse it. Any other
         * position returns null.
         */
        override fun getItem(position: Int): Fragment?
        {
            when (position)
            {
                0 ->
                {
                    if (siteinfoFragment == null)
                    {
                        siteinfoFragment = Activity_ChargerSiteInfo_SiteInfo.newInstance(csite)
                        return siteinfoFragment
                    }
                    else
                    {
                        return siteinfoFragment
                    }
                }
                1 ->
                {
                    if (chargerlistFragment == null)
                    {
                        chargerlistFragment = Activity_ChargerSiteInfo_ChargerList.newInstance(csite, chargercount, chargerfreecount)
                        return chargerlistFragment
                    }
                    else
                    {
                        return chargerlistFragment
                    }
                }
                2 ->
                {
                    if (nearbyFragment == null)
                    {
                        // Double.valueOf throws on null or non-numeric coordinate text.
                        nearbyFragment = Activity_ChargerSiteInfo_Nearby.newInstance(java.lang.Double.valueOf(csite.latitude), java.lang.Double.valueOf(csite.longitude))
                        return nearbyFragment
                    }
                    else
                    {
                        return nearbyFragment
                    }
                }
            }
            return null
        }
    }

    /**
     * 自定义Click事件
     */
    inner class ToolsOnClickListener : View.OnClickListener
    {
        // Back returns csite, with its refreshed isfav and details, to the caller as RESULT_OK and
        // applies the slide-down animation after finish; the more button shows the popup anchored
        // to itself.
        override fun onClick(arg0: View)
        {
            when (arg0.id)
            {
                R.id.llayout_gotoback ->
                {
                    val mIntent = Intent()
                    val bundle = Bundle()
                    bundle.putSerializable("csite", csite)
                    mIntent.putExtras(bundle)
                    setResult(Activity.RESULT_OK, mIntent)
                    finish()
                    this@Activity_ChargerSiteInfo.overridePendingTransition(R.anim.noanim, R.anim.push_down_out)
                }
                R.id.llayout_morepopup -> more_Popup!!.show(arg0)
            }
        }
    }

    companion object
    {
        // Bundle key under which the carousel page is saved and restored.
        private var STATE_POSITION = "STATE_POSITION"
    }
}
