package com.privero.edgecontrol

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.ImageView

import androidx.activity.ComponentActivity

/**
 * Asks for the two permissions the app needs: drawing over other apps and writing system
 * settings. Each button opens the system page for this package.
 */
class PermissionsActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.permissions_layout)

        findViewById<Button>(R.id.overlayPermissionButton).setOnClickListener {
            // The package URI opens this app's own entry rather than the list of all apps.
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            startActivity(intent)
        }
        findViewById<Button>(R.id.systemSettingsButton).setOnClickListener {
            // Same for writing settings; the choice made there is read back in onResume.
            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:$packageName"))
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs again each time the user comes back from a system page, so the checks follow the
        // grants.
        val overlay = Settings.canDrawOverlays(this)
        // Both are read fresh here, since the system pages return no result to this activity.
        val write = Settings.System.canWrite(this)
        // A filled check means granted; an outline means not yet.
        findViewById<ImageView>(R.id.overlayPermissionCheck).setImageResource(
            if (overlay) R.drawable.baseline_check_circle_24 else R.drawable.baseline_check_circle_outline_24)
        findViewById<ImageView>(R.id.systemsPermissionCheck).setImageResource(
            if (write) R.drawable.baseline_check_circle_24 else R.drawable.baseline_check_circle_outline_24)
        //both granted, so go back to MainActivity, whose onResume starts the service
        if (overlay && write) {
            finish()
        }
    }
}
