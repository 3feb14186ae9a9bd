/*
 * Runs as a foreground service that places thin, transparent touch strips on the screen edges as
 * overlay windows and turns swipes on them into music-volume or screen-brightness steps.
 * onStartCommand reads every setting into fields, posts the ongoing notification, removes any
 * strips still attached and builds a new pair through addPortraitSliderBars or
 * addLandscapeSliderBars. onConfigurationChanged repeats that removal and rebuild when the
 * orientation changes, and onDestroy removes the strips. Settings are read only in onStartCommand,
 * so a changed preference takes effect on the next start command.
 */
package com.privero.edgecontrol

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.AudioManager
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

/**
 * Holds one left and one right strip at a time. Each builder call replaces both view objects, so
 * only the latest pair can be reached through the fields.
 */
class SliderService : Service() {
    /**
     * Set by each builder before its first addView. The removal code touches it only when a view
     * field is non-null, and only a builder sets those fields.
     */
    private lateinit var windowManager: WindowManager
    private var leftOverlayView: View? = null
    private var rightOverlayView: View? = null
    /**
     * Created only when paid is 0. onTick does nothing, so the timer's only job is to call
     * stopSelf when it runs out.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * 0 starts the stop timer in onStartCommand. 1 unlocks edge modes 3 and 4.
     */
    private var paid : Int? = 0
    /**
     * 1 and 2 give half-length strips, and 3 and 4 rearrange both strips, but only when paid is 1.
     * 5 adds no strips. Any other value, such as the default 0, uses the !in 1..5 branches.
     */
    private var edgeMode : Int? = 0
    /**
     * Action of the left strip. 0 steps music volume and 1 steps brightness. 2 or any other value
     * gives swipes no effect, and 2 also suppresses the haptic tick.
     */
    private var leftMode : Int? = 0
    /**
     * Same choices as leftMode, for the right strip.
     */
    private var rightMode : Int? = 0
    /**
     * 1 turns on a key-press haptic tick when a strip is first touched.
     */
    private var vibeMode : Int? = 0
    /**
     * 1 thickens the strips from 14 dp to 18 dp.
     */
    private var wideMode : Int? = 0
    /**
     * 1 makes a non-portrait screen use addLandscapeSliderBars. Any other value builds the
     * portrait layout in every orientation.
     */
    private var lockMode : Int? = 0

    /**
     * A missing key reads as 0. With every key missing, the service runs unpaid with the timer,
     * uses volume on both strips and takes the default edge layout.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        paid = getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE).getInt("paid",0)
        edgeMode = getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE).getInt("mode",0)
        leftMode = getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE).getInt("left_mode",0)
        rightMode = getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE).getInt("right_mode",0)
        vibeMode = getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE).getInt("vibe_mode",0)
        wideMode = getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE).getInt("wide_mode",0)
        lockMode = getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE).getInt("lock_mode",0)
        // The ID string is also the channel's visible name. Creating a channel that already exists
        // with the same values has no further effect on later starts.
        val CHANNEL_ID = "Foreground Service ID"
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_ID,
            NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        val notificationBuilder: Notification.Builder = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentText("Edge Control")
            .setContentTitle("Running")
        // Each start passes the same ID 1001, so later starts update the one notification instead
        // of adding another.
        startForeground(1001, notificationBuilder.build())
        // A repeated start replaces the bars of the last one instead of leaving them on screen.
        if (leftOverlayView?.parent != null) windowManager.removeView(leftOverlayView)
        if (rightOverlayView?.parent != null) windowManager.removeView(rightOverlayView)
        // Portrait always gets the portrait strips. In any other orientation lockMode decides.
        // With lockMode other than 1, the portrait layout is built from the landscape screen's
        // metrics, since the builders read displayMetrics when called.
        if(resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            addPortraitSliderBars()
        }else{
            if(lockMode != 1) {
                addPortraitSliderBars()
            }
            else{
                addLandscapeSliderBars()
            }
        }
        // Without a purchase the service stops itself after 72 hours
        if(paid == 0){
            // 259200000 ms with a 1000 ms tick interval. Each start with paid 0 creates and starts
            // a new timer and stores it in the field.
            countDownTimer = object : CountDownTimer(259200000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                }

                // stopSelf leads to onDestroy, where the strips are removed.
                override fun onFinish() {
                    stopSelf()
                }
            }
            countDownTimer!!.start()
        }

        // Service's default result asks the system to recreate the service after it is killed.
        // onStartCommand then runs again with a null intent, and this method never reads the
        // intent.
        return super.onStartCommand(intent, flags, startId)
    }
    /**
     * Uses the system-wide density, not this service's resources, and rounds to the nearest pixel.
     * At density 2.75, 14 dp gives 38.5, rounded to 39, and 18 dp gives 49.5, rounded to 50.
     */
    fun dpToPx(dp: Int): Int {
        val density = Resources.getSystem().displayMetrics.density
        return Math.round(dp * density)
    }

