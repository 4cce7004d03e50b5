/*
 * Runs the forgot-password screen, where the user enters a phone number, an SMS captcha and a new
 * password twice. Clicks are checked locally and then passed to LoginRegManager, which reports
 * back through the RslHandler callbacks onSuccess, onFail and onError. Each callback branches on a
 * request code, either MyConstant.MODYPSW or MyConstant.CAPTCHA. The captcha button and the shared
 * 60-second countdownTimer are driven from three places: the send click, the callbacks, and
 * onDestroyView.
 */
package com.elnovia.icsp.login

import android.os.CountDownTimer
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView

import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.login.view.listener.PwdViewerClickListener
import com.elnovia.icsp.manager.LoginRegManager
import com.elnovia.icsp.service.TagAliasOperatorHelper
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.MD5Util
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler
import kotlinx.android.synthetic.main.fragment_forget_psw.*

class FragmentForgetPSW : MyBaseFragment(), RslHandler {
    override fun logout() {
    }

    private var password_visilbe = false
    private var password_again_visilbe = false
    // Loaded in initV, so it must not be used before initV runs.
    private lateinit var shakeAnim: Animation
    // Built with this fragment as its result handler, so request results arrive in onSuccess,
    // onFail or onError below.
    private lateinit var lRegManager: LoginRegManager
    // Each input field gets its own EditChangedListener, and every one of them just hides tv_msg
    // when the text changes.
    override fun initV() {
        shakeAnim = AnimationUtils.loadAnimation(mActivity, R.anim.shake_x)
        et_usr_ac.addTextChangedListener(EditChangedListener())
        et_psw.addTextChangedListener(EditChangedListener())
        et_psw_confirm.addTextChangedListener(EditChangedListener())
        et_captcha!!.addTextChangedListener(EditChangedListener())
        lRegManager = LoginRegManager(this)
        // The keyboard is hidden before the fragment is removed so it does not stay open over the
        // previous screen.
        mActivity.findViewById<Toolbar>(R.id.tb_title).setNavigationOnClickListener {
            CommUtil.hideKeyboard(mActivity)
            mActivity.removeFrag(true)
        }
    }

    override fun setPageName(): String? {
        return getString(R.string.foget_psw_page)
    }

    override fun layoutId(): Int {
        return R.layout.fragment_forget_psw
    }

    override fun setClickLsn() {
        iv_password_visible.setOnClickListener(PwdViewerClickListener(et_psw))
        iv_password_again_visible.setOnClickListener(PwdViewerClickListener(et_psw_confirm))
        btn_captcha_send.setOnClickListener(this)
        ln_mody_psw.setOnClickListener(this)
        bt_adduser.setOnClickListener(this)
    }

    override fun setTitle() {
        mActivity.findViewById<TextView>(R.id.tv_o_my).visibility = View.VISIBLE
        mActivity.findViewById<TextView>(R.id.tv_o_my).text = "忘记密码"
    }

    // All four fields are read and trimmed on every click, including clicks that only hide the
    // keyboard.
    override fun myClick(v: View) {
        val psw = et_psw.text.toString().trim()
        val psw_c = et_psw_confirm!!.text.toString().trim()
        val usr = et_usr_ac.text.toString().trim()
        val captcha = et_captcha.text.toString().trim()
        when (v.id) {
            // Checks run in a fixed order: phone number, non-empty captcha, password length, then
            // the two passwords matching. The first check that fails shows its message in tv_msg,
            // shakes the field that caused it and returns, so no request is sent.
            R.id.bt_adduser -> {
                if (!CommUtil.isMobile(usr)) {
                    tv_msg.run {
                        visibility = View.VISIBLE
                        text = "请输入正确的手机号码"
                    }
                    et_usr_ac.selectAll()
                    et_usr_ac.startAnimation(shakeAnim)
                    return
                }
                if (captcha.isEmpty()) {
                    tv_msg.run {
                        visibility = View.VISIBLE
                        text = "请输入正确的验证码"
                    }
                    et_captcha.startAnimation(shakeAnim)
                    return
                }
                // The allowed range is 6 to 20 characters inclusive. For example, "12345" (5
                // characters) is rejected, while a 20-character password passes.
                if (psw.length < 6 || psw.length > 20) {
                    tv_msg.run {
                        visibility = View.VISIBLE
                        text = "密码必须6~20位"
                    }
                    et_psw.selectAll()
                    et_psw.startAnimation(shakeAnim)
                    return
                }
                if (psw != psw_c) {
                    tv_msg.run {
                        visibility = View.VISIBLE
                        text = "两次密码输入不一致"
                    }
                    et_psw_confirm.selectAll()
                    et_psw_confirm.startAnimation(shakeAnim)
                    return
                }
                // The progress dialog opened here is dismissed in each of the three callbacks. The
                // password is passed through MD5Util.String2MD5 rather than sent as typed.
                dialog.show()
                lRegManager.modyfyPsw(usr, MD5Util.String2MD5(psw), captcha)
            }
            // Tapping the form background only hides the keyboard.
            R.id.ln_mody_psw -> CommUtil.hideKeyboard(mActivity)

            R.id.btn_captcha_send -> {
                if (!CommUtil.isMobile(usr)) {
                    tv_msg.run {
                        visibility = View.VISIBLE
                        text = "请输入正确的手机号码"
                    }
                    et_usr_ac.selectAll()
                    et_usr_ac.startAnimation(shakeAnim)
                    return
                }
                // The button is disabled and the countdown started before any reply comes back,
                // which stops repeated sends while the request is in flight.
                btn_captcha_send.run {
                    text = "正在获取"
                    isEnabled = false
                }
                countDownTimer.start()
                lRegManager.getCAPTCHA(usr, "forgetpwd")
            }
        }
    }

