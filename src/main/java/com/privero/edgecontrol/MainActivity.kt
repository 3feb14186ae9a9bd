/*
 * Runs the settings screen for the edge slider service. It stores choices in the "SharedPrefs"
 * preferences, paints preview cells that mirror which edge segments are active, and stops and
 * restarts SliderService around each change so the service starts again under the new values.
 * addSliderBars is the central redraw-and-rebind step: onCreate, onResume, onConfigurationChanged,
 * the purchase query and many of its own listeners call it again. Billing connects in onCreate and
 * fills details and paid asynchronously, then redraws so ads, premium options and the buy button
 * follow the result. A content observer keeps the auto-brightness switch matched to the system
 * setting.
 */
package com.privero.edgecontrol

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.database.ContentObserver
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.common.collect.ImmutableList

class MainActivity : ComponentActivity() {
    /**
     * Rebound after every setContentView, in onCreate and onConfigurationChanged, because
     * updateBrightnessSwitchState and the observer write to whatever view this field holds at that
     * moment.
     */
    private lateinit var brightSwitch: Switch
    /**
     * Built in onCreate before initBilling connects it; initBilling's callbacks and
     * initiatePurchase dereference it with !!, so it has to exist before any billing call or buy
     * tap.
     */
    private var billingClient: BillingClient? = null
    /**
     * Assigned only when the product query returns OK with a non-empty list; initiatePurchase
     * reads it from the buy button and the premium edge options, and reading a lateinit property
     * before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var details: ProductDetails
    /**
     * Holds the "explained" preference, read fresh each time the auto-brightness switch is turned
     * on.
     */
    private var brightnessExplained: Boolean? = null
    /**
     * Premium state: null from creation until the purchase query answers, then 1 when a purchase
     * lists "premium" and 0 otherwise. Feature checks treat null like 0, but ads load only when it
     * is exactly 0, so no ad request is made before the query returns.
     */
    private var paid: Int? = null
    /**
     * Labels indexed by the "mode" preference, 0 to 5, so the order must match the numbers the
     * edge menu stores; for example, mode 3 shows "Both Left" and mode 5 shows "Off".
     */
    private val edgeArray: Array<String> = arrayOf("Full", "Top Half", "Bottom Half", "Both Left", "Both Right", "Off")
    /**
     * Labels indexed by "left_mode" and "right_mode": 0 is volume, 1 brightness and 2 off,
     * matching the values the two edge popups store.
     */
    private val modeArray: Array<String> = arrayOf("Volume", "Brightness", "Off")
    /**
     * Bound only in the paid == 0 branch of addSliderBars, so it stays unassigned for premium
     * users and while the purchase query is pending.
     */
    private lateinit var mAdView: AdView
    /**
     * Receives results of launched purchase flows. Only an OK code with a non-null list is
     * handled, each purchase going through handlePurchase; cancellations and errors get no
     * feedback here.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                && purchases != null) {
                for (purchase in purchases) {
                    handlePurchase(purchase)
                }
            }
    }
    /**
     * Created in onCreate with a main-looper handler, so onChange can update the switch view
     * directly.
     */
    private lateinit var brightnessModeObserver: BrightnessModeObserver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Everything after this needs the views of main_layout, so later lookups depend on this
        // call coming first.
        setContentView(R.layout.main_layout)
        brightSwitch = findViewById(R.id.brightSwitch)


        // The client must exist before initBilling connects it and before any click can reach
        // initiatePurchase.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(purchasesUpdatedListener)
            .build();
        initBilling();
        // This first pass runs with paid still null, so ads stay off, the boot option stays hidden
        // and the buy button shows until the purchase query calls addSliderBars again.
        addSliderBars();


        brightnessModeObserver = BrightnessModeObserver(Handler(Looper.getMainLooper()))
        // Registered here and released in onDestroy; recreate() goes through both, so each
        // activity instance holds exactly one registration.
        registerBrightnessModeObserver()
        // Syncs the switch with the system mode while the listener set by addSliderBars is still
        // attached; that listener runs only if the checked state actually changes.
        updateBrightnessSwitchState()

