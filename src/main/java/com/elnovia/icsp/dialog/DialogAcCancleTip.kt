/*
 * A two-button tip dialog. btn_back reports to the optional callback with a null result and code
 * 0, then dismisses. btn_ceal only dismisses, so the caller hears nothing.
 */
package com.elnovia.icsp.dialog

import android.support.v4.app.CommDialog
import android.view.View
import android.widget.Button

import com.elnovia.icsp.R
import com.elnovia.icsp.callback.MyCallback

class DialogAcCancleTip : CommDialog() {
    internal var myCallback: MyCallback? = null

    fun setCallBack(myCallback: MyCallback) {
        this.myCallback = myCallback
    }

    override val lId get() = R.layout.dialog_ac_cancle_tip

    internal lateinit var btn_ceal: Button
    internal lateinit var btn_back: Button


    override fun myClick(v: View) {
        when (v.id) {
            R.id.btn_back -> {
                if (null != myCallback) {
                    // The null result and code 0 carry no data. The call alone signals which
                    // button was chosen.
                    myCallback!!.getRsl(null, 0);
                }
                dismiss();
            }
            R.id.btn_ceal -> dismiss()
        }
    }

    override fun initV() {
        btn_ceal = getV(R.id.btn_ceal) as Button
        btn_back = getV(R.id.btn_back) as Button
    }

    override fun setClickLsn() {
        setLsn(btn_back)
        setLsn(btn_ceal)
    }
}
