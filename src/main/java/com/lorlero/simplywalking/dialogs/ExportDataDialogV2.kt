/*
 * Shows a dialog that lists recent stored walks. The user can toggle single rows or select all,
 * pick GPX or CSV and enter an address, and the dialog then dismisses itself and opens an email
 * chooser with one attachment built from the selected walk ids. onCreateView loads preferences
 * into the views and wires the listeners. It also installs an ExportWalkAdapter, which reads walk
 * ids from DatabaseSQL and keeps one selection flag per shown row, and onStart wires the send and
 * cancel buttons. The format and the address are written to shared preferences as the user changes
 * them, and the send runnable reads the format back from there when it is built.
 */
package com.lorlero.simplywalking.dialogs

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Point
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment

import com.lorlero.simplywalking.DEFAULT_HISTORY_RETAINED
import com.lorlero.simplywalking.PREFERENCE_EXPORT_AS_GPX
import com.lorlero.simplywalking.PREFERENCE_EXPORT_EMAIL_ADDRESS
import com.lorlero.simplywalking.PREFERENCE_GROUP
import com.lorlero.simplywalking.R
import com.lorlero.simplywalking.WalkingState
import com.lorlero.simplywalking.common.DisplayFunctions
import com.lorlero.simplywalking.database.DatabaseSQL
import com.lorlero.simplywalking.export.CSVExportUtility
import com.lorlero.simplywalking.export.GPXExportUtility

import java.io.File
import java.text.DateFormat
import java.util.ArrayList
import kotlin.math.min

/**
 * Dialog that lets the user pick up to 50 recent walks and send them by email as a GPX or CSV
 * attachment. The chosen format and the email address are kept in the "Walking.Prefs" preferences.
 */
