/*
 * Draws a ring progress bar: a faint full circle, a solid arc sized by a 0–100 value, and that
 * value as centred percent text. Sizes come from density-scaled defaults or from XML attributes.
 * onMeasure fits the ring to the view, and setProgress stores a value and schedules onDraw.
 */
package com.elnovia.icsp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.elnovia.icsp.R

class RoundProgressBar : View {

    public var ringX: Float = 0F
    public var ringY: Float = 0F
    public var ringRadius: Float = 0F
    public var ringWidth: Float = 3F
    public var ringTextSize: Float = 12F
    public var ringTextColor: Int = Color.WHITE
    public var ringColor: Int = Color.WHITE
    public var showText: Boolean = true
    public var rect: RectF? = null
    private val paint = Paint()
    /**
     * Holds a percentage, not degrees. onDraw truncates it to Int and sweeps value × 3.6°, so 25
     * gives a 90° arc and 37.9 shows as 37%.
     */
    public var curAngle: Float = 0F

    constructor(context: Context) : super(context) {
        initV()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // initV runs first so that only the defaults get density-scaled. Attributes present in XML
        // are already in pixels and replace those scaled defaults.
        initV()
        val a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar, 0, 0)
        ringWidth = a.getDimension(4, ringWidth)
        curAngle = a.getFloat(0, curAngle)
        ringTextSize = a.getDimension(3, ringTextSize)
        ringColor = a.getColor(1, ringColor)
        ringTextColor = a.getColor(2, ringTextColor)
        showText = a.getBoolean(5, showText)
        a.recycle()
    }

    fun setProgress(progress: Float) {
        this.curAngle = progress
        postInvalidate()
    }

    private fun initV() {
        val scale = context.resources.displayMetrics.density
        // Converts dp to pixels: at density 2.0 a width of 3 becomes 6.5.
        ringWidth = (ringWidth * scale + 0.5).toFloat()
        ringTextSize = (ringTextSize * scale + 0.5).toFloat()
        resetRectF()
    }

    private fun resetRectF() {
        rect = RectF(ringX - ringRadius, ringY - ringRadius, ringX + ringRadius, ringY + ringRadius)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        ringX = measuredWidth / 2F
        ringY = measuredHeight / 2F
        // Subtracting ringWidth keeps the stroke, which is centred on the path, inside the view: a
        // 200×300 view with width 6 gives radius 97 and bounds 3..197 by 53..247.
        ringRadius = ((if (measuredWidth > measuredHeight) measuredHeight else measuredWidth) - ringWidth) / 2F

        resetRectF()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        paint.color = ringColor
        paint.isAntiAlias = true
        paint.strokeWidth = ringWidth
        paint.strokeJoin = Paint.Join.ROUND
        paint.style = Paint.Style.STROKE

        val angle = curAngle.toInt()

        paint.alpha = 100
        canvas.drawArc(rect, 0F, 360F, false, paint)
        paint.alpha = 255
        // Sweeps clockwise from -180°, the left side of the circle.
        canvas.drawArc(rect, -180F, angle * 360F / 100F, false, paint)

        paint.reset()
        paint.isAntiAlias = true
        paint.strokeJoin = Paint.Join.ROUND
        paint.style = Paint.Style.STROKE
        paint.color = ringTextColor
        paint.textSize = ringTextSize

        // 文字
        val text = "$angle%"
        val len = paint.measureText(text)
        canvas.drawText(text, ringX - len / 2, ringY + ringTextSize / 2, paint)
    }
}
