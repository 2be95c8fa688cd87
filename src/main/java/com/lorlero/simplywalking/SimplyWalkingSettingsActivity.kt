package com.lorlero.simplywalking

import android.os.Bundle

/**
 * Settings screen opened from the main menu: it shows the user settings list.
 */
class SimplyWalkingSettingsActivity : SimplyWalkingBaseActivity() {

    override fun onCreate(bundleSaved: Bundle?) {
        super.onCreate(bundleSaved)
        // A recreated activity gets its fragment back from the saved state.
        if (bundleSaved == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, PreferenceUserSettingsFragment())
                .commit()
        }
    }
}
