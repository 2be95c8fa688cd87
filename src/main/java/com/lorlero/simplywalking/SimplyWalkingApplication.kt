/*
 * Application subclass that holds one analytics Tracker, created lazily on the first
 * getDefaultTracker call and returned on every later call.
 */
package com.lorlero.simplywalking

import androidx.multidex.MultiDexApplication

import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker

class SimplyWalkingApplication: MultiDexApplication() {

    private var mTracker: Tracker? = null

    /**
     * Gets the default [Tracker] for this [Application].
     * @return tracker
     */
    @Synchronized
    fun getDefaultTracker(): Tracker? {
        // The method is synchronized, so concurrent first calls create only one tracker.
        if (mTracker == null) {
            val analytics = GoogleAnalytics.getInstance(this)
            mTracker = analytics.newTracker("YOUR_TRACKING_ID")
        }
        return mTracker
    }
}
