/*
 * Generic list adapter that leaves row binding to subclasses: getView gets a recycled or new
 * CommonViewHolder for the fixed layoutId and passes it, with the item and position, to
 * setViewContent.
 */
package com.elnovia.icsp.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

abstract class CommonAdapter<T>(context: Context, list: List<T>, private val layoutId: Int) : BaseAdapter() {
    protected var list: List<T>
    protected var context: Context

    init {
        this.context = context
        this.list = list
    }

    /**
     * 设置item的显示内容
     * @param viewHolder item对应的ViewHolder
     * @param t item对应的数据
     * @param position Item所在的位置
     */
    abstract fun setViewContent(viewHolder: CommonViewHolder, t: T, position: Int)

    override fun getCount(): Int {
        val i = list.size
        // Returns the list size, or 0 for an empty list.
        return if (i < 1) {
            0
        } else i

    }

    override fun getItem(position: Int): T {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the holder tagged on convertView when one is given, so child view lookups stay
        // cached across rows.
        val viewHolder = CommonViewHolder.get(context, convertView, parent, layoutId, position)
        //初始化数据
        setViewContent(viewHolder, getItem(position), position)
        return viewHolder.convertView
    }
}
