/*
 * Launches the app's launch intent under Robolectric, then builds each activity the current one
 * starts until none is started. It draws the last activity's window into a PNG and stops the stub
 * server. The server is created first so that its URL properties are set before any activity is
 * built.
 */
package com.evnotro.bnpcampaign

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start: Robolectric, as the Android host, launches the manifest's LAUNCHER activity against
 * the campaign-server replacement, follows the screens it opens, then prints the screen reached
 * and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = StubServer()
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            // Advances the main looper by one second and runs the tasks due by then, so that
            // activities started from posted callbacks are recorded too.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            // This is null once the activity started nothing, which ends the loop with the reached
            // screen left in activity.
            intent = shadowOf(activity).nextStartedActivity
        }
        val view = activity!!.window.decorView
        // createBitmap throws if the decor view still has a zero width or height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: " + activity.javaClass.name + " (target/screen.png)")
        server.stop()
    }
}
