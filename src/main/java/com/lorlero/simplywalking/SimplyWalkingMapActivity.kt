/*
 * Shows one recorded walk on a Google map, with an overlay of its date, distance, time, pace,
 * steps and calories, and can follow a walk that is still running. onCreate loads the walk and its
 * points from DatabaseSQL, fills the overlay and asks for the map; onMapReady then draws the
 * markers and paths and frames the camera. For a running walk, a broadcast receiver posts a
 * runnable to the UI thread, which reloads the walk and draws only the points added since the last
 * load. The menu and onMapReady share the chosen map type through SharedPreferences.
 */
package com.lorlero.simplywalking

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.lorlero.simplywalking.common.DisplayFunctions
import com.lorlero.simplywalking.database.DatabaseSQL
import com.lorlero.simplywalking.location.GeoLocation
import java.text.DateFormat
import java.util.ArrayList
import java.util.Arrays

/**
 * Activity state rests on state and listLocs, which onCreate fills before anything else reads
 * them; the many !! below depend on that order.
 */
class SimplyWalkingMapActivity : SimplyWalkingBaseActivity(), OnMapReadyCallback {
    private var state: WalkingState? = null
    /**
     * Points in recorded order, so index 0 is the start marker and the last entry is the end or
     * current position; updateWalkingState appends to it as new points arrive.
     */
    private var listLocs: ArrayList<Location>? = null
    private lateinit var sql: DatabaseSQL
    private var map: GoogleMap? = null
    private var menuitemMapNormal: MenuItem? = null
    private var menuitemMapSat: MenuItem? = null
    private var menuitemMapHybrid: MenuItem? = null
    private var menuitemMapTerrain: MenuItem? = null
    private var useKjForCalories = false
    private var bRunning = false
    /**
     * -1 means no walk id was passed, and onCreate then loads the most recent walk instead.
     */
    private var lWalkIdCurrent = -1L
    /**
     * Placeholder only; initializeDataNeededForDisplaysFromPreferences replaces it from
     * preferences before the overlay is filled.
     */
    private var dblWeightInKilograms = 180.0
    private var iCurrentValueForStepsPerMile = DEFAULT_STEPS_PER_MILE
    private val displayFunctions = DisplayFunctions(this)
    private var receiverDataChanged: WalkInProgressBroadcastReceiver? = null
    /**
     * Kept so live updates can move the end marker instead of adding a new one each time.
     */
    private var markerEnd: Marker? = null

    companion object {
        /**
         * ARGB hex: the slow color has a partly transparent alpha and is drawn on top of the
         * normal path, so slow segments show over it.
         */
        val COLOR_NORMAL_PATH = Color.parseColor("#FF88AAB2")
        val COLOR_SLOW_PATH = Color.parseColor("#CCED7D66")
        /**
         * Passed to the Play Services error dialog and matched again in onActivityResult to retry
         * loading the map.
         */
        const val REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001
    }

