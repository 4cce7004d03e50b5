/*
 * Lists the charge points of one charging site in a fragment and passes item taps to the host
 * activity. The site and its two counts arrive in the arguments written by newInstance and are
 * read in onCreate, and onStart builds the adapter and listeners. Loading starts only when the
 * page is resumed, not hidden and marked visible, through either onResume or setUserVisibleHint.
 * initData then shows the passed counts and asks SiteInfoManager for the list, which answers
 * through the RslHandler callbacks, and onSuccess recounts from that list and fills the adapter.
 * Page-view analytics start and end on the same visibility changes.
 */
package com.elnovia.icsp.charger

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView

import cn.jiguang.analytics.android.api.JAnalyticsInterface

import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.ChargePointInfo
import com.elnovia.icsp.beans.ChargingSite
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.manager.SiteInfoManager
import com.elnovia.icsp.search.MainActivity
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler

class Activity_ChargerSiteInfo_ChargerList : Fragment(), RslHandler {

    lateinit var viewA: View
    private var acsiListAdapter: Activity_chargerSiteInfo_ListAdapter? = null

    /**
     * Built in init with this fragment as its RslHandler, so every request made through it reports
     * back to onSuccess, onFail or onError below.
     */
    private val sim: SiteInfoManager
    private var csite: ChargingSite? = null
    private var chargercount = 0 // 站点总充电桩数量
    private var chargerfreecount = 0 // 站点总充电桩空闲数量
    /**
     * Set by getChargerList before each request so onError can resend the request for the same
     * site.
     */
    internal lateinit var siteid: String
    /**
     * Counts retries after list errors; once it reaches three, further errors only show a toast.
     */
    internal var count = 0

    init {
        sim = SiteInfoManager(this)
    }

    /**
     * 跳转到登录
     */
    override fun logout() {
        // Hands control to MainActivity with the extra "to" set to 13; the fragment must be
        // attached, since activity is used directly.
        val intent = Intent()
        intent.putExtra("to", 13)
        intent.setClass(activity, MainActivity::class.java)
        activity.startActivity(intent)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // csite must be present, because casting a missing value to the non-null ChargingSite type
        // throws.
        if (arguments != null) {
            csite = arguments.getSerializable("csite") as ChargingSite
            chargercount = arguments.getInt("chargercount")
            chargerfreecount = arguments.getInt("chargerfreecount")
        }
    }

    override fun onCreateView(inflater: LayoutInflater?,
                              container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewA = inflater!!.inflate(R.layout.activity_chargersiteinfo_chargerlist, container, false)
        return viewA
    }

    override fun onStart() {
        initView()
        // 数据在fragment可见时加载
        super.onStart()
    }

    // 初始化数据UI
    private fun initView() {
        // The adapter is built once, so a restarted page keeps its list and its filter.
        if (acsiListAdapter == null) acsiListAdapter = Activity_chargerSiteInfo_ListAdapter(activity, null)
        // Set again on every onStart because the view, and with it the ListView, may have been
        // recreated.
        view.findViewById<ListView>(R.id.lv_chargerlists).adapter = acsiListAdapter

        // Filtering is left to the adapter; the list is not reloaded when the box changes.
        view.findViewById<CheckBox>(R.id.cb_chargerready).setOnCheckedChangeListener { _, isChecked ->
            acsiListAdapter!!.showReadyOnly(isChecked)
        }

        view.findViewById<ListView>(R.id.lv_chargerlists).onItemClickListener =
                AdapterView.OnItemClickListener { parent, _, position, _ ->
                    val item = (parent.adapter as Activity_chargerSiteInfo_ListAdapter).getItem(position)
                    val wsci = item as ChargePointInfo
                    if (activity is ChargerListItemClickListener) {
                        (activity as ChargerListItemClickListener).onChargerListItemClick(wsci)
                    }
                }
    }

    private fun initData() {
        // Shows the counts passed in the arguments first; initChargerList replaces them when the
        // live list arrives.
        view.findViewById<TextView>(R.id.tv_devusecount).text = chargercount.toString() + ""
        view.findViewById<TextView>(R.id.tv_devfreecount).text = chargerfreecount.toString() + ""
        // Throws unless the site passed in the arguments has a non-null siteid.
        val siteid = csite!!.siteid!!
        getChargerList(siteid)
    }

