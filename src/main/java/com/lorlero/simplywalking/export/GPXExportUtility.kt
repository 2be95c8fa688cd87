/*
 * Builds a GPX 1.1 document from selected walks and writes it to a temporary .gpx file in the
 * external cache. generateAttachmentData writes the header, a metadata block stamped with the
 * export time, then one track holding one segment per walk, with a point for each stored location.
 * A single walk names the track; with several walks, each segment carries its own walk's name in
 * extensions. The database helper and the formatter are shared by all these steps.
 */
package com.lorlero.simplywalking.export

import android.content.Context
import android.location.Location
import android.text.TextUtils
import com.lorlero.simplywalking.DEFAULT_STEPS_PER_MILE
import com.lorlero.simplywalking.DEFAULT_WEIGHT
import com.lorlero.simplywalking.PREFERENCE_CALORIES_WEIGHT
import com.lorlero.simplywalking.PREFERENCE_CALORIES_WEIGHT_UNIT_LBS
import com.lorlero.simplywalking.PREFERENCE_GROUP
import com.lorlero.simplywalking.PREFERENCE_STEPS_PER_MILE
import com.lorlero.simplywalking.common.DisplayFunctions
import com.lorlero.simplywalking.database.DatabaseSQL
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GPXExportUtility(private val context: Context?) {
    var attachmentFile: File? = null

    /**
     * XXX gives the schema's dateTime offset, e.g. +01:00 or Z; digits are always Latin, in the
     * default time zone.
     */
    private var formatDate: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)

    /**
     * Needs a non-null context; a null one throws here when the object is built.
     */
    private val displayFunctions = DisplayFunctions(context!!)

    private val iStepPerMile: Int
    private val sPounds: String
    private var bIsPounds: Boolean
    private var dblWeightInKilograms: Double

    private var walks = ArrayList<Long>()
    /**
     * Created with the instance and shared by every walk and location lookup below.
     */
    val sql = DatabaseSQL( context )

    init {
        val prefs = context!!.getSharedPreferences(PREFERENCE_GROUP, Context.MODE_PRIVATE)
        iStepPerMile = prefs.getInt(PREFERENCE_STEPS_PER_MILE, DEFAULT_STEPS_PER_MILE)
        sPounds = prefs.getString(PREFERENCE_CALORIES_WEIGHT, DEFAULT_WEIGHT)!!
        bIsPounds = prefs.getBoolean(PREFERENCE_CALORIES_WEIGHT_UNIT_LBS, true)
        // Throws NumberFormatException if the stored weight text is not a number.
        dblWeightInKilograms = sPounds.toDouble()
        if (bIsPounds) {
            dblWeightInKilograms =
                displayFunctions.convertPoundsToKilograms(dblWeightInKilograms)
        }
    }

    fun setWalkIdList( selectedWalks : ArrayList<Long>) {
        this.walks = selectedWalks
    }

    fun generateAttachmentData() {
        if ( walks.isEmpty() )
            // With no walks, no file is written and attachmentFile keeps its earlier value.
            return
        val builder = StringBuilder("")
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
         .append("\n<gpx version=\"1.1\" " +
                " xmlns=\"http://www.topografix.com/GPX/1/1\" " +
                    "creator=\"Simply Walking\" >")

        writeMetaData( builder )
        writeTRK( builder )
        // Order matters because the schema wants metadata before trk, and every step appends to
        // this one builder.
        builder .append("\n</gpx>" )
        writeToAttachmentFile( builder)
    }

    private fun writeMetaData( builder: StringBuilder) {
        builder.append( "\n    <metadata>" )
        builder.append( "\n        <name>Simply Walking</name>" )
        builder.append( "\n        <desc>Walking Path Data</desc>")

        builder.append("\n        <author>")
        builder.append( "\n            <name>Simply Walking</name>" )
        // The schema gives an address as its id and domain attributes.
        builder.append( "\n            <email id=\"feedback\" domain=\"walking-app.example\" />")
        builder.append("\n            <link href=\"https://play.google.com/store/apps/details?id=com.lorlero.simplywalking\" />")
        builder.append("\n        </author>")

        // Stamps the moment of export, not the time of any walk.
        builder.append("\n        <time>" + formatDate.format(Date()).trim() + "</time>")
        builder.append( "\n    </metadata>")
    }

    private fun writeTRK( builder: StringBuilder) {
        builder.append("\n<trk>")
        // With one walk the track takes its name, and a blank name is omitted; htmlEncode escapes
        // characters such as & and < that would break the XML.
        if ( walks.size == 1) {
            val ws = sql.getWalkingState( walks[0])
            if (!ws.nameOfWalk.isBlank()) {
                builder.append("\n<name>").append(TextUtils.htmlEncode(ws.nameOfWalk)).append("</name>")
            }
        }
        writeAllTRKSEG( builder, walks)

        builder.append( "</trk>")
    }

    private fun writeAllTRKSEG(builder: StringBuilder, walks: ArrayList<Long>) {
        for ( walk in walks ) {
            writeTRKSEG(builder, walk)
        }
    }

    private fun writeTRKSEG( builder: StringBuilder, walkId : Long ) {
        // A walk with no stored locations still gets an empty segment.
        val locations = sql.getLocationsForWalk( walkId )
        builder.append("\n            <trkseg>")

        for (loc in locations) {
            writeTRKPTFromLocation(builder, loc)
        }
        // The schema puts a segment's extensions after its track points.
        if ( walks.size > 1) {
            // Each segment rereads its walk's state from the database to get the name.
            val ws = sql.getWalkingState( walkId)
            if (!ws.nameOfWalk.isBlank()) {
                builder.append("\n<extensions>")
                builder.append("\n<name>").append(TextUtils.htmlEncode(ws.nameOfWalk)).append("</name>")
                builder.append("\n</extensions>")
            }
        }
        builder.append("\n           </trkseg>")
    }

    private fun writeTRKPTFromLocation( builder: StringBuilder, loc : Location) {
        // Adding a Double to a String uses Double.toString, so coordinates always have a dot as
        // the decimal point whatever the locale; DateFormat.format accepts the millisecond Long as
        // a Number, so no Date is built.
        builder
            .append("\n            <trkpt lat=\"" + loc.latitude + "\" lon=\"" + loc.longitude + "\" >")
            .append("\n                <ele>" + loc.altitude + "</ele>")
            .append("\n                <time>").append(formatDate.format(loc.time)).append("</time>")
            .append("\n            </trkpt>")
    }

    private fun writeToAttachmentFile( builder : StringBuilder) {
        val cachePath = context!!.externalCacheDir
        // On an IOException attachmentFile is null, so no empty or partial file is attached.
        try {
            attachmentFile = File.createTempFile(
                "BasicWalkingData",
                ".gpx",
                cachePath
            )

            FileOutputStream(attachmentFile).use { outStream ->
                val stringOfData: String = builder.toString()
                // Kotlin's toByteArray encodes as UTF-8, matching the encoding named in the XML
                // declaration.
                val bytesOfData = stringOfData.toByteArray()
                outStream.write(bytesOfData, 0, bytesOfData.size)

                outStream.flush()
            }
        }
        catch( e: IOException ) { attachmentFile = null }
    }

}
