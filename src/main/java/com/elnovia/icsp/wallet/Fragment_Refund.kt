/*
 * Runs a refund screen that fetches the refundable amount and the account balance, lets the user
 * pick a reason from a bottom popup, checks the requested amount and submits it. initV builds the
 * popup, the OrderManager and one shared ConfirmDialog, then starts the balance query; a
 * one-second CountDownTimer re-issues that query until onSuccess, onError or onFail cancels it.
 * Responses come back through those callbacks, keyed by request code: QUERYUSERREFUNDMONEY for the
 * balance and COMMITUSERREFUND for the submission. submitUserRefund reads the amounts that the
 * query wrote into the text views. A failed check opens the shared dialog, and confirmFunction
 * rebinds its button for that case.
 */
package com.elnovia.icsp.wallet

import android.app.AlertDialog
import android.graphics.drawable.ColorDrawable
import android.os.CountDownTimer
import android.support.design.widget.AppBarLayout
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.dialog.ConfirmDialog
import com.elnovia.icsp.manager.OrderManager
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.NewUtils
import com.elnovia.icsp.utils.ToastUtils
import kotlinx.android.synthetic.main.fragment_refund.*

class Fragment_Refund : MyBaseFragment() {

    // Type keys passed to showDialog and confirmFunction; they choose the dialog text and what its
    // confirm button does.
    private val Confirm_Greater_Limit = "0"//退款金额超过可退金额
    private val Confirm_Less_Zero = "1"//输入金额<=0
    private val Confirm_Zero_Limit = "2"//可退款金额为0
    private val Confirm_Greater_Money = "3"//输入金额>账户余额
    // Counts retries after onError for the balance query; retries stop once it reaches 3.
    private var queryIndex = 0 //查询次数
    // Inflated once in initPopupWindow and reused each time the reason popup is shown.
    internal lateinit var popupContentView: View
    internal lateinit var noticeDialog: PopupWindow

    private lateinit var om: OrderManager
    // A single dialog instance shared by every validation case; showDialog sets its text and
    // listener before each show.
    private lateinit var confirmDialog: ConfirmDialog
    // Holds the three reason checkboxes in the order they were added, so a click can uncheck all
    // but one.
    private val ck_reasons = ArrayList<CheckBox>()


    override fun initV() {
        initPopupWindow()
        om = OrderManager(this)
        confirmDialog = ConfirmDialog(mContext, "")
        dialog.setMessage("正在查询可退余额，请稍候...")
        // Starts the query loop at once; the submit button stays disabled until a successful
        // response turns it on.
        countDownQueryDatas()
        setSubmitBtnStyle(false)

        NewUtils.setIconFont(mContext, view!!.findViewById(R.id.tv_account_money_yuan))
        NewUtils.setIconFont(mContext, view!!.findViewById(R.id.et_refund_money_yuan))
        NewUtils.setIconFont(mContext, view!!.findViewById(R.id.tv_money_limit_yuan))
    }

    override fun setPageName(): String? {
        return getString(R.string.refund_page)
    }

    override fun layoutId(): Int {
        return R.layout.fragment_refund
    }

