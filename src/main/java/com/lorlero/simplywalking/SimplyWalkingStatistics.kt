/*
 * Builds a statistics screen that charts every stored walk on five canvases: elapsed time,
 * distance, pace, steps and calories. onCreate first reads the steps-per-mile and body-weight
 * preferences into fields, and may swap the background for plain black. It then calls
 * mapDataInChart, which loads the walks from the database and labels each chart's date range and
 * ends. Each finished walk adds one value per chart, and each chart then reads back its average,
 * median and maximum to fill three text labels. The step and calorie figures depend on the
 * preference fields, so those must be set before mapDataInChart runs.
 */
package com.lorlero.simplywalking

import android.graphics.Color
import android.os.Bundle
import android.widget.LinearLayout
import com.lorlero.simplywalking.common.DisplayFunctions
import com.lorlero.simplywalking.database.DatabaseSQL
import com.lorlero.simplywalking.location.GeoLocation
import com.lorlero.simplywalking.statistics.StatisticsChartsCanvas
import java.text.DecimalFormat

class SimplyWalkingStatistics : SimplyWalkingBaseActivity() {

    // Opened in onCreate, once the activity has its context.
    private val sql                 by lazy { DatabaseSQL(this) }
    /**
     * Holds the list returned by the database in mapDataInChart; it stays null until that call and
     * can still be null or empty after it.
     */
    private var walkingStates       : ArrayList<WalkingState>? = null
    private val displayFunctions    = DisplayFunctions(this)
    /**
     * Read from preferences (default 2500) and passed to getStepsRaw for every walk, so a change
     * of this setting changes all plotted step counts.
     */
    private var iStepPerMile        = 0
    /**
     * Always held in kilograms by the end of onCreate, whatever unit the user stored;
     * getCaloriesBurned gets it in that unit.
     */
    private var dblWeightInKilograms = 0.0

    override fun onCreate(bundleSaved: Bundle?) {
        super.onCreate(bundleSaved)

        setContentView(R.layout.statistics_activity)

        val prefs   = getSharedPreferences(PREFERENCE_GROUP, MODE_PRIVATE)
        iStepPerMile = prefs.getInt(PREFERENCE_STEPS_PER_MILE, DEFAULT_STEPS_PER_MILE)

        val strBodyMass = prefs.getString(PREFERENCE_CALORIES_WEIGHT, DEFAULT_WEIGHT)
        val booLbs      = prefs.getBoolean(PREFERENCE_CALORIES_WEIGHT_UNIT_LBS, true)

        dblWeightInKilograms = strBodyMass!!.toDouble()
        // The unit flag defaults to true, so with no saved preferences the default "180" is read
        // as pounds and converted.
        if (booLbs) { dblWeightInKilograms = displayFunctions.convertPoundsToKilograms(dblWeightInKilograms) }

         // Replace the background image with plain black
        if (prefs.getBoolean(PREFERENCE_HIDE_BACKGROUND, false)) {
             // Clearing the drawable first means the black colour set below is the only background
             // left.
             val mainLayout = findViewById<LinearLayout>(R.id.statistics_outer)
             mainLayout.background = null
             findViewById<LinearLayout>(R.id.statistics_outer).setBackgroundColor(Color.BLACK)
         }

        // Must stay after the preference reads above, because the step and calorie values use
        // iStepPerMile and dblWeightInKilograms.
        mapDataInChart()
    }

