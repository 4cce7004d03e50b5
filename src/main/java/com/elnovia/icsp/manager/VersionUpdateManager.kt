/*
 * Checks the server for a newer app version, then shows an upgrade dialog, downloads the APK and
 * installs it. checkUpdate sends the current version code and reports the result to rslHandler
 * under MyConstant.UPDATEVERSION. showNoticeDialog stores the activity, the appVersionInfo and the
 * forced-update flag in fields that showDownload, downloadapk and installApk read later. Those
 * later calls dereference mthis and version with !!, so showNoticeDialog must run first. A forced
 * update binds DownloadFileService and reports its progress into the dialog through conn;
 * otherwise UpdateService is started and the dialog closes.
 */
package com.elnovia.icsp.manager

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Environment
import android.os.IBinder
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.HttpRslt
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.beans.User
import com.elnovia.icsp.beans.appVersionInfo
import com.elnovia.icsp.service.DownloadFileService
import com.elnovia.icsp.service.UpdateService
import com.elnovia.icsp.ui.NumberProgressBar
import com.elnovia.icsp.utils.CommUtil
import com.elnovia.icsp.utils.FileUtils
import com.elnovia.icsp.webReq.RslHandler
import com.elnovia.icsp.webReq.SiteRepository
import com.elnovia.icsp.webReq.SiteRepositoryProvider
import java.io.File

class VersionUpdateManager(internal var rslHandler: RslHandler) {
    internal var noticeDialog: AlertDialog? = null
    private var mthis: Context? = null
    private var tv_title: TextView? = null
    private var tv_content: TextView? = null
    internal var tv_update: TextView? = null
    internal var npb_downloadpercent: NumberProgressBar? = null
    internal var iv_upgrade: ImageView? = null
    private var version: appVersionInfo? = null
    private var showToast: Boolean = false
    private var isautoupdate: Boolean = false
    /**
     * Only getVersionInfo is used on this repository.
     */
    private var repository: SiteRepository = SiteRepositoryProvider.provideGetAllSiteRepository();
    private val apkName = "ggc.apk"
    /**
     * Stays null until downloadapk sets it; installApk reads it to find the downloaded file.
     */
    private var apkPath: String? = null

    fun checkUpdate(showToast: Boolean) {
        this.showToast = showToast
        // onSuccess is called only when the server sets isResult; a false result goes to onFail
        // with the server's message, and a transport error goes to onError without a message.
        repository.getVersionInfo(getVersionCode().toString())
                .compose(CommUtil.compose())
                .subscribe(object : HttpRslt<User>("versioninfo", User::class.java, 1) {
                    override fun handleSucess(rslBean: RslBean<User>) {

                        if (rslBean.isResult) {
                            rslHandler.onSuccess(rslBean, MyConstant.UPDATEVERSION)
                        } else {
                            rslHandler.onFail(rslBean.rslmsg, MyConstant.UPDATEVERSION)
                        }
                    }

                    override fun handleError(err: String?) {
                        rslHandler.onError(MyConstant.UPDATEVERSION)
                    }

                    override fun handleLogout() {
                        rslHandler.logout()
                    }
                })
    }

    //得到系统的版本号
    private fun getVersionCode(): Int {
        return MyConstant.versionCode
    }

    fun showNoticeDialog(activity: Activity, isautoupdate: Boolean, appVInfo: appVersionInfo) {
        this.isautoupdate = isautoupdate
        val builder = AlertDialog.Builder(activity)
        mthis = activity
        version = appVInfo
        val inflater = activity.layoutInflater
        val view = inflater.inflate(R.layout.activity_update_version_dialog, null) as LinearLayout
        builder.setView(view)
        noticeDialog = builder.create()
        noticeDialog?.show()
        // With a forced update the dialog cannot be dismissed by touching outside it or by the
        // back key, so the user must go through the download buttons.
        noticeDialog?.setCanceledOnTouchOutside(!isautoupdate)
        noticeDialog?.setCancelable(!isautoupdate)
        tv_title = view.findViewById<TextView>(R.id.tv_title) as TextView?
        tv_content = view.findViewById<TextView>(R.id.tv_content_t) as TextView?
        iv_upgrade = view.findViewById<ImageView>(R.id.iv_upgrade) as ImageView?
        tv_update = view.findViewById<TextView>(R.id.tv_update) as TextView?
        npb_downloadpercent = view.findViewById<NumberProgressBar>(R.id.npb_downloadpercent) as NumberProgressBar?
        tv_title?.setText("有新版本啦！( v " + version?.appversion + ')'.toString())
        // appsize divided by 1024 twice gives the M figure, e.g. 5242880 becomes 5.0 before
        // getDecimalFormat; the !! throws if version or appsize is null.
        tv_content?.setText("" + version?.appreleasetime + " 发布：\n\n" + version?.appnote + " \n\n大小:" + CommUtil.getDecimalFormat(version?.appsize!!.toDouble() / 1024f / 1024f) + 'M'.toString())
        tv_update?.setText("立即更新")
        // Hidden until a forced download starts; the click listener decides whether to show it.
        npb_downloadpercent!!.setVisibility(View.GONE)
        iv_upgrade?.setOnClickListener(downloadClickListener)
        tv_update?.setOnClickListener(downloadClickListener)
    }

