package com.privero.edgecontrol

import android.os.Bundle
import android.widget.Button

import androidx.activity.ComponentActivity

/**
 * Shows the help text; the back button returns to the main screen.
 */
class HelpActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.help_layout)

        findViewById<Button>(R.id.backButton).setOnClickListener {
            // finish() returns to the activity that opened the help; no new intent is built.
            finish()
        }
    }
}
