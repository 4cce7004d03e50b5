package com.elnovia.icsp.ui

import android.content.Context
import android.graphics.Canvas
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

/**
 * TextView whose text and right drawable are drawn together as one block centred horizontally,
 * as in the filter tabs of the main toolbar.
 */
class MyCenterTextView : TextView {

    constructor(context: Context) : super(context) {
        initV()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initV()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initV()
    }

    private fun initV() {
        // The block is laid out from the left and shifted into the middle in onDraw.
        gravity = Gravity.CENTER_VERTICAL or Gravity.START
        setSingleLine(true)
    }

    /** Replaces the right drawable, keeping the other compound drawables. */
    fun setDrawableRight(drawableRes: Int) {
        val d = ContextCompat.getDrawable(context, drawableRes)
        val ds = compoundDrawables
        setCompoundDrawablesWithIntrinsicBounds(ds[0], ds[1], d, ds[3])
    }

    override fun onDraw(canvas: Canvas) {
        val ds = compoundDrawables
        var bodyWidth = paint.measureText(text?.toString() ?: "")
        ds[0]?.let { bodyWidth += it.intrinsicWidth + compoundDrawablePadding }
        ds[2]?.let { bodyWidth += it.intrinsicWidth + compoundDrawablePadding }
        val free = width - paddingLeft - paddingRight - bodyWidth
        ds[2]?.let {
            // TextView draws the right drawable at the right edge; move it back to the end of the block.
            val shift = if (free > 0) free.toInt() else 0
            val w = it.bounds.width()
            it.setBounds(-shift, it.bounds.top, w - shift, it.bounds.bottom)
        }
        canvas.save()
        if (free > 0) {
            canvas.translate(free / 2f, 0f)
        }
        super.onDraw(canvas)
        canvas.restore()
    }
}
