package com.privero.edgecontrol

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app with Robolectric as its host: the launcher activity of the manifest, then what the
 * app starts, the user's grant on the two system pages, and the service the app asks for. Writes a
 * PNG of each screen under target/screens. Outside the test run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    private fun open(intent: Intent) =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()

    private fun snap(activity: Activity, name: String) {
        idle()
        val root = activity.window.decorView
        // The size comes from the laid-out window; NATIVE graphics mode makes draw() paint real
        // pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png")
        // Runs on every snap; an existing directory is left as it is.
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen ${activity.javaClass.simpleName}: $file")
    }

    @Test
    fun start() {
        val main = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        snap(main.get(), "1-main")
        val asked = shadowOf(app).nextStartedActivity
        // Null when both grants were already in place, so the permission screen is skipped.
        if (asked != null) {
            val permissions = open(asked)
            snap(permissions.get(), "2-permissions")
            // The user allows both on the system pages, then comes back.
            grant()
            permissions.pause().resume()
            // MainActivity resumes again, as it does when the permission screen finishes.
            main.pause().resume()
            snap(main.get(), "3-main")
        }
        val service = shadowOf(app).nextStartedService
        // Null when the edges are Off or a grant is still missing.
        if (service != null) {
            Robolectric.buildService(SliderService::class.java, service).create().startCommand(0, 1)
            println("SliderService overlay bars: ${overlayBars().size}")
        }
    }
}
