/*
 * Charging-site search screen shown inside MainActivity: it shows stored search history until the
 * user types, then shows matching sites in a RecyclerView. It borrows the activity's title bar
 * (search box, search button, back arrow), makes itself their click listener and text watcher, and
 * detaches them in onDestroyView. initV builds the list and history, then loads locally stored
 * sites near the saved position, asking SiteInfoManager to fetch from the server when none are
 * stored. A search records the key through DBManager, asks MainActivity for matches and refills
 * the list shared with the adapter. chargingSites and siteAdpt are set in initV, so onResume and
 * searches must come after it.
 */
package com.elnovia.icsp.search

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView

import com.amap.api.maps.model.LatLng
import com.elnovia.icsp.R
import com.elnovia.icsp.adapter.SiteListAdapter
import com.elnovia.icsp.adapter.VerticalItemDiviDecora
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.beans.ChargingSite
import com.elnovia.icsp.db.DBManager
import com.elnovia.icsp.manager.SiteInfoManager
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler

import java.util.ArrayList
import java.util.HashMap

/**
 * 搜索
 */
class FragmentSearch : MyBaseFragment(), SiteListAdapter.ItemLsn, RslHandler {

    //站点管理对象
    lateinit var sifm: SiteInfoManager

    /**
     * Stores the picked site under "siteinfo" before navigating, so the key is already set when
     * gotoChargerSiteInfo runs.
     */
    override fun itemClick(cpi: ChargingSite) {
        //充电站信息
        MyApp.getInstance().addMap("siteinfo", cpi)
        // The cast throws if the host activity is not MainActivity.
        val activityFilt = mActivity as MainActivity
        activityFilt.gotoChargerSiteInfo(false)
    }

    override fun layoutId(): Int {
        return R.layout.fragment_search
    }

    override fun setPageName(): String? {
        return getString(R.string.search_page)
    }

    private var mSimpleAdapter: SimpleAdapter? = null
    /**
     * This is the same list instance that is handed to SiteListAdapter in initV, so searches clear
     * and refill it in place instead of reassigning it.
     */
    lateinit var chargingSites: ArrayList<ChargingSite>
    private lateinit var siteAdpt: SiteListAdapter
    //充电桩列表
    private var csList: ArrayList<ChargingSite>? = null
    //标题栏输入框监听
    private val mEditWatcher = EditChangedListener()

