/*
 * Feeds a list view of charger ports, turning each ChargerPile into a row that shows a port label
 * and a status icon, text and colour. The caller supplies the list at construction and replaces it
 * through updateListData, which triggers a redraw. getView then reads rows by position through
 * getItem and recycles row views through ViewHolder tags.
 */
package com.elnovia.icsp.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.elnovia.icsp.R
import com.elnovia.icsp.beans.ChargerPile
import com.elnovia.icsp.utils.CommUtil

import java.util.ArrayList

class SelectReadyChargerPortListAdapter(context: Context, mlistdata: List<ChargerPile>?) : BaseAdapter() {

    private val mInflater: LayoutInflater
    /**
     * This is never null after construction or updateListData, because a null argument becomes an
     * empty list; getCount then returns 0 and the !! in getCount and getItem holds.
     */
    private var mListData: List<ChargerPile>? = mlistdata ?: ArrayList<ChargerPile>()

    // 更新列表数据
    fun updateListData(wscplist: List<ChargerPile>?) {
        this.mListData = wscplist ?: ArrayList<ChargerPile>()
        this.notifyDataSetChanged()
    }

    init {
        this.mInflater = LayoutInflater.from(context)
    }

    override fun getCount(): Int {
        return mListData!!.size
    }

    override fun getItem(position: Int): Any {
        return mListData!![position]
    }

    override fun getItemId(position: Int): Long {
        // Row ids are just positions, so they change meaning whenever the list is replaced.
        return position.toLong()
    }

    override fun getView(position: Int, convertViews: View?, parent: ViewGroup): View {

        var convertView = convertViews
        val holder: ViewHolder

        val wscp = getItem(position) as ChargerPile

        // 页面更新
        if (convertView == null) {
            // A new row is inflated and its three views are looked up once and kept in the tag, so
            // recycled rows fetch them from the tag without calling findViewById.
            holder = ViewHolder()
            convertView = mInflater.inflate(R.layout.activity_selectreadychargerport_item, null)
            holder.tv_chargerportname = convertView!!.findViewById(R.id.tv_chargerportname)
            holder.tv_chargerportstatus = convertView.findViewById(R.id.tv_chargerportstatus)
            holder.iv_chargerportstatus = convertView.findViewById(R.id.iv_chargerportstatus)
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        // 充电枪编号
        if (CommUtil.isNumeric(wscp.getChargeinterfaceno())) {
            // A numeric interface number is treated as zero-based and shown one-based, so "0" is
            // displayed as 1号充电枪; a non-numeric value is shown unchanged.
            holder.tv_chargerportname!!.setText((Integer.parseInt(wscp.getChargeinterfaceno()) + 1).toString() + "号充电枪")
        } else {
            holder.tv_chargerportname!!.setText(wscp.getChargeinterfaceno() + "号充电枪")
        }

        // 充电枪状态
        val chargestatus = wscp.chargestatus!!
        // Status is matched case-insensitively, and every branch sets icon, text and colour, so a
        // recycled row never keeps values from its previous item.
        if ("ready".equals(chargestatus, ignoreCase = true)) {
            holder.iv_chargerportstatus!!.setImageResource(R.drawable.icon_charger_ready)
            holder.tv_chargerportstatus!!.text = "(空闲)"
            holder.tv_chargerportstatus!!.setTextColor(0xFF27CB9A.toInt())    //绿色
        } else if ("charging".equals(chargestatus, ignoreCase = true)) {
            holder.iv_chargerportstatus!!.setImageResource(R.drawable.icon_charger_charging)
            holder.tv_chargerportstatus!!.text = "(充电中)"
            holder.tv_chargerportstatus!!.setTextColor(0xFF2788FB.toInt())    //蓝色
        } else if ("faulted".equals(chargestatus, ignoreCase = true)) {
            holder.iv_chargerportstatus!!.setImageResource(R.drawable.icon_charger_fault)
            holder.tv_chargerportstatus!!.text = "(故障)"
            holder.tv_chargerportstatus!!.setTextColor(0xFFFFAE01.toInt())    //橙色
        } else if ("offline".equals(chargestatus, ignoreCase = true)) {
            holder.iv_chargerportstatus!!.setImageResource(R.drawable.icon_charger_offline)
            holder.tv_chargerportstatus!!.text = "(离线)"
            holder.tv_chargerportstatus!!.setTextColor(0xFF626262.toInt())    //灰色
        } else if ("chargestop".equals(chargestatus, ignoreCase = true)) {
            // chargestop reuses the charging icon and colour with its own label.
            holder.iv_chargerportstatus!!.setImageResource(R.drawable.icon_charger_charging)
            holder.tv_chargerportstatus!!.text = "(充电停止)"
            holder.tv_chargerportstatus!!.setTextColor(0xFF2788FB.toInt())    //蓝色
        } else {
            // Any other status, including an empty one, lands here with the offline icon and
            // colour.
            holder.iv_chargerportstatus!!.setImageResource(R.drawable.icon_charger_offline)
            holder.tv_chargerportstatus!!.text = "(未知)"
            holder.tv_chargerportstatus!!.setTextColor(0xFF626262.toInt())    //灰色
        }
        return convertView
    }

    internal inner class ViewHolder {
        internal var tv_chargerportname: TextView? = null
        internal var tv_chargerportstatus: TextView? = null
        internal var iv_chargerportstatus: ImageView? = null
    }
}
