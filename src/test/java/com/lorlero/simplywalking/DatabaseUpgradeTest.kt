/*
 * Builds the walk tables of older database versions by hand, then opens them through DatabaseSQL
 * and checks that a walk reads back with its newer fields filled in. Each loop pass starts from a
 * deleted file, so the version 2 run never sees the version 1 tables.
 */
package com.lorlero.simplywalking

import android.database.sqlite.SQLiteDatabase
import com.lorlero.simplywalking.database.DatabaseSQL
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseUpgradeTest {

    @Test
    fun walksOfVersionOneAndTwoDatabasesReadBackAfterTheUpgrade() {
        for (version in 1..2) {
            resetDatabase()
            app.deleteDatabase("simply.walking")
            // The databases directory may not exist before the first open, so it is created before
            // openOrCreateDatabase.
            val file = app.getDatabasePath("simply.walking").apply { parentFile!!.mkdirs() }
            SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
                // Version 2 added the paused time; neither had the walk's name.
                val paused = if (version == 2) ", time_paused integer" else ""
                db.execSQL("create table BasicWalkInfo (walk_id integer primary key autoincrement, start integer," +
                    " end integer, total_distance_in_meters integer$paused)")
                db.execSQL("create table LocationInfo (walk_id integer, sequence integer, time_received integer," +
                    " latitude integer, longitude integer, altitude double, bearing float)")
                db.execSQL("insert into BasicWalkInfo (start, end, total_distance_in_meters) values (?, ?, ?)",
                    arrayOf(1_000L, 601_000L, 750))
                // The version is set inside use, so the file is closed with that user_version
                // before DatabaseSQL opens it.
                db.version = version
            }
            val walk = DatabaseSQL(app).getMostRecentWalkingState()
            assertEquals(1L, walk.id)
            // Elapsed time is end minus start: 601,000 − 1,000 = 600,000 ms. The name column,
            // absent from both schemas, reads back as empty.
            assertEquals(600_000L, walk.elapsedTime)
            assertEquals(750f, walk.distance)
            assertEquals("", walk.nameOfWalk)
        }
    }
}
