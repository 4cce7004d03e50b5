package com.elnovia.icsp.setting

import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.view.View
import android.webkit.WebView
import android.widget.TextView

import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.webReq.RslHandler

/**
 * Agreement / summary / help page. The index given to newInstance picks the page:
 * 0 用户服务协议, 1 软件简介, 2 使用帮助 (anything else shows the agreement). The text is a local
 * html file under assets/html, shown in a WebView.
 */
class FragmentContaIntroHelp : MyBaseFragment(), RslHandler {

    private val index: Int
        get() {
            val type = arguments?.getSerializable("FragmentContaIntroHelp") as Int?
            return if (type != null && type in TITLES.indices) type else 0
        }

    override fun layoutId(): Int {
        return R.layout.fragment_conta_intro_help
    }

    override fun setPageName(): String? {
        return TITLES[index]
    }

    override fun logout() {
        mActivity.intent2w(13)
    }

    override fun initV() {
        val wv = view!!.findViewById<WebView>(R.id.wv_intro_help)
        // Loaded once; onStart runs again after every return to this page.
        if (wv.url == null) {
            wv.loadUrl("file:///android_asset/html/" + PAGES[index])
        }
    }

    override fun setTitle() {
        mActivity.findViewById<AppBarLayout>(R.id.app_bar).visibility = View.VISIBLE
        mActivity.findViewById<TextView>(R.id.tv_o_my).text = TITLES[index]
    }

    override fun setClickLsn() {
    }

    override fun myClick(v: View) {
    }

    companion object {
        private val TITLES = arrayOf("用户服务协议", "软件简介", "使用帮助")
        private val PAGES = arrayOf("agreement.html", "summary.html", "usehelp.html")

        /**
         * @param type 0 用户服务协议, 1 软件简介, 2 使用帮助; stored under the class name as key.
         */
        fun newInstance(type: Int): FragmentContaIntroHelp {
            val fragment = FragmentContaIntroHelp()
            val bundle = Bundle()
            bundle.putSerializable("FragmentContaIntroHelp", type)
            fragment.arguments = bundle
            return fragment
        }
    }
}
