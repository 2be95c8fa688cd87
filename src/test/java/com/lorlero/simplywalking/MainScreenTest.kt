/*
 * Tests the main screen: its live figures and unit toggles, the GPS indicator colour, ending a
 * running walk on the return home, and the clean-up done at launch. Settings are written straight
 * into the walking preferences before the screen starts, so each test sets its own steps per mile,
 * weight and units.
 */
package com.lorlero.simplywalking

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lorlero.simplywalking.database.DatabaseSQL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {

    @Test
    fun liveFiguresFollowUnitTapsStepsPerMileWeightAndKilojoules() {
        // With 1000 steps per mile, 2000 m in 30 minutes is 1.243 miles, 2.485 mph (1.243 / 0.5 h)
        // and 1,242 steps, the whole steps in 1.2427 miles.
        walkingPrefs.edit().putInt("StepsPerMile", 1000).putString("CaloriesWeight", "100")
            .putBoolean("CaloriesWeightInLbs", false).commit()
        storeWalk(2000f, 30).apply { nameOfWalk = "River loop"; DatabaseSQL(app).updateWalking(this) }
        val main = startMainScreen()
        assertEquals("River loop", main.text(R.id.walk_name_display))
        assertEquals("30 minutes 0 seconds", main.text(R.id.time_elapsed))
        assertEquals("1.243 miles", main.text(R.id.distance))
        assertEquals("2.485 mph", main.text(R.id.average_walking_pace))
        assertEquals("1,242 steps  138 calories", main.text(R.id.steps_and_calories))

        // Tapping distance and pace switches each to kilometres: 2 km, and 2 km / 0.5 h = 4 km/h.
        main.findViewById<View>(R.id.distance).performClick()
        assertEquals("2 km", main.text(R.id.distance))
        main.findViewById<View>(R.id.average_walking_pace).performClick()
        assertEquals("4 km/h", main.text(R.id.average_walking_pace))

        walkingPrefs.edit().putBoolean("CaloriesInKJ", true).putString("CaloriesWeight", "220")
            .putBoolean("CaloriesWeightInLbs", true).commit()
        // A new screen keeps the kilometre choice. The steps stay at 1,242, since only the weight
        // and the energy unit changed.
        val again = startMainScreen()
        assertEquals("2 km", again.text(R.id.distance))
        assertEquals("1,242 steps  576 kJ", again.text(R.id.steps_and_calories))
    }

    @Test
    fun theGpsIndicatorColourFollowsTheAgeOfTheLastFix() {
        val main = startMainScreen()
        main.tapStartStop()
        // The time of the last fix is a private field, set by reflection so the fix is 1, 3 or 7
        // minutes old.
        val lastFix = main.javaClass.getDeclaredField("timeLastGeoLocationReceivedMilliSec").apply { isAccessible = true }
        // 1 minute is healthy, 3 minutes a warning and 7 minutes dead, so the limits lie between 1
        // and 3 minutes and between 3 and 7 minutes.
        for ((minutes, colour) in listOf(1 to R.color.gps_healthy, 3 to R.color.gps_warning, 7 to R.color.gps_dead)) {
            lastFix.setLong(main, System.currentTimeMillis() - minutes * 60_000L)
            main.findViewById<View>(R.id.distance).performClick()
            idle()
            assertEquals(ContextCompat.getColor(app, colour), main.findViewById<TextView>(R.id.sublabel_gps_active).currentTextColor)
        }
    }

    @Test
    fun aRunningWalkOfTwoMinutesStopsWhenItsLatestFixIsBackHome() {
        walkingPrefs.edit().putBoolean("StopWalkOnReturn", true).putBoolean("ResetOnFirstGPS", false).commit()
        // The screen is recreated while a walk started three minutes ago runs.
        val sql = DatabaseSQL(app)
        val walk = sql.startWalking().apply { start = Date(System.currentTimeMillis() - 180_000) }
        sql.updateWalking(walk)
        // The saved state says a walk is running, so the screen comes back showing Stop, with an
        // icon on the button.
        val main = startMainScreen(Bundle().apply { putBoolean("IsRunning", true) })
        val button = main.findViewById<TextView>(R.id.start_stop)
        assertEquals(app.getString(R.string.stop), button.text)
        assertNotNull(button.compoundDrawablesRelative[0])

        // The latest fix of this batch is 340 m from the first one, so the walk keeps running.
        feedFused(main, fix(0.0), fix(20.0), fix(40.0), fix(340.0))
        Thread.sleep(1100)
        idle()
        assertNull(sql.getWalkingState(walk.id).end)

        // A fix at 45 m counts as home, and the walk started three minutes ago. It ends with a
        // toast, and the button returns to Start.
        feedFused(main, fix(45.0))
        Thread.sleep(1100)
        idle()
        assertNotNull(sql.getWalkingState(walk.id).end)
        assertEquals(app.getString(R.string.toast_walk_terminated_on_return), ShadowToast.getTextOfLatestToast())
        assertEquals(app.getString(R.string.start), main.findViewById<TextView>(R.id.start_stop).text)
    }

    @Test
    fun atStartAnUnfinishedWalkEndsAtItsLastFixOrIsDeletedWithoutOne() {
        val sql = DatabaseSQL(app)
        val withFixes = sql.startWalking().apply { distance = 500f }
        sql.updateWalking(withFixes)
        sql.insertLocation(withFixes, fix(0.0))
        // The pause gives the two fixes different times, so the last fix's time is its own.
        Thread.sleep(20)
        sql.insertLocation(withFixes, fix(500.0))
        val lastFixTime = sql.getLocationsForWalk(withFixes.id).last().time
        sql.startWalking()

        // The first launch deletes the newer walk, which has no fixes. The second launch finds the
        // other walk ended at its last fix's time.
        startMainScreen()
        assertEquals(listOf(withFixes.id), sql.getArrayOfWalkingIds())
        startMainScreen()
        assertEquals(lastFixTime, sql.getWalkingState(withFixes.id).end!!.time)
    }

    @Test
    fun atStartAShortLatestWalkIsDroppedAndHistoryKeepsFifty() {
        // Fifty-one walks of 100 m, then one of 30 m in 5 minutes. At launch the short walk is
        // dropped and so is the oldest, leaving the newest 50, newest first, with no location rows
        // left for the oldest.
        val kept = (1..51).map { storeWalk(100f, 20).id }
        storeWalk(30f, 5)
        startMainScreen()
        assertEquals(kept.drop(1).reversed(), DatabaseSQL(app).getArrayOfWalkingIds())
        assertTrue(DatabaseSQL(app).getLocationsForWalk(kept[0]).isEmpty())
    }
}
