/*
 * Routes app start-up: on the first run it opens Activity_Welcome and clears the stored first-run
 * flag, otherwise a three-second timer opens MainActivity. Each onResume may check six
 * permissions; if any is missing the timer is cancelled and a system request is made, whose result
 * either opens MainActivity or shows a dialog leading to app settings. The resume counter count
 * and the flag isNeedCheck decide whether later resumes check again, finish or move on.
 */
package com.elnovia.icsp

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager

import cn.jiguang.analytics.android.api.JAnalyticsInterface

import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.manager.SiteInfoManager
import com.elnovia.icsp.search.MainActivity
import com.elnovia.icsp.tools.util.SPUtil
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.webReq.RslHandler

class SplashActivity : AppCompatActivity(),RslHandler,ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Counts onResume calls; once it exceeds 2, checkPermissions finishes the activity if a
     * permission is still missing and opens MainActivity if none is.
     */
    var count= 0
    //权限检查
    private val needPermissions = arrayOf(
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.CAMERA,
    Manifest.permission.READ_PHONE_STATE)

    var isFirstRunning=true
    /**
     * Cleared after a denied request, so onResume then checks only when count exceeds 2.
     */
    var isNeedCheck = true

    /**
     * Runs 3000 ms with 1000 ms ticks that do nothing; only onFinish acts, opening MainActivity.
     */
    private val countDownTimer = object : CountDownTimer(3000, 1000) {
        override fun onTick(millisUntilFinished: Long) {

        }

        override fun onFinish() {

            toMainActivity()
        }
    }
    private fun toMainActivity() {
        val intent = Intent()
        intent.setClass(this@SplashActivity, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        isFirstRunning = CommUtil.getUserSetting(MyConstant.SP_USERINFO_ISFTR, true)
        if (isFirstRunning){
            val intent = Intent()
            intent.setClass(this, Activity_Welcome::class.java)
            startActivity(intent)
            // Cleared here so only the first launch shows the welcome screen; no timer is started
            // on this path.
            CommUtil.setUserSetting(MyConstant.SP_USERINFO_ISFTR, false)
            finish()
        }else{
            countDownTimer.start()
        }
    }

    override fun onResume() {
        super.onResume()
        // Example: the first resume has count 1, so a missing permission triggers a request; the
        // same missing permission at count 3 finishes the activity instead.
        count++
        if (isNeedCheck){
            checkPermissions(needPermissions)
        }else{
            if (count >2){
                checkPermissions(needPermissions)
            }
        }
        JAnalyticsInterface.onPageStart(applicationContext,getString(R.string.splash_page))
    }

    override fun onPause() {
        super.onPause()
        JAnalyticsInterface.onPageEnd(applicationContext,getString(R.string.splash_page))
    }
    /**
     * 确认所有权限是否开启
     */
    private fun verifyPermissions(grantResults: IntArray): Boolean {
        // An empty grantResults array yields true, which onRequestPermissionsResult treats as all
        // granted.
        var result = true
        for (grantResult in grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                result = false
                break
            }
        }
        return result
    }
    /**

     * 显示弹出系统设置提示框

     */

    private fun showMissingPermissionDialog() {

        val builder = AlertDialog.Builder(this)
        builder.setTitle("提示")
        builder.setMessage("缺少权限。\n\n请点击\\\"设置\\\"-\\\"权限\\\"-打开所需权限")
        // 拒绝, 退出应用
        builder.setNegativeButton("取消", DialogInterface.OnClickListener { _, _ -> finish() })
        builder.setPositiveButton("设置",DialogInterface.OnClickListener { _, _ -> startAppSettings() })
        // The dialog cannot be dismissed, so the user must choose cancel (finish) or settings.
        builder.setCancelable(false)

        builder.show()

    }
    /**

     * 检查权限

     *

     * @param neededPermissions 必要的权限

     */

    private fun checkPermissions(neededPermissions: Array<String>) {

        val needRequestPermissonList = findDeniedPermissions(neededPermissions)
        if (!needRequestPermissonList.isEmpty()) {
            if(count>2){
                finish()
            }else{
                // Cancelled first so the timer cannot open MainActivity while the request is
                // showing; request code 999 must match the check in onRequestPermissionsResult.
                countDownTimer.cancel()
                ActivityCompat.requestPermissions(this, needRequestPermissonList.toTypedArray(), 999)
            }
        }else{
            // At count 1 or 2 nothing happens here and the timer, if still running, opens
            // MainActivity; from count 3 it opens at once.
            if(count > 2){
                toMainActivity()
            }
        }
    }
    override fun onRequestPermissionsResult(

            requestCode: Int,

            permissions: Array<String>,

            grantResults: IntArray) {

        if (requestCode == 999) {

            if (!verifyPermissions(grantResults)) {

                showMissingPermissionDialog()
                isNeedCheck = false
            }else{
                toMainActivity()
            }

        }

    }

    /**

     * 获取权限集中需要申请权限的列表

     */

    private fun findDeniedPermissions(permissions: Array<String>): List<String> {

        val needRequestPermissonList = ArrayList<String>()

        for (perm in permissions) {

            // A permission is listed when it is not granted or when the platform says a rationale
            // should be shown for it.
            if (ContextCompat.checkSelfPermission(this,

                            perm) != PackageManager.PERMISSION_GRANTED || ActivityCompat.shouldShowRequestPermissionRationale(

                            this, perm)) {

                needRequestPermissonList.add(perm)

            }

        }

        return needRequestPermissonList
    }
    /**

     * 启动应用的设置

     */

    private fun startAppSettings() {

        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)

        intent.data = Uri.parse("package:$packageName")

        startActivity(intent)

    }


    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        if(code == MyConstant.UPDATESITE && !isFirstRunning){
        }

    }

    override fun onError(code: Int) {
        if(code == MyConstant.UPDATESITE && !isFirstRunning){
        }
    }

    override fun onFail(s: String?, code: Int) {
    }

    override fun logout() {
    }

    private fun queryChargeSiteInfo(){
        val limitMin = MyConstant.Site_Refresh_Interval
        val time = SPUtil.get(SPUtil.sp_dataUpdateTime,SPUtil.otherchargerecord)
        var timeFlag = false
        if (time != null) {
            val curTime = System.currentTimeMillis()
            // The stored value must parse as a Long; e.g. an offset of 1,800,000 ms gives min =
            // 30, so a refresh happens if Site_Refresh_Interval is below 30.
            val offset = curTime.minus(time.toString().toLong())
            val min = offset/(1000*60)
            if(min>limitMin){
                timeFlag=true
            }
        }else{
            // A missing timestamp counts as stale.
            timeFlag=true
        }
        if (timeFlag){
            val dateTime =System.currentTimeMillis().toString()
            // Saved before updateSiteInfo runs, so the next refresh waits out the interval
            // whatever that update does.
            SPUtil.save(SPUtil.sp_dataUpdateTime,dateTime,SPUtil.otherchargerecord)
            val sifm = SiteInfoManager(this)
            sifm.updateSiteInfo()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a pending timer so onFinish cannot open MainActivity after the activity is
        // destroyed.
        countDownTimer.cancel()
    }
}
