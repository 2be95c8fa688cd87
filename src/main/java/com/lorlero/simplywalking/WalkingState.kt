package com.lorlero.simplywalking

import android.content.ContentValues
import java.io.Serializable
import java.util.Date

/**
 * Holds details about the current state of the walk.
 */
class WalkingState : Serializable {

    var id = 0L

    /**
     * Changed only through the start setter or setContentValues.
     */
    var startMilliseconds = 0L
        private set

    /**
     * Stores the walk start as a [Date] object.
     */
    var start: Date?
        get() {
            // Zero means no start was recorded, so the getter reports null rather than the epoch.
            return if (startMilliseconds == 0L) null
            else Date(startMilliseconds)
        }
        set(dtStart) {
            if (dtStart == null) {
                startMilliseconds = 0
                return
            }

            startMilliseconds = dtStart.time
        }

    var nameOfWalk: String = ""

    /**
     * Stores the walk end or pause as a [Date] object.
     */
    var end: Date?
        get() {
            return if (lEndWalk == 0L) null
            else Date(lEndWalk)
        }
        set(dtEnd) {
            if (dtEnd == null) {
                lEndWalk = 0
                return
            }

            lEndWalk = dtEnd.time
        }

    /**
     * Stores the milli-second instance of the pause/end of the walk
     */
    private var lEndWalk = 0L

    /**
     * Distance walked in meters.
     */
    var distance = 0f

    /**
     * Number of data points that have been logged so far.
     */
    var dataPointCount: Long = 0

    /**
     * A flag that denotes if the walk is in-progress or not.
     */
    var isRunning = false

    /**
     * A flag that denotes if the walk has been paused.
     */
    var isPaused = false

    /**
     * This is a time tracker that will hold the amount of time that has passed
     * in milli-seconds while the walk was paused. This will be used when
     * calculating how much time the walker was actively walking.
     */
    var pausedTime = 0L

    /**
     * Calculates the elapsed time in milli-seconds from the time the walk
     * was started to the current time if the walk has not yet been
     * completed and if the walk has been completed then, to the time the walk
     * was completed less any pauses that occurred in between.
     */
    val elapsedTime: Long
        get() {
            if (startMilliseconds == 0L)
                return 0

            // While no end or pause is recorded, the current time is used, so the value grows on
            // each read.
            val end = if (lEndWalk == 0L) Date().time else lEndWalk

            // For example, start 1,000,000, end 1,600,000 and 120,000 paused gives 480,000 ms,
            // which is eight minutes.
            return end - startMilliseconds - pausedTime
        }

    fun incrementDataPointCount() {
        dataPointCount++
    }

    fun setContentValues(values: ContentValues) {
        // Only keys present in the row are copied, so missing columns leave the current values
        // untouched.
        if (values.containsKey("walk_id"))
            id = values.getAsInteger("walk_id").toLong()

        if (values.containsKey("start"))
            startMilliseconds = values.getAsLong("start")

        if (values.containsKey("end"))
            lEndWalk = values.getAsLong("end")

        if (values.containsKey("total_distance_in_meters"))
            distance = values.getAsFloat("total_distance_in_meters")

        if (values.containsKey("time_paused"))
            pausedTime = values.getAsLong("time_paused")

        if (values.containsKey("name_of_walk"))
            nameOfWalk = values.getAsString("name_of_walk")
    }

    fun incrementDistance(fMetersWalked: Float) {
        distance += fMetersWalked
    }

    /**
     * Pauses add up; each call supplies the length of one more pause.
     */
    fun addPausedTime(timeMillis: Long) {
        pausedTime += timeMillis
    }

}