class ExportDataDialogV2() : DialogFragment() {
    /**
     * Assigned in onCreateView and again by each ExportWalkAdapter's init, both times from
     * PREFERENCE_GROUP. It is read by the spinner listener, the email watcher and the send
     * runnable.
     */
    lateinit var prefs: SharedPreferences
    lateinit var displayFunctions: DisplayFunctions
    /**
     * Root view inflated in onCreateView. onStart, onResume and every listener find their views
     * through it, so none of them may run before onCreateView.
     */
    lateinit var viewCreated: View
    /**
     * Holds the adapter installed last in onCreateView. The handlers fetch the adapter back
     * through listView.adapter rather than through this field.
     */
    private var adapter: ExportWalkAdapter? = null
    /**
     * Records what the select-all button last did, not the real flags. Toggling single rows leaves
     * it unchanged, so after select all and then clearing one row, the next press still clears
     * every row.
     */
    private var isAllSelected = false;

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        viewCreated = inflater.inflate(R.layout.dialog_export_gpx_cvs, container)
        dialog!!.setTitle(R.string.export_dialog_title)
        prefs = context!!.getSharedPreferences(PREFERENCE_GROUP, Context.MODE_PRIVATE)
        displayFunctions = DisplayFunctions(activity!!)
        // The email watcher is attached inside this call, before applyEmailSavedInPrefs runs
        // below. The setText there therefore fires the watcher, which writes the loaded address
        // straight back under PREF_EXPORT_EMAIL.
        applyListenersAndUpdateFieldsFromPreferences()
        // Replaces the adapter set inside applyListenersAndUpdateFieldsFromPreferences. Each
        // adapter queries DatabaseSQL in its own init, and the click handlers use whichever
        // adapter is on the list when they run, which is this one.
        adapter = ExportWalkAdapter(activity!!)
        val listView = viewCreated.findViewById<ListView>(R.id.export_listview)
        listView.adapter = adapter
        // Runs after the field was filled from PREFERENCE_EXPORT_EMAIL_ADDRESS, so a value stored
        // under PREF_EXPORT_EMAIL replaces it, and an absent key yields "".
        applyEmailSavedInPrefs()
        return viewCreated
    }

    override fun onResume() {
        super.onResume()

        // Size the dialog to 95% of the display.
        val display = activity!!.window.windowManager.defaultDisplay
        val size = Point()
        // For example, a 1080 x 1920 display gives a 1026 x 1824 dialog, because toInt truncates
        // the fractions.
        display.getSize(size)
        dialog!!
            .window!!
            .setLayout((size.x * 0.95).toInt(), (size.y * 0.95).toInt())
    }

    /**
     * Sets up the export as GPX or CSV spinner and its listener.
     * Sets up the list view.
     * Sets up the select all button.
     * Set up the listener to the email field.
     */
    private fun applyListenersAndUpdateFieldsFromPreferences() {
        val preferenceResult: String? = prefs.getString(PREFERENCE_EXPORT_EMAIL_ADDRESS, "")
        var emailAddress = viewCreated.findViewById<EditText>(R.id.email_address)
        // Set before the watcher is attached at the end of this method, so loading this value
        // writes nothing to preferences.
        emailAddress.setText(preferenceResult)
        // Default true means GPX.
        val preferenceBooleanGPX = prefs.getBoolean(PREFERENCE_EXPORT_AS_GPX, true)
        val adapter = ArrayAdapter.createFromResource(
            activity!!, R.array.export_formats,
            android.R.layout.simple_spinner_item
        )

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val formatField = viewCreated.findViewById<Spinner>(R.id.export_format)
        formatField.adapter = adapter
        // Spinner index 0 is GPX and index 1 is CSV, matching the pos == 0 test in the listener.
        // setSelection runs before that listener is attached.
        if (!preferenceBooleanGPX)
            viewCreated.findViewById<Spinner>(R.id.export_format).setSelection(1)


        val field = viewCreated.findViewById<Spinner>(R.id.export_format)
        field.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // Written on each selection, so a runnable built at send time picks up the latest
                // format.
                prefs.edit().putBoolean(PREFERENCE_EXPORT_AS_GPX, pos == 0).apply()
            }

            override fun onNothingSelected(p: AdapterView<*>?) {
            }
        }

        val listView = viewCreated.findViewById<ListView>(R.id.export_listview)
        // Temporary: onCreateView installs another adapter on this list after this method returns.
        listView.adapter = ExportWalkAdapter(activity!!)
        // Row highlighting comes from listIsSelected in getView, not from the ListView's own
        // checked state.
        viewCreated.findViewById<ListView>(R.id.export_listview).choiceMode =
            ListView.CHOICE_MODE_MULTIPLE
        viewCreated.findViewById<ListView>(R.id.export_listview).itemsCanFocus = false
        viewCreated.findViewById<ListView>(R.id.export_listview)
            .onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(p: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                val listView = viewCreated.findViewById<ListView>(R.id.export_listview)
                val adapter = listView.adapter as ExportWalkAdapter
                // Assumes pos < listIsSelected.size. getCount caps rows at 50, and the list holds
                // one flag per shown row.
                val state: Boolean = !(adapter.listIsSelected[pos] == true)
                //Toggle the item.
                adapter.listIsSelected[pos] = state
                // Forces getView to run again so the row's background matches its new flag.
                adapter.notifyDataSetChanged()


                updateSendButtonWithCounts()
            }
        }

        viewCreated.findViewById<Button>(R.id.select_all_button)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val listView = viewCreated.findViewById<ListView>(R.id.export_listview)
                    val adapter = listView.adapter as ExportWalkAdapter

                    if (isAllSelected) {
                        //De-Select all.
                        isAllSelected = false
                        viewCreated.findViewById<Button>(R.id.select_all_button).text =
                            resources.getString(R.string.select_all)

                        // Affects every shown row. With 80 walks, selecting all counts the 50
                        // shown, and only those 50 ids are exported.
                        adapter.setSelectedStateForAll(false)

                    } else {
                        //Select all.
                        isAllSelected = true
                        viewCreated.findViewById<Button>(R.id.select_all_button).text =
                            resources.getString(R.string.deselect_all)
                        // Sets every flag, which means every shown row up to getCount. Walks
                        // beyond that cap have no flag and can never be exported.
                        adapter.setSelectedStateForAll(true)
                    }

                    // For example, with 12 rows shown, select all makes the send button read its
                    // label followed by " ( 12 )".
                    updateSendButtonWithCounts()
                }
            })


        viewCreated.findViewById<EditText>(R.id.email_address)
            .addTextChangedListener(EmailTextWatcher())
    }


    private fun updateSendButtonWithCounts() {
        val listView = viewCreated.findViewById<ListView>(R.id.export_listview)
        val adapter = listView.adapter as ExportWalkAdapter

        // With 3 flags true, the button shows the email_address_send text plus " ( 3 )" and is
        // enabled. With 0, it shows the plain text and is disabled.
        val countSelected = adapter.getSelectedCount()
        // disable the button if all unchecked.
        if (countSelected > 0) {
            viewCreated.findViewById<Button>(R.id.email_address_send).text =
                resources.getString(R.string.email_address_send) + " ( " + countSelected + " )"
            viewCreated.findViewById<Button>(R.id.email_address_send).isEnabled = true
        } else {
            viewCreated.findViewById<Button>(R.id.email_address_send).text =
                resources.getString(R.string.email_address_send)
            viewCreated.findViewById<Button>(R.id.email_address_send).isEnabled = false
        }


    }

    override fun onStart() {
        super.onStart()
        // Wired here, after onCreateView has set viewCreated. The following
        // updateSendButtonWithCounts disables send, since no row starts selected.
        viewCreated.findViewById<Button>(R.id.email_address_send)
            .setOnClickListener(SendEmailListener())
        viewCreated.findViewById<Button>(R.id.cancel).setOnClickListener(CancelListener())
        updateSendButtonWithCounts()
    }

    private fun sendEmail() {
        // Only checks for non-empty text containing "@": "a@" passes, while "name.example" shows
        // the toast.
        if (viewCreated.findViewById<EditText>(R.id.email_address).length() == 0
            || !viewCreated.findViewById<EditText>(R.id.email_address).text.contains("@")
        ) {
            // Show neg toast.
            val toast =
                Toast.makeText(context, R.string.export_email_address_invalid, Toast.LENGTH_LONG)
            // With BOTTOM gravity, the y offset of -200 moves the toast relative to the bottom
            // edge.
            toast.setGravity(Gravity.BOTTOM, 0, -200)
            toast.show()
        } else {
            // Run on UI thread.
            dialog!!.ownerActivity!!.runOnUiThread(
                RunnableDismissAndSendEmail(
                    this, viewCreated.context,
                    viewCreated.findViewById<EditText>(R.id.email_address).text.toString()
                )
            )

        }
    }

    private fun applyEmailSavedInPrefs() {
        (viewCreated.findViewById<EditText>(R.id.email_address)).setText(
            prefs.getString(
                PREF_EXPORT_EMAIL,
                ""
            )
        )
    }

    private inner class SendEmailListener : View.OnClickListener {
        override fun onClick(view: View) {
            sendEmail()
        }
    }

    private inner class CancelListener : View.OnClickListener {
        override fun onClick(view: View) {
            dismiss()
        }
    }

    inner class RunnableDismissAndSendEmail(
        dlg: DialogFragment,
        act: Context,
        sAddress: String
    ) : Runnable {
        private var dialog: DialogFragment? = null
        var context: Context
        private var fileBasic: File? = null
        /**
         * True means GPX. It is overwritten in init from PREFERENCE_EXPORT_AS_GPX, which defaults
         * to true.
         */
        private var bGPX = true
        private val csvExport: CSVExportUtility
        private val gpxExport: GPXExportUtility
        private val sAddress: String


        init {
            // Read once at construction, so changing the spinner afterwards doesn't affect this
            // send.
            bGPX = prefs.getBoolean(PREFERENCE_EXPORT_AS_GPX, true)
            this.sAddress = sAddress
            dialog = dlg
            context = act


            val listView = viewCreated.findViewById<ListView>(R.id.export_listview)
            val adapter = listView.adapter as ExportWalkAdapter


            csvExport = CSVExportUtility(act)
            gpxExport = GPXExportUtility(context)
            // Both utilities get the same id list in list order. run only asks the one matching
            // bGPX to generate its attachment.
            gpxExport.setWalkIdList(adapter.getSelectedWalkIds())
            csvExport.setWalkIdList(adapter.getSelectedWalkIds())
        }

        override fun run() {
            // Dismisses before the intent is built. When showsDialog is false, the fragment is not
            // shown as a dialog and nothing is dismissed.
            if (dialog != null && dialog!!.showsDialog)
                dialog!!.dismiss()

            val emailSubject = context.resources.getString(R.string.export_subject)
            val toast = context.resources.getString(R.string.export_toast_sending)


            // Prepare the email.
            val intent = Intent(Intent.ACTION_SEND)
            // The message/rfc822 MIME type limits the chooser to apps that handle email messages.
            intent.type = "message/rfc822"
            // EXTRA_EMAIL takes a String array, so the single address is wrapped in one.
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf<String>(sAddress))
            intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject)
            val body = resources.getString(R.string.export_text)
            intent.putExtra(Intent.EXTRA_TEXT, body)


            // Get the attachment file.
            if (bGPX) {
                gpxExport.generateAttachmentData()
                fileBasic = gpxExport.attachmentFile
            } else {
                csvExport.generateAttachmentData()
                fileBasic = csvExport.attachmentFile
            }

            // If the utility produced no file, the email is still offered, just without
            // EXTRA_STREAM.
            if (fileBasic != null) {
                // The authority, packageName plus ".provider", must match a FileProvider declared
                // in the manifest, or getUriForFile throws IllegalArgumentException.
                val uri = FileProvider.getUriForFile(
                    context,
                    context.applicationContext.packageName + ".provider", fileBasic!!
                )

                intent.putExtra(Intent.EXTRA_STREAM, uri)
            }

            try {
                // The sending-toast string is reused as the chooser title.
                context.startActivity(Intent.createChooser(intent, toast))
            } catch (ex: android.content.ActivityNotFoundException) {
                // Reached when no installed app accepts the chooser intent. The user gets a toast
                // and nothing is sent.
                Toast.makeText(context, R.string.export_no_email_client, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * ArrayAdapter's own item list stays empty. getCount and getView are overridden to read
     * listIds instead.
     */
    inner class ExportWalkAdapter(context: Context) :
        ArrayAdapter<String>(context, R.layout.export_walk_view) {
        /**
         * Each adapter opens its own DatabaseSQL and loads the id list once, so walks stored later
         * don't appear until a new adapter is built.
         */
        private val data: DatabaseSQL = DatabaseSQL(context)
        private var listIds: ArrayList<Long>? = null

        /**
         * This init must stay above the one that fills listIsSelected. That one reads count, and
         * getCount dereferences listIds with !!, which would throw while listIds is still null.
         */
        init {
            listIds = data.getArrayOfWalkingIds()
        }

        // track selected items.
        var listIsSelected = ArrayList<Boolean>()

        /**
         * listIsSelected is parallel to the shown rows of listIds, with one flag per row at the
         * same index as its id.
         */
        init {
            // Initially nothing has been selected.
            for (i in 0 until count) {
                // One false flag per shown row. For example, 80 stored ids with a cap of 50 give
                // 50 flags.
                listIsSelected.add(false)
            }

            // Reassigns the outer fragment's prefs field to the same preference group.
            prefs = viewCreated
                .context
                .getSharedPreferences(PREFERENCE_GROUP, Context.MODE_PRIVATE)
        }

        /**
         * ArrayList.set is not a structural change, so writing by index during the for-each loop
         * doesn't throw ConcurrentModificationException.
         */
        fun setSelectedStateForAll(state: Boolean) {
            var i = 0
            for (selectedState in listIsSelected) {
                listIsSelected[i] = state
                i++
            }
            // Redraws every visible row so the backgrounds show the new state.
            notifyDataSetChanged()
        }

        fun getSelectedCount(): Int {
            var countSelected = 0
            var i = 0
            for (selectedState in listIsSelected) {
                if (listIsSelected[i])
                    countSelected++
                i++
            }
            return countSelected
        }

        override fun getCount(): Int {
            // Only the first 50 walks are shown.
            return min(listIds!!.size, DEFAULT_HISTORY_RETAINED)
        }

        override fun getView(position: Int, existingView: View?, parent: ViewGroup): View {
            var viewHistoryItem = existingView
            // Reuses the recycled row view and inflates only when none is given.
            if (viewHistoryItem == null) {
                viewHistoryItem = layoutInflater.inflate(R.layout.export_walk_view, parent, false)
            }

            // The walk's state is loaded from the database on every getView call for that
            // position.
            val id = listIds!![position]
            updateActiveWalkDisplay(data.getWalkingState(id), viewHistoryItem)

            // The background is chosen from the row's flag on every bind, so a recycled view never
            // keeps another row's highlight.
            if (listIsSelected[position]) {
                viewHistoryItem!!.setBackground(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.export_list_view_item_selected
                    )
                )
            } else {
                viewHistoryItem!!.setBackground(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.export_list_view_item
                    )
                )
            }

            return viewHistoryItem
        }


        private fun updateActiveWalkDisplay(state: WalkingState, viewHistoryItem: View?) {
            val start = state.start

            // With a null start, the text views are left untouched, so a recycled row keeps the
            // text of the walk it showed before.
            if (start != null) {
                val dateDisplay = DateFormat.getDateInstance().format(start)
                var textView = viewHistoryItem!!.findViewById<TextView>(R.id.date_of_walk)
                textView.text = dateDisplay

                val timeDisplay = DateFormat.getTimeInstance().format(start)
                textView = viewHistoryItem.findViewById(R.id.time_of_walk)
                textView.text = timeDisplay

                textView = viewHistoryItem.findViewById(R.id.distance)
                textView.text = displayFunctions.getDistanceDisplay(resources, state)

                textView = viewHistoryItem.findViewById(R.id.elapsed_time)
                textView.text = displayFunctions.getElapsedTime(resources, state)
            }
        }


        /**
         * Reads flags and ids at the same index, so the result follows list order. For example,
         * flags [true, false, true] with ids [7, 4, 2] give [7, 2].
         */
        fun getSelectedWalkIds(): ArrayList<Long> {
            var list: ArrayList<Long> = ArrayList<Long>()

            var i = 0
            for (selectedState in listIsSelected) {
                if (listIsSelected[i])
                    list.add(listIds!![i])
                i++
            }

            return list
        }

    }

    // Watches the email address textbox. When the contents change it
    // updates the shared prefs.
    inner class EmailTextWatcher : TextWatcher {

        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
        }

        /**
         * Stores the whole field text on every change, so each keystroke triggers a write. apply()
         * commits the write asynchronously.
         */
        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            // Apply to shared prefs on change.
            val emailAddress = viewCreated.findViewById<EditText>(R.id.email_address).text
            val emailTarget = emailAddress.toString()
            prefs.edit().putString(PREF_EXPORT_EMAIL, emailTarget).apply()
        }

        override fun afterTextChanged(text: Editable?) {
        }
    }
}
