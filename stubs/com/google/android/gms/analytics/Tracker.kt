// Stand-in for Google Analytics' Tracker (play-services-analytics-impl is not served): a hit is
// written to the log under the tag "Tracker" with the screen name it was given, and sent nowhere.
package com.google.android.gms.analytics

import android.util.Log

class Tracker internal constructor(private val trackingId: String) {
    private var screenName: String? = null

    fun setScreenName(name: String?) {
        screenName = name
    }

    fun send(params: Map<String, String>) {
        val hit = params + ("&cd" to screenName.orEmpty()) + ("&tid" to trackingId)
        Log.i("Tracker", "${hit["&t"]} ${hit["&cd"]} $hit")
    }
}
