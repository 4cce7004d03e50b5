/*
 * Binds LedgerRecord entries to rows showing a label, a date and a signed amount. The type code
 * picks the label and sign, and for type "0" ordertype refines the label; updateListData swaps the
 * whole list and refreshes the view.
 */
package com.elnovia.icsp.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.elnovia.icsp.R
import com.elnovia.icsp.beans.LedgerRecord

/**
 * 收支记录列表适配器
 */
class LedgerRecordListAdapter(list: MutableList<LedgerRecord>?, activity: Activity) : BaseAdapter() {
    private var lists : List<LedgerRecord>? = null
    private val mInflater: LayoutInflater

    init {
        // A null list becomes an empty one, so getCount returns 0 instead of failing.
        this.lists = if(list != null) list else ArrayList<LedgerRecord>()
        this.mInflater = LayoutInflater.from(activity)
    }


    override fun getCount(): Int {
        return this.lists!!.size
    }

    /**
     * 根据位置返回一条记录
     */
    override fun getItem(position: Int): Any {
        return lists!![position]
    }

    /**
     * 根据位置返回ID
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * 根据位置和顺序返回数据视图
     */
    override fun getView(position: Int, convertViews: View?, parent: ViewGroup): View {
        var convertView = convertViews
        val item = getItem(position)
        val ledgerRecord = item as LedgerRecord
        val holder: recordHolder
        if (convertView == null) {
            holder = recordHolder()
            convertView = mInflater.inflate(R.layout.activity_ledgerrecorditem, null)
            holder.tv_type = convertView.findViewById(R.id.tv_type)
            holder.tv_datetime = convertView.findViewById(R.id.tv_datetime)
            holder.tv_money = convertView.findViewById(R.id.tv_money)
            convertView.tag = holder
        } else {
            // Reused rows keep their holder, and every TextView is rewritten below, so no old
            // values remain.
            holder = convertView.tag as recordHolder
        }
        val type = ledgerRecord.type
        val ordertype = ledgerRecord.ordertype
        // Comparing with the literal first means a null type or ordertype falls to the else
        // branches. Example: type "0", ordertype "3", money 12.5 shows 停车费 (parking fee) and
        // -12.5.
        if ("0" == type) {
            if ("1" == ordertype) {
                holder.tv_type!!.setText("充电费")
            } else if ("2" == ordertype) {
                holder.tv_type?.setText("预约费")
            } else if ("3" == ordertype) {
                holder.tv_type?.setText("停车费")
            }else{
                holder.tv_type?.setText("消费")
            }
            holder.tv_money?.setText("-" + ledgerRecord.money)
        } else if ("1" == type) {
            holder.tv_type?.setText("充值")
            holder.tv_money?.setText("+" + ledgerRecord.money)
        } else if ("2" == type) {
            holder.tv_type?.setText("预约退费")
            holder.tv_money?.setText("+" + ledgerRecord.money)
        } else {
            // Any other type shows 未知 and the amount with no sign.
            holder.tv_type?.setText("未知")
            holder.tv_money?.setText("" + ledgerRecord.money)
        }
        holder.tv_datetime!!.setText(ledgerRecord.datadate)
        return convertView!!
    }

    inner class recordHolder {
        var tv_type: TextView? = null
        var tv_datetime: TextView? = null
        var tv_money: TextView? = null
    }

    /**
     * 更新数据列表
     */
    fun updateListData(list: List<LedgerRecord>?) {
        // Null becomes an empty list, and notifyDataSetChanged makes the list redraw with the new
        // data.
        this.lists = if(list!=null) list else ArrayList<LedgerRecord>()
        this.notifyDataSetChanged()
    }
}
