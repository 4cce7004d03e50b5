/*
 * Runs the app's home screen: a map fragment showing site markers, a site-list fragment, a search
 * fragment, a header with three filter tabs, a draggable scan button and a sliding user menu.
 * Tapping a tab opens a PopupWindow, and the choices made there write the speed, orderby, isfree
 * and operator fields. getChargingSiteLists turns those fields into a query for
 * DBManager.findLocale and sorts the result, and refreshData hands it to the list fragment and the
 * map markers. Replies from the managers created in onCreate come back through the RslHandler
 * callbacks onSuccess and onFail, which switch on a MyConstant code. Most navigation replaces the
 * activity's own intent with a fresh one carrying a "to" extra and starts MedienActivity with it.
 */
package com.elnovia.icsp.search

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.PaintDrawable
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Html
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.amap.api.maps.model.LatLng
import com.elnovia.icsp.MedienActivity
import com.elnovia.icsp.R
import com.elnovia.icsp.adapter.Filteritem_Adapter
import com.elnovia.icsp.base.BaseActivity
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.ChargingSite
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.beans.UserData
import com.elnovia.icsp.beans.appVersionInfo
import com.elnovia.icsp.charger.ActivityPromotion
import com.elnovia.icsp.charger.Activity_ChargerSiteInfo
import com.elnovia.icsp.db.DBManager
import com.elnovia.icsp.manager.AppoinmentManager
import com.elnovia.icsp.manager.CheckChargingInfoManager
import com.elnovia.icsp.manager.CommManager
import com.elnovia.icsp.manager.LoginRegManager
import com.elnovia.icsp.manager.SiteInfoManager
import com.elnovia.icsp.manager.VersionUpdateManager
import com.elnovia.icsp.msg.UserMessage
import com.elnovia.icsp.po.ChargerOperator
import com.elnovia.icsp.scan.Activity_ScanQRCode
import com.elnovia.icsp.tools.util.SPUtil
import com.elnovia.icsp.ui.MyCenterTextView
import com.elnovia.icsp.ui.MyRoundHead
import com.elnovia.icsp.ui.SlideHolder
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.NewUtils
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler

import java.util.Collections

/**
 * 主页
 */
class MainActivity : BaseActivity(),  PopupWindow.OnDismissListener, RslHandler {
    /**
     * Counts taps on the hidden test-page button. Only the threshold check in hiddenTestPageEvent
     * reads it, and nothing resets it.
     */
    private var testPageClickCount = 0
    /**
     * Once set, it stays true for the life of this activity. The settings entry then adds a "type"
     * extra to the intent it starts.
     */
    private var testPageVisible = false
    /**
     * Whether a charge is in progress, as last set by onSuccess or onFail. isChaging draws the
     * scan button from it.
     */
    var ischarging = false
    /**
     * Created in onCreate. onStart uses it to request user data, and the GETUSRSTATUS branch of
     * onSuccess handles the reply.
     */
    lateinit var comm: CommManager
    /**
     * The applied free-only filter read by getChargingSiteLists. filter_kx holds the pending
     * choice, and filterSubmit or filterUIReset copy it here.
     */
    private var isfree = false
    /**
     * Millisecond timestamps of the last ACTION_DOWN and ACTION_UP on the scan button, compared on
     * release.
     */
    private var touchStart: Long = 0
    private var touchEnd: Long = 0
    /**
     * Set by the scan button's touch listener and returned from onTouch. True means the gesture is
     * consumed, so the button's click listener does not run.
     */
    private var isClick = false
    /**
     * Raw screen position at ACTION_DOWN, kept to measure how far the finger has moved by the time
     * it is released.
     */
    private var originX = 0
    private var originY = 0
    /**
     * The header tab picked by the last setHeadTextByFilter call. That method must assign it
     * before anything reads it.
     */
    lateinit var mtv: MyCenterTextView

    /** 版本更新管理类  */
    private var vum = VersionUpdateManager(this)
    /**
     * The system-message dialog built by popupMessageDialog. Each new message replaces the
     * reference, and the close icon cancels whichever dialog it currently holds.
     */
    private var noticeDialog: AlertDialog? = null
    /**
     * The charging animation started by isChaging. It is kept so it can be stopped when charging
     * ends or, in onResume, when no user is logged in.
     */
    private var anim: AnimationDrawable? = null
    /**
     * Operator buttons created by filterShow, collected so that filterOperatorAll can deselect
     * them.
     */
    private val operatorFilterList = ArrayList<Button>()
    /**
     * Operators picked in the panel, keyed by group_detail_id. The operator buttons toggle
     * entries, and filterSubmit joins the keys into operator.
     */
    private val operatorMap = HashMap<String, String>()
    /**
     * Reloaded from DBManager.operatorList each time the full filter panel opens. filterShow
     * indexes it by grid slot.
     */
    private var operatorlist: List<ChargerOperator> = ArrayList()
    /**
     * Comma-joined operator keys, sent as the "operator" query parameter. Empty or blank means no
     * operator filter is applied.
     */
    private var operator = ""
    lateinit var sifm: SiteInfoManager
    /**
     * Read once when the activity is constructed. The drag clamp in onCreate keeps the scan button
     * inside these bounds.
     */
    private var screenWidth = CommUtil.screenWidth
    private var screenHeight: Int = CommUtil.screenHeight
    /**
     * Rebuilt from the matching string array each time a speed or sort list popup opens.
     */
    lateinit var filteritemadapter: Filteritem_Adapter
    /**
     * Created in onCreate. It starts the charging-status and system-message checks.
     */
    lateinit var ccif: CheckChargingInfoManager
    /**
     * Shows the map. refreshData and the UPDATESITE reply push site lists into its markers, and
     * onKeyDown reads its info panel.
     */
    lateinit var fragmentFindPile: FragmentFindPile
    lateinit var fragmentSearch: FragmentSearch
    /**
     * Receives sorted site lists from refreshData and from the UPDATESITE reply. onKeyDown closes
     * it when it is the top fragment.
     */
    lateinit var siteListFragment: SiteListFragment

    /**
     * Raw position of the previous touch event. Each ACTION_MOVE moves the view by the difference
     * from here and then updates these.
     */
    private var lastX = 0
    private var lastY = 0

