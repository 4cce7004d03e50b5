/*
 * Runs the account cancellation page: on start it requests the user's balance, and the reply
 * decides whether refund bank details are needed. A zero or empty balance hides the three bank
 * fields, and the cancel button then sends empty bank values. Otherwise the fields are checked
 * before LoginRegManager.acCancle is called. Errors for the balance and cancel requests are
 * retried through one shared counter, and a cancel result opens FragmentAcCancleRsl.
 */
package com.elnovia.icsp.setting

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.manager.LoginRegManager
import com.elnovia.icsp.manager.PayManager
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.ToastUtils

/**账号注销 */
class FragmentAcCancle : MyBaseFragment() {
    /**
     * Balance lookups come back through onSuccess, onError or onFail, where they are told apart by
     * MyConstant.MONEY.
     */
    private var pm: PayManager? = null
    private var lgm: LoginRegManager? = null

    /**
     * Filled by onSuccess with the balance text from the last MONEY reply.
     */
    internal var money: String? = null
    internal var bankName: String? = null
    internal var bankUsr: String? = null
    internal var bankNo: String? = null

    companion object {
        fun newInstance(): FragmentAcCancle {
            return FragmentAcCancle()
        }
    }

    override fun initV() {
        pm = PayManager(this@FragmentAcCancle)
        // The balance request must finish before the bank fields are hidden, so a click before
        // that still asks for bank details.
        pm!!.checkUserMoney()
        lgm = LoginRegManager(this@FragmentAcCancle)
    }

    override fun setPageName(): String {
        return "FragmentAcCancle"
    }

    override fun layoutId(): Int {
        return R.layout.fragment_ac_cancle
    }

    override fun setClickLsn() {
        view!!.findViewById<Button>(R.id.btn_ac_cancle).setOnClickListener(this)
        view!!.findViewById<RelativeLayout>(R.id.rl_ac_cancel).setOnClickListener(this)
    }

    override fun setTitle() {
        mActivity.findViewById<TextView>(R.id.tv_o_my).text = "账号注销"
    }

    override fun myClick(v: View) {
        when (v.id) {
            //注销账号
            R.id.btn_ac_cancle -> {
                bankName = view!!.findViewById<EditText>(R.id.et_bank_name).text.toString()
                bankUsr = view!!.findViewById<EditText>(R.id.et_bank_usr).text.toString()
                bankNo = view!!.findViewById<EditText>(R.id.et_bank_no).text.toString()
                // The first branch that matches wins, so the user sees one toast per click, for
                // the first field that fails.
                when {
                    // no balance to refund: the bank fields are hidden and not needed
                    view!!.findViewById<EditText>(R.id.et_bank_name).visibility == View.GONE -> lgm!!.acCancle(CommUtil.getAccount(), "", "", "")
                    CommUtil.isNull(bankName) -> {
                        ToastUtils.toast("请输入银行名称")
                    }
                    CommUtil.isNull(bankUsr) -> {
                        ToastUtils.toast("请输入开户名")
                    }
                    // Because of the short-circuit, checkBankCard runs only on a card number that
                    // passed the isNull check.
                    CommUtil.isNull(bankNo) || !CommUtil.checkBankCard(bankNo!!) -> {
                        ToastUtils.toast("请输入正确的卡号")
                    }
                    else -> {
                        //注销
                        lgm!!.acCancle(CommUtil.getAccount(), bankName!!, bankUsr!!, bankNo!!)
                    }
                }
            }
            //隐藏软键盘
            R.id.rl_ac_cancel -> {
                CommUtil.hideKeyboard(mActivity)
            }
        }
    }


    /**
     * One counter serves both retry paths and is cleared by every onSuccess and onFail.
     */
    internal var count = 0
    override fun onError(code: Int) {
        //获取失败3次后不再重试
        if (MyConstant.MONEY == code) {
            // Starting from 0, errors at counts 0, 1 and 2 each retry, giving four attempts in
            // all. A fourth error finds count at 3, resets it and shows the toast.
            if (count < 3) {
                count++
                pm!!.checkUserMoney()
            } else {
                count = 0
                ToastUtils.toast("获取余额失败")
            }
        } else if (MyConstant.ACCANCLE == code) {
            // 注销
            if (count < 3) {
                count++
                lgm!!.acCancle(CommUtil.getAccount(),
                    view!!.findViewById<EditText>(R.id.et_bank_name).text.toString(),
                    view!!.findViewById<EditText>(R.id.et_bank_usr).text.toString(),
                    view!!.findViewById<EditText>(R.id.et_bank_no).text.toString()
                )
            } else {
                count = 0
                ToastUtils.toast("注销失败")
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        count = 0
        if (MyConstant.MONEY == code) {
            money = rslBe?.content

            view!!.findViewById<TextView>(R.id.tv_left_money).text = "¥$money"

            //余额为空或为0时 隐藏银行卡输入框
            if (CommUtil.isNull(money) || money?.toDoubleOrNull() == 0.0) {
                view!!.findViewById<EditText>(R.id.et_bank_name).visibility = View.GONE
                view!!.findViewById<EditText>(R.id.et_bank_no).visibility = View.GONE
                view!!.findViewById<EditText>(R.id.et_bank_usr).visibility = View.GONE
            }

        } else if (MyConstant.ACCANCLE == code) {
            // Opens the result page in its success state with the server message, passing this
            // fragment to addFrag.
            mActivity.addFrag(FragmentAcCancleRsl.newInstance(true, rslBe?.rslmsg!!), this)
        }
    }

    override fun onFail(s: String?, code: Int) {
        count = 0
        // The message is shown for either request, but only a failed cancellation also opens the
        // result page in its failure state.
        ToastUtils.toast(s)
        if (MyConstant.ACCANCLE == code) {
            mActivity.addFrag(FragmentAcCancleRsl.newInstance(false, s!!), this)
        }
    }
}
