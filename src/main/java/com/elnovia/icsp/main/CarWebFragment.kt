/*
 * Shows a web shop page in a WebView built at runtime and hands its payment links to the app's
 * native payment fragment. initV creates the WebView, inserts it into the frame_content container,
 * configures its settings, loads the start page and installs a WebViewClient. That client shows
 * the base fragment's dialog while a page loads. It then sends each link either back into the same
 * WebView or, for payment links, to FragmentOrderPay through the activity.
 */
package com.elnovia.icsp.main

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.support.design.widget.AppBarLayout
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.beans.OrderBuild
import com.elnovia.icsp.order.FragmentOrderPay

import org.jetbrains.anko.find

class CarWebFragment : MyBaseFragment() {
    override fun myClick(v: View) {
    }

    override fun initV() {
        wv_content = WebView(mContext);
        // Width and height of -1 are MATCH_PARENT, so the WebView fills the frame it is added to.
        wv_content?.apply { layoutParams = LinearLayout.LayoutParams(-1,-1)}
        getView().findViewById<android.widget.FrameLayout>(R.id.frame_content).addView(wv_content);
        wv_content!!.apply {
            settings.apply {
                setTextZoom(50)
                // Local file access is switched off, and the two file-URL cross-origin settings
                // exist only from API 16, hence the version check.
                allowFileAccess = false
                if( Build.VERSION.SDK_INT >= 16 ) {
                    allowFileAccessFromFileURLs = false
                    allowUniversalAccessFromFileURLs = false
                }
                javaScriptEnabled=true
                useWideViewPort = true
                loadWithOverviewMode = true
                textZoom = 100
                blockNetworkLoads = false
                blockNetworkImage = false
                loadsImagesAutomatically = true
                domStorageEnabled = true

            }
            wv_content?.loadUrl("http://203.0.113.10:5052/wemall/wap/index.htm")
            wv_content?.apply {
                webViewClient=object :WebViewClient(){
                    // Cancelling makes any page with a certificate error fail instead of loading.
                    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler,error: SslError) {
                        handler.cancel()
                    }

                    override fun onPageStarted(view: WebView?, url: String?,favicon: Bitmap?) {
                        dialog.show()
                        super.onPageStarted(view, url, favicon)
                    }
                    override fun onPageFinished(view: WebView?, url: String?) {
                        dialog.dismiss()
                        super.onPageFinished(view, url)
                    }
                    // Returning true for every URL stops the WebView from navigating on its own.
                    // Ordinary links are loaded explicitly in the same view, while a URL
                    // containing "webview" becomes a payment screen. For example,
                    // "pay?webview=1&orderno=A12" splits into "pay?webview=1" and "orderno=A12",
                    // which gives order number "A12".
                    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                        if (url.contains("webview")){
                            var orderno = url.split("&")[1].removePrefix("orderno=")
                            var pay = FragmentOrderPay.newIntance(orderno,"","",1)
                            // The pay fragment receives a fixed address, a fixed amount and type
                            // "mall" rather than values taken from the page.
                            var orderBuild = OrderBuild()
                            orderBuild.address="7777"
                            orderBuild.amount="0.1"
                            orderBuild.type="mall"
                            pay.setPayInfo(orderBuild)
                            mActivity.replFrag(pay)
                        }else{
                            view.loadUrl(url);
                        }
                        return true
                    }

                }
            }
        }
    }

    override fun setClickLsn() {
    }

    override fun setTitle() {
        // The activity's app bar is hidden while this page is set up.
        mActivity.find<AppBarLayout>(R.id.app_bar).visibility=View.GONE
    }

    override fun setPageName()= getString(R.string.car_web_page)
    override fun layoutId()=R.layout.frame

    var wv_content: WebView?=null

    companion object {
        fun newInstance()= CarWebFragment()
    }
}
