package com.elnovia.icsp.ui

import android.content.Context
import android.support.v7.view.CollapsibleActionView
import android.support.v7.widget.Toolbar
import android.widget.TextView

/**
 * The action view of the toolbar text button (menu/right_tx). The item shows as its titled button;
 * the expansion that follows each tap is undone at once, so the button stays for the next tap.
 */
class MenuTextView(context: Context) : TextView(context), CollapsibleActionView {
    override fun onActionViewExpanded() {
        post { (parent as? Toolbar)?.collapseActionView() }
    }

    override fun onActionViewCollapsed() {}
}
