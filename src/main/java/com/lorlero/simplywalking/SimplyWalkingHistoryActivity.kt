/*
 * Shows the stored walks as a list with one row per walk id from the database, capped at
 * DEFAULT_HISTORY_RETAINED rows, and opens the map activity for a row when it is tapped. A long
 * press puts one row into a modification state that shows its delete and name buttons; btnDelete,
 * btnName and viewToModifyOrDelete remember that row until hideModificationButtons clears them.
 * While a walk is running, the top row is treated as the active walk: it can't be long-pressed, it
 * won't open a map before it has distance, and it is redrawn when a data-changed broadcast
 * arrives. The running flag, the current walk id and the background id come from the launching
 * intent or the saved bundle, and are written back on save.
 */
package com.lorlero.simplywalking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import com.lorlero.simplywalking.common.BackgroundSwitcher
import com.lorlero.simplywalking.common.DisplayFunctions
import com.lorlero.simplywalking.database.DatabaseSQL
import com.lorlero.simplywalking.dialogs.DialogNameWalk

import java.text.DateFormat

class SimplyWalkingHistoryActivity : SimplyWalkingBaseActivity() {

    companion object {
        /**
         * These keys serve as launch extras, as saved-state keys and as map-intent extras, and
         * WALKING_ID is also read from the data-changed broadcast.
         */
        private const val IS_RUNNING = "IsRunning"
        private const val WALKING_ID = "WalkingId"
        private const val BACKGROUND_RESOURCE = "BackgroundResource"
    }

    // Opened in onCreate, once the activity has its context.
    private val sql: DatabaseSQL by lazy { DatabaseSQL(this) }

    /**
     * Created in onCreate; the click listeners, delete, naming and the live-update runnable all
     * reach the walk ids through it.
     */
    private lateinit var adapter : HistoryListView
    /**
     * When true, list position 0 is handled as the walk in progress by the click, long-press and
     * map-launch logic.
     */
    private var bRunning = false
    /**
     * Stays -1 when no id was supplied; compared with each row's state id to decide whether the
     * running indicator shows.
     */
    private var lWalkIdCurrent: Long = -1L
    /**
     * A non-null value means some row's buttons are showing, which onBackPressed checks.
     */
    private var btnDelete: Button? = null
    private var btnName: Button? = null
    /**
     * The row whose buttons are showing; deleteWalk and nameWalk turn it back into a list position
     * and then a walk id.
     */
    private var viewToModifyOrDelete: View? = null
    /**
     * These three preference values are passed into the steps-and-calories text for every row.
     */
    private var iCurrentValueForStepsPerMile = DEFAULT_STEPS_PER_MILE
    private var useKjForCalories = false
    private var dblWeightInKilograms: Double = 0.0
    /**
     * A single listener instance is shared by all rows; each one finds its row through
     * getPositionForView.
     */
    private val clickListener = ViewOnClickListener()
    private val deleteListener = HistoryViewLongPressToDelete()
    private var iBackground = -1
    /**
     * Null while not registered; onStart checks it to avoid registering twice, and onDestroy
     * checks it before unregistering.
     */
    private var receiverDataChanged: WalkInProgressBroadcastReceiver? = null
    private val displayFunctions = DisplayFunctions(this)

