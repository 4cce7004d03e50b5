/*
 * Hosts a single stack of fragments in the realtabcontent container, opens pages chosen by number,
 * and turns pushed charging messages into page changes. Callers pass a page number to intent2w.
 * From MainActivity it forwards the request to MedienActivity; otherwise it builds that page's
 * fragment and hands it to replFrag, which records it as the current fragment and pushes it on the
 * back stack under its class name. onCreate registers a local broadcast receiver whose messages go
 * to AnalysisMessage. That method reads a numeric code from the JSON and uses the companion
 * foreground flags to choose between pushing a ChargeRunningBeans to the stored charging fragments
 * and opening a page. The camera permission flow uses request code 999 and ends on either the scan
 * page or the manual number entry page.
 */
package com.elnovia.icsp.base

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.support.design.widget.AppBarLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import com.elnovia.icsp.FragmentBreakdown
import com.elnovia.icsp.FragmentChargeRunning
import com.elnovia.icsp.MedienActivity
import com.elnovia.icsp.R
import com.elnovia.icsp.beans.ChargePointInfo
import com.elnovia.icsp.beans.ChargeRunningBeans
import com.elnovia.icsp.charger.FragmentChargeAppo
import com.elnovia.icsp.charger.FragmentChargingReady
import com.elnovia.icsp.dialog.MyProgressDialog
import com.elnovia.icsp.login.FragmentLoginPsw
import com.elnovia.icsp.login.FragmentRegister
import com.elnovia.icsp.main.CarWebFragment
import com.elnovia.icsp.main.FragmentUsrFav
import com.elnovia.icsp.manager.DisposableManager
import com.elnovia.icsp.msg.FragmentMessage
import com.elnovia.icsp.order.FragmentInvoice
import com.elnovia.icsp.order.FragmentMyOrder
import com.elnovia.icsp.order.FragmentMyOrderDetail
import com.elnovia.icsp.order.FragmentOrderComplete
import com.elnovia.icsp.order.FragmentOrderSettlement
import com.elnovia.icsp.scan.FragmentInpuNum
import com.elnovia.icsp.scan.FragmentScan
import com.elnovia.icsp.search.MainActivity
import android.support.v4.content.LocalBroadcastManager
import com.elnovia.icsp.setting.FragmentSetingMain
import com.elnovia.icsp.setting.FragmentUserInfo
import com.elnovia.icsp.tools.util.SPUtil
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.LogCatUtil
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.wallet.Fragment_MyWallet
import com.galnomex.ggc.mybespeak.FragmentAppo
import org.json.JSONException
import org.json.JSONObject

open class BaseActivity : AppCompatActivity() {
    /**
     * Records which transaction kind ran last: replFrag sets it to 0 when it replaces, and addFrag
     * sets it to 1 when it adds.
     */
    private var callt: Int = 0
    /**
     * Built in onCreate, so it exists before any message arrives. AnalysisMessage dismisses it
     * when a start-charging request (6020) fails.
     */
    protected lateinit var dialog: MyProgressDialog

    /**
     * Set only by intent2w page 22. AnalysisMessage pushes beans to it while isChagringForeground
     * is true. The safe call skips the push if page 22 was never built in this activity.
     */
    var fragmentChargeRunning: FragmentChargeRunning? = null
    /**
     * Set by intent2w page 23. It receives the argument-less dealPush when a 6026 "prepare" result
     * fails while the ready page is in front.
     */
    var fragmentChargingReady: FragmentChargingReady? = null

    private lateinit var mMessageReceiver: MessageReceiver

    private var pageName: String? = null
    /**
     * Holds the last fragment given to replFrag, whether or not a transaction ran. The 6020 branch
     * checks its type, so reading it before any replFrag call throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var fragment: Fragment

    /**
     * replFrag overwrites this on every call, including calls with a null fragment, so it always
     * reflects the most recent request.
     */
    var isBarHide: Boolean = false
    /**
     * Filled only by page 16 from the CarWebFragment instance that newInstance returns.
     */
    var wv_content: WebView? = null
    /**
     * Permissions the scan page (18) needs; checkPermissions asks for whichever of these
     * findDeniedPermissions reports.
     */
    private var needPermissions: Array<String> = arrayOf(Manifest.permission.CAMERA)


