/*
 * Runs the whole app start under Robolectric and records where it ends. start boots the device,
 * launches the splash screen and keeps idling, following each activity that the app starts. It
 * stops once 100 idle steps pass with no new start. It then prints the last screen's texts and
 * draws its window into a PNG.
 */
package com.solvotia.player

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: the app started as a phone starts it, from its launcher, against
 * the content stand-in. Prints each screen that the app reaches and the text that it shows, and
 * writes target/screenshot.png of the last one. -Dcontent.data=<folder> serves another catalogue.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @After fun shutdown() = Device.shutdown()

    @Test
    fun start() {
        Device.boot(File(System.getProperty("content.data") ?: Device.data.path))
        Device.launch()
        var quiet = 0
        // Each idle lets 100 ms of main-looper time pass, so 100 quiet steps mean about ten
        // seconds with no new activity, and any start resets the count.
        while (quiet < 100) {
            Device.idle()
            quiet++
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
                show()
                Device.follow()
                quiet = 0
            }
        }
        show()
        val decor = Device.current!!.window.decorView
        // The bitmap takes the decor view's laid-out size, which the qualifiers above fix for the
        // test.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of ${Device.current!!.javaClass.simpleName}: target/screenshot.png")
    }

    private fun show() {
        println("== ${Device.current!!.javaClass.simpleName}")
        Device.texts().forEach { println("   $it") }
    }
}
