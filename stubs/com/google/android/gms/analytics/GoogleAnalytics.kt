// Stand-in for Google Analytics' GoogleAnalytics (play-services-analytics-impl is not served):
// hands out trackers that reach no server. Only the members the app calls.
package com.google.android.gms.analytics

import android.content.Context

class GoogleAnalytics private constructor() {

    fun newTracker(trackingId: String): Tracker = Tracker(trackingId)

    companion object {
        private val instance = GoogleAnalytics()

        @JvmStatic
        fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context): GoogleAnalytics = instance
    }
}
