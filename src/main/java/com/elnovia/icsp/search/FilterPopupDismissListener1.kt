/*
 * A click listener that only dismisses the popup it was built with, whatever view was clicked.
 */
package com.elnovia.icsp.search

import android.view.View
import android.widget.PopupWindow

internal class FilterPopupDismissListener1 internal constructor(private val popupWindow: PopupWindow): View.OnClickListener{
    override fun onClick(view: View?) {
        popupWindow.dismiss()
    }
}