    // The timer runs for 60000 ms and ticks every 1000 ms. onTick shows whole seconds left, using
    // integer division, so 59500 ms displays as "59s". onFinish restores the button text and
    // re-enables it.
    private val countDownTimer = object : CountDownTimer(60000, 1000) {
        override fun onTick(millisUntilFinished: Long) = run {
            btn_captcha_send.text = (millisUntilFinished / 1000).toString() + "s"
        }

        override fun onFinish() {
            btn_captcha_send.run {
                text = "获取验证码"
                isEnabled = true
            }
        }
    }
    // Cancelling the timer here stops later ticks from writing to btn_captcha_send after the
    // fragment's views are destroyed.
    override fun onDestroyView() {
        super.onDestroyView()
        countDownTimer.cancel()
    }

    inner class EditChangedListener : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // INVISIBLE rather than GONE keeps the message's space in the layout, so the form does
            // not shift as the user types.
            tv_msg.visibility = View.INVISIBLE
        }

        override fun afterTextChanged(s: Editable) {

        }

    }

    // Only a CAPTCHA error stops the countdown and re-enables the send button; for other codes the
    // form is left as it is.
    override fun onError(code: Int) {
        dialog.dismiss()
        ToastUtils.toastSys(getString(R.string.error))
        if (code == MyConstant.CAPTCHA) {
            countDownTimer.cancel()
            btn_captcha_send.run {
                text = "获取验证码"
                isEnabled = true
            }
        }
    }

    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        dialog.dismiss()
        CommUtil.hideKeyboard(mActivity)
        // After a successful reset, a delete action is built for the alias taken from
        // CommUtil.getAccount(). The shared sequence counter is increased before handleAction is
        // called, so this request carries a fresh sequence number.
        if (code == MyConstant.MODYPSW) {
            val tagAliasBean = TagAliasOperatorHelper.TagAliasBean()
            tagAliasBean.action = TagAliasOperatorHelper.getInstance().ACTION_DELETE
            TagAliasOperatorHelper.getInstance().sequence++
            tagAliasBean.alias = CommUtil.getAccount()
            tagAliasBean.isAliasAction = true
            TagAliasOperatorHelper.getInstance().handleAction(MyApp.getInstance(), TagAliasOperatorHelper.getInstance().sequence, tagAliasBean)
            CommUtil.hideKeyboard(mActivity)
            mActivity.removeFrag()
        } else if (code == MyConstant.CAPTCHA) {
            // Cancelling and then starting the timer again restarts the countdown at 60 seconds,
            // measured from when the captcha reply arrives.
            ToastUtils.toast(rslBe!!.rslmsg)
            countDownTimer.cancel()
            countDownTimer.start()
        }
    }

    // Both request codes show the server message, but only CAPTCHA also stops the countdown and
    // restores the send button.
    override fun onFail(s: String?, code: Int) {
        dialog.dismiss()
        if (code == MyConstant.MODYPSW) {
            ToastUtils.toast(s)
        } else if (code == MyConstant.CAPTCHA) {
            ToastUtils.toast(s)
            countDownTimer.cancel()
            btn_captcha_send.run {
                text = "获取验证码"
                isEnabled = true
            }
        }
    }

    companion object {
        fun newInstance(): FragmentForgetPSW {
            return FragmentForgetPSW()
        }
    }
}
