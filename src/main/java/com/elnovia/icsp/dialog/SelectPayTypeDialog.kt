/*
 * Lets the user pick one of two pay types, "alipay" or "wxpay", in a dialog three quarters of the
 * screen wide. The current choice arrives as the "paytype" argument from newInstance and is
 * pre-checked in initV. A click on either row or either radio button sets paytype, checks the
 * matching button and ends in GoBack. GoBack hands the choice to myCallback, if one is set, and
 * dismisses the dialog, so a single tap both selects and closes.
 */
package com.elnovia.icsp.dialog

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.CommDialog
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton

import com.elnovia.icsp.R
import com.elnovia.icsp.callback.MyCallback
import com.elnovia.icsp.ui.MyRadioGroup
import com.elnovia.icsp.utils.CommUtil

class SelectPayTypeDialog : CommDialog() {

    internal var myCallback: MyCallback? = null
    lateinit var rb_orderpay_alipay: RadioButton
    lateinit var rb_orderpay_wechat: RadioButton
    lateinit var llayout_alipay: LinearLayout
    lateinit var llayout_wxpay: LinearLayout
    lateinit var rg_orderpay_type: MyRadioGroup
    /**
     * Defaults to "alipay" when there are no arguments; the click handlers only ever set "alipay"
     * or "wxpay".
     */
    private var paytype = "alipay"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // newInstance stores a String under this key, which matches the cast here.
            paytype = arguments
                .getSerializable("paytype") as String
        }
    }

    fun setMyCallback(myCallback: MyCallback) {
        this.myCallback = myCallback
    }

    override val lId: Int
        get() = R.layout.activity_selectpaytype_dialog

    override fun myClick(v: View) {
        when (v.id) {
            R.id.llayout_alipay -> {
                paytype = "alipay"
                rg_orderpay_type.findViewById<RadioButton>(R.id.rb_orderpay_alipay).isChecked = true
            }
            R.id.llayout_wxpay -> {
                paytype = "wxpay"
                rg_orderpay_type.findViewById<RadioButton>(R.id.rb_orderpay_wechat).isChecked = true
            }
            else -> {
            }
        }
        // Reached for every view id, including the else branch, so any click routed here closes
        // the dialog.
        GoBack()
    }

    override fun initV() {
        rg_orderpay_type = getV(R.id.rg_orderpay_type) as MyRadioGroup
        // The match ignores case; a value that is neither name leaves both buttons as the layout
        // defines them.
        if ("alipay".equals(paytype, ignoreCase = true)) {
            rg_orderpay_type.findViewById<RadioButton>(R.id.rb_orderpay_alipay).isChecked = true
        } else if ("wxpay".equals(paytype, ignoreCase = true)) {
            rg_orderpay_type.findViewById<RadioButton>(R.id.rb_orderpay_wechat).isChecked = true
        }
        rb_orderpay_alipay = getV(R.id.rb_orderpay_alipay) as RadioButton
        rb_orderpay_wechat = getV(R.id.rb_orderpay_wechat) as RadioButton
        llayout_alipay = getV(R.id.llayout_alipay) as LinearLayout
        llayout_wxpay = getV(R.id.llayout_wxpay) as LinearLayout
    }

    override fun onResume() {
        val window = dialog.window
        val lp = window!!.attributes
        // Integer math: a 1080-pixel screen gives 1080 * 3 / 4 = 810.
        lp.width = CommUtil.screenWidth * 3 / 4
        dialog.window!!.attributes = lp
        super.onResume()
    }

    override fun setClickLsn() {
        llayout_wxpay.setOnClickListener(this)
        // Each radio button gets its own listener instance, and both write the outer paytype.
        rb_orderpay_alipay.setOnClickListener(RadioOnClickListener())
        rb_orderpay_wechat.setOnClickListener(RadioOnClickListener())
        llayout_alipay.setOnClickListener(this)
    }

    private fun GoBack() {
        val i = Intent()
        i.putExtra("paytype", paytype)
        if (myCallback != null) {
            // The callback receives the choice before dismiss() runs.
            myCallback!!.getRsl(paytype, 10)
        }
        dismiss()
    }

    /**
     * Handles taps on the radio buttons themselves, the same way myClick handles the two rows.
     */
    inner class RadioOnClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.rb_orderpay_alipay -> {
                    paytype = "alipay"
                    rg_orderpay_type.findViewById<RadioButton>(R.id.rb_orderpay_alipay).isChecked = true
                }
                R.id.rb_orderpay_wechat -> {
                    paytype = "wxpay"
                    rg_orderpay_type.findViewById<RadioButton>(R.id.rb_orderpay_wechat).isChecked = true
                }
                else -> {
                }
            }
            GoBack()
        }
    }

    inner class RadioOnCheckedChangeListener : MyRadioGroup.OnCheckedChangeListener {

        override fun onCheckedChanged(group: MyRadioGroup, checkedId: Int) {
            // Switches on the group's current checked id, not on the checkedId parameter.
            when (group.checkedRadioButtonId) {
                R.id.rb_orderpay_alipay -> paytype = "alipay"
                R.id.rb_orderpay_wechat -> paytype = "wxpay"
            }
            GoBack()
        }

    }

    companion object {

        /**
         * type is the preselected pay type; initV checks a button only for "alipay" or "wxpay".
         */
        fun newInstance(type: String): SelectPayTypeDialog {
            val f = SelectPayTypeDialog()
            val args = Bundle()
            args.putString("paytype", type)
            f.arguments = args
            return f
        }
    }

}