    override fun setClickLsn() {
        view!!.findViewById<TextView>(R.id.tv_selectReason).setOnClickListener(this)
        view!!.findViewById<Button>(R.id.btn_refund).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.llayout_refund_limit_money).setOnClickListener(this)
    }

    override fun setTitle() {
        mActivity!!.findViewById<AppBarLayout>(R.id.app_bar).visibility = View.VISIBLE
        mActivity!!.findViewById<TextView>(R.id.tv_o_my).visibility = View.VISIBLE
        mActivity!!.findViewById<TextView>(R.id.tv_o_my).text = getString(R.string.refund_page)
    }

    override fun myClick(v: View) {
        when (v.id) {
            // Tapping the limit row copies the refundable amount into the input and moves the
            // cursor to its end.
            R.id.llayout_refund_limit_money -> {
                val money_limit = tv_money_limit.text.toString()
                et_refund_money.setText(money_limit)
                et_refund_money.setSelection(money_limit.length)
                et_refund_money.requestFocus()
            }
            R.id.tv_selectReason -> {
                CommUtil.hideKeyboard(mActivity)
                showPopupWindow()
            }
            R.id.btn_refund -> {
                submitUserRefund()
            }
        }
    }

    override fun onError(code: Int) {
        if (code == MyConstant.QUERYUSERREFUNDMONEY) {
            dialog.dismiss()
            countDownTimer.cancel()
            // onError does not restart the timer, so after the third retry no further balance
            // query is sent.
            if (queryIndex < 3) {
                om.queryUserRefundMoney()
                queryIndex++
            }
        } else if (code == MyConstant.COMMITUSERREFUND) {
            ToastUtils.toast("退款失败，请稍后重试!")
            // Re-enables the button that submitUserRefund disabled, so the user can submit again.
            btn_refund.isEnabled = true
        }
    }

    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        if (code == MyConstant.QUERYUSERREFUNDMONEY) {
            dialog.dismiss()
            countDownTimer.cancel()
            // Stays "0" if the response or its "domoney" entry throws, so the limit shows zero
            // rather than stale text.
            var money_limit = "0"
            try {
                money_limit = "" + rslBe!!.jsonObs["domoney"];
                tv_account_money.text = "" + rslBe!!.jsonObs["money"]
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The hint doubles as the default amount: an empty input makes submitUserRefund use
            // the hint, which here is the limit.
            et_refund_money.hint = money_limit
            tv_money_limit.text = money_limit
            // Enabled even when the limit is zero; in that case submitUserRefund shows the
            // zero-limit dialog instead of submitting.
            setSubmitBtnStyle(true)
        } else if (code == MyConstant.COMMITUSERREFUND) {
            val builder = AlertDialog.Builder(mActivity!!)
            var str = "已成功发起退款申请"
            try {
                // The message from the server, taken from "resultmsg", replaces the default text
                // when it can be read.
                str = "" + rslBe!!.jsonObs["resultmsg"];
            } catch (e: Exception) {
                e.printStackTrace()
            }
            builder.setMessage(str)
            // Not cancelable, so the only way out is the button that moves to the refund details
            // page.
            builder.setCancelable(false)
            builder.setPositiveButton("好的") { dialog, which ->
                dialog.dismiss()
                // Removes this fragment before showing Fragment_RefundInfo, built with the "idf"
                // value from the same response.
                mActivity!!.removeFrag(true)
                mActivity!!.replFrag(Fragment_RefundInfo.newInstance("" + rslBe!!.jsonObs["idf"]))
            }
            builder.create().show()
        }
    }

    // Sets both the background and the enabled state, so the look matches whether the button can
    // be clicked.
    private fun setSubmitBtnStyle(bool: Boolean) {
        val style = if (bool) R.drawable.btn_select_blue else R.drawable.btn_select_disabled
        btn_refund.setBackgroundResource(style)
        btn_refund.isEnabled = bool
    }

    override fun onFail(s: String?, code: Int) {
        if (code == MyConstant.QUERYUSERREFUNDMONEY) {
            dialog.dismiss()
            countDownTimer.cancel()
            ToastUtils.toast(s)
            // Only the enabled state changes here; the background keeps its earlier style.
            btn_refund.isEnabled = false
            tv_money_limit.text = "0"
            et_refund_money.hint = "0.00"
        } else if (code == MyConstant.COMMITUSERREFUND) {
            ToastUtils.toast(s)
            btn_refund.isEnabled = true
        }
    }

    /**
     * 显示对话框
     */
    private fun showDialog(type: String = Confirm_Greater_Limit) {
        // The listener must be bound for this type before showing, because the dialog instance is
        // shared by all cases.
        confirmFunction(type)
        var title = ""
        if (type == Confirm_Greater_Limit) {
            confirmDialog.setConfirmText("联系客服处理")
            title = "您申请的退款金额包含3个月前的充值金额，请联系95598为您办理。"
        } else if (type == Confirm_Zero_Limit) {
            confirmDialog.setConfirmText("联系客服咨询")
            title = "您当前账户可退余额为0，如有疑问，请联系95598咨询。"
        } else if (type == Confirm_Greater_Money) {
            confirmDialog.setConfirmText("确定")
            title = "申请的退款金额不能超过余额，请您重新输入。"
        } else if (type == Confirm_Less_Zero) {
            confirmDialog.setConfirmText("确定")
            title = "申请的退款余额必须大于0元，请您重新输入。"
        }

        confirmDialog.setTitle(title)
        confirmDialog.show()
    }

    /**
     * 处理对话框的按钮功能
     */
    private fun confirmFunction(type: String) {
        confirmDialog.setOnConfirmListener(object : ConfirmDialog.OnConfirmListener {
            override fun onConfirm() {
                when (type) {
                    // Both limit cases offer a phone call to the service number from resources as
                    // the way forward.
                    Confirm_Greater_Limit, Confirm_Zero_Limit -> {
                        call()
                    }
                    Confirm_Less_Zero -> {
                        et_refund_money.requestFocus()
                        // Clears the input so the next submit falls back to the hint value.
                        et_refund_money.setText("")
                    }
                    Confirm_Greater_Money -> {
                        et_refund_money.requestFocus()
                    }
                }
            }
        })
    }

    /**
     * 拨打电话
     */
    private fun call() {
        val tel = resources.getString(R.string.phone_service)
        NewUtils.callPhone(tel, mActivity!!)
    }

    // Checks run in order: limit, number format, positive amount, balance, limit. Example with
    // balance 100 and limit 50: 0 gives the below-zero dialog, 120 the over-balance dialog, 80 the
    // over-limit dialog, and 40 is submitted.
    private fun submitUserRefund() {
        val money = tv_account_money.text.toString()
        val money_limit = tv_money_limit.text.toString()
        if (money_limit.toFloat() <= 0) {
            showDialog(Confirm_Zero_Limit)
        } else {
            // An empty input means the user accepts the hint, which after a successful query holds
            // the refundable limit.
            val tkmoney: String = if (TextUtils.isEmpty(et_refund_money.text)) {
                et_refund_money.hint.toString()
            } else {
                et_refund_money.text.toString()
            }
            if (CommUtil.isFloatNum(tkmoney) || CommUtil.isNumeric(tkmoney)) {
                if (tkmoney.toFloat() <= 0) {
                    showDialog(Confirm_Less_Zero)
                } else if (money.toFloat() < tkmoney.toFloat()) {
                    showDialog(Confirm_Greater_Money)
                } else if (money.toFloat() >= tkmoney.toFloat() && tkmoney.toFloat() > money_limit.toFloat()) {
                    showDialog(Confirm_Greater_Limit)
                } else {
                    //申请理由
                    val resultReason = tv_resultReason.text
                    // Joins the picked reason and the typed text with a comma, for example "reason
                    // A,xyz"; if only one is present, it is used alone.
                    var reason = if (TextUtils.isEmpty(et_other_refund_money.text)) {
                        "" + resultReason
                    } else {
                        if (TextUtils.isEmpty(resultReason)) {
                            "" + et_other_refund_money.text
                        } else {
                            "" + resultReason + "," + et_other_refund_money.text
                        }
                    }
                    // Callbacks for COMMITUSERREFUND re-enable the button on error or failure; on
                    // success the page is left.
                    btn_refund.isEnabled = false //防止重复提交
                    om.commitUserRefund(tkmoney, reason)
                }
            } else {
                ToastUtils.toast("退款金额输入错误，请重新输入!")
            }
        }
    }

    private fun showPopupWindow() {
        //dim the window while the popup is shown
        val lp = mActivity!!.window.attributes
        // The activity window is dimmed while the popup is up; the dismiss listener sets alpha
        // back to 1.
        lp.alpha = 0.4f
        mActivity!!.window.attributes = lp

        var location = IntArray(2)
        popupContentView.getLocationOnScreen(location)
        noticeDialog.showAtLocation(view!!, Gravity.BOTTOM, location[0], location[1])
    }


    // Must run before showPopupWindow, which uses both lateinit fields set here.
    private fun initPopupWindow() {
        this.popupContentView = LayoutInflater.from(context).inflate(R.layout.dialog_select_refund_reason, null)
        addCkReasonEvent(popupContentView, R.id.ck_reason_1, R.id.ll_reason_1)
        addCkReasonEvent(popupContentView, R.id.ck_reason_2, R.id.ll_reason_2)
        addCkReasonEvent(popupContentView, R.id.ck_reason_3, R.id.ll_reason_3)
        popupContentView.findViewById<Button>(R.id.btn_closeDialog).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                noticeDialog.dismiss()
            }
        })
        // Focusable popup, as wide as the screen and as tall as its content.
        this.noticeDialog = PopupWindow(popupContentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        noticeDialog.isTouchable = true
        noticeDialog.isOutsideTouchable = true
        noticeDialog.setTouchInterceptor(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                return false
            }
        })
        // A background drawable is set together with outside-touchable so a touch outside the
        // popup closes it.
        noticeDialog.setBackgroundDrawable(ColorDrawable())
        noticeDialog.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                //恢复窗口透明度
                val lp = mActivity!!.window.attributes
                lp.alpha = 1f
                mActivity!!.window.attributes = lp
            }
        })
    }

    // Links the row layout with its checkbox, so tapping anywhere on the row selects that reason.
    private fun addCkReasonEvent(root: View, ckId: Int, layoutId: Int) {
        val ck = root.findViewById<CheckBox>(ckId) as CheckBox
        ck_reasons.add(ck)
        popupContentView.findViewById<LinearLayout>(layoutId).setOnClickListener(CheckReasonClickEvent(ck))
    }

    // Acts like a radio group: it leaves only the tapped box checked and copies the row's reason
    // text to tv_resultReason.
    internal inner class CheckReasonClickEvent(var ck: CheckBox) : View.OnClickListener {

        override fun onClick(layout: View) {
            for (checkBox in ck_reasons) {
                checkBox.isChecked = ck.id === checkBox.id
            }
            // Looks up the reason text by the tag "tv_content"; if the row has none, the
            // chosen-reason view is hidden.
            val tvContent: View? = layout.findViewWithTag("tv_content")
            if (tvContent != null) {
                view!!.findViewById<TextView>(R.id.tv_resultReason).text = (tvContent as TextView).text
                view!!.findViewById<TextView>(R.id.tv_resultReason).visibility = View.VISIBLE
            }else{
                view!!.findViewById<TextView>(R.id.tv_resultReason).visibility = View.GONE
            }
        }
    }

    // Cancelling the timer keeps it from sending queries after the fragment is destroyed.
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer.cancel()
    }

    // A single one-second tick: onFinish sends the query again and restarts the timer, which
    // repeats until a response cancels it.
    private val countDownTimer = object : CountDownTimer(1000, 1000) {
        override fun onTick(l: Long) {}
        override fun onFinish() {
            countDownQueryDatas()
        }
    }

    internal var count = 0

    private fun countDownQueryDatas() {
        dialog.show()
        // Cancel before start, so calls from onFinish or initV never run two timers at once.
        countDownTimer.cancel()
        countDownTimer.start()
        om.queryUserRefundMoney()
    }

    // newInstance stores its argument in a companion field shared by every instance and returns a
    // new fragment.
    companion object {
        private lateinit var money: String
        fun newInstance(money: String): Fragment_Refund {
            Companion.money = money
            return Fragment_Refund()
        }
    }


}
