/*
 * Drives the main walking screen: it starts, pauses, resumes and stops a walk held in a
 * WalkingState, saves it through DatabaseSQL, and refreshes the elapsed time, distance, pace,
 * steps/calories and GPS indicator. Location fixes arrive through the inner GeoLocationReceiver.
 * It drops stray and too-small moves, adds distance to the walk, stores points and broadcasts a
 * data-changed intent. While a walk runs, a one-thread scheduled executor calls updateDisplays
 * once a second, which also checks whether the walker is back near the start and may stop the
 * walk. stateOfCurrentWalk is shared by the UI thread, the scheduler thread and the receiver, and
 * the menu items set in onPrepareOptionsMenu must exist before the start, stop and pause buttons
 * are touched.
 */
package com.lorlero.simplywalking

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spanned
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SoundEffectConstants
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.lorlero.simplywalking.common.BackgroundSwitcher
import com.lorlero.simplywalking.common.DateConversions
import com.lorlero.simplywalking.common.DisplayFunctions
import com.lorlero.simplywalking.database.DatabaseSQL
import com.lorlero.simplywalking.dialogs.DialogAbout
import com.lorlero.simplywalking.dialogs.ExportDataDialogV2
import com.lorlero.simplywalking.export.FeedbackEmailUtility
import com.lorlero.simplywalking.location.GeoLocation
import com.lorlero.simplywalking.location.GeoLocationForegroundWatcher
import com.lorlero.simplywalking.location.GeoLocationListener

import java.util.ArrayList
import java.util.Date
import java.util.Random
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * The single stateOfCurrentWalk is what every display, listener and lifecycle callback below reads
 * and replaces.
 */
class SimplyWalkingActivity : SimplyWalkingBaseActivity() {
    private lateinit var receiverGeoLocation: GeoLocationReceiver
    private lateinit var sqlFunctions: DatabaseSQL
    /**
     * Only ever set from a saved bundle, so it stays -1 on a fresh start; it is saved again on
     * state save and handed to the history screen.
     */
    private var iResourceBackground = -1
    private lateinit var managerGeoLocation: GeoLocation

    /**
     * Null whenever no display updater runs; setupSchedulerService creates it and
     * shutdownSchedulerService shuts it down and clears it.
     */
    private var schedulerDisplayUpdater: ScheduledExecutorService? = null

    private lateinit var menuitemStartStop: MenuItem
    private lateinit var menuitemPauseResume: MenuItem
    private lateinit var managerLocation: LocationManager
    private lateinit var stateOfCurrentWalk: WalkingState
    /**
     * Wall-clock milliseconds when the current pause began, or 0 when no pause is in progress;
     * resumeCurrentWalk subtracts it from the current time to get the paused span.
     */
    private var lStartPause:Long = 0
    /**
     * Set by updateEnabledStates; while it is false, each stored location recomputes the enabled
     * states so the map and history buttons turn on once data exists.
     */
    private var bMapAndHistoryEnabled = false

    /**
     * Both limits are milliseconds since the last fix: over 120000 (two minutes) the GPS label
     * shows the warning colour, over 360000 (six minutes) the dead colour.
     */
    private val GPS_WARNING = 120000L
    private val GPS_DEAD = 360000L
    /**
     * 0 means no fix has been timed yet; updateGPSIndicator then starts the clock at the current
     * time, so the indicator begins healthy.
     */
    private var timeLastGeoLocationReceivedMilliSec: Long = 0L
    /**
     * When true, the first stored fix moves the walk start to that moment, and the elapsed time
     * shows an empty walk until a data point is counted.
     */
    private var bResetOnFirstCoordinate = true
    /**
     * When true, the receiver rejects a fix more than 500 meters from the previous one or
     * reporting a speed above 30.
     */
    private var bEliminateStraySignals = true
    /**
     * Always held in kilograms; initializeDataNeededForDisplaysFromPreferences converts from
     * pounds when the weight unit preference says pounds.
     */
    private var dblWeightInKilograms: Double = 0.0
    private var useKjForCalories = false


    /**
     * One intent is reused for every broadcast; broadcastWalkData overwrites its extras before
     * each send.
     */
    private val intentDataChanged = Intent(BROADCAST_ACTION_DATA_CHANGED_IN_ACTIVE_WALK)

    private val runnableDisplayUpdater = RunnableDisplayUpdater()

    private var iCurrentValueForStepsPerMile: Int = DEFAULT_STEPS_PER_MILE

    /**
     * The same instance takes the unit toggles and formats every display, so a toggle shows on the
     * next updateDisplays call.
     */
    private var displayFunctions = DisplayFunctions(this)

    companion object
    {
        // Request codes that let onRequestPermissionsResult tell the fine-location prompt from the
        // background-location prompt.
        private const val FINE_GPS_ACCESS = 1001
        private const val BACKGROUND_GPS_ACCESS = 1002
    }

