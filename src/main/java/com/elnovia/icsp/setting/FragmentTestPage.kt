/*
 * Provides a test screen where a tester picks the HTTP service base URL from a fixed spinner list.
 * initV builds the list and preselects the entry whose value equals the companion's CurUrl. It
 * also records that index so the spinner's first selection callback can be ignored. A real user
 * choice copies the entry's URL into CurUrl, and toggleHttpServiceIP saves it to preferences with
 * a toast saying the change takes effect after the app restarts.
 */
package com.elnovia.icsp.setting

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import android.support.design.widget.AppBarLayout
import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.manager.LoginRegManager
import com.elnovia.icsp.tools.util.SPUtil
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler
import kotlinx.android.synthetic.main.fragment_test_page.*
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedList

/**
 * 测试页面功能
 */
class FragmentTestPage : MyBaseFragment(), RslHandler {
    private lateinit var logm: LoginRegManager
    /**
     * Each entry is a map holding a "key" label and a "value" URL, and spinner positions index
     * straight into this list.
     */
    var list = LinkedList<Map<String, String>>()
    /**
     * Holds the index preselected in initSpinnerAdapter, or -1 once the first selection callback
     * has used it.
     */
    private var initialSpIndex = -1

    companion object {
        /**
         * Lives in the companion, so it is shared across instances; it starts at the constant and
         * changes only through a spinner selection.
         */
        var CurUrl = MyConstant.Http_SERVICE_IP
        fun newInstance(type :Int = 999): FragmentTestPage {
            val fragment = FragmentTestPage()
            val bundle = Bundle()
            bundle.putSerializable("FragmentTestPage", type)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun layoutId(): Int {
        return R.layout.fragment_test_page
    }

    override fun setPageName(): String? {
        return "Testing"
    }

    override fun logout() {
    }

    override fun initV() {
        logm = LoginRegManager(this)
        initSpinnerAdapter()
    }

    private fun initSpinnerAdapter() {
        list = LinkedList()
        addData("#gdj", "https://www.charging-service.example:5052/sptgdj/")
        addData("#gdj test", "http://www.charging-service.example:5049/spt/")
        addData("#snt220 test", "http://203.0.113.42:9091/spt/")
        addData("#sptt220 test", "http://203.0.113.42:9091/sptt/")
        addData("#ke188", "http://203.0.113.42:8081/spt/")
        addData("#test116", "http://192.168.1.116:8080/cczc/")
        // Stays 0 when no entry matches CurUrl, so the first entry is shown; if several entries
        // match, the last one wins.
        var spIndex = 0
        val dataList = ArrayList<String>()
        list.forEachIndexed { index, map ->
            val key = map["key"]
            val value = map["value"]
            if (value == CurUrl) {
                spIndex = index
            }
            // The spinner text is the label and the URL joined by ": ".
            dataList.add("$key: $value")
        }
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, dataList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sp_httpServiceIp.adapter = adapter
        // Recorded so that onItemSelected can skip the report caused by this programmatic
        // selection.
        initialSpIndex = spIndex
        sp_httpServiceIp.setSelection(spIndex, true)
    }

    private fun addData(key: String, value: String) {
        val map = HashMap<String, String>()
        map["key"] = key
        map["value"] = value
        list.add(map)
    }

    override fun setTitle() {
        mActivity!!.findViewById<AppBarLayout>(R.id.app_bar).visibility = View.VISIBLE
        mActivity!!.findViewById<TextView>(R.id.tv_o_my).text = "Testing"
    }

    override fun setClickLsn() {
        llayout_showDialog.setOnClickListener(this)
        sp_httpServiceIp.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(av: AdapterView<*>, v: View?, position: Int, arg3: Long) {
                // The first report of the preselected entry comes from layout, not from the user.
                val initial = initialSpIndex
                // Cleared on the first callback, so a later user pick of that same position is
                // still applied.
                initialSpIndex = -1
                if (position == initial) {
                    return
                }
                // A position outside the list is rejected with a toast and changes nothing.
                if(position>=list.size) {
                    ToastUtils.toast("IP设置出错")
                    return
                }
                CurUrl = list[position]["value"]!!
                toggleHttpServiceIP()
            }
            override fun onNothingSelected(arg0: AdapterView<*>) {}
        }
    }

    override fun myClick(v: View) {
        when (v.id) {
            R.id.llayout_showDialog -> {
            }
        }
    }

    /**
     * 切换服务器地址
     */
    fun toggleHttpServiceIP() {
        when {
            // An empty CurUrl is rejected without saving anything.
            TextUtils.isEmpty(CurUrl) -> {
                ToastUtils.toast("IP不允许为空!")
                return
            }
            else -> {
                // Saved under SPUtil.updateServiceIp in the sp_updateHttpServiceIp preference
                // file; the toast tells the tester the new address applies only after the app
                // restarts.
                SPUtil.save(SPUtil.updateServiceIp, CurUrl, SPUtil.sp_updateHttpServiceIp)
                ToastUtils.toast("地址已切换至: $CurUrl,重启APP生效")
            }
        }
    }
}
