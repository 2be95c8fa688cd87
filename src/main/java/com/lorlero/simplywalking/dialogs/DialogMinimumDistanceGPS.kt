/*
 * Lets the user pick a minimum GPS distance from a spinner filled from a string-array resource.
 * The spinner starts at the entry matching the stored PREFERENCE_MIN_GPS_DISTANCE string, and each
 * later selection is written back at once. A caller may register a dismiss listener, which is
 * called after the fragment's own dismiss handling. OK only dismisses the dialog, and on resume
 * the window is sized to 95 by 90 percent of the display.
 */
package com.lorlero.simplywalking.dialogs

import android.content.Context
import android.content.DialogInterface
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import com.lorlero.simplywalking.PREFERENCE_GROUP
import com.lorlero.simplywalking.PREFERENCE_MIN_GPS_DISTANCE
import com.lorlero.simplywalking.R

class DialogMinimumDistanceGPS : DialogFragment() {

	/**
	 * Optional callback set by the caller; a null value means nothing more happens on dismiss.
	 */
	private var onDismissListener: DialogInterface.OnDismissListener? = null

	fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener?) {
		this.onDismissListener = onDismissListener
	}

	override fun onDismiss(dialog: DialogInterface) {
		super.onDismiss(dialog)
		// Runs after super.onDismiss, so the fragment's own dismissal work is done before the
		// caller is notified.
		onDismissListener?.onDismiss(dialog)
	}

	override fun onCreateView (inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

		val viewReference = inflater.inflate (R.layout.dialog_minimum_distance_gps, container)
		dialog!!.setTitle (R.string.min_gps_distance)

		val spinnerMetres = viewReference.findViewById<Spinner>(R.id.meters_min_distance)
		val adapterSpinnerMin = ArrayAdapter.createFromResource (activity!!,
				R.array.gps_min_distance_meters, android.R.layout.simple_spinner_item)
		adapterSpinnerMin.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item)
		spinnerMetres.adapter = adapterSpinnerMin

		val prefs = viewReference.context.getSharedPreferences (PREFERENCE_GROUP, Context.MODE_PRIVATE)
		// "10" is used when nothing is stored; it and any stored value are matched against the
		// array entries as exact strings.
		val saved = prefs.getString (PREFERENCE_MIN_GPS_DISTANCE, "10")
		// getPosition returns -1 when the saved string is not one of the array's entries.
		val spinnerPos = adapterSpinnerMin.getPosition(saved)
		spinnerMetres.setSelection(spinnerPos)
		// Attached after the initial setSelection, so saving is handled by this listener only once
		// the starting position has been set.
		spinnerMetres.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {

			override fun onNothingSelected(parent: AdapterView<*>?) {

			}

			override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
				// Only writes for a position within 0 to count minus one; for example, with five
				// entries only positions 0 to 4 are stored.
				if (position >= 0 && position <= spinnerMetres.adapter.count - 1) {
					val adapter = parent.adapter
					// Entries come from a string array, so the chosen text itself is stored, which
					// is what getPosition matches against later.
					val item = adapter.getItem(position) as String
					val editor = prefs.edit()
					editor.putString(PREFERENCE_MIN_GPS_DISTANCE, item)
					editor.apply()
				}
			}
		}

		val okButton = viewReference.findViewById<Button>(R.id.ok_button)
		okButton.setOnClickListener (OKButtonListener ())

		return viewReference
	}

	private inner class OKButtonListener : View.OnClickListener {
			override fun onClick (v: View) {
			dismiss ()
		}
	}

	override fun onResume () {
		super.onResume ()
		val activityRef = activity!!
		val display = activityRef.window.windowManager.defaultDisplay
		val size = Point ()
		display.getSize (size)
		val window = dialog!!.window
		val FRACTION_WIDTH = 0.95
		val FRACTION_HEIGHT = 0.90
		val x = (size.x * FRACTION_WIDTH).toInt ()
		// A 1080 by 1920 display gives a window of 1026 by 1728.
		val y = (size.y * FRACTION_HEIGHT).toInt ()
		window!!.setLayout (x, y)
	}

}
