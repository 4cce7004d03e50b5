/*
 * Handles sign-in with a phone number and password. A click on the login button checks both
 * fields, shows a progress dialog the user can't dismiss, and sends the account with an MD5 digest
 * of the password through LoginRegManager. LoginRegManager reports back through the RslHandler
 * callbacks onSuccess, onError, onFail and logout. After a successful login, a user-info request
 * follows; its result is parsed into a User, stored in the app map under "userinfo", and then the
 * fragment stack is cleared. Two counters limit how often the login and user-info requests are
 * resent, and each is reset on success or when the code gives up.
 */
package com.elnovia.icsp.login

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Environment
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.beans.User
import com.elnovia.icsp.login.view.listener.PwdViewerClickListener
import com.elnovia.icsp.manager.DisposableManager
import com.elnovia.icsp.manager.LoginRegManager
import com.elnovia.icsp.manager.SiteInfoManager
import com.elnovia.icsp.tools.util.SPUtil
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.JEventUtils
import com.elnovia.icsp.utils.LogCatUtil
import com.elnovia.icsp.utils.MD5Util
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler
import kotlinx.android.synthetic.main.fragment_login.*

class FragmentLoginPsw : MyBaseFragment(), RslHandler {
    // Stays null until a user-info response is parsed in onSuccess.
    private var user: User? = null
    private lateinit var loginRegManager: LoginRegManager
    // These are the trimmed field values from the last button press, kept so that onError can
    // resend the same login; it dereferences them with !!, so it relies on a press having happened
    // first.
    private var uname: String? = null
    private var upwd: String? = null
    private lateinit var sifm: SiteInfoManager


    // Counts automatic login resends: with count at 0, 1 or 2 the login is sent again, so an error
    // toast appears after the third resend fails. It is reset to 0 on success, on onFail and when
    // giving up.
    internal var count: Int = 0

    // Counts user-info attempts in the current round; it is incremented before each request, so
    // the fourth call gives up.
    private var getuserinfocount: Int = 0

    companion object {

        fun newInstance(): FragmentLoginPsw {
            return FragmentLoginPsw()
        }
    }

    override fun initV() {
        loginRegManager = LoginRegManager(this)
        sifm = SiteInfoManager(this)
        // Only the request callbacks close this dialog, since the user can't cancel it.
        dialog.setCancelable(false)
        mActivity.findViewById<Toolbar>(R.id.tb_title).setNavigationOnClickListener {
            CommUtil.hideKeyboard(mActivity as Activity)
            mActivity.removeFrag(true)
        }
        // Prefills the account field from CommUtil.account and puts the cursor after the last
        // character.
        if (!TextUtils.isEmpty(CommUtil.account)) {
            et_account.setText(CommUtil.account)
            et_account.setSelection(et_account.text.length)
        }
    }

    override fun setPageName(): String? {
        return getString(R.string.login_page)
    }

    override fun layoutId(): Int {
        return R.layout.fragment_login
    }


    override fun myClick(v: View) {
        when (v.id) {
            R.id.btn_lgn -> {
                //through view to get user name and password
                uname = et_account.text.toString().trim { it <= ' ' }
                upwd = et_password.text.toString().trim { it <= ' ' }
                // The phone format is checked first, then the length: five characters are rejected
                // and six are accepted. Each failure shows a message, selects the bad field and
                // returns before the dialog opens.
                if (!CommUtil.isMobile(uname!!)) {
                    messageTextView.text = "手机号格式不对"
                    messageTextView.visibility = View.VISIBLE
                    et_account.selectAll()
                    return
                } else if (upwd!!.length < 6) {
                    messageTextView.text = "密码必须大于5位"
                    messageTextView.visibility = View.VISIBLE
                    et_password.selectAll()
                    return
                }
                dialog.show()
                LogCatUtil.e("", "==========")
                messageTextView.visibility = View.INVISIBLE
                // Only the digest of the password is sent, and onError recomputes the same digest
                // when it resends.
                loginRegManager.login(uname!!, MD5Util.String2MD5(upwd!!))
                JEventUtils.onLoginEvent(mContext)

            }
            R.id.tv_fogent_psw -> mActivity.replFrag(FragmentForgetPSW.newInstance())
            R.id.tv_reg -> mActivity.addFrag(FragmentRegister.newInstance(""), this)
            else -> CommUtil.hideKeyboard(mActivity as Activity)
        }
    }

