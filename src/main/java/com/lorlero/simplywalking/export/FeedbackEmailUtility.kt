/*
 * Opens an email chooser prefilled with the feedback address, the subject and a body listing this
 * device's model, maker, hardware and Android version.
 */
package com.lorlero.simplywalking.export

import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.core.app.ShareCompat
import com.lorlero.simplywalking.R

class FeedbackEmailUtility(val context : Context) {

    fun startEmailChooser() {
        // Throws ClassCastException unless the context is an Activity.
        val activity = context as Activity
        ShareCompat.IntentBuilder.from(activity)
            .setType("message/rfc822")
            .addEmailTo(activity.resources.getString(R.string.feedback_help_email_address))
            .setSubject(activity.resources.getString(R.string.feedback_help_subject))
            .setText(buildPrepopulatedBody())
            .setChooserTitle(activity.resources.getString(R.string.feedback_help))
            .startChooser()
    }

    private fun buildPrepopulatedBody(): String {
        // trimIndent drops the common indent and the empty first line, leaving blank lines above
        // the device details for the user's message.
        return """
            
            
            
            ${context.resources.getString(R.string.device_data_tag)}
            Model:${Build.MODEL}
            Manufacturer:${Build.MANUFACTURER}
            Brand:${Build.BRAND}
            Hardware:${Build.HARDWARE}
            SDK:${Build.VERSION.SDK_INT}
            Version:${Build.VERSION.RELEASE}
        """.trimIndent()
    }
}
