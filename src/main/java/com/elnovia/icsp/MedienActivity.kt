/*
 * Hosts the app's fragment screens and also handles deep links. When started with a URI, it shows
 * a progress dialog, records which screen the pushView parameter names, and validates the code
 * parameter through LoginRegManager. The reply comes back through onSuccess or onFail with code
 * MyConstant.SNT. On success it opens the recorded screen via intent2w or falls back to
 * SplashActivity; on failure it shows a toast and goes to SplashActivity. Intent extras select the
 * screen to open.
 */
package com.elnovia.icsp

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.Toolbar
import android.view.View

import com.elnovia.icsp.base.BaseActivity
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.ChargeRunningBeans
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.manager.LoginRegManager
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.LogCatUtil
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler

class MedienActivity : BaseActivity(),RslHandler
{

    override fun onError(code: Int)
    {

    }

    override fun onSuccess(rslBe: RslBean<*>?, code: Int)
    {
        // Only the reply to sntUserValidate is handled; replies carrying other codes are ignored.
        if (code == MyConstant.SNT){
            dialog.dismiss()
            rmAllFrag()
            // Each matched target returns, so toHomePage is not called as well. An empty or
            // unmatched schemeshost falls through to SplashActivity.
            when(schemeshost){
                "scantocharge" ->{
                    intent2w(18)
                    return
                }
                "mywallet" ->{
                    intent2w(17)
                    return
                }
                "myorder" ->{
                    intent2w(14)
                    return
                }
            }
            toHomePage()
        }
    }

    override fun onFail(s: String?, code: Int)
    {

        if (code == MyConstant.SNT){
            dialog.dismiss()
            ToastUtils.toast(s)
            toHomePage()
        }
    }

    private fun toHomePage(){
        val intent= Intent(applicationContext,SplashActivity::class.java)
        startActivity(intent)
        // Clearing the fragments before finish means no screens are left stacked in this activity.
        rmAllFrag()
        finish()
    }

    override fun logout()
    {
        rmAllFrag()
        intent2w(13)
    }

    private lateinit var loginRegManager: LoginRegManager

    // Set only when pushView is "scantocharge", "mywallet" or "myorder"; otherwise it stays empty.
    private var schemeshost: String=""

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout)

        setSupportActionBar(findViewById(R.id.tb_title))

        loginRegManager= LoginRegManager(this)

        val ab = supportActionBar
        ab?.title = null
        findViewById<Toolbar>(R.id.tb_title).setNavigationOnClickListener {
            CommUtil.hideKeyboard(this)
            removeFrag()
        }

        val uri = intent.data
        if (uri != null) {
            dialog.setMessage("数据获取中...")
            dialog.show()
            var url = uri.toString()
            var scheme = uri.scheme
            val host = uri.host
            val port = uri.port
            val path = uri.path
            val pathSegments = uri.encodedPath
            var query = uri.query
             val code = uri.getQueryParameter("code")
            val pushView = uri.getQueryParameter("pushView")
            LogCatUtil.e("======","code received")

            if (pushView == "scantocharge"){
                schemeshost="scantocharge"
            }
            if (pushView == "mywallet"){
                schemeshost="mywallet"
            }
            if (pushView == "myorder"){
                schemeshost="myorder"
            }
            // The dialog shown above stays open until onSuccess or onFail dismisses it.
            loginRegManager.sntUserValidate(code)
        }



        // Extras are read even after a deep link has been handled, so both paths can call
        // intent2w.
        val bun = intent.extras
        if (bun!=null){
            val to=bun.getInt("to")
            val type=bun.getString("type")
            // When type is judged empty by CommUtil.isNull, named arguments leave type and orderno
            // at intent2w's defaults. Otherwise the order number is passed as well.
            if (CommUtil.isNull(type)){
                intent2w(to, crb2 = bun.getSerializable("crb") as ChargeRunningBeans?, isCharge = bun.getBoolean("isCharge"))
            }else{
                intent2w(to,type,bun.getString("orderno"),bun.getSerializable("crb") as ChargeRunningBeans?,bun.getBoolean("isCharge"))
            }

        }

    }

    override fun onResume()
    {
        // isBarHide is checked on each resume, so the app bar's visibility follows its current
        // value whenever the activity returns to the front.
        if (isBarHide){
            findViewById<AppBarLayout>(R.id.app_bar).visibility=View.GONE
        }else{
            findViewById<AppBarLayout>(R.id.app_bar).visibility=View.VISIBLE
        }
        super.onResume()
    }
    
}
