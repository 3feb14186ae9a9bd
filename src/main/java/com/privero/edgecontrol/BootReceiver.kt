package com.privero.edgecontrol

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings

/**
 * Starts SliderService after the phone boots when the user turned on "boot_mode", under the same
 * conditions MainActivity uses: both permissions granted and the edges not set to Off.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            val sharedPrefs = context.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE)
            // Missing keys read as 0, so nothing starts at boot until the user turns boot_mode on;
            // mode 5 is Off.
            if (sharedPrefs.getInt("boot_mode", 0) == 1 && sharedPrefs.getInt("mode", 0) != 5
                && Settings.canDrawOverlays(context) && Settings.System.canWrite(context)) {
                // The service must then call startForeground promptly, or the system stops it.
                context.startForegroundService(Intent(context, SliderService::class.java))
            }
        }
    }
}
