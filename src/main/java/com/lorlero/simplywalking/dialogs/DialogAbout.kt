/*
 * Shows an about dialog whose description text has its #VERSION# placeholder replaced with the
 * installed package's version name. Its OK button dismisses the dialog, and on each resume the
 * window is resized to 85 percent of the display in both directions.
 */
package com.lorlero.simplywalking.dialogs

import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.lorlero.simplywalking.R

class DialogAbout : DialogFragment() {
	override fun onCreateView (inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

		val v = inflater.inflate (R.layout.dialog_about, container)
		dialog!!.setTitle (R.string.about)
		val button = v.findViewById<Button>(R.id.ok_button)
		button.setOnClickListener (Cancel())
		// The description stays as the resource text, placeholder included, if the package lookup
		// below fails.
		var description = resources.getString (R.string.about_description)
		try {
			// The app asks for its own package, found by its own package name, so the lookup uses
			// the same activity twice.
			val pInfo = activity!!.packageManager.getPackageInfo (activity!!.packageName, 0)
			val version = pInfo.versionName
			description = description.replace ("#VERSION#", version)
		} catch (e: PackageManager.NameNotFoundException) {
			e.printStackTrace ()
		}

		val tv = v.findViewById<TextView>(R.id.description)
		tv.text = description
		return v
	}

	/**
	 * Shared click handler for the OK button, which only closes the dialog.
	 */
	private inner class Cancel : View.OnClickListener {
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
		val FRACTION_WIDTH = 0.85
		val FRACTION_HEIGHT = 0.85
		// For example, a 1080 by 1920 display gives a window of 918 by 1632.
		val x = (size.x * FRACTION_WIDTH).toInt ()
		val y = (size.y * FRACTION_HEIGHT).toInt ()
		window!!.setLayout (x, y)
	}

}
