/*
 * Lists the charging sites the current account has marked as favourites, ordered by distance from
 * the last stored position, and lets the user filter them by typing. initV reads the position from
 * MyApp's shared map, queries DBManager, sorts the results and wires them into a RecyclerView
 * through SiteListAdapter. Each later text change reruns the same query through
 * showChargerListData and pushes the new list to that adapter. Tapping a site opens
 * Activity_ChargerSiteInfo, and the search button animates the search field open or shut.
 */
package com.elnovia.icsp.main

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.amap.api.maps.model.LatLng
import com.elnovia.icsp.R
import com.elnovia.icsp.adapter.SiteListAdapter
import com.elnovia.icsp.adapter.VerticalItemDiviDecora
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.beans.ChargingSite
import com.elnovia.icsp.charger.Activity_ChargerSiteInfo
import com.elnovia.icsp.db.DBManager
import com.elnovia.icsp.search.SortComparator
import com.elnovia.icsp.utils.CommUtil

import org.jetbrains.anko.find

import java.util.Collections

/**
 * 用户收藏的充电站列表 Fragment
 * */
class FragmentUsrFav:MyBaseFragment(), SiteListAdapter.ItemLsn {
    /**
     * Passes the tapped site through MyApp's map under "siteinfo" and everything else through
     * Intent extras. Latitude and longitude fall back to 0.0 when the map holds none, so those
     * extras are always present.
     */
    override fun itemClick(cpi: ChargingSite) {
        MyApp.getInstance().addMap("siteinfo",cpi)

        val intent = Intent()
        val mBundle = Bundle()
        MyApp.getInstance().addMap("siteinfo",cpi)

        var latl=0.0
        var logl=0.0
        if (MyApp.getInstance().getMap("latitude")!=null){
            latl = MyApp.getInstance().getMap("latitude") as Double
        }
        if(MyApp.getInstance().getMap("longitude")!=null){
            logl = MyApp.getInstance().getMap("longitude") as Double
        }

        mBundle.putDouble("positionLon",logl)
        mBundle.putDouble("positionLat",latl)
        mBundle.putInt("chargercount", cpi.total)
        mBundle.putInt("chargerfreecount",cpi.available)


        // ischarging and isbespeak are always false when a site is opened from this list.
        mBundle.putBoolean("ischarging",false)
        mBundle.putBoolean("isbespeak", false)
        intent.putExtras(mBundle);
        intent.setClass(mContext, Activity_ChargerSiteInfo::class.java)
        // If Activity_ChargerSiteInfo is already in the task, CLEAR_TOP finishes every activity
        // above it before delivering this intent.
        intent.flags=Intent.FLAG_ACTIVITY_CLEAR_TOP
        activity.startActivity(intent)
    }

    override fun initV() {
        mActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        view.find<EditText>(R.id.et_search).addTextChangedListener(EditChangedListener())
        if(MyApp.getInstance().getMap("latitude")!=null){
            positionLat = MyApp.getInstance().getMap("latitude") as Double
        }
        if(MyApp.getInstance().getMap("longitude")!=null){
            positionLon = MyApp.getInstance().getMap("longitude")  as Double
        }
        var position = LatLng(positionLat,positionLon)
        var map = java.util.HashMap<String,String>()
        // The searchkey entry is added only when CommUtil.isNull rejects the key, while isfav "1"
        // and the account under UIDF are sent with every query.
        if(!CommUtil.isNull(searchkey))map.put("searchkey",searchkey)
        map.put("UIDF",CommUtil.account)
        map.put("isfav","1")
        lists.clear()
        lists.addAll(DBManager.findLocale(map,position,true) as ArrayList<ChargingSite>)
        var comp = SortComparator("distance","asc")
        Collections.sort(lists,comp)
        // The adapter is created only here, so showChargerListData, which calls it, must not run
        // before initV reaches this line. lists is the same object that later queries clear and
        // refill.
        mSearchResultAdapter   = SiteListAdapter(mActivity,lists,this)
        var layoutM:RecyclerView.LayoutManager = LinearLayoutManager(mActivity)
        view.find<RecyclerView>(R.id.lv_chargerlist).layoutManager=layoutM
        var dividerItemDe= VerticalItemDiviDecora(20)
        view.find<RecyclerView>(R.id.lv_chargerlist).addItemDecoration(dividerItemDe)
        view.find<RecyclerView>(R.id.lv_chargerlist).setHasFixedSize(true)
        view.find<RecyclerView>(R.id.lv_chargerlist).adapter=mSearchResultAdapter
        mSearchResultAdapter.updateNaviLatLng(positionLat,positionLon)
    }