    /**
     * The most recent walk is loaded before anything else, so restoring the bundle, closing a
     * stale walk and enabling buttons all work on that state.
     */
    override fun onCreate(bundleSaved: Bundle?) {
        super.onCreate(bundleSaved)
        setContentView(R.layout.simplywalkingactivity)
        managerLocation = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        sqlFunctions = DatabaseSQL(this)
        stateOfCurrentWalk = sqlFunctions.getMostRecentWalkingState()

        // Tapping the distance switches between miles and kilometers and redraws at once, since
        // the scheduled updater only runs during a walk.
        findViewById<TextView>(R.id.distance).setOnClickListener(View.OnClickListener {
            displayFunctions.toggleMilesandKilometers()
            updateDisplays()
        })

        findViewById<TextView>(R.id.average_walking_pace).setOnClickListener(View.OnClickListener {
            displayFunctions.toggleMPHandKPH()
            updateDisplays()
        })

        // After recreation the bundle's running and paused flags and pause start override what the
        // database returned.
        if (bundleSaved != null) {
            stateOfCurrentWalk.isRunning = bundleSaved.getBoolean(BUNDLE_IS_RUNNING, false)
            stateOfCurrentWalk.isPaused = bundleSaved.getBoolean(BUNDLE_IS_PAUSED,false)
            lStartPause = bundleSaved.getLong(BUNDLE_START_PAUSE,0)
            iResourceBackground = bundleSaved.getInt(BUNDLE_BACKGROUND)
        }

        // A walk with no end date that is not running was left open; if it has a start it is
        // closed with the time of its last stored location, or deleted if it has none.
        if(stateOfCurrentWalk.end==null) {
            if(stateOfCurrentWalk.isRunning == false) {
                if(stateOfCurrentWalk.start!=null) { //a started walk that is no longer running gets its end date from its last location
                    stateOfCurrentWalk = updateWalkWithFinalDate(stateOfCurrentWalk)
                }
            }
        }

        // The receiver and GeoLocation must exist before
        // initializeDataNeededForDisplaysFromPreferences, which may call
        // managerGeoLocation.reset().
        setupGeoLocation()
        setBackground()
        initializeDataNeededForDisplaysFromPreferences()
        setupAndInitializeAdView()
        setupMapAndHistoryClickAndTouchListeners()

        // When idle, a walk under 40 meters is discarded and the history is trimmed to
        // DEFAULT_HISTORY_RETAINED.
        if (stateOfCurrentWalk.isRunning==false) {
            deleteMostRecentWalkIfLessThan40Meters()
            sqlFunctions.deleteOldHistory(DEFAULT_HISTORY_RETAINED)
        }
        else // the walk is still running, so recount its stored data points
        {
                // A running walk recounts dataPointCount from its stored locations, so the
                // first-fix check in GeoLocationReceiver and the elapsed-time display see the real
                // count.
                val listLocations = sqlFunctions.getLocationsForWalk(stateOfCurrentWalk.id)
                stateOfCurrentWalk.dataPointCount = listLocations.size.toLong()
        }

        updateEnabledStates()

        // The resume button sits inside the pause panel that pauseCurrentWalk makes visible.
        findViewById<Button>(R.id.resume_button).setOnClickListener(ResumeButtonListener())

        setupFeedbackLink()
    }

    private fun setupFeedbackLink()
    {
        findViewById<TextView>(R.id.help_feedback).setText(R.string.feedback_help)
        findViewById<TextView>(R.id.help_feedback).setOnClickListener {
            FeedbackEmailUtility(this).startEmailChooser()
        }
    }

    /**
     * Returns the same walk with end set to the time of its last stored location and saved. If the
     * walk has no locations it is deleted and the newest remaining walk is returned instead, so
     * callers must use the return value.
     */
    private fun updateWalkWithFinalDate(walking: WalkingState): WalkingState
    {
        val listLocations = sqlFunctions.getLocationsForWalk(walking.id)
        if (listLocations != null && listLocations.size > 0) {
            val locationLast = listLocations[listLocations.size - 1]
            walking.end = Date(locationLast.time)
            sqlFunctions.updateWalking(walking)
        }
        else
        {
            sqlFunctions.deleteWalk(walking.id)
            return sqlFunctions.getMostRecentWalkingState()
        }
        return walking
    }

    /**
     * Called from onStart, so the once-a-second updater restarts only when the loaded walk is
     * running.
     */
    private fun setupScheduler()
    {
        if (stateOfCurrentWalk.isRunning==true) {
            setupSchedulerService()
        }
    }

    /**
     * The receiver is created here and reused for the activity's life; lookups start at once only
     * if a walk was already running, for example after recreation.
     */
    private fun setupGeoLocation()
    {
        receiverGeoLocation = GeoLocationReceiver()
        managerGeoLocation = GeoLocation(this, receiverGeoLocation)
        if (stateOfCurrentWalk.isRunning==true) {
            managerGeoLocation.enableLocationLookup()
        }
    }


    /**
     * setActionView swaps in a new view each time, so the click listener is attached again below.
     * The isInitialized guard covers onResume running before onPrepareOptionsMenu has set the menu
     * item.
     */
    private fun updateStartButtonWithStopOnReturnPreference()
    {
        if(this::menuitemStartStop.isInitialized)
        {
            if(isPreferenceStopOnReturnEnabled() == true)
            {
                menuitemStartStop.setActionView(R.layout.action_view_start_button_with_home)
                if (stateOfCurrentWalk.isRunning) {
                    showStopButton()
                } else {
                    showStartButton()
                }
            }
            else
            {
                menuitemStartStop.setActionView(R.layout.action_view_start_button)
                if (stateOfCurrentWalk.isRunning) {
                    showStopButton()
                } else {
                    showStartButton()
                }
            }
            menuitemStartStop.getActionView().setOnClickListener(StartStopButtonListener())
        }
    }
    private fun isPreferenceStopOnReturnEnabled():Boolean
    {
        val prefs = getSharedPreferences(PREFERENCE_GROUP, Context.MODE_PRIVATE)
        return prefs.getBoolean(PREFERENCE_STOP_ON_RETURN, false)
    }

    /**
     * Stored as a string preference in meters with a default of "10"; a value toLong cannot parse
     * throws NumberFormatException.
     */
    private fun minimumGPSDistanceToKeep():Long
    {
        val prefs = getSharedPreferences(PREFERENCE_GROUP, Context.MODE_PRIVATE)
        val minString = prefs.getString(PREFERENCE_MIN_GPS_DISTANCE, "10")
        return minString!!.toLong()
    }

