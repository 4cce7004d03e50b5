/*
 * Wraps an AlertDialog built from a custom layout that shows a title and two text buttons, confirm
 * and cancel. The constructor builds the dialog, looks up its views, and wires each button to
 * dismiss the dialog and then notify the optional listener. By default the dialog can be cancelled
 * by back press or outside touch. Those paths only dismiss it, because the listener is called from
 * the two button clicks alone.
 */
package com.elnovia.icsp.dialog

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.elnovia.icsp.R

class ConfirmDialog(context: Context,title:String) {
    private var dialog: AlertDialog? = null
    private var confirmListener: OnConfirmListener? = null

    /**
     * Assigned in initDialog, so the listener wiring and title setup in init must run after it.
     */
    private lateinit var tv_confirm_cancel: TextView
    private lateinit var tv_confirm_text: TextView
    private lateinit var tv_confirm_title: TextView

    init {
        // Must come first: the lateinit views read below are set only here, and reading them
        // earlier throws UninitializedPropertyAccessException.
        initDialog(context)
        tv_confirm_text.setOnClickListener(
            object : View.OnClickListener { override fun onClick(it: View?) {
                // The dialog is dismissed before the callback, so a listener that opens another
                // dialog does not stack it on this one.
                dialog!!.dismiss()
                confirmListener?.onConfirm()
            }
        })
        tv_confirm_cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                dialog!!.dismiss()
                confirmListener?.onCancel()
            }
        })
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        this.tv_confirm_title.setText(title)
    }

    private fun initDialog(context : Context){
        val builder = AlertDialog.Builder(context)
        val updateDialog = LayoutInflater.from(context).inflate(R.layout.dialog_confirm, null) as LinearLayout
        this.dialog = builder.setView(updateDialog)
            .create()
        // Show and dismiss once so the dialog's window holds the inflated views
        this.dialog!!.show()
        this.dialog!!.dismiss()
        // The lookups go through the dialog's window, which holds the inflated layout only after
        // the show() above.
        this.tv_confirm_title = this.dialog!!.window.findViewById(R.id.tv_confirm_title) as TextView
        this.tv_confirm_cancel = this.dialog!!.window.findViewById(R.id.tv_confirm_cancel) as TextView
        this.tv_confirm_text = this.dialog!!.window.findViewById(R.id.tv_confirm_text) as TextView
    }
    /**
     * Passing null removes the listener, and the buttons then only dismiss.
     */
    fun setOnConfirmListener(confirmListener : OnConfirmListener?){
        this.confirmListener = confirmListener
    }
    fun setConfirmText(text : String){
        this.tv_confirm_text.setText(text)
    }
    fun setTitle(title: String){
        this.tv_confirm_title.setText(title)
    }
    fun setCancelable(cancelable : Boolean){
        this.dialog!!.setCancelable(cancelable)
    }
    fun setCanceledOnTouchOutside(cancelable : Boolean){
        this.dialog!!.setCanceledOnTouchOutside(cancelable)
    }
    /**
     * onCancel has an empty default, so implementers need only onConfirm.
     */
    interface OnConfirmListener{
        abstract fun onConfirm(): Unit
        fun onCancel(): Unit {}
    }
    fun show(){
        this.dialog!!.show()
    }
}
