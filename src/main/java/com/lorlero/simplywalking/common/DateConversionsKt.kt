@file:JvmName("DateConversionsKt")

package com.lorlero.simplywalking.common

// Note: for safe integer operations.
internal const val SECOND_IN_MILLISECONDS = 1000L
/**
 * These are built from a Long, so the products stay in Long arithmetic; an hour is 3,600,000.
 */
internal const val MINUTE_IN_MILLISECONDS : Long = 60 * SECOND_IN_MILLISECONDS
internal const val HOUR_IN_MILLISECONDS : Long = 60 * MINUTE_IN_MILLISECONDS
