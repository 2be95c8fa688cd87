/*
 * Builds a CSV export of selected walks and writes it to a temporary file in the external cache.
 * The constructor reads steps per mile and body weight from shared preferences, converting pounds
 * to kilograms, for use in each summary row. After setWalkIdList, generateAttachmentData writes
 * one summary row per walk, optionally followed by a table of every stored location, and sets
 * attachmentFile. getWalkData then returns only the summary table.
 */
package com.lorlero.simplywalking.export

import android.content.Context
import com.lorlero.simplywalking.DEFAULT_STEPS_PER_MILE
import com.lorlero.simplywalking.DEFAULT_WEIGHT
import com.lorlero.simplywalking.PREFERENCE_CALORIES_WEIGHT
import com.lorlero.simplywalking.PREFERENCE_CALORIES_WEIGHT_UNIT_LBS
import com.lorlero.simplywalking.PREFERENCE_GROUP
import com.lorlero.simplywalking.PREFERENCE_STEPS_PER_MILE
import com.lorlero.simplywalking.WalkingState
import com.lorlero.simplywalking.common.DisplayFunctions
import com.lorlero.simplywalking.database.DatabaseSQL
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.DateFormat
import java.util.Date

class CSVExportUtility(private val context: Context?) {
    var attachmentFile: File? = null

    /**
     * Needs a non-null context; a null one throws here when the object is built.
     */
    private val displayFunctions = DisplayFunctions(context!!)

    private val iStepPerMile: Int
    private val sPounds: String
    private var bIsPounds: Boolean
    private var dblWeightInKilograms: Double

    private var walks = ArrayList<Long>()
    private var bAllData = false
    private var bIncludeLocations = true

    private var builderWalkData: StringBuilder? = null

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
        // Keeps the caller's list itself, so later changes to that list affect the next export.
        this.walks = selectedWalks
    }

    fun generateAttachmentData() {
        // With no walks, no file is made, and attachmentFile and the summary keep their earlier
        // values.
        if ( walks.isEmpty() )
            return

        val sql = DatabaseSQL( context )
        val builder = StringBuilder("")
        // The header starts with a newline, as every row does, so the file begins with an empty
        // line.
        builder
            .append("\n\"Walk Number\"")
            .append(", \"Name\"")
            .append(", \"Start Date\"")
            .append(", \"Start Time\"")
            .append(", \"Elapsed Time\"")
            .append(", \"Miles\"")
            .append(",\"Kilometers\"")
            .append(", \"Steps\"")
            .append(", \"Calories\"")

        for ( walk in walks ) {
            val walkItem = sql.getWalkingState( walk )
            appendState( walkItem, builder )
        }
        // A copy taken before any location rows are added, which is what getWalkData returns.
        builderWalkData = StringBuilder(builder)
        if (bIncludeLocations) {
            builder.append("\n\n\"Walk Number\" " +
                    ", \"Time\", " + " \"Latitude\", " + "\"Longitude\" " + ", \"Bearing\"")

            for ( walk in walks ) {
                val locations = sql.getLocationsForWalk(walk)
                for (loc in locations) {
                    builder
                        .append("\n")
                        .append(walk)
                        .append(",")
                    val time = loc.time
                        val date = Date(time)
                        // Date and time in the default locale's style, quoted because such text
                        // can hold commas.
                        val dateFormat = DateFormat.getDateTimeInstance()
                        val formattedDate = dateFormat.format(date)
                        builder.append("\"" + formattedDate + "\"")
                        .append(",") // Date
                        .append(loc.latitude)
                        .append(",")
                        .append(loc.longitude)
                        .append(",")
                        .append(loc.bearing)
                }
            }
        }
        val cachePath = context!!.externalCacheDir
        // On an IOException attachmentFile is null, so no empty or partial file is attached.
        try {
            attachmentFile = File.createTempFile(
                "BasicWalkingData",
                ".csv",
                cachePath
            )

            FileOutputStream(attachmentFile).use { outStream ->
                val stringOfData: String = builder.toString()
                // Kotlin's toByteArray encodes as UTF-8, so names outside ASCII keep their
                // characters.
                val bytesOfData = stringOfData.toByteArray()
                outStream.write(bytesOfData, 0, bytesOfData.size)

                outStream.flush()
            }
        }
        catch( e: IOException ) { attachmentFile = null }
    }

    private fun appendState( state: WalkingState, builder: StringBuilder) {
        builder.append("\n"); // CR
        builder.append(state.id).append(",")
        // Quoted, with its quotes doubled, so a comma or quote in a name stays in its column.
        builder.append("\"" + state.nameOfWalk.replace("\"", "\"\"") + "\"").append(",")
        val start = state.start
        var date : String
        // Without a start time the row ends after the name and its trailing comma, leaving the
        // remaining columns empty.
        if ( state.start != null ) {
            date = DateFormat.getDateInstance().format(start)
            builder.append("\"" + date + "\"").append(",") // Date
            date = DateFormat.getTimeInstance().format(start)
            builder.append("\"" + date + "\"").append(",") // Time

            // Elapsed time is quoted while the numbers are written bare; steps use the stored
            // steps per mile and calories the weight in kilograms.
            builder
                .append("\"") // Elapsed
                .append(displayFunctions.getElapsedTimeRaw( context!!.resources, state))
                .append("\"")
                .append(",") // Elapsed
                .append(displayFunctions.getMilesRaw(state))
                .append(",") // Miles
                .append(displayFunctions.getKilometersRaw(state))
                .append(",") // Km
                .append(displayFunctions.getStepsDisplayRaw(iStepPerMile, state))
                .append(",") // Steps
                .append(displayFunctions.getCaloriesDisplayRaw(dblWeightInKilograms, state))
        }
    }

    fun getWalkData(): String {
        // Before any summary was built this gives the text "null", from Kotlin's toString on a
        // null reference.
        return builderWalkData.toString()
    }


}
