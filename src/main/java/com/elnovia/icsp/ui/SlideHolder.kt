/*
 * Lays a menu view beneath a content view and slides the content sideways with a translation
 * animation to reveal or hide the menu. open and close flip the opened flag at once and start the
 * slide. finishSlide runs when the animation ends; it hides the menu after a close and tells the
 * listener. onInterceptTouchEvent and onTouchEvent share the down point, the dragging flag and
 * opened. A mostly horizontal move past the touch slop in the right direction becomes a drag, and
 * the release then calls open or close.
 */
package com.elnovia.icsp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

/**
 * Side-menu container. The first child is the menu, the second the content. Opening shows the
 * menu and slides the content right by the menu's width; closing slides it back and hides the
 * menu. While open, a tap on the visible part of the content closes the menu.
 */
class SlideHolder : FrameLayout {

    interface OnSlideListener {
        fun onSlideCompleted(opened: Boolean)
    }

    private var opened = false
    /**
     * Gates swipe detection only; a tap on the uncovered content still closes an open menu.
     */
    private var allowInterceptTouch = true
    private var slideListener: OnSlideListener? = null
    /**
     * Pixel distance a finger must move before the gesture counts as a drag.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var dragging = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * With one child there is no menu and that child is the content; a slide then skips the
     * animation and reports the new state at once.
     */
    private val menu: View?
        get() = if (childCount > 1) getChildAt(0) else null

    private val content: View?
        get() = if (childCount > 1) getChildAt(1) else if (childCount == 1) getChildAt(0) else null

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The menu starts hidden, so only the content shows until the first open.
        menu?.visibility = View.INVISIBLE
    }

    /** When false, horizontal swipes on the content do not open or close the menu. */
    fun setAllowInterceptTouch(allow: Boolean) {
        allowInterceptTouch = allow
    }

    fun setOnSlideListener(listener: OnSlideListener?) {
        slideListener = listener
    }

    fun isOpened(): Boolean = opened

    fun toggle() {
        if (opened) close() else open()
    }

    fun open() {
        if (opened) return
        opened = true
        // Shown before the slide, so it is visible while the content moves away.
        menu?.visibility = View.VISIBLE
        slideContentTo(menuWidth().toFloat())
    }

    fun close() {
        if (!opened) return
        opened = false
        slideContentTo(0f)
    }

    private fun menuWidth(): Int {
        val m = menu ?: return 0
        // Falls back to the measured width when the menu has not been laid out yet, e.g. when open
        // is called before the first layout pass.
        return if (m.width > 0) m.width else m.measuredWidth
    }

    private fun slideContentTo(x: Float) {
        val c = content
        // Captures the target state now; finishSlide compares it with opened to detect a later
        // reversal.
        val isOpen = opened
        if (c == null || menu == null) {
            finishSlide(isOpen)
            return
        }
        // Cancels any running slide, so a close during an opening starts from the current
        // translation.
        c.animate().cancel()
        c.animate().translationX(x).setDuration(SLIDE_DURATION).withEndAction { finishSlide(isOpen) }.start()
    }

    private fun finishSlide(isOpen: Boolean) {
        // A later call may have reversed the state before this animation ended.
        if (isOpen != opened) return
        // Hidden only once a close finishes, so the menu stays visible while the content slides
        // back over it.
        if (!isOpen) {
            menu?.visibility = View.INVISIBLE
        }
        slideListener?.onSlideCompleted(isOpen)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                dragging = false
                // A touch on the uncovered part of the content while open only closes the menu.
                if (opened && ev.x >= menuWidth()) {
                    return true
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (allowInterceptTouch) {
                    val dx = ev.x - downX
                    val dy = ev.y - downY
                    // Takes a move past the slop that is more horizontal than vertical and points
                    // toward the other state: rightward while closed, leftward while open, e.g. dx
                    // 30 and dy 10 with slop 16 while closed.
                    if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && (dx > 0) != opened) {
                        dragging = true
                        return true
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Returning true on the down keeps the rest of the gesture coming to this view.
            MotionEvent.ACTION_DOWN -> return (opened && event.x >= menuWidth()) || allowInterceptTouch
            MotionEvent.ACTION_MOVE -> {
                // Same test as in onInterceptTouchEvent, for gestures that reach here without
                // having been intercepted.
                if (!dragging && allowInterceptTouch) {
                    val dx = event.x - downX
                    val dy = event.y - downY
                    if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && (dx > 0) != opened) {
                        dragging = true
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                val dx = event.x - downX
                if (dragging) {
                    // The release must still be past the slop in the opening or closing direction;
                    // a drag that returns near its start leaves the state unchanged.
                    if (dx > touchSlop && !opened) open() else if (dx < -touchSlop && opened) close()
                } else if (opened && event.x >= menuWidth()) {
                    close()
                }
                dragging = false
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                dragging = false
                return true
            }
        }
        // Other events are consumed only while the menu is open or a drag is under way.
        return opened || dragging
    }

    companion object {
        private const val SLIDE_DURATION = 250L
    }
}
