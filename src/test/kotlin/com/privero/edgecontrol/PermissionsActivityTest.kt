/*
 * Walks the permission flow from a first start with neither grant. The main screen sends the user
 * to PermissionsActivity and starts nothing. Each button opens the matching system page for this
 * package, and each return refreshes the two check marks. Only with both grants does the activity
 * finish, and the main screen's next resume then starts SliderService.
 */
package com.privero.edgecontrol

import android.net.Uri
import android.provider.Settings
import android.widget.Button
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsActivityTest {

    /**
     * Reads which drawable each check mark was set from, overlay first, then write settings.
     */
    private fun checks(activity: PermissionsActivity) = listOf(R.id.overlayPermissionCheck, R.id.systemsPermissionCheck)
        .map { shadowOf(activity.findViewById<ImageView>(it).drawable).createdFromResId }

    @Test
    fun withoutPermissionsTheAppAsksForThemUntilBothAreGranted() {
        grant(overlay = false, write = false)
        val main = startMain()
        assertNull(nextServiceName())
        val asked = shadowOf(app).nextStartedActivity
        assertEquals(PermissionsActivity::class.java.name, asked.component?.className)

        val controller = Robolectric.buildActivity(PermissionsActivity::class.java, asked).setup()
        val activity = controller.get()
        val notGranted = R.drawable.baseline_check_circle_outline_24
        assertEquals(listOf(notGranted, notGranted), checks(activity))

        activity.findViewById<Button>(R.id.overlayPermissionButton).performClick()
        val overlayPage = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlayPage.action)
        assertEquals(Uri.parse("package:com.privero.edgecontrol"), overlayPage.data)
        activity.findViewById<Button>(R.id.systemSettingsButton).performClick()
        val settingsPage = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settingsPage.action)
        assertEquals(Uri.parse("package:com.privero.edgecontrol"), settingsPage.data)

        grant(overlay = true, write = false)
        // pause then resume stands for coming back from a system page. With only the overlay
        // granted, the activity stays open.
        controller.pause().resume()
        assertEquals(listOf(R.drawable.baseline_check_circle_24, notGranted), checks(activity))
        assertFalse(activity.isFinishing)

        grant()
        controller.pause().resume()
        assertTrue(activity.isFinishing)
        // The main screen is resumed too, because the service starts from its resume and not from
        // PermissionsActivity.
        main.pause().resume()
        assertEquals(SliderService::class.java.name, nextServiceName())
    }
}
