/*
 * Preference key under which an export email address is stored.
 */
package com.lorlero.simplywalking.dialogs

const val PREF_EXPORT_EMAIL = "PREF_EXPORT_EMAIL"
