/*
 * Drives the settings screen: initV hides rows that need a login when no user is logged in, and
 * setClickLsn sends every row's click to myClick. While the network is connected, myClick either
 * opens a child fragment through mActivity.addFrag or performs an action. Logging out starts a
 * background LoginRegManager.logout request and at once clears the stored password, the login
 * flag, the push alias and the saved preferences. Server replies come back through the RslHandler
 * callbacks, keyed by request code: UPDATEVERSION results feed VersionUpdateManager's notice
 * dialog, and LOGOUT results reset count, which onError uses to resend the logout up to three
 * times.
 */
package com.elnovia.icsp.setting

import android.view.View
import android.widget.TextView
import android.support.design.widget.AppBarLayout
import com.alibaba.fastjson.JSON
import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.beans.appVersionInfo
import com.elnovia.icsp.db.ImportDB
import com.elnovia.icsp.login.FragmentLoginPsw
import com.elnovia.icsp.manager.LoginRegManager
import com.elnovia.icsp.manager.VersionUpdateManager
import com.elnovia.icsp.netconn.NetCheckTool
import com.elnovia.icsp.service.TagAliasOperatorHelper
import com.elnovia.icsp.tools.util.SPUtil
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler
import kotlinx.android.synthetic.main.fragment_setting_main.*

/**
 * 设置 Main
 */
class FragmentSetingMain : MyBaseFragment(), RslHandler {
    // Number of logout resends issued from onError; it is set back to 0 on LOGOUT success, on
    // LOGOUT failure, or after onError gives up.
    internal var count = 0
    private val testAccounts = arrayOf("02:00:00:00:00:01", "02:00:00:00:00:02")
    // Assigned in initV, so the logout click and the onError resend both depend on initV having
    // run first.
    private lateinit var logm: LoginRegManager
    // Read only in initV, so it has to be set before the view is initialised to reveal the
    // test-page row.
    var showTestPage = false
    companion object {
        fun newInstance(): FragmentSetingMain {
            val fragment = FragmentSetingMain()
            return fragment
        }
    }

    override fun layoutId(): Int {
        return R.layout.fragment_setting_main
    }

    override fun initV() {
        tv_checkversion.text = MyConstant.versionName
        // The user info, logout, account cancellation and feedback rows apply only to a logged-in
        // user.
        if(!CommUtil.isLogin()){//未登录
            llayout_userinfo.visibility = View.GONE
            llayout_logout.visibility = View.GONE
            llayout_ac_cancle.visibility = View.GONE
            llayout_feedback.visibility = View.GONE
        }
            // The export row is hidden for every user, whatever the login state.
            llayout_exportdb.visibility = View.GONE
        logm = LoginRegManager(this)
        if(showTestPage){
            llayout_test_page.visibility = View.VISIBLE
        }
    }

    override fun setClickLsn() {
        llayout_userinfo.setOnClickListener(this)
        llayout_test_page.setOnClickListener(this)
        llayout_contact_service.setOnClickListener(this)
        llayout_feedback.setOnClickListener(this)
        llayout_agreement.setOnClickListener(this)
        llayout_summary.setOnClickListener(this)
        llayout_logout.setOnClickListener(this)
        llayout_exportdb.setOnClickListener(this)
        llayout_bbsm.setOnClickListener(this)
        llayout_usehelp.setOnClickListener(this)
        llayout_ac_cancle.setOnClickListener(this)
    }

    override fun setTitle() {
        // The app bar is changed only when the host activity's layout contains R.id.app_bar.
        if (mActivity!!.findViewById<AppBarLayout>(R.id.app_bar) != null) {
            mActivity!!.findViewById<AppBarLayout>(R.id.app_bar).visibility = View.VISIBLE
            mActivity!!.findViewById<TextView>(R.id.tv_o_my).visibility = View.VISIBLE
            mActivity!!.findViewById<TextView>(R.id.tv_o_my).text = getString(R.string.setting)
        }
    }