    /**
     * The running flag and walk id must be read before the walk is looked up, and the receiver is
     * registered only for a running walk.
     */
    override fun onCreate(bundleSaved: Bundle?) {
        super.onCreate(bundleSaved)
        setContentView(R.layout.map_activity)
        if (actionBar != null)
            actionBar!!.setDisplayHomeAsUpEnabled(true)//back button
        sql = DatabaseSQL(this)

        // A fresh launch reads the intent extras, which must be present because of !!; a recreated
        // activity reads the values written by onSaveInstanceState, so a rotation keeps the same
        // walk.
        if (bundleSaved == null) {
            bRunning = intent.extras!!.getBoolean(EXTRA_IS_RUNNING, false)
            lWalkIdCurrent = intent.extras!!.getLong(EXTRA_WALK_ID, -1)
        } else {
            bRunning = bundleSaved.getBoolean(BUNDLE_IS_RUNNING, false)
            lWalkIdCurrent = bundleSaved.getLong(EXTRA_WALK_ID, -1)
        }

        val txtHistoryIndicator = findViewById<TextView>(R.id.history_indicator)
        txtHistoryIndicator.visibility = View.GONE
        if (intent != null) {
            val extras = intent.extras

            if (extras != null)
                if (extras.containsKey(EXTRA_ORIGIN))
                    // The history label shows only when the walk was opened from history and is
                    // not running; the origin is compared ignoring case.
                    if (extras.getString(EXTRA_ORIGIN, "").equals(ORIGIN_HISTORY, ignoreCase = true) && !bRunning)
                        findViewById<TextView>(R.id.history_indicator).visibility = View.VISIBLE
        }


        state = if (lWalkIdCurrent != -1L) sql.getWalkingState(lWalkIdCurrent)
        else sql.getMostRecentWalkingState()

        listLocs = sql.getLocationsForWalk(state!!.id)

        // The map is requested only when the walk has at least one point, so onMapReady always has
        // a start location.
        if (listLocs!!.size > 0)
            setupMap()

        initializeDataNeededForDisplaysFromPreferences()

        updateNameFieldVisibility()
        loadDataOverlay()
        val indicator = findViewById<View>(R.id.running_indicator)
        if (bRunning) {
            receiverDataChanged = WalkInProgressBroadcastReceiver()
            registerReceiver(receiverDataChanged, WalkingBroadcastReceiverActionFilter())
            indicator.visibility = View.VISIBLE
        } else
            indicator.visibility = View.GONE
    }


    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_left_into_center, R.anim.slide_current_off_to_right)
    }


    /**
     * Runs on every return to the foreground; for a running walk it draws points recorded while
     * the activity was stopped, and it does nothing otherwise.
     */
    override fun onStart() {
        super.onStart()
        updateWalkingState(true)
    }

    override fun onResume() {
        super.onResume()
        // Only checks Play Services while no map has arrived; the map itself is requested from
        // onCreate or onActivityResult.
        if(map == null)
            checkPlayServices()
    }

    /**
     * Returns true only on SUCCESS. A user-resolvable error opens the Play Services dialog, whose
     * result comes back in onActivityResult; any other error shows a toast and closes the
     * activity.
     */
    private fun checkPlayServices() : Boolean {
        val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)

        // Showing status
        if (status != ConnectionResult.SUCCESS) { // Google Play Services are not available
            if (GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
                showErrorDialog(status)
            } else {
                Toast.makeText(this, R.string.map_error, Toast.LENGTH_LONG).show()
                finish()
            }
            return false
        }
        return true
    }


    private fun showErrorDialog(errorCode: Int) {
        val errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(this, errorCode, REQUEST_CODE_RECOVER_PLAY_SERVICES)
        errorDialog.show()
    }

    /**
     * If the user cancels the Play Services dialog the activity closes; any other result asks for
     * the map again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_RECOVER_PLAY_SERVICES -> {
                if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(this, R.string.map_error, Toast.LENGTH_SHORT).show()
                    finish()
                    return
                }
                //try loading map again
                setupMap()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Weight is stored as text and must parse as a double; when the pounds flag is set (the
     * default) it is converted to kilograms, so the value handed to the calorie display is always
     * in kilograms.
     */
    private fun initializeDataNeededForDisplaysFromPreferences() {
        val pref = getSharedPreferences(PREFERENCE_GROUP, Context.MODE_PRIVATE)
        useKjForCalories = pref.getBoolean(PREFERENCE_KILOJOULE_CAL, false)
        iCurrentValueForStepsPerMile = pref.getInt(PREFERENCE_STEPS_PER_MILE, DEFAULT_STEPS_PER_MILE)
        val weightText = pref.getString(PREFERENCE_CALORIES_WEIGHT, DEFAULT_WEIGHT)
        val bLbs = pref.getBoolean(PREFERENCE_CALORIES_WEIGHT_UNIT_LBS, true)

        dblWeightInKilograms = java.lang.Double.parseDouble(weightText!!)
        if (bLbs)
            dblWeightInKilograms = displayFunctions.convertPoundsToKilograms(dblWeightInKilograms)

    }

    private fun updateNameFieldVisibility() {

        // Whitespace-only names count as blank and hide the field.
        if (!state!!.nameOfWalk.isBlank()) {
            findViewById<TextView>(R.id.walk_name_display).text = state!!.nameOfWalk
            findViewById<TextView>(R.id.walk_name_display).visibility = View.VISIBLE
        } else
            findViewById<TextView>(R.id.walk_name_display).visibility = View.GONE
    }

    private fun loadDataOverlay() {
        // With no start date the whole overlay is left as it is, including distance and pace.
        val dateNow = state!!.start ?: return
        // Date and time are formatted separately, each in the device's default locale style.
        var stringToDisplay = DateFormat.getDateInstance().format(dateNow)
        findViewById<TextView>(R.id.date_of_walk).text = stringToDisplay

        stringToDisplay = DateFormat.getTimeInstance().format(dateNow)
        findViewById<TextView>(R.id.time_of_walk).text = stringToDisplay

        findViewById<TextView>(R.id.distance).text = displayFunctions.getDistanceDisplay(resources, state!!)

        findViewById<TextView>(R.id.elapsed_time).text = displayFunctions.getElapsedTime(resources, state!!)

        findViewById<TextView>(R.id.pace).text = displayFunctions.getWalkingPace(state!!)

        findViewById<TextView>(R.id.steps_calories).text = displayFunctions.getStepsAndCalories(
                useKjForCalories, resources, dblWeightInKilograms, iCurrentValueForStepsPerMile, state!!)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.map_menu, menu)
        return true
    }

    /**
     * Home falls through to the final return true; the four map-type items all share setMapType.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> returnToPreviousActivity()
            R.id.street_map -> {
                setMapType(item)
                return true
            }
            R.id.satellite_map -> {
                setMapType(item)
                return true
            }
            R.id.hybrid_map -> {
                setMapType(item)
                return true
            }
            R.id.terrain_map -> {
                setMapType(item)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Caches the four map-type items so setMapType can uncheck them, then checks the one matching
     * the saved type; an unknown saved value checks the street map.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menuitemMapNormal = menu.findItem(R.id.street_map)
        menuitemMapSat = menu.findItem(R.id.satellite_map)
        menuitemMapHybrid = menu.findItem(R.id.hybrid_map)
        menuitemMapTerrain = menu.findItem(R.id.terrain_map)

        val prefs = getSharedPreferences(PREFERENCE_GROUP, Context.MODE_PRIVATE)
        when (prefs.getInt(PREFERENCE_MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL)) {
            GoogleMap.MAP_TYPE_NORMAL -> menuitemMapNormal!!.isChecked = true
            GoogleMap.MAP_TYPE_SATELLITE -> menuitemMapSat!!.isChecked = true
            GoogleMap.MAP_TYPE_TERRAIN -> menuitemMapTerrain!!.isChecked = true
            GoogleMap.MAP_TYPE_HYBRID -> menuitemMapHybrid!!.isChecked = true
            else -> menuitemMapNormal!!.isChecked = true
        }
        return true
    }

    /**
     * Clears every check, sets the chosen item, turns its id into a GoogleMap constant, applies it
     * to the map if one is ready and saves it so onMapReady and the menu pick it up next time.
     * Compass colors are refreshed last because they depend on the new map type.
     */
    private fun setMapType(item: MenuItem) {
        menuitemMapNormal!!.isChecked = false
        menuitemMapSat!!.isChecked = false
        menuitemMapHybrid!!.isChecked = false
        menuitemMapTerrain!!.isChecked = false
        item.isChecked = true
        val prefsMap = getSharedPreferences(PREFERENCE_GROUP, Context.MODE_PRIVATE)
        var iType = GoogleMap.MAP_TYPE_NORMAL

        val prefsEditor = prefsMap.edit()
        when (item.itemId) {
            R.id.street_map -> {
                iType = GoogleMap.MAP_TYPE_NORMAL
                menuitemMapNormal!!.isChecked = true
            }
            R.id.satellite_map -> {
                iType = GoogleMap.MAP_TYPE_SATELLITE
                menuitemMapSat!!.isChecked = true
            }
            R.id.terrain_map -> {
                iType = GoogleMap.MAP_TYPE_TERRAIN
                menuitemMapTerrain!!.isChecked = true
            }
            R.id.hybrid_map -> {
                iType = GoogleMap.MAP_TYPE_HYBRID
                menuitemMapHybrid!!.isChecked = true
            }
            else -> menuitemMapNormal!!.isChecked = true
        }
        if (map != null)
            map!!.mapType = iType

        prefsEditor.putInt(PREFERENCE_MAP_TYPE, iType)
        prefsEditor.apply()
        updateCompassColors()
    }

    /**
     * Matches the registration in onCreate; the receiver exists only for a running walk, hence the
     * null check.
     */
    override fun onDestroy() {
        if (receiverDataChanged != null) {
            unregisterReceiver(receiverDataChanged)
            receiverDataChanged = null
        }
        super.onDestroy()
    }

    /**
     * Written under the same keys onCreate reads when the activity is recreated.
     */
    override fun onSaveInstanceState(bundle: Bundle) {
        bundle.putBoolean(BUNDLE_IS_RUNNING, bRunning)
        bundle.putLong(EXTRA_WALK_ID, lWalkIdCurrent)
        super.onSaveInstanceState(bundle)
    }

    private fun setupMap() {
        // The layout must hold a SupportMapFragment with this id; the map arrives later through
        // onMapReady.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    /**
     * Applies the saved map type first so the compass colors chosen later match it.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        val prefs = getSharedPreferences(PREFERENCE_GROUP, Context.MODE_PRIVATE)
        with(map!!) {
            mapType = prefs.getInt(PREFERENCE_MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL)
        }

        if (listLocs!!.size > 0) {
            val locWalkStart = listLocs!![0]
            val latLngStart = getLatLngFromLocation(locWalkStart)
            // Start marker sits on the first recorded point.
            map!!.addMarker(MarkerOptions()
                    .position(latLngStart)
                    .title("Start")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)))

            createEndMarker()
            drawPrimaryLinePath(listLocs!!)
            drawFastestAndSlowest(listLocs)
            // Compass and elevation reflect the last point, which is the current position for a
            // running walk.
            postCompassBearing(listLocs!![listLocs!!.size - 1])
            // The zoom comes from the largest distance between any two points and the center from
            // their average; for example, a farthest pair 2.7 miles apart truncates to 2 and gives
            // zoom 13.5.
            val dblMiles = calculateLongestDistanceFromLocations()
            val nZoom = getZoomLevelBasedOnMiles(dblMiles)
            val center = getCenterOfAllLocations()
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(center, nZoom)
            map!!.moveCamera(cameraUpdate)
        }
    }

    /**
     * Needs at least two points so the end marker does not cover the start marker; for a running
     * walk its title says it is the current position.
     */
    private fun createEndMarker() {
        if (map == null)
            return
        if (listLocs!!.size > 1) {
            val locWalkEnd = listLocs!![listLocs!!.size - 1]
            val latLngEnd = getLatLngFromLocation(locWalkEnd)
            markerEnd = map!!.addMarker(MarkerOptions()
                    .position(latLngEnd)
                    .title("End")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE)))
            if (bRunning)
                markerEnd!!.title = "Current Position"
        }
    }

    private fun getLatLngFromLocation(loc: Location): LatLng {
        return LatLng(loc.latitude, loc.longitude)
    }

    /**
     * Used both for the whole walk and for the new tail of a running walk; a tail starts with the
     * previous last point so it joins the line already drawn. Fewer than two points draws nothing.
     */
    private fun drawPrimaryLinePath(listLocsToDraw: ArrayList<Location>) {
        if (map == null)
            return

        if (listLocsToDraw.size < 2)
            return
        val lineOptions = PolylineOptions()
        with(lineOptions) {
            color(SimplyWalkingMapActivity.COLOR_NORMAL_PATH)
            width(8f)
            visible(true)
            listLocsToDraw.forEach {
                val latLng = LatLng(it.latitude, it.longitude)
                add(latLng)
            }
        }
        map!!.addPolyline(lineOptions)
    }

    /**
     * Draws one two-point segment; used to paint slow segments over the main path.
     */
    private fun drawColoredLine(loc1: Location, loc2: Location, iColor: Int, iWidth: Int) {
        if (map == null)
            return

        val lineOptions = PolylineOptions()
        with(lineOptions) {
            color(iColor)
            width(iWidth.toFloat())
            visible(true)
            val latLng1 = LatLng(loc1.latitude, loc1.longitude)
            val latLng2 = LatLng(loc2.latitude, loc2.longitude)
            add(latLng1)
            add(latLng2)
        }
        map!!.addPolyline(lineOptions)
    }

    /**
     * Runs only when the slow-path preference is on (default true) and the walk has at least 10
     * points.
     */
    private fun drawFastestAndSlowest(listLocsToDraw: ArrayList<Location>?) {
        val prefs = getSharedPreferences(PREFERENCE_GROUP, Context.MODE_PRIVATE)
        val bDrawSlow = prefs.getBoolean(PREFERENCE_SHOW_SLOW_PATH, true)

        if (!bDrawSlow)
            return
        if (listLocsToDraw == null)
            return
        val nCount = listLocsToDraw.size
        if (nCount < 10)
            return
        // Integer division: 22 points give 5 slow points, 10 points give 2.
        val nSetCount = nCount / 4
        // the slowest quarter of the recorded points is drawn in the slow-path color
        val res = listLocs!!.toTypedArray()
        // Sorts a copy in ascending speed, so points without a speed fill the slowest quarter
        // before any point that has one; in the only call, listLocs and listLocsToDraw are the
        // same list.
        Arrays.sort(res, LocationComparator())
        for (i in 0..nSetCount - 1) {
            // Each slow point is drawn as the segment back to its predecessor; a point at index 0
            // has no predecessor and is skipped.
            val nIndex = listLocsToDraw.indexOf(res[i])
            if (nIndex > 0) {
                val loc1 = listLocsToDraw[nIndex]
                val loc2 = listLocsToDraw[nIndex - 1]
                drawColoredLine(loc1, loc2, COLOR_SLOW_PATH, 8)
            }
        }
    }

    /**
     * For a finished walk the bearing, degrees and elevation fields are emptied; only a running
     * walk shows them.
     */
    private fun postCompassBearing(loc: Location) {
        if (!bRunning) {
            findViewById<TextView>(R.id.bearing_compass).text = ""
            findViewById<TextView>(R.id.bearing_degrees).text = ""
            findViewById<TextView>(R.id.elevation).text = ""
            return
        }
        findViewById<TextView>(R.id.bearing_compass).text = displayFunctions.getCardinalDirection(loc)
        findViewById<TextView>(R.id.bearing_degrees).text = displayFunctions.getDegrees(loc)
        findViewById<TextView>(R.id.elevation).text = displayFunctions.getElevation(loc, resources)
        updateCompassColors()
    }

    /**
     * Translucent dark text on the street map and translucent white on the satellite, hybrid and
     * terrain maps keep the compass readable; without a map the colors stay unchanged.
     */
    private fun updateCompassColors() {
        if (map == null)
            return

        val textBearing = findViewById<TextView>(R.id.bearing_compass)
        val textDegrees = findViewById<TextView>(R.id.bearing_degrees)
        val textElevation = findViewById<TextView>(R.id.elevation)
        if (map!!.mapType == GoogleMap.MAP_TYPE_NORMAL) {
            textBearing.setTextColor(Color.parseColor("#88000000"))
            textDegrees.setTextColor(Color.parseColor("#88000000"))
            textElevation.setTextColor(Color.parseColor("#88000000"))
        } else {
            textBearing.setTextColor(Color.parseColor("#88FFFFFF"))
            textDegrees.setTextColor(Color.parseColor("#88FFFFFF"))
            textElevation.setTextColor(Color.parseColor("#88FFFFFF"))
        }
    }

    /**
     * Compares every ordered pair, so each distance is computed twice and the work grows with the
     * square of the point count; a single point yields 0 miles and therefore zoom 15.
     */
    private fun calculateLongestDistanceFromLocations(): Double {
        var dblMaxDistance = 0.0
        for (loc1 in listLocs!!) {
            for (loc2 in listLocs!!) {
                // Reference comparison skips only a point paired with itself.
                if (loc1 !== loc2) {
                    val dist = GeoLocation.distanceInMeters(loc1, loc2)
                    if (dist > dblMaxDistance)
                        dblMaxDistance = dist
                }
            }
        }
        dblMaxDistance = GeoLocation.metersToMiles(dblMaxDistance)
        return dblMaxDistance
    }

    /**
     * Plain arithmetic mean of latitudes and longitudes; callers reach it only when the list is
     * not empty, which avoids dividing by zero.
     */
    private fun getCenterOfAllLocations(): LatLng {
        var dblLatTotal = 0.0
        var dblLongTotal = 0.0
        for (loc in listLocs!!) {
            dblLatTotal += loc.latitude
            dblLongTotal += loc.longitude
        }

        val dblAvgLat = dblLatTotal / listLocs!!.size
        val dblAvgLong = dblLongTotal / listLocs!!.size
        return LatLng(dblAvgLat, dblAvgLong)
    }

    private fun returnToPreviousActivity() {
        super.onBackPressed()
    }


    /**
     * Does nothing for a finished walk. It reloads the walk and overlay, then, once a map exists,
     * compares the stored points with those held in listLocs. Example: 5 held and 8 stored give 3
     * new points, drawn as the held last point plus stored points 5, 6 and 7; listLocs grows to 8
     * and the end marker moves to the new last point, or is created if the walk had only one point
     * before.
     */
    private fun updateWalkingState(bDBUpdated: Boolean) {
        if (!bRunning)
            return
        state = sql.getWalkingState(lWalkIdCurrent)
        loadDataOverlay()

        if (map == null)
            return
        val listLocsFromDB = sql.getLocationsForWalk(lWalkIdCurrent)
        if (bDBUpdated) {
            val nCountToDraw = listLocsFromDB.size - listLocs!!.size
            if (nCountToDraw > 0) {
                val listLocsToDraw = ArrayList<Location>(nCountToDraw + 1)
                listLocsToDraw.add(listLocs!![listLocs!!.size - 1])
                val listCount = listLocsFromDB.size
                for (index in listLocs!!.size..listCount - 1) {
                    val loc = listLocsFromDB[index]
                    listLocsToDraw.add(loc)
                    listLocs!!.add(loc)
                }
                drawPrimaryLinePath(listLocsToDraw)
                val locWalkEnd = listLocs!![listLocs!!.size - 1]
                val latLngEnd = getLatLngFromLocation(locWalkEnd)
                if (markerEnd != null)
                    markerEnd!!.position = latLngEnd
                else
                    createEndMarker()
            }
        }

        // The compass is refreshed from the latest stored point even when no new points were
        // drawn.
        if (!listLocsFromDB.isEmpty()) {
            val locLastFromDB = listLocsFromDB[listLocsFromDB.size - 1]
            postCompassBearing(locLastFromDB)
        }
    }

    /**
     * Truncates to whole miles, so 0.9 miles gives 15 and anything from 5 miles upward gives 12.
     */
    private fun getZoomLevelBasedOnMiles(dblMiles: Double): Float {
        val intMiles = dblMiles.toInt()

        return when (intMiles) {
            0 -> 15.0f
            1 -> 14.0f
            2 -> 13.5f
            3 -> 13.0f
            4 -> 12.5f
            else -> 12.0f
        }
    }

    /**
     * A single instance is reused by its receiver; the database flag is set just before each post
     * and read when the runnable runs on the UI thread.
     */
    inner class RunnableUpdateDataOverlay : Runnable {
        private var bDatabaseUpdated = false

        fun setbDatabaseUpdated(bUpdated: Boolean) {
            bDatabaseUpdated = bUpdated
        }

        override fun run() {

            // Skips the update when isStarted() is false; onStart catches up when the activity
            // returns.
            if (!isStarted())
                return
            // Locks on the activity so this update does not overlap other code that locks on the
            // same object.
            synchronized(this@SimplyWalkingMapActivity) {
                this@SimplyWalkingMapActivity.updateWalkingState(bDatabaseUpdated)
            }
        }
    }

    /**
     * Registered only while a walk is running; each broadcast reads its database-updated flag
     * (false when absent) and hands the redraw to the UI thread.
     */
    inner class WalkInProgressBroadcastReceiver : BroadcastReceiver() {
        private val runnableUpdate = RunnableUpdateDataOverlay()
        override fun onReceive(context: Context, intent: Intent) {
            val bDatabaseUpdated = intent.getBooleanExtra(EXTRA_DATABASE_UPDATED, false)
            runnableUpdate.setbDatabaseUpdated(bDatabaseUpdated)
            runOnUiThread(runnableUpdate)
        }
    }

    /**
     * Matches only the data-changed broadcast sent for an active walk.
     */
    inner class WalkingBroadcastReceiverActionFilter : IntentFilter() {
        init {
            addAction(BROADCAST_ACTION_DATA_CHANGED_IN_ACTIVE_WALK)
        }
    }

    /**
     * Points without a speed sort before all points with one, so the order stays consistent.
     */
    inner class LocationComparator : Comparator<Location> {
        override fun compare(locLhs: Location, locRhs: Location): Int {
            if (locLhs.hasSpeed() != locRhs.hasSpeed())
                return if (locLhs.hasSpeed()) 1 else -1
            // Past the check above, both points have a speed or neither has.
            if (locLhs.hasSpeed()) {
                // Points that both have a speed sort in ascending speed, and equal speeds compare
                // as 0.
                if (locLhs.speed < locRhs.speed)
                    return -1
                if (locLhs.speed > locRhs.speed)
                    return 1
            }
            return 0
        }
    }
}
