/*
 * Backs a ListView of charge points at a site by binding each ChargePointInfo into a recycled row.
 * Each row shows the name, serial number, operator, price, power level and status, plus optional
 * booking and promotion notes. The adapter keeps the full list and a ready-only subset, both built
 * in updateListData. ShowData points mListData at one of them and notifies the view, and getCount,
 * getItem and getView all read mListData. Nothing shows until updateListData or showReadyOnly
 * runs, because the constructor only stores the list it is given.
 */
package com.elnovia.icsp.charger

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elnovia.icsp.MedienActivity
import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.ChargePointInfo
import com.elnovia.icsp.utils.CommUtil
import java.util.Locale

class Activity_chargerSiteInfo_ListAdapter(private val context: Context, wscilist: List<ChargePointInfo>?) : BaseAdapter() {

    private val mInflater: LayoutInflater
    /**
     * The list currently displayed. It is the same object as mListDataReadyOnly or mListDataALL,
     * never a copy, so clearing the ready list in updateListData also empties what is shown until
     * ShowData runs again.
     */
    private var mListData: List<ChargePointInfo>
    private var mListDataALL: List<ChargePointInfo>
    /**
     * Filled only by updateListData with items whose status is ready. It is cleared and reused
     * rather than replaced.
     */
    private val mListDataReadyOnly = ArrayList<ChargePointInfo>()
    private var isShowReadyOnly: Boolean = false

    init {
        if (wscilist != null) {
            mListDataALL = wscilist
        } else {
            mListDataALL = ArrayList()
        }
        mListData = ArrayList()
        // Ready-only is the default mode, yet mListData starts empty, so the list stays blank
        // until ShowData is first called.
        isShowReadyOnly = true
        mInflater = LayoutInflater.from(context)
    }

    fun updateListData(wscilist: List<ChargePointInfo>) {
        mListDataALL = wscilist
        mListDataReadyOnly.clear()
        //遍历过滤空闲的桩
        for (wsci in mListDataALL) {
            // Every item must have a non-null chargestatus, or the !! throws and ShowData is never
            // reached. The lowercase match means READY or Ready also count.
            if ("ready" == wsci.chargestatus!!.lowercase(Locale.getDefault())) {
                mListDataReadyOnly.add(wsci)
            }
        }
        ShowData()
    }

    /**
     * 仅显示空闲桩
     * @param isshow
     */
    fun showReadyOnly(isshow: Boolean) {
        this.isShowReadyOnly = isshow
        ShowData()
    }

    /**
     * 显示数据
     */
    private fun ShowData() {
        // Switching modes needs no refiltering, because updateListData keeps both lists current.
        if (isShowReadyOnly) {
            mListData = mListDataReadyOnly
        } else {
            mListData = mListDataALL
        }
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return mListData.size
    }

    override fun getItem(position: Int): Any {
        return mListData[position]
    }

