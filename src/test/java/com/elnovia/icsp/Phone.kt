package com.elnovia.icsp

import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.amap.api.maps.MapView
import com.amap.api.maps.model.Marker
import com.elnovia.icsp.tools.util.SPUtil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowView
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Plays the phone's part for the app under Robolectric: starts activities as Android does from the
 * manifest, keeps their stack (started, finished, results), runs the main looper and the clock, and
 * acts as the user's finger (tap, type, back) and as the phone's hardware (location, camera, push).
 */
class Phone(serverBaseUrl: String?) {
    /** The app's calls to the server, so that settle() waits for their replies. */
    private val calls = okhttp3.Dispatcher()
    val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()

    init {
        // the app's own server-address setting (the test page writes it the same way)
        if (serverBaseUrl != null) SPUtil.save(SPUtil.updateServiceIp, serverBaseUrl, SPUtil.sp_updateHttpServiceIp)
        // a new app process: no web service left built for an earlier test's server (Robolectric keeps statics)
        // no idle connections kept: OkHttp 3.14 retries without end on a pooled connection that a
        // cancelled call (the app disposes its calls when a page stops) closed while connecting
        com.elnovia.icsp.webReq.WebService.client = okhttp3.OkHttpClient.Builder().dispatcher(calls)
            .connectionPool(okhttp3.ConnectionPool(0, 1, java.util.concurrent.TimeUnit.SECONDS))
        com.elnovia.icsp.webReq.WebService.webService = null
        com.elnovia.icsp.webReq.WebService.token = null
        com.elnovia.icsp.base.BaseActivity.isChagringForeground = false
        com.elnovia.icsp.base.BaseActivity.isChargeReadyForeground = false
        android.support.v4.content.LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // the manifest's content providers, created at app start as Android does (Robolectric doesn't)
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(android.content.ContentProvider::class.java)).create(it)
        }
        // the phone's shared storage is mounted (DCIM for photos)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED)
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(android.os.Environment.getExternalStorageDirectory().toPath())
        // no file-provider roots left over from an earlier test's storage (Robolectric keeps statics)
        (android.support.v4.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // a real phone always has an Android ID (Robolectric has none)
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "5f2d8c1e9a0b4c7d")
        // the phone plays any sound the app loads (the scanner's beep)
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider { org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(200, 0) }
    }

    val top: Activity? get() = stack.lastOrNull()?.get()

    /** Starts the launcher activity, as the home screen does. */
    fun launch(): Phone {
        val main = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).setClassName(app, "com.elnovia.icsp.SplashActivity")
        start(main)
        return settle()
    }

    fun start(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) while (stack.isNotEmpty()) remove(stack.last())
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 && stack.any { it.get().javaClass == cls }) {
            while (stack.last().get().javaClass != cls) remove(stack.last())
            val c = stack.last()
            // a standard activity without SINGLE_TOP is finished and made anew, as Android does
            if (intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP == 0 && app.packageManager.getActivityInfo(intent.component!!, 0).launchMode == android.content.pm.ActivityInfo.LAUNCH_MULTIPLE) remove(c)
            else { c.newIntent(intent); return c.get() }
        }
        stack.lastOrNull()?.let { if (!it.get().isFinishing) it.pause().stop() }
        val c = Robolectric.buildActivity(cls, intent).setup()
        stack.add(c)
        return c.get()
    }

    private fun remove(c: ActivityController<out Activity>) {
        val a = c.get()
        if (!a.isDestroyed) c.pause().stop().destroy()
        // Android takes a destroyed activity's window off the screen
        if (a.window.decorView.isAttachedToWindow) a.windowManager.removeViewImmediate(a.window.decorView)
        stack.remove(c)
    }

    /** Runs the app until it is quiet: main-looper tasks, replies from the server, started and finished activities. */
    fun settle(maxMillis: Long = 3000): Phone {
        var quietSince = System.currentTimeMillis()
        val deadline = System.currentTimeMillis() + maxMillis
        while (System.currentTimeMillis() < deadline) {
            val busy = !shadowOf(Looper.getMainLooper()).isIdle || followActivities() || calls.runningCallsCount() > 0
            shadowOf(Looper.getMainLooper()).idle()
            if (busy) quietSince = System.currentTimeMillis()
            if (System.currentTimeMillis() - quietSince > 250) break
            Thread.sleep(15)
        }
        return this
    }

    /** Starts what the app asked for and drops what it finished; true when anything changed. */
    private fun followActivities(): Boolean {
        var changed = false
        val shadowApp = shadowOf(app)
        while (true) {
            val next = shadowApp.nextStartedActivity ?: break
            if (next.component == null) { started.add(next); changed = true; continue }
            val info = try { app.packageManager.getActivityInfo(next.component!!, 0) } catch (e: PackageManager.NameNotFoundException) { null }
            if (info == null) { started.add(next); changed = true; continue }
            start(next); changed = true
        }
        while (true) { startService(shadowApp.nextStartedService ?: break); changed = true }
        for (c in stack.toList()) {
            val a = c.get()
            if (a.isFinishing || a.isDestroyed) {
                val wasTop = c === stack.last()
                val sa = shadowOf(a)
                remove(c)
                changed = true
                val below = stack.lastOrNull() ?: continue
                if (wasTop) {
                    if (sa.resultIntent != null || sa.resultCode != 0) {
                        val req = shadowOf(below.get()).nextStartedActivityForResult
                        if (req != null) shadowOf(below.get()).receiveResult(req.intent, sa.resultCode, sa.resultIntent)
                    }
                    below.restart().start().resume()
                }
            }
        }
        return changed
    }

    /** The services the app started, run as Android runs them: made once, each start handed to onStartCommand, made anew after stopSelf. */
    private val services = HashMap<String, ServiceController<out Service>>()
    private var startId = 0

    private fun startService(intent: Intent) {
        val cls = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
        val running = services[cls.name]?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); null } else it }
        (running ?: Robolectric.buildService(cls, intent).create().also { services[cls.name] = it }).withIntent(intent).startCommand(0, ++startId)
    }

    /** Intents the app started that no activity of the app takes (a call, a browser, settings...). */
    val started = ArrayList<Intent>()

    /** Moves the clock on, letting timers fire and replies arrive. */
    fun waitSeconds(s: Double): Phone {
        var left = (s * 1000).toLong()
        while (left > 0) {
            val step = minOf(left, 100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
            followActivities()
            Thread.sleep(5)
        }
        return settle()
    }

    /** The windows on the screen, bottom to top: the activity, then dialogs and popups. */
    fun windows(): List<View> {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val g = wmg.getMethod("getInstance").invoke(null)
        val f = wmg.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val views = (f.get(g) as List<View>).toList()
        // bottom to top: what covered activities show, then the top activity and its dialogs and popups
        return views.filter { it.isShown && it.windowToken != null }.sortedBy { owner(it).let { o -> o == null || o === top } }
    }

    private fun owner(w: View): Activity? {
        stack.map { it.get() }.firstOrNull { it.window.decorView === w }?.let { return it }
        var c = w.context
        while (c is android.content.ContextWrapper) { if (c is Activity) return c; c = c.baseContext }
        return null
    }

    private fun all(root: View): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) {
            if (!v.isShown) return
            out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun idName(v: View): String? =
        if (v.id > 0) try { v.resources.getResourceEntryName(v.id) } catch (e: Exception) { null } else null

    private val imageResource = ImageView::class.java.getDeclaredField("mResource").apply { isAccessible = true }

    /**
     * The drawable resource an image view without an id shows (the picture a user sees), else its
     * description (the toolbar's arrow: "Navigate up"), or null.
     */
    private fun imageName(v: View): String? = if (v !is ImageView || v.id > 0) null else
        imageResource.getInt(v).takeIf { it != 0 }?.let { try { v.resources.getResourceEntryName(it) } catch (e: Exception) { null } }
            ?: v.contentDescription?.toString()?.takeIf { it.isNotBlank() }


    /** The view with this id name, this text or this image, on the topmost window that has one. */
    fun find(key: String): View? {
        for (w in windows().reversed()) {
            val views = all(w)
            views.firstOrNull { idName(it) == key }?.let { return it }
            views.firstOrNull { it is TextView && it.text.toString().trim() == key }?.let { return it }
            views.firstOrNull { imageName(it) == key }?.let { return it }
        }
        return null
    }

    fun view(key: String): View = find(key) ?: throw AssertionError("no view '$key' on the screen:\n" + screen())

    fun text(key: String): String = (view(key) as TextView).text.toString()

    /** Taps a view or a list row (by its id name, text or image), a map marker (by its title, else its id) or a menu item. */
    fun tap(key: String): Phone {
        val v = find(key)
        if (v == null) {
            for (map in windows().reversed().flatMap { all(it) }.filterIsInstance<MapView>().map { it.map })
                map.mapScreenMarkers.firstOrNull { markerName(it) == key }?.let { map.clickMarker(it); return settle() }
            val item = menuItem(key) ?: throw AssertionError("nothing to tap called '$key':\n" + screen())
            top!!.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item) // reaches the fragments' menus too
            return settle()
        }
        var row: View = v
        var p = v.parent
        while (p is View) {
            val pv = p as View
            if (pv is AdapterView<*> && !v.isClickable) {
                val pos = pv.getPositionForView(row)
                pv.performItemClick(row, pos, pv.getItemIdAtPosition(pos))
                return settle()
            }
            row = pv
            if (pv.isClickable && !v.isClickable) break
            p = pv.parent
        }
        if (v.isClickable || v is CompoundButton) v.performClick() else row.performClick()
        return settle()
    }

    private fun menuItem(key: String): MenuItem? {
        for (w in windows().reversed()) for (t in all(w).filterIsInstance<Toolbar>()) {
            val m: Menu = t.menu
            for (i in 0 until m.size()) {
                val it = m.getItem(i)
                val name = try { app.resources.getResourceEntryName(it.itemId) } catch (e: Exception) { null }
                if (it.title?.toString() == key || name == key) return it
            }
        }
        return null
    }

    fun type(key: String, text: String): Phone {
        (view(key) as EditText).setText(text)
        return settle()
    }

    /**
     * The Back key, down and up, to the window in front that takes keys (a dialog, a focusable
     * popup or the activity), so that its own key handling runs.
     */
    fun back(): Phone {
        val w = windows().lastOrNull { (it.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0 }
            ?: throw AssertionError("no window on the screen")
        val t = SystemClock.uptimeMillis()
        for (a in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) w.dispatchKeyEvent(KeyEvent(t, t, a, KeyEvent.KEYCODE_BACK, 0))
        return settle()
    }

    /** A setting changed (the font size, the language): the activity in front is made anew from its saved state, as Android does. */
    fun recreate(): Phone {
        val c = stack.last()
        val old = c.get()
        c.recreate()
        if (old.window.decorView.isAttachedToWindow) old.windowManager.removeViewImmediate(old.window.decorView)
        return settle()
    }

    /** Swipes the pager on the screen to its next (left) or previous (right) page. */
    fun swipe(left: Boolean): Phone {
        val vp = windows().flatMap { all(it) }.filterIsInstance<ViewPager>().last()
        vp.setCurrentItem(vp.currentItem + if (left) 1 else -1, false)
        return settle()
    }

    /** Answers the app's last permission request. */
    fun permissions(grant: Boolean): Phone {
        val a = top!!
        val req = shadowOf(a).lastRequestedPermission ?: return this
        if (grant) shadowOf(app).grantPermissions(*req.requestedPermissions)
        val res = IntArray(req.requestedPermissions.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, res)
        return settle()
    }

    /** The phone's last known fix, which the location service reports. */
    fun location(lat: Double, lng: Double): Phone {
        val lm = app.getSystemService(LocationManager::class.java)
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            val l = Location(p)
            l.latitude = lat; l.longitude = lng; l.time = System.currentTimeMillis()
            shadowOf(lm).setLastKnownLocation(p, l)
        }
        return this
    }

    /** Puts a picture in front of the camera. */
    fun camera(picture: File): Phone {
        com.google.zxing.camera.CameraManager.setPicture(picture)
        // the preview surfaces on the screen are ready (Robolectric never creates them itself)
        for (sv in windows().flatMap { all(it) }.filterIsInstance<android.view.SurfaceView>()) {
            val h = shadowOf(sv).fakeSurfaceHolder
            for (cb in h.callbacks.toList()) cb.surfaceCreated(h)
        }
        Thread.sleep(700) // held steady while the camera takes a frame (one each 500 ms)
        return this
    }

    private var answered: Intent? = null

    /**
     * Answers the app's last request for a picture as the other app does: the gallery returns the
     * picture put in its store, the camera writes it to the request's EXTRA_OUTPUT (else returns a
     * small "data" bitmap), the crop app crops the picture it was given (no file needed).
     */
    fun picture(file: File?): Phone {
        val crop = "com.android.camera.action.CROP"
        val req = started.lastOrNull { it.action in listOf(Intent.ACTION_GET_CONTENT, Intent.ACTION_PICK, MediaStore.ACTION_IMAGE_CAPTURE, crop) }
            ?.takeIf { it !== answered } ?: throw AssertionError("no request for a picture")
        val f = file ?: if (req.action == crop) null else throw AssertionError("which picture? picture <image file>")
        val cr = app.contentResolver
        val out = req.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        val result = Intent()
        if (req.action == Intent.ACTION_GET_CONTENT || req.action == Intent.ACTION_PICK) {
            result.data = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, android.content.ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, f!!.name); put(MediaStore.Images.Media.MIME_TYPE, "image/" + f.extension.lowercase().replace("jpg", "jpeg")) })
            cr.openOutputStream(result.data!!)!!.use { f!!.inputStream().copyTo(it) }
        } else {
            var bmp = BitmapFactory.decodeFile(f?.path)
            if (req.action == crop) {   // the middle of the picture, at the asked aspect and size
                val src = cr.openInputStream(req.data!!)!!.use { BitmapFactory.decodeStream(it) }
                val w = req.getIntExtra("outputX", src.width); val h = req.getIntExtra("outputY", src.height)
                val k = minOf(src.width.toFloat() / w, src.height.toFloat() / h)
                val cw = (w * k).toInt(); val ch = (h * k).toInt()
                bmp = Bitmap.createScaledBitmap(Bitmap.createBitmap(src, (src.width - cw) / 2, (src.height - ch) / 2, cw, ch), w, h, true)
            } else if (out == null) bmp = Bitmap.createScaledBitmap(bmp, 160, 160 * bmp.height / bmp.width, true)   // the camera's thumbnail
            if (out != null) cr.openOutputStream(out)!!.use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) } else result.putExtra("data", bmp)
        }
        answered = req
        shadowOf(top).receiveResult(req, Activity.RESULT_OK, result)
        return settle()
    }

    /** Pulls a list down from its top as a finger does, so that the list's own refresh runs: the list with this id, else the last one on the screen. */
    fun pull(key: String = ""): Phone {
        val v = if (key.isNotEmpty()) view(key) else windows().flatMap { all(it) }.lastOrNull { it is AbsListView || it is RecyclerView }
            ?: throw AssertionError("no list on the screen")
        val loc = IntArray(2).also { v.getLocationInWindow(it) }
        val x = loc[0] + v.width / 2f
        val y = loc[1] + 10f
        val d = v.resources.displayMetrics.density * 30
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, i: Int) = MotionEvent.obtain(t, t + 16L * i, action, x, y + d * i, 0).let { v.rootView.dispatchTouchEvent(it); it.recycle() }
        // the screen draws its frames as the clock moves on, and the views' animations run in them, as on
        // the phone (Robolectric's own runner skips the view's onAnimationEnd, where a spinner starts its refresh)
        ShadowView.setUseRealViewAnimations(true)
        try {
            send(MotionEvent.ACTION_DOWN, 0)
            for (i in 1..10) send(MotionEvent.ACTION_MOVE, i)
            send(MotionEvent.ACTION_UP, 10)
            val info = View::class.java.getDeclaredField("mAttachInfo").apply { isAccessible = true }
            val time = Class.forName("android.view.View\$AttachInfo").getDeclaredField("mDrawingTime").apply { isAccessible = true }
            repeat(20) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                for (w in windows()) {
                    time.setLong(info.get(w), SystemClock.uptimeMillis())
                    w.draw(Canvas(Bitmap.createBitmap(maxOf(w.width, 1), maxOf(w.height, 1), Bitmap.Config.ARGB_8888)))
                }
                Thread.sleep(5)
            }
        } finally { ShadowView.setUseRealViewAnimations(false) }
        return settle()
    }

    /** Opens the app on a link, as the browser or another app does: a VIEW intent to the activity whose filter takes it. */
    fun open(uri: String): Phone {
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
        val a = app.packageManager.resolveActivity(i, 0)?.activityInfo ?: throw AssertionError("no activity takes $uri")
        start(i.setClassName(a.packageName, a.name))
        return settle()
    }

    private fun markerName(m: Marker) = m.title ?: m.id

    /** Delivers a push message to the app as the push service does. */
    fun push(message: String, extras: String = "{}"): Phone {
        val i = Intent(cn.jpush.android.api.JPushInterface.ACTION_MESSAGE_RECEIVED)
            .putExtra(cn.jpush.android.api.JPushInterface.EXTRA_MESSAGE, message)
            .putExtra(cn.jpush.android.api.JPushInterface.EXTRA_EXTRA, extras)
        com.elnovia.icsp.service.JpustReceiver().onReceive(app, i)
        return settle()
    }

    /** What is on the screen: the activity, open dialogs and popups, their visible views. */
    fun screen(): String {
        val sb = StringBuilder("== ${top?.javaClass?.simpleName}\n")
        for (w in windows()) {
            val ctx = w.context
            val kind = if (w === top?.window?.decorView) "activity" else if (ctx is Activity) "dialog/popup" else "window"
            sb.append("-- $kind\n")
            fun walk(v: View, depth: Int) {
                if (!v.isShown) return
                val id = idName(v)
                val text = (v as? TextView)?.text?.toString()?.replace('\n', ' ')
                val image = imageName(v)
                if (id != null || !text.isNullOrBlank() || image != null) {
                    sb.append("  ".repeat(depth)).append(v.javaClass.simpleName)
                    if (id != null) sb.append(" #").append(id)
                    if (image != null) sb.append(" ").append(image)
                    if (!text.isNullOrBlank()) sb.append(" \"").append(text).append('"')
                    if (!v.isEnabled) sb.append(" [disabled]")
                    if (v is CompoundButton && v.isChecked) sb.append(" [checked]")
                    if (v.isSelected) sb.append(" [selected]")
                    sb.append('\n')
                }
                if (v is MapView) for (m in v.map.mapScreenMarkers) sb.append("  ".repeat(depth + 1)).append("marker ").append(markerName(m))
                    .append(" (%.5f, %.5f)".format(m.position.latitude, m.position.longitude)).append(m.icon?.resId?.takeIf { it != 0 }?.let { " " + app.resources.getResourceEntryName(it) } ?: "").append('\n')
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), if (id != null) depth + 1 else depth)
            }
            walk(w, 1)
        }
        for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications)
            sb.append("-- notification \"").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append("\" \"").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append("\"\n")
        val toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast()
        if (toast != null) sb.append("-- toast \"").append(toast).append("\"\n")
        return sb.toString()
    }

    /** Saves a picture of the screen (needs native graphics). */
    fun png(file: File): File {
        val ws = windows()
        val root = ws.first()
        val bmp = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.WHITE)
        for (w in ws) {
            val loc = IntArray(2)
            w.getLocationOnScreen(loc)
            c.save(); c.translate(loc[0].toFloat(), loc[1].toFloat()); w.draw(c); c.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * Taps a button whose request the app sends from a thread of its own (login and the password
     * changes first look up the phone's public address), and waits while its progress dialog shows.
     */
    fun tapAndWait(key: String): Phone {
        tap(key).waitSeconds(1.0)
        for (i in 0 until 50) if (find(key) != null && dialogShown() != null) { Thread.sleep(200); settle() }
        return this
    }

    fun dialogShown(): Dialog? = org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
}
