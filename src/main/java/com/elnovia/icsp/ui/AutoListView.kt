package com.elnovia.icsp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView

/**
 * ListView with pull-to-refresh: dragging down while the list is at its top opens a header, and
 * releasing it past [refreshHeight] calls the listener's onRefresh. onRefreshComplete closes the
 * header again. [pullToRefresh] starts the same refresh from code.
 */
class AutoListView : ListView {

    interface OnRefreshListener {
        fun onRefresh()
    }

    private var refreshListener: OnRefreshListener? = null
    private lateinit var header: TextView
    private var refreshHeight = 0
    private var startY = 0f
    private var lastY = 0f
    private var pulling = false

    /** True from the start of a refresh until onRefreshComplete. */
    var isRefreshing = false
        private set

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
        refreshHeight = (context.resources.displayMetrics.density * 50 + 0.5f).toInt()
        header = TextView(context)
        header.gravity = Gravity.CENTER
        header.text = TEXT_PULL
        header.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0)
        // Not selectable, so item positions given to click listeners never refer to it.
        addHeaderView(header, null, false)
    }

    fun setonRefreshListener(listener: OnRefreshListener?) {
        refreshListener = listener
    }

    /** Closes the header after a refresh. */
    fun onRefreshComplete() {
        isRefreshing = false
        setHeaderHeight(0)
        header.text = TEXT_PULL
    }

    /** Starts a refresh as a completed pull gesture would. */
    fun pullToRefresh() {
        if (isRefreshing) return
        isRefreshing = true
        setHeaderHeight(refreshHeight)
        header.text = TEXT_REFRESHING
        refreshListener?.onRefresh()
    }

    private fun setHeaderHeight(h: Int) {
        val lp = header.layoutParams
        lp.height = h
        header.layoutParams = lp
    }

    private fun atTop(): Boolean =
        firstVisiblePosition == 0 && (childCount == 0 || getChildAt(0).top >= paddingTop)

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Recorded here because a clickable item may take the down event from onTouchEvent.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            startY = ev.y
            lastY = ev.y
            pulling = false
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (isRefreshing) return super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                if (!pulling && atTop() && ev.y - lastY > 0) {
                    // The pull is measured from where the finger was when the list reached its
                    // top.
                    pulling = true
                    startY = lastY
                }
                lastY = ev.y
                if (pulling) {
                    // The header follows the finger at half speed.
                    val h = ((ev.y - startY) / 2).toInt()
                    if (h <= 0) {
                        pulling = false
                        setHeaderHeight(0)
                    } else {
                        setHeaderHeight(h)
                        header.text = if (h >= refreshHeight) TEXT_RELEASE else TEXT_PULL
                        return true
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (pulling) {
                    pulling = false
                    val h = header.layoutParams.height
                    if (ev.actionMasked == MotionEvent.ACTION_UP && h >= refreshHeight) {
                        pullToRefresh()
                    } else {
                        setHeaderHeight(0)
                    }
                    // The gesture was a pull, not a tap on an item.
                    val cancel = MotionEvent.obtain(ev)
                    cancel.action = MotionEvent.ACTION_CANCEL
                    super.onTouchEvent(cancel)
                    cancel.recycle()
                    return true
                }
            }
        }
        return super.onTouchEvent(ev)
    }

    companion object {
        private const val TEXT_PULL = "下拉刷新"
        private const val TEXT_RELEASE = "松开刷新"
        private const val TEXT_REFRESHING = "正在刷新..."
    }
}
