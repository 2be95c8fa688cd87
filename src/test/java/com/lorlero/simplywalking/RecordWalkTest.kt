/*
 * Drives the main screen through whole walks and reads back through DatabaseSQL what recording
 * stored: the walk, its kept locations, its distance and its paused time. Each test gets its own
 * database with location granted and taps Start. It then hands in fixes through feedGps or
 * feedFused, which idle the main looper so each fix is handled before the next assertion. A fix
 * given while paused must add nothing, and Stop either ends the walk or drops it.
 */
package com.lorlero.simplywalking

import android.view.MenuItem
import android.view.View
import androidx.core.content.ContextCompat
import android.widget.TextView
import com.lorlero.simplywalking.database.DatabaseSQL
import com.lorlero.simplywalking.location.GeoLocationForegroundWatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecordWalkTest : AppTest() {

    @Before
    fun setUp() {
        // Fixes then reach the app through the platform LocationManager, which feedGps drives; the
        // fused test turns this off again.
        walkingPrefs.edit().putBoolean("UseOriginalGPSProvider", true).commit()
    }

    @Test
    fun startFixesPauseResumeAndStopRecordAWalk() {
        val main = startMainScreen()
        main.tapStartStop()
        val sql = DatabaseSQL(app)
        val id = sql.getMostRecentWalkingState().id
        // Start must have started the foreground watcher; building the service from that same
        // intent lets the test check the notification it posts.
        val watcher = shadowOf(app).nextStartedService
        assertEquals(GeoLocationForegroundWatcher::class.java.name, watcher.component!!.className)
        val service = Robolectric.buildService(GeoLocationForegroundWatcher::class.java, watcher).create().get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(ShadowToast.getTextOfLatestToast() in app.resources.getStringArray(R.array.quotes))

        feedGps(fix(0.0))
        assertTrue(sql.getLocationsForWalk(id).isEmpty())
        // firstKept follows the walk's creation, so the start-time check passes only if the start
        // moved to the fix that made GPS ready.
        Thread.sleep(10)
        val firstKept = System.currentTimeMillis()
        feedGps(fix(20.0))
        assertEquals("GPS ready", ShadowToast.getTextOfLatestToast())
        assertTrue(sql.getWalkingState(id).startMilliseconds >= firstKept)
        assertEquals(ContextCompat.getColor(app, R.color.gps_healthy),
            main.findViewById<TextView>(R.id.sublabel_gps_active).currentTextColor)
        // 50 m counts, a 1.9 km jump and a 40 m/s fix are stray, and 40 m from the stray fix counts.
        feedGps(fix(70.0), fix(2000.0), fix(2060.0, speed = 40f), fix(2100.0))
        // The kept distance is 50 + 40 = 90 m, within 1 m, and the kept locations are the fixes at
        // 20, 70 and 2100 m.
        assertEquals(90f, sql.getWalkingState(id).distance, 1f)
        assertEquals(3, sql.getLocationsForWalk(id).size)
        val update = shadowOf(app).broadcastIntents.last()
        assertEquals("RunningMessage", update.action)
        assertEquals(id, update.getLongExtra("WalkingId", -1))

        (field(main, "menuitemPauseResume") as MenuItem).actionView!!.performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.walk_resume_panel).visibility)
        // This fix, 100 m on, comes while paused and must add nothing.
        feedGps(fix(2200.0))
        // A second of real time passes so the paused time can reach 1000 ms.
        Thread.sleep(1000)
        main.findViewById<View>(R.id.resume_button).performClick()
        assertEquals(View.GONE, main.findViewById<View>(R.id.walk_resume_panel).visibility)
        val resumed = sql.getWalkingState(id)
        assertEquals(90f, resumed.distance, 1f)
        assertTrue(resumed.pausedTime >= 1000)

        main.tapStartStop()
        assertNotNull(sql.getWalkingState(id).end)
        assertEquals(GeoLocationForegroundWatcher::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(app.getString(R.string.start), main.findViewById<TextView>(R.id.start_stop).text)
    }

    @Test
    fun fusedFixesKeepTheMinimumDistanceAndWithoutTheStrayFilterAJumpCounts() {
        // Fixes now come through the fused callback, and a 2 km jump is no longer treated as
        // stray.
        walkingPrefs.edit().putBoolean("UseOriginalGPSProvider", false).putBoolean("EliminateStraySignals", false).commit()
        val screen = mainScreen()
        screen.get().tapStartStop()
        // The phone turns as the walk starts; the recreated screen goes on recording.
        val main = screen.recreate().get()
        // 5 m from the last kept fix is under the 10 m minimum; 12 m from it counts.
        feedFused(main, fix(0.0), fix(20.0), fix(25.0), fix(32.0), fix(2032.0))
        val walk = DatabaseSQL(app).getMostRecentWalkingState()
        // The first fix is not kept and the fix at 25 m is dropped, so the distance is 12 + 2000 =
        // 2012 m over the fixes at 20, 32 and 2032 m.
        assertEquals(2012f, walk.distance, 2f)
        assertEquals(3, DatabaseSQL(app).getLocationsForWalk(walk.id).size)
    }

    @Test
    fun aWalkUnder40MetresIsDroppedOnStop() {
        val kept = storeWalk(500f, 10)
        val main = startMainScreen()
        main.tapStartStop()
        // The first fix is not kept, so only 20 to 50 m, which is 30 m, is walked.
        feedGps(fix(0.0), fix(20.0), fix(50.0))
        main.tapStartStop()
        // The earlier 500 m walk must remain: Stop drops only the short walk it ended.
        assertEquals(listOf(kept.id), DatabaseSQL(app).getArrayOfWalkingIds())
    }
}
