package com.lorlero.simplywalking

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.lorlero.simplywalking.database.DatabaseSQL
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.Date

val app: Application get() = RuntimeEnvironment.getApplication()

val walkingPrefs: SharedPreferences get() = app.getSharedPreferences("Walking.Prefs", Context.MODE_PRIVATE)

/**
 * DatabaseSQL keeps its manager in a static field, which outlives each test's application: clear
 * it so every test opens the database of its own application.
 */
fun resetDatabase() {
    val manager = DatabaseSQL::class.java.getDeclaredField("manager").apply { isAccessible = true }
    (manager.get(null) as SQLiteOpenHelper?)?.close()
    manager.set(null, null)
}

/** A test of the app with a database of its own and location access granted. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun freshDatabaseAndLocation() {
        resetDatabase()
        grantLocation()
    }
}

fun grantLocation() = shadowOf(app).grantPermissions(
    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

fun mainScreen(saved: Bundle? = null): ActivityController<SimplyWalkingActivity> =
    Robolectric.buildActivity(SimplyWalkingActivity::class.java).run { if (saved == null) setup() else setup(saved) }

fun startMainScreen(saved: Bundle? = null): SimplyWalkingActivity = mainScreen(saved).get()

/** Opens the screen the main screen started; as on a device, the main screen pauses, then stops behind it. */
fun <T : Activity> ActivityController<SimplyWalkingActivity>.openNext(screen: Class<T>): ActivityController<T> {
    val intent = shadowOf(get()).nextStartedActivity
    pause()
    val next = Robolectric.buildActivity(screen, intent).setup()
    stop()
    return next
}

fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** The text a view shows, with its non-breaking spaces as plain ones. */
fun View.text(id: Int) = findViewById<TextView>(id).text.toString().replace('\u00a0', ' ').trim()

fun Activity.text(id: Int) = window.decorView.text(id)

/** Taps Start or Stop in the action bar. */
fun SimplyWalkingActivity.tapStartStop() {
    findViewById<View>(R.id.start_stop).performClick()
    idle()
}

/** A GPS fix [metersNorth] north of a fixed home point. */
fun fix(metersNorth: Double, speed: Float? = null) = Location(LocationManager.GPS_PROVIDER).apply {
    latitude = 45.0 + metersNorth / 111_132.0
    longitude = 7.0
    accuracy = 5f
    if (speed != null) this.speed = speed
}

/** Hands fixes to the platform GPS provider, three seconds apart, as the device would. */
fun feedGps(vararg fixes: Location) {
    val gps = shadowOf(app.getSystemService(LocationManager::class.java))
    for (f in fixes) {
        f.time = System.currentTimeMillis()
        f.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        gps.simulateLocation(f)
        idle(3)
    }
}

/** Does the Play services' part: hands each fix to the callback the main screen registered. */
fun feedFused(main: SimplyWalkingActivity, vararg fixes: Location) {
    val geoLocation = field(main, "managerGeoLocation")
    val callback = field(geoLocation, "m_callbackFromProvider") as LocationCallback
    for (f in fixes) callback.onLocationResult(LocationResult.create(listOf(f)))
    idle()
}

fun field(owner: Any, name: String): Any =
    owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)!!

/** Stores a finished walk through the app's own database code. */
fun storeWalk(meters: Float, minutes: Long, vararg points: Location): WalkingState {
    val sql = DatabaseSQL(app)
    val walk = sql.startWalking()
    val end = System.currentTimeMillis()
    walk.start = Date(end - minutes * 60_000)
    walk.end = Date(end)
    walk.distance = meters
    sql.updateWalking(walk)
    points.forEach { sql.insertLocation(walk, it) }
    return walk
}