    /**
     * Shared by the icon and the update button, and reads the isautoupdate field that
     * showNoticeDialog set.
     */
    private val downloadClickListener = View.OnClickListener { v ->
        showDownload(isautoupdate)
        // a forced update keeps the dialog: DownloadFileService's progress and the install button show in it
        if (!isautoupdate) noticeDialog?.cancel()
        // Only the forced path binds DownloadFileService, whose callbacks are what move this bar.
        npb_downloadpercent!!.setVisibility(if (isautoupdate) View.VISIBLE else View.GONE)

    }

    internal fun showDownload(isautoupdate: Boolean) {
        // On Wi-Fi the download starts at once; on any other network the user is asked first.
        if (CommUtil.isWifiConnected(mthis!!)) {
            downloadapk(isautoupdate)
        } else {
            val checknetDialog = AlertDialog.Builder(mthis)
            checknetDialog.setTitle("")
            checknetDialog.setMessage("当前网络不是连接到wifi网络\n\n是否下载更新？")
            checknetDialog.setPositiveButton(R.string.soft_update_updatebtn) { dialog, whichButton ->
                downloadapk(isautoupdate)
                dialog.dismiss()
            }
            // Declining a forced update ends the whole process; declining an optional one only
            // closes this prompt.
            checknetDialog.setNegativeButton(R.string.soft_update_later) { dialog, which ->
                if (!isautoupdate)
                    dialog.dismiss()
                else
                    System.exit(0)
            }
            checknetDialog.create().show()
        }
    }

    /**
     * 下载应用组件
     */
    private fun downloadapk(isautoupdate: Boolean) {
        // Rebuilt from the external storage root on every call, so a repeated call does not append
        // "/update" twice.
        apkPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/icsp"
        try {
            val dir = File(apkPath)
            // mkdir creates a single level, so the parent folder must exist before the update
            // folder is made.
            if (!dir.exists()) {
                dir.mkdir()
            }
            apkPath = apkPath + "/update"
            val dirupdate = File(apkPath)
            if (!dirupdate.exists()) {
                dirupdate.mkdir()
            }
        } catch (e: Exception) {

        }

        val intent = Intent()
        intent.putExtra("path", apkPath)
        intent.putExtra("name", apkName)
        intent.putExtra("info", version?.appversion)
        // Same M conversion as the dialog text, done in Float and passed as a string.
        intent.putExtra("size", "" + CommUtil.getDecimalFormat(java.lang.Float.valueOf(version!!.appsize)!! / 1024 / 1024) + "")
        intent.putExtra("url", version!!.appurl)
        // The forced path binds the service so that conn can receive its binder; the optional path
        // only starts UpdateService and gets no progress back here.
        if (isautoupdate) {
            intent.setClass(mthis, DownloadFileService::class.java)
            mthis!!.bindService(intent, conn, Context.BIND_AUTO_CREATE)
        } else {
            intent.setClass(mthis, UpdateService::class.java)
            mthis!!.startService(intent)
        }
    }

    var conn: ServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {

        }

        // The cast assumes the bound service is DownloadFileService; the callback writes into the
        // views that showNoticeDialog inflated.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val mybinder = service as DownloadFileService.MyBinder
            mybinder.setDate(object : DownloadFileService.UpdateProgress {
                override fun update(iscomplete: Boolean, progress: Int) {
                    if (iscomplete) {
                        // A completed report with progress 0 resets the bar and lets the icon
                        // start the download again through showDownload(true).
                        if (progress == 0) {

                            tv_update!!.setText("立即升级")
                            npb_downloadpercent!!.setProgress(0)
                            iv_upgrade!!.setEnabled(true)
                            iv_upgrade!!.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    showDownload(true)
                                }
                            })

                        } else {
                            // Any other completed report switches both the icon and the button to
                            // installing the file.
                            tv_update!!.setText("立即安装")
                            tv_update!!.setOnClickListener { installApk() } // the button now says install
                            iv_upgrade!!.setEnabled(true)
                            iv_upgrade!!.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    installApk()
                                }
                            })
                            npb_downloadpercent!!.setProgress(100)

                        }
                    } else {
                        // Progress reports received before completion only move the bar.
                        npb_downloadpercent!!.setProgress(progress)
                    }
                }
            })
        }
    }

    /**
     * 安装应用
     */
    internal fun installApk() {
        // Uses the folder that downloadapk built; if the file is not there, nothing happens and
        // the setting is left unchanged.
        var file = File(apkPath, apkName)
        if (file.exists()) {
            FileUtils.installApk(mthis!!, file)
            // Set only after the file has been handed to FileUtils.installApk.
            CommUtil.setUserSetting(MyConstant.SP_USERINFO_ISFTR, true)
        }
    }
}
