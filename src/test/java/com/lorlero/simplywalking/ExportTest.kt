/*
 * Drives the export dialog from the main menu and reads back what it sends: the e-mail intent
 * inside the chooser, and the attachment text opened through the app's file provider. Helpers open
 * the dialog by its tag, tap list rows, and fill in and send an address, with idle() after each
 * send before the chooser is read. One test sends the same two walks as CSV and then as GPX. The
 * other checks the toasts for a bad address and for a device with no e-mail app.
 */
package com.lorlero.simplywalking

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import com.lorlero.simplywalking.database.DatabaseSQL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExportTest : AppTest() {
    private lateinit var main: SimplyWalkingActivity

    @Before
    fun setUp() {
        // FileProvider keeps the roots it read in a static cache, which outlives each test's cache directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun openExport(): View {
        shadowOf(main).clickMenuItem(R.id.export_data)
        idle()
        return (main.supportFragmentManager.findFragmentByTag("export_dialog") as DialogFragment).requireView()
    }

    /**
     * performItemClick goes through the list's item click listener, like a tap on that row, with
     * an id of 0.
     */
    private fun View.tapRow(position: Int) = findViewById<ListView>(R.id.export_listview).let {
        it.performItemClick(it.getChildAt(position), position, 0)
    }

    private fun View.send(address: String) {
        findViewById<EditText>(R.id.email_address).setText(address)
        findViewById<View>(R.id.email_address_send).performClick()
        idle()
    }

    /** The e-mail the chooser offers, and the text of its attachment. */
    private fun sentEmail(): Pair<Intent, String> {
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val attachment = email.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.lorlero.simplywalking.provider", attachment.authority)
        // The attachment is read through the content resolver under the authority checked above,
        // so the text is what a receiving app would get.
        return email to app.contentResolver.openInputStream(attachment)!!.reader().readText()
    }

    @Test
    fun selectedWalksGoByEmailAsCsvOrGpxAndTheChoicesAreRemembered() {
        val first = storeWalk(1609.344f, 20, fix(0.0), fix(800.0), fix(1600.0))
        val second = storeWalk(800f, 10, fix(0.0), fix(800.0))
        first.nameOfWalk = "Lake, \"north\""
        second.nameOfWalk = "Hill"
        listOf(first, second).forEach { DatabaseSQL(app).updateWalking(it) }
        main = startMainScreen()

        var dialog = openExport()
        // Select all turns the button into its deselect label and puts the count of chosen walks,
        // here 2, in the send button.
        dialog.findViewById<View>(R.id.select_all_button).performClick()
        assertEquals(app.getString(R.string.deselect_all), dialog.findViewById<Button>(R.id.select_all_button).text)
        assertEquals("Send ( 2 )", dialog.findViewById<Button>(R.id.email_address_send).text)
        // Position 1 of the format spinner gives the CSV checked below; position 0, used later,
        // gives GPX.
        dialog.findViewById<Spinner>(R.id.export_format).setSelection(1)
        idle()
        dialog.send("walker@example.com")
        val (email, csv) = sentEmail()
        assertArrayEquals(arrayOf("walker@example.com"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals(app.getString(R.string.export_subject), email.getStringExtra(Intent.EXTRA_SUBJECT))
        // The file starts with a newline, so rows[0] is empty and rows[1] is the header. The
        // summary rows follow in list order, newest walk first.
        val rows = csv.lines()
        assertTrue(rows[2].startsWith("${second.id},\"Hill\",\""))
        // The name's comma stays inside its quotes, and each quote in the name is doubled.
        assertTrue(rows[3].startsWith("${first.id},\"Lake, \"\"north\"\"\",\""))
        assertTrue(rows[3].contains(",\"20 minutes 0 seconds\","))
        // drop(4) leaves the blank line, the location header and the location rows. Only the
        // location rows start with a walk id and a quoted time, one row per fix: 2 and 3.
        assertEquals(2, rows.drop(4).count { it.startsWith("${second.id},\"") })
        assertEquals(3, rows.drop(4).count { it.startsWith("${first.id},\"") })

        dialog = openExport()
        assertEquals(1, dialog.findViewById<Spinner>(R.id.export_format).selectedItemPosition)
        assertEquals("walker@example.com", dialog.findViewById<EditText>(R.id.email_address).text.toString())
        // The format and address come back, but the selection does not. Each tap adds a walk, so
        // after both taps the GPX holds both walks.
        dialog.tapRow(1)
        assertEquals("Send ( 1 )", dialog.findViewById<Button>(R.id.email_address_send).text)
        dialog.tapRow(0)
        dialog.findViewById<Spinner>(R.id.export_format).setSelection(0)
        idle()
        dialog.send("walker@example.com")
        val gpx = sentEmail().second
        assertEquals(2, Regex("<trkseg>").findAll(gpx).count())
        // Five points in all: two fixes for the second walk and three for the first.
        assertEquals(5, Regex("<trkpt lat=").findAll(gpx).count())
        assertTrue(gpx.contains("<email id=\"feedback\" domain=\"walking-app.example\" />"))
        // Each walk's name follows its segment's points, as the schema orders them.
        assertEquals(2, Regex("</trkpt>\\s*<extensions>").findAll(gpx).count())
        val times = Regex("<time>(.*)</time>").findAll(gpx).map { it.groupValues[1] }.toList()
        // Six time values, one more than the number of points, must be full ISO 8601 times with a
        // Z or a numeric offset.
        assertEquals(6, times.count { it.matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(Z|[+-]\\d\\d:\\d\\d)")) })
    }

    @Test
    fun aBadAddressOrNoEmailAppGivesAToast() {
        storeWalk(800f, 10, fix(0.0), fix(800.0))
        main = startMainScreen()
        val dialog = openExport()
        dialog.tapRow(0)
        // An empty address and one without an @ both get the same toast, and no activity is
        // started.
        for (address in listOf("", "walker.example.com")) {
            dialog.send(address)
            assertEquals(app.getString(R.string.export_email_address_invalid), ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(main).nextStartedActivity)
        }
        // With checkActivities on, starting an intent that no activity resolves fails, as on a
        // device with no e-mail app, and the screen shows its own toast instead.
        shadowOf(app).checkActivities(true)
        dialog.send("walker@example.com")
        assertEquals(app.getString(R.string.export_no_email_client), ShadowToast.getTextOfLatestToast())
    }
}