    /**
     * Runs on every display update, including those from the scheduler thread. It stops the walk
     * when stop-on-return is on, the walk is at least two minutes old, and the last kept fix is
     * within 20 meters of the receiver's first kept fix. For example, five minutes in with the
     * last fix 15 meters from the first, the walk is stopped. A result of -1 (a fix missing) fails
     * the >= 0 check.
     */
    private fun terminateWalkUponReturnHome()
    {
        if(isPreferenceStopOnReturnEnabled()==false) return
        if(stateOfCurrentWalk.isRunning==false) return
        if(DateConversions.getElapsedTimeInMinutes(stateOfCurrentWalk.startMilliseconds)<2) return //the walk has to run at least two minutes first

        val distanceBetweenYouNow = receiverGeoLocation.getDistanceBetweenStartAndLastReceivedLocations()

        if(distanceBetweenYouNow>=0 && distanceBetweenYouNow <= 20)
        {
            if(stateOfCurrentWalk.isRunning)
            {
                // toggleWalkingState changes views and menu items, so it is posted to the UI
                // thread.
                runOnUiThread( {
                    toggleWalkingState()
                    val toast = Toast.makeText(this, R.string.toast_walk_terminated_on_return, Toast.LENGTH_SHORT)
                    toast.setGravity(Gravity.TOP, 0, 0)
                    toast.show()
                })
            }
        }
    }

    /**
     * Called from onCreate and from every onResume, so changes made on the settings screen take
     * effect on return.
     */
    private fun initializeDataNeededForDisplaysFromPreferences()
    {
        val prefs = getSharedPreferences(PREFERENCE_GROUP, Context.MODE_PRIVATE)
        useKjForCalories = prefs.getBoolean(PREFERENCE_KILOJOULE_CAL, false)
        bResetOnFirstCoordinate = prefs.getBoolean(PREFERENCE_RESET_GPS,true)
        bEliminateStraySignals = prefs.getBoolean(PREFERENCE_ELIMINATE_STRAY_SIG,true)
        val isBackgroundHidden = prefs.getBoolean(PREFERENCE_HIDE_BACKGROUND,false)
        if(isBackgroundHidden==true)
        {
            val relativeLayout = findViewById<RelativeLayout>(R.id.main_activity_outer)
            relativeLayout.setBackground(null)
            findViewById<RelativeLayout>(R.id.main_activity_outer).setBackgroundColor(Color.BLACK);
        }
        else
        {
            setCurrentBackground()
        }
        // ACTION_RESET_GEOLOCATION is a one-shot flag: it is written back as false before the
        // reset, so the reset happens only once per request.
        val reset = prefs.getBoolean(ACTION_RESET_GEOLOCATION, false)
        if (reset == true) {
            val editor = prefs.edit()
            editor.putBoolean(ACTION_RESET_GEOLOCATION, false)
            editor.apply()
            managerGeoLocation.reset()
        }

        // Steps per mile and weight feed updateStepsAndCaloriesDisplay.
        iCurrentValueForStepsPerMile = prefs.getInt(PREFERENCE_STEPS_PER_MILE,DEFAULT_STEPS_PER_MILE)
        var strWeight = prefs.getString(PREFERENCE_CALORIES_WEIGHT, DEFAULT_WEIGHT)
        var isPounds = prefs.getBoolean(PREFERENCE_CALORIES_WEIGHT_UNIT_LBS,true)
        dblWeightInKilograms = strWeight!!.toDouble()
        if(isPounds==true) {
            dblWeightInKilograms = displayFunctions.convertPoundsToKilograms(dblWeightInKilograms)
        }

        updateDisplays()

    }

    /**
     * The listed device ids are registered as test devices for the mobile ads library, and the
     * configuration is set before loadAd so the banner request uses it.
     */
    private fun setupAndInitializeAdView()
    {
        val adView = findViewById<AdView>(R.id.adView)

        val testDeviceIds = ArrayList<String>()
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB")
        testDeviceIds.add("970078BF576ED22DB6F762FED8AC633D")
        testDeviceIds.add("50BF7295D810CE0C2D50C18FDE3AB310")
        testDeviceIds.add("DEE9A3540CB2FD7377709E435BA21BAE")
        testDeviceIds.add("B928F403F06D626B8DB2F8785FA1C83D")
        val configuration = RequestConfiguration.Builder()
                .setTestDeviceIds(testDeviceIds)
                .build()
        MobileAds.setRequestConfiguration(configuration)

        adView.loadAd(AdRequest.Builder().build())
    }

    /**
     * Each shortcut gets a click listener that opens its screen and a touch listener that
     * highlights the area around it.
     */
    private fun setupMapAndHistoryClickAndTouchListeners()
    {
        findViewById<ImageView>(R.id.view_history).setOnClickListener(HistoryViewButtonListener())
        findViewById<ImageView>(R.id.view_history).setOnTouchListener(ButtonTouchChangeBorder(findViewById<LinearLayout>(R.id.history_button_area)))
        findViewById<ImageView>(R.id.view_map).setOnClickListener(MapViewButtonListener())
        findViewById<ImageView>(R.id.view_map).setOnTouchListener(ButtonTouchChangeBorder(findViewById<LinearLayout>(R.id.map_button_area)))
        findViewById<ImageView>(R.id.view_statistics).setOnClickListener(StatisticsViewButtonListener())
        findViewById<ImageView>(R.id.view_statistics).setOnTouchListener(ButtonTouchChangeBorder(findViewById<LinearLayout>(R.id.statistics_buttons)))
    }




    /**
     * A running walk is saved, then stopWalking(true) stops the scheduler and location lookup
     * without stamping an end or stopping the foreground service, and leaves isRunning true.
     */
    override fun onDestroy() {
        super.onDestroy()
        if(stateOfCurrentWalk.isRunning)
        {
            sqlFunctions.updateWalking(stateOfCurrentWalk)
            stopWalking(true)
        }
    }

    override fun onStart() {
        super.onStart()
        // The scheduler is set up here and not in onCreate, so it is recreated each time the
        // activity comes back into view during a walk.
        setupScheduler()
        updateDisplays()
        checkForFineAccessPermission()
    }

    /**
     * Resets the highlight so a shortcut pressed to open another screen is not still highlighted
     * on return.
     */
    override fun onStop() {
        super.onStop()
        resetBorders()
    }

