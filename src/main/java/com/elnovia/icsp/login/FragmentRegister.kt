/*
 * Runs the account registration screen: it collects a phone number, two passwords, a captcha and
 * agreement consent, then either requests a captcha or submits registration through
 * LoginRegManager. Every click in myClick first copies all four trimmed inputs into fields, then
 * checks them in a fixed order before any request goes out. The manager reports back through
 * onSuccess, onFail or onError, tagged MyConstant.CAPTCHA or MyConstant.REGISTER. A 60-second
 * CountDownTimer locks the captcha button, and failure callbacks unlock it early. initV must run
 * before any click, because it creates lgm and loads the shake animation.
 */
package com.elnovia.icsp.login

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.login.view.listener.PwdViewerClickListener
import com.elnovia.icsp.manager.LoginRegManager
import com.elnovia.icsp.setting.FragmentContaIntroHelp
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.JEventUtils
import com.elnovia.icsp.utils.MD5Util
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler

class FragmentRegister : MyBaseFragment(), RslHandler {

    /**
     * Registration retry counter used by onError; success, onFail and an exhausted retry all reset
     * it to 0.
     */
    internal var count = 0
    /**
     * These fields are overwritten at the top of every myClick, so onError's retry resends the
     * values from the last click, not the current field text.
     */
    internal lateinit var password: String
    internal lateinit var confirmPassword: String
    internal lateinit var account: String
    private lateinit var captcha: String
    /**
     * Lateinit and assigned in initV; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var lgm: LoginRegManager
    private var shakeAnim: Animation? = null

    /**
     * Filled in onCreate from the argument that newInstance stores.
     */
    var phone: String = ""
    var password_visilbe: Boolean = false

    /**
     * In seconds; the timer below runs 60 * 1000 = 60000 ms with 1000 ms ticks.
     */
    private val validateCodeInterval = 60
    // Counts down the captcha resend interval on the send button, one tick per second
    private val countDownTimer = object : CountDownTimer(validateCodeInterval * 1000.toLong(), 1000.toLong()) {
        override fun onTick(millisUntilFinished: Long) {
            // Integer division truncates, so 59500 ms left shows as "59s".
            val left = millisUntilFinished / 1000
            view!!.findViewById<Button>(R.id.btn_captcha_send).text = left.toString() + "s"
        }

        // Restores the same label and enabled state that onError and onFail restore when a captcha
        // request fails.
        override fun onFinish() {
            view!!.findViewById<Button>(R.id.btn_captcha_send).text = "获取验证码"
            view!!.findViewById<Button>(R.id.btn_captcha_send).isEnabled = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // The key must match newInstance's; if the value is missing, getSerializable returns
            // null and the cast to String throws.
            phone = arguments!!.getSerializable("FragmentRegister") as String
        }
    }

