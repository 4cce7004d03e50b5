/*
 * Holds one inflated row view for CommonAdapter and caches its child views by id; the holder tags
 * itself onto that view so get can recover it when the list recycles the view.
 */
package com.elnovia.icsp.adapter

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class CommonViewHolder(context: Context, parent: ViewGroup, layoutId: Int, mPosition: Int) {
    private val mViews: SparseArray<View>
    private var mPosition = 0
    val convertView: View

    init {
        this.mViews = SparseArray<View>()
        this.mPosition = mPosition
        convertView = LayoutInflater.from(context).inflate(layoutId, parent, false)
        // This tag is what get casts back to CommonViewHolder when the row is reused.
        convertView.setTag(this)
    }

    fun <T : View> getView(viewId: Int): T {
        var view: View? = mViews.get(viewId)
        if (view == null) {
            // Each id is looked up once and then served from mViews; the id must exist in the
            // layout for the cast to succeed.
            view = convertView.findViewById<View>(viewId)
            mViews.put(viewId, view)
        }
        return view as T
    }

    fun setText(viewId: Int, text: String): CommonViewHolder {
        val tv = getView<TextView>(viewId)
        tv.setText(text)
        return this
    }

    companion object {


        operator fun get(context: Context, convertView: View?, parent: ViewGroup, layoutId: Int,
                         position: Int): CommonViewHolder {

            val viewHolder: CommonViewHolder
            if (convertView == null) {
                viewHolder = CommonViewHolder(context, parent, layoutId, position)
            } else {
                viewHolder = convertView.getTag() as CommonViewHolder
                // On reuse only the stored position is updated; cached child views are kept.
                viewHolder.mPosition = position
            }

            return viewHolder
        }
    }
}
