/*
 * A dialog fragment with four wheels (start hour, start minute, end hour, end minute) for picking
 * a time range. newInstance stores a type in the arguments, and onCreate reads it back. When the
 * range passes the checks, it is handed to the callback together with that type. On confirm, the
 * start hour must be before the end hour, otherwise a toast is shown and the dialog stays open.
 * Each field is zero-padded and joined as "HH:mm-HH:mm".
 */
package com.elnovia.icsp.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.CommDialog
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.elnovia.icsp.R
import com.elnovia.icsp.callback.MyCallback
import com.elnovia.icsp.ui.wheelview.WheelView
import com.elnovia.icsp.utils.CommUtil

class DatePickerDialog : CommDialog() {
    lateinit var wv_hour_e: WheelView
    lateinit var wv_hour: WheelView
    lateinit var wv_min: WheelView
    lateinit var wv_min_e: WheelView
    lateinit var tv_title: TextView
    lateinit var tv_cancle: TextView
    lateinit var tv_yes: TextView

    internal var myCallback: MyCallback? = null

    fun setMyCallback(myCallback: MyCallback) {
        this.myCallback = myCallback
    }

    override val lId get() = R.layout.dialog_date_picker
    override fun myClick(v: View) {
        when (v.id) {
            R.id.tv_cancle -> this.dismiss()
            R.id.tv_yes -> {
                // Items come from getNumbers, so each selected string is a decimal number and
                // toInt parses it.
                val h = wv_hour.selectedItem.toInt()
                val m = wv_min.selectedItem.toInt()
                val hE = wv_hour_e.selectedItem.toInt()
                val mE = wv_min_e.selectedItem.toInt()
                // Only the hours are compared, and the minutes never decide whether a range is
                // accepted.
                if (h > hE) {
                    Toast.makeText(activity, "开始时间不能大于结束时间", Toast.LENGTH_SHORT).show()
                    return
                }

                // Equal hours are rejected whatever the minutes are, so a range of 10:00 to 10:50
                // is refused.
                if (h == hE) {
                    Toast.makeText(activity, "时间太短了", Toast.LENGTH_SHORT).show()
                    return
                }
                var hs = h.toString()
                var ms = m.toString()
                var hEs = hE.toString()
                var mEs = mE.toString()

                // Example: h=9, m=5, hE=17, mE=30 gives "09:05-17:30".
                if (h < 10) {
                    hs = "0$hs"
                }
                if (m < 10) {
                    ms = "0$ms"
                }
                if (hE < 10) {
                    hEs = "0$hEs"
                }
                if (mE < 10) {
                    mEs = "0$mEs"
                }
                if (myCallback != null) {
                    // type tells the caller which field or request this result belongs to.
                    myCallback!!.getRsl("$hs:$ms-$hEs:$mEs", type)
                }
                this.dismiss()
            }
        }
    }

    companion object {
        /**
         * The type is kept in the arguments bundle so onCreate can read it back.
         */
        fun newInstance(type: Int): DatePickerDialog {

            val fragment = DatePickerDialog()
            val bundle = Bundle()
            bundle.putInt("type", type)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }

    override fun initV() {
        wv_hour_e = getV(R.id.wv_hour_e) as WheelView
        wv_hour = getV(R.id.wv_hour) as WheelView
        wv_min = getV(R.id.wv_min) as WheelView
        wv_min_e = getV(R.id.wv_min_e) as WheelView
        tv_title = getV(R.id.tv_title) as TextView
        tv_cancle = getV(R.id.tv_cancle) as TextView
        tv_yes = getV(R.id.tv_yes) as TextView
        wv_hour_e.setItems(getNumbers(0), 0)
        wv_hour.setItems(getNumbers(0), 0)
        wv_min.setItems(getNumbers(1), 0)
        wv_min_e.setItems(getNumbers(1), 0)
    }

    override fun onResume() {
        val lp = dialog!!.window.attributes
        // The window is set to three quarters of the screen width, for example 810 px on a 1080 px
        // screen.
        lp.width = CommUtil.getScreenWidth() * 3 / 4
        dialog!!.window.attributes = lp
        super.onResume()
    }

    override fun setClickLsn() {
        tv_cancle.setOnClickListener(this)
        tv_yes.setOnClickListener(this)
    }

    /**
     * Stays 1 when no arguments were given, for example when the fragment is created without
     * newInstance.
     */
    internal var type = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Reading back with getSerializable works here because the Int stored by putInt comes
            // back boxed.
            type = arguments!!.getSerializable("type") as Int
        }
    }

    /**
     * Returns the strings "0" up to num-1, where num is 24 for type 0 (hours), 60 for type 1
     * (minutes), and 10 otherwise. The parameter shadows the type field.
     */
    private fun getNumbers(type: Int): ArrayList<String> {
        val list = ArrayList<String>()
        val num = when (type) {
            0 -> 24
            1 -> 60
            else -> 10
        }

        for (i in 0..(num - 1)) {
            list.add(i.toString())
        }

        return list
    }
}
