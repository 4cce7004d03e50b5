/*
 * Draws, from left to right, the reached bar, the percentage text and the unreached bar, all
 * computed in onDraw from progress. setProgress clamps the value and posts a redraw. onMeasure
 * sizes the height to one line of text and takes whatever width the parent gives. Because the
 * track width excludes the text and its gaps, the text slides along the bar as progress grows and
 * always fits.
 */
package com.elnovia.icsp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Horizontal progress bar with the percentage drawn as text at the end of the reached part, e.g.
 * "45%". Progress runs from 0 to 100.
 */
class NumberProgressBar : View {

    /**
     * Fixed upper bound; nothing changes it.
     */
    private val max: Int = 100
    private var progress: Int = 0
    private val reachedPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val unreachedPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var barHeight = 0f
    private var textGap = 0f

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
        val density = context.resources.displayMetrics.density
        barHeight = density * 2f
        textGap = density * 3f
        reachedPaint.color = Color.parseColor("#2788fb")
        unreachedPaint.color = Color.parseColor("#cccccc")
        textPaint.color = Color.parseColor("#2788fb")
        textPaint.textSize = context.resources.displayMetrics.scaledDensity * 12f
    }

    fun setProgress(progress: Int) {
        // Clamps into range: 150 becomes 100 and -5 becomes 0. postInvalidate also allows calls
        // from a thread other than the UI thread.
        this.progress = Math.max(0, Math.min(progress, max))
        postInvalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val fm = textPaint.fontMetrics
        val wantedH = (fm.descent - fm.ascent).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(
            View.getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            View.resolveSize(wantedH, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val left = paddingLeft.toFloat()
        val right = (width - paddingRight).toFloat()
        val centerY = height / 2f
        // Integer division; with max at 100 this is simply progress.
        val text = "${progress * 100 / max}%"
        val textW = textPaint.measureText(text)
        // With a width of 300, "45%" 30 px wide and 6 px gaps, the track is 258 px and the reached
        // part ends at 116.1 px.
        val track = right - left - textW - textGap * 2
        // Nothing is drawn when the view is too narrow for the text and its gaps.
        if (track <= 0) return
        val reachedEnd = left + track * progress / max
        // At 0% the reached rectangle is skipped and the text starts one gap in from the left.
        if (reachedEnd > left) {
            canvas.drawRect(left, centerY - barHeight / 2, reachedEnd, centerY + barHeight / 2, reachedPaint)
        }
        val textX = reachedEnd + textGap
        val fm = textPaint.fontMetrics
        canvas.drawText(text, textX, centerY - (fm.ascent + fm.descent) / 2, textPaint)
        val unreachedStart = textX + textW + textGap
        // At 100% unreachedStart equals right, so no unreached bar is drawn.
        if (unreachedStart < right) {
            canvas.drawRect(unreachedStart, centerY - barHeight / 2, right, centerY + barHeight / 2, unreachedPaint)
        }
    }
}
