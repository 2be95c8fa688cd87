/*
 * Sends location fixes to a GeoLocationListener from one of two sources: the fused location
 * client, or the platform GPS provider through LocationManager. enableLocationLookup picks the
 * source from a shared preference and records the choice in m_bUsingOriginal, so
 * disableLocationLookup and reset must come after it to reach the registered source. Both
 * registrations use a 3000 ms interval and a minimum displacement read from preferences at
 * registration time. Both callbacks pass each fix unchanged to the listener given at construction,
 * and the companion holds stateless distance and unit helpers.
 */
package com.lorlero.simplywalking.location

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

import com.lorlero.simplywalking.PREFERENCE_GROUP
import com.lorlero.simplywalking.PREFERENCE_MIN_GPS_DISTANCE
import com.lorlero.simplywalking.PREFERENCE_USE_ORIGINAL_PROVIDER

class GeoLocation(act: Activity, locationListener: GeoLocationListener) {

    private var m_bEnabled = false
    // The provider that enableLocationLookup registered with, so disable and reset address it.
    private var m_bUsingOriginal = false
    private val m_act: Activity?
    private var m_locationListener: GeoLocationListener? = null
    private val m_gpsProviderFused: FusedLocationProviderClient?
    private val m_gpsProviderOriginal: LocationManager?
    private val m_callbackFromProvider: GeoLocationCallback
    private val m_callbackFromProviderOriginal: LocationListener

    val minimumDistanceInMeters: Float
        get() {
            // This is read on every access, so each registration uses whatever the preference
            // holds at that moment. The value is stored as a string: an unset key gives 10, and
            // non-numeric text makes toFloat throw NumberFormatException.
            val prefs = m_act!!.getSharedPreferences(PREFERENCE_GROUP, Context.MODE_PRIVATE)
            val s = prefs.getString(PREFERENCE_MIN_GPS_DISTANCE, "10")
            return s!!.toFloat()
        }

    /**
     * Read when lookup is enabled. Disable and reset use the provider that was enabled, so a
     * setting changed during a walk takes effect at the next enable.
     */
    fun useOriginalProvider(): Boolean {
        val prefs = m_act!!.getSharedPreferences(PREFERENCE_GROUP, Context.MODE_PRIVATE)
        return prefs.getBoolean(PREFERENCE_USE_ORIGINAL_PROVIDER, false)
    }

    init {
        m_act = act
        m_locationListener = locationListener
        m_gpsProviderFused = LocationServices.getFusedLocationProviderClient(act)
        m_gpsProviderOriginal = act.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        m_callbackFromProvider = GeoLocationCallback()
        m_callbackFromProviderOriginal = LocationListenerOriginal()
    }

    fun enableLocationLookup() {
        m_bUsingOriginal = useOriginalProvider()
        if (m_bUsingOriginal) {
            enableLocationLookupOriginal()
        } else {
            enableLocationLookupFused()
        }
    }

    fun disableLocationLookup() {
        if (m_bUsingOriginal) {
            disableLocationLookupOriginal()
        } else {
            disableLocationLookupFused()
        }
    }

    /**
     * The permission lint check is suppressed, so callers must make sure location permission is
     * granted, or the request throws SecurityException. The platform manager delivers fixes to the
     * listener on the calling thread's looper.
     */
    @SuppressLint("MissingPermission")
    fun enableLocationLookupOriginal() {
        m_gpsProviderOriginal!!.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                INTERVAL_IN_MILLISECONDS.toLong(),
                minimumDistanceInMeters,
                m_callbackFromProviderOriginal
                )
        m_bEnabled = true
    }

    @SuppressLint("MissingPermission")
    fun enableLocationLookupFused() {
        // Setting the fastest interval equal to the interval keeps fixes no more frequent than
        // every 3000 ms. A max wait of 0 asks for delivery without batching, and the smallest
        // displacement drops fixes closer than the preference distance. A null looper makes
        // callbacks arrive on the calling thread.
        val request = LocationRequest()
        request.setInterval(INTERVAL_IN_MILLISECONDS.toLong())
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(INTERVAL_IN_MILLISECONDS.toLong())
                .setMaxWaitTime(0)
                .setSmallestDisplacement(minimumDistanceInMeters)
        m_gpsProviderFused!!.requestLocationUpdates(request, m_callbackFromProvider, null)
        m_bEnabled = true
    }

    fun disableLocationLookupFused() {
        m_gpsProviderFused!!.removeLocationUpdates(m_callbackFromProvider)
        m_bEnabled = false
    }

    fun disableLocationLookupOriginal() {
        m_gpsProviderOriginal!!.removeUpdates(m_callbackFromProviderOriginal)
        m_bEnabled = false
    }

    /**
     * This re-registers only when lookup is on, on the source chosen at the last enable, so a
     * changed minimum distance applies without switching provider.
     */
    fun reset() {
        if (isEnabled) {
            if (m_bUsingOriginal) {
                disableLocationLookupOriginal()
                enableLocationLookupOriginal()
            } else {
                disableLocationLookupFused()
                enableLocationLookupFused()
            }
        }
    }

    private val isEnabled: Boolean
        get() = m_bEnabled


    inner class GeoLocationCallback : LocationCallback() {

        /**
         * A LocationResult may hold several fixes; only lastLocation, the newest, is forwarded.
         */
        override fun onLocationResult(locationResult: LocationResult?) {
            super.onLocationResult(locationResult)
            m_locationListener!!.receivedLocation(locationResult!!.lastLocation)
        }
    }


    inner class LocationListenerOriginal: LocationListener {

        override fun onLocationChanged(location: Location) {
            if (m_locationListener != null)
                m_locationListener!!.receivedLocation(location)
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String?) {}

        override fun onProviderDisabled(provider: String?) {}
    }

    companion object {

        private const val INTERVAL_IN_MILLISECONDS = 3000
        private const val ONE_METER_IN_MILES = 0.000621371

        @JvmStatic
        fun distanceInMeters(one: Location?, two: Location?): Double {
            val fl = FloatArray(1)
            // distanceBetween writes the distance in metres into fl[0], and with a one-element
            // array nothing else. A null argument throws through !!.
            Location.distanceBetween(one!!.latitude, one.longitude, two!!.latitude, two.longitude, fl)
            return fl[0].toDouble()
        }

        @JvmStatic
        fun metersToKilometers(meters: Double): Double {
            return meters / 1000.0
        }

        @JvmStatic
        fun metersToMiles(meters: Double): Double {
            // For example, 1609 m times 0.000621371 gives about 0.99979 miles, and
            // metersToKilometers turns 2500 m into 2.5.
            return meters * ONE_METER_IN_MILES
        }
    }
}
