/*
 * Runs SliderService the way the main screen starts it and checks the overlay bars it adds to the
 * window manager. Each case saves settings, opens the main screen and builds the service from the
 * intent it queued. It then reads the bars back in the order they were added. Swipes are a down
 * event then a move event. Their effect is read from the media volume, the system brightness or
 * the window layout.
 */
package com.privero.edgecontrol

import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.android.billingclient.api.BillingClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SliderServiceTest {
    private val audio get() = app.getSystemService(AudioManager::class.java)
    private val resolver get() = app.contentResolver
    private val metrics get() = app.resources.displayMetrics

    /**
     * Before every case both grants are set and the billing account owns nothing.
     */
    @Before
    fun allowBoth() = grant()

    /** Saves the settings, opens the main screen and starts the service it asks for. */
    private fun startBars(vararg settings: Pair<String, Int>): ServiceController<SliderService> {
        save(*settings)
        startMain()
        return Robolectric.buildService(SliderService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    private fun swipe(bar: View, from: Float, to: Float, alongX: Boolean = false) {
        // Both events sit 5 px across the bar and differ only along its length: y for side bars,
        // or x when alongX is set.
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, if (alongX) from else 5f, if (alongX) 5f else from, 0)
        val move = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, if (alongX) to else 5f, if (alongX) 5f else to, 0)
        bar.dispatchTouchEvent(down)
        bar.dispatchTouchEvent(move)
    }

    private fun params(bar: View) = bar.layoutParams as WindowManager.LayoutParams

    private fun dp(value: Int) = Math.round(value * metrics.density)

    private fun volume() = audio.getStreamVolume(AudioManager.STREAM_MUSIC)

    private fun brightness() = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS)

    @Test
    fun swipingAVolumeBarTurnsTheMediaVolume() {
        // Volume starts at 7. A 10 px move down lowers it to 6 and a 20 px move up raises it back
        // to 7. A 9 px move changes nothing, and the Off right bar ignores even 50 px.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        startBars("left_mode" to 0, "right_mode" to 2)
        val (left, right) = overlayBars()
        swipe(left, 100f, 110f)
        assertEquals(6, volume())
        swipe(left, 100f, 80f)
        assertEquals(7, volume())
        swipe(left, 100f, 109f)
        assertEquals(7, volume())
        swipe(right, 100f, 150f)
        assertEquals(7, volume())
    }

    @Test
    fun landscapeLockBuildsHorizontalBarsSwipedAlongX() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        RuntimeEnvironment.setQualifiers("+land")
        // In landscape with the lock on, the two bars are 14 dp high and as wide as the screen. On
        // the second bar a move of 10 px left lowers the volume and 20 px right raises it, while a
        // move along y does nothing.
        startBars("lock_mode" to 1, "right_mode" to 0)
        val bars = overlayBars()
        assertEquals(2, bars.size)
        bars.forEach {
            assertEquals(dp(14), params(it).height)
            assertEquals(metrics.widthPixels, params(it).width)
        }
        swipe(bars[1], 100f, 90f, alongX = true)
        assertEquals(6, volume())
        swipe(bars[1], 100f, 120f, alongX = true)
        assertEquals(7, volume())
        swipe(bars[1], 100f, 150f)
        assertEquals(7, volume())
    }

    @Test
    fun swipingABrightnessBarStepsTheBrightnessByTenWithinRange() {
        // Brightness 100 in automatic mode: a 10 px move down gives 90 and switches the system to
        // manual, and a move up restores 100.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 100)
        startBars("left_mode" to 1)
        val left = overlayBars()[0]
        swipe(left, 100f, 110f)
        assertEquals(90, brightness())
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE))
        swipe(left, 100f, 90f)
        assertEquals(100, brightness())

        // Steps stay within 1 to 255. From 11, a step down gives 1 and then stays at 1. From 245,
        // a step up gives 255 and then stays at 255.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 11)
        swipe(left, 100f, 110f)
        assertEquals(1, brightness())
        swipe(left, 100f, 110f)
        assertEquals(1, brightness())
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 245)
        swipe(left, 100f, 90f)
        assertEquals(255, brightness())
        swipe(left, 100f, 90f)
        assertEquals(255, brightness())
    }

    @Test
    fun barsFollowTheEdgeMode() {
        val height = metrics.heightPixels
        var service = startBars("mode" to 1)
        // The service runs in the foreground under notification id 1001.
        assertEquals(1001, shadowOf(service.get()).lastForegroundNotificationId)
        // Top Half makes both bars half the screen height, 14 dp wide, and destroy removes them
        // all.
        assertEquals(listOf(height / 2, height / 2), overlayBars().map { params(it).height })
        assertEquals(listOf(dp(14), dp(14)), overlayBars().map { params(it).width })
        service.destroy()
        assertEquals(0, overlayBars().size)

        service = startBars("mode" to 2, "wide_mode" to 1)
        // Bottom Half uses height / 2.08, truncated: for 2000 px that is 961. With wide_mode 1 the
        // width is 18 dp.
        assertEquals(listOf((height / 2.08).toInt(), (height / 2.08).toInt()), overlayBars().map { params(it).height })
        assertEquals(listOf(dp(18), dp(18)), overlayBars().map { params(it).width })
        service.destroy()

        BillingClient.purchaseForTest("premium")
        service = startBars("mode" to 3, "wide_mode" to 0)
        // The paid layouts put both bars on one side: mode 3 gives START gravity twice and mode 4
        // gives END twice.
        assertEquals(listOf(Gravity.START, Gravity.START), overlayBars().map { params(it).gravity })
        service.destroy()
        service = startBars("mode" to 4)
        assertEquals(listOf(Gravity.END, Gravity.END), overlayBars().map { params(it).gravity })
        service.destroy()
        assertEquals(0, overlayBars().size)
    }

    @Test
    fun aRepeatedStartReplacesTheBarsAndABarNeverAddedIsNotRemoved() {
        val service = startBars()
        // A second start of the same instance must leave two bars, not add a second pair.
        service.startCommand(0, 2)
        assertEquals(2, overlayBars().size)
        service.destroy()
        assertEquals(0, overlayBars().size)

        // A Both Left layout kept after the purchase is gone: the left bar is never added.
        val single = startBars("mode" to 3)
        // Rotation keeps the count at one and destroy takes it to zero, so teardown touches only
        // the bar that was added.
        assertEquals(1, overlayBars().size)
        RuntimeEnvironment.setQualifiers("+land")
        single.get().onConfigurationChanged(app.resources.configuration)
        assertEquals(1, overlayBars().size)
        single.destroy()
        assertEquals(0, overlayBars().size)
    }

    @Test
    fun edgesOffShowsNoBarsAndAnEdgeChoiceStartsNoService() {
        save("mode" to 5)
        val activity = startMain().get()
        pick(activity.findViewById(R.id.leftEdgeButton), R.id.volume)
        assertNull(nextServiceName())
        // A service started directly under mode 5 adds no bars, and destroying it leaves none.
        val service = Robolectric.buildService(SliderService::class.java).create().startCommand(0, 1)
        assertEquals(0, overlayBars().size)
        service.destroy()
        assertEquals(0, overlayBars().size)
    }

    @Test
    fun rotationRebuildsTheBars() {
        // With the lock on, a rotation to landscape rebuilds the two bars, and the 14 dp width
        // becomes their height.
        val service = startBars("lock_mode" to 1)
        assertEquals(listOf(dp(14), dp(14)), overlayBars().map { params(it).width })
        RuntimeEnvironment.setQualifiers("+land")
        service.get().onConfigurationChanged(app.resources.configuration)
        val bars = overlayBars()
        assertEquals(2, bars.size)
        assertEquals(listOf(dp(14), dp(14)), bars.map { params(it).height })
    }

    @Test
    fun touchingABarVibratesUnlessItsEdgeIsOff() {
        startBars("vibe_mode" to 1, "left_mode" to 0, "right_mode" to 2)
        val (left, right) = overlayBars()
        // A zero-length swipe still counts as a touch. Only the Volume bar gives VIRTUAL_KEY
        // feedback, and the Off bar gives none (-1).
        swipe(left, 100f, 100f)
        swipe(right, 100f, 100f)
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(left).lastHapticFeedbackPerformed())
        assertEquals(-1, shadowOf(right).lastHapticFeedbackPerformed())
    }

    @Test
    fun unpaidBarsStopAfterSeventyTwoHours() {
        val service = startBars()
        // Idling the main looper runs the scheduled stop: not yet after 71 hours, but done once 72
        // hours and a second have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(71))
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1).plusSeconds(1))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun paidBarsKeepRunning() {
        BillingClient.purchaseForTest("premium")
        val service = startBars()
        // With premium owned before the start, there is no stop even after 73 hours.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(73))
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
    }
}
