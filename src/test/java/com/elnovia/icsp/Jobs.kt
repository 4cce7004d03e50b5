package com.elnovia.icsp

import android.graphics.Bitmap
import android.graphics.Color
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.tools.util.SPUtil
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.PlatformServer
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Base of the job tests: the server stand-in in-process on a free loopback port, and the phone. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
abstract class JobTest {
    lateinit var server: PlatformServer
    lateinit var phone: Phone

    @Before
    fun startServer() {
        server = PlatformServer.start(port)
        port = java.net.URI(server.baseUrl()).port
        phone = Phone(server.baseUrl())
    }

    companion object {
        /** The app builds its server client once per process, so each test's new server takes the same port. */
        private var port = 0
    }

    @After
    fun stopServer() = server.stop()

    /** A first run: splash, the welcome pages, the permission request granted, the map home. */
    fun toHome(): Phone {
        phone.location(22.5431, 114.0579).launch()
        phone.swipe(true).swipe(true).tap("立即体验").permissions(true).waitSeconds(1.0)
        return phone
    }

    /** Logs in from the map home through the side menu's login prompt. */
    fun login(account: String = "13800138000", password: String = "123456"): Phone {
        phone.tap("iv_userinfo").tap("tv_account")
        return phone.type("et_account", account).type("et_password", password).tapAndWait("btn_lgn")
    }

    /** Sends one request to the server as the app does (form fields, clientkey header); the inner reply. */
    fun post(path: String, fields: Map<String, String>, key: String? = null): JSONObject {
        val c = URL(server.baseUrl() + "services/open/" + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        if (key != null) c.setRequestProperty("clientkey", key)
        c.outputStream.use { o -> o.write(fields.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }.toByteArray()) }
        return JSON.parseObject(JSON.parse(c.inputStream.readBytes().toString(Charsets.UTF_8)) as String)
    }

    /** The platform answering [method] for the logged-in user, as the app's session asks it. */
    fun api(method: String, vararg form: Pair<String, String>): JSONObject =
        post("clientCdzService/$method", form.toMap(), SPUtil.get(MyApp.instance, MyConstant.SP_TOKEN, "", SPUtil.usrinfo) as String)

    /** A picture of a QR code holding [text], as the pile carries it. */
    fun qr(text: String): File {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val bmp = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
        for (x in 0 until 240) for (y in 0 until 240) bmp.setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
        return File.createTempFile("qrcode", ".png").also { f -> FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }
}
