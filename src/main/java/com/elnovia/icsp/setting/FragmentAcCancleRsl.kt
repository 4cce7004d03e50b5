/*
 * Shows the result of an account cancellation and lets the user either leave or check the charging
 * state again. newInstance packs a success flag and a message into the arguments, and onCreate
 * reads them back. initV fills the result views and creates a CheckChargingInfoManager with this
 * fragment as its RslHandler. The button then either closes the fragments or starts a charging
 * check. The answer to that check comes back through onError, onSuccess or onFail, which share
 * count to limit retries.
 */
package com.elnovia.icsp.setting

import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.manager.CheckChargingInfoManager
import com.elnovia.icsp.tools.util.SPUtil
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler

class FragmentAcCancleRsl : MyBaseFragment(), RslHandler {


    /**
     * Success flag read from the arguments; it stays false when no arguments were given, which
     * selects the failure texts in initV.
     */
    private var mParam1: Boolean = false
    internal var msg: String = ""
    /**
     * Created only in initV, so myClick and the retry in onError depend on initV having run first;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var ccif: CheckChargingInfoManager

    override fun logout() {
        mActivity.intent2w(13)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        if (arguments != null) {
            mParam1 = arguments!!.getBoolean(ARG_PARAM1)
            msg = arguments!!.getString(ARG_PARAM2)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first removes items already in the menu, so only the right_tx item is shown.
        menu?.clear()
        inflater?.inflate(R.menu.right_tx, menu)
        // Both !! throw if the menu is null or the inflated menu has no menu_private item.
        val itm = menu?.findItem(R.id.menu_private)!!.actionView as TextView
        itm.text = "首页"
        itm.setTextColor(Color.parseColor("#2196f3"))

    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.menu_private -> {
                // Both calls run for menu_private, and the super result is returned whichever item
                // was picked.
                mActivity.rmAllFrag()
                mActivity.removeFrag()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun initV() {
        if (mParam1) {
            view!!.findViewById<TextView>(R.id.tv_ac_rsl).text = "注销成功!"
            view!!.findViewById<TextView>(R.id.tv_ac_rsl_tip).text = "账户余额会在5个工作日内退还至银行卡账号"
            // On success the radio group is made invisible but still keeps its space in the
            // layout.
            view!!.findViewById<RadioGroup>(R.id.radioGroup).visibility = View.INVISIBLE

        } else {
            view!!.findViewById<TextView>(R.id.tv_ac_rsl).text = "注销失败!"
            view!!.findViewById<TextView>(R.id.tv_ac_rsl_tip).text = "您正在充电中，请完成充电支付后再注销"
        }
        // Whichever branch ran, the tip text ends up as msg, so the branch decides only the
        // headline and the radio group's visibility.
        view!!.findViewById<TextView>(R.id.tv_ac_rsl_tip).text = msg
        ccif = CheckChargingInfoManager(this)

    }

    override fun setPageName(): String? {
        return "注销成功!"
    }

    override fun layoutId(): Int {
        return R.layout.fragment_ac_cancle_rsl
    }

    override fun setClickLsn() {
        view!!.findViewById<Button>(R.id.btn_ac_rsl).setOnClickListener(this)
    }

    override fun setTitle() {
        mActivity.findViewById<TextView>(R.id.tv_o_my).text = "账号注销"
    }


    override fun myClick(v: View) {
        when (v.id) {
            R.id.btn_ac_rsl -> {
                // With radioButton4 checked the fragments are closed at once; otherwise the
                // charging check runs and its answer arrives in the RslHandler callbacks below.
                if (view!!.findViewById<RadioButton>(R.id.radioButton4).isChecked) {
                    mActivity.rmAllFrag()
                    mActivity.removeFrag()
                } else {
                    // 判断是否是充电状态
                    ccif.checkChargingInfo()

                }
            }

        }
    }

    companion object {
        private var ARG_PARAM1 = "param1"
        private var ARG_PARAM2 = "param2"

        fun newInstance(param1: Boolean, msg: String): FragmentAcCancleRsl {
            val fragment = FragmentAcCancleRsl()
            val args = Bundle()
            args.putBoolean(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, msg)
            fragment.arguments = args
            return fragment
        }
    }


    /**
     * Retry counter for CHARING errors, reset to 0 by both onSuccess and onFail.
     */
    internal var count = 0


    override fun onError(code: Int) {
        if (code == MyConstant.CHARING) {
            // Retries while count is 0, 1 or 2, so at most three extra checks run; for example,
            // the fourth error in a row sees count 3 and shows the error toast instead.
            if (count < 3) {
                count++
                ccif.checkChargingInfo()
            } else {
                ToastUtils.toast(getString(R.string.error))
            }

        }
    }

    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        count = 0
        if (code == MyConstant.CHARING) {
            // Stores "charging" under SP_CHARGING_STATUS before the fragments are cleared and
            // intent2w(22) is called.
            SPUtil.put(MyApp.getInstance(), MyConstant.SP_CHARGING_STATUS, "charging", SPUtil.chargestatus)
            mActivity.rmAllFrag()
            mActivity.intent2w(22)

        } else if (code == MyConstant.NOCHARING) {
            mActivity.rmAllFrag()
            mActivity.removeFrag()
        }

    }

    /**
     * The failure text is shown for any code, but only NOCHARING also closes the fragments.
     */
    override fun onFail(s: String?, code: Int) {
        ToastUtils.toast(s)
        count = 0
        if (code == MyConstant.NOCHARING) {
            mActivity.rmAllFrag()
            mActivity.removeFrag()
        }

    }


}
