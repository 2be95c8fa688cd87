/*
 * Checks the app's first moments: that the launcher intent opens the main screen in the app's own
 * Application, what that screen shows before any walk exists, and how it asks for location
 * permission. Unlike the AppTest subclasses, it only resets the database and grants nothing, so
 * the main screen asks for access itself. The permission test answers by calling
 * onRequestPermissionsResult directly, with request codes 1001 and 1002.
 */
package com.lorlero.simplywalking

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.view.View
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun freshDatabase() = resetDatabase()

    @Test
    fun launcherOpensMainScreenWithNextBackgroundDisabledButtonsAndScreenView() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is SimplyWalkingApplication)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SimplyWalkingActivity::class.java.name, launch.component!!.className)

        val main = Robolectric.buildActivity(SimplyWalkingActivity::class.java, launch).setup().get()
        val outer = main.findViewById<View>(R.id.main_activity_outer)
        assertEquals(R.drawable.portrait_walking_path, shadowOf(outer.background).createdFromResId)
        // With no stored walks, the history, map and statistics buttons start disabled.
        for (id in intArrayOf(R.id.view_history, R.id.view_map, R.id.view_statistics))
            assertFalse(main.findViewById<View>(id).isEnabled)
        // The screen view is logged under the Tracker tag with the activity's name.
        assertTrue(ShadowLog.getLogsForTag("Tracker").any { it.msg.startsWith("screenview SimplyWalkingActivity") })

        // The next start shows the next picture.
        val next = Robolectric.buildActivity(SimplyWalkingActivity::class.java, launch).setup().get()
        assertEquals(R.drawable.portrait_ocean,
            shadowOf(next.findViewById<View>(R.id.main_activity_outer).background).createdFromResId)
    }

    @Test
    fun itAsksForFineThenBackgroundLocationAndARefusalOffersTheAppSettings() {
        val main = startMainScreen()
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(main).lastRequestedPermission.requestedPermissions)
        // Only after fine location is granted does the screen ask for background location, in a
        // request of its own.
        main.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), shadowOf(main).lastRequestedPermission.requestedPermissions)
        main.onRequestPermissionsResult(1002, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.permission_denied_title), shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs the work the button click posts, which opens this package's details page in
        // the system settings and finishes the main screen.
        idle()
        val settings = shadowOf(main).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.action)
        assertEquals("package:com.lorlero.simplywalking", settings.data.toString())
        assertTrue(main.isFinishing)
    }
}
