/*
 * Drives the main settings screen for SliderService. It reads integer flags from the "SharedPrefs"
 * preferences, colours a six-row preview of the selected edge layout, and wires popup menus and
 * switches that rewrite those flags while stopping and restarting the service. addSliderBars is
 * the hub: onCreate, onResume, onConfigurationChanged and several handlers call it again, so each
 * redraw re-reads preferences instead of keeping state in fields. Layout modes 3 and 4 and the
 * boot switch need "paid" equal to 1. Otherwise initBilling queries the "premium" product and
 * starts a purchase, whose PURCHASED result stores paid 1 and recreates the activity.
 */
package com.privero.edgecontrol

import android.app.ActivityManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Switch
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.common.collect.ImmutableList

/**
 * Keeps little state of its own beyond paid and the billing client. Views are looked up afresh on
 * every addSliderBars call, which matters because onConfigurationChanged re-inflates the layout
 * and replaces every view.
 */
class MainActivity_bak : ComponentActivity() {
    /**
     * Assigned and loaded only inside addSliderBars when the stored paid flag is 0. No other code
     * reads it, so for a paying user it stays uninitialized.
     */
    private lateinit var mAdView: AdView
    /**
     * Cached copy of the "paid" preference, refreshed at the top of every addSliderBars call and
     * null only before the first call. Handlers compare it with 1, so any other value, including
     * the default 0, counts as unpaid.
     */
    private var paid: Int? = null
    /**
     * Labels for the stored "mode" value, indexed 0 to 5 in the same order as the edges menu
     * branches that write them. For example, mode 2 shows "Bottom Half", and a stored value
     * outside 0..5 would make edgeArray.get throw.
     */
    private val edgeArray = arrayOf("Full", "Top Half", "Bottom Half", "Both Left", "Both Right", "Off")
    /**
     * Labels for "left_mode" and "right_mode", indexed 0 to 2 to match the volume, brightness and
     * off branches of the two side menus.
     */
    private val modeArray = arrayOf("Volume", "Brightness", "Off")

