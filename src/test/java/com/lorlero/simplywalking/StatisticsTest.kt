/*
 * Checks the statistics charts against two stored walks, one mile in 20 minutes and two miles in
 * 40, reading each StatisticsChartsCanvas's data list and labels by reflection. A third walk is
 * started and left running before the screen opens, and it must stay out of the charts.
 */
package com.lorlero.simplywalking

import android.view.View
import com.lorlero.simplywalking.statistics.StatisticsChartsCanvas
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatisticsTest : AppTest() {

    @Test
    fun chartsTakeOneValuePerFinishedWalkWithAverageMedianAndMaximumLabels() {
        storeWalk(1609.344f, 20)
        storeWalk(3218.688f, 40)
        val main = mainScreen()
        main.get().tapStartStop()
        main.get().findViewById<View>(R.id.view_statistics).performClick()
        val screen = main.openNext(SimplyWalkingStatistics::class.java)
        var statistics = screen.get()

        fun labels(id: Int): List<String> {
            val chart = statistics.findViewById<StatisticsChartsCanvas>(id)!!
            assertEquals(2, (field(chart, "data") as List<*>).size)
            return listOf("label1", "label2", "label3").map { (field(chart, it) as String).trim() }
        }
        // Two walks give an equal average and median: (1 + 2) / 2 = 1.5 miles, or 2.414 km.
        assertEquals(listOf("Average 1.5 miles 2.414 km", "Median 1.5 miles 2.414 km", "Max 2 miles 3.219 km"),
            labels(R.id.distance_chart))
        assertEquals(listOf("Average 30 minutes 0 seconds", "Median 30 minutes 0 seconds", "Max 40 minutes 0 seconds"),
            labels(R.id.time_chart))
        // Both walks go 3 mph, so the maximum pace equals the average.
        assertEquals(listOf("Average 3 mph 4.828 km/h", "Median 3 mph 4.828 km/h", "Max 3 mph 4.828 km/h"),
            labels(R.id.pace_chart))
        assertEquals(listOf("Average 3,749", "Median 3,749", "Max 4,999"), labels(R.id.steps_chart))
        assertEquals(listOf("Average 136", "Median 136", "Max 181"), labels(R.id.calories_chart))

        // The screen turns after the system ended the app behind it, and opens the database again.
        resetDatabase()
        statistics = screen.recreate().get()
        assertEquals(listOf("Average 136", "Median 136", "Max 181"), labels(R.id.calories_chart))
    }
}
