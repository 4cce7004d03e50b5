/*
 * Draws axes, thinned x labels and a polyline of yItem, all computed in onDraw from the current
 * property values. Every setter invalidates, so any change redraws. yTop merges maxYValue with the
 * largest sample to get the axis top, and value formats that top as its label. onDraw derives the
 * margins from the label width and text height before plotting. Points are spaced evenly by the
 * larger of the two list sizes, so x labels and y values pair up by index.
 */
package com.elnovia.icsp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * Line chart of the charging power (`chart_line` in fragment_charging_running): x-axis labels
 * from [xItem], one point per value of [yItem], y-axis from 0 to [maxYValue] (raised to the
 * largest value if a point would lie above it).
 */
class LineChartView : View {

    var maxYValue: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    var xItem: List<String> = ArrayList()
        set(value) {
            field = value
            invalidate()
        }

    var yItem: List<Float> = ArrayList()
        set(value) {
            field = value
            invalidate()
        }

    private val axisPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private var density = 1f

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
        density = context.resources.displayMetrics.density
        axisPaint.color = Color.GRAY
        axisPaint.strokeWidth = density
        linePaint.color = Color.parseColor("#2788fb")
        linePaint.strokeWidth = density * 2
        linePaint.style = Paint.Style.STROKE
        textPaint.color = Color.GRAY
        textPaint.textSize = context.resources.displayMetrics.scaledDensity * 10f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The top label is measured first because its width sets the left margin of the plot.
        val top = value(yTop())
        val labelW = textPaint.measureText(top)
        val left = paddingLeft + labelW + density * 4
        val right = width - paddingRight - density * 8
        val textH = textPaint.fontMetrics.let { it.descent - it.ascent }
        val topY = paddingTop + textH
        val bottom = height - paddingBottom - textH - density * 4
        // Nothing is drawn when the padding and margins leave no plot area.
        if (right <= left || bottom <= topY) return

        // Axes with the 0 and top values on the y-axis.
        canvas.drawLine(left, topY, left, bottom, axisPaint)
        canvas.drawLine(left, bottom, right, bottom, axisPaint)
        textPaint.textAlign = Paint.Align.RIGHT
        canvas.drawText(top, left - density * 2, topY + textH / 3, textPaint)
        canvas.drawText("0", left - density * 2, bottom, textPaint)

        val n = Math.max(xItem.size, yItem.size)
        if (n == 0) return
        // The plot width is split into n-1 gaps: 300 px wide with 4 points gives 100 px steps. A
        // single point sits on the y-axis.
        val step = if (n > 1) (right - left) / (n - 1) else 0f
        // Labels are thinned out so they do not overlap, e.g. 100 labels on a narrow chart.
        textPaint.textAlign = Paint.Align.CENTER
        val widest = xItem.maxOfOrNull { textPaint.measureText(it) } ?: 0f
        // Label stride: a widest label of 40 px plus 4dp (8 px at density 2) over a 20 px step
        // gives ceil(2.4) = 3, so every third label is drawn.
        val every = if (step > 0) Math.max(1, Math.ceil(((widest + density * 4) / step).toDouble()).toInt()) else 1
        for (i in xItem.indices step every) {
            canvas.drawText(xItem[i], left + step * i, bottom + textH, textPaint)
        }

        val maxY = yTop()
        path.reset()
        for (i in yItem.indices) {
            val x = left + step * i
            // With maxY 50, a value of 25 lands halfway between bottom and topY. When maxY is 0,
            // every point sits on the x-axis.
            val y = if (maxY > 0) bottom - (bottom - topY) * (yItem[i] / maxY) else bottom
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        canvas.drawPath(path, linePaint)
        // A one-point path has no length and draws nothing visible, so a 2dp dot marks the value.
        if (yItem.size == 1) {
            canvas.drawCircle(left, if (maxY > 0) bottom - (bottom - topY) * (yItem[0] / maxY) else bottom, density * 2, linePaint)
        }
    }

    private fun yTop(): Float {
        val largest = yItem.maxOrNull() ?: 0f
        // With maxYValue 100 and a largest sample of 130, the axis top is 130.
        return Math.max(maxYValue, largest)
    }

    /**
     * Whole numbers print without decimals ("50") and others with one ("12.5"). String.format uses
     * the default locale, so the decimal separator may be a comma.
     */
    private fun value(v: Float): String =
        if (v == Math.floor(v.toDouble()).toFloat()) v.toInt().toString() else String.format("%.1f", v)
}
