/*
 * Lets the user enter a body weight and choose kilos or pounds, both kept in the PREFERENCE_GROUP
 * shared preferences. When the view is created, the fields are filled from the preferences before
 * any listener is attached, so filling them writes nothing back. Unit changes are saved as soon as
 * the radio group reports them. The typed weight is saved only when the view is destroyed, after
 * which valueChangedListener, if one is set, is told which dialog changed. All of this goes
 * through saveAPreferenceFromAView, which needs viewCreated to be set.
 */
package com.lorlero.simplywalking.dialogs

import android.content.Context
import android.os.Bundle
import android.graphics.Point
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.DialogFragment
import com.lorlero.simplywalking.DEFAULT_WEIGHT
import com.lorlero.simplywalking.PREFERENCE_CALORIES_WEIGHT
import com.lorlero.simplywalking.PREFERENCE_CALORIES_WEIGHT_UNIT_LBS
import com.lorlero.simplywalking.PREFERENCE_GROUP
import com.lorlero.simplywalking.R
import com.lorlero.simplywalking.common.IDialogValueChanged

class DialogCalories : DialogFragment() {

	/**
	 * Root of the inflated layout, kept so that later callbacks and onDestroyView can find child
	 * views; each use asserts it is non-null.
	 */
	private var viewCreated: View? = null
	private var valueChangedListener: IDialogValueChanged? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		viewCreated = inflater.inflate(R.layout.dialog_calories, container)
		dialog!!.setTitle(R.string.calories_dialog_title)

		applyListenersAndUpdateFieldsFromPreferences()

		return viewCreated
	}

	override fun onDestroyView() {
		super.onDestroyView()

		// Saving the weight here stores whatever was typed whenever the dialog's view goes away,
		// not only when OK is pressed.
		val editTextSpeed = viewCreated!!.findViewById<EditText>(R.id.weight)
		saveAPreferenceFromAView(editTextSpeed)

		if (valueChangedListener != null) {
			// The key is the class's toString, such as "class
			// com.lorlero.simplywalking.dialogs.DialogCalories", so a receiver can tell which
			// dialog changed.
			valueChangedListener!!.valueChanged(DialogCalories::class.java.toString())
		}
	}

	override fun onResume() {
		super.onResume()
		val activityRef = activity!!
		val display = activityRef.window.windowManager.defaultDisplay
		val size = Point()
		display.getSize(size)
		val window = dialog!!.window
		val FRACTION_WIDTH = 0.95
		val FRACTION_HEIGHT = 0.90
		// Width is 95 percent and height 90 percent; a 1080 by 1920 display gives 1026 by 1728.
		val x = (size.x * FRACTION_WIDTH).toInt()
		val y = (size.y * FRACTION_HEIGHT).toInt()
		window!!.setLayout(x, y)

	}

	private fun applyListenersAndUpdateFieldsFromPreferences() {

		val viewReference = viewCreated!!
		val context = viewReference.context
		val prefs = context.getSharedPreferences(PREFERENCE_GROUP, Context.MODE_PRIVATE)

		// Claim the views

		val editTextWeight = viewReference.findViewById<EditText>(R.id.weight)
		val radioKilos = viewReference.findViewById<RadioButton>(R.id.radio_kilos)
		// Don't set listeners yet because don't want to trigger anything.

		// Update fields from preferences

		val weightPref = prefs.getString (PREFERENCE_CALORIES_WEIGHT, DEFAULT_WEIGHT)!!
		// A stored empty string falls back to DEFAULT_WEIGHT, just as a missing key does.
		val weight = if(weightPref.isNotEmpty()) weightPref else DEFAULT_WEIGHT
		editTextWeight.setText (weight)
		// A missing unit preference counts as pounds, so the kilos button starts unchecked.
		val weightInPounds = prefs.getBoolean (PREFERENCE_CALORIES_WEIGHT_UNIT_LBS, true)
		radioKilos.isChecked = !weightInPounds

		// Set listeners

		val weightType = viewReference.findViewById<RadioGroup>(R.id.weight_type)
		// Attached only after the radio state above is set, so that the initial check does not
		// fire a save.
		weightType.setOnCheckedChangeListener (listenerAllFields)

		val okButton = viewReference.findViewById<Button>(R.id.ok_button)
		okButton.setOnClickListener (OKButtonListener ())

	}

	// Listeners for all fields

	private val listenerAllFields: OnRadioGroupValueChanged = OnRadioGroupValueChanged()
	/**
	 * One instance serves as the listener for both a radio group and a single compound button, and
	 * both paths end in saveAPreferenceFromAView.
	 */
	private inner class OnRadioGroupValueChanged : RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener {
		override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
			// The id passed in is ignored; the group's current checked button is looked up again
			// and handed over as a view.
			val idView : Int = group.checkedRadioButtonId
			val button = viewCreated!!.findViewById<View> (idView)
			saveAPreferenceFromAView(button)
		}
		override fun onCheckedChanged (buttonView: CompoundButton, isChecked: Boolean) {
			saveAPreferenceFromAView(buttonView)
		}
	}

	// Button clicks

	private inner class OKButtonListener : View.OnClickListener {
		override fun onClick(v: View) {
			dismiss ()
		}
	}

	/**
	 * Picks the preference to write from the view's id. Any other id writes nothing, but the
	 * editor is still applied.
	 */
	private fun saveAPreferenceFromAView (view: View) {
		val viewReference = viewCreated!!
		val prefs = viewReference.context.getSharedPreferences (PREFERENCE_GROUP, Context.MODE_PRIVATE)
		val editor = prefs.edit ()
		when (view.id) {
			R.id.weight -> {
				var weight = (view as EditText).text.toString ()
				// An empty field is stored as "200" rather than as an empty string.
				weight = if (weight.isEmpty ()) "200" else weight
				editor.putString (PREFERENCE_CALORIES_WEIGHT, weight)
			}
			// Both radio ids write the same pounds flag: kilos stores the negation of its checked
			// state and pounds stores its own.
			R.id.radio_kilos -> editor.putBoolean (PREFERENCE_CALORIES_WEIGHT_UNIT_LBS, !(view as RadioButton).isChecked)
			R.id.radio_pounds -> editor.putBoolean (PREFERENCE_CALORIES_WEIGHT_UNIT_LBS, (view as RadioButton).isChecked)
		}
		editor.apply ()
		editor.commit ()
	}

}