    /**
     * Nullable so it can be declared before onCreate builds it. The safe call in initBilling does
     * nothing while it is null, but the later !! uses assume onCreate has already run.
     */
    private var billingClient: BillingClient? = null
    /**
     * Receives the outcome of purchases started by launchBillingFlow. A response other than OK, or
     * a null list, is dropped without any feedback, and each returned purchase goes to
     * handlePurchase.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (purchase in purchases) {
                    handlePurchase(purchase)
                }
            }
        }

    /**
     * Builds the billing client before addSliderBars runs, because the menus and the buy button
     * that addSliderBars wires call initBilling, which needs billingClient to be set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_layout)
        // enablePendingPurchases lets purchases arrive in the PENDING state. handlePurchase
        // reports that state with a toast instead of unlocking anything.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(purchasesUpdatedListener)
            .build()
        addSliderBars()
    }

    /**
     * Rebuilds the screen from preferences. It caches paid, loads an ad when unpaid, sizes the two
     * edge previews and colours their rows from "mode". If the overlay and write-settings
     * permissions are both granted, it also starts SliderService and wires every control. Calling
     * it again re-finds the views and replaces all listeners, so handlers use it as a refresh.
     */
    private fun addSliderBars() {
        val preferences = getSharedPreferences("SharedPrefs", MODE_PRIVATE);
        // Read fresh on every call, so a paid value stored by handlePurchase takes effect at the
        // next redraw.
        paid = preferences.getInt("paid", 0)

        // Only a stored paid of 0 initializes ads and requests a banner. With paid 1 the AdView
        // from the layout is left without a request.
        if(paid == 0) {
            MobileAds.initialize(this) {}
            mAdView = findViewById(R.id.adView)
            val adRequest = AdRequest.Builder().build()
            mAdView.loadAd(adRequest)
        }

        val vibrationSwitch = findViewById<Switch>(R.id.vibrationSwitch);
        val widerSwitch = findViewById<Switch>(R.id.widerSwitch);
        val bootSwitch = findViewById<Switch>(R.id.bootSwitch);
        val lockSwitch = findViewById<Switch>(R.id.lockSwitch);
        val leftEdgeButton = findViewById<Button>(R.id.leftEdgeButton);
        val rightEdgeButton = findViewById<Button>(R.id.rightEdgeButton);
        val edgesButton = findViewById<Button>(R.id.edgesButton);

        val leftEdgeTextView = findViewById<TextView>(R.id.leftEdgeTextView)
        val rightEdgeTextView = findViewById<TextView>(R.id.rightEdgeTextView)

        val leftUpperRow = findViewById<TableRow>(R.id.leftUpper);
        val leftMiddleRow = findViewById<TableRow>(R.id.leftMiddle);
        val leftLowerRow = findViewById<TableRow>(R.id.leftLower);
        val rightUpperRow = findViewById<TableRow>(R.id.rightUpper);
        val rightMiddleRow = findViewById<TableRow>(R.id.rightMiddle);
        val rightLowerRow = findViewById<TableRow>(R.id.rightLower);
        val leftTableLayout = findViewById<TableLayout>(R.id.leftTableLayout);
        val rightTableLayout = findViewById<TableLayout>(R.id.rightTableLayout);
        // Both preview tables get the same width: 18 dp when "wide_mode" is 1, otherwise 14 dp,
        // converted by dpToPx. Null params are skipped, which leaves the width that the layout
        // set.
        var lp = leftTableLayout.layoutParams
        if (lp != null) {
            // Changes the width to the specified *pixels*
            lp.width = if (preferences.getInt("wide_mode", 0) == 1) { dpToPx(18) } else { dpToPx(14) }
        }
        lp = rightTableLayout.layoutParams
        if (lp != null) {
            // Changes the width to the specified *pixels*
            lp.width = if (preferences.getInt("wide_mode", 0) == 1) { dpToPx(18) } else { dpToPx(14) }
        }

        val helpButton = findViewById<Button>(R.id.helpButton);

        // Each of the six "mode" values paints the three left and three right rows with either
        // #78dbe1 or #1b3953. For example, mode 1 gives #78dbe1 only to the two upper rows, mode 3
        // only to leftUpper and leftLower, and mode 5 to none. A value outside 0..5 matches no
        // branch and keeps the layout colours. The edges menu branches repeat these same patterns,
        // so a change here must be mirrored there.
        if (preferences.getInt("mode", 0) == 0) {
            leftUpperRow.setBackgroundColor(Color.parseColor("#78dbe1"))
            leftMiddleRow.setBackgroundColor(Color.parseColor("#78dbe1"))
            leftLowerRow.setBackgroundColor(Color.parseColor("#78dbe1"))
            rightUpperRow.setBackgroundColor(Color.parseColor("#78dbe1"))
            rightMiddleRow.setBackgroundColor(Color.parseColor("#78dbe1"))
            rightLowerRow.setBackgroundColor(Color.parseColor("#78dbe1"))
        } else if (preferences.getInt("mode", 0) == 1) {
            leftUpperRow.setBackgroundColor(Color.parseColor("#78dbe1"))
            leftMiddleRow.setBackgroundColor(Color.parseColor("#1b3953"))
            leftLowerRow.setBackgroundColor(Color.parseColor("#1b3953"))
            rightUpperRow.setBackgroundColor(Color.parseColor("#78dbe1"))
            rightMiddleRow.setBackgroundColor(Color.parseColor("#1b3953"))
            rightLowerRow.setBackgroundColor(Color.parseColor("#1b3953"))
        } else if (preferences.getInt("mode", 0) == 2) {
            leftUpperRow.setBackgroundColor(Color.parseColor("#1b3953"))
            leftMiddleRow.setBackgroundColor(Color.parseColor("#1b3953"))
            leftLowerRow.setBackgroundColor(Color.parseColor("#78dbe1"))
            rightUpperRow.setBackgroundColor(Color.parseColor("#1b3953"))
            rightMiddleRow.setBackgroundColor(Color.parseColor("#1b3953"))
            rightLowerRow.setBackgroundColor(Color.parseColor("#78dbe1"))
        } else if (preferences.getInt("mode", 0) == 3) {
            leftUpperRow.setBackgroundColor(Color.parseColor("#78dbe1"))
            leftMiddleRow.setBackgroundColor(Color.parseColor("#1b3953"))
            leftLowerRow.setBackgroundColor(Color.parseColor("#78dbe1"))
            rightUpperRow.setBackgroundColor(Color.parseColor("#1b3953"))
            rightMiddleRow.setBackgroundColor(Color.parseColor("#1b3953"))
            rightLowerRow.setBackgroundColor(Color.parseColor("#1b3953"))
        } else if (preferences.getInt("mode", 0) == 4) {
            leftUpperRow.setBackgroundColor(Color.parseColor("#1b3953"))
            leftMiddleRow.setBackgroundColor(Color.parseColor("#1b3953"))
            leftLowerRow.setBackgroundColor(Color.parseColor("#1b3953"))
            rightUpperRow.setBackgroundColor(Color.parseColor("#78dbe1"))
            rightMiddleRow.setBackgroundColor(Color.parseColor("#1b3953"))
            rightLowerRow.setBackgroundColor(Color.parseColor("#78dbe1"))
        } else if (preferences.getInt("mode", 0) == 5) {
            leftUpperRow.setBackgroundColor(Color.parseColor("#1b3953"))
            leftMiddleRow.setBackgroundColor(Color.parseColor("#1b3953"))
            leftLowerRow.setBackgroundColor(Color.parseColor("#1b3953"))
            rightUpperRow.setBackgroundColor(Color.parseColor("#1b3953"))
            rightMiddleRow.setBackgroundColor(Color.parseColor("#1b3953"))
            rightLowerRow.setBackgroundColor(Color.parseColor("#1b3953"))
        }

        // Both permissions must be granted before the service and controls are wired. Otherwise
        // the user is sent to PermissionsActivity and the switches and edge buttons get no
        // listeners, though help and buy are still wired below.
        if (Settings.canDrawOverlays(this) && Settings.System.canWrite(this)) {
            // One explicit Intent for SliderService is shared by every handler in this block, both
            // for starting and for stopping the service.
            val service = Intent(this, SliderService::class.java)

            // Mode 5 leaves the service off. For any other mode the service is started in the
            // foreground only when foregroundServiceRunning does not already list it, so repeated
            // addSliderBars calls do not start it again.
            if(preferences.getInt("mode", 0) != 5 && !foregroundServiceRunning()) {
                startForegroundService(service)
            }

            // Button labels come straight from the stored indices. For example, a left_mode of 1
            // shows "Brightness".
            leftEdgeButton.text = modeArray.get(preferences.getInt("left_mode", 0))
            rightEdgeButton.text = modeArray.get(preferences.getInt("right_mode", 0))

            edgesButton.text = edgeArray.get(preferences.getInt("mode", 0))
            // Each edges menu branch stops a listed SliderService, stores the new "mode" and
            // recolours the rows. Then, if foregroundServiceRunning no longer lists the service,
            // it calls addSliderBars, which starts it in the foreground again for any mode other
            // than 5.
            edgesButton.setOnClickListener { view ->
                // Create a PopupMenu, giving it the clicked view for an anchor
                val popup = PopupMenu(this, edgesButton)

                // Inflate the menu from xml
                popup.menuInflater.inflate(R.menu.edges_popup, popup.menu)

                // Setup menu item selection
                popup.setOnMenuItemClickListener { menuItem ->
                    when (menuItem.itemId) {
                        R.id.full -> {
                            if(foregroundServiceRunning()) {
                                stopService(service)
                            }
                            // apply updates the in-memory value at once, so the getInt calls after
                            // the when already see the new mode.
                            val editor = preferences.edit()
                            editor.putInt("mode", 0)
                            editor.apply()
                            leftUpperRow.setBackgroundColor(Color.parseColor("#78dbe1"))
                            leftMiddleRow.setBackgroundColor(Color.parseColor("#78dbe1"))
                            leftLowerRow.setBackgroundColor(Color.parseColor("#78dbe1"))
                            rightUpperRow.setBackgroundColor(Color.parseColor("#78dbe1"))
                            rightMiddleRow.setBackgroundColor(Color.parseColor("#78dbe1"))
                            rightLowerRow.setBackgroundColor(Color.parseColor("#78dbe1"))
                            if(!foregroundServiceRunning()) {
                                addSliderBars()
                            }
                            true
                        }
                        R.id.top_half -> {
                            if (foregroundServiceRunning()) {
                                stopService(service)
                            }
                            val editor = preferences.edit()
                            editor.putInt("mode", 1)
                            editor.apply()
                            leftUpperRow.setBackgroundColor(Color.parseColor("#78dbe1"))
                            leftMiddleRow.setBackgroundColor(Color.parseColor("#1b3953"))
                            leftLowerRow.setBackgroundColor(Color.parseColor("#1b3953"))
                            rightUpperRow.setBackgroundColor(Color.parseColor("#78dbe1"))
                            rightMiddleRow.setBackgroundColor(Color.parseColor("#1b3953"))
                            rightLowerRow.setBackgroundColor(Color.parseColor("#1b3953"))
                            if(!foregroundServiceRunning()) {
                                addSliderBars()
                            }
                            true
                        }
                        R.id.bottom_half -> {
                            if (foregroundServiceRunning()) {
                                stopService(service)
                            }
                            val editor = preferences.edit()
                            editor.putInt("mode", 2)
                            editor.apply()
                            leftUpperRow.setBackgroundColor(Color.parseColor("#1b3953"))
                            leftMiddleRow.setBackgroundColor(Color.parseColor("#1b3953"))
                            leftLowerRow.setBackgroundColor(Color.parseColor("#78dbe1"))
                            rightUpperRow.setBackgroundColor(Color.parseColor("#1b3953"))
                            rightMiddleRow.setBackgroundColor(Color.parseColor("#1b3953"))
                            rightLowerRow.setBackgroundColor(Color.parseColor("#78dbe1"))
                            if(!foregroundServiceRunning()) {
                                addSliderBars()
                            }
                            true
                        }
                        R.id.left -> {
                            // Modes 3 and 4 need paid equal to 1. Otherwise nothing is stored and
                            // initBilling starts the purchase path, leaving the previous mode and
                            // colours in place.
                            if (paid != null && paid == 1) {
                                if (foregroundServiceRunning()) {
                                    stopService(service)
                                }
                                val editor = preferences.edit()
                                editor.putInt("mode", 3)
                                editor.apply()
                                leftUpperRow.setBackgroundColor(Color.parseColor("#78dbe1"))
                                leftMiddleRow.setBackgroundColor(Color.parseColor("#1b3953"))
                                leftLowerRow.setBackgroundColor(Color.parseColor("#78dbe1"))
                                rightUpperRow.setBackgroundColor(Color.parseColor("#1b3953"))
                                rightMiddleRow.setBackgroundColor(Color.parseColor("#1b3953"))
                                rightLowerRow.setBackgroundColor(Color.parseColor("#1b3953"))
                                if (!foregroundServiceRunning()) {
                                    addSliderBars()
                                }
                                true
                            } else {
                                initBilling()
                                true
                            }
                        }
                        R.id.right -> {
                            if (paid != null && paid == 1) {
                                if (foregroundServiceRunning()) {
                                    stopService(service)
                                }
                                val editor = preferences.edit()
                                editor.putInt("mode", 4)
                                editor.apply()
                                leftUpperRow.setBackgroundColor(Color.parseColor("#1b3953"))
                                leftMiddleRow.setBackgroundColor(Color.parseColor("#1b3953"))
                                leftLowerRow.setBackgroundColor(Color.parseColor("#1b3953"))
                                rightUpperRow.setBackgroundColor(Color.parseColor("#78dbe1"))
                                rightMiddleRow.setBackgroundColor(Color.parseColor("#1b3953"))
                                rightLowerRow.setBackgroundColor(Color.parseColor("#78dbe1"))
                                if (!foregroundServiceRunning()) {
                                    addSliderBars()
                                }
                                true
                            } else {
                                initBilling()
                                true
                            }
                        }
                        // Off stores mode 5 and does not call addSliderBars, so the service stays
                        // stopped. Later addSliderBars calls also skip starting it because of the
                        // mode 5 check.
                        R.id.off -> {
                            if (foregroundServiceRunning()) {
                                stopService(service)
                            }
                            leftUpperRow.setBackgroundColor(Color.parseColor("#1b3953"))
                            leftMiddleRow.setBackgroundColor(Color.parseColor("#1b3953"))
                            leftLowerRow.setBackgroundColor(Color.parseColor("#1b3953"))
                            rightUpperRow.setBackgroundColor(Color.parseColor("#1b3953"))
                            rightMiddleRow.setBackgroundColor(Color.parseColor("#1b3953"))
                            rightLowerRow.setBackgroundColor(Color.parseColor("#1b3953"))
                            val editor = preferences.edit()
                            editor.putInt("mode", 5)
                            editor.apply()
                            true
                        }

                        else -> false
                    }

                    // Runs after every branch, including the unpaid and else cases, so the label
                    // reflects what is stored rather than what was tapped. Modes 3 and 4 relabel
                    // the sides "Top:" and "Bottom:", and all other modes use "Left:" and
                    // "Right:". The result of the when is discarded, and the listener returns
                    // true.
                    edgesButton.text = edgeArray.get(preferences.getInt("mode", 0))
                    leftEdgeTextView.text = if(preferences.getInt("mode", 0) == 3 || preferences.getInt("mode", 0) == 4) "Top:" else "Left:"
                    rightEdgeTextView.text = if(preferences.getInt("mode", 0) == 3 || preferences.getInt("mode", 0) == 4) "Bottom:" else "Right:"
                    true
                }

                popup.show()
            }

            // The volume and brightness branches stop the service, store left_mode 0 or 1, and
            // call startService if the service is no longer listed. The off branch stores 2 and
            // only stops the service. After any item, the button shows the tapped title and
            // addSliderBars redraws the whole screen.
            leftEdgeButton.setOnClickListener { view ->
                // Create a PopupMenu, giving it the clicked view for an anchor
                val popup = PopupMenu(this, leftEdgeButton)

                // Inflate the menu from xml
                popup.menuInflater.inflate(R.menu.modes_popup, popup.menu)

                // Setup menu item selection
                popup.setOnMenuItemClickListener { menuItem ->
                    when (menuItem.itemId) {
                        R.id.volume -> {
                            if (foregroundServiceRunning()) {
                                stopService(service)
                            }
                            val editor = preferences.edit()
                            editor.putInt("left_mode", 0)
                            editor.apply()
                            if (!foregroundServiceRunning()) {
                                startService(service)
                            }
                            true
                        }
                        R.id.brightness -> {
                            if (foregroundServiceRunning()) {
                                stopService(service)
                            }
                            val editor = preferences.edit()
                            editor.putInt("left_mode", 1)
                            editor.apply()
                            if (!foregroundServiceRunning()) {
                                startService(service)
                            }
                            true
                        }
                        R.id.off -> {
                            if (foregroundServiceRunning()) {
                                stopService(service)
                            }
                            val editor = preferences.edit()
                            editor.putInt("left_mode", 2)
                            editor.apply()
                            true
                        }
                        else -> false
                    }

                    // The label comes from the menu item title, not from modeArray. It matches the
                    // label shown after a redraw only if the modes_popup titles equal the
                    // modeArray strings.
                    leftEdgeButton.text = menuItem.title
                    addSliderBars()
                    true
                }

                popup.show()
            }

            // Same as the left menu but writes right_mode. Here the off branch also calls
            // startService when the service is no longer listed.
            rightEdgeButton.setOnClickListener { view ->
                // Create a PopupMenu, giving it the clicked view for an anchor
                val popup = PopupMenu(this, rightEdgeButton)

                // Inflate the menu from xml
                popup.menuInflater.inflate(R.menu.modes_popup, popup.menu)

                // Setup menu item selection
                popup.setOnMenuItemClickListener { menuItem ->
                    when (menuItem.itemId) {
                        R.id.volume -> {
                            if (foregroundServiceRunning()) {
                                stopService(service)
                            }
                            val editor = preferences.edit()
                            editor.putInt("right_mode", 0)
                            editor.apply()
                            if (!foregroundServiceRunning()) {
                                startService(service)
                            }
                            true
                        }
                        R.id.brightness -> {
                            if (foregroundServiceRunning()) {
                                stopService(service)
                            }
                            val editor = preferences.edit()
                            editor.putInt("right_mode", 1)
                            editor.apply()
                            if (!foregroundServiceRunning()) {
                                startService(service)
                            }
                            true
                        }
                        R.id.off -> {
                            if (foregroundServiceRunning()) {
                                stopService(service)
                            }
                            val editor = preferences.edit()
                            editor.putInt("right_mode", 2)
                            editor.apply()
                            if (!foregroundServiceRunning()) {
                                startService(service)
                            }
                            true
                        }
                        else -> false
                    }
                    rightEdgeButton.text = menuItem.title
                    addSliderBars()
                    true
                }

                popup.show()
            }

            // Each switch is checked from its stored flag before this call attaches its listener.
            // Each listener stores 1 when the switch is checked and 0 when it is not.
            if (preferences.getInt("vibe_mode", 0) == 1) {
                vibrationSwitch.isChecked = true
            }
            // Stops a listed service, stores vibe_mode, then calls startService if the service is
            // no longer listed. Unlike the wider switch, it does not redraw the screen.
            vibrationSwitch?.setOnCheckedChangeListener { buttonView, isChecked ->
                if (foregroundServiceRunning()) {
                    stopService(service)
                }
                val editor = preferences.edit()
                if (isChecked) {
                    editor.putInt("vibe_mode", 1)
                    editor.apply()
                } else {
                    editor.putInt("vibe_mode", 0)
                    editor.apply()
                }
                if (!foregroundServiceRunning()) {
                    startService(service)
                }
            }

            if (preferences.getInt("wide_mode", 0) == 1) {
                widerSwitch.isChecked = true
            }
            // Stores wide_mode and redraws through addSliderBars so the preview tables get the new
            // 14 or 18 dp width. The service comes back only through the foreground start in
            // addSliderBars, and only when mode is not 5.
            widerSwitch?.setOnCheckedChangeListener { buttonView, isChecked ->
                if (foregroundServiceRunning()) {
                    stopService(service)
                }
                val editor = preferences.edit()
                if (isChecked) {
                    editor.putInt("wide_mode", 1)
                    editor.apply()
                } else {
                    editor.putInt("wide_mode", 0)
                    editor.apply()
                }
                addSliderBars()
            }

            if (preferences.getInt("lock_mode", 0) == 1) {
                lockSwitch.isChecked = true
            }
            // Stores lock_mode and redraws. It then calls startService only if the foreground
            // start inside addSliderBars has not already made the service appear in the running
            // list.
            lockSwitch?.setOnCheckedChangeListener { buttonView, isChecked ->
                if (foregroundServiceRunning()) {
                    stopService(service)
                }
                val editor = preferences.edit()
                if (isChecked) {
                    editor.putInt("lock_mode", 1)
                    editor.apply()
                    addSliderBars()
                } else {
                    editor.putInt("lock_mode", 0)
                    editor.apply()
                    addSliderBars()
                }
                if (!foregroundServiceRunning()) {
                    startService(service)
                }
            }

            // The boot toggle and its texts are hidden whenever paid is not 1. Its listener is
            // attached only in the paid branch, so boot_mode can change only after a purchase.
            if (paid == null || paid != 1) {
                val bootLayout = findViewById<LinearLayout>(R.id.bootLayout);
                bootLayout.visibility = View.GONE
                bootSwitch.visibility = View.GONE
                val bootTextView = findViewById<TextView>(R.id.bootTextView);
                bootTextView.visibility = View.GONE
            } else {
                if (preferences.getInt("boot_mode", 0) == 1) {
                    bootSwitch.isChecked = true
                }
                bootSwitch?.setOnCheckedChangeListener { buttonView, isChecked ->
                    if (foregroundServiceRunning()) {
                        stopService(service)
                    }
                    val editor = preferences.edit()
                    if (isChecked) {
                        editor.putInt("boot_mode", 1)
                        editor.apply()
                    } else {
                        editor.putInt("boot_mode", 0)
                        editor.apply()
                    }
                    if (!foregroundServiceRunning()) {
                        startService(service)
                    }
                }
            }

        } else {
            // Opened on every addSliderBars call that finds a permission missing, including calls
            // from onResume. Returning without granting both permissions therefore opens it again.
            startActivity(Intent(this, PermissionsActivity::class.java))
        }

        // Help and buy are wired outside the permission check, so they respond even while
        // permissions are missing.
        helpButton.setOnClickListener {
            startActivity(Intent(this, HelpActivity::class.java))
        }

        val buyButton = findViewById<TextView>(R.id.buyButton);
        // The buy control is shown for any paid value other than 1, matching the unpaid rule used
        // by the menus and the boot switch.
        if(paid == null || paid != 1) {
            buyButton.visibility = View.VISIBLE
        }else{
            buyButton.visibility = View.GONE
        }

        buyButton.setOnClickListener {
            initBilling()
        }

        // Repeats the side labelling from the edges menu so the labels are right on first display
        // and after every redraw.
        leftEdgeTextView.text = if(preferences.getInt("mode", 0) == 3  || preferences.getInt("mode", 0) == 4) "Top:" else "Left:"
        rightEdgeTextView.text = if(preferences.getInt("mode", 0) == 3 || preferences.getInt("mode", 0) == 4) "Bottom:" else "Right:"
    }

