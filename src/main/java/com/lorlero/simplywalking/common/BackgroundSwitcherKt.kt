@file:JvmName("BackgroundSwitcherKt")

package com.lorlero.simplywalking.common

/**
 * Number of different picture backgrounds.
 */
const val MAX_NUMBER_OF_PICTURES = 4
