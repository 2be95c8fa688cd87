package com.lorlero.simplywalking.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.lorlero.simplywalking.EXTRA_WALK_ID
import com.lorlero.simplywalking.R
import com.lorlero.simplywalking.SimplyWalkingHistoryActivity
import com.lorlero.simplywalking.WalkingState
import com.lorlero.simplywalking.database.DatabaseSQL

/**
 * The walk's id is kept in the arguments, so the dialog that is restored after the phone turns
 * names the same walk. The walk is loaded from the database when the fragment is created, not
 * when it is shown.
 */
class DialogNameWalk() : DialogFragment() {
    private lateinit var stateWalk: WalkingState
    private var viewCreated: View? = null

    // Opened once the fragment is attached, so the database gets the activity as its context.
    val sql by lazy { DatabaseSQL(activity) }

    constructor(walkId: Long) : this() {
        arguments = Bundle().apply { putLong(EXTRA_WALK_ID, walkId) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        stateWalk = sql.getWalkingState(requireArguments().getLong(EXTRA_WALK_ID))
        setStyle(DialogFragment.STYLE_NO_FRAME, 0)
    }

    override fun onCreateView (inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        viewCreated = inflater.inflate (R.layout.dialog_name_walk, container)
        dialog!!.setTitle(R.string.name_walk)

        // Only a non-blank stored name is prefilled, once per view, so a name being typed is kept
        // when the user leaves and comes back. Otherwise the field keeps its layout default.
        if(stateWalk.nameOfWalk.isNotBlank()) {
            viewCreated!!.findViewById<EditText>(R.id.name_of_walk).setText(stateWalk.nameOfWalk)
        }

        return viewCreated
    }

    /**
     * The click handlers are set on every start, each time the dialog becomes visible.
     */
    override fun onStart() {
        super.onStart()

        this.requireView().findViewById<Button>(R.id.cancel).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                this@DialogNameWalk.dismiss()
            }
        })

        this.requireView().findViewById<Button>(R.id.save_name).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                saveName()
            }
        })

    }


    override fun onResume() {

        super.onResume()

    }

    fun saveName() {
        val toSave = this.requireView().findViewById<EditText>(R.id.name_of_walk)
        // The text is saved exactly as typed, including empty or blank input.
        this.stateWalk.nameOfWalk = toSave.text.toString()
        sql.updateWalking(this.stateWalk)

        val activity = this.activity
        // Only a history screen host is told to refresh. Other hosts get no notice of the change.
        if(activity is SimplyWalkingHistoryActivity) {
            activity.updateAfterChange()
        }

        this.dismiss()
    }
}
