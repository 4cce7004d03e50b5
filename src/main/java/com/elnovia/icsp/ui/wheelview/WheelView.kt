package com.elnovia.icsp.ui.wheelview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View

/**
 * Vertical picker: shows [VISIBLE_ITEMS] rows of its items with the selected one in the middle
 * between two lines. Dragging scrolls the rows; on release the wheel settles on the nearest row,
 * or further on after a fling.
 */
class WheelView : View {

    private var items: List<String> = ArrayList()
    /** Index of the row in the middle. */
    var selectedIndex = 0
        private set
    private var offsetY = 0f
    private var lastY = 0f
    private var itemHeight = 0f
    private var velocityTracker: VelocityTracker? = null
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)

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
        textPaint.textSize = dm.scaledDensity * 18f
        textPaint.textAlign = Paint.Align.CENTER
        linePaint.color = Color.parseColor("#2788fb")
        linePaint.strokeWidth = dm.density
        itemHeight = dm.density * 40f
    }

    /** The text of the row in the middle ("" while there are no items). */
    val selectedItem: String
        get() = if (items.isEmpty()) "" else items[selectedIndex]

    /** Sets the rows and selects [index] (clamped to the list). */
    fun setItems(list: List<String>, index: Int) {
        items = ArrayList(list)
        selectedIndex = if (items.isEmpty()) 0 else Math.max(0, Math.min(index, items.size - 1))
        offsetY = 0f
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var textW = 0f
        for (s in items) {
            textW = Math.max(textW, textPaint.measureText(s))
        }
        val wantedW = textW.toInt() + paddingLeft + paddingRight + (itemHeight).toInt()
        val wantedH = (itemHeight * VISIBLE_ITEMS).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(View.resolveSize(wantedW, widthMeasureSpec), View.resolveSize(wantedH, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerY = height / 2f
        val centerX = width / 2f
        val fm = textPaint.fontMetrics
        val baseShift = -(fm.ascent + fm.descent) / 2
        val half = VISIBLE_ITEMS / 2 + 1
        for (i in selectedIndex - half..selectedIndex + half) {
            if (i < 0 || i >= items.size) continue
            val y = centerY + (i - selectedIndex) * itemHeight + offsetY
            val dist = Math.abs(y - centerY) / itemHeight
            textPaint.color = if (dist < 0.5f) Color.BLACK else Color.GRAY
            textPaint.alpha = Math.max(60, 255 - (dist * 60).toInt())
            canvas.drawText(items[i], centerX, y + baseShift, textPaint)
        }
        canvas.drawLine(0f, centerY - itemHeight / 2, width.toFloat(), centerY - itemHeight / 2, linePaint)
        canvas.drawLine(0f, centerY + itemHeight / 2, width.toFloat(), centerY + itemHeight / 2, linePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (items.isEmpty()) return super.onTouchEvent(event)
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain()
        velocityTracker!!.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastY = event.y
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                offsetY += event.y - lastY
                lastY = event.y
                // Moving past half a row moves the selection one row, so offsetY stays within
                // half a row of the middle, e.g. dragging up one row selects the next item.
                while (offsetY <= -itemHeight / 2 && selectedIndex < items.size - 1) {
                    selectedIndex++
                    offsetY += itemHeight
                }
                while (offsetY >= itemHeight / 2 && selectedIndex > 0) {
                    selectedIndex--
                    offsetY -= itemHeight
                }
                // At either end the wheel cannot be pulled further than half a row.
                offsetY = Math.max(-itemHeight / 2, Math.min(offsetY, itemHeight / 2))
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    // A fling moves on by a number of rows proportional to its speed: 0.2 s of
                    // travel, e.g. 2000 px/s upward with 100 px rows selects 4 rows further on.
                    velocityTracker!!.computeCurrentVelocity(1000)
                    val steps = (-velocityTracker!!.yVelocity * FLING_SECONDS / itemHeight).toInt()
                    selectedIndex = Math.max(0, Math.min(selectedIndex + steps, items.size - 1))
                }
                velocityTracker?.recycle()
                velocityTracker = null
                offsetY = 0f
                parent?.requestDisallowInterceptTouchEvent(false)
                invalidate()
            }
        }
        return true
    }

    companion object {
        private const val VISIBLE_ITEMS = 5
        private const val FLING_SECONDS = 0.2f
    }
}
