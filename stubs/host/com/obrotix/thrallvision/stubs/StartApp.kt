// The start command's host (README: "Start the app"): starts the stand-in servers, launches
// MainActivity under Robolectric with the settings pointing at them, saves a picture of the screen
// to target/start-screen.png and prints the app's log. Everything else happens in MainActivity.
package com.obrotix.thrallvision.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val server = AppHost.prepare()
        println("Replacement server at ${server.baseUrl}")
        val activity = AppHost.launchFromLauncher().setup().get()
        // Let the app run for a while of its own time (the splash, its sound and its timers).
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(50)
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${file.absolutePath}")
        server.stop()
    }
}
