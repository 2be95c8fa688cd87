/*
 * Lets the user see, edit and calibrate the steps-per-mile preference in a dialog sized to most of
 * the screen. onCreateView fills the field from shared preferences, wires both buttons and starts
 * location lookup through a GeoLocation whose listener keeps the first and latest fix. The
 * calibrate button toggles between startCalibration, which clears both fixes, and endCalibration,
 * which turns the distance between them into steps per mile, stores it and refreshes the field.
 * onDestroyView stops lookup, writes the field back to the preference and notifies any registered
 * IDialogValueChanged.
 */
package com.lorlero.simplywalking.dialogs

import android.content.Context
import android.graphics.Point
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.lorlero.simplywalking.DEFAULT_STEPS_PER_MILE
import com.lorlero.simplywalking.PREFERENCE_GROUP
import com.lorlero.simplywalking.PREFERENCE_STEPS_PER_MILE
import com.lorlero.simplywalking.R
import com.lorlero.simplywalking.common.IDialogValueChanged
import com.lorlero.simplywalking.location.GeoLocation
import com.lorlero.simplywalking.location.GeoLocationListener

class DialogStepCalibration : DialogFragment(), GeoLocationListener {

    private var viewCreated: View? = null
    private var valuesChanged: IDialogValueChanged? = null

    private var locationManager : GeoLocation? = null

    /**
     * True between startCalibration and endCalibration, and decides which of the two the calibrate
     * button runs.
     */
    private var bCalibrating = false
    private var locStart : Location? = null
    private var locEnd : Location? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view : View = inflater.inflate(R.layout.dialog_step_calibration, container)
        dialog!!.setTitle(R.string.calibrate_steps)
        updateStepsFromPreference(view)

        val okListener : View.OnClickListener = CloseDialogOKListener()
        view.findViewById<Button>(R.id.ok_button).setOnClickListener( okListener )

        val calibrateListener : View.OnClickListener = CalibrateListener()
        view.findViewById<Button>(R.id.calibrate_button).setOnClickListener( calibrateListener )

        var locationListener = GeoLocationData()
        // Fixes go to GeoLocationData, not to this fragment's own receivedLocation, so they are
        // what fill locStart and locEnd.
        locationManager = GeoLocation(activity!!, locationListener)
        locationManager!!.enableLocationLookup()

        viewCreated = view
        return view
    }

    //
    //  Size of dialog
    //
    override fun onResume() {
        super.onResume()

        val display = activity!!.window.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        // For a 1080 by 1920 display this sets the dialog to 1026 by 1728 pixels.
        val displayWidth = (size.x * 0.95).toInt()
        val displayHeight = (size.y * 0.9).toInt()

        dialog!!.getWindow()!!.setLayout(displayWidth, displayHeight)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        locationManager?.disableLocationLookup()
        // Runs on every close, so whatever the field holds then, including a calibrated value,
        // becomes the stored preference.
        updatePreferenceFromEditArea()
        valuesChanged?.valueChanged(DialogStepCalibration::class.java.toString())
    }

    private fun updateStepsFromPreference(view: View) {

        val prefs = view.context.getSharedPreferences( PREFERENCE_GROUP, Context.MODE_PRIVATE)
        val iStepsPerMile = prefs.getInt(PREFERENCE_STEPS_PER_MILE, DEFAULT_STEPS_PER_MILE)
        view.findViewById<EditText>(R.id.steps_per_mile).setText(iStepsPerMile.toString())
    }

    private fun updatePreferenceFromEditArea() {
        val  sPreference = viewCreated!!.findViewById<EditText>(R.id.steps_per_mile).text.toString()
        // Leave the stored value alone when the field holds no valid number
        val iStepsPerMile = sPreference.toIntOrNull() ?: return

        val prefs = viewCreated!!.context.getSharedPreferences(PREFERENCE_GROUP, Context.MODE_PRIVATE)
        prefs.edit().apply() {
            putInt(PREFERENCE_STEPS_PER_MILE, iStepsPerMile)
            apply()
            commit()
        }
    }

    override fun receivedLocation(loc: Location) {
        println(loc)
    }

    private inner class CloseDialogOKListener : View.OnClickListener {
        override fun onClick(v: View) {
            dismiss()
        }
    }

    private inner class CalibrateListener : View.OnClickListener {
        override fun onClick(v: View) {
            if ( bCalibrating ) {
                endCalibration()
            } else {
                startCalibration()
            }
        }
    }

    private inner class GeoLocationData : GeoLocationListener {
        override fun receivedLocation(loc: Location) {
            // The first fix after startCalibration clears locStart becomes the start point, and
            // every fix, the first included, moves the end point.
            if ( locStart == null )
                locStart = loc
            locEnd = loc
        }
    }

    fun startCalibration() {
        viewCreated!!.findViewById<Button>(R.id.calibrate_button).setText(R.string.done)
        bCalibrating = true
        locStart = null
        locEnd = null
    }

    fun endCalibration() {
        viewCreated!!.findViewById<Button>(R.id.calibrate_button).setText(R.string.calibrate)
        bCalibrating = false
        // Fails when no fix arrived or when start and end compare equal, as when only one fix came
        // in.
        if ( locStart == null || locEnd == null || locStart == locEnd ) {
            Toast.makeText( viewCreated!!.context, "Calibration Failed", Toast.LENGTH_SHORT).show()
            return
        }
        val meters = GeoLocation.distanceInMeters(locStart!!, locEnd!!)
        val miles = GeoLocation.metersToMiles(meters)
        // A zero distance would make the division below infinite, so the stored value is left as
        // it was, with no message.
        if ( miles == 0.0 )
            return
        // The calibration walk counts as 100 steps
        val stepsPerMile : Int = (100.0 / miles).toInt()

        val prefs = viewCreated!!.context.getSharedPreferences(PREFERENCE_GROUP, Context.MODE_PRIVATE)
        prefs.edit().apply() {
            putInt(PREFERENCE_STEPS_PER_MILE, stepsPerMile)
            apply()
        }
        // Refreshing the field matters because onDestroyView saves the field's text, which would
        // otherwise overwrite the calibrated value with the old one.
        updateStepsFromPreference(viewCreated!!)
    }
}
