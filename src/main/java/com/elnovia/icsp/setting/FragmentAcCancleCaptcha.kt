/*
 * Runs an account-cancellation step. The user's account is shown in a locked field, and the user
 * requests a verification code, then enters that code and a password and submits them. On entry a
 * tip dialog is shown that the user cannot dismiss by cancelling. Clicks go through myClick, which
 * sends requests through a LoginRegManager. Results come back in onSuccess, onFail and onError,
 * which branch on MyConstant.CAPTCHA or MyConstant.ACCANCLE1 to reset the send button or re-enable
 * the next button. A 60-second countdown keeps the send button disabled after each code request,
 * and it is cancelled when a request fails or the fragment stops.
 */
package com.elnovia.icsp.setting

import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView

import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.callback.MyCallback
import com.elnovia.icsp.dialog.DialogAcCancleTip
import com.elnovia.icsp.manager.LoginRegManager
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.MD5Util
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler
import kotlinx.android.synthetic.main.fragemnt_logout_captcha.*

class FragmentAcCancleCaptcha : MyBaseFragment(), RslHandler, MyCallback {

    // Built in initV with this fragment passed in, so the !! calls in myClick depend on initV
    // having run first.
    private var lgm: LoginRegManager? = null
    // Records whether the password field currently shows plain text; the eye icon flips it.
    private var passwordVisilbe: Boolean = false
    // Loaded in initV and played on whichever field fails validation.
    private var shakeAnim: Animation? = null
    // Filled once from CommUtil.getAccount; password and captcha are read again from their fields
    // on every click.
    internal var username = ""
    internal var password = ""
    internal var captcha = ""


    companion object {
        fun newInstance(): FragmentAcCancleCaptcha = FragmentAcCancleCaptcha()
    }

    // Ticks each second for 60 s. Whole seconds come from integer division, so 42 300 ms remaining
    // shows as 42s. onFinish restores the button's enabled state and its label.
    private val countDownTimer = object : CountDownTimer(60000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            btn_captcha_send.text = "正在获取" + (millisUntilFinished / 1000).toString() + "s"
        }