    private fun initChargerList(wscilist: List<ChargePointInfo>) {
        // Counts free points without regard to case: statuses Ready, READY, Charging and ready
        // give 4 in total and 3 free. Each item's chargestatus must be non-null.
        var freecount = 0
        val wsciListSize = wscilist.size
        for (i in 0 until wsciListSize) {
            val chargestatus = wscilist[i].chargestatus!!
            if ("Ready".equals(chargestatus, ignoreCase = true)) {//空闲
                freecount++
            }
        }


        // The safe calls skip the labels when the response arrives after the view is gone, but the
        // adapter still gets the data.
        view?.findViewById<TextView>(R.id.tv_devusecount)?.text = "" + wscilist.size
        view?.findViewById<TextView>(R.id.tv_devfreecount)?.text = "" + freecount
        acsiListAdapter!!.updateListData(wscilist)
    }

    private fun getChargerList(siteid: String) {
        this.siteid = siteid
        sim.getChargerInfoBySiteId(CommUtil.getAccount(), siteid)
    }

    override fun onError(code: Int) {
        // Resends the same site request: with count starting at 0, errors 1 to 3 each trigger a
        // retry, and later ones show a toast only while the fragment is attached.
        if (code == MyConstant.GETCHARGEINFOBYID) {
            if (count < 3) {
                val account = CommUtil.getAccount()
                sim.getChargerInfoBySiteId(account, siteid)
                count++
            } else if (isAdded) {
                ToastUtils.toast(getString(R.string.error))
            }
        }
    }

    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        if (code == MyConstant.GETCHARGEINFOBYID) {
            // Unchecked cast of the payload; a null bean or null payload leaves the list and
            // counts unchanged.
            val wsciList = rslBe?.t as List<ChargePointInfo>?
            if (wsciList != null) {
                initChargerList(wsciList)
            }
        }
    }

    override fun onFail(s: String?, code: Int) {
        if (code == MyConstant.GETCHARGEINFOBYID) {
            // Shows the server message as it is, with no retry.
            ToastUtils.toast(s)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            JAnalyticsInterface.onPageEnd(activity, getString(R.string.charge_site_list_page))
        } else {
            JAnalyticsInterface.onPageStart(activity, getString(R.string.charge_site_list_page))
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Before onResume, visibility changes neither load data nor log a page. onResume handles
        // loading and logging in that case.
        if (isResumed) {
            // Becoming visible while resumed reloads the list each time.
            if (isVisibleToUser) {
                initData()
                JAnalyticsInterface.onPageStart(activity, getString(R.string.charge_site_list_page))
            } else {
                JAnalyticsInterface.onPageEnd(activity, getString(R.string.charge_site_list_page))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Only loads and logs when the page is both shown and marked visible, matching setUserVisibleHint.
        if (!isHidden) {
            if (userVisibleHint) {
                initData()
                JAnalyticsInterface.onPageStart(activity, getString(R.string.charge_site_list_page))
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Ends the page only under the conditions onResume used to start it, so starts and ends
        // pair up.
        if (!isHidden) {
            if (userVisibleHint) {
                JAnalyticsInterface.onPageEnd(activity, getString(R.string.charge_site_list_page))
            }
        }
    }

    companion object {

        /**
         * Puts all values into arguments so onCreate can read them again when the system recreates
         * the fragment.
         */
        fun newInstance(csite: ChargingSite, chargercount: Int, chargerfreecount: Int): Activity_ChargerSiteInfo_ChargerList {
            val fragment = Activity_ChargerSiteInfo_ChargerList()
            val args = Bundle()
            args.putSerializable("csite", csite)
            args.putInt("chargercount", chargercount)
            args.putInt("chargerfreecount", chargerfreecount)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Implemented by the host activity to receive the ChargePointInfo of a tapped row.
     */
    interface ChargerListItemClickListener {
        fun onChargerListItemClick(wsci: ChargePointInfo)
    }

}
