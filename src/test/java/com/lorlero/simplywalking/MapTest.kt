/*
 * Tests the map screen without Play services. recorder builds proxies for the map's delegate
 * interfaces that log each call into calls, and argsOf reads back the arguments of one method.
 * setUp installs recorders in the camera and bitmap factories, and each test hands onMapReady a
 * GoogleMap over a recorder. Markers, polylines, camera moves and map types are then checked by
 * the calls made. The tests cover a stored walk, the running walk as new fixes arrive, and a map
 * opened from history after recreation.
 */
package com.lorlero.simplywalking

import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.google.android.gms.internal.maps.zze
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.lorlero.simplywalking.database.DatabaseSQL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy
import java.text.DateFormat

@RunWith(RobolectricTestRunner::class)
class MapTest : AppTest() {
    /**
     * Shared by every recorder, nested ones included, so one list holds all calls in the order
     * made.
     */
    private val calls = mutableListOf<Pair<String, List<Any?>>>()

    /** Does the Play services' part: a delegate that records each call and answers with defaults. */
    private fun recorder(type: Class<*>): Any = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
        val given = args?.toList() ?: emptyList()
        calls += method.name to given
        val returns = method.returnType
        when {
            // equals and hashCode go by identity, so a proxy compares and hashes like a plain
            // object.
            method.name == "equals" -> proxy === given[0]
            method.name == "hashCode" -> System.identityHashCode(proxy)
            // Interface results get their own recorder, so chained calls, such as a marker's
            // setTitle, still land in calls. IBinder results stay null.
            returns.isInterface && returns.name != "android.os.IBinder" -> recorder(returns)
            // Primitive results return false or zero, since null cannot be unboxed into them.
            returns == Boolean::class.javaPrimitiveType -> false
            returns == Int::class.javaPrimitiveType -> 0
            returns == Float::class.javaPrimitiveType -> 0f
            else -> null
        }
    }

    private fun argsOf(name: String) = calls.filter { it.first == name }.map { it.second }

    @Before
    fun setUp() {
        // Installed before each test so that the screen's camera updates, such as newLatLngZoom,
        // are recorded.
        CameraUpdateFactory.zza(recorder(ICameraUpdateFactoryDelegate::class.java) as ICameraUpdateFactoryDelegate)
        BitmapDescriptorFactory.zza(recorder(zze::class.java) as zze)
    }

    private fun openMap(main: ActivityController<SimplyWalkingActivity>): SimplyWalkingMapActivity {
        main.get().findViewById<View>(R.id.view_map).performClick()
        return main.openNext(SimplyWalkingMapActivity::class.java).get()
    }

    private fun latLng(metersNorth: Double) = fix(metersNorth).let { LatLng(it.latitude, it.longitude) }

    @Test
    fun mapShowsTheWalkItsRouteSlowPartsCameraAndMapType() {
        val walk = storeWalk(2000f, 30)
        // The segments ending at points 3 and 7 cover 1 m, the others 200 m.
        val north = listOf(0.0, 200.0, 400.0, 401.0, 601.0, 801.0, 1001.0, 1002.0, 1202.0, 1402.0, 1602.0, 1802.0)
        // The 20 ms pause gives each fix its own time.
        north.forEach { DatabaseSQL(app).insertLocation(walk, fix(it)); Thread.sleep(20) }
        val map = openMap(mainScreen())
        assertEquals(DateFormat.getDateInstance().format(walk.start!!), map.text(R.id.date_of_walk))
        assertEquals("1.243 miles", map.text(R.id.distance))
        assertEquals("30 minutes 0 seconds", map.text(R.id.elapsed_time))
        assertEquals("2.485 mph", map.text(R.id.pace))
        assertEquals("3,106 steps  113 calories", map.text(R.id.steps_calories))
        assertEquals(View.GONE, map.findViewById<View>(R.id.history_indicator).visibility)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        map.onMapReady(GoogleMap(recorder(IGoogleMapDelegate::class.java) as IGoogleMapDelegate))
        val markers = argsOf("addMarker").map { it[0] as MarkerOptions }
        // The Start and End markers sit at the first and the last fix.
        assertEquals(listOf("Start" to latLng(north.first()), "End" to latLng(north.last())), markers.map { it.title to it.position })
        val lines = argsOf("addPolyline").map { it[0] as PolylineOptions }
        assertEquals(north.map { latLng(it) }, lines[0].points)
        assertEquals(SimplyWalkingMapActivity.COLOR_NORMAL_PATH, lines[0].color)
        val slow = lines.filter { it.color == SimplyWalkingMapActivity.COLOR_SLOW_PATH }.map { it.points }
        // The two 1 m segments, from point 2 to 3 and from point 6 to 7, are drawn as slow lines.
        // Each is listed from its later point back to its earlier one.
        assertEquals(setOf(listOf(latLng(north[3]), latLng(north[2])), listOf(latLng(north[7]), latLng(north[6]))), slow.toSet())
        assertEquals(2, slow.size)
        val camera = argsOf("newLatLngZoom").single()
        // The camera centres on the mean latitude of all fixes, at zoom 14, with a single move.
        assertEquals(north.map { fix(it).latitude }.average(), (camera[0] as LatLng).latitude, 1e-9)
        assertEquals(14.0f, camera[1])
        assertEquals(1, argsOf("moveCamera").size)

        // The satellite item saves its map type in the preferences and is applied after the normal
        // type set at start. Its menu item is then checked.
        shadowOf(map).clickMenuItem(R.id.satellite_map)
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, walkingPrefs.getInt("GoogleMapType", -1))
        assertEquals(listOf(GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE), argsOf("setMapType").map { it[0] })
        assertTrue((field(map, "menuitemMapSat") as MenuItem).isChecked)
    }

    @Test
    fun mapOfTheRunningWalkFollowsItsNewFixes() {
        val main = mainScreen()
        main.get().tapStartStop()
        // The fixes go in before the map opens, so the map starts with three points.
        feedFused(main.get(), fix(0.0), fix(20.0), fix(70.0))
        val map = openMap(main)
        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.running_indicator).visibility)
        map.onMapReady(GoogleMap(recorder(IGoogleMapDelegate::class.java) as IGoogleMapDelegate))
        assertEquals(listOf("Start", "End"), argsOf("addMarker").map { (it[0] as MarkerOptions).title })
        // One marker is retitled Current Position for the running walk.
        assertEquals(listOf("Current Position"), argsOf("setTitle").map { it[0] })

        // A new fix adds a line from the last point, at 70 m, to the new one and moves the marker
        // there. It also updates the bearing and elevation: 90° shows as E.
        feedFused(main.get(), fix(150.0).apply { bearing = 90f; altitude = 123.0 })
        assertEquals(listOf(latLng(70.0), latLng(150.0)), (argsOf("addPolyline").last()[0] as PolylineOptions).points)
        assertEquals(latLng(150.0), argsOf("setPosition").last()[0])
        assertEquals("E", map.text(R.id.bearing_compass))
        assertEquals("90°", map.text(R.id.bearing_degrees))
        assertEquals("123.0 meters", map.text(R.id.elevation))
    }

    @Test
    fun mapOpenedFromHistoryShowsTheHistoryTagAndTheWalkAfterTurning() {
        val walk = storeWalk(1609.344f, 10, fix(0.0), fix(500.0))
        val intent = Intent(app, SimplyWalkingMapActivity::class.java)
            .putExtra("WalkingId", walk.id).putExtra("IsRunning", false).putExtra("Origin", "History")
        // recreate() checks that the history tag and the walk survive a restart of the screen.
        val map = Robolectric.buildActivity(SimplyWalkingMapActivity::class.java, intent).setup().recreate().get()
        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.history_indicator).visibility)
        assertEquals("1 miles", map.text(R.id.distance))
    }
}
