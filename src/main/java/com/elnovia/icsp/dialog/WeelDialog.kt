/*
 * Lets the user pick a whole number from a wheel for one of three charging modes, chosen by type,
 * and reports the outcome through myCallback. initV sets the title and fills the wheel from
 * getNumbers. Pressing yes sends the selected item with type as the code, while cancel, back or
 * any other close sends null with 999 from onDismiss. The isCheck flag links the two paths, so a
 * confirmed pick is not also reported as a cancellation.
 */
package com.elnovia.icsp.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.CommDialog
import android.view.View
import android.widget.TextView

import com.elnovia.icsp.R
import com.elnovia.icsp.callback.MyCallback
import com.elnovia.icsp.ui.wheelview.WheelView
import com.elnovia.icsp.utils.CommUtil

class WeelDialog : CommDialog() {

    private var wv: WheelView? = null
    private var tv_cancle: TextView? = null
    private var tv_yes: TextView? = null
    internal lateinit var title: String
    internal var type: Int = 0
    private var tv_title: TextView? = null
    internal var isCheck: Boolean = false
    internal var myCallback: MyCallback? = null

    override val lId: Int
        get() = R.layout.dialog_weelview

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            type = arguments!!.getSerializable("type") as Int
        }
    }

    fun setMyCallback(myCallback: MyCallback) {
        this.myCallback = myCallback
    }

    override fun myClick(v: View) {
        when (v.id) {
            R.id.tv_cancle -> {
                isCheck = false
                dismiss()
            }
            R.id.tv_yes -> {
                // isCheck has to be set before dismiss, because dismissing runs onDismiss, which
                // reads it.
                isCheck = true
                myCallback?.getRsl(wv!!.selectedItem, type)
                dismiss()
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Report a cancellation when the dialog closes without confirmation
        if (!isCheck) {
            myCallback?.getRsl(null, 999)
        }
    }

    override fun initV() {
        wv = getV(R.id.wheel_view_wv) as WheelView
        tv_title = getV(R.id.tv_title) as TextView
        tv_cancle = getV(R.id.tv_cancle) as TextView
        tv_yes = getV(R.id.tv_yes) as TextView
        // Type 0 titles the wheel as minutes, type 1 as kWh and type 2 as an amount in yuan,
        // matching the ranges that getNumbers builds.
        if (type == 0) {
            title = "按指定时长(min)"
        } else if (type == 1) {
            title = "按充电电量(kWh)"
        } else if (type == 2) {
            title = "按按指定金额(元)"
        }
        if (tv_title != null) {
            tv_title!!.text = title
        }
        wv!!.setItems(getNumbers(type), 0)
    }

    override fun onResume() {
        val lp = dialog.window!!.attributes
        // The width is three quarters of the screen; for example, a 1440-pixel-wide screen gives
        // 1440 * 3 / 4 = 1080 pixels.
        lp.width = CommUtil.getScreenWidth() * 3 / 4
        dialog.window!!.attributes = lp
        super.onResume()
    }

    override fun setClickLsn() {
        tv_cancle!!.setOnClickListener(this)
        tv_yes!!.setOnClickListener(this)
    }

    private fun getNumbers(type: Int): ArrayList<String> {
        val list = ArrayList<String>()
        // The loop stops at num - 1, so type 0 gives "1" to "599" and types 1 and 2 give "1" to
        // "499". Any other type keeps num = 10 and gives "1" to "9".
        var num = 10
        when (type) {
            0 -> num = 600
            1 -> num = 500
            2 -> num = 500
        }
        for (i in 1..num - 1) {
            list.add("" + i)
        }
        return list
    }

    companion object {

        fun newInstance(type: Int): WeelDialog {
            val fragment = WeelDialog()
            val args = Bundle()
            args.putInt("type", type)
            fragment.arguments = args
            return fragment
        }
    }

}
