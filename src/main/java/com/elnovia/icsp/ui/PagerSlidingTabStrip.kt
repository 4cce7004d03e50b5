/*
 * Draws a horizontally scrolling row of text tabs for a ViewPager and keeps the highlighted tab in
 * step with the pager's page. setViewPager fills the inner LinearLayout with one TextView per
 * adapter page and registers a page listener. That listener and the text-related setters go
 * through updateTabStyles, which re-applies layout, padding, text size and colour to every tab
 * from the shared fields. onDraw then paints the underline, the indicator under currentPosition
 * and the dividers onto the canvas. currentPosition is read by both styling and drawing, so it is
 * set before either runs.
 */
package com.elnovia.icsp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Tab strip for a ViewPager: one text tab per page title. Tapping a tab shows its page; the
 * current tab gets the selected text colour and an indicator bar under it, and the strip has an
 * underline along its bottom and dividers between tabs.
 */
class PagerSlidingTabStrip : HorizontalScrollView {

    /**
     * Only child of the scroll view; it holds the tabs in adapter order, so child index i is page
     * i, which styling, scrolling and drawing all rely on.
     */
    private val tabsContainer = LinearLayout(context)
    private var pager: ViewPager? = null
    /**
     * Index of the selected page, compared with child indexes to pick the selected colour and the
     * tab the indicator is drawn under.
     */
    private var currentPosition = 0
    /**
     * When true, each tab gets zero width and weight 1, so the tabs share the row equally instead
     * of wrapping their text.
     */
    private var shouldExpand = false
    /**
     * Packed ARGB colours; underlineColor and textColor have no setter here, so they keep their
     * initial values.
     */
    private var dividerColor = 0x1A000000
    private var indicatorColor = -0x99999a
    private var underlineColor = 0x1A000000
    /**
     * Sizes are in pixels; the constructor overwrites these initial numbers with dp and sp
     * conversions for the device.
     */
    private var underlineHeight = 2
    private var indicatorHeight = 8
    private var textSize = 12
    private var textColor = -0x99999a
    private var selectedTextColor = -0x99999a
    private var tabBackgroundResId = 0
    private var tabPadding = 24
    private var dividerPadding = 12
    /**
     * Shared by the underline and the indicator; onDraw sets its colour before each rectangle.
     */
    private val rectPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Stretches the tab row to at least the strip's width, so expanded tabs have width to
        // share.
        isFillViewport = true
        // ViewGroups skip onDraw by default; without this the underline, indicator and dividers
        // would never be drawn.
        setWillNotDraw(false)
        isHorizontalScrollBarEnabled = false
        tabsContainer.orientation = LinearLayout.HORIZONTAL
        addView(tabsContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val dm = resources.displayMetrics
        // Converts dp to pixels and truncates, e.g. 3 dp at density 2 gives a 6 px indicator.
        underlineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, dm).toInt()
        indicatorHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, dm).toInt()
        tabPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, dm).toInt()
        dividerPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, dm).toInt()
        // Stored in pixels and later applied with COMPLEX_UNIT_PX, so the font scale is applied
        // only once.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, dm).toInt()
        dividerPaint.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, dm)
    }

    /** Builds one tab per page of the pager's adapter and follows its page changes. */
    fun setViewPager(pager: ViewPager?) {
        this.pager = pager
        // Throws when the pager is null or has no adapter, so the adapter must be set before this
        // call.
        val adapter = pager?.adapter ?: throw IllegalStateException("ViewPager does not have adapter instance.")
        // On each page change the listener stores the position, restyles the tabs, scrolls that
        // tab toward the centre and redraws the indicator.
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                currentPosition = position
                updateTabStyles()
                scrollToTab(position)
                invalidate()
            }
        })
        // Drops the tabs of an earlier call, so the child count matches adapter.count.
        tabsContainer.removeAllViews()
        for (i in 0 until adapter.count) {
            val tab = TextView(context)
            tab.text = adapter.getPageTitle(i)
            tab.gravity = Gravity.CENTER
            tab.setSingleLine()
            tab.isFocusable = true
            // Each handler captures its own index; restyling follows through the page listener
            // rather than here.
            tab.setOnClickListener { pager.currentItem = i }
            tabsContainer.addView(tab)
        }
        // The listener reports only later changes, so the current page is read once here before
        // the first styling.
        currentPosition = pager.currentItem
        updateTabStyles()
    }

    fun setShouldExpand(shouldExpand: Boolean) {
        this.shouldExpand = shouldExpand
        updateTabStyles()
    }

    /**
     * Colour and height setters only invalidate, because onDraw reads these fields on every draw;
     * text setters restyle the TextViews instead.
     */
    fun setDividerColor(color: Int) {
        dividerColor = color
        invalidate()
    }

    fun setUnderlineHeight(px: Int) {
        underlineHeight = px
        invalidate()
    }

    fun setIndicatorHeight(px: Int) {
        indicatorHeight = px
        invalidate()
    }

    /** Tab text size in pixels. */
    fun setTextSize(px: Int) {
        textSize = px
        updateTabStyles()
    }

    fun setIndicatorColor(color: Int) {
        indicatorColor = color
        invalidate()
    }

    fun setSelectedTextColor(color: Int) {
        selectedTextColor = color
        updateTabStyles()
    }

    /** Background drawable of each tab; 0 means none. */
    fun setTabBackground(resId: Int) {
        tabBackgroundResId = resId
        updateTabStyles()
    }

    /**
     * The cast holds because setViewPager adds only TextViews; with no tabs this only invalidates.
     */
    private fun updateTabStyles() {
        for (i in 0 until tabsContainer.childCount) {
            val tab = tabsContainer.getChildAt(i) as TextView
            // A zero id clears the background rather than leaving one set by an earlier call.
            if (tabBackgroundResId != 0) tab.setBackgroundResource(tabBackgroundResId) else tab.background = null
            tab.layoutParams = if (shouldExpand) {
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            } else {
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
            }
            tab.setPadding(tabPadding, 0, tabPadding, 0)
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            tab.setTextColor(if (i == currentPosition) selectedTextColor else textColor)
            // Selection state lets a state-list background resource mark the current tab.
            tab.isSelected = i == currentPosition
        }
        invalidate()
    }

    private fun scrollToTab(position: Int) {
        // A position with no tab makes getChildAt return null, and nothing scrolls.
        val tab = tabsContainer.getChildAt(position) ?: return
        // Centres the tab: with left 500, tab width 100 and strip width 360, the target is 500 −
        // 130 = 370; targets below 0 are clamped to 0.
        smoothScrollTo(Math.max(0, tab.left - (width - tab.width) / 2), 0)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // In the layout editor or with no tabs, only the default drawing happens.
        if (isInEditMode || tabsContainer.childCount == 0) return
        val h = height.toFloat()
        rectPaint.color = underlineColor
        canvas.drawRect(0f, h - underlineHeight, tabsContainer.width.toFloat(), h, rectPaint)
        // A currentPosition with no tab gives null, and the indicator is skipped.
        val current = tabsContainer.getChildAt(currentPosition)
        if (current != null) {
            rectPaint.color = indicatorColor
            // Drawn after the underline on the same bottom edge, so the indicator covers it under
            // the current tab.
            canvas.drawRect(current.left.toFloat(), h - indicatorHeight, current.right.toFloat(), h, rectPaint)
        }
        dividerPaint.color = dividerColor
        // Stops one short of the last tab, so n tabs get n − 1 lines at the right edges, inset by
        // dividerPadding at top and bottom.
        for (i in 0 until tabsContainer.childCount - 1) {
            val x = tabsContainer.getChildAt(i).right.toFloat()
            canvas.drawLine(x, dividerPadding.toFloat(), x, h - dividerPadding, dividerPaint)
        }
    }
}