    override fun initV() {
        shakeAnim = AnimationUtils.loadAnimation(mActivity as Context, R.anim.shake_x)

        val imageView = view!!.findViewById<ImageView>(R.id.iv_password_visible)
        val password_visiable = view!!.findViewById<EditText>(R.id.et_psw)
        // Each eye icon gets its own listener bound to its own password field.
        imageView.setOnClickListener(PwdViewerClickListener(password_visiable))

        val imageView1 = view!!.findViewById<ImageView>(R.id.iv_password_visible2)
        val password_visiable1 = view!!.findViewById<EditText>(R.id.et_psw_confirm)
        imageView1.setOnClickListener(PwdViewerClickListener(password_visiable1))

        // The send button is handled by this fragment as its click listener, like the buttons
        // wired in setClickLsn.
        view!!.findViewById<Button>(R.id.btn_captcha_send).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_agreement).text = Html.fromHtml("<font color='#3478f8'><u>《用户服务协议》</u></font>")
        // One watcher is shared by all four inputs, so editing any of them hides the error line.
        val editChangeListener = EditChangedListener()
        view!!.findViewById<EditText>(R.id.et_usr_ac).addTextChangedListener(editChangeListener)
        view!!.findViewById<EditText>(R.id.et_psw).addTextChangedListener(editChangeListener)
        view!!.findViewById<EditText>(R.id.et_psw_confirm).addTextChangedListener(editChangeListener)
        view!!.findViewById<EditText>(R.id.et_captcha).addTextChangedListener(editChangeListener)
        lgm = LoginRegManager(this)
        // Hides the keyboard before removing this fragment, so it does not stay open over the
        // previous screen.
        mActivity.findViewById<Toolbar>(R.id.tb_title).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                CommUtil.hideKeyboard(mActivity as Activity)
                mActivity.removeFrag(true)
            }
        })
    }

    override fun setPageName(): String? {
        return getString(R.string.reg_page)
    }

    override fun layoutId(): Int {
        return R.layout.fragment_register
    }

    override fun setClickLsn() {
        view!!.findViewById<TextView>(R.id.tv_agreement).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.ln_reg).setOnClickListener(this)
        view!!.findViewById<Button>(R.id.bt_adduser).setOnClickListener(this)
    }

    override fun setTitle() {
        mActivity.findViewById<TextView>(R.id.tv_o_my).visibility = View.VISIBLE
        mActivity.findViewById<TextView>(R.id.tv_o_my).text = "账号注册"
    }

    @SuppressLint("SetTextI18n")
    override fun myClick(v: View) {
        // trim with this predicate strips every character at or below a space, which includes
        // control characters and not only blanks.
        password = view!!.findViewById<EditText>(R.id.et_psw).text.toString().trim { it <= ' ' }
        confirmPassword = view!!.findViewById<EditText>(R.id.et_psw_confirm).text.toString().trim { it <= ' ' }
        account = view!!.findViewById<EditText>(R.id.et_usr_ac).text.toString().trim { it <= ' ' }
        captcha = view!!.findViewById<EditText>(R.id.et_captcha).text.toString().trim { it <= ' ' }
        when (v.id) {

            R.id.tv_agreement -> mActivity.addFrag(FragmentContaIntroHelp.newInstance(0) as Fragment, this)

            R.id.btn_captcha_send -> {
                // The captcha is only requested for an account that passes isMobile; otherwise the
                // message shows and the account field is selected and shaken.
                if (!CommUtil.isMobile(account)) {
                    view!!.findViewById<TextView>(R.id.tv_msg).visibility = View.VISIBLE
                    view!!.findViewById<TextView>(R.id.tv_msg).text = "请输入正确的手机号码"
                    view!!.findViewById<EditText>(R.id.et_usr_ac).selectAll()
                    view!!.findViewById<EditText>(R.id.et_usr_ac).startAnimation(shakeAnim)
                } else {
                    // The button is disabled and the timer started before the request, so repeated
                    // taps cannot send again until onFinish or a failure callback re-enables it.
                    view!!.findViewById<Button>(R.id.btn_captcha_send).text = "正在获取..."
                    view!!.findViewById<Button>(R.id.btn_captcha_send).isEnabled = false
                    countDownTimer.start()
                    lgm.getCAPTCHA(account, "regedit")
                }
            }

            R.id.bt_adduser -> {

                // Checks run in order and the first failure stops the rest: phone, captcha length
                // exactly 6, PasswordCheck, matching confirmation, then the checkbox. For example,
                // a valid phone with a 5-digit captcha shows the captcha message, and the password
                // is never checked.
                if (!CommUtil.isMobile(account)) {
                    view!!.findViewById<TextView>(R.id.tv_msg).visibility = View.VISIBLE
                    view!!.findViewById<TextView>(R.id.tv_msg).text = "请输入正确的手机号码"
                    view!!.findViewById<EditText>(R.id.et_usr_ac).selectAll()
                    view!!.findViewById<EditText>(R.id.et_usr_ac).startAnimation(shakeAnim)
                } else if (captcha.length != 6) {
                    view!!.findViewById<TextView>(R.id.tv_msg).visibility = View.VISIBLE
                    view!!.findViewById<TextView>(R.id.tv_msg).text = "请输入正确的验证码"
                    view!!.findViewById<EditText>(R.id.et_captcha).selectAll()
                    view!!.findViewById<EditText>(R.id.et_captcha).startAnimation(shakeAnim)
                } else if (!CommUtil.PasswordCheck(password)) {
                    view!!.findViewById<TextView>(R.id.tv_msg).visibility = View.VISIBLE
                    view!!.findViewById<TextView>(R.id.tv_msg).text = "密码必须以字母开头，6~16位，可包含数字，下划线"
                    view!!.findViewById<EditText>(R.id.et_psw).selectAll()
                    view!!.findViewById<EditText>(R.id.et_psw).startAnimation(shakeAnim)
                } else if (confirmPassword != password) {
                    view!!.findViewById<TextView>(R.id.tv_msg).text = "两次密码输入不一致"
                    view!!.findViewById<TextView>(R.id.tv_msg).visibility = View.VISIBLE
                    view!!.findViewById<EditText>(R.id.et_psw_confirm).selectAll()
                    view!!.findViewById<EditText>(R.id.et_psw_confirm).startAnimation(shakeAnim)
                } else if (!view!!.findViewById<CheckBox>(R.id.cb_agreement).isChecked) {
                    ToastUtils.toast("注册新用户请先阅读并同意用户服务协议")
                } else {
                    JEventUtils.onRegisterEvent(mContext)
                    // The password is hashed with MD5Util before sending; the confirmation is only
                    // compared locally.
                    val key = MD5Util.String2MD5(password)
                    lgm.regist(account, key, captcha)
                }
            }
            else -> CommUtil.hideKeyboard(mActivity as Activity)
        }
    }

    /**
     * Cancelling matters because onTick and onFinish call view!!, which would throw once the view
     * is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        countDownTimer.cancel()
    }

    /**
     * The captcha branch undoes what the send click set up: it cancels the timer and re-enables
     * the button.
     */
    override fun onError(code: Int) {
        if (code == MyConstant.CAPTCHA) {
            ToastUtils.toast("获取验证码失败，请重试!")
            view!!.findViewById<Button>(R.id.btn_captcha_send).text = "获取验证码"
            view!!.findViewById<Button>(R.id.btn_captcha_send).isEnabled = true
            countDownTimer.cancel()
        } else if (code == MyConstant.REGISTER) {
            // Retry the registration up to three times before giving up
            if (count < 3) {
                // The captcha is resent unchanged with the account and password captured at the
                // last click.
                val key = MD5Util.String2MD5(password)
                lgm.regist(account, key, captcha)
                count++
            } else {
                count = 0
                ToastUtils.toast("注册失败，请再试一次")
            }
        }
    }

    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        CommUtil.hideKeyboard(mActivity as Activity)
        if (code == MyConstant.CAPTCHA) {
            // The server's message from rslBe is shown; the !! throws if the bean is null.
            ToastUtils.toast(rslBe!!.rslmsg)
        } else if (code == MyConstant.REGISTER) {
            // Resets the counter so the next registration gets the full retry budget.
            count = 0
            ToastUtils.toast("注册成功!")
            val intent = Intent()
            intent.putExtra("account", account)
            intent.putExtra("password", password)
            CommUtil.hideKeyboard(mActivity as Activity)
            // Removing the fragment returns to the previous screen.
            mActivity.removeFrag()
        }
    }

    override fun onFail(s: String?, code: Int) {
        // A server-side captcha failure unlocks the button at once instead of waiting out the 60
        // seconds.
        if (code == MyConstant.CAPTCHA) {
            ToastUtils.toast(s)
            countDownTimer.cancel()
            view!!.findViewById<Button>(R.id.btn_captcha_send).isEnabled = true
            view!!.findViewById<Button>(R.id.btn_captcha_send).text = "获取验证码"
        } else if (code == MyConstant.REGISTER) {
            // Unlike onError, a failure reported here is not retried; the counter is cleared and
            // the message is shown.
            count = 0
            ToastUtils.toast(s)
        }
    }

    override fun logout() {
    }

    /**
     * Declared inner so it can reach the fragment's view to find tv_msg.
     */
    inner class EditChangedListener : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            val view = this@FragmentRegister.view!!.findViewById<TextView>(R.id.tv_msg)
            // INVISIBLE rather than GONE keeps the message's space, so the form does not shift
            // when the error hides.
            view.visibility = View.INVISIBLE
        }

        override fun afterTextChanged(s: Editable) {}
    }

    companion object {
        /**
         * Stores the phone under the key "FragmentRegister", which onCreate reads back.
         */
        fun newInstance(phone: String): FragmentRegister {
            val settlement = FragmentRegister()
            val bundle = Bundle()
            bundle.putSerializable("FragmentRegister", phone)
            settlement.arguments = bundle
            return settlement
        }
    }
}
