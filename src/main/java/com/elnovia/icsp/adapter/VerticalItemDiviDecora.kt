/*
 * Adds space below every item and above only the first, so the gaps between items and at both ends
 * of the list are all equal.
 */
package com.elnovia.icsp.adapter

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * 分割线
 */
class VerticalItemDiviDecora(private var space: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
        outRect?.bottom = space
        if (parent != null && parent.getChildLayoutPosition(view) == 0) {
            outRect?.top = space
        } else {
            outRect?.top = 0
        }
    }
}
