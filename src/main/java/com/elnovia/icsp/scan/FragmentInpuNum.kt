/*
 * Lets the user type a charger number instead of scanning it, looks that number up through
 * CheckChargingInfoManager, and on success stores the returned ChargePointInfo and moves on with
 * intent2w(23, ...). The fragment is its own RslHandler, so lookup results come back through
 * onSuccess, onError and onFail. finishscan splits the typed number into charger and gun parts,
 * writes both to SPUtil's charge record, resets the retry counter and starts the request. The type
 * argument from newInstance decides whether the back and scan buttons clear the whole fragment
 * stack or only pop this fragment.
 */
package com.elnovia.icsp.scan

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.alibaba.fastjson.JSON
import com.google.zxing.camera.CameraManager
import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.ChargePointInfo
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.manager.CheckChargingInfoManager
import com.elnovia.icsp.search.MainActivity
import com.elnovia.icsp.tools.util.SPUtil
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler

class FragmentInpuNum : MyBaseFragment(), RslHandler {

    override fun logout() {
        mActivity.intent2w(13)
    }

    /**
     * Created in initV; finishscan and onError both use it, so initV must run before any click.
     */
    private lateinit var ccif: CheckChargingInfoManager
    internal lateinit var intent: Intent
    /**
     * Starts as the number passed in the arguments and is replaced by the EditText text when
     * charging is requested.
     */
    internal var qrcode: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Clears any gun number left from an earlier entry before this screen is used.
        SPUtil.put(MyApp.instance, SPUtil.sp_chargePort, "", SPUtil.chargerecord)
        if (arguments != null) {
            // Expects both keys that newInstance writes; the casts are non-null, so a missing key
            // fails here.
            qrcode = arguments!!.getSerializable("FragmentInpuNum") as String
            type = arguments!!.getSerializable("type") as Int
        }
    }

    override fun initV() {
        CameraManager.init(MyApp.instance)
        ccif = CheckChargingInfoManager(this)
        // Made non-cancelable so the user cannot dismiss it while a lookup started by finishscan
        // is running.
        dialog.setCancelable(false)
        dialog.cancel()
    }

    override fun layoutId(): Int {
        return R.layout.fragment_inputcodecharging
    }

    override fun setClickLsn() {
        requireView().findViewById<View>(R.id.ln_inputcodenum).setOnClickListener(this)
        requireView().findViewById<View>(R.id.btn_gotoback_num).setOnClickListener(this)
        requireView().findViewById<View>(R.id.btn_gotoscanqrcode).setOnClickListener(this)
        requireView().findViewById<View>(R.id.btn_chargingbyinputnum).setOnClickListener(this)
    }

    override fun setTitle() {
        mActivity.findViewById<View>(R.id.app_bar).visibility = View.GONE
    }

    override fun myClick(v: View) {
        CommUtil.hideKeyboard(mActivity as Activity)
        when (v.id) {
            R.id.btn_gotoback_num -> {
                // With type 2, back clears all fragments, opens MainActivity and finishes this
                // activity; otherwise only this fragment is popped.
                if (type == 2) {
                    mActivity.rmAllFrag()
                    mActivity.startActivity(Intent(mActivity, MainActivity::class.java))
                    mActivity.finish()
                } else {
                    mActivity.removeFrag()
                }
            }
            R.id.btn_gotoscanqrcode -> {
                if (type == 2) {
                    mActivity.rmAllFrag()
                    // With type 2, all fragments are removed and then removeFrag(true) is called;
                    // otherwise it pops this fragment, as back does.
                    mActivity.removeFrag(true)
                } else {
                    mActivity.removeFrag()
                }
            }
            R.id.btn_chargingbyinputnum -> {
                qrcode = requireView().findViewById<EditText>(R.id.et_chargernum).text.toString()
                // Only an exactly empty string is rejected, so whitespace-only input still goes on
                // to finishscan.
                if ("" == qrcode) {
                    ToastUtils.toast("请输入充电桩编号")
                } else {
                    finishscan(qrcode)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Closes the camera driver that initV set up through CameraManager.
        CameraManager.get().closeDriver()
    }

    private fun finishscan(chargernumber: String) {
        // Repeats the caller's check, so an empty number does nothing.
        if (chargernumber.isNotEmpty()) {
            dialog.show()
            // 编号可带 "-枪号" 后缀，前段为桩号
            val cs = chargernumber.split(Regex("-"))
                .dropLastWhile { it.isEmpty() }.toTypedArray()
            // With no "-", cs holds the whole number. Input such as "---" splits into four empty
            // parts, and all of them are dropped, so the raw input is used.
            var chargerNo = if (cs.isNotEmpty()) cs[0] else chargernumber
            // "A123-2" gives charger "A123" and gun "2". "A123-" splits to one part after trailing
            // empties are dropped, so the stored gun is cleared. Parts after the second are ignored.
            SPUtil.put(MyApp.instance, SPUtil.sp_chargePort, "", SPUtil.chargerecord)
            if (cs.size > 1) {
                chargerNo = cs[0]
                SPUtil.put(MyApp.instance, SPUtil.sp_chargePort, cs[1], SPUtil.chargerecord)
            }
            SPUtil.put(MyApp.instance, SPUtil.scan_qcode, chargerNo, SPUtil.chargerecord)

            // Resets the retries and keeps the number so that onError can resend the same lookup.
            count = 0
            lookupNo = chargerNo
            ccif.getChargerInfo(chargerNo)
        }
    }

    internal var count = 0
    private var lookupNo = ""
    override fun onError(code: Int) {
        when (code) {
            // count goes 0, 1 and 2, with a resend each time, so a failing lookup is tried four
            // times in all before the error toast.
            MyConstant.CHARGERINFO -> if (count < 3) {
                count++
                ccif.getChargerInfo(lookupNo)
            } else {
                dialog.dismiss()
                ToastUtils.toast(getString(R.string.error))
            }
        }
    }

    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        // The dialog closes for every result code before dispatch.
        dialog.cancel()
        when (code) {
            MyConstant.CHARGERINFO -> {
                count = 0
                val wsci = JSON.parseObject(rslBe?.content, ChargePointInfo::class.java)

                // Stored under "chargerinfo" for the next screen; if parsing yields null, the !!
                // throws.
                SPUtil.save("chargerinfo", wsci!!, SPUtil.chargestatus)
                mActivity.intent2w(23, null, null, null, false)
            }
        }
    }

    /**
     * Unlike onError, this path does not retry; it closes the dialog and shows the given message.
     */
    override fun onFail(s: String?, code: Int) {
        dialog.cancel()
        ToastUtils.toast(s)
    }

    /**
     * Read from the arguments in onCreate and 0 by default; the value 2 selects the stack-clearing
     * navigation in myClick.
     */
    private var type = 0

    companion object {

        /**
         * Packs both values as Serializable arguments, which onCreate reads back.
         */
        fun newInstance(qrcode: String, type: Int = 0): FragmentInpuNum {

            return FragmentInpuNum().apply {
                val bundle = Bundle()
                bundle.putSerializable("FragmentInpuNum", qrcode)
                bundle.putSerializable("type", type)
                this.arguments = bundle
            }
        }
    }

    override fun setPageName(): String? {
        return getString(R.string.charge_number_input_page)
    }
}
