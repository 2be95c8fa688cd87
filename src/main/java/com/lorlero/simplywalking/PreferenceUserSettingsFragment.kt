/*
 * Settings screen that loads its preferences from an XML resource in onCreate and attaches a click
 * listener to each known key. Switch clicks copy the switch's checked state as a boolean into the
 * PREFERENCE_GROUP shared preferences. The calories, step calibration and minimum GPS distance
 * entries open dialogs instead. The minimum GPS distance summary is rebuilt from the stored string
 * both in onResume and when its dialog is dismissed, so the shown value follows edits made in the
 * dialog.
 */
package com.lorlero.simplywalking

import android.content.Context
import android.os.Bundle

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference

import com.lorlero.simplywalking.dialogs.DialogCalories
import com.lorlero.simplywalking.dialogs.DialogMinimumDistanceGPS
import com.lorlero.simplywalking.dialogs.DialogStepCalibration

class PreferenceUserSettingsFragment : PreferenceFragmentCompat() {

    /**
     * Each findPreference result is forced with !!, so every key used here must exist in
     * user_settings or onCreate throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Load the settings from xml
        addPreferencesFromResource(R.xml.user_settings)

        // HideBackground listener and logic
        val hideBackground = preferenceScreen.preferenceManager.findPreference<Preference>(PREFERENCE_HIDE_BACKGROUND)!!
        hideBackground.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
            val isChecked = (preference as SwitchPreference).isChecked
            saveSwitchPreference(isChecked, PREFERENCE_HIDE_BACKGROUND)
            // Returning false leaves the click not marked as handled, so the framework's remaining
            // click handling still runs; every listener here does the same.
            false
        }


        // CaloriesInKJ listener and logic
        val caloriesInKJ = preferenceScreen.preferenceManager.findPreference<Preference>(PREFERENCE_KILOJOULE_CAL)!!
        caloriesInKJ.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
            val isChecked = (preference as SwitchPreference).isChecked
            saveSwitchPreference(isChecked, PREFERENCE_KILOJOULE_CAL)
            false
        }


        // CaloriesWeight listener and logic
        val caloriesWeight = preferenceScreen.preferenceManager.findPreference<Preference>(PREFERENCE_CALORIES_WEIGHT)!!
        // This listener stores no value itself; it only opens the calories dialog.
        caloriesWeight.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            showCaloriesDialog()
            false
        }

        // StepsPerMile click
        val stepsPerMile = preferenceScreen.preferenceManager.findPreference<Preference>(PREFERENCE_STEPS_PER_MILE)!!
        stepsPerMile.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            showStepCalibrationDialog()
            false
        }
        
        // GPS Settings
        
        val useOriginalProvider = preferenceScreen.preferenceManager.findPreference<Preference>(PREFERENCE_USE_ORIGINAL_PROVIDER)!!
        useOriginalProvider.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
            val isChecked = (preference as SwitchPreference).isChecked
            saveSwitchPreference(isChecked, PREFERENCE_USE_ORIGINAL_PROVIDER)
            false
        }
        
        val resetFirstGPS = preferenceScreen.preferenceManager.findPreference<Preference>(PREFERENCE_RESET_GPS)!!
        resetFirstGPS.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
            val isChecked = (preference as SwitchPreference).isChecked
            saveSwitchPreference(isChecked, PREFERENCE_RESET_GPS)
            false
        }
        
        
        
        val eliminateStraySignals = preferenceScreen.preferenceManager.findPreference<Preference>(PREFERENCE_ELIMINATE_STRAY_SIG)!!
        eliminateStraySignals.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
            val isChecked = (preference as SwitchPreference).isChecked
            saveSwitchPreference(isChecked, PREFERENCE_ELIMINATE_STRAY_SIG)
            false
        }
        
        val minGPSDistance = preferenceScreen.preferenceManager.findPreference<Preference>(PREFERENCE_MIN_GPS_DISTANCE)!!
        // The summary for this entry is refreshed by the dismiss listener set in
        // showMinDistanceGPSDialog, not here.
        minGPSDistance.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            showMinDistanceGPSDialog()
            false
        }

        // Show slow path switch
        val showSlowPath = preferenceScreen.preferenceManager.findPreference<Preference>(PREFERENCE_SHOW_SLOW_PATH)!!
        showSlowPath.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
            val isChecked = (preference as SwitchPreference).isChecked
            saveSwitchPreference(isChecked, PREFERENCE_SHOW_SLOW_PATH)
            false
        }

        // Stop walk on return switch
        val stopWalkOnReturn = preferenceScreen.preferenceManager.findPreference<Preference>(PREFERENCE_STOP_ON_RETURN)!!
        stopWalkOnReturn.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
            val isChecked = (preference as SwitchPreference).isChecked
            saveSwitchPreference(isChecked, PREFERENCE_STOP_ON_RETURN)
            false
        }

    }

    /**
     * Preferences are already added in onCreate, so this required override adds nothing and only
     * prints a line.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        println("I am here!!")
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the distance summary each time the screen comes back into view, reading the
        // stored value fresh.
        updateGPSMinDistanceSummary()
    }

    /**
     * Utility method used by the onResume and MinimumDistanceGPS onDismiss listener methods
     */
    private fun updateGPSMinDistanceSummary() {
        val minGPSDistance = preferenceScreen.preferenceManager.findPreference<Preference>(PREFERENCE_MIN_GPS_DISTANCE)
        val activity = activity
        // Without an attached activity there is no preferences file to read, so the summary is
        // left as it was.
        if (activity != null) {
            // Load any necessary saved preferences:
            val savedPrefs = activity.getSharedPreferences(PREFERENCE_GROUP, Context.MODE_PRIVATE)
            // The distance is stored as a string; with nothing saved it falls back to "10", giving
            // a summary such as "10 meters" when R.string.meters is "meters".
            val currentMinDistance = savedPrefs.getString(PREFERENCE_MIN_GPS_DISTANCE, "10")
            minGPSDistance!!.summary = "$currentMinDistance ${resources.getString(R.string.meters)}"
        }

    }

