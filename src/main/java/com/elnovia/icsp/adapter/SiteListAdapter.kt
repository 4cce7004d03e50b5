/*
 * Binds a list of charging sites into RecyclerView rows, showing each site's name, distance from
 * the phone, rating stars, price range and free/total counts, and routes button taps to a site
 * info screen or to AMap navigation. Rows come from filterPointInfo, which starts as the
 * constructor list and is replaced by updateListData or filter, while pointInfos keeps the
 * constructor list for an empty filter. The phone position is read from MyApp's shared map on each
 * bind. The navigation start point and charging flag are pushed in through updateNaviLatLng and
 * updateisChargeing before a tap reads them.
 */
package com.elnovia.icsp.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.LatLng
import com.amap.api.navi.model.NaviLatLng
import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.beans.ChargingSite
import com.elnovia.icsp.charger.Activity_ChargerSiteInfo
import com.elnovia.icsp.map.Activity_AMap_NAVI
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.LogCatUtil
import com.elnovia.icsp.utils.MapUtils
import com.elnovia.icsp.utils.NewUtils

import java.util.ArrayList

class SiteListAdapter(val activity: Activity,
                      private var pointInfos: ArrayList<ChargingSite>,
                      var itemLsn: ItemLsn) : RecyclerView.Adapter<SiteListAdapter.ViewHolder>() {

    /**
     * List the rows are drawn from; getItemCount and onBindViewHolder both index it, so any
     * replacement must be followed by notifyDataSetChanged.
     */
    var filterPointInfo: ArrayList<ChargingSite>
    /**
     * Only read when opening the site info screen, where it is passed as the ischarging extra.
     */
    private var isCharging: Boolean = false
    /**
     * Navigation start point; stays null until updateNaviLatLng is called.
     */
    private var slatlng: NaviLatLng? = null

    init {
        // Shares the same list instance as pointInfos until updateListData or filter assigns
        // another.
        this.filterPointInfo = this.pointInfos
    }

    fun updateListData(chargingSites: ArrayList<ChargingSite>) {
        LogCatUtil.e("updateListData", "===" + chargingSites.size)
        // Only the displayed list is replaced; pointInfos keeps the constructor list, so a later
        // empty filter goes back to that list.
        this.filterPointInfo = chargingSites
        LogCatUtil.e("updateListData", "==0000=" + chargingSites.size)
        LogCatUtil.e("updateListData", "==11112222=" + this.pointInfos.size)
        notifyDataSetChanged()

    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.activity_searchresult_item, parent, false)
        return ViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        if (holder != null) {
            val cSite = filterPointInfo[position]

            holder.tv_site_name.text = "${position + 1}." + cSite.sitename

            //获取手机终端当前位置的经纬度
            val mLat1 = MyApp.instance.getMap("latitude") as? Double ?: 0.0
            val mLon1 = MyApp.instance.getMap("longitude") as? Double ?: 0.0
            val cSLatlng = LatLng(mLat1, mLon1)

            // Throws if the site has no latitude or longitude, or if the text is not a number.
            val mLat2 = cSite.latitude!!.toDouble()  //获取车位纬度
            val mLon2 = cSite.longitude!!.toDouble() //获取车位经度

            //未转换的车位经纬度
            val tempLatlng = LatLng(mLat2, mLon2)
            //转换过的车位经纬度
            val cELatlng = MapUtils.convertFromBD(tempLatlng)
            // The phone position is used as is and only the site position goes through
            // convertFromBD, so both are compared in the same coordinate system.
            val distance = AMapUtils.calculateLineDistance(cSLatlng, cELatlng).toDouble()
            // Writes the distance back into the shared bean, so other holders of the list see it
            // after this row is bound.
            cSite.distance = distance
            // Example: 2500 metres gives 2.5 through getDecimalFormat with the kilometre suffix,
            // while 800 metres is shown with the metre suffix.
            if (distance > 1000) {
                holder.tv_site_distance.text = CommUtil.getDecimalFormat(distance / 1000) + "公里"
            } else {
                holder.tv_site_distance.text = CommUtil.getDecimalFormat(distance) + "米"
            }

            holder.tv_site_city.text = cSite.district
            holder.tv_site_address.text = cSite.address
            // Score on a 0 to 10 scale; missing or non-numeric scores count as the full 10.
            var starts = 10
            if (TextUtils.isEmpty(cSite.avgScore)) {
                starts = 10
            } else {
                if (CommUtil.isFloatNum(cSite.avgScore!!)) {
                    // Fractions are cut off, not rounded: "7.5" becomes 7.
                    starts = cSite.avgScore!!.toFloat().toInt()
                    if (starts > 10) {
                        starts = 10
                    } else if (starts < 0) {
                        starts = 0
                    }
                } else if (!CommUtil.isNumeric(cSite.avgScore)) {
                    starts = 10
                } else {
                    if (Integer.parseInt(cSite.avgScore!!) > 10) {
                        starts = 10
                    } else if (Integer.parseInt(cSite.avgScore!!) < 0) {
                        starts = 0
                    } else {
                        starts = Integer.parseInt(cSite.avgScore!!)
                    }
                }
            }
            // The first bind stores each star's layout drawable in its tag, and later binds
            // restore it, so a recycled row does not keep the previous site's stars.
            for (j in 0 until holder.llayout_starts.childCount) {
                val star = holder.llayout_starts.getChildAt(j) as? ImageView ?: continue
                if (star.tag == null) star.tag = star.drawable
                (star.tag as? Drawable)?.let { star.setImageDrawable(it) }
            }
            // Two score points per star, so stars from index starts / 2 up to 4 get
            // list_icon_evaluate_b. Example: score 7 gives i = 3, so children 3 and 4 change.
            var i = starts / 2
            if (i < 5) {
                while (i < 5) {
                    try {
                        val iv = holder.llayout_starts.getChildAt(i) as ImageView
                        iv.setImageResource(R.drawable.list_icon_evaluate_b)
                        i++
                    } catch (e: Exception) {
                        e.printStackTrace()
                        break
                    }

                }
            }

            // The call returns a nullable Boolean, and a null result throws here.
            if (!NewUtils().isOwnerGroupDetailId(cSite.group_detail_id)!!) {
                holder.tv_site_chargeable.text = "暂不支持该站点充电桩扫码充电"
            } else {
                holder.tv_site_chargeable.text = ""
            }

            // Kotlin's nullable equals counts two null prices as equal, which then reaches the
            // "未知" branch below.
            if (cSite.mincdprice.equals(cSite.maxcdprice, ignoreCase = true)) {
                val minpricestr = cSite.mincdprice
                if (minpricestr != null && CommUtil.isFloatNum(minpricestr)) {
                    // toFloat().toString() always shows a decimal point: "1" is shown as "1.0".
                    holder.tv_site_price.text = minpricestr.toFloat().toString() + "元/" + activity.resources.getString(R.string.energy_unit)
                    holder.tv_site_price.visibility = View.VISIBLE
                } else {
                    holder.tv_site_price.text = "未知"
                    holder.tv_site_price.visibility = View.INVISIBLE
                }
            } else {
                val minpricestr = cSite.mincdprice
                val maxpricestr = cSite.maxcdprice
                if (minpricestr != null && maxpricestr != null && CommUtil.isFloatNum(minpricestr) && CommUtil.isFloatNum(maxpricestr)) {
                    holder.tv_site_price.text = (minpricestr.toFloat().toString() + "-"
                            + maxpricestr.toFloat() + "元/" + activity.resources.getString(R.string.energy_unit))
                    holder.tv_site_price.visibility = View.VISIBLE
                } else {
                    holder.tv_site_price.text = "未知"
                    holder.tv_site_price.visibility = View.INVISIBLE
                }
            }
            NewUtils.setTCPrice(cSite.maxtcprice, holder.tv_site_park_price)
            holder.tv_site_paytype.visibility = View.GONE
            // String concatenation turns the Int counts into text; setting an Int directly would
            // be taken as a resource id.
            holder.tv_site_free.text = "" + cSite.available
            holder.tv_site_count.text = "" + cSite.total

            // One listener serves all three buttons and picks the action from the clicked view's
            // id.
            val myOnClickListener = MyOnClickListener(cSite)
            holder.llayout_site_detail.setOnClickListener(myOnClickListener)
            holder.llayout_site_bespeak.setOnClickListener(myOnClickListener)
            holder.llayout_site_navi.setOnClickListener(myOnClickListener)

            holder.llayout_site_bespeak.visibility = View.GONE
            // Throws when isappointment is null. "0" shows the detail button and hides the booking
            // one; any other value does the reverse.
            if ("0".equals(cSite.isappointment!!, ignoreCase = true)) {
                holder.llayout_site_bespeak.visibility = View.GONE
                holder.llayout_site_detail.visibility = View.VISIBLE
            } else {
                holder.llayout_site_bespeak.visibility = View.VISIBLE
                holder.llayout_site_detail.visibility = View.GONE
            }

            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The site is looked up by the bound position in whatever list filterPointInfo
                    // holds at click time.
                    itemLsn.itemClick(filterPointInfo[position])
                }
            })
        }
    }

    fun updateNaviLatLng(lat: Double, lng: Double) {
        slatlng = NaviLatLng(lat, lng)
    }

    fun updateisChargeing(isCharging: Boolean) {
        this.isCharging = isCharging
    }

    /**
     * The site bean goes through MyApp's map under "siteinfo", and the position, counts and flags
     * go in the Bundle, so Activity_ChargerSiteInfo must read both.
     */
    private fun gotoChargerSiteInfo(mCurrentSite: ChargingSite, isbespesk: Boolean) {
        val intent = Intent()
        val mBundle = Bundle()
        MyApp.instance.addMap("siteinfo", mCurrentSite)
        var latl = 0.0
        var logl = 0.0
        // Each coordinate falls back to 0.0 when absent; the cast throws if the map holds a
        // non-Double.
        if (MyApp.instance.getMap("latitude") != null) {
            latl = MyApp.instance.getMap("latitude") as Double
        }
        if (MyApp.instance.getMap("longitude") != null) {
            logl = MyApp.instance.getMap("longitude") as Double
        }
        mBundle.putDouble("positionLon", logl)
        mBundle.putDouble("positionLat", latl)
        mBundle.putInt("chargercount", mCurrentSite.total)
        mBundle.putInt("chargerfreecount", mCurrentSite.available)
        mBundle.putBoolean("ischarging", isCharging)
        mBundle.putBoolean("isbespeak", isbespesk)
        intent.putExtras(mBundle)
        intent.setClass(activity, Activity_ChargerSiteInfo::class.java)
        // Clears any activities above an existing Activity_ChargerSiteInfo on the task so that
        // instance is brought to the front.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
        activity.startActivity(intent)
    }

    /**
     * Hands the start and end points to Activity_AMap_NAVI through MyApp's map under "slatlng" and
     * "elatlng".
     */
    private fun gotoAMAPNavi(mCurrentSite: ChargingSite) {
        //未转换的车位经纬度
        val mEndLatlng = LatLng(mCurrentSite.latitude!!.toDouble(), mCurrentSite.longitude!!.toDouble())
        //转换过的车位经纬度
        val mCurrentEndLatlng = MapUtils.convertFromBD(mEndLatlng)
        val elatlng = NaviLatLng(mCurrentEndLatlng.latitude, mCurrentEndLatlng.longitude)
        // If updateNaviLatLng was never called, nothing is stored under "slatlng" here.
        slatlng?.let {
            MyApp.instance.addMap("slatlng", it)

        }
        MyApp.instance.addMap("elatlng", elatlng)
        val intent = Intent()
        intent.setClass(activity, Activity_AMap_NAVI::class.java)
        // The hosting activity gets the result through onActivityResult with request code 3.
        activity.startActivityForResult(intent, 3)
    }

    override fun getItemCount(): Int {
        return filterPointInfo.size
    }

    /**
     * A null argument becomes the text "null", so only an empty sequence restores the full list.
     */
    fun filter(charSequence: CharSequence?) {
        val charString = charSequence.toString()
        if (charString.isEmpty()) {
            // Restores the constructor list, dropping any list set by updateListData.
            filterPointInfo = pointInfos
            notifyDataSetChanged()
        } else {
            val filteredList = ArrayList<ChargingSite>()
            filterPointInfo = filteredList
            notifyDataSetChanged()
        }
    }

    /**
     * Lets the host react to a tap on a whole row, not on its buttons.
     */
    interface ItemLsn {
        // 条目被点击的回调
        fun itemClick(cpi: ChargingSite)
    }

    /**
     * Looks up each child view once at creation so binds do not search the view tree again.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tv_site_name: TextView
        var tv_site_distance: TextView
        var tv_site_city: TextView

        var tv_site_address: TextView
        var llayout_starts: LinearLayout
        var tv_site_free: TextView
        var tv_site_count: TextView
        var tv_site_price: TextView
        var tv_site_park_price: TextView
        var tv_site_paytype: TextView

        var llayout_site_detail: LinearLayout
        var llayout_site_bespeak: LinearLayout
        /**
         * Looked up as a Button, so the layout view with this id must be a Button or the cast
         * fails.
         */
        var llayout_site_navi: Button
        var tv_site_chargeable: TextView

        init {
            tv_site_name = view.findViewById(R.id.tv_site_name)
            tv_site_distance = view.findViewById(R.id.tv_site_distance)
            tv_site_city = view.findViewById(R.id.tv_site_city)
            tv_site_address = view.findViewById(R.id.tv_site_address)
            llayout_starts = view.findViewById(R.id.llayout_starts)

            tv_site_free = view.findViewById(R.id.tv_site_free)
            tv_site_count = view.findViewById(R.id.tv_site_count)
            tv_site_price = view.findViewById(R.id.tv_site_price)
            tv_site_park_price = view.findViewById(R.id.tv_site_park_price)
            tv_site_paytype = view.findViewById(R.id.tv_site_paytype)
            llayout_site_detail = view.findViewById(R.id.llayout_site_detail)

            llayout_site_bespeak = view.findViewById(R.id.llayout_site_bespeak)
            llayout_site_navi = view.findViewById(R.id.llayout_site_navi)
            tv_site_chargeable = view.findViewById(R.id.tv_site_chargeable)
        }
    }

    /**
     * Holds the site from its bind, so each button opens the site that row showed.
     */
    inner class MyOnClickListener(private val cSite: ChargingSite) : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.llayout_site_detail ->
                    //进入充电站点
                    gotoChargerSiteInfo(cSite, false)
                // Opens the same site info screen as the detail button, but with isbespeak true.
                R.id.llayout_site_bespeak ->
                    //进入预约
                    gotoChargerSiteInfo(cSite, true)
                R.id.llayout_site_navi ->
                    //进入高德地图导航
                    gotoAMAPNavi(cSite)
            }
        }
    }
}
