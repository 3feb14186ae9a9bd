/*
 * Checks the boot broadcast. The bars start only when start-at-boot is saved as on, the edges are
 * not Off (mode 5) and both grants are held. The switch that saves boot_mode is reached here only
 * after a purchase.
 */
package com.privero.edgecontrol

import android.content.Intent
import android.view.View
import android.widget.Switch
import com.android.billingclient.api.BillingClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {

    /**
     * Clears earlier starts first, so the name returned is the service this broadcast started, or
     * null when none was.
     */
    private fun boot(): String? {
        shadowOf(app).clearStartedServices()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        return nextServiceName()
    }

    @Test
    fun bootStartsTheBarsWhenStartAtBootIsOn() {
        grant()
        BillingClient.purchaseForTest("premium")
        val activity = startMain().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bootLayout).visibility)
        activity.findViewById<Switch>(R.id.bootSwitch).performClick()
        assertEquals(1, prefs().getInt("boot_mode", 0))
        assertEquals(SliderService::class.java.name, boot())
    }

    @Test
    fun bootStartsNothingWhenOffOrNotAllowed() {
        grant()
        save("boot_mode" to 0)
        assertNull(boot())
        save("boot_mode" to 1, "mode" to 5)
        assertNull(boot())
        save("mode" to 0)
        // Only the overlay grant is missing here, so one missing grant is enough to block the
        // start.
        grant(overlay = false)
        assertNull(boot())
    }
}
