// Stand-in for Google Analytics' HitBuilders (play-services-analytics-impl is not served): builds
// the parameters of a screen view hit for the stand-in Tracker.
package com.google.android.gms.analytics

class HitBuilders {
    class ScreenViewBuilder {
        fun build(): Map<String, String> = mapOf("&t" to "screenview")
    }
}
