/*
 * Defines the SQLite schema for the walking app and creates or upgrades it through Android's
 * SQLiteOpenHelper. One table holds a summary row per walk and a second holds the recorded
 * location points, linked by walk_id. A new install runs onCreate, which builds the current schema
 * directly. An older install runs onUpgrade instead, which adds the missing columns to the summary
 * table. The column constants are public so that query code elsewhere builds its SQL from the same
 * names.
 */
package com.lorlero.simplywalking.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

class DatabaseManager(context: Context?) : SQLiteOpenHelper(context, DATABASE_NAME, null,
    DATABASE_VERSION) {
    companion object {
        // basic database details
        private const val DATABASE_NAME = "simply.walking"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs with
         * their stored version as oldVersion.
         */
        private const val DATABASE_VERSION = 3

        // basic walking info attributes
        const val TABLE_BASIC_WALKING_INFO = "BasicWalkInfo"
        /**
         * AUTOINCREMENT makes SQLite hand out ids that only grow and are never reused after
         * deletes, so the highest id is always the most recently inserted walk.
         */
        const val BASIC_COLUMN_ID = "walk_id"
        const val BASIC_COLUMN_START = "start"
        const val BASIC_COLUMN_END = "end"
        const val BASIC_COLUMN_DISTANCE = "total_distance_in_meters"
        const val BASIC_COLUMN_TIME_PAUSED = "time_paused"
        const val BASIC_COLUMN_NAME = "name_of_walk"

        // location info attributes
        const val TABLE_LOCATION_INFO = "LocationInfo"
        /**
         * Holds the id of the owning row in the basic walking info table; the location table has
         * no key of its own, and its rows are found by this id and ordered by the sequence column.
         */
        const val LOCATION_COLUMN_ID = "walk_id"
        const val LOCATION_COLUMN_SEQ = "sequence"
        const val LOCATION_COLUMN_TIME = "time_received"
        const val LOCATION_COLUMN_LATITUDE = "latitude"
        const val LOCATION_COLUMN_LONGITUDE = "longitude"
        const val LOCATION_COLUMN_ALTITUDE = "altitude"
        const val LOCATION_COLUMN_BEARING = "bearing"

        // SQL to create the tables
        private const val CREATE_TABLE_BASIC_WALKING_INFO =
            "create table $TABLE_BASIC_WALKING_INFO (" +
                    "$BASIC_COLUMN_ID integer primary key autoincrement," +
                    "$BASIC_COLUMN_START start integer," +
                    "$BASIC_COLUMN_END integer," +
                    "$BASIC_COLUMN_DISTANCE integer," +
                    "$BASIC_COLUMN_TIME_PAUSED integer," +
                    "$BASIC_COLUMN_NAME text" +
                    ")"
        private const val CREATE_TABLE_WALK_LOCATION =
            "create table $TABLE_LOCATION_INFO(" +
                    "$LOCATION_COLUMN_ID integer  ," +
                    "$LOCATION_COLUMN_SEQ integer ," +
                    "$LOCATION_COLUMN_TIME integer," +
                    "$LOCATION_COLUMN_LATITUDE  integer," +
                    "$LOCATION_COLUMN_LONGITUDE integer," +
                    "$LOCATION_COLUMN_ALTITUDE double," +
                    "$LOCATION_COLUMN_BEARING float" +
                    ")"
    }

    /**
     * Only runs for a database that does not exist yet, and it builds every current column, so a
     * fresh install never passes through onUpgrade.
     */
    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(CREATE_TABLE_BASIC_WALKING_INFO)
        database.execSQL(CREATE_TABLE_WALK_LOCATION)
    }

    /**
     * Upgrades older database versions by adding the columns they are missing to the basic
     * walking info table.  Failures are logged and otherwise ignored.
     */
    override fun onUpgrade(database: SQLiteDatabase,
                           oldVersion: Int,
                           newVersion: Int) {
        // Each block is keyed on the starting version so upgrades chain: from version 1 both the
        // paused-time and name columns are added, from version 2 only the name column is added.
        if (oldVersion == 1) {
            try {
                database.execSQL("ALTER TABLE $TABLE_BASIC_WALKING_INFO ADD COLUMN $BASIC_COLUMN_TIME_PAUSED INTEGER DEFAULT 0")
            } catch (e: Exception) {
                Log.d(DatabaseManager::class.java.simpleName,
                    "Exception altering basic info table.$e")
            }
        }
        // Version 1 and 2 tables lack the name column. The empty default matches what
        // startWalking writes for new walks.
        if (oldVersion <= 2) {
            try {
                database.execSQL("ALTER TABLE $TABLE_BASIC_WALKING_INFO ADD COLUMN $BASIC_COLUMN_NAME TEXT DEFAULT ''")
            } catch (e: Exception) {
                Log.d(DatabaseManager::class.java.simpleName,
                    "Exception altering basic info table.$e")
            }
        }
    }

}
