/*
 * Turns walk measurements and location fixes into display text, mostly as bold HTML spans built
 * with HtmlCompat and some as plain strings. Distance and time come from WalkingState in meters
 * and milliseconds. They pass through GeoLocation and DateConversions, then the shared
 * DecimalFormat fields, and are labelled with localized resource strings. Two boolean entries in
 * the private "Display" shared preferences pick miles or kilometers and mph or km/h. The toggle
 * methods flip them, and the display methods read them again on every call, so a toggle shows on
 * the next render. Calorie figures derive from speed, body weight and elapsed time.
 */
package com.lorlero.simplywalking.common

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.location.Location
import android.text.Spanned
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast

import androidx.core.text.HtmlCompat

import com.lorlero.simplywalking.R
import com.lorlero.simplywalking.WalkingState
import com.lorlero.simplywalking.location.GeoLocation

import java.text.DecimalFormat

/**
 * Preference keys in the "Display" file; a true value means miles (or mph), and reads default to
 * true when the key is absent.
 */
const val PREF_DISTANCE_IS_MILES = "PREF_DISTANCE_DISPLAY"
const val PREF_PACE_IS_MPH = "PREF_PACE_DISPLAY"

class DisplayFunctions (context: Context) {
    /**
     * Kept only to open the "Display" shared preferences for the unit toggles.
     */
    private var contextParent: Context =  context
    private val POUND_IN_KILOGRAMS = .453592
    /**
     * Groups thousands and keeps up to three fraction digits, so 1234.5678 formats as "1,234.568".
     */
    private val formatDecimal: DecimalFormat = DecimalFormat("###,###.###")
    /**
     * Groups thousands and shows no fraction digits; DecimalFormat rounds half-even by default, so
     * 359.6 becomes "360".
     */
    private val formatDecimalAsInt: DecimalFormat = DecimalFormat("###,###")

    /**
     * Parallel to CARDINAL_POINTS: sixteen headings 22.5 degrees apart, index i naming the heading
     * at CARDINAL_POINTS_DEGREES[i].
     */
    private val CARDINAL_POINTS_DEGREES = doubleArrayOf(0.0, 22.5, 45.0, 67.5, 90.0, 112.5, 135.0, 157.5, 180.0, 202.5, 225.0, 247.5, 270.0, 292.5, 315.0, 337.5)
    private val CARDINAL_POINTS = arrayOf("N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW")


