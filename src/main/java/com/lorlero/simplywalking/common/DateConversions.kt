/*
 * Splits a millisecond duration into whole hours, leftover minutes and leftover seconds for
 * display, and turns the time since a past epoch instant into fractional minutes. Each method
 * works on its argument alone.
 */
@file:JvmName("DateConversionsKt")

package com.lorlero.simplywalking.common

// Note: for safe integer operations.
internal const val SECOND_IN_MILLISECONDS = 1000L
internal const val MINUTE_IN_MILLISECONDS : Long = 60 * SECOND_IN_MILLISECONDS
internal const val HOUR_IN_MILLISECONDS : Long = 60 * MINUTE_IN_MILLISECONDS

object DateConversions {

    @JvmStatic
    fun getHoursFromMilliseconds(lMilliseconds: Long): Int {
        return (lMilliseconds / HOUR_IN_MILLISECONDS).toInt()
    }

    @JvmStatic
    fun getRemainingMinutesFromMilliseconds(lMilliseconds: Long): Int {
        var lRemainingMilliseconds = lMilliseconds
        // Stripping whole hours leaves the remainder, like modulo for non-negative input, so
        // 5,430,000 ms leaves 1,830,000, which gives 30 minutes.
        while (lRemainingMilliseconds >= HOUR_IN_MILLISECONDS)
            lRemainingMilliseconds -= HOUR_IN_MILLISECONDS

        return (lRemainingMilliseconds / MINUTE_IN_MILLISECONDS).toInt()
    }

    @JvmStatic
    fun getRemainingSecondsFromMilliseconds(lMilliseconds: Long): Int {
        var lRemainingMilliseconds = lMilliseconds
        // Once hours and then minutes are stripped, 5,430,000 ms leaves 30,000, so 30 seconds.
        while (lRemainingMilliseconds >= HOUR_IN_MILLISECONDS)
            lRemainingMilliseconds -= HOUR_IN_MILLISECONDS
        while (lRemainingMilliseconds >= MINUTE_IN_MILLISECONDS)
            lRemainingMilliseconds -= MINUTE_IN_MILLISECONDS

        return (lRemainingMilliseconds / SECOND_IN_MILLISECONDS).toInt()
    }

    @JvmStatic
    fun getElapsedTimeInMinutes(lMilliseconds: Long): Float {
        // The argument is an epoch timestamp, not a duration, so a future timestamp yields a
        // negative result.
        val timeInMilliseconds = System.currentTimeMillis() - lMilliseconds
        return timeInMilliseconds.toFloat() / MINUTE_IN_MILLISECONDS
    }
}
