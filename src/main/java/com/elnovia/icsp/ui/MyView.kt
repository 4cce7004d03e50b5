/*
 * Draws a text string and a round mark at the right edge, both in one colour that depends on the
 * checked flag. setExampleString changes the content and size, so it also requests a new layout;
 * onClick only redraws. onMeasure reserves the text width, a gap and the mark's diameter. onDraw
 * places the mark against the right padding first, then ends the right-aligned text one gap to its
 * left.
 */
package com.elnovia.icsp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Price cell of an invoice-order row: draws its string right-aligned, followed by a round check
 * mark that is filled while the row is chosen (see [onClick]).
 */
class MyView : View {

    private var exampleString: String = ""
    private var checked = false
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val markPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var markRadius = 0f
    private var gap = 0f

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
        val dm = context.resources.displayMetrics
        textPaint.textSize = dm.scaledDensity * 15f
        textPaint.textAlign = Paint.Align.RIGHT
        markRadius = dm.density * 8f
        gap = dm.density * 8f
        markPaint.strokeWidth = dm.density * 1.5f
    }

    fun setExampleString(text: String) {
        exampleString = text
        // A new layout is needed because the text width sets the measured width; invalidate alone
        // would keep the old size.
        requestLayout()
        invalidate()
    }

    /** Shows the row as chosen (true) or not (false). */
    fun onClick(isChecked: Boolean) {
        checked = isChecked
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val fm = textPaint.fontMetrics
        // With text 60 px wide and gap and radius both 8dp at density 2 (16 px each), the width is
        // 60 + 16 + 32 = 108 px plus horizontal padding.
        val wantedW = (textPaint.measureText(exampleString) + gap + markRadius * 2).toInt() + paddingLeft + paddingRight
        // The height fits the taller of the text line and the mark's diameter.
        val wantedH = Math.max(fm.descent - fm.ascent, markRadius * 2).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(View.resolveSize(wantedW, widthMeasureSpec), View.resolveSize(wantedH, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val color = if (checked) CHECKED_COLOR else NORMAL_COLOR
        val centerY = height / 2f
        val markCx = width - paddingRight - markRadius
        markPaint.color = color
        markPaint.style = if (checked) Paint.Style.FILL else Paint.Style.STROKE
        // Shrinking the radius by the stroke width keeps the outlined circle inside the space
        // reserved for the mark.
        canvas.drawCircle(markCx, centerY, markRadius - markPaint.strokeWidth, markPaint)
        textPaint.color = color
        val fm = textPaint.fontMetrics
        // Subtracting the mean of ascent and descent from centerY centres the glyphs vertically on
        // the mark.
        canvas.drawText(exampleString, markCx - markRadius - gap, centerY - (fm.ascent + fm.descent) / 2, textPaint)
    }

    companion object {
        private val CHECKED_COLOR = Color.parseColor("#2788fb")
        /**
         * Opaque dark grey in ARGB form.
         */
        private const val NORMAL_COLOR = 0xFF333333.toInt()
    }
}