    /**
     * Ids are plain positions, so the same item gets a different id when the filter changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertViews: View?, parent: ViewGroup): View? {
        var convertView = convertViews
        val wsci = getItem(position) as ChargePointInfo
        val holder: ViewHolder
        if (convertView == null) {
            holder = ViewHolder()
            // Inflating with a null parent means the item root's layout params are not taken from
            // the list. The holder is stored in the tag so recycled rows skip the findViewById
            // calls.
            convertView = mInflater.inflate(R.layout.activity_chargingsitedetails_item2, null)
            holder.tv_id = convertView!!.findViewById<View>(R.id.id_tv_1) as TextView?
            holder.iv_chargerstatus = convertView.findViewById<View>(R.id.iv_chargerstatus) as ImageView?
            holder.tv_chargerstatus = convertView.findViewById<View>(R.id.tv_chargerstatus) as TextView?
            holder.tv_chargernumber = convertView.findViewById<View>(R.id.id_tv_chargernumber) as TextView?
            holder.tv_chargerlevel = convertView.findViewById<View>(R.id.id_tv_chargerlevel) as TextView?
            holder.tv_operatorname = convertView.findViewById<View>(R.id.id_tv_operatorname) as TextView?
            holder.tv_price = convertView.findViewById<View>(R.id.id_tv_price) as TextView?
            holder.btn_siteinfo_bespeak = convertView.findViewById<View>(R.id.id_btn_siteinfo_bespeak) as Button?

            holder.v_line = convertView.findViewById<View>(R.id.v_line)
            holder.llayout_saleinfo = convertView.findViewById<View>(R.id.llayout_saleinfo) as LinearLayout?
            holder.iv_saleinfo = convertView.findViewById<View>(R.id.iv_saleinfo) as ImageView?
            holder.tv_saleinfo = convertView.findViewById<View>(R.id.tv_saleinfo) as TextView?

            holder.llayout_bespeakinfo = convertView.findViewById<View>(R.id.llayout_bespeakinfo) as LinearLayout?
            holder.iv_bespeakinfo = convertView.findViewById<View>(R.id.iv_bespeakinfo) as ImageView?
            holder.tv_bespeakinfo = convertView.findViewById<View>(R.id.tv_bespeakinfo) as TextView?

            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        // Recycled rows keep the state of the item they showed before. The button is therefore
        // hidden here and only shown again below for a ready, bookable charger.
        holder.btn_siteinfo_bespeak!!.visibility = View.GONE
        holder.tv_id!!.visibility = View.VISIBLE
        holder.tv_id!!.text = "桩名称：" + wsci.chargepointname
        holder.tv_chargernumber!!.text = wsci.chargepointserialnumber
        holder.tv_operatorname!!.text = wsci.operatorsname
        try {
            // Type 2 means four separate prices. Any null price or parse failure in this block is
            // caught, and the price text becomes 未知.
            if ("2".equals(wsci.chargingtype!!, ignoreCase = true)) { //峰谷电价
                val price1: Float
                val price2: Float
                val price3: Float
                val price4: Float

                // Each price goes through CommUtil.float2String and is parsed back, so the
                // equality test compares formatted values rather than raw ones.
                price1 = CommUtil.float2String(wsci.price1!!).toFloat()
                price2 = CommUtil.float2String(wsci.price2!!).toFloat()
                price3 = CommUtil.float2String(wsci.price3!!).toFloat()
                price4 = CommUtil.float2String(wsci.price4!!).toFloat()
                if (price1 == price2 && price2 == price3 && price3 == price4) {
                    holder.tv_price!!.text = "电    费：" + price1.toString() + "元/度\n服务费：" + wsci.servicefees + "元/度"
                } else {
                    // When the prices differ, the raw values are sorted with CommUtil.sort and
                    // element 0 is shown with 起, marking it as a starting price.
                    val priceFloatArray = floatArrayOf(wsci.price1!!.toFloat(), wsci.price2!!.toFloat(), wsci.price3!!.toFloat(), wsci.price4!!.toFloat())
                    CommUtil.sort(priceFloatArray)
                    holder.tv_price!!.text = "电    费：" + priceFloatArray[0].toString() + "元/度起\n服务费：" + wsci.servicefees + "元/度"
                }
            } else {//统一电价
                holder.tv_price!!.text = "电    费：" + wsci.price + "元/度起" + "\n服务费：" + wsci.servicefees + "元/度"
            }
            holder.tv_price!!.visibility = View.VISIBLE
        } catch (e: Exception) {
            // The visibility step in the try is skipped here, so the view keeps whatever
            // visibility it already had.
            holder.tv_price!!.text = "未知"
        }

        var levelstr = "慢充"
        // Levels other than 1, 2 and 3 keep the default 慢充 label.
        when (Integer.valueOf(wsci.level)!!) {
            1 -> levelstr = "慢充"
            2 -> levelstr = "快充"
            3 -> levelstr = "超快充"
        }

        var electricstr = ""
        if (wsci.devicetype != null) {
            if ("0" == wsci.devicetype) {
                electricstr = "直流"
            } else if ("1" == wsci.devicetype) {
                electricstr = "交流"
            }
        }
        var gl: Float
        // stays null while a power bracket "(…kW" has been opened
        var sb: String? = null
        gl = 0f
        // gldef is divided by 1000 to give kW. A value that is not a float leaves gl at 0.
        if (CommUtil.isFloatNum(wsci.gldef!!)) {
            gl = wsci.gldef!!.toFloat()
            gl /= 1000f
        }
        // Example: 7000 gives 7.0 and (7kW, and 3500 gives 3.5, which toInt cuts to (3kW. A value
        // of 500 gives (0.5kW. Zero or a negative value opens no bracket.
        if (gl >= 1) {
            levelstr += "("
            levelstr += gl.toInt().toString() + "kW"
        } else if (gl > 0) {
            levelstr += "("
            levelstr += gl.toString() + "kW"
        } else {
            sb = "sb"
        }
        // With an open bracket, the gun count is joined by 、 and closes it; otherwise the count
        // gets its own bracket. Example: devicetype 0, level 2, gldef 60000 and count 2 give
        // 直流快充(60kW、双枪).
        if (CommUtil.isNumeric(wsci.chargeinterfacecount)) {
            if ("1" == wsci.chargeinterfacecount) {
                levelstr += if (sb == null) "、单枪)" else "(单枪)"
            } else if ("2" == wsci.chargeinterfacecount) {
                levelstr += if (sb == null) "、双枪)" else "(双枪)"
            } else if ("" != wsci.chargeinterfacecount) {
                levelstr += if (sb == null) "、" + wsci.chargeinterfacecount + "枪" + ")" else "(" + wsci.chargeinterfacecount + "枪" + ")"
            }
        } else if (sb == null) {
            levelstr += ")"
        }

        holder.tv_chargerlevel!!.text = electricstr + levelstr

        // Statuses are matched ignoring case. chargestop reuses the charging icon and colour, and
        // any other value shows 未知 with the offline icon.
        when {
            "ready".equals(wsci.chargestatus!!, ignoreCase = true) -> {
                holder.iv_chargerstatus!!.setImageResource(R.drawable.icon_charger_ready)
                holder.tv_chargerstatus!!.text = "空闲"
                holder.tv_chargerstatus!!.setTextColor(-14169190)
                // The booking button appears only when MyConstant.display_mybespeak is yes and the
                // item's isappointment and appointment fields hold exactly these values.
                if ("yes" == MyConstant.display_mybespeak && "2" == wsci.isappointment && "0" == wsci.appointment) {
                    holder.btn_siteinfo_bespeak!!.visibility = View.VISIBLE
                }
            }
            "charging".equals(wsci.chargestatus!!, ignoreCase = true) -> {
                holder.iv_chargerstatus!!.setImageResource(R.drawable.icon_charger_charging)
                holder.tv_chargerstatus!!.text = "充电中"
                holder.tv_chargerstatus!!.setTextColor(-14186245)
            }
            "faulted".equals(wsci.chargestatus!!, ignoreCase = true) -> {
                holder.iv_chargerstatus!!.setImageResource(R.drawable.icon_charger_fault)
                holder.tv_chargerstatus!!.text = "故障"
                holder.tv_chargerstatus!!.setTextColor(-20991)
            }
            "offline".equals(wsci.chargestatus!!, ignoreCase = true) -> {
                holder.iv_chargerstatus!!.setImageResource(R.drawable.icon_charger_offline)
                holder.tv_chargerstatus!!.text = "离线"
                holder.tv_chargerstatus!!.setTextColor(-10329502)
            }
            "chargestop".equals(wsci.chargestatus!!, ignoreCase = true) -> {
                holder.iv_chargerstatus!!.setImageResource(R.drawable.icon_charger_charging)
                holder.tv_chargerstatus!!.text = "充电停止"
                holder.tv_chargerstatus!!.setTextColor(-14186245)
            }
            else -> {
                holder.iv_chargerstatus!!.setImageResource(R.drawable.icon_charger_offline)
                holder.tv_chargerstatus!!.text = "未知"
                holder.tv_chargerstatus!!.setTextColor(-10329502)
            }
        }

//        预约点击事件
        holder.btn_siteinfo_bespeak!!.setOnClickListener(MyOnClickListener(wsci))
//        促销信息
        holder.v_line!!.visibility = View.GONE
        // Both note sections and their divider are hidden first so that a recycled row does not
        // keep them. Each section below shows the divider again if it has content.
        holder.llayout_saleinfo!!.visibility = View.GONE
        holder.llayout_bespeakinfo!!.visibility = View.GONE

        if (wsci.appointmentinfo != null) { //显示必须预约才能充电
            // mustTime must be non-null and non-empty before the booking note is shown.
            if ("" != wsci.appointmentinfo!!.mustTime && wsci.appointmentinfo!!.mustTime != null) {

                holder.v_line!!.visibility = View.VISIBLE
                holder.llayout_bespeakinfo!!.visibility = View.VISIBLE
                holder.tv_bespeakinfo!!.text = wsci.appointmentinfo!!.mustTime!! + " 必须预约才能充电"
            }
        }
        if (wsci.promotion != null) {
            //显示促销
            var saleinfo = ""
            var i = 0
            val wSCIPSize = wsci.promotion!!.size
            // Descriptions are joined with newlines, with none after the last one. An empty list,
            // or descriptions that are all empty, leaves saleinfo empty and the section hidden.
            while (i < wSCIPSize) {
                val wscp = wsci.promotion!!.get(i)
                saleinfo += wscp.programDescription
                if (i < wsci.promotion!!.size - 1) {
                    saleinfo += "\n"
                }
                i += 1
            }
            if ("" != saleinfo) {
                holder.v_line!!.visibility = View.VISIBLE
                holder.llayout_saleinfo!!.visibility = View.VISIBLE
                holder.tv_saleinfo!!.text = saleinfo
            }
        }

        return convertView
    }

    /**
     * A new listener is set on every bind, so the button always refers to the item now in this
     * row, not the one the recycled view first showed.
     */
    inner class MyOnClickListener(var wsci: ChargePointInfo) : View.OnClickListener {

        override fun onClick(v: View) {
            val intent = Intent()
            // The item is stored in MyApp under the key chargerinfo instead of being put into the
            // intent; only the number 24 travels, as the to extra.
            MyApp.getInstance().addMap("chargerinfo", wsci)
            intent.setClass(context, MedienActivity::class.java)
            intent.putExtra("to", 24)//预约详情
            context.startActivity(intent)
        }
    }

    /**
     * 自定义控件集合
     */
    inner class ViewHolder {
        //        充电桩信息
        var tv_id: TextView? = null
        var iv_chargerstatus: ImageView? = null
        var tv_chargerstatus: TextView? = null
        var tv_chargernumber: TextView? = null
        var tv_chargerlevel: TextView? = null
        var tv_operatorname: TextView? = null
        var tv_price: TextView? = null
        var btn_siteinfo_bespeak: Button? = null
        //促销信息
        var v_line: View? = null
        /**
         * Promotion section, shown together with v_line when any promotion text exists.
         */
        var llayout_saleinfo: LinearLayout? = null
        var iv_saleinfo: ImageView? = null
        var tv_saleinfo: TextView? = null
        //预约信息
        var llayout_bespeakinfo: LinearLayout? = null
        var iv_bespeakinfo: ImageView? = null
        var tv_bespeakinfo: TextView? = null
    }
}
