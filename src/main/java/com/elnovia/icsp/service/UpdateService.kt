/*
 * Downloads an APK from a started service and reports only through one notification id.
 * onStartCommand builds the target file with DownloadFileService.apkFile and shows a 0%
 * notification. It then runs DownloadFileService.download on a worker thread, updating the
 * notification on each percent change. On success, onDownloaded replaces the notification with a
 * tap-to-install one and opens the installer; on failure a failure notice replaces it. The
 * downloading flag is cleared and the service stopped back on the main thread.
 */
package com.elnovia.icsp.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import com.elnovia.icsp.utils.FileUtils
import com.elnovia.icsp.utils.LogCatUtil
import java.io.File

/**
 * 普通更新时启动的下载服务（VersionUpdateManager.downloadapk, isautoupdate = false）。
 * Intent extras: url, path, name, info (version), size (MB). Nobody listens to it, so the progress is
 * shown in a notification; when the file is saved the installer is opened (and the notification,
 * when tapped, opens it again). One download at a time; the service stops itself afterwards.
 */
class UpdateService : Service() {
    private var downloading = false
    /**
     * Updated on every start, ignored ones included, so stopSelf(lastStartId) matches the most
     * recent start and stops the service.
     */
    private var lastStartId = 0
    /**
     * Set in onStartCommand before the first notification. The notify methods must not run before
     * that.
     */
    private lateinit var manager: NotificationManager

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        // A start while downloading is dropped, and START_NOT_STICKY keeps the system from
        // restarting the service with a null intent.
        if (intent == null || downloading) {
            return START_NOT_STICKY
        }
        manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels are needed from API 26, and the channel must exist before the
        // first notify below.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "下载更新", NotificationManager.IMPORTANCE_LOW))
        }
        val url = intent.getStringExtra("url")
        val info = intent.getStringExtra("info") ?: ""
        // The size is shown as given, with "M" appended.
        val size = intent.getStringExtra("size") ?: ""
        val file = DownloadFileService.apkFile(this, intent.getStringExtra("path"), intent.getStringExtra("name"))
        val title = "正在下载新版本 v$info"
        downloading = true
        notifyProgress(title, size, 0)
        Thread {
            // The callback runs on the worker thread and posts one notification per percent
            // change, at most 101 of them.
            val ok = DownloadFileService.download(url, file) { percent -> notifyProgress(title, size, percent) }
            if (ok) {
                onDownloaded(file)
            } else {
                notifyDone("下载失败", "新版本 v$info 下载失败，请稍后重试", null)
            }
            // Runs on the main thread, the same thread onStartCommand reads downloading on.
            Handler(mainLooper).post {
                downloading = false
                stopSelf(lastStartId)
            }
        }.start()
        return START_NOT_STICKY
    }

    private fun notifyProgress(title: String, size: String, percent: Int) {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText("$percent%  (${size}M)")
                .setProgress(100, percent, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
        // Reusing NOTIFY_ID replaces the previous notification. setOnlyAlertOnce keeps these
        // updates from alerting again.
        manager.notify(NOTIFY_ID, builder.build())
    }

    private fun notifyDone(title: String, text: String, contentIntent: PendingIntent?) {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent)
        }
        // Reusing the same id replaces the progress notification, and auto-cancel removes it when
        // tapped.
        manager.notify(NOTIFY_ID, builder.build())
    }

    private fun onDownloaded(file: File) {
        var installIntent: Intent? = null
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // getFileUri may throw; the catch below then leaves only the file path in the
            // notification.
            intent.setDataAndType(FileUtils.getFileUri(this, intent, file), "application/vnd.android.package-archive")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            installIntent = intent
        } catch (e: Exception) {
            // e.g. the file is outside the FileProvider paths
            LogCatUtil.e(TAG, "install: " + e.message)
        }
        if (installIntent == null) {
            notifyDone("下载完成", file.path, null)
            return
        }
        // The request code is always 0. FLAG_UPDATE_CURRENT refreshes a matching pending intent,
        // and FLAG_IMMUTABLE is added from API 23.
        var piFlags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= 23) {
            piFlags = piFlags or PendingIntent.FLAG_IMMUTABLE
        }
        notifyDone("下载完成", "点击安装", PendingIntent.getActivity(this, 0, installIntent, piFlags))
        try {
            // Starting an activity from a service relies on the NEW_TASK flag added above. If it
            // fails, the notification still offers the install.
            startActivity(installIntent)
        } catch (e: Exception) {
            LogCatUtil.e(TAG, "install: " + e.message)
        }
    }

    companion object {
        private const val TAG = "UpdateService"
        private const val CHANNEL_ID = "app_update"
        private const val NOTIFY_ID = 0x5a1
    }
}
