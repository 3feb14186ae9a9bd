package com.privero.edgecontrol

import android.app.Application
import android.app.AppOpsManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.WindowManager
import com.android.billingclient.api.BillingClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

// The steps the tests share: the user's grants and saved settings, the app started as the
// launcher starts it, and taps on its popup menus.

val LIGHT = Color.parseColor("#78dbe1")
/**
 * LIGHT marks a preview row the bars cover and DARK one they don't. The rows() checks compare
 * against these.
 */
val DARK = Color.parseColor("#1b3953")

val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * Same file and mode the app reads, so saved values reach it without a restart.
 */
fun prefs(): SharedPreferences = app.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE)

fun save(vararg settings: Pair<String, Int>) {
    val editor = prefs().edit()
    settings.forEach { editor.putInt(it.first, it.second) }
    // apply() writes to disk later, but the in-memory values change at once, so the next read sees
    // them.
    editor.apply()
}

/** The user's answer on the two system pages, and a new billing account that owns nothing. */
fun grant(overlay: Boolean = true, write: Boolean = true) {
    // Reset first, so a purchase from an earlier test does not carry over.
    BillingClient.resetForTest()
    ShadowSettings.setCanDrawOverlays(overlay)
    // canWrite follows the WRITE_SETTINGS app op, so its mode decides the answer.
    shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
        Process.myUid(), app.packageName, if (write) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Starts the launcher activity of the manifest and lets billing answer. */
fun startMain(): ActivityController<MainActivity> {
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
    // setup() runs create, start, resume and visible, as a launch from the launcher would.
    val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    // Lets posted work, such as billing answers, run before the test looks.
    idle()
    return controller
}

/** Taps the anchor, then the item of the popup menu it opened. */
fun pick(anchor: View, itemId: Int) {
    anchor.performClick()
    val popup = ShadowPopupMenu.getLatestPopupMenu()
    // Calls the listener directly, since no real menu is shown to tap.
    shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(itemId))
    idle()
}

fun colorOf(view: View) = (view.background as ColorDrawable).color

fun nextServiceName(): String? = shadowOf(app).nextStartedService?.component?.className

/** The overlay windows on screen, in the order they were added. */
fun overlayBars(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
    .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