        override fun onFinish() {
            btn_captcha_send.isEnabled = true
            btn_captcha_send.isClickable = true
            btn_captcha_send.text = "获取验证码"
        }
    }

    // Any result delivered here, whatever its type, removes the current fragment.
    override fun getRsl(rsl: String?, type: Int) {
        getMActivity().removeFrag()
    }

    override fun initV() {
        shakeAnim = AnimationUtils.loadAnimation(getMActivity(), R.anim.shake_x)
        usernameEditText.isEnabled = false
        username = CommUtil.getAccount()
        usernameEditText.setText(username)
        passwordEditText.addTextChangedListener(EditChangedListener())
        et_captcha.addTextChangedListener(EditChangedListener())
        lgm = LoginRegManager(this)

        // Not cancellable, so the dialog can only be closed through its own controls or callback.
        val dialogAcCancleTip = DialogAcCancleTip()
        dialogAcCancleTip.isCancelable = false
        dialogAcCancleTip.setCallBack(this)
        dialogAcCancleTip.show(fragmentManager, "DialogAcCancleTip")
    }

    // CAPTCHA errors stop the countdown so the user can request again; ACCANCLE1 errors re-enable
    // bt_next, which was disabled on submit.
    override fun onError(code: Int) {

        if (code == MyConstant.CAPTCHA) {
            countDownTimer.cancel()
            btn_captcha_send.isEnabled = true
            btn_captcha_send.isClickable = true
            btn_captcha_send.text = "获取验证码"
        } else if (code == MyConstant.ACCANCLE1) {
            bt_next.isEnabled = true
        }

    }

    // ACCANCLE1 success moves on to FragmentAcCancle. CAPTCHA success only shows the server
    // message and leaves the countdown running.
    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        if (code == MyConstant.ACCANCLE1) {
            bt_next.isEnabled = true
            getMActivity().addFrag(FragmentAcCancle.newInstance(), this)
        } else if (code == MyConstant.CAPTCHA) {
            ToastUtils.toast(rslBe?.rslmsg)
        }


    }

    // Shows the failure text, then resets state in the same way as onError.
    override fun onFail(s: String?, code: Int) {
        ToastUtils.toast(s)
        if (code == MyConstant.CAPTCHA) {
            countDownTimer.cancel()
            btn_captcha_send.isEnabled = true
            btn_captcha_send.isClickable = true
            btn_captcha_send.text = "获取验证码"
        } else if (code == MyConstant.ACCANCLE1) {
            bt_next.isEnabled = true
        }
    }

    override fun setPageName(): String = "注销输入验证码界面"

    override fun layoutId(): Int = R.layout.fragemnt_logout_captcha

    override fun setClickLsn() {
        bt_next.setOnClickListener(this)
        iv_password_visilbe.setOnClickListener(this)
        btn_captcha_send.setOnClickListener(this)
        // The !! throws if the view is absent from the layout.
        ln_ac_cancle!!.setOnClickListener(this)
    }

    override fun setTitle() {
        getMActivity().findViewById<TextView>(R.id.tv_o_my).text = "账号注销"
    }

    override fun myClick(v: View) {
        // The trim predicate removes spaces and control characters from both ends. The fields are
        // read even for clicks that do not use them.
        password = passwordEditText.text.toString().trim { it <= ' ' }
        captcha = et_captcha.text.toString().trim { it <= ' ' }
        when (v.id) {
            R.id.ln_ac_cancle -> CommUtil.hideKeyboard(getMActivity())
            R.id.iv_password_visilbe -> if (passwordVisilbe) {
                passwordVisilbe = false
                iv_password_visilbe.setBackgroundResource(R.drawable.icon_password_invisible)
                passwordEditText.transformationMethod = PasswordTransformationMethod.getInstance() // 隐藏为密码形式
            } else {
                passwordVisilbe = true
                iv_password_visilbe.setBackgroundResource(R.drawable.icon_password_visible)
                passwordEditText.transformationMethod = HideReturnsTransformationMethod.getInstance() // 显示为文字形式
            }


            R.id.btn_captcha_send -> {
                // username comes from the locked account field, so a non-mobile account cannot be
                // corrected here and only triggers the shake.
                if (!CommUtil.isMobile(username)) {
                    messageTextView.visibility = View.VISIBLE
                    messageTextView.text = "请输入正确的手机号码"
                    usernameEditText.selectAll()
                    usernameEditText.startAnimation(shakeAnim)
                    return
                }
                // The button is locked before the request, and the failure callbacks unlock it.
                countDownTimer.start()
                btn_captcha_send.isEnabled = false
                btn_captcha_send.isClickable = false
                btn_captcha_send.text = "正在获取..."
                lgm!!.getCAPTCHA(username, "cancel")
            }

            // Checks run in order. A code such as "12345" (5 chars) stops here before the password
            // is checked.
            R.id.bt_next -> if (captcha.length != 6) {
                messageTextView.visibility = View.VISIBLE
                messageTextView.text = "请输入正确的验证码"
                et_captcha.selectAll()
                et_captcha.startAnimation(shakeAnim)
                return
            } else if (CommUtil.isNull(password)) {
                messageTextView.visibility = View.VISIBLE
                messageTextView.text = "请输入密码"
                passwordEditText.selectAll()
                passwordEditText.startAnimation(shakeAnim)
                return
            } else {
                CommUtil.hideKeyboard(getMActivity())
                bt_next.isEnabled = false
                // The password is sent as an MD5 hash, and the account is read again from CommUtil
                // rather than from username.
                lgm!!.acCancle1(CommUtil.getAccount(), MD5Util.String2MD5(password), captcha)
            }
        }

    }

    // Cancels a running countdown and returns the send button to its idle state whenever the
    // fragment stops.
    override fun onStop() {
        super.onStop()
        countDownTimer.cancel()
        btn_captcha_send.isEnabled = true
        btn_captcha_send.isClickable = true
        btn_captcha_send.text = "获取验证码"
    }


    // One instance is attached to each of the password and captcha fields; any edit hides the
    // validation message.
    inner class EditChangedListener : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            messageTextView.visibility = View.INVISIBLE
        }

        override fun afterTextChanged(s: Editable) {

        }
    }


}