    override fun onCreate(bundleSaved: Bundle?) {
        super.onCreate(bundleSaved)
        setContentView(R.layout.history_activity)

        // The Up arrow arrives in onOptionsItemSelected as android.R.id.home.
        actionBar!!.setDisplayHomeAsUpEnabled(true)

        adapter = HistoryListView(this)

        val listView = findViewById<ListView>(R.id.history_listview)
        listView.adapter = adapter
        // Any touch on the list closes an open row's buttons before scrolling starts.
        findViewById<ListView>(R.id.history_listview).setOnTouchListener(ScrollClearDeleteOnTouch())
        val sharedPreferences = getSharedPreferences(PREFERENCE_GROUP, Context.MODE_PRIVATE)
        useKjForCalories = sharedPreferences.getBoolean(PREFERENCE_KILOJOULE_CAL, false)
        val hideBackground = sharedPreferences.getBoolean(PREFERENCE_HIDE_BACKGROUND, false)
        iCurrentValueForStepsPerMile = sharedPreferences.getInt(PREFERENCE_STEPS_PER_MILE, DEFAULT_STEPS_PER_MILE)
        val strWeight = sharedPreferences.getString(PREFERENCE_CALORIES_WEIGHT, DEFAULT_WEIGHT)
        val bWeightInLbs = sharedPreferences.getBoolean(PREFERENCE_CALORIES_WEIGHT_UNIT_LBS, true)
        // The weight is stored as text and parsed here; it becomes kilograms below only when the
        // pound-unit flag is set.
        dblWeightInKilograms = strWeight!!.toDouble()

        if (bWeightInLbs) {
            dblWeightInKilograms = displayFunctions.convertPoundsToKilograms(dblWeightInKilograms)
        }

        // A fresh launch reads the intent, while a recreated activity reads the bundle from
        // onSaveInstanceState, with the same keys and -1/false defaults.
        if (bundleSaved == null) {
            bRunning = intent.getBooleanExtra(IS_RUNNING, false)
            lWalkIdCurrent = intent.getLongExtra(WALKING_ID, -1L)
            iBackground = intent.getIntExtra(BACKGROUND_RESOURCE, -1)
        } else {
            bRunning = bundleSaved.getBoolean(IS_RUNNING, false)
            lWalkIdCurrent = bundleSaved.getLong(WALKING_ID, -1L)
            iBackground = bundleSaved.getInt(BACKGROUND_RESOURCE, -1)
        }

        // The hide-background preference swaps any drawable for plain black.
        if (hideBackground) {
            val mainView = findViewById<LinearLayout>(R.id.history_activity)
            mainView.background = null
            mainView.setBackgroundColor(Color.BLACK)
        } else {
            setBackground()
        }
    }

    private fun setBackground() {
        val drawable = ContextCompat.getDrawable(
            this,
            BackgroundSwitcher.getCurrentlyAssignedBackground(this)
        )
        val mainView = findViewById<LinearLayout>(R.id.history_activity)
        mainView.background = drawable
    }

    /**
     * With row buttons showing, Back only closes them; the next Back leaves the activity.
     */
    override fun onBackPressed() {
        if (btnDelete == null) {
            super.onBackPressed()
        } else {
            hideModificationButtons()
        }
    }

    override fun finish() {
        super.finish()
        // These animations reverse the pair used when a row opens the map.
        overridePendingTransition(R.anim.slide_left_into_center, R.anim.slide_current_off_to_right)
    }