    /**
     * Runs after stopSelf, including the timer's call, and when the system destroys the service.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Mode 5 is skipped here, as in onConfigurationChanged. A bar that was never added (modes 3
        // and 4 without a purchase) has no parent and is not removed.
        if (edgeMode != 5 ) {
            if (leftOverlayView?.parent != null) {
                windowManager.removeView(leftOverlayView)
            }
            if (rightOverlayView != null) {
                windowManager.removeView(rightOverlayView)
            }
        }
    }

    /**
     * Sizes and offsets are fixed from displayMetrics when the strips are built, so a turn of the
     * screen tears both down and builds them again for the new shape. The rebuild uses the
     * settings read at the last start.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (edgeMode != 5) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (leftOverlayView?.parent != null) {
                    windowManager.removeView(leftOverlayView)
                }
                if (rightOverlayView != null) {
                    windowManager.removeView(rightOverlayView)
                }
                addPortraitSliderBars()
            } else {

                if (leftOverlayView?.parent != null) {
                    windowManager.removeView(leftOverlayView)
                }
                if (rightOverlayView != null) {
                    windowManager.removeView(rightOverlayView)
                }
                // Same rule as in onStartCommand. Landscape strips are built only when lockMode is
                // 1.
                if(lockMode != 1) {
                    addPortraitSliderBars()
                }
                else{
                    addLandscapeSliderBars()
                }
            }
        }
    }
    /**
     * Builds a new pair of strips as vertical windows, adds them according to edgeMode and
     * attaches the swipe listeners. The previous pair must be removed first, because the fields
     * are overwritten and the old views can't be reached through them afterwards.
     */
    private fun addPortraitSliderBars() {
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        leftOverlayView = View(this)
        rightOverlayView = View(this)
        leftOverlayView?.setBackgroundColor(Color.TRANSPARENT)
        rightOverlayView?.setBackgroundColor(Color.TRANSPARENT)
        // TYPE_APPLICATION_OVERLAY is the overlay type from Android 8.0 on, and TYPE_PHONE is used
        // before that. Both need the app to be allowed to draw over other apps.
        val layoutType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_PHONE
        }
        // FLAG_NOT_FOCUSABLE keeps key input with the app behind. Touches outside the strip also
        // pass to other windows, while touches inside it reach the strip.
        var layoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            layoutType,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        // The gravity has no vertical part, so the window is centered vertically and y moves it
        // from that center: negative moves it up, positive moves it down. x is measured from the
        // start edge.
        layoutParams.gravity = Gravity.START
        layoutParams.x = -resources.displayMetrics.widthPixels
        layoutParams.y = -resources.displayMetrics.heightPixels
        // Strip thickness. The height stays WRAP_CONTENT unless a mode below sets it.
        layoutParams.width = if(wideMode != 1) dpToPx(14) else dpToPx(18)
        when (edgeMode) {
            // Any value outside 1 to 5 keeps these offsets and adds the left strip with no height
            // set.
            !in 1..5 -> {
                layoutParams.gravity = Gravity.START
                layoutParams.x = -resources.displayMetrics.widthPixels
                layoutParams.y = -resources.displayMetrics.heightPixels
                layoutParams.width = dpToPx(if(wideMode != 1) 14 else 18)
                windowManager.addView(leftOverlayView, layoutParams)
            }

            1 -> {
                // Mode 1 uses a half-height strip moved up by half the screen. At a height of 2400
                // px the strip is 1200 px tall with y = -1200.
                layoutParams.height = (resources.displayMetrics.heightPixels / 2)
                layoutParams.y = -(resources.displayMetrics.heightPixels / 2)
                windowManager.addView(leftOverlayView, layoutParams)
            }

            2 -> {
                // Mode 2 at 2400 px: 2400 / 2.08 = 1153.8, truncated to 1153 px tall. y = 1200 -
                // 40 = 1160 moves the strip below the center.
                layoutParams.height = (resources.displayMetrics.heightPixels / 2.08).toInt()
                layoutParams.y = (resources.displayMetrics.heightPixels / 2) - 40
                windowManager.addView(leftOverlayView, layoutParams)
            }

            3 -> {
                // Modes 3 and 4 add the left strip only when paid is 1. Otherwise the view gets no
                // parent, and the listener set on it below never receives touches.
                if (paid == 1) {
                    layoutParams.height =
                        (resources.displayMetrics.heightPixels / 2.08).toInt()
                    layoutParams.x = -resources.displayMetrics.widthPixels
                    layoutParams.y = -resources.displayMetrics.heightPixels
                    windowManager.addView(leftOverlayView, layoutParams)
                }
            }

            4 -> {
                if (paid == 1) {
                    // Mode 4 moves the left strip to the end edge and up by the whole height, so
                    // both strips share that edge.
                    layoutParams.gravity = Gravity.END
                    layoutParams.height =
                        (resources.displayMetrics.heightPixels / 2.08).toInt()
                    layoutParams.x = -resources.displayMetrics.widthPixels
                    layoutParams.y = -resources.displayMetrics.heightPixels
                    windowManager.addView(leftOverlayView, layoutParams)
                }
            }

            5 -> {
            }
        }
        // A fresh params object for the right strip, so none of the left strip's values carry
        // over.
        layoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            layoutType,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )

        // These defaults are used unchanged when modes 3 and 4 run unpaid, because their branches
        // then set nothing.
        layoutParams.gravity = Gravity.END
        layoutParams.y = -resources.displayMetrics.heightPixels
        layoutParams.width = dpToPx(if(wideMode != 1) 14 else 18)
        when (edgeMode) {
            // With gravity END, x is measured from the end edge.
            !in 1..5 -> {
                layoutParams.gravity = Gravity.END
                layoutParams.x = -resources.displayMetrics.widthPixels
                layoutParams.y = -resources.displayMetrics.heightPixels
            }

            1 -> {
                layoutParams.height = resources.displayMetrics.heightPixels / 2
                layoutParams.y = -(resources.displayMetrics.heightPixels / 2)
            }

            2 -> {
                layoutParams.height = (resources.displayMetrics.heightPixels / 2.08).toInt()
                layoutParams.y = (resources.displayMetrics.heightPixels / 2) - 40
            }

            3 -> {
                if (paid == 1) {
                    // Mode 3 moves the right strip to the start edge and below the center. At 2400
                    // px, y = 1153 - 40 = 1113, while the left strip was moved up.
                    layoutParams.gravity = Gravity.START
                    layoutParams.height =
                        (resources.displayMetrics.heightPixels / 2.08).toInt()
                    layoutParams.y = (resources.displayMetrics.heightPixels / 2.08).toInt() - 40
                }
            }

            4 -> {
                if (paid == 1) {
                    // Mode 4 keeps both strips on the end edge. The left one is moved up and this
                    // one is moved down by the same 1113 px as in mode 3.
                    layoutParams.gravity = Gravity.END
                    layoutParams.height =
                        (resources.displayMetrics.heightPixels / 2.08).toInt()
                    layoutParams.x = -resources.displayMetrics.widthPixels
                    layoutParams.y =
                        (resources.displayMetrics.heightPixels / 2.08).toInt() - 40
                }
            }
        }
        // Unlike the left bar, the right bar is added after the when block, in every mode but Off
        // (5), which has no bars.
        if (edgeMode != 5) {
            windowManager.addView(rightOverlayView, layoutParams)
        }
        // One anchor shared by both listeners, since both lambdas capture this local. Each
        // ACTION_DOWN resets it, so a touch on either strip starts from its own point.
        var initialY = 0f
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Returning true on ACTION_DOWN is what lets the strip receive the MOVE events that
        // follow.
        leftOverlayView?.setOnTouchListener(View.OnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    initialY = event.rawY
                    if(vibeMode == 1) {
                        if (leftMode != 2) {
                            leftOverlayView!!.performHapticFeedback(
                                HapticFeedbackConstants.VIRTUAL_KEY
                            )
                        }
                    }
                    return@OnTouchListener true
                }
                MotionEvent.ACTION_MOVE -> {
                    // rawY grows downward, so a downward swipe lowers. Each 10 px of travel gives
                    // one step and re-anchors. From rawY 500, a move to 512 lowers once and
                    // re-anchors at 512, and a move back to 505 does nothing because 7 is under
                    // 10.
                    if (event.rawY - initialY >= 10) {
                        if(leftMode == 0) {
                            // FLAG_SHOW_UI shows the system volume panel on each step.
                            audioManager.adjustStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI
                            )
                        }
                        else if(leftMode == 1){
                            // Brightness mode is set to manual. Adaptive brightness would otherwise
                            // override the value written below.
                            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                            // Writing brightness needs the app to be allowed to modify system
                            // settings. One step is 10 units. A result of 0 or below is not
                            // written, so from 10 the value stays at 10.
                            val brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS)-10
                            if (brightness > 0) {
                                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS,brightness)
                            }
                        }
                        initialY = event.rawY
                    }
                    // This check runs after the lower check. If that one fired, the anchor now
                    // equals rawY and the difference is 0, so a single event never gives both
                    // steps.
                    if (initialY - event.rawY >= 10) {
                        if(leftMode == 0) {
                            audioManager.adjustStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI
                            )
                        }
                        else if(leftMode == 1){
                            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                            val brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS)+10
                            // Written only while the sum stays under 256. From 250 the sum is 260,
                            // which is skipped, so the value stays at 250.
                            if (brightness < 256) {
                                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS,brightness)
                            }
                        }
                        initialY = event.rawY
                    }
                    return@OnTouchListener true
                }
            }
            // Other actions, such as ACTION_UP, are consumed with no effect.
            true
        })

        // Same handling as the left strip, using rightMode and vibrating rightOverlayView.
        rightOverlayView?.setOnTouchListener(View.OnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    initialY = event.rawY
                    if(vibeMode == 1) {
                        if (rightMode != 2) {
                            rightOverlayView!!.performHapticFeedback(
                                HapticFeedbackConstants.VIRTUAL_KEY
                            )
                        }
                    }
                    return@OnTouchListener true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (event.rawY - initialY >= 10) {
                        if(rightMode == 0) {
                            audioManager.adjustStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI
                            )
                        }
                        else if(rightMode == 1){
                            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                            val brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS)-10
                            if (brightness > 0) {
                                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS,brightness)
                            }
                        }
                        initialY = event.rawY
                    }
                    if (initialY - event.rawY >= 10) {
                        if(rightMode == 0) {
                            audioManager.adjustStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI
                            )
                        }
                        else if(rightMode == 1){
                            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                            val brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS)+10
                            if (brightness < 256) {
                                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS,brightness)
                            }
                        }
                        initialY = event.rawY
                    }
                    return@OnTouchListener true
                }
            }
            true
        })

    }

    /**
     * Builds the pair as horizontal strips: thickness goes into height, length into width, and
     * swipes are read along rawX. As in the portrait builder, the previous pair must already be
     * removed.
     */
    private fun addLandscapeSliderBars() {
        // Switches brightness to manual on every landscape build, before any swipe and whatever
        // leftMode and rightMode are.
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        leftOverlayView = View(this)
        rightOverlayView = View(this)
        leftOverlayView?.setBackgroundColor(Color.TRANSPARENT)
        rightOverlayView?.setBackgroundColor(Color.TRANSPARENT)
        val layoutType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_PHONE
        }
        var layoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            layoutType,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        // The axes are crossed from the portrait layout. On a 2400 by 1080 screen, y = 2400 moves
        // the strip down from center and x = -1080 moves it past the start edge.
        layoutParams.gravity = Gravity.START
        layoutParams.y = resources.displayMetrics.widthPixels
        layoutParams.x = -resources.displayMetrics.heightPixels
        layoutParams.height = if(wideMode != 1) dpToPx(14) else dpToPx(18)
        when (edgeMode) {
            !in 1..5 -> {
                layoutParams.gravity = Gravity.START
                layoutParams.x = -resources.displayMetrics.heightPixels
                // The default mode makes the strip span the full screen width.
                layoutParams.width = resources.displayMetrics.widthPixels
                windowManager.addView(leftOverlayView, layoutParams)
            }

            1 -> {
                // Mode 1 uses a half-width strip. At 2400 px wide it is 1200 px long and stays at
                // the base offsets.
                layoutParams.width = resources.displayMetrics.widthPixels / 2
                windowManager.addView(leftOverlayView, layoutParams)
            }

            2 -> {
                layoutParams.width = resources.displayMetrics.widthPixels / 2
                // Mode 2 sets x = 1200 at 2400 px wide, which moves the half strip to the right
                // half.
                layoutParams.x = resources.displayMetrics.widthPixels / 2
                windowManager.addView(leftOverlayView, layoutParams)
            }

            3 -> {
                if (paid == 1) {
                    layoutParams.width = resources.displayMetrics.widthPixels / 2
                    windowManager.addView(leftOverlayView, layoutParams)
                }
            }

            4 -> {
                if (paid == 1) {
                    // Mode 4 flips the left strip's y to minus the width, moving it up instead of
                    // down.
                    layoutParams.y = -resources.displayMetrics.widthPixels
                    layoutParams.width = resources.displayMetrics.widthPixels / 2
                    windowManager.addView(leftOverlayView, layoutParams)
                }
            }

            5 -> {
            }
        }
        layoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            layoutType,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        layoutParams.gravity = Gravity.START
        layoutParams.x = -resources.displayMetrics.heightPixels
        layoutParams.height = if(wideMode != 1) dpToPx(14) else dpToPx(18)
        when (edgeMode) {
            !in 1..5 -> {
                layoutParams.gravity = Gravity.START
                layoutParams.x = -resources.displayMetrics.heightPixels
                // The default mode moves the right strip up by the width, opposite to the left
                // one's downward offset.
                layoutParams.y = -resources.displayMetrics.widthPixels
                layoutParams.width = resources.displayMetrics.widthPixels
            }

            1 -> {
                layoutParams.width = resources.displayMetrics.widthPixels / 2
                // Modes 1 and 2 move the right strip up by the height. Mode 2 also shifts it to
                // the right half, like the left strip.
                layoutParams.y = -resources.displayMetrics.heightPixels
            }

            2 -> {
                layoutParams.width = resources.displayMetrics.widthPixels / 2
                layoutParams.y = -resources.displayMetrics.heightPixels
                layoutParams.x = resources.displayMetrics.widthPixels / 2
            }

            3 -> {
                if (paid == 1) {
                    layoutParams.width = resources.displayMetrics.widthPixels / 2
                    layoutParams.x = resources.displayMetrics.widthPixels / 2
                    // Mode 3 puts both half strips on the lower side: the left one on the left
                    // half, and this one on the right half with y equal to the height.
                    layoutParams.y = resources.displayMetrics.heightPixels
                }
            }

            4 -> {
                if (paid == 1) {
                    layoutParams.width = resources.displayMetrics.widthPixels / 2
                    layoutParams.x = resources.displayMetrics.widthPixels / 2
                    // Mode 4 puts both half strips on the upper side, with the left one on the
                    // left half and this one on the right half.
                    layoutParams.y = -resources.displayMetrics.heightPixels
                }
            }
        }
        if (edgeMode != 5) {
            windowManager.addView(rightOverlayView, layoutParams)
        }
        // As in portrait, one anchor is shared by both listeners and reset on each ACTION_DOWN.
        var initialX = 0f
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        leftOverlayView?.setOnTouchListener(View.OnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    initialX = event.rawX
                    if(vibeMode == 1) {
                        if (leftMode != 2) {
                            leftOverlayView!!.performHapticFeedback(
                                HapticFeedbackConstants.VIRTUAL_KEY
                            )
                        }
                    }
                    return@OnTouchListener true
                }
                MotionEvent.ACTION_MOVE -> {
                    // rawX grows to the right. A leftward swipe of 10 px lowers, a rightward one
                    // raises, and each step re-anchors, as in the portrait listeners.
                    if (initialX - event.rawX >= 10) {
                        if(leftMode == 0) {
                            audioManager.adjustStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI
                            )
                        }
                        else if(leftMode == 1){
                            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                            val brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS)-10
                            if (brightness > 0) {
                                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS,brightness)
                            }
                        }
                        initialX = event.rawX
                    }
                    if (event.rawX - initialX >= 10) {
                        if(leftMode == 0) {
                            audioManager.adjustStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI
                            )
                        }
                        else if(leftMode == 1){
                            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                            val brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS)+10
                            if (brightness < 256) {
                                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS,brightness)
                            }
                        }
                        initialX = event.rawX
                    }
                    return@OnTouchListener true
                }
            }
            true
        })

        // Same handling as the left strip, using rightMode and vibrating rightOverlayView.
        rightOverlayView?.setOnTouchListener(View.OnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    initialX = event.rawX
                    if(vibeMode == 1) {
                        if (rightMode != 2) {
                            rightOverlayView!!.performHapticFeedback(
                                HapticFeedbackConstants.VIRTUAL_KEY
                            )
                        }
                    }
                    return@OnTouchListener true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (initialX - event.rawX >= 10) {
                        if(rightMode == 0) {
                            audioManager.adjustStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI
                            )
                        }
                        else if(rightMode == 1){
                            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                            val brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS)-10
                            if (brightness > 0) {
                                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS,brightness)
                            }
                        }
                        initialX = event.rawX
                    }
                    if (event.rawX - initialX >= 10) {
                        if(rightMode == 0) {
                            audioManager.adjustStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI
                            )
                        }
                        else if(rightMode == 1){
                            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                            val brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS)+10
                            if (brightness < 256) {
                                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS,brightness)
                            }
                        }
                        initialX = event.rawX
                    }
                    return@OnTouchListener true
                }
            }
            true
        })
    }

    /**
     * Returns null, so the service can be started but not bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
