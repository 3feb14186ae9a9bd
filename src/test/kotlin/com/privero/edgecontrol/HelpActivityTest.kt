/*
 * Follows the help button from the main screen. The activity it starts shows the swipe help text
 * and finishes on back.
 */
package com.privero.edgecontrol

import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpActivityTest {

    @Test
    fun helpButtonOpensTheHelpAndBackReturns() {
        grant()
        startMain().get().findViewById<Button>(R.id.helpButton).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(HelpActivity::class.java.name, opened.component?.className)
        // Built from the captured intent rather than a new one, so the test covers the intent the
        // main screen really sends.
        val help = Robolectric.buildActivity(HelpActivity::class.java, opened).setup().get()
        assertTrue(help.findViewById<TextView>(R.id.introText).text.contains("Swipe along a bar"))
        help.findViewById<Button>(R.id.backButton).performClick()
        assertTrue(help.isFinishing)
    }
}