    /**
     * Copies a switch state into PREFERENCE_GROUP under prefName; activity!! throws if the
     * fragment is not attached, and apply writes to disk asynchronously instead of blocking the
     * click.
     */
    private fun saveSwitchPreference(isChecked: Boolean, prefName: String) {
        // Save the preference
        val activity = activity!!
        val settings = activity.getSharedPreferences(PREFERENCE_GROUP, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putBoolean(prefName, isChecked)
        // Commit the edits!
        editor.apply()
    }

    private fun showStepCalibrationDialog() {
        val activity = activity!!
        val fm = fragmentManager

        // Be safe first, we don't want to show a dialog if the activity is finishing!
        if (!activity.isFinishing) {
            // Create and show the dialog.
            val stepCalibration   = DialogStepCalibration()
            // The tag names the dialog fragment in the manager; calibrate_steps, calories and
            // mingps keep the three dialogs apart.
            stepCalibration.show(fm!!, "calibrate_steps")
        }
    }

    private fun showCaloriesDialog() {
        val activity = activity!!
        val fm = fragmentManager

        // Be safe first, we don't want to show a dialog if the activity is finishing!
        if (!activity.isFinishing) {
            // Create and show the dialog.
            val newFragment = DialogCalories()
            newFragment.show(fm!!, "calories")
        }
    }

    private fun showMinDistanceGPSDialog() {
        val activity = activity!!
        val fm = fragmentManager

        // Be safe first, we don't want to show a dialog if the activity is finishing!
        if (!activity.isFinishing) {
            // Create and show the dialog.
            val newFragment = DialogMinimumDistanceGPS()
            // Add a listener so we can update the settings summary
            newFragment.setOnDismissListener {
                // Update the summary in the list
                updateGPSMinDistanceSummary()
            }
            // The dismiss listener is attached before show, so it is already in place when this
            // dialog instance is dismissed.
            newFragment.show(fm!!, "mingps")

        }
    }


}
