/*
 * Binds a list of UserMessage objects to message rows, showing a type icon, title, time and
 * HTML-rendered content. updateListData replaces the whole data list. Rows reuse inflated views
 * through a ViewHolder stored in each view's tag.
 */
package com.elnovia.icsp.msg

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elnovia.icsp.R

class MessageListAdapter// 初始化适配器数据
(context: Context, messageitems: List<UserMessage>?) : BaseAdapter() {

    // 传入上下文对象和数据
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    // A null list becomes an empty one, so getCount returns 0 instead of failing.
    private var mListData: List<UserMessage> = messageitems ?: ArrayList<UserMessage>()

    fun updateListData(messageitems: List<UserMessage>?) {
        mListData = messageitems ?: ArrayList<UserMessage>()
        // Tells the attached list to redraw with the new data.
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return mListData.size
    }

    override fun getItem(position: Int): Any {
        return mListData[position]
    }

    // The position doubles as the id, so ids change when the list is replaced.
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertViews: View?, parent: ViewGroup): View {
        var convertView = convertViews
        val holder: ViewHolder
        // Child views are looked up and cached only for newly inflated rows; recycled rows take
        // the holder back from the tag.
        if (convertView == null) {
            // 自定义布局，自定义布局中的UI标签，如果listView只显示文字则可以省略自定义布局
            holder = ViewHolder()
            convertView = mInflater.inflate(R.layout.activity_message_item, null)
            // 载入控件
            holder.llayout_message = convertView!!.findViewById(R.id.llayout_message) as LinearLayout?
            holder.iv_message_type = convertView.findViewById(R.id.iv_message_type) as ImageView?
            holder.tv_message_title = convertView.findViewById(R.id.tv_message_title) as TextView?
            holder.tv_message_date = convertView.findViewById(R.id.tv_message_date) as TextView?
            holder.tv_message_content = convertView.findViewById(R.id.tv_message_content) as TextView?
            holder.tv_message_detail = convertView.findViewById(R.id.tv_message_detail) as TextView?
            convertView.tag = holder
        } else // 从标签中获得数据
            holder = convertView.tag as ViewHolder
        val um = mListData[position]
        // Resetting to the system icon first keeps a recycled row from showing its previous icon.
        // It also means types other than 1 and 3, such as 2, show the system icon.
        holder.iv_message_type!!.setImageResource(R.drawable.icon_sysmessage)
        when (um.messagetype) {
            0 -> holder.iv_message_type!!.setImageResource(R.drawable.icon_sysmessage)
            1 -> holder.iv_message_type!!.setImageResource(R.drawable.icon_premessage)
            3 -> holder.iv_message_type!!.setImageResource(R.drawable.icon_message_coupon)
        }
        holder.tv_message_title!!.text = um.messagetitle
        holder.tv_message_date!!.text = um.messagetime
        val content = Html.fromHtml(um.messagecontent)//设置显示HTML
        holder.tv_message_content!!.text = content

        return convertView
    }

    // Caches a row's child views so findViewById runs only once per inflated view.
    inner class ViewHolder {
        internal var llayout_message: LinearLayout? = null
        internal var iv_message_type: ImageView? = null
        internal var tv_message_title: TextView? = null
        internal var tv_message_date: TextView? = null
        internal var tv_message_content: TextView? = null
        internal var tv_message_detail: TextView? = null
    }
}