    /**
     * When idle, the newest walk is reloaded from the database, so the screen shows whatever is
     * latest on return.
     */
    override fun onResume() {
        super.onResume()

        initializeDataNeededForDisplaysFromPreferences()
        updateStartButtonWithStopOnReturnPreference()
        if(stateOfCurrentWalk.isRunning==false) {
            stateOfCurrentWalk = sqlFunctions.getMostRecentWalkingState()
            updateDisplays()
            updateEnabledStates()
        }


    }

    /**
     * Here we have to check for fine access as defined in AndroidManifest.xml
     */
    private fun checkForFineAccessPermission()
    {
        // Below API 23 location permission is granted at install, so no runtime request is made.
        if(Build.VERSION.SDK_INT<23)
        {
            return
        }
        var fineAccessPermission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION)

        // Fine location is asked for first; background location is checked only once fine location
        // is granted, here or in onRequestPermissionsResult.
        if (fineAccessPermission!= PackageManager.PERMISSION_GRANTED)
        {
            val permissionsId = ArrayList<String>()
            permissionsId.add(Manifest.permission.ACCESS_FINE_LOCATION)
            ActivityCompat.requestPermissions(this, permissionsId.toTypedArray(), FINE_GPS_ACCESS)
        }
        else
        {
            checkForBackgroundLocationsPermission()
        }
    }
    private fun checkForBackgroundLocationsPermission()
    {
        // ACCESS_BACKGROUND_LOCATION is a separate runtime permission only from Android 10 (Q).
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q)
        {
            return
        }
        var backgroundAccessPermission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

        if (backgroundAccessPermission!= PackageManager.PERMISSION_GRANTED)
        {
            val permissionsId = ArrayList<String>()
            permissionsId.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            ActivityCompat.requestPermissions(this, permissionsId.toTypedArray(), BACKGROUND_GPS_ACCESS)
        }
    }


    /**
     * Any denial leads to the dialog that sends the user to settings or closes the app. An empty
     * grantResults counts as granted, because all on an empty array is true.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            FINE_GPS_ACCESS -> {
                val didTheyGrantIt = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                if (didTheyGrantIt == false) nagUserAboutPermissions()
                else checkForBackgroundLocationsPermission()
            }
            BACKGROUND_GPS_ACCESS -> {
                val didTheyGrantIt = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                if (didTheyGrantIt == false) nagUserAboutPermissions()
            }
        }
    }

    /**
     * The walk itself is written to the database; the bundle only carries the flags, the pause
     * start and the background id.
     */
    override fun onSaveInstanceState(bundle: Bundle) {
        sqlFunctions.updateWalking(stateOfCurrentWalk)

        bundle.putBoolean(BUNDLE_IS_RUNNING, stateOfCurrentWalk.isRunning)
        bundle.putBoolean(BUNDLE_IS_PAUSED, stateOfCurrentWalk.isPaused)
        bundle.putLong(BUNDLE_START_PAUSE, lStartPause)
        bundle.putInt(BUNDLE_BACKGROUND, iResourceBackground)
        super.onSaveInstanceState(bundle)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.application_menu, menu)
        return true
    }

    /**
     * During a walk Back sends the whole task to the background instead of finishing this
     * activity.
     */
    override fun onBackPressed() {
        if(stateOfCurrentWalk.isRunning)
        {
            moveTaskToBack(true)
        }
        else
        {
            super.onBackPressed()
        }
    }

    /**
     * Sets the menu item references that the show and pause methods depend on, and resets the
     * start/stop action view each time the menu is prepared.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menuitemStartStop = menu.findItem(R.id.start_stop_button)!!
        menuitemStartStop.setActionView(R.layout.action_view_start_button)
        menuitemStartStop.getActionView().setOnClickListener(StartStopButtonListener())

        menuitemPauseResume = menu.findItem(R.id.pause_resume_button)!!

        //show the button that matches whether the loaded walk is running
        if (stateOfCurrentWalk.isRunning) {
            showStopButton()
        } else {
            showStartButton()
        }

        // Restores the pause panel after recreation. pauseCurrentWalk keeps the lStartPause of a
        // pause already in progress, so its time is still left out.
        if(stateOfCurrentWalk.isPaused)
        {
            pauseCurrentWalk()
        }

        // Creates the pause action view once; this is the only place its PauseButtonListener is
        // attached.
        initializePause()

        // Replaces the default action view set above with the one that matches the stop-on-return
        // preference.
        updateStartButtonWithStopOnReturnPreference()

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.about_display -> {
                showAboutDialog()
                return true
            }
            R.id.export_data -> {
                showExportDialog()
                return true
            }
            R.id.settings -> {
                val i = Intent(this, SimplyWalkingSettingsActivity::class.java)
                startActivity(i)
                return true
            }
            // Handles the item when chosen from the menu itself; taps on its action view go
            // through StartStopButtonListener.
            R.id.start_stop_button -> {
                toggleWalkingState()
                return true
            }

        }
        return false
    }

    /**
     * Either button ends the app with finishAffinity; the positive one first opens this app's
     * system settings page, built from a "package" URI with the package name.
     */
    private fun nagUserAboutPermissions() {
        val listener = DialogInterface.OnClickListener { dialog, which ->
            if (DialogInterface.BUTTON_POSITIVE == which) {
                val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                val uri = Uri.fromParts("package", getPackageName(),
                        null)
                intent.setData(uri)
                startActivity(intent)
                dialog.dismiss()
                finishAffinity()
            } else {
                dialog.dismiss()
                finishAffinity()
            }
        }

        val openAppDetails: CharSequence = resources.getString(R.string.permission_open_app_settings)
        val cancel: CharSequence = resources.getString(R.string.cancel)
        val uhOhApp = AlertDialog.Builder(this).create()
        uhOhApp.setTitle(R.string.permission_denied_title)
        uhOhApp.setMessage(resources.getString(R.string.permission_message))
        uhOhApp.setButton(
                AlertDialog.BUTTON_POSITIVE,
                openAppDetails, listener)
        uhOhApp.setButton(
                AlertDialog.BUTTON_NEGATIVE,
                cancel, listener)
        uhOhApp.show()
    }

    /**
     * Advances to the next background in the sequence; it is called only from onCreate, while
     * setCurrentBackground reuses the assigned one.
     */
    private fun setBackground() {
        val itemBackgroundAssigned = BackgroundSwitcher.getNextBackgroundInSequence(this)
        val drawable = ContextCompat.getDrawable(this, itemBackgroundAssigned)
        val relLayout = findViewById<RelativeLayout>(R.id.main_activity_outer)
        relLayout.setBackground(drawable)
    }

    private fun setCurrentBackground() {
        val itemBackgroundAssigned = BackgroundSwitcher.getCurrentlyAssignedBackground(this)
        val drawable = ContextCompat.getDrawable(this, itemBackgroundAssigned)
        val relLayout = findViewById<RelativeLayout>(R.id.main_activity_outer)
        relLayout.setBackground(drawable)
    }

    /**
     * The isFinishing check keeps a dialog fragment from being shown on an activity that is
     * closing.
     */
    private fun showAboutDialog()
    {
        if (isFinishing == false) {
            val aboutDialog = DialogAbout()
            aboutDialog.show(supportFragmentManager, "about")
        }
    }

    private fun showExportDialog()
    {
        if (isFinishing == false) {
            val exportDialog = ExportDataDialogV2()
            exportDialog.show(supportFragmentManager, "export_dialog")
        }
    }

    /**
     * Shows the resume panel and hides both menu items, so resume is the only action left.
     * lStartPause is kept if already set, so calling this again after recreation does not restart
     * the pause clock. The orientation stays locked to the current portrait or landscape family
     * until resume.
     */
    @Synchronized
    fun pauseCurrentWalk()
    {
        val relativeLayoutPause = findViewById<RelativeLayout>(R.id.walk_resume_panel)
        relativeLayoutPause.setVisibility(View.VISIBLE)
        menuitemPauseResume.setVisible(false)
        menuitemStartStop.setVisible(false)
        stateOfCurrentWalk.isPaused = true
        if (lStartPause == 0L) lStartPause = System.currentTimeMillis()

        //lock the orientation to the current one for the duration of the pause
        if(resources.getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }
    /**
     * Adds now minus lStartPause to the walk's paused time and saves it. For example, a pause
     * begun at 10,000 ms and resumed at 70,000 ms adds 60,000 ms. lStartPause then goes back to 0
     * so the next pause starts fresh.
     */
    @Synchronized
    fun resumeCurrentWalk()
    {
        val relativeLayoutPause = findViewById<RelativeLayout>(R.id.walk_resume_panel)
        relativeLayoutPause.setVisibility(View.GONE)
        menuitemPauseResume.setVisible(true)
        menuitemStartStop.setVisible(true)
        stateOfCurrentWalk.isPaused = false

        val pauseCurrentDuration = System.currentTimeMillis() - lStartPause
        stateOfCurrentWalk.addPausedTime(pauseCurrentDuration)
        sqlFunctions.updateWalking(stateOfCurrentWalk)

        lStartPause = 0L

        //allow the orientation to change again
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * The button shown is switched before the state changes, so the label shows the action now
     * available.
     */
    @Synchronized
    fun toggleWalkingState() {
        if (stateOfCurrentWalk.isRunning) {
            showStartButton()
            stopWalking(false)
        } else {
            showStopButton()
            startWalking()
        }
    }

    /**
     * The pause item is hidden because there is no running walk to pause.
     */
    private fun showStartButton() {
        menuitemStartStop.actionView!!.findViewById<TextView>(R.id.start_stop).setText(R.string.start)
        menuitemStartStop.actionView!!.findViewById<TextView>(R.id.start_stop).playSoundEffect(SoundEffectConstants.CLICK)
        val view = menuitemStartStop.actionView!!.findViewById<TextView>(R.id.start_stop)
        view.background = ContextCompat.getDrawable(this, R.drawable.rounded_corners_start_button)
        menuitemStartStop.setTitle(resources.getString(R.string.start))
        menuitemStartStop.setVisible(true)
        menuitemPauseResume.setVisible(false)
    }

    /**
     * The pause item is shown only while a walk runs.
     */
    private fun showStopButton() {
        menuitemStartStop.actionView!!.findViewById<TextView>(R.id.start_stop).playSoundEffect(SoundEffectConstants.CLICK)
        menuitemStartStop.actionView!!.findViewById<TextView>(R.id.start_stop).setText(R.string.stop)
        val view = menuitemStartStop.actionView!!.findViewById<TextView>(R.id.start_stop)
        view.background = ContextCompat.getDrawable(this, R.drawable.rounded_corners_stop_button)
        menuitemStartStop.setVisible(true)
        menuitemPauseResume.setVisible(true)
    }

    /**
     * Builds the pause TextView only when the item has no action view yet, so repeated
     * onPrepareOptionsMenu calls reuse the same view and listener.
     */
    private fun initializePause():TextView
    {
        var view = menuitemPauseResume.actionView
        if(view==null) {
            val context = this
            val pauseStop = TextView(context)
            pauseStop.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_media_pause, 0, 0, 0)
            pauseStop.setTextColor(ContextCompat.getColor(context, R.color.gray_of_pause))
            pauseStop.setPadding(0,0,100,0)
            pauseStop.setOnClickListener(PauseButtonListener())
            pauseStop.setAlpha(0.75f)
            menuitemPauseResume.setActionView(pauseStop)
            view = pauseStop
        }
        return view as TextView
    }

    /**
     * Creates a new walk row through sqlFunctions.startWalking and marks it running, then starts
     * location lookup, the once-a-second updater and the watcher service. From API 26 a foreground
     * service has to be started with startForegroundService. The GPS indicator is reset so its
     * timing starts over.
     */
    private fun startWalking() {
        showRandomQuote()
        stateOfCurrentWalk = sqlFunctions.startWalking()
        stateOfCurrentWalk.isRunning = true
        updateEnabledStates()
        managerGeoLocation.enableLocationLookup()
        setupSchedulerService()
        updateDisplays()



        if(Build.VERSION.SDK_INT>=26) {
            startForegroundService(Intent(this, GeoLocationForegroundWatcher::class.java))
        }
        else {
            startService(Intent(this, GeoLocationForegroundWatcher::class.java))
        }

        gpsIndicatorInit()
    }

    /**
     * With bKeepRunning false (the user stopping), the end is stamped now, the service is stopped
     * and a walk under 40 meters is deleted. With true (from onDestroy), the walk stays open. Both
     * paths save the walk, stop lookup and clear the receiver's first and last fixes.
     */
    private fun stopWalking(bKeepRunning: Boolean) {
        if (!bKeepRunning) {
            stateOfCurrentWalk.end = Date()
            stopService(Intent(this, GeoLocationForegroundWatcher::class.java))
        }
        shutdownSchedulerService()

        sqlFunctions.updateWalking(stateOfCurrentWalk)

        // isRunning takes the value of bKeepRunning, so a kept walk stays marked as running in
        // memory and in any later save.
        stateOfCurrentWalk.isRunning = bKeepRunning
        managerGeoLocation.disableLocationLookup()
        receiverGeoLocation.reset()
        shutdownSchedulerService()

        if (!bKeepRunning) {
            deleteMostRecentWalkIfLessThan40Meters()
        }
        gpsIndicatorInit()
    }

    /**
     * Deletes the current walk if it covered less than forty meters and
     * shows the most recent remaining walk instead.
     */
    private fun deleteMostRecentWalkIfLessThan40Meters() {
        // Distance is in meters, added up by the receiver; for example a 35-meter walk is deleted
        // and the newest remaining walk is shown and used to enable the buttons.
        if (stateOfCurrentWalk.distance < 40) {
            sqlFunctions.deleteWalk(stateOfCurrentWalk.id)
            stateOfCurrentWalk = sqlFunctions.getMostRecentWalkingState()
            updateDisplays()
            updateEnabledStates()
        }
    }

    /**
     * nextInt(22) picks an index from 0 to 21 into the quotes array, so that array needs at least
     * 22 entries.
     */
    private fun showRandomQuote() {
        val r = Random()
        val selector = r.nextInt(22)
        val quotes = resources.getStringArray(R.array.quotes)
        val toast = Toast.makeText(this, quotes[selector], Toast.LENGTH_LONG)
        toast.setGravity(Gravity.BOTTOM, 0, 250)
        val inflater = layoutInflater
        val layout = inflater.inflate(R.layout.quote_display, null)
        val view = layout.findViewById<TextView>(R.id.quote_text)
        view.text = quotes[selector]
        toast.setView(layout)
        toast.show()
    }

    private fun showGPSStartedToast() {
        val toast = Toast.makeText(this,
                resources.getString(R.string.gps_ready),
                Toast.LENGTH_LONG)
        toast.setGravity(Gravity.BOTTOM, 0, 250)
        toast.show()
    }

    /**
     * Listeners get the walk id and a flag that the database now holds new location data.
     */
    private fun broadcastWalkData() {
        intentDataChanged.putExtra(EXTRA_WALK_ID, stateOfCurrentWalk.id)
        intentDataChanged.putExtra(EXTRA_DATABASE_UPDATED, true)
        sendBroadcast(intentDataChanged)
    }

    /**
     * The very first fix this receiver ever gets is dropped. Later fixes update the last-received
     * time that drives the GPS indicator, even while paused, but paused fixes are neither counted
     * nor stored. Location rows go through this class's own DatabaseSQL instance.
     */
    inner class GeoLocationReceiver : GeoLocationListener {
        private var bFirstCoordDiscarded: Boolean = false
        private val sql = DatabaseSQL(this@SimplyWalkingActivity)
        private var locationLast: Location? = null
        private var locationFirst: Location? = null
        /**
         * Read once when the receiver is built in onCreate, so a changed preference applies only
         * after the activity is recreated.
         */
        private val minDistanceMeters = minimumGPSDistanceToKeep()

        override fun receivedLocation(loc: Location) {
            //the first fix is discarded
            if(bFirstCoordDiscarded==false) {
                bFirstCoordDiscarded = true
                return
            }
            else
            {
                timeLastGeoLocationReceivedMilliSec = System.currentTimeMillis()
            }

            if(stateOfCurrentWalk.isPaused) return

            // Counts every fix past the pause check, including ones that are rejected below.
            stateOfCurrentWalk.incrementDataPointCount()

            // Kept fixes pass the stray check, then set locationFirst if unset, then must reach
            // the minimum distance. A fix under the minimum returns without moving locationLast,
            // so small steps add up against the same earlier point. For example, with a minimum of
            // 10, fixes 6 m and then 12 m from it: the first is skipped, the second adds 12.
            if (locationLast != null && loc != locationLast) {
                if (stateOfCurrentWalk.isRunning) {
                    val distance = GeoLocation.distanceInMeters(loc, locationLast!!)
                    //check for stray signals, both by distance from the last known location and by speed
                    if(bEliminateStraySignals==false || (distance<=500 && (loc.hasSpeed() == false || loc.getSpeed()<=30))) {
                        if (locationFirst == null) locationFirst = loc
                        if(distance<minDistanceMeters) return
                        stateOfCurrentWalk.incrementDistance(distance.toFloat())
                        sqlFunctions.updateWalking(stateOfCurrentWalk)
                    }
                    else
                    {
                        // A rejected fix becomes the new reference point but adds no distance and
                        // is not stored, so the next fix is measured from it.
                        locationLast = loc
                        return
                    }
                }
                // Also runs when the walk is not running: the fix is then stored and broadcast
                // without adding distance.
                if (bMapAndHistoryEnabled == false) {
                    updateEnabledStates()
                }
                sql.insertLocation(stateOfCurrentWalk, loc)

                broadcastWalkData()
            }
            // The first fix after the initial discard or a reset is stored as the walk's first
            // point. If it is also the walk's first counted data point and the reset preference is
            // on, the start moves to now, so time spent waiting for GPS is not counted, and the
            // GPS-ready toast is shown.
            if (locationLast == null) {
                if (stateOfCurrentWalk.dataPointCount == 1L) {
                    if(bResetOnFirstCoordinate==true) {
                        val date = Date()
                        stateOfCurrentWalk.start = date
                        sql.updateWalking(stateOfCurrentWalk)
                    }
                    showGPSStartedToast()
                }
                sql.insertLocation(stateOfCurrentWalk, loc)
                updateEnabledStates()
            }
            locationLast = loc
        }

        /**
         * Clears both reference fixes so the next fix is treated as a first point again;
         * bFirstCoordDiscarded is not cleared, so only the receiver's first-ever fix is dropped.
         */
        fun reset() {
            locationLast = null
            locationFirst = null
        }

        //careful; this returns the distance in meters, and NOT the minimum location.
        fun getDistanceBetweenStartAndLastReceivedLocations():Int
        {
            // locationFirst is the first fix that passed the stray check after the first stored
            // point, not the stored first point itself; -1 signals that either end is missing.
            if(locationLast==null || locationFirst == null) return -1
            else
            {
                return GeoLocation.distanceInMeters(locationLast!!, locationFirst!!).toInt()
            }
        }
    }

    /**
     * Runs on the scheduler thread, not the UI thread.
     */
    private inner class RunnableDisplayUpdater : Runnable {
        //get how long the walk lasted so far, update the display
        //update whether the GPS is active
        override fun run() {
            updateDisplays()
        }
    }

    /**
     * Nothing is refreshed while paused, so the screen holds its values from the moment of the
     * pause. Text is formatted on the calling thread, which may be the scheduler thread, and each
     * view change is posted with runOnUiThread.
     */
    private fun updateDisplays() {
        if(stateOfCurrentWalk.isPaused==false) {
            runOnUiThread { updateWalkNameDisplay() }
            updateElapsedTimeDisplay()
            updateDistanceDisplay()
            updateSpeedDisplay()
            updateStepsAndCaloriesDisplay()
            runOnUiThread { updateGPSIndicator() }
            terminateWalkUponReturnHome()
        }
    }

    /**
     * Shows the inactive colour and clears the last-fix time, so updateGPSIndicator restarts its
     * clock on the next running update.
     */
    private fun gpsIndicatorInit() {
        val gpsActiveIndicator = findViewById<TextView>(R.id.sublabel_gps_active)
        gpsActiveIndicator.setTextColor(ContextCompat.getColor(this, R.color.gps_inactive))
        timeLastGeoLocationReceivedMilliSec = 0
    }

    /**
     * Example: last fix 150,000 ms ago gives the warning colour, 400,000 ms gives the dead colour,
     * and 60,000 ms the healthy colour.
     */
    private fun updateGPSIndicator() {
         if (stateOfCurrentWalk.isRunning==false) {
             gpsIndicatorInit()
            return
        }

        if(timeLastGeoLocationReceivedMilliSec == 0L)
        {
            timeLastGeoLocationReceivedMilliSec = System.currentTimeMillis()
        }
        val timeDifference = System.currentTimeMillis() - timeLastGeoLocationReceivedMilliSec

        if(timeDifference>GPS_DEAD)
        {
            findViewById<TextView>(R.id.sublabel_gps_active).setTextColor(ContextCompat.getColor(this,R.color.gps_dead))
        }
        else if(timeDifference>GPS_WARNING)
        {
            findViewById<TextView>(R.id.sublabel_gps_active).setTextColor(ContextCompat.getColor(this,R.color.gps_warning))
        }
        else
        {
            findViewById<TextView>(R.id.sublabel_gps_active).setTextColor(ContextCompat.getColor(this,R.color.gps_healthy))
        }

    }

    private fun updateWalkNameDisplay()
    {
        findViewById<TextView>(R.id.walk_name_display).setText(stateOfCurrentWalk.nameOfWalk)
        // A blank name hides the label with INVISIBLE, so it still takes its space in the layout.
        if(stateOfCurrentWalk.nameOfWalk.isBlank()==true)
        {
            findViewById<TextView>(R.id.walk_name_display).visibility = View.INVISIBLE
        }
        else
        {
            findViewById<TextView>(R.id.walk_name_display).visibility = View.VISIBLE
        }
    }

    private fun updateElapsedTimeDisplay() {

        val  sTimeElapsed:Spanned
        // Before the first counted fix of a running walk with reset-on-first on, an empty
        // WalkingState is formatted, because the start will be moved when the first fix arrives.
        if (stateOfCurrentWalk.dataPointCount == 0L && bResetOnFirstCoordinate && stateOfCurrentWalk.isRunning) {
            sTimeElapsed = displayFunctions.getElapsedTime(resources, WalkingState())
        } else {
            sTimeElapsed = displayFunctions.getElapsedTime(resources, stateOfCurrentWalk)
        }

        runOnUiThread(RunnableUpdateUIValue(findViewById(R.id.time_elapsed), sTimeElapsed))
    }

    private fun updateSpeedDisplay() {
        val sSpeedFormatted = displayFunctions.getWalkingPace(stateOfCurrentWalk)
        runOnUiThread(RunnableUpdateUIValue(findViewById(R.id.average_walking_pace), sSpeedFormatted))
    }

    private fun updateDistanceDisplay() {
        val sDistanceTraveled = displayFunctions.getDistanceDisplay(resources, stateOfCurrentWalk)
        runOnUiThread(RunnableUpdateUIValue(findViewById(R.id.distance), sDistanceTraveled))
    }

    private fun updateStepsAndCaloriesDisplay() {
        val sStepsAndCalories = displayFunctions.getStepsAndCalories(useKjForCalories, resources, dblWeightInKilograms, iCurrentValueForStepsPerMile, stateOfCurrentWalk)
        runOnUiThread(RunnableUpdateUIValue(findViewById(R.id.steps_and_calories), sStepsAndCalories))

    }

    @Synchronized
    private fun setupSchedulerService() {
        schedulerDisplayUpdater = Executors.newScheduledThreadPool(1)
        schedulerDisplayUpdater!!.scheduleAtFixedRate(runnableDisplayUpdater, 0, 1, TimeUnit.SECONDS)
    }

    @Synchronized
    private fun shutdownSchedulerService() {
        if (schedulerDisplayUpdater != null) {
            schedulerDisplayUpdater?.shutdown()
            schedulerDisplayUpdater = null
        }
    }

    /**
     * Carries a value already formatted on the calling thread, so the scheduler thread can hand it
     * to the UI thread to be set on the view.
     */
    inner class RunnableUpdateUIValue(var view: TextView?, sNewValue: Spanned) : Runnable {
        private var sValue: Spanned = sNewValue
        override fun run() {
            view!!.text = sValue
            view!!.invalidate()
        }
    }


    /**
     * History needs at least one walk and statistics at least two; the map needs a stored location
     * sequence above 0 and a distance above 0. Disabled buttons are drawn at alpha 25 of 255. For
     * example, one walk with zero distance enables history only, leaving bMapAndHistoryEnabled
     * false, so the receiver keeps calling this.
     */
    private fun updateEnabledStates() {
        bMapAndHistoryEnabled = false
        val rgIds = sqlFunctions.getArrayOfWalkingIds()

        findViewById<ImageView>(R.id.view_history).isEnabled = rgIds.size > 0
        findViewById<ImageView>(R.id.view_history).background.setAlpha(if (rgIds.size > 0) 255 else 25)

        findViewById<ImageView>(R.id.view_statistics).isEnabled = rgIds.size > 1
        findViewById<ImageView>(R.id.view_statistics).background.setAlpha(if (rgIds.size > 1) 255 else 25)

        val countDataPoints = sqlFunctions.selectMaxSequenceForLocation(stateOfCurrentWalk)
        findViewById<ImageView>(R.id.view_map).isEnabled = (countDataPoints > 0 && stateOfCurrentWalk.distance > 0)
        findViewById<ImageView>(R.id.view_map).background.setAlpha(if (countDataPoints > 0 && stateOfCurrentWalk.distance > 0) 255 else 25)

        bMapAndHistoryEnabled = findViewById<ImageView>(R.id.view_history).isEnabled && findViewById<ImageView>(R.id.view_map).isEnabled
    }

    private fun resetBorders() {
        // The same plain drawable is put back on all three shortcut areas, clearing any highlight
        // left by ButtonTouchChangeBorder.
        val background = ContextCompat.getDrawable(this, R.drawable.rounded_corners_button_background)
        findViewById<LinearLayout>(R.id.map_button_area).setBackground(background)
        findViewById<LinearLayout>(R.id.history_button_area).setBackground(background)
        findViewById<LinearLayout>(R.id.statistics_buttons).setBackground(background)
    }

    private inner class StartStopButtonListener : View.OnClickListener {
        override fun onClick(view: View) {
            toggleWalkingState()
        }
    }

    private inner class PauseButtonListener : View.OnClickListener {
        override fun onClick(view: View) {
            pauseCurrentWalk()
        }
    }

    private inner class ResumeButtonListener : View.OnClickListener {
        override fun onClick(view: View) {
            resumeCurrentWalk()
        }
    }

    private inner class MapViewButtonListener : View.OnClickListener {
        override fun onClick(view: View) {
            // The map screen opens on the current walk with its running flag; the slide animations
            // run as it enters.
            val intent = Intent(this@SimplyWalkingActivity, SimplyWalkingMapActivity::class.java)
            intent.putExtra(EXTRA_WALK_ID, stateOfCurrentWalk.id)
            intent.putExtra(EXTRA_IS_RUNNING, stateOfCurrentWalk.isRunning)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_right_into_center, R.anim.slide_current_off_to_left)
        }
    }

    private inner class HistoryViewButtonListener : View.OnClickListener {
        override fun onClick(view: View) {
            // History also receives the background id restored in onCreate, or -1 on a fresh
            // start.
            val intent = Intent(this@SimplyWalkingActivity, SimplyWalkingHistoryActivity::class.java)
            intent.putExtra(EXTRA_IS_RUNNING, stateOfCurrentWalk.isRunning)
            intent.putExtra(EXTRA_WALK_ID, stateOfCurrentWalk.id)
            intent.putExtra(BUNDLE_BACKGROUND,iResourceBackground)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_right_into_center, R.anim.slide_current_off_to_left)
        }
    }

    private inner class StatisticsViewButtonListener : View.OnClickListener {
        override fun onClick(view: View) {
            val intent = Intent(this@SimplyWalkingActivity, SimplyWalkingStatistics::class.java)
            intent.putExtra(EXTRA_IS_RUNNING, stateOfCurrentWalk.isRunning)
            intent.putExtra(EXTRA_WALK_ID, stateOfCurrentWalk.id)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_left_into_center, R.anim.slide_current_off_to_right)
        }
    }

    /**
     * While the touch lies inside the rectangle built from the view's bounds, the surrounding area
     * shows the selected background, otherwise the plain one. It returns false so the click
     * listener still fires.
     */
    private inner class ButtonTouchChangeBorder(private val viewToHighlight: View?) : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            val rect = Rect(v.left, v.top, v.right, v.bottom)
            if (rect.contains(event.x.toInt(), event.y.toInt())) {
                val background = ContextCompat.getDrawable(this@SimplyWalkingActivity, R.drawable.rounded_corners_button_background_selected)
                viewToHighlight!!.setBackground(background)
            } else {
                val background = ContextCompat.getDrawable(this@SimplyWalkingActivity, R.drawable.rounded_corners_button_background)
                viewToHighlight!!.setBackground(background)
            }
            return false
        }
    }

}
