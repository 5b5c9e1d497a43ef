/*
 * Stand-in for a device: starts the host stand-ins (HostStandIns), then the app's launcher activity
 * under the Robolectric host, lets it settle, and saves a screenshot of the screen. Run it with the
 * README's start command.
 */
package com.norvaza.app.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun start() {
        HostStandIns.start()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(Intent.ACTION_MAIN).setPackage(context.packageName)
        ActivityScenario.launch<android.app.Activity>(launch).onActivity { activity ->
            repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
            val root = activity.window.decorView.rootView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val out = File(System.getProperty("norvaza.screenshot") ?: "target/screenshots/start.png").absoluteFile
            out.parentFile.mkdirs()
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("SCREENSHOT ${out.path} ${root.width}x${root.height}")
        }
    }
}
