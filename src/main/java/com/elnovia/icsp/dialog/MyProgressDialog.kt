/*
 * Shows a loading dialog with a spinning image and a text label, with no dimming and no window
 * background. show() builds a new view on each call, writes msg into the label and then calls
 * super.show(), which leads to onStart attaching ani to the image; onStop clears the animation
 * again.
 */
package com.elnovia.icsp.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import com.elnovia.icsp.R

class MyProgressDialog(context: Context) : Dialog(context, R.style.MyDialog_no) {

    private var iv_pg: ImageView? = null

    private var tv_pg: TextView? = null

    var ani: Animation = AnimationUtils.loadAnimation(context, R.anim.cycle_two)

    /**
     * Label text; a setMessage call made before show() takes effect when show() inflates the view.
     */
    var msg = "正在加载数据…"


    override fun show() {
        try {
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_progressbar, null)
            iv_pg = view.findViewById(R.id.iv_pg)
            tv_pg = view.findViewById(R.id.tv_pg)
            if (tv_pg != null) {
                tv_pg!!.text = msg
            }
            setContentView(view)
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // ColorDrawable(0) is fully transparent, so only the inflated view is drawn.
            window.setBackgroundDrawable(ColorDrawable(0))
            super.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun setMessage(msgs: String) {
        msg = msgs
        if (tv_pg != null) {
            tv_pg!!.text = msg
        }
    }

    override fun setTitle(title: CharSequence?) {

    }

    override fun onStart() {
        super.onStart()
        if (null != iv_pg) {
            iv_pg!!.clearAnimation()
        }
        iv_pg!!.animation = ani
    }

    override fun onStop() {
        super.onStop()
        if (null != iv_pg) {
            iv_pg!!.clearAnimation()
        }
    }
}
