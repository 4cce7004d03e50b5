/*
 * Draws a connector that runs a short straight segment along the top or bottom edge, then a
 * diagonal to a point near the opposite corner, and puts a dot of radius radius there. Two string
 * attributes pick the direction, and setColor sets the colour.
 */
package com.elnovia.icsp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.elnovia.icsp.R

class BrokenLineView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private var lineColor: Int = Color.BLACK
    private var lineWith: Float = 20f
    private var radius: Float = 6f
    private var horizontal: String = "toRight"
    private var vertical: String = "toBottom"
    private lateinit var paint: Paint

    init {
        initV()
        // Index 0 is read as the horizontal string, 1 as the segment length and 2 as the vertical
        // string. A missing string keeps its default.
        context.obtainStyledAttributes(attrs, R.styleable.BrokenLineView, 0, 0).apply {
            lineWith = getDimension(1, lineWith)
            horizontal = getString(0)
                ?: horizontal
            vertical = getString(2)
                ?: vertical
            recycle()
        }
    }

    private fun initV() {
        paint = Paint()
        paint.isAntiAlias = true
        // 2dp in pixels
        val density = context.resources.displayMetrics.density
        // For a density of 2 this gives 4.5 px.
        radius = (density * 2.0f + 0.5f)
        setColor(resources.getColor(R.color.btn_disabled))
    }

    fun setColor(color: Int) {
        this.lineColor = color
        this.postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val w = measuredWidth.toFloat()
        val h = measuredHeight.toFloat()

        // lineWith is the x length of the first segment. It is not a stroke width.
        var toX = 0f + lineWith
        var toY_ = 0f
        var turnX = w - radius
        var turnY = h - radius
        paint.color = lineColor

        var    fromX = 0f
        var fromY = 0f

        // if not to right
        if (horizontal != "toRight") {
            // Mirrors the shape so it starts at the right edge.
            fromX = w
            toX = w - lineWith
            turnX = 0f + radius
        }

        // if not to bottom
        if (vertical != "toBottom") {
            // Uses h minus 1 so the bottom line lies on the last row of pixels inside the view.
            fromY = h - 1f
            toY_ = fromY
            turnY = 0f + radius
        }

        canvas.drawLine(fromX, fromY, toX, toY_, paint)
        canvas.drawLine(toX, fromY, turnX, turnY, paint)
        canvas.drawCircle(turnX, turnY, radius, paint)
    }
}
