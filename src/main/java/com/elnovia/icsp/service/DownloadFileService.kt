package com.elnovia.icsp.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.elnovia.icsp.utils.LogCatUtil
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream

/**
 * 强制更新时绑定的下载服务（VersionUpdateManager.downloadapk, isautoupdate = true）。
 * Intent extras: url, path, name. The download starts when the service is bound; the progress goes
 * to the UpdateProgress set through MyBinder.setDate: update(false, percent) while downloading,
 * update(true, 100) when the file is saved, update(true, 0) when the download failed.
 */
class DownloadFileService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private val binder = MyBinder()
    private var updateProgress: UpdateProgress? = null
    private var downloading = false
    // last state, so a listener set after it happened still gets it
    private var lastComplete = false
    private var lastProgress = 0

    interface UpdateProgress {
        fun update(iscomplete: Boolean, progress: Int)
    }

    inner class MyBinder : Binder() {
        fun setDate(progress: UpdateProgress) {
            updateProgress = progress
            if (lastComplete || lastProgress > 0) {
                progress.update(lastComplete, lastProgress)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        if (intent != null && !downloading) {
            val url = intent.getStringExtra("url")
            val file = apkFile(this, intent.getStringExtra("path"), intent.getStringExtra("name"))
            downloading = true
            lastComplete = false
            lastProgress = 0
            Thread {
                val ok = download(url, file) { percent -> post(false, percent) }
                downloading = false
                post(true, if (ok) 100 else 0)
            }.start()
        }
        return binder
    }

    private fun post(iscomplete: Boolean, progress: Int) {
        handler.post {
            lastComplete = iscomplete
            lastProgress = progress
            updateProgress?.update(iscomplete, progress)
        }
    }

    companion object {
        private const val TAG = "DownloadFileService"
        private val client by lazy { OkHttpClient() }

        /**
         * The file the caller asked for (path/name); if that directory cannot be made, the app's own
         * external files dir (or its cache dir) is used instead.
         */
        fun apkFile(context: Context, path: String?, name: String?): File {
            val fileName = if (name.isNullOrEmpty()) "update.apk" else name
            if (!path.isNullOrEmpty()) {
                val dir = File(path)
                if ((dir.exists() || dir.mkdirs()) && dir.canWrite()) {
                    return File(dir, fileName)
                }
            }
            val base = context.getExternalFilesDir(null) ?: context.cacheDir
            val dir = File(base, "update")
            dir.mkdirs()
            return File(dir, fileName)
        }

        /**
         * Downloads url into file with OkHttp (through a ".tmp" file, renamed at the end).
         * onProgress gets the percent (0-100) each time it changes; it runs on the calling thread.
         * Returns false when the download failed.
         */
        fun download(url: String?, file: File, onProgress: (Int) -> Unit): Boolean {
            if (url.isNullOrEmpty()) {
                LogCatUtil.e(TAG, "download: no url")
                return false
            }
            val tmp = File(file.path + ".tmp")
            try {
                val response = client.newCall(Request.Builder().url(url).build()).execute()
                response.use { rsp ->
                    val body = rsp.body()
                    if (!rsp.isSuccessful || body == null) {
                        LogCatUtil.e(TAG, "download: http " + rsp.code())
                        return false
                    }
                    val total = body.contentLength()
                    var written = 0L
                    var percent = -1
                    body.byteStream().use { input ->
                        FileOutputStream(tmp).use { output ->
                            val buf = ByteArray(8192)
                            while (true) {
                                val len = input.read(buf)
                                if (len == -1) break
                                output.write(buf, 0, len)
                                written += len
                                if (total > 0) {
                                    val p = (written * 100 / total).toInt()
                                    if (p != percent) {
                                        percent = p
                                        onProgress(p)
                                    }
                                }
                            }
                        }
                    }
                    if (total > 0 && written != total) {
                        LogCatUtil.e(TAG, "download: incomplete $written/$total")
                        tmp.delete()
                        return false
                    }
                }
                if (file.exists()) {
                    file.delete()
                }
                if (!tmp.renameTo(file)) {
                    LogCatUtil.e(TAG, "download: cannot rename to " + file.path)
                    return false
                }
                return true
            } catch (e: Exception) {
                LogCatUtil.e(TAG, "download: " + e.message)
                tmp.delete()
                return false
            }
        }
    }
}