    /**
     * The status-bar flag and portrait lock are applied before the subclass sets its content. The
     * receiver is registered here so that onDestroy can always unregister the lateinit field.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toolbarStyleSetting()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        registerMessageReceiver()// used for receive msg

        dialog = MyProgressDialog(this)
        dialog.setTitle(getString(R.string.dialog_show_title))
        val msg = getString(R.string.dialog_show_msg)
        dialog.setMessage(msg)
        dialog.setCancelable(true)
    }

    /**
     * Replaces the container's content with the fragment and records it on the back stack under
     * its simple class name. A second request for the page already on top is ignored. For example,
     * asking for FragmentMyOrder while the top entry is named "FragmentMyOrder" stores the new
     * instance in fragment but runs no transaction.
     */
    fun replFrag(fragment: Fragment?, isBarHides: Boolean = false) {
        isBarHide = isBarHides
        if (fragment == null) return
        this.fragment = fragment
        val fragmentName = fragment.javaClass.simpleName
        // The top entry's name is the fragment's simple class name because addToBackStack below
        // uses it. That name is what makes the duplicate check work.
        val topFragment = getTopStackFragment()
        if (topFragment == null || topFragment.name != fragmentName) {
            callt = 0
            // commitAllowingStateLoss lets the transaction run even after onSaveInstanceState, for
            // example when a broadcast arrives while the activity is stopping. In that case the
            // change may be lost if the state is restored.
            supportFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .replace(R.id.realtabcontent, fragment, fragment.javaClass.simpleName)
                    .addToBackStack(fragmentName)
                    .commitAllowingStateLoss()
        }
    }

    /**
     * Returns the newest back stack entry, or null when the stack is empty. replFrag and addFrag
     * compare its name against the fragment they are asked to show.
     */
    fun getTopStackFragment(): FragmentManager.BackStackEntry? {
        val count = supportFragmentManager.backStackEntryCount
        return if (count > 0) {
            supportFragmentManager.getBackStackEntryAt(count - 1)
        } else {
           null
        }
    }

    override fun onDestroy() {
        // Disposes everything held by the DisposableManager singleton when this activity is
        // destroyed. Any other activity sharing that singleton loses its subscriptions too.
        DisposableManager.getInstance().dispose()
        super.onDestroy()
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        // Unregisters the receiver registered in onCreate so that the local broadcast manager
        // holds no reference to this activity after it is destroyed.
        localBroadcastManager.unregisterReceiver(this.mMessageReceiver)
    }

    /**
     * Shows showFrag above hideFrag without removing hideFrag, so the hidden fragment keeps its
     * views and state. Popping this entry reverses both the add and the hide. The duplicate check
     * works as in replFrag.
     */
    fun addFrag(showFrag: Fragment, hideFrag: Fragment) {
        val fragmentName = showFrag.javaClass.simpleName
        val topFragment = getTopStackFragment()
        if (topFragment == null || topFragment.name != fragmentName) {
            val ft = supportFragmentManager.beginTransaction()
            // The hide is queued in the same transaction as the add, so a single back press undoes
            // both.
            ft.hide(hideFrag)
            callt = 1
            ft.add(R.id.realtabcontent, showFrag, showFrag.javaClass.simpleName)
                    .addToBackStack(fragmentName)//fragmentName  为了避免出现多个同样fragment
                    .commitAllowingStateLoss()
        }
    }

