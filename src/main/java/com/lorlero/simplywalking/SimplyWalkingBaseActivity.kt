/*
 * Base activity that records whether it is between onStart and onStop, and sends a screen-view hit
 * named after the concrete activity class on every start.
 */
package com.lorlero.simplywalking

import androidx.fragment.app.FragmentActivity

import com.google.android.gms.analytics.HitBuilders

open class SimplyWalkingBaseActivity : FragmentActivity() {
    private var isStarted: Boolean = false

    protected fun isStarted(): Boolean {
        return isStarted
    }

    override fun onStart() {
        isStarted = true

        super.onStart()

        // Send a screen view.
        val t = (application as SimplyWalkingApplication).getDefaultTracker()
        t!!.setScreenName(this::class.java.simpleName)
        t.send(HitBuilders.ScreenViewBuilder().build())
    }

    override fun onStop() {
        isStarted = false

        super.onStop()
    }
}