    // 连续点击5次后开放测试页面
    private val hiddenTestPageEvent: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            ++testPageClickCount
            if (testPageClickCount >= 5) {
                testPageVisible = true
            }
        }
    }

    /**
     * The order here matters. The fragments and the three managers must exist before
     * checkChargingInfo, the system-message check and replFrag run. The launch extras are read
     * before any click handler has a chance to replace the activity's intent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_slidingmenu_v2)
        val actionBar = supportActionBar
        actionBar?.setTitle(null)
        // Must be assigned before the link branch below uses it.
        loginRegManager = LoginRegManager(this@MainActivity)
        val intent_login = intent
        // When the activity is opened through a URI, only its "code" query parameter is used. It
        // is passed to sntUserValidate and is null when the parameter is absent.
        val uri_re = intent_login.data
        if (uri_re != null) {
            val url = uri_re.toString()
            val scheme = uri_re.scheme
            val host = uri_re.host
            val port = uri_re.port
            val path = uri_re.path
            val encodedPath = uri_re.encodedPath
            val queryString = uri_re.query
            val systemInfo = uri_re.getQueryParameter("code")
            loginRegManager.sntUserValidate(systemInfo)
        }
        // Runs on every creation. The UPDATEVERSION branch of onSuccess shows a dialog only when
        // the update is mandatory.
        vum.checkUpdate(true)
        fragmentFindPile = FragmentFindPile.newInstance()
        fragmentSearch = FragmentSearch.newInstance()
        siteListFragment = SiteListFragment.newInstance()
        (findViewById(R.id.my_tx_first) as MyCenterTextView).setOnClickListener(FilterClick())
        (findViewById(R.id.my_tx_sec) as MyCenterTextView).setOnClickListener(FilterClick())
        (findViewById(R.id.my_tx_thir) as MyCenterTextView).setOnClickListener(FilterClick())
        (findViewById(R.id.rlayout_scanqrcode) as LinearLayout).setOnClickListener(FilterClick())
        (findViewById(R.id.slideHolder) as SlideHolder).setAllowInterceptTouch(false)
        (findViewById(R.id.slideHolder) as SlideHolder).setOnSlideListener(object : SlideHolder.OnSlideListener {
            // The dimming mask is hidden once the menu has finished closing. Nothing happens here
            // when it opens.
            override fun onSlideCompleted(opened: Boolean) {
                if (!opened) {
                    (findViewById(R.id.view_mask) as View).visibility = View.GONE
                }
            }
        })
        ccif = CheckChargingInfoManager(this)
        sifm = SiteInfoManager(this)
        comm = CommManager(this)
        // onSuccess and onFail handle the CHARING and NOCHARING codes by updating ischarging and
        // calling isChaging.
        checkChargingInfo()
        // The SYSMSG branch of onSuccess handles system messages and shows at most the first one.
        ccif.checkSysMessage("1")
        // The find-pile fragment is shown; launch extras choose a page on top: to, and optionally
        // type and orderno, are routed through intent2w.
        replFrag(fragmentFindPile)
        val bun = getIntent().extras
        if (bun != null) {
            // getInt returns 0 when "to" is absent. A bundle whose "type" counts as empty for
            // CommUtil.isNull goes to the one-argument intent2w.
            val to = bun.getInt("to")
            val type = bun.getString("type")
            if (CommUtil.isNull(type)) {
                intent2w(to)
            } else {
                intent2w(to, type, bun.getString("orderno"))
            }
        }

        (findViewById(R.id.btn_hiddenTestPage) as TextView).setOnClickListener(hiddenTestPageEvent)
        // One listener instance serves every slide-menu entry and switches on the clicked view's
        // id.
        val listen = MyMenuItemOnClick()
        (findViewById(R.id.riv_userpic) as MyRoundHead).setOnClickListener(listen)
        (findViewById(R.id.llayout_mycoupon) as LinearLayout).setOnClickListener(listen)
        (findViewById(R.id.llayout_mysetting) as LinearLayout).setOnClickListener(listen)
        (findViewById(R.id.tv_account) as TextView).setOnClickListener(listen)
        (findViewById(R.id.llayout_mymessages) as LinearLayout).setOnClickListener(listen)
        (findViewById(R.id.llayout_myinvoice) as LinearLayout).setOnClickListener(listen)
        (findViewById(R.id.llayout_myorderlist) as LinearLayout).setOnClickListener(listen)
        (findViewById(R.id.llayout_myfav) as LinearLayout).setOnClickListener(listen)
        (findViewById(R.id.llayout_mybespeak) as LinearLayout).setOnClickListener(listen)
        (findViewById(R.id.iv_userinfo) as ImageView).setOnClickListener(FilterClick())
        (findViewById(R.id.llayout_mywallet) as LinearLayout).setOnClickListener(listen)


        (findViewById(R.id.rlayout_scanqrcode) as LinearLayout)
                .setOnTouchListener(object : View.OnTouchListener {
                    // Read on every touch, so the height after layout is used.
                    // It is the upper limit a drag may reach.
                    val topH: Int
                        get() = (findViewById(R.id.llayout_userinfo) as LinearLayout).getHeight()

                    // Makes the scan button draggable. ACTION_DOWN records the starting point,
                    // each ACTION_MOVE shifts the view by the finger's movement and clamps it, and
                    // ACTION_UP decides whether to consume the gesture. A false result lets a
                    // short tap reach the click listener.
                    override fun onTouch(v: View, event: MotionEvent): Boolean {
                        when (event.action and MotionEvent.ACTION_MASK) {
                            MotionEvent.ACTION_DOWN -> {
                                lastX = event.rawX.toInt()
                                lastY = event.rawY.toInt()
                                originX = lastX
                                originY = lastY
                                touchStart = System.currentTimeMillis()
                                isClick = false
                            }
                            MotionEvent.ACTION_MOVE -> {
                                val dx = event.rawX.toInt() - lastX
                                val dy = event.rawY.toInt() - lastY
                                // Any movement marks the gesture as consumed until ACTION_UP
                                // recomputes the flag.
                                isClick = true
                                var l = v.left + dx
                                var t = v.top + dy
                                var r = v.right + dx
                                var b = v.bottom + dy
                                // check bound
                                if (l < 0) {
                                    l = 0
                                    r = l + v.width
                                }
                                if (r > screenWidth) {
                                    r = screenWidth
                                    l = r - v.width
                                }
                                // The top limit is the height of the user-info bar, so the button
                                // cannot be dragged over that bar.
                                if (t < topH) {
                                    t = topH
                                    b = t + v.height
                                }
                                if (b > screenHeight) {
                                    b = screenHeight
                                    t = b - v.height
                                }
                                // The button is placed through its top and left margins. The right
                                // and bottom rules are cleared with 0 so that only the top-left
                                // anchoring applies.
                                val params = v.layoutParams as RelativeLayout.LayoutParams
                                params.setMargins(l, t, 0, 0)
                                params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0)
                                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0)
                                v.layoutParams = params
                                // Updated after each move so the next step is measured from here,
                                // not from the press.
                                lastX = event.rawX.toInt()
                                lastY = event.rawY.toInt()
                            }
                            MotionEvent.ACTION_UP -> {
                                // A press held long enough is consumed, and so is one that ends 10
                                // px or more from its start on either axis. Otherwise isClick
                                // becomes false and the tap reaches the click listener.
                                touchEnd = System.currentTimeMillis()
                                isClick = if ((touchEnd - touchStart) / 1000 > 0.1) {
                                    true
                                } else {
                                    Math.abs(lastX - originX) >= 10 || Math.abs(lastY - originY) >= 10
                                }
                            }
                        }
                        return isClick
                    }
                })
    }

    /**
     * No error code is handled. The screen is left as it is.
     */
    override fun onError(code: Int) {
    }

    /**
     * Handles each manager reply by its MyConstant code. Codes not listed here are ignored.
     */
    @SuppressLint("SetTextI18n")
    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        if (code == MyConstant.CHARING) {
            // The charging flag is read back from SharedPreferences through SPUtil rather than
            // from the reply, and defaults to false.
            ischarging = SPUtil.get(
                    applicationContext,
                    "ischarging",
                    false,
                    SPUtil.chargestatus) as Boolean
            isChaging()
        } else if (code == MyConstant.NOCHARING) {
            ischarging = false
            isChaging()
        } else if (code == MyConstant.FAV) {
            // Opens MedienActivity with "to" 19. The activity's own intent is replaced first, so
            // getIntent() no longer returns the launch intent after this.
            dialog.cancel()
            this.setIntent(Intent())
            this.getIntent().putExtra("to", 19)
            this.getIntent().setClass(this@MainActivity, MedienActivity::class
                    .java)
            startActivity(this@MainActivity.getIntent())
        } else if (code == MyConstant.GETUSRSTATUS) {
            // The reply content is parsed as UserData. The unpaid-order and coupon badges show
            // their counts when above zero and are cleared and hidden otherwise.
            val usr = JSON.parseObject(rslBe?.content, UserData::class.java)
            if (usr != null) {

                // Integer.parseInt throws NumberFormatException when ordercount is null or not
                // numeric.
                if (Integer.parseInt(usr.ordercount) > 0) {
                    (findViewById(R.id.tv_myorderlist_title) as TextView).setVisibility(View.VISIBLE)
                    (findViewById(R.id.tv_myorderlist_title) as TextView).setText(usr
                            .ordercount + "未支付")
                } else {
                    (findViewById(R.id.tv_myorderlist_title) as TextView).setText("")
                    (findViewById(R.id.tv_myorderlist_title) as TextView).setVisibility(
                            View.GONE)
                }
                if (Integer.valueOf(usr.promotioncount) > 0) {
                    // Records whether the user has coupons. The user-icon handler also clears it
                    // when the menu is opened while logged out.
                    ishavcoupon = true
                    (findViewById(R.id.tv_mycoupon_title) as TextView).setVisibility(View.VISIBLE)
                    (findViewById(R.id.tv_mycoupon_title) as TextView?)!!.text = usr.promotioncount
                } else {
                    ishavcoupon = false
                    (findViewById(R.id.tv_mycoupon_title) as TextView?)!!.text = ""
                    (findViewById(R.id.tv_mycoupon_title) as TextView).setVisibility(
                            View.GONE)
                }
            }
        } else if (code == MyConstant.UPDATEVERSION) {
            val appVInfo: appVersionInfo? = JSON.parseObject(rslBe?.content, appVersionInfo::class.java)
            if (appVInfo != null) {
                // 判断是否强制更新
                if ("1" == appVInfo.ismandatoryupdate) {
                    vum.showNoticeDialog(this@MainActivity, true, appVInfo)
                }
            }
        } else if (code == MyConstant.SYSMSG) {
            if (rslBe != null) {
                if (rslBe.content != null && "" != rslBe.content) {
                    // Only the first message in the parsed array is considered.
                    val msgs = JSON.parseArray(rslBe.content, UserMessage::class.java)
                    if (msgs.size > 0) {
                        val msg = msgs.get(0)
                        // The dialog is shown when no id is stored yet or the stored id differs
                        // from this message's id. The message's id is then saved in either case.
                        val old_sys_msg_id = SPUtil.get(SPUtil.sp_system_msg_id, SPUtil.chargerecord)
                        if (old_sys_msg_id == null
                                || old_sys_msg_id != Integer.valueOf(msg.messageid)) {
                            popupMessageDialog(msg)
                        }
                        SPUtil.save(SPUtil.sp_system_msg_id, msg.messageid,
                                SPUtil.chargerecord)
                    }
                }
            }
        } else if (code == MyConstant.UPDATESITE) {
            // Clears the flag that makes onResume ask for a site update. One fresh query then
            // feeds both the list and the map.
            SPUtil.save(SPUtil.sp_dataUpdateAble, "false",
                    SPUtil.otherchargerecord)
            val list = getChargingSiteLists() as ArrayList<ChargingSite>
            siteListFragment.refreshData(list)
            fragmentFindPile.upMapMarker(list)
        }

    }

    /**
     * Builds and shows a dialog from the system-message layout, with the message title and
     * HTML-rendered content. It cannot be dismissed by touching outside it, but the back key and
     * the close icon both cancel it.
     */
    private fun popupMessageDialog(msg: UserMessage) {
        val builder = AlertDialog.Builder(this@MainActivity)
        val updateDialog = layoutInflater.inflate(
                R.layout.activity_system_msg_dialog, null) as LinearLayout
        // 在builder中保存的是上面加载的资源
        builder.setView(updateDialog)
        noticeDialog = builder.create()
        // show() runs before the text views are filled, so they are set on a dialog that is
        // already visible.
        noticeDialog?.show()
        //点击屏幕外是否消失
        noticeDialog?.setCanceledOnTouchOutside(false)
        noticeDialog?.setCancelable(true)
        val tv_title = updateDialog
                .findViewById(R.id.tv_msg_title) as TextView?
        val tv_content = updateDialog
                .findViewById(R.id.tv_msg_content) as TextView?

        val iv_close = updateDialog
                .findViewById(R.id.iv_close) as ImageView
        iv_close.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                noticeDialog!!.cancel()
            }
        })

        tv_title?.setText(msg.messagetitle)
        @Suppress("DEPRECATION")
        val htmlContent = Html.fromHtml(msg.messagecontent)
        tv_content?.setText(htmlContent)
    }
    /**
     * The menu header is refreshed on every start. For a logged-in user, the order and coupon
     * counts are requested again.
     */
    override fun onStart() {
        super.onStart()
        resetUserInfo()
        if (CommUtil.isLogin) {
            comm.getUserData()
        }
    }

    /**
     * resetUserInfo also runs in onStart, onResume and logout, so the header follows login-state
     * changes made on other pages.
     */
    override fun onPause() {
        super.onPause()
        resetUserInfo()
    }

    /**
     * Width in px of the collapse button, computed from 80 dp on first use and reused after that.
     */
    private var cw = 0

    /**
     * Handles failed replies by code, and ignores other codes. A failed charging check clears
     * ischarging, a failed favorites request shows a toast, and an SNT failure opens
     * MedienActivity with "to" 15 and the message s as "type".
     */
    override fun onFail(s: String?, code: Int) {
        if (code == MyConstant.NOCHARING) {
            ischarging = false
            isChaging()
        } else if (code == MyConstant.FAV) {
            dialog.cancel()
            ToastUtils.toast(getString(R.string.no_fav))
        } else if (code == MyConstant.SNT) {
            // s must be non-null for SNT, because s!! throws NullPointerException otherwise.
            if (s!! == ("")) {
                this.setIntent(Intent())
                this.getIntent().putExtra("to", 15)
                this.getIntent().putExtra("type", s)
                this.getIntent().setClass(this@MainActivity, MedienActivity::class.java)
                startActivity(this@MainActivity.getIntent())
            } else {
                this.setIntent(Intent())
                this.getIntent().putExtra("to", 15)
                this.getIntent().putExtra("type", s)
                this.getIntent().setClass(this@MainActivity, MedienActivity::class
                        .java)
                startActivity(this@MainActivity.getIntent())
            }
        }
    }

    /**
     * Returns the menu header to its logged-out look.
     */
    override fun logout() {
        resetUserInfo()
    }

    /**
     * Whether the last user data reported coupons. In this file it is only ever written.
     */
    private var ishavcoupon = false
    /**
     * Operator count and full row count from the last filterShow call. They are kept so the more
     * and collapse buttons can redraw the grid.
     */
    private var lens = 0
    private var rowS = 0


    /**
     * Pending choices from the full filter panel. filter_kx mirrors the free checkbox. The next
     * three follow speed choices 1-3 of btnFilterSpeed, and the last three follow its sort choices
     * 5-7. filterSubmit colours the third tab when any of them is set.
     */
    private var filter_kx = false
    private var filter_mc = false
    private var filter_kc = false
    private var filter_ck = false
    private var filter_nearest = false
    private var filter_lowest = false
    private var filter_most = false

    /**
     * Resets the panel to no filtering: free off, applied to isfree at once, speed and sort set to
     * "all", and operators cleared. The panel's view fields are lateinit and are only bound when
     * showFilterPopupWindow opens flag 3, so calling this earlier throws. The query changes on the
     * next refreshData.
     */
    fun filterUIReset() {
        val btn: Button
        filter_kx = false
        cb_filter_kx_t.isChecked = filter_kx
        isfree = filter_kx
        btn = btn_filter_speed_all_t
        btnFilterSpeed(0, btn)
        btnFilterSpeed(4, btn_filter_orderby_all_t)
        filterOperatorAll()
    }

    /**
     * Drops every picked operator and deselects the operator buttons.
     */
    private fun filterOperatorAll() {
        operator = ""
        operatorMap.clear()
        for (btn in operatorFilterList) {
            btn.isSelected = false
        }
    }

    /**
     * Called whenever a filter popup closes, whichever tab opened it. It returns all three tab
     * icons to their idle look.
     */
    override fun onDismiss() {
        (findViewById(R.id.my_tx_first) as MyCenterTextView)
                .setDrawableRight(R.drawable.toolbar_icon_sort)
        (findViewById(R.id.my_tx_sec) as MyCenterTextView)
                .setDrawableRight(R.drawable.toolbar_icon_sort)
        (findViewById(R.id.my_tx_thir) as MyCenterTextView)
                .setDrawableRight(R.drawable.icon_filter_default)
    }

    /**
     * Starts the charging check. The reply is handled by the CHARING and NOCHARING branches.
     */
    fun checkChargingInfo() {
        ccif.checkChargingInfo()
    }

    /**
     * Redraws the menu header from CommUtil. When logged out, the name is hidden and the account
     * line shows the login prompt. When logged in, the name shows only if it is non-empty, and the
     * account line shows the account. The avatar is reloaded each time.
     */
    fun resetUserInfo() {
        /** 头像  */
        val head = findViewById(R.id.riv_userpic) as MyRoundHead
        if (!CommUtil.isLogin) {
            (findViewById(R.id.tv_username) as TextView).visibility = View.GONE
            (findViewById(R.id.tv_account) as TextView).text = Html
                    .fromHtml("点这里登录")
        } else {
            if (TextUtils.isEmpty(CommUtil.username)) {
                (findViewById(R.id.tv_username) as TextView).visibility = View.GONE
            } else {
                (findViewById(R.id.tv_username) as TextView).visibility = View.VISIBLE
                (findViewById(R.id.tv_username) as TextView).text = CommUtil.username
            }
            (findViewById(R.id.tv_account) as TextView).text = CommUtil.account
        }
        NewUtils.adapterUserHeadImage(
                head as ImageView,
                null)
    }

    /**
     * Selects one button in the panel's speed row (ix 0-3) or sort row (ix 4-7). Every child of
     * that row is deselected and greyed, then btn is selected and coloured. The when block sets
     * the matching flags, writes speed or orderby directly and updates the tab label. For example,
     * ix 6 sets only filter_lowest and orderby = "price" and labels tab 2, leaving the speed row
     * alone. Every child of the row must be a Button, as the cast requires.
     */
    private fun btnFilterSpeed(ix: Int, btn: Button) {
        if (ix < 4) {
            for (i in 0 until (ln_charge_type_t as LinearLayout)
                    .childCount) {
                (ln_charge_type_t as LinearLayout)
                        .getChildAt(i).isSelected = false
                ((ln_charge_type_t as LinearLayout)
                        .getChildAt(i) as Button)
                        .setTextColor(0xFF333333.toInt())
            }
        } else {
            for (i in 0 until (ln_order_t as LinearLayout)
                    .childCount) {
                (ln_order_t as LinearLayout).getChildAt(i).isSelected = false
                ((ln_order_t as LinearLayout)
                        .getChildAt(i) as Button)
                        .setTextColor(0xFF333333.toInt())
            }
        }
        btn.isSelected = true
        val color = ContextCompat.getColor(this, R.color.filter_check)
        btn.setTextColor(color)
        when (ix) {
            0 -> {
                filter_mc = false
                filter_kc = false
                filter_ck = false
                speed = ""
                setHeadTextByFilter(1, "不限快慢充", 0)
            }
            1 -> {
                filter_mc = true
                filter_kc = false
                filter_ck = false
                speed = "1"
                setHeadTextByFilter(1, "慢充", 1)
            }
            2 -> {
                filter_mc = false
                filter_kc = true
                filter_ck = false
                speed = "2"
                setHeadTextByFilter(1, "快充", 1)
            }
            3 -> {
                filter_mc = false
                filter_kc = false
                filter_ck = true
                speed = "3"
                setHeadTextByFilter(1, "超快充", 1)
            }
            4 -> {
                filter_nearest = false
                filter_lowest = false
                filter_most = false
                orderby = ""
                setHeadTextByFilter(2, "综合排序", 0)
            }
            5 -> {
                filter_nearest = true
                filter_lowest = false
                filter_most = false
                orderby = "distance"
                setHeadTextByFilter(2, "距离最近", 1)
            }
            6 -> {
                filter_nearest = false
                filter_lowest = true
                filter_most = false
                orderby = "price"
                setHeadTextByFilter(2, "价格最低", 1)
            }
            7 -> {
                filter_nearest = false
                filter_lowest = false
                filter_most = true
                orderby = "free"
                setHeadTextByFilter(2, "空闲桩最多", 1)
            }
        }
    }

    /**
     * When the stored update flag is "true", a site update is requested; the UPDATESITE branch of
     * onSuccess sets the flag back to false. The charging animation is stopped while no user is
     * logged in.
     */
    override fun onResume() {
        super.onResume()
        resetUserInfo()
        val dataUpdateAble = SPUtil.get(SPUtil.sp_dataUpdateAble, SPUtil.otherchargerecord)
        if ("true" == dataUpdateAble) {
            sifm.updateSiteInfo()
        }
        val ad = anim
        if (!CommUtil.isLogin && ad != null) {
            if (anim != null) {
                if (anim!!.isRunning) {
                    anim!!.stop()
                }
            }
        }
    }

    /**
     * Copies a string-array resource into a List, keeping resource order. The list popup shows
     * these rows, and a row's position is the index passed to setHeadText.
     */
    private fun initArrayData(id: Int): List<String> {
        val arr = resources.getStringArray(id)
        return arr.indices.map { arr[it] }
    }

    /**
     * Applies a choice from the speed (idx 1) or sort (idx 2) list popup: the tab label is
     * updated, the position is mapped to a code and the data is refreshed. For example, sort
     * position 2 sets orderby = "price" and calls refreshData(true). idx 3 changes nothing,
     * because neither branch matches it.
     */
    private fun setHeadText(idx: Int, text: String, index: Int) {
        if (3 != idx) {
            setHeadTextByFilter(idx, text, index)
        }
        when (idx) {
            1 -> {
                when (index) {
                    0 -> speed = ""
                    1 -> speed = "2"
                    2 -> speed = "1"
                    3 -> speed = "3"
                }
                refreshData(false)
            }
            2 -> {
                when (index) {
                    0 -> orderby = ""
                    1 -> orderby = "distance"
                    2 -> orderby = "price"
                    3 -> orderby = "free"
                }
                refreshData(true)
            }
        }
    }

    /**
     * Runs one query with the current filters and always pushes the result to the map markers.
     * With isOrderby set, the list fragment gets the result too. A real sort (distance, price or
     * free) first switches the view to the list and sets the toggle icon to the map icon.
     */
    fun refreshData(isOrderby: Boolean) {
        val list = getChargingSiteLists() as MutableList<ChargingSite>
        if (isOrderby) {
            if ("distance" == orderby || "price" == orderby || "free" == orderby) {
                (findViewById(R.id.iv_convert) as ImageView).setImageResource(R.drawable.home_icon_map)
                dialog.cancel()
                replFrag(siteListFragment)
            }
            siteListFragment.refreshData(list)
        }
        fragmentFindPile.upMapMarker(list)
    }


    /**
     * 查询桩的信息
     */
    fun getChargingSiteLists(searchkey: String = ""): List<ChargingSite> {
        // Builds the parameters for DBManager.findLocale from the current filter fields, then
        // sorts the returned list with a SortComparator built from the chosen field and direction.
        val param = HashMap<String, String>()
        // A blank or whitespace-only searchkey adds no parameter. A non-blank one is passed
        // untrimmed.
        if(searchkey.trim().isNotEmpty()){
            param.put("searchkey", searchkey)
        }
        if (CommUtil.isLogin) {
            // A logged-out query sends "0" as UIDF.
            param["UIDF"] = CommUtil.account
        } else {
            param["UIDF"] = "0"
        }
        // 空闲充电桩
        if (isfree) {
            param["available"] = "0"
        }

        // 是否选择快慢充
        when (speed) {
            "1" -> param["speed_mc"] = "1"
            "2" -> param["speed_kc"] = "2"
            "3" -> param["speed_ck"] = "3"
        }

        // 是否选择运营商
        if (operator.trim().isNotEmpty()) {
            param["operator"] = operator
        }
        // 排序
        var orderbyField = ""
        var orderbyAsc = "asc"
        var isDistanceSort = false
        // free sorts by "available" descending, and price sorts by "minimum" ascending. distance
        // sorts by "distance" ascending and also passes isDistanceSort to findLocale. An empty
        // orderby leaves the field empty.
        when (orderby) {
            "free" -> {
                orderbyField = "available"
                orderbyAsc = "desc"
            }
            "price" -> {
                orderbyField = "minimum"
            }
            "distance" -> {
                orderbyField = "distance"
                isDistanceSort = true
            }
        }
        val comp = SortComparator(orderbyField, orderbyAsc)

        // A missing latitude or longitude falls back to 0.0. Stored values must be Double, as the
        // casts require.
        var latl = 0.0
        var logl = 0.0
        if (MyApp.instance.getMap("latitude") != null) {
            latl = MyApp.instance.getMap("latitude") as Double
        }
        if (MyApp.instance.getMap("longitude") != null) {
            logl = MyApp.instance.getMap("longitude") as Double
        }
        val current = LatLng(latl, logl)
        val site_list = DBManager.findLocale(param, current, isDistanceSort)

        // Sorts in place, so the list from findLocale must be modifiable. Callers cast the result
        // to ArrayList or MutableList.
        Collections.sort(site_list, comp)
        return site_list
    }

    /**
     * Sets the label of tab 1 or 2, coloured when index is above 0 and grey otherwise. Any other
     * idx reuses whatever tab mtv last held.
     */
    private fun setHeadTextByFilter(idx: Int, text: String, index: Int) {
        when (idx) {
            1 -> mtv = findViewById(R.id.my_tx_first) as MyCenterTextView
            2 -> mtv = findViewById(R.id.my_tx_sec) as MyCenterTextView
        }
        mtv.setText(text)
        if (index > 0) {
            val color = ContextCompat.getColor(this, R.color.filter_check)
            mtv.setTextColor(color)
        } else {
            mtv.setTextColor(0xFF333333.toInt())
        }
        (findViewById(R.id.ln_filter) as LinearLayout).invalidate()
    }


    /**
     * One listener class for the header tabs, the scan button, the user icon and the panel's
     * controls, switching on the view id. A new instance is made for each view, but it holds no
     * state of its own.
     */
    inner class FilterClick : View.OnClickListener {
        override fun onClick(v: View?) {
            when (v?.id) {
                // Both the row and its checkbox toggle the free filter. The checkbox listener also
                // writes filter_kx, so both paths stay in step.
                R.id.llayout_filter_kx_t -> {
                    filter_kx = !filter_kx
                    cb_filter_kx_t.isChecked = filter_kx
                }
                R.id.btn_filter_speed_all_t -> btnFilterSpeed(0, btn_filter_speed_all_t)
                R.id.btn_filter_speed_mc_t -> btnFilterSpeed(1, btn_filter_speed_mc_t)
                R.id.btn_filter_speed_kc_t -> btnFilterSpeed(2, btn_filter_speed_kc_t)
                R.id.btn_filter_speed_ck_t -> btnFilterSpeed(3, btn_filter_speed_ck_t)
                R.id.btn_filter_orderby_all_t -> btnFilterSpeed(4, btn_filter_orderby_all_t)
                R.id.btn_filter_orderby_nearest_t -> btnFilterSpeed(5, btn_filter_orderby_nearest_t)
                R.id.btn_filter_orderby_lowest_t -> btnFilterSpeed(6, btn_filter_orderby_lowest_t)
                R.id.btn_filter_orderby_most_t -> btnFilterSpeed(7, btn_filter_orderby_most_t)
                // Toggles the slide menu. While logged out, every badge and wallet text is
                // cleared.
                R.id.iv_userinfo -> {
                    (findViewById(R.id.slideHolder) as SlideHolder).toggle()
                    if (!CommUtil.isLogin) {
                        (findViewById(R.id.tv_myorderlist_title) as TextView).setText("")
                        (findViewById(R.id.tv_myorderlist_title) as TextView).setVisibility(View.GONE)
                        (findViewById(R.id.tv_myfav_title) as TextView).setText("")
                        ishavcoupon = false
                        (findViewById(R.id.tv_mycoupon_title) as TextView?)!!.setText("")
                        (findViewById(R.id.tv_mycoupon_title) as TextView).setVisibility(View.GONE)
                        (findViewById(R.id.tv_mybespeak_title) as TextView).setText("")
                        (findViewById(R.id.tv_mywallet_content) as TextView).setText("")
                        (findViewById(R.id.tv_mywallet_title) as TextView).setText("")
                    }
                }
                R.id.btn_filter_reset_t -> filterUIReset()
                R.id.my_tx_first -> {
                    // idx records which tab opened the popup. The list's item listener passes it
                    // to setHeadText, and 3 opens the full panel instead of a list.
                    idx = 1
                    (findViewById(R.id.my_tx_first) as MyCenterTextView)
                            .setDrawableRight(R.drawable.toolbar_icon_sort_pressed)
                    showFilterPopupWindow(findViewById(R.id.ln_filter) as LinearLayout, idx)
                }
                R.id.my_tx_sec -> {
                    idx = 2
                    (findViewById(R.id.my_tx_sec) as MyCenterTextView)
                            .setDrawableRight(R.drawable.toolbar_icon_sort_pressed)
                    showFilterPopupWindow(findViewById(R.id.ln_filter) as LinearLayout, idx)
                }
                R.id.my_tx_thir -> {
                    idx = 3
                    (findViewById(R.id.my_tx_thir) as MyCenterTextView)
                            .setDrawableRight(R.drawable.icon_filter_active)
                    showFilterPopupWindow(findViewById(R.id.ln_filter) as LinearLayout,  idx)
                }
                // When logged in, the scanner starts. Otherwise MedienActivity opens with "to" 13,
                // the same page that toLoginPage uses.
                R.id.rlayout_scanqrcode -> if (CommUtil.isLogin) {
                    val asqrc = Activity_ScanQRCode(this@MainActivity, "", null)
                    asqrc.scanqrcode()
                } else {
                    val intent = Intent()
                    intent.putExtra("to", 13)
                    intent.setClass(this@MainActivity, MedienActivity::class
                            .java)
                    this@MainActivity.startActivity(intent)
                }
            }
        }
    }

    /**
     * Routes taps on the slide menu. Most entries need a network connection and then a login, and
     * show a toast when either is missing. The bespeak and invoice entries check only the login,
     * settings checks only the network, and the account text acts only when logged out.
     */
    internal inner class MyMenuItemOnClick : View.OnClickListener {
        // The enclosing activity, used by BespeakRslHandler to start the next page.
        val activity: MainActivity
            get() = this@MainActivity

        override fun onClick(v: View) {
            when (v.id) {
                R.id.llayout_mybespeak -> {
                    // When logged out, a toast is shown and MedienActivity opens with "to" 13.
                    if (!CommUtil.isLogin) {
                        ToastUtils.toast("您还没有登录!!!")
                        setIntent(Intent())
                        getIntent().putExtra("to", 13)
                        getIntent().setClass(this@MainActivity, MedienActivity::class.java)
                        startActivity(getIntent())
                    } else {
                        // The reservation is fetched first. Only a valid one opens the booking page.
                        val apm = AppoinmentManager(BespeakRslHandler(this))
                        apm.getBespeakOrder(CommUtil.account)
                    }
                }
                R.id.llayout_mycoupon -> {
                    if (CommUtil.isNetConn()) {
                        if (CommUtil.isLogin) {
                            setIntent(Intent())
                            getIntent().setClass(this@MainActivity, ActivityPromotion::class.java)
                            startActivity(getIntent())
                        } else {
                            ToastUtils.toast("请先登录")
                        }
                    } else {
                        ToastUtils.toast("网络中断，请稍后再试")
                    }
                }
                R.id.llayout_myfav -> {
                    if (CommUtil.isNetConn()) {
                        if (CommUtil.isLogin) {
                            // The FAV reply opens MedienActivity with "to" 19, and a FAV failure
                            // shows a toast.
                            sifm.getUserFav()
                        } else {
                            ToastUtils.toast("请先登录")
                        }
                    } else {
                        ToastUtils.toast("网络中断，请稍后再试")
                    }
                }
                R.id.llayout_myinvoice -> {
                    if (CommUtil.isLogin) {
                        setIntent(Intent())
                        getIntent().putExtra("to", 28)
                        getIntent().setClass(this@MainActivity, MedienActivity::class.java)
                        startActivity(getIntent())
                    } else {
                        ToastUtils.toast("请先登录")
                    }
                }
                R.id.llayout_mymessages -> {
                    if (CommUtil.isNetConn()) {
                        if (CommUtil.isLogin) {
                            setIntent(Intent())
                            getIntent().putExtra("to", 26)
                            getIntent().setClass(this@MainActivity, MedienActivity::class.java)
                            startActivity(getIntent())
                        } else {
                            ToastUtils.toast("请先登录")
                        }
                    } else {
                        ToastUtils.toast("网络中断，请稍后再试")
                    }
                }
                R.id.llayout_myorderlist -> {
                    if (CommUtil.isNetConn()) {
                        if (CommUtil.isLogin) {
                            setIntent(Intent())
                            getIntent().putExtra("to", 14)
                            getIntent().setClass(this@MainActivity, MedienActivity::class.java)
                            startActivity(getIntent())
                        } else {
                            ToastUtils.toast("请先登录")
                        }
                    } else {
                        ToastUtils.toast("网络中断，请稍后再试")
                    }
                }
                R.id.llayout_mysetting -> {
                    if (CommUtil.isNetConn()) {
                        setIntent(Intent())
                        getIntent().putExtra("to", 10)
                        // After five taps on the hidden button, settings is opened with an extra
                        // "type".
                        if (testPageVisible) {
                            getIntent().putExtra("type", "1000")
                        }
                        getIntent().setClass(this@MainActivity, MedienActivity::class.java)
                        startActivity(getIntent())
                    } else {
                        ToastUtils.toast("网络中断，请稍后再试")
                    }
                }
                R.id.llayout_mywallet -> {
                    if (CommUtil.isNetConn()) {
                        if (CommUtil.isLogin) {
                            setIntent(Intent())
                            getIntent().putExtra("to", 17)
                            getIntent().setClass(this@MainActivity, MedienActivity::class.java)
                            startActivity(getIntent())
                        } else {
                            ToastUtils.toast("请先登录")
                        }
                    } else {
                        ToastUtils.toast("网络中断，请稍后再试")
                    }
                }
                // Both the avatar and the account text need a network connection. The avatar opens
                // the login page or the user page depending on login state.
                R.id.riv_userpic -> {
                    if (CommUtil.isNetConn()) {
                        if (!CommUtil.isLogin) {
                            toLoginPage()
                        } else {
                            toUserInfoPage()
                        }
                    } else {
                        ToastUtils.toast("网络中断，请稍后再试")
                    }
                }
                R.id.tv_account -> {
                    if (CommUtil.isNetConn()) {
                        if (!CommUtil.isLogin) {
                            toLoginPage()
                        }
                    } else {
                        ToastUtils.toast("网络中断，请稍后再试")
                    }
                }
            }
        }
    }

    /**
     * Bound again each time showFilterPopupWindow opens. lv_filteritem is bound only for the list
     * popups, ln_charge_type_t and ln_order_t only for the full panel, and mask_filter for both.
     */
    lateinit var lv_filteritem: ListView
    lateinit var ln_charge_type_t: LinearLayout
    lateinit var ln_order_t: LinearLayout
    lateinit var mask_filter: TextView
    lateinit var ln_pop: RelativeLayout
    /**
     * Opens a full-width popup below anchor. flag 1 or 2 shows a list of speed or sort options.
     * flag 3 shows the full panel with the free switch, speed and sort rows, operator grid and
     * submit/reset buttons. Tapping mask_filter dismisses either kind, and every dismissal calls
     * onDismiss to restore the tab icons.
     */
    fun showFilterPopupWindow(anchor: View, flag: Int) {
        val pw = PopupWindow(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        val contentView: View
        if (3 != flag) {
            contentView =
                    LayoutInflater.from(this).inflate(R.layout.activity_filter_popupwindow, null)
            // Only flags 1 and 2 reach this branch, so the adapter is always rebuilt here.
            when (flag) {
                1 -> filteritemadapter = Filteritem_Adapter(this, initArrayData(R.array.speed))
                2 -> filteritemadapter = Filteritem_Adapter(this, initArrayData(R.array.orderby))
            }
            ln_pop = contentView.findViewById(R.id.ln_pop) as RelativeLayout
            mask_filter = contentView.findViewById(R.id.mask_filter) as TextView
            lv_filteritem = contentView.findViewById(R.id.lv_filteritem) as ListView
            ln_pop.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    pw.dismiss()
                }
            })
            lv_filteritem.setAdapter(filteritemadapter)
            lv_filteritem
                    .setOnItemClickListener(object : AdapterView.OnItemClickListener {
                        override fun onItemClick(
                                parent: AdapterView<*>,
                                view: View?,
                                position: Int,
                                id: Long) {
                            // Picking the text already shown on either tab calls setHeadText with
                            // idx 3, which changes nothing. Any other pick is applied to the tab
                            // that opened the popup.
                            if (parent.adapter is Filteritem_Adapter) {
                                val item = parent.adapter
                                        .getItem(position)
                                val name = item as String
                                pw.dismiss()
                                if (name != (findViewById(R.id.my_tx_first) as MyCenterTextView?)!!
                                                .text.toString() && name != (findViewById(R.id.my_tx_sec) as MyCenterTextView?)!!
                                                .text.toString()
                                ) {
                                    setHeadText(idx, name, position)
                                } else {
                                    setHeadText(3, name, position)
                                }
                            }
                        }
                    })
        } else {
            contentView = LayoutInflater.from(this).inflate(R.layout.activity_filter, null)
            llayout_filter_kx_t = contentView.findViewById(R.id.llayout_filter_kx_t) as LinearLayout
            cb_filter_kx_t = contentView.findViewById(R.id.cb_filter_kx_t) as CheckBox
            btn_filter_speed_all_t = contentView.findViewById(R.id.btn_filter_speed_all_t) as Button
            btn_filter_speed_mc_t = contentView.findViewById(R.id.btn_filter_speed_mc_t) as Button
            btn_filter_speed_kc_t = contentView.findViewById(R.id.btn_filter_speed_kc_t) as Button
            btn_filter_speed_ck_t = contentView.findViewById(R.id.btn_filter_speed_ck_t) as Button
            btn_filter_orderby_all_t = contentView
                    .findViewById(R.id.btn_filter_orderby_all_t) as Button
            btn_filter_orderby_nearest_t = contentView
                    .findViewById(R.id.btn_filter_orderby_nearest_t) as Button
            btn_filter_orderby_lowest_t = contentView
                    .findViewById(R.id.btn_filter_orderby_lowest_t) as Button
            btn_filter_orderby_most_t = contentView
                    .findViewById(R.id.btn_filter_orderby_most_t) as Button
            btn_filter_submit_t = contentView.findViewById(R.id.btn_filter_submit_t) as Button
            btn_filter_reset_t = contentView.findViewById(R.id.btn_filter_reset_t) as Button
            ln_charge_type_t = contentView.findViewById(R.id.ln_charge_type_t) as LinearLayout
            ln_order_t = contentView.findViewById(R.id.ln_order_t) as LinearLayout
            llayout_operator_t = contentView.findViewById(R.id.llayout_operator_t) as LinearLayout
            mask_filter = contentView.findViewById(R.id.mask_filter) as TextView
            llayout_filter_kx_t.setOnClickListener(FilterClick())
            cb_filter_kx_t
                    .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                            filter_kx = isChecked
                        }
                    })
            // The "all" buttons start selected. The applied speed and orderby below then move the
            // selection to match the current filters.
            btn_filter_speed_all_t.isSelected = true
            btn_filter_speed_all_t.setOnClickListener(FilterClick())
            btn_filter_speed_mc_t.setOnClickListener(FilterClick())
            btn_filter_speed_kc_t.setOnClickListener(FilterClick())
            btn_filter_speed_ck_t.setOnClickListener(FilterClick())
            btn_filter_orderby_all_t.setOnClickListener(FilterClick())
            btn_filter_orderby_all_t.isSelected = true
            btn_filter_orderby_nearest_t.setOnClickListener(FilterClick())
            btn_filter_orderby_lowest_t.setOnClickListener(FilterClick())
            btn_filter_orderby_most_t.setOnClickListener(FilterClick())
            btn_filter_submit_t
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            pw.dismiss()
                            filterSubmit()
                        }

                    })
            btn_filter_reset_t.setOnClickListener(FilterClick())
            // Rows of four. 9 operators give 9 / 4 = 2 full rows plus 1 for the remainder, so 3
            // rows. 3 operators give 0, which is raised to 1, and 8 operators give exactly 2. The
            // grid always opens collapsed.
            operatorlist = DBManager.operatorList
            val len = operatorlist.size
            if (len > 0) {
                var rows = len / 4
                val rowmod = len % 4
                if (rows == 0) {
                    rows = 1
                } else if (rowmod > 0) {
                    rows++
                }
                filterShow(rows, len, true)
            }
            // The panel is seeded from the applied isfree, speed and orderby, so reopening it
            // shows the current filters.
            cb_filter_kx_t.isChecked = isfree
            if ("" == speed) {
                btnFilterSpeed(0, btn_filter_speed_all_t)
            } else if ("1" == speed) {
                btnFilterSpeed(1, btn_filter_speed_mc_t)
            } else if ("2" == speed) {
                btnFilterSpeed(2, btn_filter_speed_kc_t)
            } else if ("3" == speed) {
                btnFilterSpeed(3, btn_filter_speed_ck_t)
            }
            when (orderby) {
                "" -> btnFilterSpeed(4, btn_filter_orderby_all_t)
                "free" -> btnFilterSpeed(7, btn_filter_orderby_most_t)
                "price" -> btnFilterSpeed(6, btn_filter_orderby_lowest_t)
                "distance" -> btnFilterSpeed(5, btn_filter_orderby_nearest_t)
            }
        }
        mask_filter.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                pw.dismiss()
            }
        })
        // Lets onDismiss restore the tab icons however the popup is closed.
        pw.setOnDismissListener(this)
        pw.width = ViewGroup.LayoutParams.MATCH_PARENT
        pw.height = ViewGroup.LayoutParams.MATCH_PARENT
        pw.contentView = contentView
        pw.isFocusable = true
        pw.isOutsideTouchable = true
        val pd = PaintDrawable(0x55000000)
        pw.setBackgroundDrawable(pd)
        // Below API 24, the popup drops down from the anchor and is then resized to wrap its
        // content height. From API 24 on, it is placed just below the anchor and sized to the rest
        // of the screen. For example, an anchor at y 200 with height 100 on a 1920 px screen gives
        // y 300 and height 1620.
        if (Build.VERSION.SDK_INT < 24) {
            pw.showAsDropDown(anchor)
            pw.update(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        } else {
            val location = IntArray(2)
            anchor.getLocationOnScreen(location)
            val offsetY = location[1] + anchor.getHeight()
            val screenHeight: Int = CommUtil.screenHeight
            pw.height = screenHeight - offsetY

            pw.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, offsetY)

        }
    }

    /**
     * 处理自定义按钮组
     */
    private fun filterShow(rowss: Int, len: Int, isHide: Boolean) {
        // Rebuilds the operator grid in llayout_operator_t, four buttons per row. When collapsed
        // and there are more than two rows, slot 7 becomes a "more" button that redraws the grid
        // expanded. When expanded, a collapse button follows the last operator. rowss and len are
        // saved in rowS and lens for those redraws.
        var rows = rowss
        var ll_item: LinearLayout
        llayout_operator_t.removeAllViews()
        var btn_operator: Button
        var ll: LinearLayout
        var c = 0
        rowS = rows
        lens = len
        if (isHide) {
            // The collapsed view always draws two rows. With four or fewer operators, the second
            // row stays empty because the slot check fails.
            rows = 2
        }
        for (i in 0 until rows) {
            ll = LinearLayout(this)
            ll.setPadding(CommUtil.dip2px(10f), CommUtil.dip2px(5f), CommUtil.dip2px(5f), 0)
            ll.orientation = LinearLayout.HORIZONTAL
            ll.gravity = Gravity.CENTER_VERTICAL
            var LP_MW = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            for (i1 in 0..3) {
                var btnWH: Int
                btnWH = CommUtil.dip2px(30f)
                var lnParams = LinearLayout.LayoutParams(0, btnWH, 1.0f)
                lnParams.setMargins(5, 5, 5, 5)
                // The slot index is i * 4 + i1, so row 1, column 2 is operator 6. Slots past len
                // are skipped.
                if (i * 4 + i1 < len) {
                    btn_operator = Button(this)
                    btn_operator
                            .setBackgroundResource(R.drawable.button_filter_style_selector)
                    // Only when collapsed with more than two rows does this last visible slot
                    // become "more" instead of operator 7.
                    if (i == 1 && i1 == 3 && rowS > 2 && isHide) {
                        btn_operator.text = "更多>>"
                        val colorHide = ContextCompat.getColor(this, R.color.filter_check)
                        btn_operator.setTextColor(colorHide)
                        btn_operator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F)
                        btn_operator.isSelected = false
                        btn_operator
                                .setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        filterShow(rowS, lens, false)
                                    }
                                })
                    } else {
                        val id = i * 4 + i1
                        btn_operator.id = id
                        btn_operator.text = operatorlist.get(id).abbreviation
                        btn_operator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F)
                        val group_detail_id = operatorlist
                                .get(id).group_detail_id
                        // Selection is restored from operatorMap, so redrawing keeps the operators
                        // already picked.
                        val isSelected = operatorMap.containsKey(group_detail_id)
                        btn_operator.isSelected = isSelected
                        if (isSelected) {
                            val color = ContextCompat.getColor(this, R.color.filter_check)
                            btn_operator.setTextColor(color)
                        } else {
                            btn_operator.setTextColor(0xFF333333.toInt())
                        }
                        btn_operator
                                .setOnClickListener(OperatorFilterButtonOnClickLinstener(operatorlist
                                        .get(id).group_detail_id!!))
                        // Collected so that filterOperatorAll can deselect it later.
                        operatorFilterList.add(btn_operator)
                    }
                    val btnW = CommUtil.dip2px(70f)
                    btnWH = CommUtil.dip2px(30f)
                    btn_operator.layoutParams = LinearLayout.LayoutParams(btnW, btnWH)
                    btn_operator.setPadding(5, 5, 5, 5)
                    // addView with lnParams replaces the fixed 70 x 30 dp params set above, so
                    // each button takes an equal weighted share of its row at 30 dp high.
                    ll.addView(btn_operator, lnParams)
                }
            }
            llayout_operator_t.addView(ll, LP_MW)
            if (i == rows - 1) {
                // Number of buttons in the last row, which decides where the collapse button goes.
                c = ll.childCount
            }
        }
        if (!isHide) {
            // Worked placement: 9 operators expanded leave 1 button in the last row, so c = 1 and
            // the collapse button shares that row with weight 3 and a left margin of 15. With 12
            // operators, c = 4 and it gets its own row.
            if (rowS > 2) {
                btn = Button(
                        this@MainActivity
                                .getApplicationContext())
                btn.setPadding(5, 5, 5, 5)
                btn.text = "收起<<"
                val colorShow = ContextCompat.getColor(this, R.color.filter_check)
                btn.setTextColor(colorShow)
                if (cw == 0) {
                    cw = CommUtil.dip2px(80f)
                }
                btn.layoutParams = LinearLayout.LayoutParams(cw,
                        CommUtil.dip2px(30f))
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                btn.setBackgroundResource(R.drawable.button_filter_style_selector)
                ll_item = LinearLayout(this)
                ll_item.orientation = LinearLayout.HORIZONTAL
                ll_item.gravity = Gravity.RIGHT
                if (c < 4) {
                    var LP_MW = LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.WRAP_CONTENT, (4 - c).toFloat())
                    LP_MW.setMargins((4 - c) * 5, 5, 5, 5)
                    ll_item.layoutParams = LP_MW
                    ll_item.addView(btn)
                    (llayout_operator_t.getChildAt(llayout_operator_t
                            .childCount - 1) as LinearLayout).addView(ll_item)
                } else {
                    val LP_MW = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT)
                    ll_item.layoutParams = LP_MW
                    ll_item.addView(btn)
                    llayout_operator_t.addView(ll_item)
                }
                btn
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                filterShow(rowS, lens, true)
                            }
                        })
            }
        }
    }


    /**
     * Applied sort code: "", "distance", "price" or "free". getChargingSiteLists maps it to a sort
     * field and direction.
     */
    var orderby: String = ""
    /**
     * Applied speed code: "", "1", "2" or "3". Each non-empty code sends a different one of three
     * query parameters.
     */
    var speed: String = ""
    /**
     * The header tab (1 to 3) that opened the current popup.
     */
    var idx = 0
    lateinit var btn_filter_speed_all_t: Button
    lateinit var btn_filter_speed_mc_t: Button
    lateinit var btn_filter_speed_kc_t: Button
    lateinit var btn_filter_speed_ck_t: Button
    lateinit var btn_filter_orderby_all_t: Button
    lateinit var btn_filter_orderby_nearest_t: Button
    lateinit var btn_filter_orderby_lowest_t: Button
    lateinit var btn_filter_orderby_most_t: Button
    lateinit var btn_filter_reset_t: Button

    lateinit var llayout_filter_kx_t: LinearLayout
    lateinit var llayout_operator_t: LinearLayout

    lateinit var cb_filter_kx_t: CheckBox

    /**
     * Toggles one operator key in operatorMap and flips the button's selected look and colour to
     * match. filterSubmit reads only the keys, so the stored operatorname value does not reach the
     * query.
     */
    inner class OperatorFilterButtonOnClickLinstener(operatorid: String) : View.OnClickListener {
        var operatorid = ""
        var operatorname: String = ""
        override fun onClick(v: View) {
            val btn = v as Button
            if (operatorMap.containsKey(operatorid)) {
                operatorMap.remove(operatorid)
                btn.isSelected = false
                btn.setTextColor(0xFF333333.toInt())
            } else {
                operatorMap.put(operatorid, operatorname)
                btn.isSelected = true
                val color = ContextCompat.getColor(getBaseContext(), R.color.filter_check)
                btn.setTextColor(color)
            }
        }

        /**
         * Copies the constructor argument into the field that onClick reads.
         */
        init {
            this.operatorid = operatorid
        }
    }

    /**
     * Joins the picked operator keys with commas. For example, keys "a" and "b" build "a,b," and
     * the trailing comma is cut to give "a,b". The order follows HashMap iteration. It then
     * colours the third tab when any filter is pending, copies filter_kx to isfree and refreshes
     * the data with sorting.
     */
    private fun filterSubmit() {
        operator = ""
        if (operatorMap.size > 0) {
            for (key in operatorMap.keys) {
                operator += "$key,"
            }
            if (operator.lastIndexOf(",") > 0) {
                operator = operator.substring(0,
                        operator.length - 1)
            }
        }
        if (filter_kx || filter_mc || filter_kc || filter_ck || filter_nearest || filter_lowest || filter_most || !operator.isEmpty()) {
            (findViewById(R.id.my_tx_thir) as MyCenterTextView).setDrawableRight(R.drawable.icon_filter_active)
            val color = ContextCompat.getColor(this, R.color.filter_check)
            (findViewById(R.id.my_tx_thir) as MyCenterTextView).setTextColor(color)
        } else {
            (findViewById(R.id.my_tx_thir) as MyCenterTextView).setDrawableRight(R.drawable.icon_filter_default)
            (findViewById(R.id.my_tx_thir) as MyCenterTextView).setTextColor(0xFF333333.toInt())
        }
        isfree = filter_kx
        refreshData(true)
    }

    /**
     * Swaps the scan button's icon and label. While charging, the icon becomes the charging
     * animation, which is started in a loop. Otherwise the scan icon returns and any running
     * animation is stopped.
     */
    private fun isChaging() {
        if (ischarging) {
            (findViewById(R.id.iv_scanqrcode) as ImageView).setImageResource(R.drawable.charginganim)
            (findViewById(R.id.tv_scanqrcode) as TextView).text = "正在充电"
            anim = (findViewById(R.id.iv_scanqrcode) as ImageView?)!!.getDrawable() as AnimationDrawable
            anim!!.setOneShot(false)
            anim!!.start()
        } else {
            (findViewById(R.id.iv_scanqrcode) as ImageView).setImageResource(R.drawable.ic_scanning_charge)
            (findViewById(R.id.tv_scanqrcode) as TextView).text = "扫码充电"
            if (anim != null) {
                if (anim!!.isRunning()) {
                    anim!!.stop()
                }
            }
        }
    }

    private fun toLoginPage() {
        gotoPage(13)
    }


    private fun toUserInfoPage() {
        gotoPage(20)
    }

    /**
     * Replaces the activity's intent with a new one carrying "to" = type and starts
     * MedienActivity. After this, getIntent() no longer returns the launch intent.
     */
    private fun gotoPage(type: Int) {
        this.setIntent(Intent())
        this.getIntent().putExtra("to", type)
        this.getIntent().setClass(this@MainActivity, MedienActivity::class.java)
        this@MainActivity.startActivity(this.getIntent())
    }

    /**
     * Opens the site-detail page with the current position (0.0 when unknown), the stored charging
     * flag and isbespeak. It uses CLEAR_TOP and request code 7.
     */
    fun gotoChargerSiteInfo(isbespeak: Boolean) {
        this.setIntent(Intent())
        val mBundle = Bundle()
        val dblngTemp = MyApp.instance.getMap("longitude") as? Double ?: 0.0
        mBundle.putDouble("positionLon", dblngTemp)
        val dbltatTemp = MyApp.instance.getMap("latitude") as? Double ?: 0.0
        mBundle.putDouble("positionLat", dbltatTemp)
        mBundle.putBoolean("ischarging", SPUtil.get(MyApp.instance, "ischarging", false, SPUtil.chargestatus) as Boolean)
        mBundle.putBoolean("isbespeak", isbespeak);
        getIntent().putExtras(mBundle)
        getIntent().setClass(this, Activity_ChargerSiteInfo::class.java)
        getIntent().flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivityForResult(getIntent(), 7)
    }

    /**
     * The back key works through a chain: first it hides the map's info panel, then it closes the
     * slide menu, then it closes the site list when that fragment is on top, and only then does it
     * run the exit-by-two-taps helper. The back key never reaches super.onKeyDown.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fragmentFindPile.view != null && fragmentFindPile.rlayout_simpleInfo.getVisibility() == View.VISIBLE) {
                fragmentFindPile.rlayout_simpleInfo.setVisibility(View.GONE)
                fragmentFindPile.rlayout_simpleInfo.startAnimation(fragmentFindPile.mHiddenAction)
            } else if ((findViewById(R.id.slideHolder) as SlideHolder).isOpened()) {
                (findViewById(R.id.slideHolder) as SlideHolder).close()
            } else {
                val fragmentName = siteListFragment.javaClass.simpleName
                val topFragment = getTopStackFragment()
                // 判断栈顶Fragment是否为站点列表,若是,则执行关闭操作
                if (topFragment != null && topFragment.name == fragmentName) {
                    siteListFragment.closePage()
                    return false
                }
                CommUtil.exitBy2Click(getApplicationContext())
            }
            return false
        } else {
            return super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Created at the start of onCreate. It validates the code carried by an opening link.
     */
    private lateinit var loginRegManager: LoginRegManager
    lateinit var btn_filter_submit_t: Button
    /**
     * The collapse button most recently built by filterShow.
     */
    lateinit var btn: Button
}