    /**
     * Empties the back stack. The first call pops every entry at once, inclusive of the oldest.
     * The loop then queues one more pop per entry counted beforehand, which runs against the
     * already emptied stack. Any exception is printed and swallowed.
     */
    fun rmAllFrag() {
        var count = supportFragmentManager.backStackEntryCount
        try {
            supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            if (count > 1) {
                for (i in 0 until count) {
                    supportFragmentManager.popBackStack()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * rm frag
     */
    fun removeFrag(isIn: Boolean = false) {
        // With two or more entries this just goes back one page. With one entry or none the
        // activity finishes, and when isIn is true it first starts MainActivity, so the user lands
        // on the map home instead of leaving the app.
        if (supportFragmentManager.backStackEntryCount > 1) {
            supportFragmentManager.popBackStack()
        } else {
            if (isIn) {
                // This reassigns the activity's own intent property; it does not create a local
                // variable.
                intent = Intent()
                intent.setClass(this, MainActivity::class.java)
                startActivity(intent)
            }
            finish()
        }
    }


    fun setPageName(pageName: String) {
        this.pageName = pageName
    }

    private fun toolbarStyleSetting() {
        // The translucent status bar needs API 19 (KITKAT); on older versions the window keeps its
        // default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    /**
     * A back press with exactly one page on the stack goes to removeFrag(true), which starts
     * MainActivity and finishes this activity. The event is reported as consumed. Every other key,
     * and back with more pages on the stack, gets the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        var rst = true
        if (KeyEvent.KEYCODE_BACK == keyCode && supportFragmentManager.backStackEntryCount == 1) {
            removeFrag(true)
        } else {
            rst = super.onKeyDown(keyCode, event)
        }
        return rst
    }

    private fun registerMessageReceiver() {
        mMessageReceiver = MessageReceiver()
        val filter = IntentFilter()
        // With LocalBroadcastManager the broadcast stays in-process. With a single receiver
        // registered here, the priority does not change who receives it.
        filter.priority = 1000
        filter.addAction(MyConstant.MESSAGE_RECEIVED_ACTION)
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager.registerReceiver(mMessageReceiver, filter)
    }

    /**
     * for receive customer msg
     */
    inner class MessageReceiver : BroadcastReceiver() {
        /**
         * Only the message action is handled. An empty or null KEY_MESSAGE extra shows a "charging
         * failed, please retry" toast instead of being parsed.
         */
        override fun onReceive(context: Context, intent: Intent) {
            if (MyConstant.MESSAGE_RECEIVED_ACTION == intent.action) {
                val messge = intent.getStringExtra(MyConstant.KEY_MESSAGE)
                if (!CommUtil.isNull(messge)) {
                    this@BaseActivity.AnalysisMessage(messge)
                } else {
                    ToastUtils.toast("充电失败，请重试。。。")
                }
            }
        }
    }

    companion object {
        var isChargeReadyForeground = false
        /**
         * The JvmName avoids a JVM signature clash with the setter that Kotlin generates for
         * isChargeReadyForeground, which would also be named setChargeReadyForeground.
         */
        @JvmName("chargeReadyForeground") fun setChargeReadyForeground(b: Boolean) { isChargeReadyForeground = b }
        var isChagringForeground = false
        /**
         * The property getter is already named isChagringForeground on the JVM. The JvmName lets
         * this function exist next to it.
         */
        @JvmName("chagringForeground") fun isChagringForeground() = isChagringForeground

        /**
         * Created on whichever thread's looper exists when the companion is first initialised.
         * Being in the companion, it outlives every activity instance.
         */
        val globalHandler = @SuppressLint("HandlerLeak")
        object : Handler(Looper.myLooper()) {
            override fun handleMessage(msg: Message?) {
                super.handleMessage(msg)
                // A message with no Message object throws here. Every message, whatever its what
                // value, first shows a fixed toast.
                val o = msg!!.obj
                ToastUtils.toast("触发全局handler！！！")

                // Only Handler_Msg_Toast messages with a non-null obj show that object's toString
                // as a second toast.
                if (msg.what == MyConstant.Handler_Msg_Toast) {
                    if (o != null) {
                        val toString = o.toString()
                        ToastUtils.toast(toString)
                    }
                }
            }
        }

    }

    /**
     * Parses a pushed charging message and routes it by code. Each branch builds a
     * ChargeRunningBeans and either pushes it to the fragment in front or opens page 22 or 23
     * through intent2w. Only JSONException is caught, so a missing "result" makes that branch stop
     * silently after any earlier toast.
     */
    private fun AnalysisMessage(message: String) {
        try {
            // The whole text is lowercased before parsing, so both keys and values are lowercase.
            // That is why the keys below are lowercase and status strings are compared ignoring
            // case.
            val JsonMSG = JSONObject(message.toLowerCase())
            var code: Int = 0
            if (!JsonMSG.isNull("reqcode")) {
                code = JsonMSG.getInt("reqcode")
            }
            // When both codes are present, respcode wins because it is read second. With neither
            // present the code stays 0 and the else branch returns.
            if (!JsonMSG.isNull("respcode")) {
                code = JsonMSG.getInt("respcode")
            }
            LogCatUtil.w("icsp_running", "code:" + code)
            when (code) {
                6020 -> {
                    /*开始充电*/
                    if (JsonMSG.getBoolean("result")) {
                        ToastUtils.toast("正在获取信息...,请稍等")
                    } else {
                        ToastUtils.toast("请求充电出错了...,请重试")
                        Log.e("????", "?????????????????" + JsonMSG)
                        dialog.dismiss()
                        // On failure the ready page is reopened with false, unless the current
                        // fragment already is that page.
                        if (fragment !is FragmentChargingReady) replFrag(FragmentChargingReady.newInstance(false))
                    }
                }
                // Stop request acknowledged. A missing result counts as success. Success gives
                // isCan 11 and failure gives 12.
                6021 -> {
                    /*正在停止。。。。*/
                    val crb = ChargeRunningBeans()
                    val str: String
                    val can: Int
                    if (JsonMSG.has("result")) {
                        if (JsonMSG.getBoolean("result")) {/*正在停止。。。。*/
                            str = "正在停止...,请稍等"
                            can = 11
                        } else {
                            str = "暂时无法停止，请稍后再试！"
                            can = 12
                        }
                    } else {
                        str = "正在停止...,请稍等"
                        can = 11
                    }

                    crb.isCharge = true
                    ToastUtils.toast(str)
                    // Only the foreground path stamps code 6021 and isCan onto the bean. Page 22
                    // gets a bean with just isCharge set.
                    if (!isChagringForeground) intent2w(22, crb2 = crb, isCharge = true)
                    else {
                        crb.code = 6021
                        crb.isCan = can
                        fragmentChargeRunning?.dealPush(crb)
                    }
                }
                // A status receipt. The bean is pushed or a page opened only for chargestop.
                // charging shows a toast, and only while the charging page is in front; any other
                // status is ignored.
                6022 -> {
                    /*获取消息回执*/
                    if (!JsonMSG.isNull("param")) {
                        val chargestatus = JsonMSG.getJSONObject("param").getString("chargestatus")
                        if ("Charging".equals(chargestatus, true)) {
                            if (isChagringForeground) ToastUtils.toast("正在充电")
                        } else if ("ChargeStop".equals(chargestatus, true)) {
                            val changingbeans = ChargeRunningBeans()
                            changingbeans.code = 6022
                            changingbeans.isCharge = false
                            // Both fallbacks open page 22, and page 22 ignores isCharge. So
                            // whether the ready page is in front does not change what opens.
                            if (isChagringForeground) fragmentChargeRunning?.dealPush(changingbeans)
                            else if (isChargeReadyForeground) intent2w(22, crb2 = changingbeans)
                            else intent2w(22, crb2 = changingbeans, isCharge = false)
                        }
                    }
                }
                // Heartbeat. The code is stamped only when pushing to the visible charging page;
                // otherwise page 22 opens with a bare bean.
                6023 -> {
                    /*心跳*/
                    val crb = ChargeRunningBeans()
                    if (isChagringForeground) {
                        crb.code = 6023
                        crb.isCharge = true
                        fragmentChargeRunning?.dealPush(crb)
                    } else if (isChargeReadyForeground) {
                        intent2w(22, crb2 = crb, isCharge = true)
                    } else intent2w(22, crb2 = crb, isCharge = true)

                }
                // Charging-started notice; pushed with code 6024 or opened as page 22.
                6024 -> {
                    /*充电成功标志*/
                    val crb = ChargeRunningBeans()
                    crb.code = 6024
                    crb.isCharge = true
                    if (isChagringForeground) fragmentChargeRunning?.dealPush(crb)
                    else if (isChargeReadyForeground) intent2w(22, crb2 = crb, isCharge = true)
                    else intent2w(22, crb2 = crb, isCharge = true)
                }
                // Charge point fault notice. isCharge is false on the bean, and the non-foreground
                // paths open page 22 with it.
                6025 -> {
                    /*充电桩异常通知*/
                    val changingbeans = ChargeRunningBeans()
                    changingbeans.code = 6025
                    changingbeans.isCharge = false
                    if (isChagringForeground) fragmentChargeRunning?.dealPush(changingbeans)
                    else if (isChargeReadyForeground) intent2w(22, crb2 = changingbeans, isCharge = true)
                    else intent2w(22, crb2 = changingbeans, isCharge = true)
                }
                // Outcome of preparing to charge. With the charging page in front the bean is
                // always pushed. A failure while the ready page is in front is passed to it
                // through dealPush. Any other success opens page 22, and any other failure opens
                // page 23 with true.
                6026 -> {
                    /*充电桩开始准备充电  获取结果 true进入充电状态，false 断掉*/
                    val crb = ChargeRunningBeans()
                    crb.code = 6026
                    if (JsonMSG.getBoolean("result")) {
                        crb.isCharge = true
                    } else {
                        ToastUtils.toast("无法充电，请确认充电枪已正确插入！")
                        crb.isCharge = false
                    }
                    if (isChagringForeground) fragmentChargeRunning?.dealPush(crb)
                    else if (isChargeReadyForeground && !crb.isCharge) fragmentChargingReady?.dealPush()
                    else if (crb.isCharge) intent2w(22, crb2 = crb, isCharge = true)
                    else intent2w(23, crb2 = crb, isCharge = true)
                }
                // Answer to the stop button. A stop, or a missing result, gives isCan 9 and
                // isCharge false. A refused stop gives isCan 10 and keeps isCharge true, so pages
                // can tell the two cases apart.
                6028 -> {
                    /*点击结束的应答*/
                    val crb = ChargeRunningBeans()
                    crb.code = 6028
                    val can: Int
                    if (JsonMSG.has("result")) {
                        if (JsonMSG.getBoolean("result")) {
                            ToastUtils.toast("充电已停止，请拔出充电枪！")
                            crb.isCharge = false
                            can = 9
                        } else {
                            crb.isCharge = true//与下面区分开
                            ToastUtils.toast("暂时无法停止，请稍后再试！")
                            can = 10
                        }
                    } else {
                        crb.isCharge = false
                        can = 9
                        ToastUtils.toast("充电已停止，请拔出充电枪！")
                    }
                    crb.isCan = can

                    if (isChagringForeground) fragmentChargeRunning?.dealPush(crb)
                    else if (isChargeReadyForeground) intent2w(22, crb2 = crb)
                    else {
                        // Away from both charging pages, a refused stop reopens the running page
                        // (22) and a completed stop opens the ready page (23).
                        if (crb.isCharge) intent2w(22, crb2 = crb, isCharge = crb.isCharge)
                        else intent2w(23, crb2 = crb, isCharge = crb.isCharge)
                    }

                }
                // Charging finished. orderno stays "" when absent and orderstatus stays null.
                // Those are the values showPayInfo receives when neither charging page is in
                // front.
                6029 -> {
                    /*充电结束*/
                    var orderno = ""
                    var orderstatus: String? = null
                    val crb = ChargeRunningBeans()
                    crb.code = 6029
                    crb.isCharge = false
                    if (JsonMSG.has("orderno")) {
                        orderno = JsonMSG.getString("orderno")
                        crb.orderNo = orderno
                    }
                    if (JsonMSG.has("status")) {
                        orderstatus = JsonMSG.getString("status")
                        crb.orderStatus = orderstatus
                    }
                    // The error text is recorded only when no order number came with the message.
                    if (JsonMSG.has("error") && "" == orderno) {
                        val error = JsonMSG.getString("error")
                        crb.error = error
                    }
                    // With neither charging page in front, showPayInfo clears the stored charging
                    // state and opens the matching order page.
                    if (isChagringForeground) fragmentChargeRunning?.dealPush(crb)
                    else if (isChargeReadyForeground) intent2w(22, crb2 = crb)
                    else showPayInfo(orderstatus ?: "", orderno)
                }
                // The order was put on hold. Only a toast is shown; no bean is pushed and no page
                // opens.
                7004 -> {
                    /*挂单*/
                    ToastUtils.toast("当前充电发生异常状态，挂单了。。。请稍后再试！")
                    if (!isChagringForeground) if (isChargeReadyForeground) return

                }
                else -> return
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Clears the stored charging status, record id (set to "0") and charger number before choosing
     * a page. For example, status "3" opens settlement (page 14 type "3") and "8" opens the
     * completed order (page 14 type "4"). Any other status only clears the stored values.
     */
    private fun showPayInfo(orderstatus: String, orderno: String) {
        SPUtil.put(MyApp.getInstance(), MyConstant.SP_CHARGING_STATUS, "", SPUtil.chargestatus)
        CommUtil.setUserSetting(MyConstant.SP_CHARGINGINFO_RECORDID, "0")
        CommUtil.setUserSetting(MyConstant.SP_CHARGINGINFO_CHARGERNUM, "")
        if ("3" == orderstatus) {
            //待支付
            intent2w(14, "3", orderno)
        } else if ("8" == orderstatus) {
            //      已支付
            intent2w(14, "4", orderno)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // 999 is the request code that checkPermissions uses. Results for other codes are ignored,
        // and super is not called.
        if (requestCode == 999) {
            if (!verifyPermissions(grantResults)) {
                showMissingPermissionDialog()
            } else {
                replFrag(FragmentScan.newInstance("", 2))
            }
        }
    }

    /**
     * 显示提示信息
     */
    private fun showMissingPermissionDialog() {
        // If the camera permission is refused, the user is offered manual entry of the charger
        // number or the app's settings page.
        val builder = AlertDialog.Builder(this)
        builder.setTitle("提示")
        builder.setMessage("缺少摄像头权限。\n\n请点击\\\"设置\\\"-\\\"权限\\\"-打开摄像头权限")

        // 拒绝, 转到手动输入编号
        builder.setNegativeButton("取消") { dialog, which ->
            replFrag(FragmentInpuNum.newInstance("", 2))
        }
        // Opens the system details page for this package, where the camera permission can be
        // granted by hand.
        builder.setPositiveButton("设置") { dialog, which -> startAppSettings() }

        // Not cancelable, so the dialog closes only through one of its two buttons and the flow
        // always continues.
        builder.setCancelable(false)
        builder.show()
    }

    /**
     * 启动应用的设置
     */
    private fun startAppSettings() {
        // The "package:" URI selects this app's own details screen.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.parse("package:" + getPackageName())
        startActivity(intent)
    }

    /**
     * 检测是否所有的权限都已经授权
     * @param grantResults grantResults
     * @return 如果全部获取, 返回true, 否则返回false
     */
    private fun verifyPermissions(grantResults: IntArray): Boolean {
        // An empty grantResults array counts as not granted.
        if (grantResults.isEmpty()) return false
        // One denied entry is enough to fail. For example, [GRANTED, DENIED] returns false.
        for (result in grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * Opens the page numbered to. type picks a variant for pages 10, 14 and 15, orderNo names the
     * order for page 14, crb2 carries pushed charging data for 22 and 31, and isCharge is used by
     * 23. Unknown numbers, including 0, do nothing. For example, intent2w(14, "4", "A1") opens the
     * completed order A1, and intent2w(14) opens the order list.
     */
    fun intent2w(to: Int, type: String? = "1", orderNo: String? = "", crb2: ChargeRunningBeans? = null, isCharge: Boolean = false) {
        // MainActivity shows the map home alone: a page asked of it opens whole, with its title bar
        // and menu, in MedienActivity, as page 22 does below.
        if (this is MainActivity && to != 0 && to != 22) {
            startActivity(Intent(this, MedienActivity::class.java).putExtra("to", to).putExtra("type", type)
                    .putExtra("orderno", orderNo).putExtra("crb", crb2).putExtra("isCharge", isCharge))
            return
        }
        when (to) {
            10 -> {
                // Type "1000" turns on the settings page's test entry.
                replFrag(FragmentSetingMain.newInstance().apply { showTestPage = type == "1000" })
            }
            13 -> {
                // The back stack is emptied before the login page is shown. tv_o_my and
                // progressbars must exist in the current layout, or findViewById returns null and
                // this throws.
                rmAllFrag()
                findViewById<TextView>(R.id.tv_o_my).visibility = View.GONE
                findViewById<ProgressBar>(R.id.progressbars).visibility = View.GONE
                replFrag(FragmentLoginPsw.newInstance())
            }
            14 -> {
                // type "3" opens settlement, "4" the completed order and "5" the order detail,
                // each only with a non-empty order number. Anything else opens the order list.
                if (!CommUtil.isNull(type) && type == "3" && !CommUtil.isNull(orderNo)) {
                    replFrag(FragmentOrderSettlement.newInstance(orderNo!!, "isAll"))
                } else if (!CommUtil.isNull(type) && type == "4" && !CommUtil.isNull(orderNo)) {
                    replFrag(FragmentOrderComplete.newInstance(orderNo!!, "isAll"))
                } else if (!CommUtil.isNull(type) && type == "5" && !CommUtil.isNull(orderNo)) {
                    replFrag(FragmentMyOrderDetail.newInstance(orderNo!!, "isAll"))
                } else replFrag(FragmentMyOrder.newInstance())
            }
            // type must not be null here, or the !! throws.
            15 -> replFrag(FragmentRegister.newInstance(type!!))
            16 -> {
                val carWebFragment = CarWebFragment.newInstance()
                // The reference is taken from the instance newInstance returns, before the
                // transaction adds it.
                wv_content = carWebFragment.wv_content
                replFrag(carWebFragment)
            }
            17 -> replFrag(Fragment_MyWallet.newInstance())
            18 -> {
                findViewById<AppBarLayout>(R.id.app_bar).visibility = View.GONE
                // If the camera is usable, the scan page opens without a permission check.
                // Otherwise checkPermissions requests access or opens the scan page with mode 2.
                if (CommUtil.isCameraCanUse()) {
                    replFrag(FragmentScan.newInstance(""))
                } else {
                    checkPermissions(needPermissions)
                }

            }
            19 -> replFrag(FragmentUsrFav.newInstance())

            20 -> replFrag(FragmentUserInfo.newInstance(1))

            21 -> replFrag(FragmentAppo.newInstance())

            22 -> {
                val crb = ChargeRunningBeans()
                // Without pushed data, a default bean is built: code 1, isCan 0 and isCharge true,
                // with the charger info stored under "chargerinfo" when present.
                if (crb2 == null) {
                    var cinfo = MyApp.getInstance().getMap("chargerinfo")
                    if (cinfo != null) crb.cinfo = cinfo as ChargePointInfo
                    crb.code = 1
                    crb.isCan = 0
                    crb.isCharge = true
                    // The fragment is created and stored even on MainActivity, where it is not
                    // shown.
                    fragmentChargeRunning = FragmentChargeRunning.newInstance(crb)
                } else {
                    fragmentChargeRunning = FragmentChargeRunning.newInstance(crb2)
                }
                // On MainActivity the running page is not shown there. MedienActivity is started
                // with "to" = 22, the pushed data ("crb") and CLEAR_TOP, and this activity finishes.
                if (this::class == MainActivity::class) {
                    val intent = Intent()
                    intent.putExtra("to", 22)
                    intent.putExtra("crb", crb2)
                    intent.setClass(this, MedienActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                } else replFrag(fragmentChargeRunning)
            }

            23 -> {
                // Kept in fragmentChargingReady so that a failed 6026 result can reach it while
                // isChargeReadyForeground is true.
                fragmentChargingReady = FragmentChargingReady.newInstance(isCharge)
                replFrag(fragmentChargingReady)
            }

            24 -> replFrag(FragmentChargeAppo.newInstance())

            26 -> replFrag(FragmentMessage.newInstance())

            28 -> replFrag(FragmentInvoice.newInstance())

            // Opens the fault report page for the charge point and port in crb2's cinfo. Without
            // that info only a toast appears.
            31 -> {
                val cinfo = crb2?.cinfo
                if (cinfo == null) {
                    ToastUtils.toast("Test")
                } else {
                    val chargepointNo = cinfo.chargepointserialnumber
                    val chargePort = cinfo.chargeport
                    replFrag(FragmentBreakdown.newInstance(chargepointNo, chargePort))
                }

            }

        }

    }

    private fun findDeniedPermissions(permissions: Array<String>): List<String> {
        val needRequestPermissonList = ArrayList<String>()
        for (perm in permissions) {
            // A permission counts as needing a request when it is not granted, or when the system
            // wants a rationale shown for it.
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED || ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                needRequestPermissonList.add(perm)
            }
        }
        return needRequestPermissonList
    }

    private fun checkPermissions(permissions: Array<String>) {
        val needRequestPermissonList = findDeniedPermissions(permissions)
        // With nothing to request, the scan page opens directly. Otherwise the answer arrives in
        // onRequestPermissionsResult with code 999.
        if (!needRequestPermissonList.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    needRequestPermissonList.toTypedArray(), 999)
        } else {
            replFrag(FragmentScan.newInstance("", 2))
        }
    }


}
