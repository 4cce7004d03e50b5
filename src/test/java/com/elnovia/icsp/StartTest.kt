/*
 * Brings the app up to its MainActivity home through toHome, taps iv_userinfo, checks that the
 * SlideHolder side menu is open, and saves a non-empty PNG of the screen to target/start.png.
 */
package com.elnovia.icsp

import com.elnovia.icsp.search.MainActivity
import com.elnovia.icsp.ui.SlideHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class StartTest : JobTest() {
    @Test
    fun firstRunGoesFromTheWelcomePagesToTheMapHomeAndItsSideMenu() {
        toHome()
        assertTrue(phone.top is MainActivity)
        phone.tap("iv_userinfo")
        assertTrue((phone.view("slideHolder") as SlideHolder).isOpened())
        assertTrue(phone.png(File("target/start.png")).length() > 0)
    }
}