        // A view keeps one checked-change listener, so this replaces the one the preceding
        // addSliderBars call attached, dropping its first-time dialog until the next addSliderBars
        // call (onResume runs one) attaches it again.
        brightSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Set brightness mode to automatic
                Settings.System.putInt(
                    contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                )
            } else {
                // Set brightness mode to manual
                Settings.System.putInt(
                    contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                )
            }
        }
    }

    /**
     * Reads the system brightness mode and falls back to automatic when the setting has never been
     * written.
     */
    private fun getBrightnessMode(): Int {
        return Settings.System.getInt(
            contentResolver,
            Settings.System.SCREEN_BRIGHTNESS_MODE,
            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
        )
    }

    /**
     * Reapplies every stored setting to the current views and re-attaches all listeners, so it is
     * meant to run repeatedly and must run after each setContentView. When both permissions are
     * granted it also starts SliderService if the mode is not 5 and the service is not listed as
     * running; the menu handlers rely on this to restart the service after stopping it.
     */
    private fun addSliderBars() {
        // All keys in this activity live in this one private preferences file, which the listeners
        // below read and write.
        val sharedPrefs = getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE)
        // Ads load only for a confirmed non-premium user; with paid still null, or 1, nothing is
        // requested.
        if (paid != null) {
            if(paid==0) {
                MobileAds.initialize(this) {}
                mAdView = findViewById(R.id.adView)
                val adRequest = AdRequest.Builder().build()
                mAdView.loadAd(adRequest)
            } }
        val leftEdgeText = findViewById<TextView>(R.id.leftEdgeTextView)
        val rightEdgeText = findViewById<TextView>(R.id.rightEdgeTextView)
        // Preview cells of the side tables, three per side (upper, middle, lower), each painted
        // active or inactive below.
        val leftUpper = findViewById<TableRow>(R.id.leftUpper)
        val leftMiddle = findViewById<TableRow>(R.id.leftMiddle)
        val leftLower = findViewById<TableRow>(R.id.leftLower)
        val rightUpper = findViewById<TableRow>(R.id.rightUpper)
        val rightMiddle = findViewById<TableRow>(R.id.rightMiddle)
        val rightLower = findViewById<TableRow>(R.id.rightLower)
        //we need to designate both table layout and linear layout items since we don't know which orientation the user will have their phone in at the time, so we need to
        //get them all beforehand and then set the visibility once we know the layout 
        val leftTableLayout = findViewById<TableLayout>(R.id.leftTableLayout)
        // The side tables get the same thickness as the horizontal bars further down, so both
        // orientations show bars of one width.
        val leftTableLayout_lp = leftTableLayout.layoutParams
        val rightTableLayout = findViewById<TableLayout>(R.id.rightTableLayout)
        val rightTableLayout_lp = rightTableLayout.layoutParams
        // wide_mode 1 gives 18 dp bars and any other value 14 dp; at a display density of 2.75,
        // dpToPx turns these into 50 and 39 pixels (49.5 and 38.5 rounded).
        val wide_mode = sharedPrefs.getInt("wide_mode", 0) == 1
        var wide_num = 14
        if (wide_mode) {
            wide_num = 18
        }
        if (leftTableLayout_lp != null) {
            leftTableLayout_lp.width = dpToPx(wide_num)
        }
        if (rightTableLayout_lp != null) {
            rightTableLayout_lp.width = dpToPx(wide_num)
        }
        // Six cells of the horizontal preview: top and bottom bars, each split into left, middle
        // and right. They are null-checked because the current layout may not contain them.
        val topLeftLinearLayout = findViewById<LinearLayout>(R.id.topLeftLinearLayout)
        val topMiddleLinearLayout = findViewById<LinearLayout>(R.id.topMiddleLinearLayout)
        val topRightLinearLayout = findViewById<LinearLayout>(R.id.topRightLinearLayout)
        val bottomLeftLinearLayout = findViewById<LinearLayout>(R.id.bottomLeftLinearLayout)
        val bottomMiddleLinearLayout = findViewById<LinearLayout>(R.id.bottomMiddleLinearLayout)
        val bottomRightLinearLayout = findViewById<LinearLayout>(R.id.bottomRightLinearLayout)
        val horizontalTopBarLayout = findViewById<LinearLayout>(R.id.horizontalTopBarLayout)
        // Safe calls here because the horizontal bars may be absent from the inflated layout,
        // unlike the side tables, which are dereferenced directly.
        val horizontalTopBarLayout_lp = horizontalTopBarLayout?.layoutParams
        val horizontalBottomBarLayout = findViewById<LinearLayout>(R.id.horizontalBottomBarLayout)
        val horizontalBottomBarLayout_lp = horizontalBottomBarLayout?.layoutParams
        if (horizontalTopBarLayout_lp != null) {
            horizontalTopBarLayout_lp.height = dpToPx(wide_num)
        }
        if (horizontalBottomBarLayout_lp != null) {
            horizontalBottomBarLayout_lp.height = dpToPx(wide_num)
        }
        // The horizontal bars replace the side tables only in landscape with lock_mode 1. Every
        // other combination shows the side tables, and the same test decides which set of cells
        // gets painted below.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && sharedPrefs.getInt("lock_mode", 0) == 1) {
            leftTableLayout.visibility = View.GONE
            rightTableLayout.visibility = View.GONE
            if (horizontalTopBarLayout != null) {horizontalTopBarLayout.visibility = View.VISIBLE}
            if (horizontalBottomBarLayout != null) {horizontalBottomBarLayout.visibility = View.VISIBLE}
        } else {
            leftTableLayout.visibility = View.VISIBLE
            rightTableLayout.visibility = View.VISIBLE
            if (horizontalTopBarLayout != null) {horizontalTopBarLayout.visibility = View.GONE}
            if (horizontalBottomBarLayout != null) {horizontalBottomBarLayout.visibility = View.GONE}
        }
        //find out which mode user is in
        if (sharedPrefs.getInt("mode", 0) == 0) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && sharedPrefs.getInt("lock_mode", 0) == 1) {
                if (topLeftLinearLayout != null) {topLeftLinearLayout.setBackgroundColor(Color.parseColor("#78dbe1"))}
                if (topMiddleLinearLayout != null) {topMiddleLinearLayout.setBackgroundColor(Color.parseColor("#78dbe1"))}
                if (topRightLinearLayout != null) {topRightLinearLayout.setBackgroundColor(Color.parseColor("#78dbe1"))}
                if (bottomLeftLinearLayout != null) {bottomLeftLinearLayout.setBackgroundColor(Color.parseColor("#78dbe1"))}
                if (bottomMiddleLinearLayout != null) {bottomMiddleLinearLayout.setBackgroundColor(Color.parseColor("#78dbe1"))}
                if (bottomRightLinearLayout != null) {bottomRightLinearLayout.setBackgroundColor(Color.parseColor("#78dbe1"))}
            } else {
                leftUpper.setBackgroundColor(Color.parseColor("#78dbe1"))
                leftMiddle.setBackgroundColor(Color.parseColor("#78dbe1"))
                leftLower.setBackgroundColor(Color.parseColor("#78dbe1"))
                rightUpper.setBackgroundColor(Color.parseColor("#78dbe1"))
                rightMiddle.setBackgroundColor(Color.parseColor("#78dbe1"))
                rightLower.setBackgroundColor(Color.parseColor("#78dbe1"))
            }
        } else if (sharedPrefs.getInt("mode", 0) == 1) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && sharedPrefs.getInt("lock_mode", 0) == 1) {
                if (topLeftLinearLayout != null) {topLeftLinearLayout.setBackgroundColor(Color.parseColor("#78dbe1"))}
                if (topMiddleLinearLayout != null) {topMiddleLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                if (topRightLinearLayout != null) {topRightLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                if (bottomLeftLinearLayout != null) {bottomLeftLinearLayout.setBackgroundColor(Color.parseColor("#78dbe1"))}
                if (bottomMiddleLinearLayout != null) {bottomMiddleLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                if (bottomRightLinearLayout != null) {bottomRightLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
            } else {
                leftUpper.setBackgroundColor(Color.parseColor("#78dbe1"))
                leftMiddle.setBackgroundColor(Color.parseColor("#1b3953"))
                leftLower.setBackgroundColor(Color.parseColor("#1b3953"))
                rightUpper.setBackgroundColor(Color.parseColor("#78dbe1"))
                rightMiddle.setBackgroundColor(Color.parseColor("#1b3953"))
                rightLower.setBackgroundColor(Color.parseColor("#1b3953"))
            }
        } else if (sharedPrefs.getInt("mode", 0) == 2) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && sharedPrefs.getInt("lock_mode", 0) == 1) {
                if (topLeftLinearLayout != null) {topLeftLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                if (topMiddleLinearLayout != null) {topMiddleLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                if (topRightLinearLayout != null) {topRightLinearLayout.setBackgroundColor(Color.parseColor("#78dbe1"))}
                if (bottomLeftLinearLayout != null) {bottomLeftLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                if (bottomMiddleLinearLayout != null) {bottomMiddleLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                if (bottomRightLinearLayout != null) {bottomRightLinearLayout.setBackgroundColor(Color.parseColor("#78dbe1"))}
            } else {
                leftUpper.setBackgroundColor(Color.parseColor("#1b3953"))
                leftMiddle.setBackgroundColor(Color.parseColor("#1b3953"))
                leftLower.setBackgroundColor(Color.parseColor("#78dbe1"))
                rightUpper.setBackgroundColor(Color.parseColor("#1b3953"))
                rightMiddle.setBackgroundColor(Color.parseColor("#1b3953"))
                rightLower.setBackgroundColor(Color.parseColor("#78dbe1"))
            }
        } else if (sharedPrefs.getInt("mode", 0) == 3) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && sharedPrefs.getInt("lock_mode", 0) == 1) {
                if (topLeftLinearLayout != null) {topLeftLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                if (topMiddleLinearLayout != null) {topMiddleLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                if (topRightLinearLayout != null) {topRightLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                if (bottomLeftLinearLayout != null) {bottomLeftLinearLayout.setBackgroundColor(Color.parseColor("#78dbe1"))}
                if (bottomMiddleLinearLayout != null) {bottomMiddleLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                if (bottomRightLinearLayout != null) {bottomRightLinearLayout.setBackgroundColor(Color.parseColor("#78dbe1"))}
            } else {
                leftUpper.setBackgroundColor(Color.parseColor("#78dbe1"))
                leftMiddle.setBackgroundColor(Color.parseColor("#1b3953"))
                leftLower.setBackgroundColor(Color.parseColor("#78dbe1"))
                rightUpper.setBackgroundColor(Color.parseColor("#1b3953"))
                rightMiddle.setBackgroundColor(Color.parseColor("#1b3953"))
                rightLower.setBackgroundColor(Color.parseColor("#1b3953"))
            }
        } else if (sharedPrefs.getInt("mode", 0) == 4) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && sharedPrefs.getInt("lock_mode", 0) == 1) {
                if (topLeftLinearLayout != null) {topLeftLinearLayout.setBackgroundColor(Color.parseColor("#78dbe1"))}
                if (topMiddleLinearLayout != null) {topMiddleLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                if (topRightLinearLayout != null) {topRightLinearLayout.setBackgroundColor(Color.parseColor("#78dbe1"))}
                if (bottomLeftLinearLayout != null) {bottomLeftLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                if (bottomMiddleLinearLayout != null) {bottomMiddleLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                if (bottomRightLinearLayout != null) {bottomRightLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
            } else {
                leftUpper.setBackgroundColor(Color.parseColor("#1b3953"))
                leftMiddle.setBackgroundColor(Color.parseColor("#1b3953"))
                leftLower.setBackgroundColor(Color.parseColor("#1b3953"))
                rightUpper.setBackgroundColor(Color.parseColor("#78dbe1"))
                rightMiddle.setBackgroundColor(Color.parseColor("#1b3953"))
                rightLower.setBackgroundColor(Color.parseColor("#78dbe1"))
            }
        } else if (sharedPrefs.getInt("mode", 0) == 5) {
            // Mode 5 is off, so every cell in either orientation gets the inactive color.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && sharedPrefs.getInt("lock_mode", 0) == 1) {
                if (topLeftLinearLayout != null) {topLeftLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                if (topMiddleLinearLayout != null) {topMiddleLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                if (topRightLinearLayout != null) {topRightLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                if (bottomLeftLinearLayout != null) {bottomLeftLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                if (bottomMiddleLinearLayout != null) {bottomMiddleLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                if (bottomRightLinearLayout != null) {bottomRightLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
            } else {
                leftUpper.setBackgroundColor(Color.parseColor("#1b3953"))
                leftMiddle.setBackgroundColor(Color.parseColor("#1b3953"))
                leftLower.setBackgroundColor(Color.parseColor("#1b3953"))
                rightUpper.setBackgroundColor(Color.parseColor("#1b3953"))
                rightMiddle.setBackgroundColor(Color.parseColor("#1b3953"))
                rightLower.setBackgroundColor(Color.parseColor("#1b3953"))
            }
        }
        //check for permissions
        if (Settings.canDrawOverlays(this)&&Settings.System.canWrite(this)) {
        // init service intent
        val serviceIntent = Intent(this, SliderService::class.java)
        //if it's not already running, start it
        if (sharedPrefs.getInt("mode", 0) != 5) {
            // The service is started only when edges are not off and it is not already listed.
            // This whole block, listeners included, is skipped when either permission is missing,
            // and PermissionsActivity is opened instead.
            if (!foregroundServiceRunning()) {
                startForegroundService(serviceIntent)
            }
        }
        //init left edge button
        val leftEdgePopup = findViewById<Button>(R.id.leftEdgeButton)
        //set text to whatever was last set by the user
        leftEdgePopup.setText(modeArray[sharedPrefs.getInt("left_mode", 0)])
        //init right edges button
        val rightEdgePopup = findViewById<Button>(R.id.rightEdgeButton)
        // The stored index selects the label; the popups only write 0 to 2, matching modeArray's
        // three entries.
        rightEdgePopup.setText(modeArray[sharedPrefs.getInt("right_mode", 0)])
        val edgesButton = findViewById<Button>(R.id.edgesButton)
        // Same mode index as the painting above, looked up in edgeArray.
        edgesButton.setText(edgeArray[sharedPrefs.getInt("mode", 0)])
        // Each edge choice stops the service, repaints, stores the new mode and then calls
        // addSliderBars once the service no longer shows as running, and its start check brings
        // the service back under the new mode.
        edgesButton.setOnClickListener{
            val popmenu = PopupMenu(this, edgesButton)
            popmenu.menuInflater.inflate(R.menu.edges_popup, popmenu.menu)
            popmenu.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    // Paints the mode 0 colors directly, so the preview updates even when the
                    // redraw below is skipped because the service is still listed.
                    R.id.full -> {
                        //user wants whole edges, so stop service if it's running
                        if (foregroundServiceRunning()) {
                            // stopService on SliderService stops it whichever of startService or
                            // startForegroundService started it.
                            stopService(serviceIntent)
                        }
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && sharedPrefs.getInt("lock_mode", 0) == 1) {
                            if (topLeftLinearLayout != null) {topLeftLinearLayout.setBackgroundColor(Color.parseColor("#78dbe1"))}
                            if (topMiddleLinearLayout != null) {topMiddleLinearLayout.setBackgroundColor(Color.parseColor("#78dbe1"))}
                            if (topRightLinearLayout != null) {topRightLinearLayout.setBackgroundColor(Color.parseColor("#78dbe1"))}
                            if (bottomLeftLinearLayout != null) {bottomLeftLinearLayout.setBackgroundColor(Color.parseColor("#78dbe1"))}
                            if (bottomMiddleLinearLayout != null) {bottomMiddleLinearLayout.setBackgroundColor(Color.parseColor("#78dbe1"))}
                            if (bottomRightLinearLayout != null) {bottomRightLinearLayout.setBackgroundColor(Color.parseColor("#78dbe1"))}
                        } else {
                            leftUpper.setBackgroundColor(Color.parseColor("#78dbe1"))
                            leftMiddle.setBackgroundColor(Color.parseColor("#78dbe1"))
                            leftLower.setBackgroundColor(Color.parseColor("#78dbe1"))
                            rightUpper.setBackgroundColor(Color.parseColor("#78dbe1"))
                            rightMiddle.setBackgroundColor(Color.parseColor("#78dbe1"))
                            rightLower.setBackgroundColor(Color.parseColor("#78dbe1"))
                        }
                        //set shared preference so service can grab the preferred mode
                        with (sharedPrefs.edit()) {
                            // apply() updates the in-memory preferences at once, so the
                            // addSliderBars call below already reads the new mode even before the
                            // disk write finishes.
                            putInt("mode", 0)
                            apply()
                        }
                        //start service if it isn't already running
                        if (!foregroundServiceRunning()) {
                            addSliderBars()
                        }
                    }
                    R.id.top_half -> {
                        //user wants top half of edges, so stop service if it's running
                        if (foregroundServiceRunning()) {
                            stopService(serviceIntent)
                        }
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && sharedPrefs.getInt("lock_mode", 0) == 1) {
                            if (topLeftLinearLayout != null) {topLeftLinearLayout.setBackgroundColor(Color.parseColor("#78dbe1"))}
                            if (topMiddleLinearLayout != null) {topMiddleLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                            if (topRightLinearLayout != null) {topRightLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                            if (bottomLeftLinearLayout != null) {bottomLeftLinearLayout.setBackgroundColor(Color.parseColor("#78dbe1"))}
                            if (bottomMiddleLinearLayout != null) {bottomMiddleLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                            if (bottomRightLinearLayout != null) {bottomRightLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                        } else {
                            leftUpper.setBackgroundColor(Color.parseColor("#78dbe1"))
                            leftMiddle.setBackgroundColor(Color.parseColor("#1b3953"))
                            leftLower.setBackgroundColor(Color.parseColor("#1b3953"))
                            rightUpper.setBackgroundColor(Color.parseColor("#78dbe1"))
                            rightMiddle.setBackgroundColor(Color.parseColor("#1b3953"))
                            rightLower.setBackgroundColor(Color.parseColor("#1b3953"))
                        }
                        //set shared preference so service can grab the preferred mode
                        with (sharedPrefs.edit()) {
                            putInt("mode", 1)
                            apply()
                        }
                        //start service if it isn't already running
                        if (!foregroundServiceRunning()) {
                            addSliderBars()
                        }
                    }
                    R.id.bottom_half -> {
                        //user wants bottom half of edges, so stop service if it's running
                        if (foregroundServiceRunning()) {
                            stopService(serviceIntent)
                        }
                        // Here the mode is stored before painting; the order has no effect because
                        // the painting code does not read the mode.
                        with (sharedPrefs.edit()) {
                            putInt("mode", 2)
                            apply()
                        }
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && sharedPrefs.getInt("lock_mode", 0) == 1) {
                            if (topLeftLinearLayout != null) {topLeftLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                            if (topMiddleLinearLayout != null) {topMiddleLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                            if (topRightLinearLayout != null) {topRightLinearLayout.setBackgroundColor(Color.parseColor("#78dbe1"))}
                            if (bottomLeftLinearLayout != null) {bottomLeftLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                            if (bottomMiddleLinearLayout != null) {bottomMiddleLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                            if (bottomRightLinearLayout != null) {bottomRightLinearLayout.setBackgroundColor(Color.parseColor("#78dbe1"))}
                        } else {
                            leftUpper.setBackgroundColor(Color.parseColor("#1b3953"))
                            leftMiddle.setBackgroundColor(Color.parseColor("#1b3953"))
                            leftLower.setBackgroundColor(Color.parseColor("#78dbe1"))
                            rightUpper.setBackgroundColor(Color.parseColor("#1b3953"))
                            rightMiddle.setBackgroundColor(Color.parseColor("#1b3953"))
                            rightLower.setBackgroundColor(Color.parseColor("#78dbe1"))
                        }
                        //start service if it isn't already running
                        if (!foregroundServiceRunning()) {
                            addSliderBars()
                        }
                    }
                    // Both Left and Both Right are premium. Without paid equal to 1, the tap opens
                    // the purchase flow and leaves mode, colors and service unchanged.
                    R.id.left -> {
                        //user wants left edge only
                        if (paid == null || paid != 1) {
                            // Uses details from the product query, which is assigned only after
                            // billing has answered successfully.
                            initiatePurchase(details) } else {
                        //user is premium, so stop service if it's running
                        if (foregroundServiceRunning()) {
                            stopService(serviceIntent)
                        }
                        with (sharedPrefs.edit()) {
                            putInt("mode", 3)
                            apply()
                        }
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && sharedPrefs.getInt("lock_mode", 0) == 1) {
                                if (topLeftLinearLayout != null) {topLeftLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                                if (topMiddleLinearLayout != null) {topMiddleLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                                if (topRightLinearLayout != null) {topRightLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                                if (bottomLeftLinearLayout != null) {bottomLeftLinearLayout.setBackgroundColor(Color.parseColor("#78dbe1"))}
                                if (bottomMiddleLinearLayout != null) {bottomMiddleLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                                if (bottomRightLinearLayout != null) {bottomRightLinearLayout.setBackgroundColor(Color.parseColor("#78dbe1"))}
                            } else {
                                leftUpper.setBackgroundColor(Color.parseColor("#78dbe1"))
                                leftMiddle.setBackgroundColor(Color.parseColor("#1b3953"))
                                leftLower.setBackgroundColor(Color.parseColor("#78dbe1"))
                                rightUpper.setBackgroundColor(Color.parseColor("#1b3953"))
                                rightMiddle.setBackgroundColor(Color.parseColor("#1b3953"))
                                rightLower.setBackgroundColor(Color.parseColor("#1b3953"))
                            }
                        //start service if it isn't already running
                        if (!foregroundServiceRunning()) {
                            addSliderBars()
                        }
                        }
                    }
                    // Premium-gated like the left option; on success it stores 4, which the
                    // captions below turn into Top and Bottom labels in portrait.
                    R.id.right -> {
                        //user wants right edge only
                        if (paid == null || paid != 1) {
                            initiatePurchase(details) } else {
                        //user is premium, so stop service if it's running
                        if (foregroundServiceRunning()) {
                            stopService(serviceIntent)
                        }
                        with (sharedPrefs.edit()) {
                            putInt("mode", 4)
                            apply()
                        }
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && sharedPrefs.getInt("lock_mode", 0) == 1) {
                                if (topLeftLinearLayout != null) {topLeftLinearLayout.setBackgroundColor(Color.parseColor("#78dbe1"))}
                                if (topMiddleLinearLayout != null) {topMiddleLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                                if (topRightLinearLayout != null) {topRightLinearLayout.setBackgroundColor(Color.parseColor("#78dbe1"))}
                                if (bottomLeftLinearLayout != null) {bottomLeftLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                                if (bottomMiddleLinearLayout != null) {bottomMiddleLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                                if (bottomRightLinearLayout != null) {bottomRightLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                            } else {
                                leftUpper.setBackgroundColor(Color.parseColor("#1b3953"))
                                leftMiddle.setBackgroundColor(Color.parseColor("#1b3953"))
                                leftLower.setBackgroundColor(Color.parseColor("#1b3953"))
                                rightUpper.setBackgroundColor(Color.parseColor("#78dbe1"))
                                rightMiddle.setBackgroundColor(Color.parseColor("#1b3953"))
                                rightLower.setBackgroundColor(Color.parseColor("#78dbe1"))
                            }
                        //start service if it isn't already running
                        if (!foregroundServiceRunning()) {
                            addSliderBars()
                        }
                        }
                    }
                    // Off stops the service and stores 5 without calling addSliderBars; its start
                    // check would skip mode 5 anyway.
                    R.id.off -> {
                        //user wants off
                        //stop service if it's running
                        if (foregroundServiceRunning()) {
                            stopService(serviceIntent)
                        }
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && sharedPrefs.getInt("lock_mode", 0) == 1) {
                            if (topLeftLinearLayout != null) {topLeftLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                            if (topMiddleLinearLayout != null) {topMiddleLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                            if (topRightLinearLayout != null) {topRightLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                            if (bottomLeftLinearLayout != null) {bottomLeftLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                            if (bottomMiddleLinearLayout != null) {bottomMiddleLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                            if (bottomRightLinearLayout != null) {bottomRightLinearLayout.setBackgroundColor(Color.parseColor("#1b3953"))}
                        } else {
                            leftUpper.setBackgroundColor(Color.parseColor("#1b3953"))
                            leftMiddle.setBackgroundColor(Color.parseColor("#1b3953"))
                            leftLower.setBackgroundColor(Color.parseColor("#1b3953"))
                            rightUpper.setBackgroundColor(Color.parseColor("#1b3953"))
                            rightMiddle.setBackgroundColor(Color.parseColor("#1b3953"))
                            rightLower.setBackgroundColor(Color.parseColor("#1b3953"))
                        }
                        //set shared preference so service can grab the preferred mode
                        with (sharedPrefs.edit()) {
                            putInt("mode", 5)
                            apply()
                        }
                    }
                    else -> {
                        //user selected something weird
                    }
                }
                // Runs after every branch, including the purchase prompt and unknown items, so the
                // button and captions show the stored mode rather than the tapped item.
                edgesButton.setText(edgeArray[sharedPrefs.getInt("mode", 0)])
                // Modes 3 and 4 use the two columns as top and bottom, so the captions become Top
                // and Bottom; the locked-landscape captions are set only at the end of
                // addSliderBars.
                leftEdgeText.setText(if (sharedPrefs.getInt("mode", 0)==3 || sharedPrefs.getInt("mode", 0)==4) "Top:" else "Left:")
                rightEdgeText.setText(if (sharedPrefs.getInt("mode", 0)==3 || sharedPrefs.getInt("mode", 0)==4) "Bottom:" else "Right:")
                true
            }
            popmenu.show()
            }

        /** for popup buttons **/

        //now, for left edge button
        leftEdgePopup.setOnClickListener{
            // A fresh popup is built on each tap, so the menu always starts from the inflated
            // resource.
            val popmenu = PopupMenu(this, leftEdgePopup)
            popmenu.menuInflater.inflate(R.menu.modes_popup, popmenu.menu)
            popmenu.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    // Stops the service, stores left_mode and restarts it unless edges are off.
                    // The addSliderBars call after the when also starts it if it is still not
                    // listed.
                    R.id.volume -> {
                        //user wants volume on this edge
                        //stop service if it's running
                        if (foregroundServiceRunning()) {
                            stopService(serviceIntent)
                        }
                            with (sharedPrefs.edit()) {
                                putInt("left_mode", 0)
                                apply()
                            }

                            if (!foregroundServiceRunning() && sharedPrefs.getInt("mode", 0) != 5) {
                                startService(serviceIntent)
                            }

                    }
                    R.id.brightness -> {
                        //user wants brightness on this edge
                        //stop service if it's running
                        if (foregroundServiceRunning()) {
                            stopService(serviceIntent)
                        }
                            with (sharedPrefs.edit()) {
                                putInt("left_mode", 1)
                                apply()
                            }

                            if (!foregroundServiceRunning() && sharedPrefs.getInt("mode", 0) != 5) {
                                startService(serviceIntent)
                            }
                    }
                    // Off on the left edge does not restart the service here; the addSliderBars
                    // call after the when does that when the mode is not 5.
                    R.id.off -> {
                        //user wants this edge off
                        //stop service if it's running
                        if (foregroundServiceRunning()) {
                            stopService(serviceIntent)
                        }
                            with (sharedPrefs.edit()) {
                                putInt("left_mode", 2)
                                apply()
                            }

                    }
                    else -> {
                        //gracefully ignore
                    }
                }
                // Shows the tapped item's title rather than a modeArray label, even for an item
                // the when ignored.
                leftEdgePopup.setText(item.title)
                // Redraws and, through the start check, brings the service back if it is still not
                // running and edges are not off.
                addSliderBars()
                true
            }
            popmenu.show()
        }
        //now, for right edge button
        rightEdgePopup.setOnClickListener{
            val popmenu = PopupMenu(this, rightEdgePopup)
            popmenu.menuInflater.inflate(R.menu.modes_popup, popmenu.menu)
            popmenu.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.volume -> {
                        //user wants volume on this edge
                        //stop service if it's running
                        if (foregroundServiceRunning()) {
                            stopService(serviceIntent)
                        }
                            with (sharedPrefs.edit()) {
                                putInt("right_mode", 0)
                                apply()
                            }

                            if (!foregroundServiceRunning() && sharedPrefs.getInt("mode", 0) != 5) {
                                startService(serviceIntent)
                            }

                    }
                    R.id.brightness -> {
                        //user wants brightness on this edge
                        //stop service if it's running
                        if (foregroundServiceRunning()) {
                            stopService(serviceIntent)
                        }
                            with (sharedPrefs.edit()) {
                                putInt("right_mode", 1)
                                apply()
                            }

                            if (!foregroundServiceRunning() && sharedPrefs.getInt("mode", 0) != 5) {
                                startService(serviceIntent)
                            }
                    }
                    // Unlike the left popup, Off on the right edge restarts the service directly
                    // before the redraw.
                    R.id.off -> {
                        //user wants this edge off
                        //stop service if it's running
                        if (foregroundServiceRunning()) {
                            stopService(serviceIntent)
                        }
                            with (sharedPrefs.edit()) {
                                putInt("right_mode", 2)
                                apply()
                            }
                            if (!foregroundServiceRunning() && sharedPrefs.getInt("mode", 0) != 5) {
                                startService(serviceIntent)
                            }
                    }
                    else -> {
                        //gracefully ignore
                    }
                }
                rightEdgePopup.setText(item.title)
                addSliderBars()
                true
            }
            popmenu.show()
        }
        //init vibration view to see if enabled
        val vibrationSwitch: Switch = findViewById<Switch>(R.id.vibrationSwitch)
        // Only checks the switch when the stored value is 1 and never unchecks it here, so a
        // repeated call leaves a view that is already unchecked as it is.
        if (sharedPrefs.getInt("vibe_mode", 0)==1) {
            vibrationSwitch.setChecked(true)
        }
        // Stops the service, saves vibe_mode and starts the service again unless edges are off, so
        // the service starts again with the saved value.
        vibrationSwitch.setOnCheckedChangeListener { buttonView, buttonState ->
            if (foregroundServiceRunning()) {
                stopService(serviceIntent)
            }
            if (buttonState) {
                with(sharedPrefs.edit()) {
                    putInt("vibe_mode", 1)
                    apply()
                }
            } else {
                with(sharedPrefs.edit()) {
                    putInt("vibe_mode", 0)
                    apply()
                }
            }
            if (!foregroundServiceRunning() && sharedPrefs.getInt("mode", 0) != 5) {
                startService(serviceIntent)
            }
        }
        //init wider view to see if enabled
        val widerSwitch: Switch = findViewById<Switch>(R.id.widerSwitch)
        if (sharedPrefs.getInt("wide_mode", 0)==1) {
            widerSwitch.setChecked(true)
        }
        //stop service, save the setting and redraw the bars
        widerSwitch.setOnCheckedChangeListener { buttonView, buttonState ->
            if (foregroundServiceRunning()) {
                stopService(serviceIntent)
            }
            if (buttonState) {
                with(sharedPrefs.edit()) {
                    putInt("wide_mode", 1)
                    apply()
                }
            } else {
                with(sharedPrefs.edit()) {
                    putInt("wide_mode", 0)
                    apply()
                }
            }
            // addSliderBars resizes the bars from the saved value and, through its start check,
            // restarts the service.
            addSliderBars()
        }

        //init lock view to see if enabled
        val lockSwitch: Switch = findViewById<Switch>(R.id.lockSwitch)
        if (sharedPrefs.getInt("lock_mode", 0)==1) {
            lockSwitch.setChecked(true)
        }
        //stop service, save the setting, redraw the bars and restart the service
        if (lockSwitch != null) {
            // Saves lock_mode and repaints so the preview switches between side tables and
            // horizontal bars. addSliderBars usually restarts the service already, so the check
            // below starts it only if it is still not listed.
            lockSwitch.setOnCheckedChangeListener { buttonView, buttonState ->
                if (foregroundServiceRunning()) {
                    stopService(serviceIntent)
                }
                if (buttonState) {
                    with(sharedPrefs.edit()) {
                        putInt("lock_mode", 1)
                        apply()
                        // Called after apply() so the redraw reads the new lock_mode from memory.
                        addSliderBars()
                    }
                } else {
                    with(sharedPrefs.edit()) {
                        putInt("lock_mode", 0)
                        apply()
                        addSliderBars()
                    }
                }
                if (!foregroundServiceRunning() && sharedPrefs.getInt("mode", 0) != 5) {
                    startService(serviceIntent)
                }
            }
        }

            // Initialize the toggle for brightness mode
            val brightnessMode = getBrightnessMode()

            // Check the brightness mode and set the initial state of the toggle
            if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                // The system brightness is set to automatic, set the toggle state to true
                brightSwitch.isChecked = true
            } else {
                // The system brightness is set to manual, set the toggle state to false
                brightSwitch.isChecked = false
            }

            // Set a listener for the toggle change
            brightSwitch.setOnCheckedChangeListener { buttonView, buttonState ->
                if (buttonState) {
                    // The switch is turned on, so initially show the pop-up dialog about how it works
                    brightnessExplained = getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE).getBoolean("explained", false)
                    // Shows the explanation once: the "explained" flag is stored as true right
                    // after the dialog opens, so later toggles skip it.
                    if (brightnessExplained!=true) {
                        showBrightnessDialog()
                        with(sharedPrefs.edit()) {
                            putBoolean("explained", true)
                            apply()
                        }
                    }
                    // Then, set the brightness mode to automatic
                    Settings.System.putInt(
                        contentResolver,
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                    )

                } else {
                    // Set the brightness mode to manual
                    Settings.System.putInt(
                        contentResolver,
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                    )
                }
            }

        // The boot option is offered only when paid is exactly 1; null and 0 both hide it.
        if (paid==null||paid!=1) {
            findViewById<LinearLayout>(R.id.bootLayout).visibility= View.GONE
        } else {
            findViewById<LinearLayout>(R.id.bootLayout).visibility= View.VISIBLE
                  val bootSwitch: Switch = findViewById<Switch>(R.id.bootSwitch)
            if (sharedPrefs.getInt("boot_mode",0)==1) {
                bootSwitch.setChecked(true)
            }
            if (bootSwitch != null) {
                // Stores boot_mode only; this listener does not stop or restart the service.
                bootSwitch.setOnCheckedChangeListener { buttonView, buttonState ->
                            if (buttonState) {
                                with(sharedPrefs.edit()) {
                                    putInt("boot_mode",1)
                                    apply()
                                }
                            } else {
                                with(sharedPrefs.edit()) {
                                    putInt("boot_mode",0)
                                    apply()
                                }
                            }
                }
            }
        }
        } else {
            // Reached when overlay or write-settings permission is missing. No listeners above are
            // attached, and each onResume repeats the check, opening this screen again while
            // either permission is still missing.
            val intent = Intent(this, PermissionsActivity::class.java)
            startActivity(intent)
        }

        // The help button is wired whether or not permissions are granted.
        findViewById<Button>(R.id.helpButton).setOnClickListener {
            val intent = Intent(this, HelpActivity::class.java)
            startActivity(intent)
        }

        // The buy button shows until paid is exactly 1, so it is visible during the first pass
        // while the purchase query is pending.
        val showBuyButton = paid==null||paid!=1
        if (showBuyButton) {
            findViewById<TextView>(R.id.buyButton).setVisibility(View.VISIBLE)
        } else {
            findViewById<TextView>(R.id.buyButton).setVisibility(View.GONE)
        }

        // The tap needs details to have been assigned by the product query.
        findViewById<TextView>(R.id.buyButton).setOnClickListener {
            initiatePurchase(details)
        }
        //set right and left edge text based on selected mode
        leftEdgeText.setText(if (sharedPrefs.getInt("mode", 0)==3 || sharedPrefs.getInt("mode", 0)==4) "Top:" else "Left:")
        rightEdgeText.setText(if (sharedPrefs.getInt("mode", 0)==3 || sharedPrefs.getInt("mode", 0)==4) "Bottom:" else "Right:")

        // In locked landscape the bars run along the top and bottom, so modes 0 to 2 label the
        // controls Bottom and Top, and modes 3 and 4 label them Left and Right; mode 5 keeps the
        // captions set just above.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && sharedPrefs.getInt("lock_mode", 0) == 1) {
            val mode = sharedPrefs.getInt("mode", 0)
            if (mode in 0..2) {
                leftEdgeText.setText("Bottom:")
                rightEdgeText.setText("Top:")
            } else if (mode in 3..4) {
                leftEdgeText.setText("Left:")
                rightEdgeText.setText("Right:")
            }
        }
    }

    /**
     * Converts using the system display density, rounding to the nearest pixel; for example, 14 dp
     * at density 3.0 gives 42 pixels.
     */
    private fun dpToPx(dp: Int): Int {
        return Math.round(dp * Resources.getSystem().displayMetrics.density)
    }

    /**
     * A one-button informational dialog; the caller, not this method, records that it has been
     * shown.
     */
    private fun showBrightnessDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Auto Brightness mode")
            .setMessage("Hey, real quick, just a one-time pop-up to explain the autobrightness switch: When you open the app, by its nature, it turns the brightness mode to 'manual' so it can enable you to change it yourself by sliding up and down the screen. You might not want this though. So if you turn on this switch, you can have one slider \"off\" and one for volume, and the brightness mode will stay in auto/adaptive mode. If you turn on the switch and have one slider for brightness, your brightness mode will remain in auto/adaptive until you slide along the slider, in which case the mode will be turned to manual until you either turn the autobrightness switch back on, or turn autobrightness back on from your notification shade.")
            .setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Connects the client, then runs two independent async queries: product details fill details,
     * and the purchase list sets paid, stores it and triggers a redraw. The two can finish in
     * either order.
     */
    private fun initBilling() {
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // For any other setup result only a toast is shown; paid stays null, so the screen
                // keeps its non-premium layout without ads.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                            .setProductList(
                                ImmutableList.of(
                                    QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId("premium")
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build()))
                            .build()

                    // details stays unassigned if this query fails or returns an empty list.
                    billingClient!!.queryProductDetailsAsync(
                        queryProductDetailsParams) {
                            billingResult,
                            productDetailsList ->
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                            !productDetailsList.isEmpty()) {
                                // Only the first entry is kept; the query asks for one product id.
                                details = productDetailsList.get(0);
                            }
                    }

                    // Only an OK response changes paid; on any other result the field keeps its
                    // previous value.
                    billingClient!!.queryPurchasesAsync(BillingClient.ProductType.INAPP) {
                        billingResult,
                        purchases ->
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            // A purchase counts when its skus list contains "premium"; a single
                            // match is enough.
                            var ownsPremium = false
                            purchases.forEach { purchase ->
                                if (purchase.skus.contains("premium")) {
                                    ownsPremium = true
                                }
                            }
                            val sharedPrefs = getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE)
                            with(sharedPrefs.edit()) {
                                if (ownsPremium) {
                                    // The field and the stored "paid" value are set together.
                                    paid = 1
                                    putInt("paid", paid!!)
                                    apply()
                                } else {
                                    // A successful query with no premium purchase sets 0, which
                                    // makes the next redraw load ads.
                                    paid = 0
                                    putInt("paid", paid!!)
                                    apply()
                                }
                            }

                            // runOnUiThread makes the redraw, which touches views, run on the main
                            // thread whichever thread delivers this callback.
                            runOnUiThread {
                                addSliderBars()
                            }
                        }
                    }
                } else {
                    Toast.makeText(this@MainActivity,
                        "Not connected to google play billing",
                        Toast.LENGTH_SHORT
                        ).show()
                }
            }
            // Reconnects by repeating the whole setup, which reruns both queries and the redraw.
            override fun onBillingServiceDisconnected() {
                // Reconnect to Google Play billing
                initBilling();
            }
        })
    }

    /**
     * Opens the purchase sheet for the single product in details; the outcome arrives at
     * purchasesUpdatedListener, not here.
     */
    private fun initiatePurchase(productDetails: ProductDetails) {
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build()
        )

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        billingClient!!.launchBillingFlow(this, billingFlowParams)
    }

    /**
     * Only PURCHASED grants premium: it acknowledges the purchase if needed, stops the service,
     * stores paid 1 and recreates the activity. PENDING and every other state show a toast only.
     */
    private fun handlePurchase(purchase: Purchase) {
        when(purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> {
                // The acknowledgement is sent once per purchase; the listener takes no action on
                // any response code.
                if (!purchase.isAcknowledged) {
                    val listener =
                        AcknowledgePurchaseResponseListener { billingResult ->
                            when (billingResult.responseCode) {
                                BillingClient.BillingResponseCode.OK -> {
                                }
                            }
                        }

                    // With a null client no acknowledgement is sent, but premium is still stored
                    // and the activity recreated.
                    billingClient?.acknowledgePurchase(
                        AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build(), listener)
                }
                val sharedPrefs = getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE)
                //stop service and set permission state
                if (foregroundServiceRunning()) {
                    // Stopped here so the recreated screen's addSliderBars can start it again.
                    stopService(Intent(this, SliderService::class.java))
                }
                with (sharedPrefs.edit()) {
                    putInt("paid", 1)
                    apply()
                }
                // The new instance starts with paid null, and its own purchase query sets the
                // field; the stored value written above is not read back in this activity.
                recreate()
            }
            // Pending purchases leave paid and the stored value unchanged.
            Purchase.PurchaseState.PENDING -> {
                Toast.makeText(this,
                "Pending",
                Toast.LENGTH_SHORT
                ).show()
            }
            else -> {
                Toast.makeText(this,
                "Failed",
                Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
    /**
     * Runs in place of a restart only for configuration changes the manifest lets this activity
     * handle. It reinflates main_layout so resources for the new configuration apply, rebinds
     * brightSwitch to the new view, and lets addSliderBars rebind the rest and restart the
     * service.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig);
        val serviceIntent = Intent(this, SliderService::class.java)
        if (foregroundServiceRunning()) {
            // Stopped so that addSliderBars below starts it again.
            stopService(serviceIntent)
        }
        setContentView(R.layout.main_layout)
        brightSwitch = findViewById(R.id.brightSwitch)
        addSliderBars();
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate and on every return to the screen, for example from
        // PermissionsActivity, HelpActivity or the purchase sheet, re-checking permissions and
        // reapplying the stored settings.
        addSliderBars()
        // Catches brightness mode changes made while the activity was not in the foreground.
        updateBrightnessSwitchState()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the registration in onCreate. The observer is an inner class holding this
        // activity and is registered on the application's resolver, so skipping this would keep
        // the activity alive.
        unregisterBrightnessModeObserver()
    }

    /**
     * When the checked state actually changes, the switch's current listener runs; if that is the
     * addSliderBars listener, a system change to automatic can show the one-time dialog.
     */
    private fun updateBrightnessSwitchState() {
        val brightnessMode = getBrightnessMode()
        brightSwitch.isChecked = brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
    }

    private fun registerBrightnessModeObserver() {
        val contentResolver = applicationContext.contentResolver
        val brightnessModeUri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE)
        // notifyForDescendants true also reports changes to URIs below this one.
        contentResolver.registerContentObserver(brightnessModeUri, true, brightnessModeObserver)
    }

    private fun unregisterBrightnessModeObserver() {
        val contentResolver = applicationContext.contentResolver
        contentResolver.unregisterContentObserver(brightnessModeObserver)
    }

    /**
     * onChange is delivered on the handler's looper, the main one, so the switch update runs on
     * the UI thread.
     */
    inner class BrightnessModeObserver(handler: Handler) : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            super.onChange(selfChange, uri)

            updateBrightnessSwitchState()
        }
    }

    /**
     * Scans running services for SliderService by its fully qualified class name. On recent
     * Android versions getRunningServices lists only this app's own services, which is all this
     * check needs. The string must be updated if the service class is renamed or moved, or the
     * method returns false every time.
     */
    private fun foregroundServiceRunning(): Boolean {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.privero.edgecontrol.SliderService" == service.service.className) {
                return true
            }
        }
        return false
    }
}
