/*
 * Drives the main screen as the launcher opens it and checks how each saved choice shows and what
 * each change does. A popup or switch change is expected to write its key to SharedPrefs. It
 * repaints the six-row preview, LIGHT for rows in use and DARK otherwise, and starts SliderService
 * again unless the edges are Off. Billing decides whether the premium layouts, the boot switch and
 * the ad apply. Rotation with the landscape lock swaps the side preview for top and bottom strips.
 */
package com.privero.edgecontrol

import android.app.ActivityManager
import android.content.ComponentName
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TableLayout
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Reads the preview colours in a fixed order, left upper to lower, then right upper to lower,
     * so each expected list below lines up with it.
     */
    private fun rows(activity: MainActivity) = listOf(R.id.leftUpper, R.id.leftMiddle, R.id.leftLower,
        R.id.rightUpper, R.id.rightMiddle, R.id.rightLower).map { colorOf(activity.findViewById(it)) }

    @Test
    fun mainScreenShowsTheSavedChoicesAndStartsTheBars() {
        grant()
        // mode 1 is Top Half, so only the two upper rows are LIGHT. left_mode 1 and right_mode 2
        // read back as Brightness and Off.
        save("mode" to 1, "left_mode" to 1, "right_mode" to 2)
        val activity = startMain().get()
        assertEquals(listOf(LIGHT, DARK, DARK, LIGHT, DARK, DARK), rows(activity))
        assertEquals("Top Half", activity.findViewById<Button>(R.id.edgesButton).text)
        assertEquals("Brightness", activity.findViewById<Button>(R.id.leftEdgeButton).text)
        assertEquals("Off", activity.findViewById<Button>(R.id.rightEdgeButton).text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.horizontalTopBarLayout).visibility)
        // With both grants and the edges on, opening the screen alone starts the service.
        assertEquals(SliderService::class.java.name, nextServiceName())
    }

    @Test
    fun edgesOffStartsNoService() {
        grant()
        // mode 5 is Off: every preview row is DARK and no service start is queued.
        save("mode" to 5)
        val activity = startMain().get()
        assertEquals(List(6) { DARK }, rows(activity))
        assertEquals("Off", activity.findViewById<Button>(R.id.edgesButton).text)
        assertNull(nextServiceName())
    }

    @Test
    fun edgeLayoutPopupSavesTheModeRecoloursAndRestartsTheService() {
        grant()
        val activity = startMain().get()
        // Drops the start made while opening, so later asserts see only the starts the picks
        // cause.
        shadowOf(app).clearStartedServices()
        val edges = activity.findViewById<Button>(R.id.edgesButton)
        pick(edges, R.id.bottom_half)
        assertEquals(2, prefs().getInt("mode", -1))
        // Bottom Half lights the two lower rows, at positions 2 and 5 of the list.
        assertEquals(listOf(DARK, DARK, LIGHT, DARK, DARK, LIGHT), rows(activity))
        assertEquals("Bottom Half", edges.text)
        assertEquals(SliderService::class.java.name, nextServiceName())

        // Picking Off saves 5, darkens every row and starts no service.
        pick(edges, R.id.off)
        assertEquals(5, prefs().getInt("mode", -1))
        assertEquals(List(6) { DARK }, rows(activity))
        assertEquals("Off", edges.text)
        assertNull(nextServiceName())
    }

    @Test
    fun aRunningServiceIsStoppedBeforeTheNewLayout() {
        grant()
        val activity = startMain().get()
        // Reports SliderService as running to the activity manager, so picking a layout is
        // expected to stop it as well as save the new mode.
        val running = ActivityManager.RunningServiceInfo()
        running.service = ComponentName(app, SliderService::class.java)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        pick(activity.findViewById(R.id.edgesButton), R.id.top_half)
        assertEquals(SliderService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        assertEquals(1, prefs().getInt("mode", -1))
    }

    @Test
    fun premiumLayoutsLaunchThePurchaseWhileUnpaid() {
        grant()
        val activity = startMain().get()
        val edges = activity.findViewById<Button>(R.id.edgesButton)
        // Left and right are the premium layouts. While unpaid, each pick launches the premium
        // purchase once, and the saved mode and label stay at Full (0).
        pick(edges, R.id.left)
        pick(edges, R.id.right)
        assertEquals(listOf("premium", "premium"), BillingClient.launchedProductIdsForTest())
        assertEquals(0, prefs().getInt("mode", 0))
        assertEquals("Full", edges.text)
    }

    @Test
    fun premiumLayoutsAreSavedForAPayingUser() {
        grant()
        // Premium is owned before the screen opens, so billing reports it from the start.
        BillingClient.purchaseForTest("premium")
        val activity = startMain().get()
        val edges = activity.findViewById<Button>(R.id.edgesButton)
        pick(edges, R.id.left)
        assertEquals(3, prefs().getInt("mode", -1))
        assertEquals("Both Left", edges.text)
        // Both Left lights the left upper and left lower rows, and the two edge labels become Top
        // and Bottom.
        assertEquals(listOf(LIGHT, DARK, LIGHT, DARK, DARK, DARK), rows(activity))
        assertEquals("Top:", activity.findViewById<TextView>(R.id.leftEdgeTextView).text)
        assertEquals("Bottom:", activity.findViewById<TextView>(R.id.rightEdgeTextView).text)
        pick(edges, R.id.right)
        assertEquals(4, prefs().getInt("mode", -1))
        assertEquals(listOf(DARK, DARK, DARK, LIGHT, DARK, LIGHT), rows(activity))
        // A paying user's picks never open the purchase flow.
        assertTrue(BillingClient.launchedProductIdsForTest().isEmpty())
    }

    @Test
    fun leftEdgeFunctionIsSavedAndTheServiceRestarted() {
        grant()
        val activity = startMain().get()
        shadowOf(app).clearStartedServices()
        val left = activity.findViewById<Button>(R.id.leftEdgeButton)
        pick(left, R.id.brightness)
        // left_mode 1 is Brightness and 2 is Off, and the first change already restarts the bars.
        assertEquals(1, prefs().getInt("left_mode", -1))
        assertEquals("Brightness", left.text)
        assertEquals(SliderService::class.java.name, nextServiceName())
        pick(left, R.id.off)
        assertEquals(2, prefs().getInt("left_mode", -1))
        assertEquals("Off", left.text)
    }

    @Test
    fun rightEdgeFunctionIsSavedAndTheServiceRestarted() {
        grant()
        save("right_mode" to 2)
        val activity = startMain().get()
        shadowOf(app).clearStartedServices()
        val right = activity.findViewById<Button>(R.id.rightEdgeButton)
        pick(right, R.id.volume)
        // Starting from Off (2), picking Volume saves 0 for the right edge.
        assertEquals(0, prefs().getInt("right_mode", -1))
        assertEquals("Volume", right.text)
        assertEquals(SliderService::class.java.name, nextServiceName())
    }

    @Test
    fun vibrationSwitchIsSavedAndTheServiceRestarted() {
        grant()
        val activity = startMain().get()
        shadowOf(app).clearStartedServices()
        val vibration = activity.findViewById<Switch>(R.id.vibrationSwitch)
        vibration.performClick()
        // vibe_mode flips between 1 and 0 with each click.
        assertEquals(1, prefs().getInt("vibe_mode", -1))
        assertEquals(SliderService::class.java.name, nextServiceName())
        vibration.performClick()
        assertEquals(0, prefs().getInt("vibe_mode", -1))
    }

    @Test
    fun widerSwitchWidensThePreview() {
        grant()
        val activity = startMain().get()
        val density = app.resources.displayMetrics.density
        val table = activity.findViewById<TableLayout>(R.id.leftTableLayout)
        // The preview width follows wide_mode: 14 dp normally and 18 dp when wider, each rounded
        // from dp times density. At density 2.0 that is 28 px, then 36 px.
        assertEquals(Math.round(14 * density), table.layoutParams.width)
        activity.findViewById<Switch>(R.id.widerSwitch).performClick()
        assertEquals(1, prefs().getInt("wide_mode", -1))
        assertEquals(Math.round(18 * density), table.layoutParams.width)
        // Both side tables widen together.
        assertEquals(Math.round(18 * density), activity.findViewById<TableLayout>(R.id.rightTableLayout).layoutParams.width)
    }

    @Test
    fun buyingPremiumIsAcknowledgedSavedAndShown() {
        grant()
        val controller = startMain()
        val buy = controller.get().findViewById<Button>(R.id.buyButton)
        // While unpaid, the buy button shows and the boot switch is hidden.
        assertEquals(View.VISIBLE, buy.visibility)
        assertEquals(View.GONE, controller.get().findViewById<View>(R.id.bootLayout).visibility)
        buy.performClick()
        assertEquals(listOf("premium"), BillingClient.launchedProductIdsForTest())
        // The purchase completes only after the flow was launched. idle lets the app handle it,
        // and the app must acknowledge it and save paid as 1.
        val purchase = BillingClient.purchaseForTest("premium")
        idle()
        assertTrue(purchase.isAcknowledged)
        assertEquals(1, prefs().getInt("paid", 0))
        // Reads the controller's current activity after the purchase. It must now hide the buy
        // button and show the boot switch.
        val recreated = controller.get()
        assertEquals(View.GONE, recreated.findViewById<View>(R.id.buyButton).visibility)
        assertEquals(View.VISIBLE, recreated.findViewById<View>(R.id.bootLayout).visibility)
    }

    @Test
    fun unpaidUsersGetAnAdAndPayingUsersNone() {
        grant()
        // loadedRequest is set only when an ad was requested. The second grant gives a new billing
        // account before the paid case.
        assertNotNull(startMain().get().findViewById<AdView>(R.id.adView).loadedRequest)
        grant()
        BillingClient.purchaseForTest("premium")
        assertNull(startMain().get().findViewById<AdView>(R.id.adView).loadedRequest)
    }

    @Test
    fun landscapeLockShowsTheStripsAfterRotation() {
        grant()
        save("mode" to 1, "lock_mode" to 1)
        val controller = startMain()
        // Drops the opening start, so the assert at the end shows that the rotation itself
        // restarted the bars.
        shadowOf(app).clearStartedServices()
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange(app.resources.configuration)
        val activity = controller.get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.leftTableLayout).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.horizontalTopBarLayout).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.horizontalBottomBarLayout).visibility)
        // Top Half in landscape lights the left cell of each strip. The left and right edge labels
        // read Bottom and Top.
        assertEquals(listOf(LIGHT, DARK, DARK, LIGHT, DARK, DARK), listOf(R.id.topLeftLinearLayout,
            R.id.topMiddleLinearLayout, R.id.topRightLinearLayout, R.id.bottomLeftLinearLayout,
            R.id.bottomMiddleLinearLayout, R.id.bottomRightLinearLayout).map { colorOf(activity.findViewById(it)) })
        assertEquals("Bottom:", activity.findViewById<TextView>(R.id.leftEdgeTextView).text)
        assertEquals("Top:", activity.findViewById<TextView>(R.id.rightEdgeTextView).text)
        assertEquals(SliderService::class.java.name, nextServiceName())

        // Turning the lock off saves 0 and brings back the side tables and the Left label at once,
        // without another rotation.
        activity.findViewById<Switch>(R.id.lockSwitch).performClick()
        assertEquals(0, prefs().getInt("lock_mode", -1))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.leftTableLayout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.horizontalTopBarLayout).visibility)
        assertEquals("Left:", activity.findViewById<TextView>(R.id.leftEdgeTextView).text)
    }

    @Test
    fun autoBrightnessSwitchFollowsAndSetsTheSystemMode() {
        grant()
        val resolver = app.contentResolver
        val mode = Settings.System.SCREEN_BRIGHTNESS_MODE
        // The switch reads the system brightness mode when the screen opens, so manual is set
        // first and the switch should start unchecked.
        Settings.System.putInt(resolver, mode, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
        val controller = startMain()
        var bright = controller.get().findViewById<Switch>(R.id.brightSwitch)
        assertFalse(bright.isChecked)
        // Turning it on writes automatic to the system settings and shows a dialog; turning it off
        // writes manual.
        bright.performClick()
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(resolver, mode))
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        bright.performClick()
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(resolver, mode))

        // After rotation the switch is looked up again on the new activity. Turning it on now
        // leaves the latest dialog not showing, so no second dialog appears.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange(app.resources.configuration)
        bright = controller.get().findViewById(R.id.brightSwitch)
        bright.performClick()
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(resolver, mode))
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        // A change made outside the app, once its URI is notified, must uncheck the switch.
        Settings.System.putInt(resolver, mode, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
        resolver.notifyChange(Settings.System.getUriFor(mode), null)
        idle()
        assertFalse(bright.isChecked)
    }
}
