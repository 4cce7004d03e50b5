/*
 * Lists the charging sites held by MainActivity in a vertical RecyclerView and handles taps,
 * pull-to-refresh and the activity's title bar while it is shown. initV takes the activity's site
 * list and builds the adapter from it. If that list is empty, it swaps in fragmentFindPile
 * instead. A swipe starts a SiteInfoManager update with this fragment passed in. An UPDATESITE
 * result then refills the same list in place, updates fragmentFindPile's map markers and stops the
 * spinner with a toast. setTitle and setClickLsn reach into the activity's shared header views, so
 * they set visibility and listeners on views that this fragment's layout does not own.
 */
package com.elnovia.icsp.search

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.elnovia.icsp.R
import com.elnovia.icsp.adapter.SiteListAdapter
import com.elnovia.icsp.adapter.VerticalItemDiviDecora
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.ChargingSite
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.manager.SiteInfoManager

import kotlinx.android.synthetic.main.fragment_site_list.*

class SiteListFragment : MyBaseFragment(), SiteListAdapter.ItemLsn {
    // Created in initV, so it is null until then; the !! in refreshData relies on initV having
    // run.
    private var siteAdpt: SiteListAdapter? = null
    // Holds the list the adapter was built from; refreshData changes this list in place instead of
    // replacing it.
    var chargingSites: ArrayList<ChargingSite>? = null
    var longitude: Double = 0.toDouble()
    var latitude: Double = 0.toDouble()
    override fun itemClick(cpi: ChargingSite) {
        // The site is stored under the key "siteinfo" before the activity is asked to open the
        // info page.
        MyApp.instance.addMap("siteinfo", cpi)

        (mActivity as MainActivity).gotoChargerSiteInfo(false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val dividerItemDe = VerticalItemDiviDecora(20)//自定义的间隔样式
        rcy_site_list!!.addItemDecoration(dividerItemDe)
    }

    // The layout manager and adapter are set here, while the item decoration is added in
    // onActivityCreated.
    override fun initV() {
        rcy_site_list!!.setHasFixedSize(true)
        val layoutM = LinearLayoutManager(mActivity)
        rcy_site_list!!.layoutManager = layoutM
        chargingSites = (mActivity as MainActivity).getChargingSiteLists() as ArrayList<ChargingSite>
        siteAdpt = SiteListAdapter(mActivity, chargingSites!!, this)
        // The empty check runs after the adapter is built, so the adapter is still attached even
        // when the search page replaces this one.
        if (chargingSites!!.isEmpty()) {
            mActivity.replFrag((mActivity as MainActivity).fragmentFindPile)//如果未检索到充电站则显示充电桩检索页
        }
        rcy_site_list!!.adapter = siteAdpt
    }

    // Does nothing until initV has set chargingSites. Otherwise it clears the list, copies in the
    // new sites and redraws the whole list with notifyDataSetChanged.
    fun refreshData(chargingSitess: List<ChargingSite>) {
        if (chargingSites != null) {
            chargingSites?.clear()
            chargingSites?.addAll(chargingSitess)
            siteAdpt!!.notifyDataSetChanged()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The list menu item removes this fragment; the call to super still runs for every item.
        if (item?.itemId == R.id.menu_list) {
            mActivity.removeFrag()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun setPageName(): String? {
        return getString(R.string.charge_site_list_page)
    }

    override fun layoutId(): Int {
        return R.layout.fragment_site_list
    }

    override fun myClick(v: View) {
        when (v.id) {
            R.id.iv_convert -> closePage()
            R.id.tv_searchs -> mActivity.addFrag((mActivity as MainActivity).fragmentSearch, this)
        }
    }

    // removeFrag is called with true here, unlike the menu path. The header's convert icon is also
    // reset to the list icon.
    fun closePage() {
        mActivity.removeFrag(true)
        mActivity.findViewById<ImageView>(R.id.iv_convert).setImageDrawable(resources.getDrawable(R.drawable.icon_main_top_right_list))
    }

    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        super.onSuccess(rslBe, code)

        // Only UPDATESITE results are handled here; every other code goes only to the base class.
        if (code == MyConstant.UPDATESITE) {
            val lists = (mActivity as MainActivity).getChargingSiteLists() as ArrayList<ChargingSite>
            refreshData(lists)
            (mActivity as MainActivity).fragmentFindPile.upMapMarker(lists)
            swipeRefreshFinish("加载完成")
        }

    }

    override fun onError(code: Int) {
        super.onError(code)
        if (code == MyConstant.UPDATESITE) {
            swipeRefreshFinish("加载失败，请重试")
        }
    }

    // Stops the swipe spinner and shows the given message as a short toast.
    private fun swipeRefreshFinish(toast: String) {
        swrl.isRefreshing = false
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()

    }

    override fun setClickLsn() {
        mActivity.findViewById<ImageView>(R.id.iv_convert).setOnClickListener(this)
        mActivity.findViewById<TextView>(R.id.tv_searchs).setOnClickListener(this)
        swrl!!.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Each pull creates a new SiteInfoManager with this fragment passed in. Its
                // UPDATESITE outcome is handled in onSuccess and onError above.
                val sifm = SiteInfoManager(this@SiteListFragment)
                sifm.updateSiteInfo()
            }
        })


    }

    override fun setTitle() {
        // On this page the header shows the search text, convert icon, filter row and user icon.
        // It hides the search field, search button and back arrow.
        mActivity.findViewById<TextView>(R.id.tv_searchs).visibility = View.VISIBLE
        mActivity.findViewById<EditText>(R.id.et_search).visibility = View.GONE
        mActivity.findViewById<ImageView>(R.id.iv_convert).visibility = View.VISIBLE
        mActivity.findViewById<Button>(R.id.btn_search).visibility = View.GONE
        mActivity.findViewById<LinearLayout>(R.id.ln_filter).visibility = View.VISIBLE
        mActivity.findViewById<ImageView>(R.id.iv_back).visibility = View.GONE
        mActivity.findViewById<ImageView>(R.id.iv_userinfo).visibility = View.VISIBLE

    }


    companion object {

        fun newInstance(): SiteListFragment {
            return SiteListFragment()
        }
    }
}
