/*
 * Starts a server and an emulated phone running the app, then reads commands one per line from
 * standard input and applies each one to the phone. main runs PhoneSession's single test through
 * JUnit and turns its result into the exit code. run starts the server, restores the app data kept
 * from earlier runs and launches the app. It then loops: parse a command, act on it, print the
 * screen and save the data.
 */
package com.elnovia.icsp

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.PlatformServer
import java.io.File
import kotlin.system.exitProcess

/**
 * The start: runs the app in Robolectric, the phone here, with the stand-in server, and takes a
 * user's commands on standard input (see README). Started by tools/run-app.sh.
 */
object AppRunner {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.bindRealServices", "true") // a bound service is created and bound, as Android does
        // Running the session as a JUnit test lets RobolectricTestRunner set up the Android
        // environment; any failure prints its trace and exits with 1.
        val r = JUnitCore().run(PhoneSession::class.java)
        r.failures.forEach { println(it.trace) }
        exitProcess(if (r.wasSuccessful()) 0 else 1)
    }
}

/**
 * Native graphics mode draws real pixels for screenshots; the qualifiers give a 360 × 640 dp
 * screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class PhoneSession {
    @Test
    fun run() {
        // The port comes from the server.port system property and is 0 when it is unset.
        val server = PlatformServer.start(Integer.getInteger("server.port", 0))
        println("server stand-in: " + server.baseUrl())
        // the phone keeps the app's data between runs
        val kept = File("target/phone")
        val data = org.robolectric.RuntimeEnvironment.getApplication().dataDir
        // Data kept from an earlier run replaces the app's files before launch.
        if (kept.isDirectory) kept.copyRecursively(data, overwrite = true)
        // kept after each step, as the app may end its process itself (Back twice on the map home)
        fun save() { kept.deleteRecursively(); data.copyRecursively(kept, overwrite = true) }
        val phone = Phone(server.baseUrl())
        phone.launch()
        println(phone.screen())
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> "); System.out.flush()
            // End of input ends the loop like quit; blank lines are skipped.
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            // The first word is the command and the rest its argument, e.g. "type et_psw abc"
            // gives cmd type, field et_psw and text abc.
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            try {
                // wait defaults to 1 second; swipe goes left unless the argument is exactly right;
                // location accepts spaces or commas; push extras default to {}.
                when (cmd) {
                    "quit", "exit" -> break
                    "tap" -> phone.tap(arg)
                    "type" -> phone.type(arg.substringBefore(' '), arg.substringAfter(' ', ""))
                    "back" -> phone.back()
                    "wait" -> phone.waitSeconds(arg.ifEmpty { "1" }.toDouble())
                    "swipe" -> phone.swipe(arg != "right")
                    "allow" -> phone.permissions(true)
                    "deny" -> phone.permissions(false)
                    "location" -> arg.split(' ', ',').filter { it.isNotEmpty() }.let { phone.location(it[0].toDouble(), it[1].toDouble()) }
                    "camera" -> phone.camera(File(arg))
                    "picture" -> phone.picture(if (arg.isEmpty()) null else File(arg))
                    "pull" -> phone.pull(arg)
                    "open" -> phone.open(arg)
                    "push" -> phone.push(arg.substringBefore(' '), arg.substringAfter(' ', "{}"))
                    "png" -> println("saved " + phone.png(File(arg.ifEmpty { "target/screen.png" })).absolutePath)
                    "screen" -> {}
                    "started" -> phone.started.forEach { println(it) }
                    else -> println("commands: tap <id|text|image|marker>, type <id> <text>, back, wait <s>, swipe left|right, allow, deny, " +
                            "location <lat> <lng>, camera <image file>, picture [image file], pull [id], open <uri>, push <message> [extras json], png <file>, started, screen, quit")
                }
            } catch (e: Throwable) {
                // Any error, including a bad argument, is printed and the loop goes on.
                println("! " + (e.message ?: e.toString()))
            }
            // The screen is printed after every command, failed ones included.
            println(phone.screen())
            // Replaces the kept copy with the whole data directory after each step.
            save()
        }
        // Reached only after quit, exit or the end of input.
        server.stop()
    }
}
