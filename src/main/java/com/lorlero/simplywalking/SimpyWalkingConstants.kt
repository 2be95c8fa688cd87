/*
 * Shared constants: keys for bundles, intent extras, a broadcast action and the "Walking.Prefs"
 * preference file, plus default values. Screens such as statistics read their settings under these
 * keys, so renaming a value stops saved settings from being found.
 */
package com.lorlero.simplywalking

const val DEFAULT_HISTORY_RETAINED = 50
const val BUNDLE_BACKGROUND = "BackgroundResource"
const val BUNDLE_IS_PAUSED = "IsPaused"
/**
 * Has the same text as EXTRA_IS_RUNNING; one is a bundle key and the other an intent extra.
 */
const val BUNDLE_IS_RUNNING = "IsRunning"
const val BUNDLE_START_PAUSE = "StartPause"

const val BROADCAST_ACTION_DATA_CHANGED_IN_ACTIVE_WALK = "RunningMessage"

const val PREFERENCE_BACKGROUND = "CurrentBackground"
const val PREFERENCE_HIDE_BACKGROUND = "HideBackground"
const val PREFERENCE_STOP_ON_RETURN = "StopWalkOnReturn"
const val PREFERENCE_MAP_TYPE = "GoogleMapType"
const val PREFERENCE_MIN_GPS_DISTANCE = "MinGPSDistance"
const val PREFERENCE_GROUP = "Walking.Prefs"
const val PREFERENCE_ELIMINATE_STRAY_SIG = "EliminateStraySignals"
const val PREFERENCE_USE_ORIGINAL_PROVIDER = "UseOriginalGPSProvider"
const val PREFERENCE_SHOW_SLOW_PATH = "ShowSlowPath"
const val PREFERENCE_RESET_GPS = "ResetOnFirstGPS"
const val PREFERENCE_STEPS_PER_MILE = "StepsPerMile"
const val PREFERENCE_EXPORT_AS_GPX = "ExportAsGPX"
const val PREFERENCE_EXPORT_EMAIL_ADDRESS = "ExportEmailAddress"
const val PREFERENCE_CALORIES_WEIGHT = "CaloriesWeight"
const val PREFERENCE_CALORIES_WEIGHT_UNIT_LBS = "CaloriesWeightInLbs"
const val PREFERENCE_KILOJOULE_CAL = "CaloriesInKJ"

const val DEFAULT_WEIGHT = "180"
const val DEFAULT_STEPS_PER_MILE = 2500

const val ACTION_RESET_GEOLOCATION = "reset"

const val EXTRA_IS_RUNNING = "IsRunning"
const val EXTRA_DATABASE_UPDATED = "DatabaseUpdated"
const val EXTRA_ORIGIN = "Origin"
const val EXTRA_WALK_ID = "WalkingId"

const val ORIGIN_HISTORY = "History"
