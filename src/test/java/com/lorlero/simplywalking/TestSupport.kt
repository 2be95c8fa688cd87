package com.lorlero.simplywalking

import com.lorlero.simplywalking.database.DatabaseSQL

/**
 * DatabaseSQL keeps its manager in a static field, which outlives each test's application: clear
 * it so every test opens the database of its own application.
 */
fun resetDatabase() {
    DatabaseSQL::class.java.getDeclaredField("manager").apply { isAccessible = true }.set(null, null)
}
