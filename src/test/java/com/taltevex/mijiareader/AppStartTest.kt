/*
 * Host.ready runs before the activity is built. The test checks that the onboarding logo has an
 * animation, then resumes the activity and delivers one advertisement through Host. It waits on
 * Host.await until the activity's texts include the temperature, then asserts the name,
 * temperature and humidity. Last, it draws the window's decor view into a bitmap and writes it as
 * a PNG.
 */
package com.taltevex.mijiareader

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import testing.Host
import java.io.File

/**
 * Starts the app as Android does (the Application, then MainActivity) and prints what each screen
 * shows; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun startsAtOnboardingAndListsTheAdvertisedSensor() {
        Host.ready()
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start()
        val activity = controller.get()
        val logo = activity.findViewById<android.view.View>(R.id.logo)
        // A non-null animation on the logo is all the test checks on the onboarding screen.
        assertTrue(logo.animation != null)
        println("Onboarding screen: the logo turning")

        // The list and the bitmap below need the activity resumed and visible.
        controller.resume().visible()
        Host.deliver(Host.advertisement("A4:C1:38:00:00:01", "MJ_HT_V1", Host.mjht(0x100D, 0xEA, 0x00, 0xC8, 0x01)))
        Host.await { Host.texts(activity).contains("23.4 °C") }
        val texts = Host.texts(activity)
        println("Sensor list: $texts")
        assertTrue(texts.containsAll(listOf("MJ_HT_V1", "23.4 °C", "45.6 %")))

        val root = activity.window.decorView
        // The bitmap takes the decor view's size, so the view must already be laid out.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must exist there.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen drawn to target/screen.png")
    }
}