    override fun setClickLsn() {
        // Any key in either field hides the error message; returning false lets the field still
        // handle the key.
        et_account.setOnKeyListener(MyOnKeyListener())
        et_password.setOnKeyListener(MyOnKeyListener())
        btn_lgn.setOnClickListener(this)
        tv_fogent_psw.setOnClickListener(this)
        tv_reg.setOnClickListener(this)

        val ivPsw = iv_password_visible
        val etPsw = et_password
        ivPsw.setOnClickListener(PwdViewerClickListener(etPsw))
    }

    override fun setTitle() {
        mActivity.findViewById<AppBarLayout>(R.id.app_bar).visibility = View.VISIBLE
        mActivity.findViewById<TextView>(R.id.tv_o_my).visibility = View.VISIBLE
        mActivity.findViewById<TextView>(R.id.tv_o_my).text = getString(R.string.login)
    }

    override fun onError(code: Int) {
        if (code == MyConstant.LOGIN) {
            // retry the login up to three times before giving up
            if (count < 3) {
                loginRegManager.login(uname!!, MD5Util.String2MD5(upwd!!))
                count++
            } else {
                count = 0
                dialog.cancel()
                ToastUtils.toast(getString(R.string.error))
            }
        } else if (code == MyConstant.USRINFO) {
            // A user-info error goes through getUserInfo, which keeps its own count and gives up
            // by itself.
            getUserInfo()
        } else {
            dialog.cancel()
            ToastUtils.toast(getString(R.string.error))
        }
    }

    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        if (code == MyConstant.LOGIN) {
            count = 0
            CommUtil.hideKeyboard(mActivity as Activity)
            getuserinfocount = 0
            DisposableManager.getInstance().dispose()
            getUserInfo()
            // The flag is written right after the user-info request is sent, without waiting for
            // its reply.
            SPUtil.save(
                SPUtil.sp_dataUpdateAble,
                "true",
                SPUtil.otherchargerecord
            )
        } else if (code == MyConstant.USRINFO) {

            dialog.cancel()
            // The response content is forced non-null and parsed as JSON into a User.
            val str = rslBe!!.content!!

            user = JSON.parseObject(str, User::class.java)
            val filePath = Environment.getExternalStorageDirectory().absolutePath + "/icsp/images"
            // Reads icsp/images/head_<account>.png on external storage; if decodeFile returns
            // null, the picture parsed from JSON is kept.
            val bitmap = BitmapFactory.decodeFile(filePath + "/head_" + CommUtil.account + ".png")
            if (bitmap != null) {
                user!!.user_pic = bitmap
            }

            MyApp.getInstance().addMap("userinfo", user!!)

            // All fragments are removed first, then this one.
            mActivity.rmAllFrag()
            mActivity.removeFrag(true)
        } else if (code == MyConstant.UPDATESITE) {

        }
    }

    private fun getUserInfo() {
        // Calls made with the counter at 0, 1 and 2 send requests and raise it to 3; the next call
        // resets it to 0, closes the dialog and shows an error.
        if (getuserinfocount < 3) {
            getuserinfocount++
            loginRegManager.getUsrInfo(CommUtil.account)
        } else {
            getuserinfocount = 0
            dialog.cancel()
            ToastUtils.toast(getString(R.string.error))
        }
    }

    override fun onFail(s: String?, code: Int) {
        // A login failure shows the server message s and is not resent, unlike onError; a
        // user-info failure goes back through getUserInfo.
        if (code == MyConstant.LOGIN) {
            count = 0
            dialog.cancel()
            ToastUtils.toast(s)
        } else if (code == MyConstant.USRINFO) {
            getUserInfo()
        }
    }

    override fun logout() {
        // Only closes the dialog and shows the generic error text.
        dialog.cancel()
        ToastUtils.toast(getString(R.string.error))
    }

    private inner class MyOnKeyListener : View.OnKeyListener {

        override fun onKey(arg0: View, arg1: Int, arg2: KeyEvent): Boolean {
            messageTextView.visibility = View.INVISIBLE
            return false
        }
    }
}
