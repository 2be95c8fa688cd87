/*
 * Receives each location fix the geo lookup produces.
 */
package com.lorlero.simplywalking.location

import android.location.Location

interface GeoLocationListener {
    fun receivedLocation(loc: Location)
}