    /**
     * Builds the header from the list's count, which is the adapter's capped getCount. For
     * example, 7 walks give "7:" in front of the tap message, shown in the sub-text color.
     */
    private fun updateNumberOfWalks() {
        val color = ContextCompat.getColor(this, R.color.color_for_sub_text).toString()
        val listView = findViewById<ListView>(R.id.history_listview)
        val textToDisplay = "&nbsp;${listView.count}:&nbsp;" +
                "<font color='$color'> ${resources.getString(R.string.tap_to_view_map_message)}</font>"
        val textFormatted = HtmlCompat.fromHtml(
            textToDisplay, HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        val textView = findViewById<TextView>(R.id.tap_message)
        textView.text = textFormatted
    }

    override fun onStart() {
        super.onStart()
        // Pruning happens only while no walk is active; the adapter loaded its ids in onCreate,
        // and its getCount cap keeps the visible rows bounded either way.
        if (!bRunning) {
            // The most recent 50 walks are maintained for the history.
            DatabaseSQL(this).deleteOldHistory(DEFAULT_HISTORY_RETAINED)
        } else if (receiverDataChanged == null) {
            // This registers for an update to the active item
            receiverDataChanged = WalkInProgressBroadcastReceiver()
            registerReceiver(
                receiverDataChanged,
                ActiveWalkBroadcastReceiverActionFilter()
            )
        }
        // Runs on every start so the header count matches the list.
        updateNumberOfWalks()
    }

    public override fun onDestroy() {
        if (receiverDataChanged != null) {
            // The receiver is unregistered before super.onDestroy, and the field is cleared so it
            // isn't unregistered a second time.
            unregisterReceiver(receiverDataChanged)
            receiverDataChanged = null
        }
        super.onDestroy()
    }

    public override fun onSaveInstanceState(bundle: Bundle) {
        bundle.putBoolean(IS_RUNNING, bRunning)
        bundle.putLong(WALKING_ID, lWalkIdCurrent)
        bundle.putInt(BACKGROUND_RESOURCE, iBackground)
        super.onSaveInstanceState(bundle)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            returnToHomeActivity()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Calls super.onBackPressed directly and skips this class's override, so Up leaves even while
     * row buttons are visible.
     */
    private fun returnToHomeActivity() {
        super.onBackPressed()
    }

    /**
     * Uses the remembered row rather than the button that was pressed: position, then walk id,
     * then delete, reload ids, close buttons, rebind the list. Does nothing when no row is
     * selected.
     */
    private fun deleteWalk() {
        if (viewToModifyOrDelete == null) {
            return
        }
        val listView = findViewById<ListView>(R.id.history_listview)
        val iPosition = listView.getPositionForView(viewToModifyOrDelete!!)
        val lWalkId = adapter.getWalkIdForView(iPosition)
        sql.deleteWalk(lWalkId)
        adapter.refresh()
        hideModificationButtons()
        updateAfterChange()
    }

    private fun nameWalk() {
        if (viewToModifyOrDelete == null) {
            return
        }
        val listView = findViewById<ListView>(R.id.history_listview)
        val iPosition = listView.getPositionForView(viewToModifyOrDelete!!)
        val lWalkId = adapter.getWalkIdForView(iPosition)
        // When the activity is finishing, no dialog opens and the row's buttons stay visible.
        if (!isFinishing) {
            val dialog = DialogNameWalk(lWalkId)
            dialog.show(supportFragmentManager, "about")
            hideModificationButtons()
        }
    }

    /**
     * refresh() doesn't notify the ListView, so setting the adapter again here is what makes the
     * rows rebuild from the reloaded ids.
     */
    fun updateAfterChange() {
        findViewById<ListView>(R.id.history_listview).invalidate()
        findViewById<ListView>(R.id.history_listview).adapter = adapter
        updateNumberOfWalks()
    }

    /**
     * The buttons are hidden and then forgotten, and it can be called with nothing selected.
     */
    private fun hideModificationButtons() {
        if (btnDelete != null) {
            btnDelete?.visibility = View.GONE
            btnDelete = null
        }
        if (btnName != null) {
            btnName?.visibility = View.GONE
            btnName = null
        }
        viewToModifyOrDelete = null
    }

    /**
     * Rows come from listIds and not from the ArrayAdapter's own string items, so getCount and
     * getView are overridden.
     */
    inner class HistoryListView(context: Context) :
        ArrayAdapter<String?>(context, R.layout.history_list_view_item) {

        /**
         * This adapter holds its own DatabaseSQL instance, separate from the activity's sql.
         */
        private val data = DatabaseSQL(this@SimplyWalkingHistoryActivity)
        /**
         * Ids keep the order from getArrayOfWalkingIds, and the activity handles index 0 as the
         * running walk.
         */
        private var listIds = data.getArrayOfWalkingIds()

        /**
         * Only reloads the ids; callers must rebind the list, as updateAfterChange does.
         */
        fun refresh() {
            listIds = data.getArrayOfWalkingIds()
        }

        /**
         * If the database returns more ids than DEFAULT_HISTORY_RETAINED, only that many leading
         * rows are shown.
         */
        override fun getCount(): Int {
            return Math.min(listIds.size, DEFAULT_HISTORY_RETAINED)
        }

        /**
         * The position must fall inside listIds; an index past the end throws.
         */
        fun getWalkIdForView(iPosition: Int): Long {
            return listIds[iPosition]
        }

        override fun getView(
            position: Int,
            vHistoryItem: View?,
            parent: ViewGroup
        ): View {
            var viewHistoryItem = vHistoryItem
            // Listeners are attached only when a view is inflated, because recycled views keep
            // theirs.
            if (viewHistoryItem == null) {
                viewHistoryItem = layoutInflater.inflate(
                    R.layout.history_list_view_item,
                    parent,
                    false
                )
                viewHistoryItem!!.findViewById<View>(R.id.delete_entry)
                    .setOnClickListener(ViewOnClickDeleteListener())
                viewHistoryItem.findViewById<Button>(R.id.name_walk)
                    .setOnClickListener(ViewOnClickNameWalkListener())
            }

            // Every bind hides both buttons, so a recycled view doesn't carry over buttons that
            // were opened on another row.
            viewHistoryItem.findViewById<Button>(R.id.delete_entry).visibility = View.GONE
            viewHistoryItem.findViewById<Button>(R.id.name_walk).visibility = View.GONE

            val lWalkId = listIds[position]
            // Each bind reads the walk's state fresh from the database.
            val state = data.getWalkingState(lWalkId)
            updateActiveWalkDisplay(state, viewHistoryItem)
            return viewHistoryItem
        }

        /**
         * Also called by UpdateListItemRunnable for the live top row. When state.start is null,
         * none of the row's views are set.
         */
        fun updateActiveWalkDisplay(state: WalkingState, viewHistoryItem: View?) {
            if (state.start != null) {
                val startDay = DateFormat.getDateInstance().format(state.start!!)
                val dateDisplay = viewHistoryItem!!.findViewById<TextView>(R.id.date_of_walk)
                dateDisplay.text = startDay

                val startTime = DateFormat.getTimeInstance().format(state.start!!)
                val timeDisplay = viewHistoryItem.findViewById<TextView>(R.id.time_of_walk)
                timeDisplay.text = startTime

                // The indicator shows only while a walk is running and this row's id matches
                // lWalkIdCurrent.
                if (bRunning && state.id == lWalkIdCurrent) {
                    viewHistoryItem.findViewById<TextView>(R.id.running_indicator).visibility =
                        View.VISIBLE
                } else {
                    viewHistoryItem.findViewById<TextView>(R.id.running_indicator).visibility =
                        View.GONE
                }

                val strDistanceDisplay = viewHistoryItem.findViewById<TextView>(R.id.distance_walked)
                strDistanceDisplay.text = displayFunctions.getDistanceDisplay(resources, state)
                val strCurrentTimeDisplay =
                    viewHistoryItem.findViewById<TextView>(R.id.current_time_taken)
                strCurrentTimeDisplay.text = displayFunctions.getElapsedTime(resources, state)
                val textSteps = viewHistoryItem.findViewById<TextView>(R.id.walking_steps)
                textSteps.text = displayFunctions.getStepsAndCalories(
                    useKjForCalories,
                    resources,
                    dblWeightInKilograms,
                    iCurrentValueForStepsPerMile,
                    state
                )
                val textWalkingPace =
                    viewHistoryItem.findViewById<TextView>(R.id.walking_pace)
                textWalkingPace.text = displayFunctions.getWalkingPace(state)
                viewHistoryItem.setOnClickListener(clickListener)
                viewHistoryItem.setOnLongClickListener(deleteListener)

                // A null or blank name hides the name line completely.
                if (state.nameOfWalk.isNullOrBlank()) {
                    val nameOfWalkDisplay = viewHistoryItem.findViewById<TextView>(R.id.name_of_walk)
                    nameOfWalkDisplay.visibility = View.GONE
                } else {
                    val nameOfWalkDisplay = viewHistoryItem.findViewById<TextView>(R.id.name_of_walk)
                    nameOfWalkDisplay.visibility = View.VISIBLE
                    nameOfWalkDisplay.text = state.nameOfWalk
                }
            }
        }
    }

    /**
     * Both button listeners act on viewToModifyOrDelete, not on the row that holds the clicked
     * button.
     */
    private inner class ViewOnClickDeleteListener : View.OnClickListener {
        override fun onClick(v: View) {
            deleteWalk()
        }
    }

    private inner class ViewOnClickNameWalkListener : View.OnClickListener {
        override fun onClick(v: View) {
            nameWalk()
        }
    }

    private inner class ViewOnClickListener : View.OnClickListener {

        override fun onClick(viewHistoryItem: View) {
            val listView = findViewById<ListView>(R.id.history_listview)
            val position = listView.getPositionForView(viewHistoryItem)
            val lWalkingId = adapter.getWalkIdForView(position)
            // While running, a top-row walk with exactly 0.0 distance only shows a toast. For
            // example, a walk that has just started has no route to map yet.
            if (position == 0 && bRunning) {
                val distance = sql.getWalkingState(lWalkingId).distance
                if (distance == 0.0f) {
                    displayFunctions.showWhiteToast(
                        this@SimplyWalkingHistoryActivity,
                        R.string.map_not_yet_available
                    )
                    return
                }
            }
            val showMapIntent =
                Intent(this@SimplyWalkingHistoryActivity, SimplyWalkingMapActivity::class.java)
            showMapIntent.putExtra(WALKING_ID, lWalkingId)
            // The map is told the walk is running only for the top row while a walk is in
            // progress.
            showMapIntent.putExtra(IS_RUNNING, bRunning && position == 0)
            showMapIntent.putExtra(EXTRA_ORIGIN, ORIGIN_HISTORY)
            startActivity(showMapIntent)
            overridePendingTransition(
                R.anim.slide_right_into_center,
                R.anim.slide_current_off_to_left
            )
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Takes the walk id from each broadcast, stores it in one reused runnable, and runs that
     * runnable on the UI thread.
     */
    internal inner class WalkInProgressBroadcastReceiver : BroadcastReceiver() {
        private val runnable = UpdateListItemRunnable()

        override fun onReceive(context: Context, intent: Intent) {
            val lActiveWalkingId = intent.getLongExtra(WALKING_ID, -1L)
            runnable.setWalkingId(lActiveWalkingId)
            this@SimplyWalkingHistoryActivity.runOnUiThread(runnable)
        }
    }

    internal inner class ActiveWalkBroadcastReceiverActionFilter : IntentFilter() {
        init {
            addAction(BROADCAST_ACTION_DATA_CHANGED_IN_ACTIVE_WALK)
        }
    }

    internal inner class UpdateListItemRunnable : Runnable {
        private var lWalkingId: Long = -1L

        fun setWalkingId(lInWalkingId: Long) {
            lWalkingId = lInWalkingId
        }

        /**
         * Redraws only the first child view, and only when that child is list position 0 and holds
         * the id from the broadcast.
         */
        override fun run() {
            // Possibility exists that this is being de-queued after the activity is no longer in use
            if (!isStarted()) {
                return
            }
            val listView = findViewById<ListView>(R.id.history_listview)
            val iFirstPositionListed = listView.firstVisiblePosition
            // Only update if the top of the history is currently listed.
            if (iFirstPositionListed == 0) {
                val adapter = findViewById<ListView>(R.id.history_listview).adapter as HistoryListView
                // Only update if the updated walk ID is the same ID displayed as top walk in the list.
                if (lWalkingId == adapter.getWalkIdForView(0)) {
                    val state = sql.getWalkingState(lWalkingId)
                    // Because the first visible position is 0, child 0 is the row for position 0.
                    adapter.updateActiveWalkDisplay(
                        state,
                        findViewById<ListView>(R.id.history_listview).getChildAt(0)
                    )
                }
            }
        }
    }

    /**
     * A long press toggles the row: visible buttons get closed, and hidden buttons get shown and
     * the row is remembered.
     */
    private inner class HistoryViewLongPressToDelete : View.OnLongClickListener {
        override fun onLongClick(v: View): Boolean {
            if (v.findViewById<Button>(R.id.delete_entry).visibility == View.VISIBLE) {
                v.findViewById<Button>(R.id.delete_entry).visibility = View.GONE
                v.findViewById<Button>(R.id.name_walk).visibility = View.GONE
                hideModificationButtons()
            } else {
                // The running top row never enters modification; returning false leaves the press
                // unconsumed.
                if (findViewById<ListView>(R.id.history_listview).getPositionForView(
                        v
                    ) == 0 && bRunning
                ) {
                    return false
                }
                btnDelete = v.findViewById(R.id.delete_entry)
                btnName = v.findViewById(R.id.name_walk)
                v.findViewById<Button>(R.id.delete_entry).visibility = View.VISIBLE
                v.findViewById<Button>(R.id.name_walk).visibility = View.VISIBLE
                viewToModifyOrDelete = v
            }
            // Handled, so lifting the finger does not also click the row and open its map.
            return true
        }
    }

    /**
     * Returning false lets the ListView go on handling the touch, so scrolling still works after
     * the buttons are cleared.
     */
    private inner class ScrollClearDeleteOnTouch : View.OnTouchListener {
        override fun onTouch(
            v: View,
            @Suppress("UNUSED_PARAMETER") motionEvent:
            MotionEvent
        ): Boolean {
            hideModificationButtons()
            return false
        }
    }
}
