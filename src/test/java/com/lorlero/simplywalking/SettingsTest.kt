/*
 * Exercises the settings screen opened from the main menu: each switch must write its key in
 * Walking.Prefs, and the weight, steps and minimum GPS distance dialogs must save what is entered.
 * Rows are found by adapter position in the preference fragment's list, so the positions here
 * follow the order of the preference screen. idle() after each scroll, click or selection lets
 * rows bind and dialog fragments attach before they are looked up by tag. A second test checks
 * that the hidden background paints three screens black.
 */
package com.lorlero.simplywalking

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceFragmentCompat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {

    @Test
    fun settingsCopySwitchesAndSaveWeightStepsAndMinimumDistance() {
        val main = mainScreen()
        shadowOf(main.get()).clickMenuItem(R.id.settings)
        val controller = main.openNext(SimplyWalkingSettingsActivity::class.java)
        val settings = controller.get()
        idle()
        val fragment = settings.supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().single()
        val list = fragment.listView
        // A RecyclerView holds view holders only for laid-out positions, so the row is scrolled
        // into view first; otherwise the lookup is null and !! fails.
        fun row(position: Int): View {
            list.scrollToPosition(position)
            idle()
            return list.findViewHolderForAdapterPosition(position)!!.itemView
        }
        fun tap(position: Int, tag: String): View {
            row(position).performClick()
            idle()
            return (settings.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()
        }

        // Rows 2, 3 and 7 open dialogs and are tested below.
        val switches = mapOf(0 to "HideBackground", 1 to "CaloriesInKJ", 4 to "UseOriginalGPSProvider",
            5 to "ResetOnFirstGPS", 6 to "EliminateStraySignals", 8 to "ShowSlowPath", 9 to "StopWalkOnReturn")
        // These three default to true and the rest to false, so one click must store the opposite:
        // ResetOnFirstGPS ends false and HideBackground ends true.
        val defaults = mapOf("ResetOnFirstGPS" to true, "EliminateStraySignals" to true, "ShowSlowPath" to true)
        for ((position, key) in switches) {
            row(position).performClick()
            assertEquals(key, !(defaults[key] ?: false), walkingPrefs.getBoolean(key, defaults[key] ?: false))
        }

        var dialog = tap(2, "calories")
        dialog.findViewById<EditText>(R.id.weight).setText("75")
        dialog.findViewById<View>(R.id.radio_kilos).performClick()
        dialog.findViewById<View>(R.id.ok_button).performClick()
        idle()
        // The weight is kept as a string and the unit as a flag, whose default of true makes a
        // missing value fail.
        assertEquals("75", walkingPrefs.getString("CaloriesWeight", null))
        assertEquals(false, walkingPrefs.getBoolean("CaloriesWeightInLbs", true))

        dialog = tap(3, "calibrate_steps")
        dialog.findViewById<EditText>(R.id.steps_per_mile).setText("1800")
        dialog.findViewById<View>(R.id.ok_button).performClick()
        idle()
        assertEquals(1800, walkingPrefs.getInt("StepsPerMile", 0))

        // Calibration: 100 steps over the distance between two fixes (80 m gives 2011 a mile).
        dialog = tap(3, "calibrate_steps")
        val calibrate = dialog.findViewById<Button>(R.id.calibrate_button)
        // The first press starts calibration and turns the button to Done; the second, after the
        // fixes, ends it: 100 × 1609.344 / 80 ≈ 2011.7 steps a mile, checked within 2.
        calibrate.performClick()
        assertEquals(app.getString(R.string.done), calibrate.text)
        feedGps(fix(0.0), fix(80.0))
        calibrate.performClick()
        assertEquals(2011.0, walkingPrefs.getInt("StepsPerMile", 0).toDouble(), 2.0)
        assertEquals(walkingPrefs.getInt("StepsPerMile", 0).toString(), dialog.findViewById<EditText>(R.id.steps_per_mile).text.toString())

        dialog = tap(7, "mingps")
        // Spinner position 3 is saved as the string 20 once OK is pressed, and the summary
        // follows.
        dialog.findViewById<Spinner>(R.id.meters_min_distance).setSelection(3)
        idle()
        dialog.findViewById<View>(R.id.ok_button).performClick()
        idle()
        assertEquals("20", walkingPrefs.getString("MinGPSDistance", null))
        assertEquals("20 meters", fragment.findPreference<androidx.preference.Preference>("MinGPSDistance")!!.summary)

        // The phone turns with the dialog open; the restored spinner reports its selection.
        tap(7, "mingps")
        val turned = controller.recreate().get()
        idle()
        dialog = (turned.supportFragmentManager.findFragmentByTag("mingps") as DialogFragment).requireView()
        // The restored dialog is found under the same tag; with no OK pressed, choosing position 4
        // alone writes 50.
        dialog.findViewById<Spinner>(R.id.meters_min_distance).setSelection(4)
        idle()
        assertEquals("50", walkingPrefs.getString("MinGPSDistance", null))
    }

    @Test
    fun hiddenBackgroundPaintsMainHistoryAndStatisticsBlack() {
        walkingPrefs.edit().putBoolean("HideBackground", true).commit()
        // Two finished walks are stored so the history and statistics screens have walks to show.
        storeWalk(500f, 10)
        storeWalk(600f, 10)
        val main = startMainScreen()
        val screens = listOf(
            main.findViewById<View>(R.id.main_activity_outer),
            Robolectric.buildActivity(SimplyWalkingHistoryActivity::class.java).setup().get().findViewById(R.id.history_activity),
            Robolectric.buildActivity(SimplyWalkingStatistics::class.java).setup().get().findViewById(R.id.statistics_outer))
        // The cast fails if a screen still has a picture behind it.
        for (screen in screens) assertEquals(Color.BLACK, (screen.background as ColorDrawable).color)
    }
}
