/*
 * Shows a list of strings, one per row of activity_filter_listitem, caching each row's TextView in
 * a Holder tag so recycled rows skip findViewById.
 */
package com.elnovia.icsp.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.elnovia.icsp.R

class Filteritem_Adapter(private val context: Context, private val itemvalue: List<String>) : BaseAdapter() {

    override fun getCount(): Int {
        return itemvalue.size
    }

    override fun getItem(position: Int): Any {
        return itemvalue[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertViews: View?, parent: ViewGroup): View {
        val convertView: View
        val holder: Filteritem_Adapter.Holder
        if (convertViews == null) {
            holder = Holder()
            // Inflated with a null root, so the layout's root layout attributes are not resolved
            // against parent.
            convertView = LayoutInflater.from(context).inflate(R.layout.activity_filter_listitem,null)
            holder.name = convertView.findViewById(R.id.value)
            convertView.tag = holder
        }else{
            convertView = convertViews
            holder = convertView.tag as Filteritem_Adapter.Holder
        }
        // The text is rewritten on every call, since a recycled row still shows its previous
        // string.
        holder.name!!.setText(itemvalue[position].toString())

        return convertView
    }
    inner class Holder() {
        var name: TextView? = null
    }


}