    override fun myClick(v: View) {
        // Every row is blocked while offline, including the local database export.
        if (!CommUtil.isNetConn()) {
            ToastUtils.toast("网络中断，请稍后再试")
        } else {
            when (v.id) {
                R.id.llayout_userinfo -> mActivity!!.addFrag(FragmentUserInfo.newInstance(), this@FragmentSetingMain)
                R.id.llayout_contact_service -> mActivity!!.addFrag(FragmentContactService.newInstance(), this@FragmentSetingMain)
                // With no user logged in, the feedback row and the account cancellation row both
                // open the password login page instead.
                R.id.llayout_feedback -> {
                    if (CommUtil.isLogin())
                        mActivity!!.addFrag(FragmentFeedback.newInstance(), this@FragmentSetingMain)
                    else
                        mActivity!!.addFrag(FragmentLoginPsw.newInstance(), this@FragmentSetingMain)
                }
                R.id.llayout_test_page -> mActivity!!.addFrag(FragmentTestPage.newInstance(), this@FragmentSetingMain)
                // One content fragment serves three rows, chosen by index: 0 for the agreement, 1
                // for the summary and 2 for use help.
                R.id.llayout_agreement -> mActivity!!.addFrag(FragmentContaIntroHelp.newInstance(0), this@FragmentSetingMain)
                R.id.llayout_summary -> mActivity!!.addFrag(FragmentContaIntroHelp.newInstance(1), this@FragmentSetingMain)
                R.id.llayout_usehelp -> mActivity!!.addFrag(FragmentContaIntroHelp.newInstance(2), this@FragmentSetingMain)
                R.id.llayout_ac_cancle -> {
                    if (CommUtil.isLogin()) mActivity!!.addFrag(FragmentAcCancleCaptcha.newInstance(), this@FragmentSetingMain)
                    else mActivity!!.addFrag(FragmentLoginPsw.newInstance(), this@FragmentSetingMain)
                }
                // The reply to this check arrives in onSuccess or onFail with code UPDATEVERSION.
                R.id.llayout_bbsm -> versionUpdateManager.checkUpdate(true)
                R.id.llayout_logout -> {
                    // The network logout runs on a worker thread, and the local session data below
                    // is cleared right away without waiting for its result.
                    Thread{
                        val ip = NetCheckTool.netIp
                        logm.logout(CommUtil.account, ip)
                    }.start()
                    CommUtil.setUserSetting(MyConstant.SP_USERINFO_PWD, "")
                    SPUtil.put(mActivity, MyConstant.SP_ISLOGIN, false, SPUtil.usrinfo)
                    val tagAliasBean = TagAliasOperatorHelper.TagAliasBean()
                    //设置消息推送
                    tagAliasBean.action = TagAliasOperatorHelper.instance.ACTION_DELETE
                    // Each push alias operation gets a new sequence number, bumped before it is
                    // passed to handleAction.
                    TagAliasOperatorHelper.instance.sequence++
                    tagAliasBean.alias = CommUtil.account
                    tagAliasBean.aliasAction = true
                    TagAliasOperatorHelper.instance.handleAction(MyApp.instance, TagAliasOperatorHelper.instance.sequence, tagAliasBean)
                    // Both preference files are cleared after the SPUtil.put above, so the login
                    // flag written into usrinfo is wiped along with the rest.
                    SPUtil.clear(mActivity,SPUtil.chargestatus)
                    SPUtil.clear(mActivity,SPUtil.usrinfo)
                }
                R.id.llayout_exportdb-> {
                    val  msg=ImportDB.ExportDB()
                    ToastUtils.toast(msg)
                }
            }
        }
    }

    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        if (code == MyConstant.UPDATEVERSION) {
            // The reply content is parsed as an appVersionInfo; a null result is treated as no
            // update being available.
            val appVInfo =  JSON.parseObject(rslBe?.content,appVersionInfo::class.java)
            if (appVInfo != null) {
                // Only an ismandatoryupdate value equal to the string "1" marks the update as
                // mandatory; any other value, including null, gives an optional one.
                versionUpdateManager.showNoticeDialog(mActivity, "1" == appVInfo.ismandatoryupdate, appVInfo)
            } else
                ToastUtils.toast(getString(R.string.soft_update_no))
        } else if (code == MyConstant.LOGOUT) {
            count = 0
            // A confirmed server logout clears the retry state and then hands over to logout().
            logout()
        }
    }

    // A LOGOUT failure is not retried, and only the counter is reset; an update-check failure
    // shows the server's message.
    override fun onFail(s: String?, code: Int) {
        if (code == MyConstant.LOGOUT) {
            count = 0
        } else if (code == MyConstant.UPDATEVERSION) {
            ToastUtils.toast(s)
        }
    }

    override fun onError(code: Int) {
        when (code) {
            MyConstant.LOGOUT -> {
                // Example: errors that arrive with count at 0, 1 and 2 each resend the logout with
                // an empty IP and raise count to 3; the fourth error in a row resets count and
                // shows the generic error toast.
                if (count < 3) {
                    count++
                    logm.logout(CommUtil.account, "")
                } else {
                    count = 0
                    ToastUtils.toast(getString(R.string.error))
                }
            }
        }
    }

    // Built when the fragment is constructed, with this fragment passed in, so it exists before
    // any click can reach checkUpdate.
    private var versionUpdateManager = VersionUpdateManager(this@FragmentSetingMain)

    override fun setPageName(): String {
        return getString(R.string.setting_page)
    }

}