    /**
     * The title-bar views belong to the activity and outlive this fragment's view, so their
     * listeners are cleared here to stop them calling into a destroyed fragment.
     */
    override fun onDestroyView() {
        mActivity.findViewById<Button>(R.id.btn_search).setOnClickListener(null)
        mActivity.findViewById<ImageView>(R.id.iv_back).setOnClickListener(null)
        mActivity.findViewById<EditText>(R.id.et_search).removeTextChangedListener(mEditWatcher)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // When the box still holds text on resume, the search is rerun so results reappear. If
        // CommUtil.isNull rejects the key, the nearby sites in csList are shown instead.
        if (mActivity.findViewById<EditText>(R.id.et_search).text.toString() != "") {
            val activityFilt = mActivity as MainActivity
            var searchKey = mActivity.findViewById<EditText>(R.id.et_search).text.toString()
            requireView().findViewById<LinearLayout>(R.id.llayout_historysearch).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rcy_site_list).visibility = View.VISIBLE
            if (!CommUtil.isNull(searchKey)) {
                DBManager.addSearchHistory(searchKey)
                chargingSites.clear()
                // This unchecked cast assumes getChargingSiteLists returns an ArrayList.
                chargingSites.addAll(activityFilt.getChargingSiteLists(searchKey) as ArrayList<ChargingSite>)
                siteAdpt.updateListData(chargingSites)
            } else {
                siteAdpt.updateListData(csList!!)
            }
        }
    }

    /**
     * addItemDecoration stacks decorations, so each call to this method adds one more divider to
     * the list.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        //设置自定义分隔线
        var mDecoration = VerticalItemDiviDecora(20)
        //创建自定义分隔线对象
        requireView().findViewById<RecyclerView>(R.id.rcy_site_list).addItemDecoration(mDecoration)
    }


    override fun initV() {
        requireView().findViewById<RecyclerView>(R.id.rcy_site_list).setHasFixedSize(true)
        val layoutM = LinearLayoutManager(mActivity)
        //设置布局管理器
        requireView().findViewById<RecyclerView>(R.id.rcy_site_list).layoutManager = layoutM
        // The list must exist before the adapter is built, since the adapter receives this very
        // instance.
        chargingSites = ArrayList()
        siteAdpt = SiteListAdapter((mActivity as Activity), chargingSites, this as SiteListAdapter.ItemLsn)
        requireView().findViewById<RecyclerView>(R.id.rcy_site_list).adapter = siteAdpt
        val data = DBManager.getSearchHistory()
        showSearchHistoryData(data)

        mActivity.runOnUiThread {
            var latl: Double = 0.0
            var logl: Double = 0.0
            // A missing latitude or longitude keeps 0.0, so the lookup is then centred on (0.0,
            // 0.0) or on a mix of the saved and default values.
            if (MyApp.getInstance().getMap("latitude") != null) {
                latl = (MyApp.getInstance().getMap("latitude") as Double)
            }
            if (MyApp.getInstance().getMap("longitude") != null) {
                logl = (MyApp.getInstance().getMap("longitude") as Double)
            }
            // This cast assumes DBManager returns an ArrayList.
            csList = DBManager.findLocale(null, LatLng(latl, logl), false) as ArrayList<ChargingSite>

            // No local sites yet: fetch them from the server
            if (csList!!.size < 1) {
                // sifm is only assigned on this path; being lateinit, reading it when local sites
                // exist would throw.
                sifm = SiteInfoManager(this)
                sifm.updateSiteInfo()
            }
        }
    }

    /**
     * Shows the placeholder when data is empty and the list otherwise, and enables the clear
     * button only when history exists. A new SimpleAdapter is built on every call, mapping each
     * row's "tv_search_name" value to the row TextView.
     */
    private fun showSearchHistoryData(data: List<Map<String, Any>>) {
        if (data.size > 0) {
            requireView().findViewById<LinearLayout>(R.id.llayout_nosearchdata).visibility = View.GONE
            requireView().findViewById<ListView>(R.id.lv_searchhistory).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.btn_clear_his).setEnabled(true)
        } else {
            requireView().findViewById<LinearLayout>(R.id.llayout_nosearchdata).visibility = View.VISIBLE
            requireView().findViewById<ListView>(R.id.lv_searchhistory).visibility = View.GONE
            requireView().findViewById<Button>(R.id.btn_clear_his).setEnabled(false)
        }

        mSimpleAdapter = SimpleAdapter(mContext, data, R.layout.activity_search_item, arrayOf<String>("tv_search_name"), intArrayOf(R.id.tv_search_name))
        requireView().findViewById<ListView>(R.id.lv_searchhistory).adapter = mSimpleAdapter

        mSimpleAdapter?.notifyDataSetChanged()

        // Tapping a history entry copies it into the search box with the cursor at the end.
        // setText fires the watcher's onTextChanged, which switches to the result list and empties
        // it, so the user still has to press search.
        requireView().findViewById<ListView>(R.id.lv_searchhistory).setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->
            val listView = parent as ListView
            // This assumes each history row is a HashMap of strings with a "tv_search_name" entry.
            val itemAtPosition = listView.getItemAtPosition(position) as HashMap<String, String>
            val tvSearchName = itemAtPosition.get("tv_search_name")
            mActivity.findViewById<EditText>(R.id.et_search).setText(tvSearchName)
            mActivity.findViewById<EditText>(R.id.et_search).setSelection(tvSearchName!!.length)
        })

    }

    override fun setClickLsn() {
        mActivity.findViewById<Button>(R.id.btn_search).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn_clear_his).setOnClickListener(this)
        mActivity.findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        // The watcher is removed before it is added, so repeated calls never register it twice.
        mActivity.findViewById<EditText>(R.id.et_search).removeTextChangedListener(mEditWatcher)
        mActivity.findViewById<EditText>(R.id.et_search).addTextChangedListener(mEditWatcher)
    }

    /**
     * Switches the shared title bar into search mode: the search box, search button and back arrow
     * are shown, and the title text, convert icon, filter and user icon are hidden.
     */
    override fun setTitle() {
        mActivity.findViewById<TextView>(R.id.tv_searchs).visibility = View.GONE
        mActivity.findViewById<EditText>(R.id.et_search).visibility = View.VISIBLE
        mActivity.findViewById<ImageView>(R.id.iv_convert).visibility = View.GONE
        mActivity.findViewById<Button>(R.id.btn_search).visibility = View.VISIBLE
        mActivity.findViewById<LinearLayout>(R.id.ln_filter).visibility = View.GONE
        mActivity.findViewById<ImageView>(R.id.iv_back).visibility = View.VISIBLE
        mActivity.findViewById<ImageView>(R.id.iv_userinfo).visibility = View.GONE
    }

    override fun myClick(v: View) {
        when (v.id) {
            R.id.iv_back -> {
                // The keyboard is hidden before the fragment is removed, so it does not stay open
                // over the next screen.
                CommUtil.hideKeyboard(mActivity)
                mActivity.removeFrag()
            }
            R.id.btn_search -> {
                val activityFilt = mActivity as MainActivity
                var searchKey = mActivity.findViewById<EditText>(R.id.et_search).text.toString()
                // The result list is shown before the key is checked, so an empty key toasts the
                // hint while the current results stay visible.
                requireView().findViewById<LinearLayout>(R.id.llayout_historysearch).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.rcy_site_list).visibility = View.VISIBLE
                if (!CommUtil.isNull(searchKey)) {
                    DBManager.addSearchHistory(searchKey)
                    chargingSites.clear()
                    chargingSites.addAll(activityFilt.getChargingSiteLists(searchKey) as ArrayList<ChargingSite>)
                    siteAdpt.updateListData(chargingSites)
                } else {
                    ToastUtils.toast(getString(R.string.fragment_search_placeholder))
                }
            }
            R.id.btn_clear_his -> {
                // History is cleared and then read back, so the screen shows the placeholder and
                // the clear button becomes disabled.
                DBManager.clearnSearchHistory()
                val data = DBManager.getSearchHistory()
                showSearchHistoryData(data)
            }
        }
    }

    inner class EditChangedListener : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            /*  在文本内容将被改变时通知此方法。它告诉您要替换的文本范围内的现有文本将被提供文本的长度替换.*/
        }

        /**
         * Clearing the box brings back the history. Any other edit empties the results, so typing
         * "a" and then "ab" clears the list twice and leaves it empty until search is pressed.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // 当在另一字符序列中编辑字符序列时，此方法通知对象。 以前在[start，start + lengthBefore]中位置中的文本已被替换为长度为lengthAfter的新文本
            if (s.isEmpty()) {
                requireView().findViewById<RecyclerView>(R.id.rcy_site_list).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.llayout_historysearch).visibility = View.VISIBLE
            } else {
                requireView().findViewById<RecyclerView>(R.id.rcy_site_list).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.llayout_historysearch).visibility = View.GONE
                siteAdpt.updateListData(ArrayList<ChargingSite>())
            }
        }

        override fun afterTextChanged(s: Editable) {
            /* 无论何时通过应用更改[s]内的文本来通知此方法*/
        }

    }


    companion object {
        fun newInstance(): FragmentSearch {
            return FragmentSearch()
        }
    }

}
