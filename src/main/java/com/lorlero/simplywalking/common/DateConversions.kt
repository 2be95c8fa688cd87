package com.lorlero.simplywalking.common

object DateConversions {

    @JvmStatic
    fun getHoursFromMilliseconds(lMilliseconds: Long): Int {
        return (lMilliseconds / HOUR_IN_MILLISECONDS).toInt()
    }

    @JvmStatic
    fun getRemainingMinutesFromMilliseconds(lMilliseconds: Long): Int {
        var lRemainingMilliseconds = lMilliseconds
        // Removes whole hours, so 3,723,000 ms gives 2 minutes here and 3 seconds below.
        while (lRemainingMilliseconds >= HOUR_IN_MILLISECONDS)
            lRemainingMilliseconds -= HOUR_IN_MILLISECONDS

        return (lRemainingMilliseconds / MINUTE_IN_MILLISECONDS).toInt()
    }

    @JvmStatic
    fun getRemainingSecondsFromMilliseconds(lMilliseconds: Long): Int {
        var lRemainingMilliseconds = lMilliseconds
        while (lRemainingMilliseconds >= HOUR_IN_MILLISECONDS)
            lRemainingMilliseconds -= HOUR_IN_MILLISECONDS
        while (lRemainingMilliseconds >= MINUTE_IN_MILLISECONDS)
            lRemainingMilliseconds -= MINUTE_IN_MILLISECONDS

        return (lRemainingMilliseconds / SECOND_IN_MILLISECONDS).toInt()
    }

    @JvmStatic
    fun getElapsedTimeInMinutes(lMilliseconds: Long): Float {
        // The argument is a start timestamp, not a duration; 90,000 ms ago returns 1.5.
        val timeInMilliseconds = System.currentTimeMillis() - lMilliseconds
        return timeInMilliseconds.toFloat() / MINUTE_IN_MILLISECONDS
    }
}
