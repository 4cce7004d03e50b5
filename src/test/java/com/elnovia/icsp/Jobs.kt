package com.elnovia.icsp

import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.PlatformServer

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
}
