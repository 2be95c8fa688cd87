@file:JvmName("BackgroundSwitcherKt")

package com.lorlero.simplywalking.common

import android.content.Context
import com.lorlero.simplywalking.PREFERENCE_BACKGROUND
import com.lorlero.simplywalking.PREFERENCE_GROUP
import com.lorlero.simplywalking.R

/**
 * Number of different picture backgrounds.
 */
const val MAX_NUMBER_OF_PICTURES = 4

/**
 * Keeps track of the current background that is displayed to the user
 * for whichever activity is being used.
 */
object BackgroundSwitcher {

    @JvmStatic
    fun getNextBackgroundInSequence(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFERENCE_GROUP, Context.MODE_PRIVATE)
        // A value of 0 means nothing is stored yet, so the first call moves to position 1.
        var currentBackground = prefs.getInt(PREFERENCE_BACKGROUND, 0)

        // Cycles through 1..MAX_NUMBER_OF_PICTURES: with 4 pictures, position 4 wraps back to 1.
        if (++currentBackground > MAX_NUMBER_OF_PICTURES)
            currentBackground = 1

        // The position is saved so the next call, from any activity, continues the sequence.
        prefs.edit().putInt(PREFERENCE_BACKGROUND, currentBackground).apply()

        return getRequestedBackgroundResource(context, currentBackground)
    }

    @JvmStatic
    fun getCurrentlyAssignedBackground(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFERENCE_GROUP, Context.MODE_PRIVATE)
        var currentBackground = prefs.getInt(PREFERENCE_BACKGROUND, 0)

        // Nothing stored yet, so start at the first position
        if (currentBackground == 0)
            currentBackground = 1

        return getRequestedBackgroundResource(context, currentBackground)
    }

    /**
     * This will return the background image that should be used based on orientation and desired
     * position.
     */
    private fun getRequestedBackgroundResource(context : Context, requestPosition : Int) : Int {
        val resources = context.resources
        // Orientation is read on each call, so one position gives either the landscape or the
        // portrait drawable.
        val isLandscape = resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE

        // Positions outside 1..4 fall back to the wooden walkway.
        return when(requestPosition) {
            1 -> if(isLandscape) R.drawable.landscape_walking_path else R.drawable.portrait_walking_path
            2 -> if(isLandscape) R.drawable.landscape_ocean else R.drawable.portrait_ocean
            3 -> if(isLandscape) R.drawable.landscape_garden else R.drawable.portrait_garden
            4 -> if(isLandscape) R.drawable.landscape_wooden_walkway else R.drawable.portrait_wooden_walkway
            else -> if(isLandscape) R.drawable.landscape_wooden_walkway else R.drawable.portrait_wooden_walkway
            }
        }
    }