    /**
     * Shows the raw altitude double, unrounded; an altitude of exactly 0.0 yields an empty bold
     * span, the same as having no altitude.
     */
    fun getElevation(loc: Location, res: Resources): Spanned {
        return if (loc.hasAltitude())
            HtmlCompat.fromHtml("<b>" + (if (loc.altitude != 0.0) "" + loc.altitude + " " + res.getString(R.string.meters) else "") + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY)
        else
            HtmlCompat.fromHtml("", HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    /**
     * Without a bearing an empty span is returned, so the caller's view clears instead of keeping
     * a stale value.
     */
    fun getDegrees(loc: Location): Spanned {
        return if (loc.hasBearing())
            HtmlCompat.fromHtml("<b>" + formatDecimalAsInt.format(loc.bearing.toDouble()) + "&deg;</b>", HtmlCompat.FROM_HTML_MODE_LEGACY)
        else
            HtmlCompat.fromHtml("", HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    fun getCardinalDirection(loc: Location): Spanned {
        return if (loc.hasBearing())
            HtmlCompat.fromHtml("<b>" + getClosestCardinalPoint(loc.bearing.toDouble()) + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY)
        else
            HtmlCompat.fromHtml("", HtmlCompat.FROM_HTML_MODE_LEGACY)

    }

    /**
     * Linear scan for the smallest angular distance; the strict "<" keeps the earlier index on a
     * tie, so 11.25 maps to "N" rather than "NNE".
     */
    private fun getClosestCardinalPoint(of: Double): String {
        var bestMatchIdx = -1
        var bestMatchMeasure = Integer.MAX_VALUE.toDouble()
        for (i in CARDINAL_POINTS_DEGREES.indices) {
            val difference = Math.abs(CARDINAL_POINTS_DEGREES[i] - of)
            // Bearings wrap around at 360 degrees
            val measure = Math.min(difference, 360.0 - difference)
            if (measure < bestMatchMeasure) {
                bestMatchIdx = i
                bestMatchMeasure = measure
            }
        }
        return CARDINAL_POINTS[bestMatchIdx]
    }

    /**
     * Hours appear only when nonzero, minutes whenever hours or minutes are nonzero, seconds
     * always. For example, 1 hour, 0 minutes, 5 seconds renders "1 hour 0 minutes 5 seconds", and
     * 5 seconds alone renders "5 seconds".
     */
    fun getElapsedTime(resources: Resources, state: WalkingState): Spanned {
        val singleHour = resources.getString(R.string.hour)
        val hours = resources.getString(R.string.hours)
        val singleMinute = resources.getString(R.string.minute)
        val minutes = resources.getString(R.string.minutes)
        val singleSecond = resources.getString(R.string.second)
        val seconds = resources.getString(R.string.seconds)

        val liElapsedTimeLocal = state.elapsedTime
        val liHours = DateConversions.getHoursFromMilliseconds(liElapsedTimeLocal)
        val liMinutes = DateConversions.getRemainingMinutesFromMilliseconds(liElapsedTimeLocal)
        val liSeconds = DateConversions.getRemainingSecondsFromMilliseconds(liElapsedTimeLocal)

        // Starts as a bare "<b>" so the span still opens when there are no hours; the hours branch
        // replaces it with its own opening tag.
        var sbResult = "<b>"
        if (liHours > 0)
            if (liHours == 1)
                sbResult = "<b>$liHours&nbsp;$singleHour&nbsp;"
            else sbResult = "<b>$liHours&nbsp;$hours&nbsp;"
        if (liMinutes > 0 || liHours > 0)
            if (liMinutes == 1)
                sbResult += "$liMinutes&nbsp;$singleMinute&nbsp;"
            else
                sbResult += "$liMinutes&nbsp;$minutes&nbsp;"
        if (liSeconds == 1)
            sbResult += "$liSeconds&nbsp;$singleSecond&nbsp;"
        else
            sbResult += "$liSeconds&nbsp;$seconds&nbsp;"
        sbResult += "</b>"
        return HtmlCompat.fromHtml(sbResult, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    /**
     * Plain-text twin of the span version, taking milliseconds as a Float that is truncated to
     * Long before the split.
     */
    fun getElapsedTime(resources: Resources, time: Float): String {
        val singleHour = resources.getString(R.string.hour)
        val hours = resources.getString(R.string.hours)
        val singleMinute = resources.getString(R.string.minute)
        val minutes = resources.getString(R.string.minutes)
        val singleSecond = resources.getString(R.string.second)
        val seconds = resources.getString(R.string.seconds)

        val liHours = DateConversions.getHoursFromMilliseconds(time.toLong())
        val liMinutes = DateConversions.getRemainingMinutesFromMilliseconds(time.toLong())
        val liSeconds = DateConversions.getRemainingSecondsFromMilliseconds(time.toLong())

        var strElapsedTime = ""
        if (liHours > 0)
            if (liHours == 1)
                strElapsedTime = "$liHours $singleHour "
            else strElapsedTime = "$liHours $hours "
        if (liMinutes > 0 || liHours > 0)
            if (liMinutes == 1)
                strElapsedTime += liMinutes.toString() + " " + singleMinute + " "
            else
                strElapsedTime += liMinutes.toString() + " " + minutes + " "
        if (liSeconds == 1)
            strElapsedTime += liSeconds.toString() + " " + singleSecond + " "
        else
            strElapsedTime += liSeconds.toString() + " " + seconds + " "


        // Leaves the result ending in two spaces, one from the seconds part and one added here.
        strElapsedTime = "$strElapsedTime "
        return strElapsedTime
    }

    /**
     * Same rules as getElapsedTime, but the result has no trailing space after the seconds label.
     */
    fun getElapsedTimeRaw(resources: Resources, state: WalkingState): String {
        val singleHour = resources.getString(R.string.hour)
        val hours = resources.getString(R.string.hours)
        val singleMinute = resources.getString(R.string.minute)
        val minutes = resources.getString(R.string.minutes)
        val singleSecond = resources.getString(R.string.second)
        val seconds = resources.getString(R.string.seconds)

        var strElapsedTime = ""
        val liHours = DateConversions.getHoursFromMilliseconds(state.elapsedTime)
        val liMinutes = DateConversions.getRemainingMinutesFromMilliseconds(state.elapsedTime)
        val liSeconds = DateConversions.getRemainingSecondsFromMilliseconds(state.elapsedTime)

        if (liHours > 0)
            if (liHours == 1)
                strElapsedTime = "$liHours $singleHour "
            else strElapsedTime = "$liHours $hours "
        if (liMinutes > 0 || liHours > 0)
            if (liMinutes == 1)
                strElapsedTime += liMinutes.toString() + " " + singleMinute + " "
            else
                strElapsedTime += liMinutes.toString() + " " + minutes + " "
        if (liSeconds == 1)
            strElapsedTime += liSeconds.toString() + " " + singleSecond
        else
            strElapsedTime += liSeconds.toString() + " " + seconds

        return strElapsedTime
    }

    /**
     * Reads the stored flag and writes its inverse; with the key absent the default true makes the
     * first toggle store false.
     */
    fun toggleMilesandKilometers() {
        if (isShowMiles())
            setShowMiles(false)
        else
            setShowMiles(true)
    }

    private fun setShowMiles(isShowMiles: Boolean) {
        val displayPref = contextParent.getSharedPreferences("Display", Context.MODE_PRIVATE)
        // apply() writes asynchronously, but the in-memory preferences update at once, so an
        // immediate isShowMiles() sees the new value.
        displayPref.edit().putBoolean(PREF_DISTANCE_IS_MILES, isShowMiles).apply()
    }

    private fun isShowMiles(): Boolean {
        val displayPref = contextParent.getSharedPreferences("Display", Context.MODE_PRIVATE)
        return displayPref.getBoolean(PREF_DISTANCE_IS_MILES, true)
    }

    /**
     * Both conversions are computed on every call; the stored preference then picks which one is
     * rendered.
     */
    fun getDistanceDisplay(resources: Resources, state: WalkingState): Spanned {
        val miles = resources.getString(R.string.miles)
        val kilometers = resources.getString(R.string.kilometers)
        val strMiles = formatDecimal.format(GeoLocation.metersToMiles(state.distance.toDouble()))
        val strKilometers = formatDecimal.format(GeoLocation.metersToKilometers(state.distance.toDouble()))
        return if (isShowMiles())
            HtmlCompat.fromHtml("<b>$strMiles&nbsp;$miles&nbsp;</b>", HtmlCompat.FROM_HTML_MODE_LEGACY)
        else
            HtmlCompat.fromHtml("<b>$strKilometers&nbsp;$kilometers</b>", HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    fun getDistanceDisplay(resources: Resources, distance: Float): String {
        val miles = resources.getString(R.string.miles)
        val kilometers = resources.getString(R.string.kilometers)
        val strMiles = formatDecimal.format(GeoLocation.metersToMiles(distance.toDouble()))
        val strKilometers = formatDecimal.format(GeoLocation.metersToKilometers(distance.toDouble()))
        // Shows both units side by side regardless of the miles preference.
        return "$strMiles $miles $strKilometers $kilometers"
    }

    fun getMilesRaw(state: WalkingState): String {
        val strMiles = formatDecimal.format(GeoLocation.metersToMiles(state.distance.toDouble()))
        return strMiles
    }

    fun getKilometersRaw(state: WalkingState): String {
        val strKilometers = formatDecimal.format(GeoLocation.metersToKilometers(state.distance.toDouble()))
        return strKilometers
    }

    fun toggleMPHandKPH() {
        if (isPaceMPH())
            setPaceIsMPH(false)
        else
            setPaceIsMPH(true)
    }

    private fun setPaceIsMPH(isMPH: Boolean) {
        val displayPref = contextParent.getSharedPreferences("Display", Context.MODE_PRIVATE)
        displayPref.edit().putBoolean(PREF_PACE_IS_MPH, isMPH).apply()
    }

    /**
     * Same read-with-default-true pattern as isShowMiles, using the pace key.
     */
    private fun isPaceMPH(): Boolean {
// Check our preference. If, by some chance, it does not exist, default to mph
        val prefData = contextParent.getSharedPreferences("Display", Context.MODE_PRIVATE)
        return prefData.getBoolean(PREF_PACE_IS_MPH, true)
    }

    // MPH and KPH
    fun getWalkingPace(state: WalkingState): Spanned {
        var strMPH = "0"
        var strKPH = "0"
        // A zero distance or zero elapsed time leaves both values at "0" and avoids dividing by
        // zero hours.
        if (!(state.distance == 0.0f || state.elapsedTime == 0L)) {
            val mph = GeoLocation.metersToMiles(state.distance.toDouble())
            val kph = GeoLocation.metersToKilometers(state.distance.toDouble())
            // Converts milliseconds to fractional hours so distance over hours gives a per-hour
            // speed.
            val elapsedHours = state.elapsedTime.toDouble() / HOUR_IN_MILLISECONDS
            strMPH = formatDecimal.format(mph / elapsedHours)
            strKPH = formatDecimal.format(kph / elapsedHours)
        }
        return if (isPaceMPH())
            // The unit labels are fixed text here, not resource strings.
            HtmlCompat.fromHtml("<b>$strMPH&nbsp;mph&nbsp;&nbsp;&nbsp;</b>", HtmlCompat.FROM_HTML_MODE_LEGACY)
        else
            HtmlCompat.fromHtml("<b>$strKPH&nbsp;km/h&nbsp;&nbsp;&nbsp;</b>", HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    /**
     * Only formats speeds the caller already computed; no preference is consulted.
     */
    fun getWalkingPace(mph: Float, kilo: Float): String {
        val strMPH = formatDecimal.format(mph)
        val strKPH = formatDecimal.format(kilo)
        return ("$strMPH mph $strKPH km/h ")
    }

    // steps
    fun getStepsDisplayRaw(iStepsPerMile: Int, state: WalkingState): String {
        // Scales the distance by steps per mile first and converts to miles afterwards; toInt()
        // truncates the result toward zero.
        var iSteps = state.distance.toDouble() * iStepsPerMile
        var strSteps = "" + GeoLocation.metersToMiles(iSteps).toInt()
        return strSteps
    }

    fun getStepsRaw(iStepsPerMile: Int, state: WalkingState): Int {
        var iSteps = state.distance.toDouble() * iStepsPerMile
        return GeoLocation.metersToMiles(iSteps).toInt()
    }

    /**
     * When useKj is true, the label switches to kilojoules and the calorie value is multiplied by
     * 4.184 before formatting.
     */
    fun getStepsAndCalories(useKj: Boolean, resources: Resources, dblWeightInKilograms: Double, iStepsPerMile: Int, state: WalkingState): Spanned {
        val strSteps = resources.getString(R.string.steps_lc)
        var strCalories = resources.getString(R.string.calories_lc)
        if (useKj)
            strCalories = resources.getString(R.string.kilojoule)

        var dCalories = getCaloriesBurned(dblWeightInKilograms, state)
        if (useKj)
            dCalories *= 4.184

        var dCalString = formatDecimalAsInt.format(dCalories)
        val iMiles = GeoLocation.metersToMiles(state.distance.toDouble())
        val iFinalSteps = (iMiles * iStepsPerMile).toInt()
        // The step count is an integer, so formatDecimal adds only grouping, e.g. "12,345".
        val locStrSteps = formatDecimal.format(iFinalSteps)
        return HtmlCompat.fromHtml("<b>$locStrSteps&nbsp;$strSteps&nbsp;&nbsp;$dCalString&nbsp;$strCalories&nbsp;</b>", HtmlCompat.FROM_HTML_MODE_LEGACY)

    }

    fun getCaloriesDisplayRaw(dblWeightInKilograms: Double, state: WalkingState): String {
        var dCalories = getCaloriesBurned(dblWeightInKilograms, state)

        val strCalories = formatDecimalAsInt.format(dCalories)
        return strCalories
    }

    /**
     * The three speed terms collapse to 0.6897 times km/h. Example: 70 kg at 5 km/h over one hour
     * gives 0.6897 × 5 × 70 ≈ 241.4.
     */
    fun getCaloriesBurned(dblWeightInKilograms: Double, state: WalkingState): Double {
        val kilometersPerHour = getKilometersPerHour(state)
        val fractionFromMultipleConstants1 = .0221 * kilometersPerHour
        val fractionFromMultipleConstants2 =  .1349 * kilometersPerHour
        val combinedFractions = fractionFromMultipleConstants1 - fractionFromMultipleConstants2 + .8025 * kilometersPerHour
        val combinedWithWeight = dblWeightInKilograms * combinedFractions
// This is then multiplied by the hours elapsed
        val caloriesBurned = combinedWithWeight * (state.elapsedTime / HOUR_IN_MILLISECONDS.toDouble())
        return caloriesBurned
    }

    fun getKilometersPerHour(state: WalkingState): Double {
        val elapsedHours = state.elapsedTime / HOUR_IN_MILLISECONDS.toDouble()
        // The check follows the division, but returning 0.0 here keeps distance from being divided
        // by zero hours.
        if (state.elapsedTime == 0L)
            return 0.0
        else
            return GeoLocation.metersToKilometers(state.distance.toDouble()) / elapsedHours
    }

    fun convertPoundsToKilograms(dblPounds: Double): Double {
        return dblPounds * POUND_IN_KILOGRAMS
    }

    /**
     * Shows the string resource in a custom inflated layout, placed at the top with a 300-pixel
     * vertical offset.
     */
    fun showWhiteToast(act: Activity, iResourceId: Int) {
// create the toast
        val toast = Toast.makeText(act, iResourceId, Toast.LENGTH_SHORT)
// set a custom view as the toast
        toast.setGravity(Gravity.TOP, 0, 300)
        // Inflated with a null parent because the toast, not a view hierarchy, owns this layout.
        val layout = act.layoutInflater.inflate(R.layout.white_toast_display, null)
        val tv = layout.findViewById<TextView>(R.id.text_display)
        tv.setText(iResourceId)
        toast.view = layout
        toast.show()
    }
}
