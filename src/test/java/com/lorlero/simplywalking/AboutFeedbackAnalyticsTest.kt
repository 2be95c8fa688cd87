/*
 * Checks two screens' outward behaviour under Robolectric: the about dialog and its help button,
 * then the analytics log and the banner ad. The first test opens the about dialog from the main
 * menu, taps help, and unwraps the chooser to reach the e-mail intent inside it. The second test
 * builds each screen in turn and reads the screen names back from the log.
 */
package com.lorlero.simplywalking

import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AboutFeedbackAnalyticsTest : AppTest() {

    @Test
    fun aboutShowsTheVersionAndHelpOpensAnEmailWithTheDeviceData() {
        val main = startMainScreen()
        shadowOf(main).clickMenuItem(R.id.about_display)
        idle()
        // The dialog is found by its "about" fragment tag once the menu click has been followed by
        // idle().
        val about = (main.supportFragmentManager.findFragmentByTag("about") as DialogFragment).requireView()
        assertTrue(about.findViewById<TextView>(R.id.description).text.startsWith("Simply Walking, version 1.0."))

        main.findViewById<View>(R.id.help_feedback).performClick()
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real e-mail as its EXTRA_INTENT, so the address and body are
        // read from that inner intent.
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertArrayEquals(arrayOf(app.getString(R.string.feedback_help_email_address)), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        val body = email.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(body.contains("Model:${Build.MODEL}") && body.contains("SDK:${Build.VERSION.SDK_INT}"))
    }

    @Test
    fun everyScreenSendsAScreenViewAndTheBannerAsksForAnAd() {
        val walk = storeWalk(500f, 10, fix(0.0), fix(500.0))
        storeWalk(600f, 10)
        val main = startMainScreen()
        Robolectric.buildActivity(SimplyWalkingHistoryActivity::class.java).setup()
        // The map screen is given the first stored walk, the one with two fixes, by its WalkingId
        // extra.
        Robolectric.buildActivity(SimplyWalkingMapActivity::class.java,
            Intent(app, SimplyWalkingMapActivity::class.java).putExtra("WalkingId", walk.id)).setup()
        Robolectric.buildActivity(SimplyWalkingStatistics::class.java).setup()
        Robolectric.buildActivity(SimplyWalkingSettingsActivity::class.java).setup()
        // The second space-separated word of each "Tracker" message is taken as a screen name.
        // distinct() keeps the order of first sight, so a screen may log more than once, but the
        // order of first views must match.
        val screens = ShadowLog.getLogsForTag("Tracker").map { it.msg.split(" ")[1] }
        assertEquals(listOf("SimplyWalkingActivity", "SimplyWalkingHistoryActivity", "SimplyWalkingMapActivity",
            "SimplyWalkingStatistics", "SimplyWalkingSettingsActivity"), screens.distinct())

        assertEquals(5, MobileAds.getRequestConfiguration().testDeviceIds.size)
        assertTrue(main.findViewById<AdView>(R.id.adView).isLoading)
    }
}