    /**
     * Set in myClick before the animation starts and cleared in onAnimationEnd, so taps during the
     * 300 ms run are ignored.
     */
    private var isETSearchAnimating=false
    private fun toggleETSearchFun() {
        val rlayout_topWidth = view.find<RelativeLayout>(R.id.rlayout_top).width
        val rparmWidth=rlayout_topWidth - 100f
        // A zero-width search field counts as closed and opens to the top bar's width less 100 px;
        // otherwise it shrinks back to zero. For a 720 px bar it animates from 0 to 620, or from
        // 620 to 0.
        val animator = if(view.find<EditText>(R.id.et_search).width == 0){
            ValueAnimator.ofFloat(0f,rparmWidth)
        }  else ValueAnimator.ofFloat(rparmWidth,0f)
        animator.duration= 300
        animator.addUpdateListener {
            val f = it.animatedValue as Float
            // Each frame writes the width into the container's layout params and requests a
            // layout, since changing the params alone does not re-measure the view.
            view.find<LinearLayout>(R.id.llayout_et_search).layoutParams.width=f.toInt()
            view.find<LinearLayout>(R.id.llayout_et_search).requestLayout()
        }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                isETSearchAnimating=false
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })
        animator.start()
    }
    /**
     * Holds the latest text from the search field, and afterTextChanged updates it before each
     * requery.
     */
    private var searchkey =""

    override fun setClickLsn() {
        view.find<LinearLayout>(R.id.llayout_gotoback).setOnClickListener(this)
        view.find<LinearLayout>(R.id.llayout_search).setOnClickListener(this)
    }
    override fun myClick(v: View) {
        when(v.id){
            R.id.llayout_gotoback->{
                mActivity.rmAllFrag()
                mActivity.removeFrag(true)
            }
            R.id.llayout_search->{
                if (!isETSearchAnimating){
                    isETSearchAnimating=true
                    try {
                        toggleETSearchFun()
                    }catch (e:java.lang.Exception){
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    override fun setTitle() {
    }

    override fun setPageName()= getString(R.string.fav_page)

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so the app bar is hidden again after returning from another
        // screen.
        mActivity.find<AppBarLayout>(R.id.app_bar).visibility=View.GONE
    }
    private  lateinit var mSearchResultAdapter:SiteListAdapter
    private fun initData() {
        showChargerListData()

    }

    /**
     * Both coordinates start at 0.0 and keep their last value when MyApp's map has no entry.
     */
    private var positionLat = 0.0;//纬度
    private var positionLon = 0.0;

    /**
     * Repeats initV's query with the current searchkey, refilling lists in place, and hands the
     * result to the existing adapter instead of building a new one.
     */
    private fun showChargerListData() {
        if(MyApp.getInstance().getMap("latitude")!=null){
            positionLat = MyApp.getInstance().getMap("latitude") as Double
        }
        if(MyApp.getInstance().getMap("longitude")!=null){
            positionLon = MyApp.getInstance().getMap("longitude") as Double
        }
        var position = LatLng(positionLat,positionLon)
        var map = java.util.HashMap<String,String>()
        if(!CommUtil.isNull(searchkey))map.put("searchkey",searchkey)
        map.put("UIDF",CommUtil.account)
        map.put("isfav","1")
        lists.clear()
        lists.addAll(DBManager.findLocale(map,position,true) as ArrayList<ChargingSite>)
        var comp = SortComparator("distance","asc")
        Collections.sort(lists,comp)
        mSearchResultAdapter.updateListData(lists)
    }

    inner class EditChangedListener : TextWatcher{
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        /**
         * Every edit, including deleting all the text, reruns the query directly inside this
         * text-watcher callback.
         */
        override fun afterTextChanged(s: Editable) {
            searchkey = s.toString()
            showChargerListData()
        }
    }

    override fun layoutId() = R.layout.activity_chargerlist
    var lists=ArrayList<ChargingSite>()
    companion object {
        fun newInstance()= FragmentUsrFav()
    }
}
