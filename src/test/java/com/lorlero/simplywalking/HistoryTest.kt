/*
 * Tests the walk history list: each row's figures, naming a walk through a dialog, deleting one,
 * opening a walk on the map, and how the running walk is shown. openHistory taps the main screen's
 * history button and takes the controller of the started activity. row reads the list's child
 * views, which run newest walk first.
 */
package com.lorlero.simplywalking

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.lorlero.simplywalking.database.DatabaseSQL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class HistoryTest : AppTest() {

    private fun openHistory(main: ActivityController<SimplyWalkingActivity>): ActivityController<SimplyWalkingHistoryActivity> {
        main.get().findViewById<View>(R.id.view_history).performClick()
        val history = main.openNext(SimplyWalkingHistoryActivity::class.java)
        idle()
        return history
    }

    private fun SimplyWalkingHistoryActivity.row(position: Int) =
        findViewById<ListView>(R.id.history_listview).getChildAt(position)

    @Test
    fun rowsShowTheWalksAndCanBeNamedDeletedAndOpened() {
        val older = storeWalk(1609.344f, 20, fix(0.0), fix(100.0))
        val newer = storeWalk(3218.688f, 45)
        val screen = openHistory(mainScreen())
        var history = screen.get()
        // The message starts with the count of walks: 2 here, and 1 after the delete below.
        assertTrue(history.text(R.id.tap_message).startsWith("2: "))
        assertEquals("2 miles", history.row(0).text(R.id.distance_walked))
        assertEquals("45 minutes 0 seconds", history.row(0).text(R.id.current_time_taken))
        // Pace is distance over time: 2 miles in 0.75 h is 2.667 mph.
        assertEquals("2.667 mph", history.row(0).text(R.id.walking_pace))
        assertEquals("4,999 steps  181 calories", history.row(0).text(R.id.walking_steps))
        assertEquals("1 miles", history.row(1).text(R.id.distance_walked))

        // Handled, so lifting the finger leaves the buttons showing and opens no map.
        assertTrue(history.row(0).performLongClick())
        history.row(0).findViewById<View>(R.id.name_walk).performClick()
        idle()
        // The phone turns with the dialog open, after the system ended the app behind it: the list
        // and the dialog come back for the same walk.
        resetDatabase()
        history = screen.recreate().get()
        idle()
        assertEquals("2 miles", history.row(0).text(R.id.distance_walked))
        val dialog = history.supportFragmentManager.fragments.single() as DialogFragment
        dialog.requireView().findViewById<EditText>(R.id.name_of_walk).setText("Harbour")
        dialog.requireView().findViewById<View>(R.id.save_name).performClick()
        idle()
        // The name is saved on the walk the dialog was opened for, the newer one in row 0, and
        // that row shows it.
        assertEquals("Harbour", DatabaseSQL(app).getWalkingState(newer.id).nameOfWalk)
        assertEquals("Harbour", history.row(0).text(R.id.name_of_walk))

        history.row(1).performLongClick()
        history.row(1).findViewById<View>(R.id.delete_entry).performClick()
        idle()
        // Deleting the older walk removes its id and its location rows, and the count in the
        // message drops.
        assertEquals(listOf(newer.id), DatabaseSQL(app).getArrayOfWalkingIds())
        assertTrue(DatabaseSQL(app).getLocationsForWalk(older.id).isEmpty())
        assertTrue(history.text(R.id.tap_message).startsWith("1: "))

        history.row(0).performClick()
        val map = shadowOf(history).nextStartedActivity
        assertEquals(SimplyWalkingMapActivity::class.java.name, map.component!!.className)
        assertEquals(newer.id, map.getLongExtra("WalkingId", -1))
        assertEquals("History", map.getStringExtra("Origin"))
    }

    @Test
    fun theRunningWalkIsMarkedFollowsBroadcastsAndCannotBeChanged() {
        storeWalk(500f, 10)
        val main = mainScreen()
        // Starting a walk adds a newer walk, so the running walk is row 0 and the stored one is
        // row 1.
        main.get().tapStartStop()
        val running = DatabaseSQL(app).getMostRecentWalkingState()
        val history = openHistory(main).get()
        assertEquals(View.VISIBLE, history.row(0).findViewById<View>(R.id.running_indicator).visibility)
        assertEquals(View.GONE, history.row(1).findViewById<View>(R.id.running_indicator).visibility)

        // A long press on the running row is not handled and shows no delete button, so the
        // running walk cannot be renamed or deleted from here.
        assertFalse(history.row(0).performLongClick())
        assertEquals(View.GONE, history.row(0).findViewById<View>(R.id.delete_entry).visibility)

        running.distance = 1609.344f
        DatabaseSQL(app).updateWalking(running)
        // The broadcast names the running walk and says the database changed. The row then reloads
        // that walk and shows its new distance of 1 mile.
        app.sendBroadcast(Intent("RunningMessage").putExtra("WalkingId", running.id).putExtra("DatabaseUpdated", true))
        idle()
        assertEquals("1 miles", history.row(0).text(R.id.distance_walked))
    }
}
