package com.ixlevo.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.ixlevo.AppFeed
import com.ixlevo.DataSource
import com.ixlevo.MainActivity
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * The start command (README.md): starts every stand-in, launches MainActivity in Robolectric, and
 * leaves the first screen in target/run/first-screen.png and the app's log in target/run/app.log.
 * Not a test: surefire runs it only when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        val out = File("target/run").apply { mkdirs() }
        PrintStream(File(out, "app.log")).use { log ->
            ShadowLog.stream = log
            StubServer.start(*allRoutes.toTypedArray())
            try {
                val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                // The first screen is complete once the live feed has arrived.
                val deadline = System.currentTimeMillis() + 30_000
                while (AppFeed.state?.source != DataSource.LIVE && System.currentTimeMillis() < deadline) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                    Thread.sleep(50)
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                FileOutputStream(File(out, "first-screen.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("first screen: ${File(out, "first-screen.png").absolutePath} (feed: ${AppFeed.state?.source}); log: ${File(out, "app.log").absolutePath}")
            } finally {
                StubServer.stop()
            }
        }
    }
}