    /**
     * Uses the system display density, not this activity's resources. For example, at density
     * 2.75, 14 dp is 38.5 and Math.round gives 39 px, while 18 dp is 49.5 and rounds to 50 px.
     */
    fun dpToPx(dp: Int): Int {
        return Math.round(dp * Resources.getSystem().displayMetrics.density)
    }

    /**
     * Opens a billing connection and, once setup reports OK, queries the single in-app product
     * "premium". If details come back, a paid value other than 0 skips the purchase and instead
     * redraws and starts SliderService in the foreground when it is not listed. A paid of 0
     * launches the purchase flow. A non-OK setup or query result, or an empty product list, ends
     * silently.
     */
    private fun initBilling() {
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready.
                    val queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                            .setProductList(
                                ImmutableList.of(
                                    QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId("premium")
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build()
                                )
                            )
                            .build()

                    // startConnection was reached only through a non-null billingClient, so this
                    // !! holds as long as nothing clears the field.
                    billingClient!!.queryProductDetailsAsync(
                        queryProductDetailsParams,
                        ProductDetailsResponseListener { billingResult, productDetailsList ->
                            // check billingResult
                            // process returned productDetailsList
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                // Only the first entry is used. The query asks for "premium"
                                // alone, so the list holds at most that product.
                                if (!productDetailsList.isEmpty()) {
                                    val productDetails = productDetailsList[0]

                                    if (paid == null || paid != 0) {
                                        //paid code
                                        if (!foregroundServiceRunning()) {
                                            // A new Intent is built here because the service
                                            // Intent from addSliderBars is local to that method.
                                            val service = Intent(this@MainActivity_bak, SliderService::class.java)
                                            if (!foregroundServiceRunning()) {
                                                stopService(service)
                                            }
                                            addSliderBars()
                                            startForegroundService(service)
                                        }
                                    } else {
                                        initiatePurchase(productDetails)
                                    }
                                }


                            }
                        }
                    )
                }
            }
            // Reconnects by running initBilling from the start. A successful reconnect therefore
            // repeats the product query and can launch the purchase flow again.
            override fun onBillingServiceDisconnected() {
                // Retry the connection.
                initBilling()
            }
        })
    }

    /**
     * Wraps the one queried product in flow parameters and opens the Play purchase screen over
     * this activity. The outcome goes to purchasesUpdatedListener and is not returned here. The !!
     * requires onCreate to have built billingClient.
     */
    private fun initiatePurchase(productDetails: ProductDetails) {

        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                .setProductDetails(productDetails)
                .build()
        )

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        billingClient!!.launchBillingFlow(this, billingFlowParams)
    }

    /**
     * Only PURCHASED unlocks anything: the service is stopped if listed, paid is stored as 1, and
     * recreate reruns onCreate so addSliderBars re-reads paid and shows the gated controls.
     * PENDING shows a short "Pending" toast, and any other state shows "Failed".
     */
    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            val preferences = getSharedPreferences("SharedPrefs", MODE_PRIVATE)
            if (foregroundServiceRunning()) {
                val service = Intent(this@MainActivity_bak, SliderService::class.java)
                stopService(service)
            }
            val editor = preferences.edit()
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so the recreated activity reads paid as 1.
            editor.putInt("paid", 1)
            editor.apply()

            this@MainActivity_bak.recreate()
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            // Tell the user the purchase is pending.
            Toast.makeText(this@MainActivity_bak, "Pending", Toast.LENGTH_SHORT).show()
        } else {
            // Handle purchase failure
            Toast.makeText(this@MainActivity_bak, "Failed", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Stops the service if it is listed and re-inflates main_layout so the new configuration's
     * resources apply. It then reruns addSliderBars, which finds the fresh views and starts the
     * service again unless mode is 5 or a permission is missing.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val service = Intent(this, SliderService::class.java)
        if(foregroundServiceRunning()) {
            stopService(service)
        }
        setContentView(R.layout.main_layout)
        addSliderBars()
    }

    /**
     * Re-reads all preferences whenever the screen comes back, for example from
     * PermissionsActivity or HelpActivity. This shows changes made elsewhere and starts the
     * service once both permissions exist.
     */
    override fun onResume() {
        super.onResume()
        addSliderBars()
    }

    /**
     * Returns true when any entry from getRunningServices has SliderService's fully qualified
     * class name, and false otherwise. It does not check whether the service is actually in the
     * foreground. Int.MAX_VALUE asks for every entry the call will return. The name is a string
     * literal, so renaming or moving SliderService makes this always return false.
     */
    private fun foregroundServiceRunning(): Boolean {
        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (service in activityManager.getRunningServices(Int.MAX_VALUE)) {
            if ("com.privero.edgecontrol.SliderService" == service.service.className) {
                return true
            }
        }
        return false
    }

}