    /**
     * Configures all five charts, feeds them one value per finished walk, then formats each
     * chart's average, median and maximum into its three labels. Nothing is drawn or labelled when
     * there are no walks.
     */
    private fun mapDataInChart() {
        val strAverage = resources.getString(R.string.average)
        val strMedian = resources.getString(R.string.median)
        val strMax = resources.getString(R.string.max)

        walkingStates = sql.getWalkingStates()

        // Either early return leaves every chart with no title, dates, data or labels.
        if (null == walkingStates) { return }
        if (0 == walkingStates!!.size) { return }

        findViewById<StatisticsChartsCanvas>(R.id.time_chart).setTitle(resources.getString(R.string.time_walk))
        // The first entry's start is used as the chart's start date and the last entry's start as
        // its end date, which matches the "oldest" and "newest" corner labels. A null start on
        // either of these entries throws.
        findViewById<StatisticsChartsCanvas>(R.id.time_chart).setStartDate(walkingStates!![0].start!!.time)
        findViewById<StatisticsChartsCanvas>(R.id.time_chart).setEndDate(walkingStates!![walkingStates!!.size-1].start!!.time)
        findViewById<StatisticsChartsCanvas>(R.id.time_chart).setBottomLeft(resources.getString(R.string.oldest))
        findViewById<StatisticsChartsCanvas>(R.id.time_chart).setBottomRight(resources.getString(R.string.newest))

        findViewById<StatisticsChartsCanvas>(R.id.distance_chart).setTitle(resources.getString(R.string.distance_walk))
        findViewById<StatisticsChartsCanvas>(R.id.distance_chart).setStartDate(walkingStates!![0].start!!.time)
        findViewById<StatisticsChartsCanvas>(R.id.distance_chart).setEndDate(walkingStates!![walkingStates!!.size-1].start!!.time)
        findViewById<StatisticsChartsCanvas>(R.id.distance_chart).setBottomLeft(resources.getString(R.string.oldest))
        findViewById<StatisticsChartsCanvas>(R.id.distance_chart).setBottomRight(resources.getString(R.string.newest))

        findViewById<StatisticsChartsCanvas>(R.id.pace_chart).setTitle(resources.getString(R.string.pace_walk))
        findViewById<StatisticsChartsCanvas>(R.id.pace_chart).setStartDate(walkingStates!![0].start!!.time)
        findViewById<StatisticsChartsCanvas>(R.id.pace_chart).setEndDate(walkingStates!![walkingStates!!.size-1].start!!.time)
        findViewById<StatisticsChartsCanvas>(R.id.pace_chart).setBottomLeft(resources.getString(R.string.oldest))
        findViewById<StatisticsChartsCanvas>(R.id.pace_chart).setBottomRight(resources.getString(R.string.newest))

        findViewById<StatisticsChartsCanvas>(R.id.steps_chart).setTitle(resources.getString(R.string.steps_walk))
        findViewById<StatisticsChartsCanvas>(R.id.steps_chart).setStartDate(walkingStates!![0].start!!.time)
        findViewById<StatisticsChartsCanvas>(R.id.steps_chart).setEndDate(walkingStates!![walkingStates!!.size-1].start!!.time)
        findViewById<StatisticsChartsCanvas>(R.id.steps_chart).setBottomLeft(resources.getString(R.string.oldest))
        findViewById<StatisticsChartsCanvas>(R.id.steps_chart).setBottomRight(resources.getString(R.string.newest))

        findViewById<StatisticsChartsCanvas>(R.id.calories_chart).setTitle(resources.getString(R.string.calories_walk))
        findViewById<StatisticsChartsCanvas>(R.id.calories_chart).setStartDate(walkingStates!![0].start!!.time)
        findViewById<StatisticsChartsCanvas>(R.id.calories_chart).setEndDate(walkingStates!![walkingStates!!.size-1].start!!.time)
        findViewById<StatisticsChartsCanvas>(R.id.calories_chart).setBottomLeft(resources.getString(R.string.oldest))
        findViewById<StatisticsChartsCanvas>(R.id.calories_chart).setBottomRight(resources.getString(R.string.newest))

        // Walks with no end are skipped, but they still count toward the date range above. For
        // three walks where only the last is unfinished, each chart gets two points while its end
        // date comes from the third walk.
        for (ws in walkingStates!!) {
            if (null == ws.end) { continue }

            findViewById<StatisticsChartsCanvas>(R.id.distance_chart).addData(ws.distance)

            // Duration in milliseconds from the two timestamps; a 30-minute walk adds 1,800,000.
            findViewById<StatisticsChartsCanvas>(R.id.time_chart).addData((ws.end!!.time - ws.start!!.time).toFloat())

            // Adds kilometres per hour, as the comment on the pace labels below states.
            findViewById<StatisticsChartsCanvas>(R.id.pace_chart).addData(displayFunctions.getKilometersPerHour(ws).toFloat())

            val flotSteps = displayFunctions.getStepsRaw(iStepPerMile, ws).toFloat()
            findViewById<StatisticsChartsCanvas>(R.id.steps_chart).addData(flotSteps)

            val fltCal = displayFunctions.getCaloriesBurned(dblWeightInKilograms, ws).toFloat()
            findViewById<StatisticsChartsCanvas>(R.id.calories_chart).addData(fltCal)
         }

        // Add some readable values to the canvas
        var fltValue = findViewById<StatisticsChartsCanvas>(R.id.calories_chart).getAverage()
        // Groups thousands and keeps no fraction digits, so 1234.6 shows as "1,235". The grouping
        // character follows the device locale.
        val formatter = DecimalFormat("###,###")
        var strDisplay = formatter.format(fltValue)
        findViewById<StatisticsChartsCanvas>(R.id.calories_chart).setLabel1(strAverage + " " + strDisplay)
        fltValue = findViewById<StatisticsChartsCanvas>(R.id.calories_chart).getMedian()
        strDisplay = formatter.format(fltValue)
        findViewById<StatisticsChartsCanvas>(R.id.calories_chart).setLabel2(strMedian + " " + strDisplay)
        fltValue = findViewById<StatisticsChartsCanvas>(R.id.calories_chart).getMaxValue()
        strDisplay = formatter.format(fltValue)
        findViewById<StatisticsChartsCanvas>(R.id.calories_chart).setLabel3(strMax + " " + strDisplay)

        // Add some readable values to the canvas
        fltValue = findViewById<StatisticsChartsCanvas>(R.id.steps_chart).getAverage()
        strDisplay = formatter.format(fltValue)
        findViewById<StatisticsChartsCanvas>(R.id.steps_chart).setLabel1(strAverage + " " + strDisplay)
        fltValue = findViewById<StatisticsChartsCanvas>(R.id.steps_chart).getMedian()
        strDisplay = formatter.format(fltValue)
        findViewById<StatisticsChartsCanvas>(R.id.steps_chart).setLabel2(strMedian + " " + strDisplay)
        fltValue = findViewById<StatisticsChartsCanvas>(R.id.steps_chart).getMaxValue()
        strDisplay = formatter.format(fltValue)
        findViewById<StatisticsChartsCanvas>(R.id.steps_chart).setLabel3(strMax + " " + strDisplay)

        fltValue = findViewById<StatisticsChartsCanvas>(R.id.distance_chart).getAverage()
        // Distance labels use getDistanceDisplay rather than the plain formatter, so unit choice
        // and wording come from that helper.
        strDisplay = displayFunctions.getDistanceDisplay(resources, fltValue)
        findViewById<StatisticsChartsCanvas>(R.id.distance_chart).setLabel1(strAverage + " " + strDisplay)
        fltValue = findViewById<StatisticsChartsCanvas>(R.id.distance_chart).getMedian()
        strDisplay = displayFunctions.getDistanceDisplay(resources, fltValue)
        findViewById<StatisticsChartsCanvas>(R.id.distance_chart).setLabel2(strMedian + " " + strDisplay)
        fltValue = findViewById<StatisticsChartsCanvas>(R.id.distance_chart).getMaxValue()
        strDisplay = displayFunctions.getDistanceDisplay(resources, fltValue)
        findViewById<StatisticsChartsCanvas>(R.id.distance_chart).setLabel3(strMax + " " + strDisplay)

        // Values are in kilometers per hour
        var fltPace = findViewById<StatisticsChartsCanvas>(R.id.pace_chart).getAverage()
        // Multiplying km/h by 1000 gives metres per hour, and converting that to miles gives miles
        // per hour. For example, 5 km/h passes 5000 metres to metersToMiles.
        var flotMiles = GeoLocation.metersToMiles(fltPace * 1000.0).toFloat()
        // Both the miles-per-hour and km/h figures are passed in, so getWalkingPace can pick or
        // combine the units.
        strDisplay = displayFunctions.getWalkingPace(flotMiles, fltPace)
        findViewById<StatisticsChartsCanvas>(R.id.pace_chart).setLabel1(strAverage + " " + strDisplay)
        fltPace = findViewById<StatisticsChartsCanvas>(R.id.pace_chart).getMedian()
        flotMiles = GeoLocation.metersToMiles(fltPace * 1000.0).toFloat()
        strDisplay = displayFunctions.getWalkingPace(flotMiles, fltPace)
        findViewById<StatisticsChartsCanvas>(R.id.pace_chart).setLabel2(strMedian + " " + strDisplay)
        fltPace = findViewById<StatisticsChartsCanvas>(R.id.pace_chart).getMaxValue()
        flotMiles = GeoLocation.metersToMiles(fltPace * 1000.0).toFloat()
        strDisplay = displayFunctions.getWalkingPace(flotMiles, fltPace)
        findViewById<StatisticsChartsCanvas>(R.id.pace_chart).setLabel3(strMax + " " + strDisplay)

        // Value is in milliseconds
        fltValue = findViewById<StatisticsChartsCanvas>(R.id.time_chart).getAverage()
        // The average of millisecond durations is still in milliseconds, which is the unit
        // getElapsedTime receives here.
        strDisplay = displayFunctions.getElapsedTime(resources, fltValue)
        findViewById<StatisticsChartsCanvas>(R.id.time_chart).setLabel1(strAverage + " " + strDisplay)
        fltValue = findViewById<StatisticsChartsCanvas>(R.id.time_chart).getMedian()
        strDisplay = displayFunctions.getElapsedTime(resources, fltValue)
        findViewById<StatisticsChartsCanvas>(R.id.time_chart).setLabel2(strMedian + " " + strDisplay)
        fltValue = findViewById<StatisticsChartsCanvas>(R.id.time_chart).getMaxValue()
        strDisplay = displayFunctions.getElapsedTime(resources, fltValue)
        findViewById<StatisticsChartsCanvas>(R.id.time_chart).setLabel3(strMax + " " + strDisplay)
    }

    public override fun finish() {
        super.finish()
        // Sets the slide animation used as this screen closes; it is called after super.finish so
        // it applies to this exit.
        overridePendingTransition(R.anim.slide_right_into_center, R.anim.slide_current_off_to_left)
    }
}
