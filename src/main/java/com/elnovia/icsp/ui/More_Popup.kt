package com.elnovia.icsp.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.elnovia.icsp.beans.ActionItem

/**
 * Drop-down menu under an anchor (the "more" button of the site page): one row per ActionItem,
 * icon on the left of the title. Tapping a row closes the popup and reports the item and its
 * position to the listener.
 */
class More_Popup(private val context: Context) : PopupWindow(context) {

    interface OnItemOnClickListener {
        fun onItemClick(item: ActionItem, position: Int)
    }

    private val actions = ArrayList<ActionItem>()
    private var itemOnClickListener: OnItemOnClickListener? = null
    private val list = LinearLayout(context)
    private val density = context.resources.displayMetrics.density

    init {
        list.orientation = LinearLayout.VERTICAL
        list.setBackgroundColor(Color.WHITE)
        contentView = list
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = true
        isTouchable = true
        isOutsideTouchable = true
        // A background is needed for touches outside to dismiss the popup.
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun setItemOnClickListener(listener: OnItemOnClickListener?) {
        itemOnClickListener = listener
    }

    fun addAction(action: ActionItem) {
        actions.add(action)
        val position = actions.size - 1
        val row = TextView(context)
        row.text = action.mTitle
        row.setTextColor(0xFF333333.toInt())
        row.textSize = 15f
        row.gravity = Gravity.CENTER_VERTICAL
        val pad = (12 * density).toInt()
        row.setPadding(pad, pad, pad * 2, pad)
        row.compoundDrawablePadding = pad / 2
        action.mDrawable?.let {
            it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)
            row.setCompoundDrawables(it, null, null, null)
        }
        row.setOnClickListener {
            dismiss()
            itemOnClickListener?.onItemClick(action, position)
        }
        list.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /** Removes all items. */
    fun cleanAction() {
        actions.clear()
        list.removeAllViews()
    }

    /** Shows the popup under the anchor, right-aligned with it. */
    fun show(anchor: View) {
        list.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        showAsDropDown(anchor, anchor.width - list.measuredWidth, 0)
    }
}
