/*
 * Reads and writes walks and their location points in the SQLite database defined by
 * DatabaseManager. Every instance shares one DatabaseManager held in the companion object, created
 * by the first constructor call. startWalking inserts a summary row and learns its id,
 * updateWalking rewrites that row, and insertLocation appends points numbered by a per-walk
 * sequence. The read methods turn rows back into WalkingState objects or Location lists, and the
 * delete methods remove a walk's rows from both tables, either one walk or all walks older than a
 * kept count. Times are stored as milliseconds since the epoch.
 */
package com.lorlero.simplywalking.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.location.Location
import android.util.Log
import com.lorlero.simplywalking.WalkingState
import java.util.Date

/**
 * This DatabaseSQL connects to the sqlite database that is the storage mechanism for simply-walking.
 */
class DatabaseSQL {
    /**
     * Constructor
     *
     * @param context Used to create the shared DatabaseManager the first time; the database is
     * opened once so that it is created or upgraded before use.
     */
    constructor(context: Context?) {
        // Only the first caller's context is used; later instances reuse the existing manager and
        // ignore their own context.
        if (null == manager) {
            manager = DatabaseManager(context)
            // Asking for the writable database here forces SQLiteOpenHelper to run onCreate or
            // onUpgrade now rather than on the first query.
            manager!!.writableDatabase
        }
    }

    /**
     * Inserts a new walk and returns its WalkingState.
     */
    fun startWalking(): WalkingState {
        val walkingState = WalkingState()

        val database = manager!!.writableDatabase
        var rawCursor: Cursor? = null
        try {
            val values = ContentValues()
            values.put(DatabaseManager.BASIC_COLUMN_START, Date().time)
            // A zero end marks a walk that is still in progress; the end column is only replaced
            // when updateWalking is given a non-null end.
            values.put(DatabaseManager.BASIC_COLUMN_END, 0)
            values.put(DatabaseManager.BASIC_COLUMN_DISTANCE, 0)
            values.put(DatabaseManager.BASIC_COLUMN_TIME_PAUSED, 0)
            values.put(DatabaseManager.BASIC_COLUMN_NAME, "")
            if (-1L == database.insert(DatabaseManager.TABLE_BASIC_WALKING_INFO, null, values)) {
                Log.d("SQL", "startWalking SQL insert failed.")
            }
            // The state receives the same values that were inserted, so its start time matches the
            // stored row.
            walkingState.setContentValues(values)

            // Because ids only grow, the largest id right after the insert is the row just
            // written, and it becomes the WalkingState's id.
            rawCursor = database.rawQuery("select MAX( " + DatabaseManager.BASIC_COLUMN_ID + ") from " + DatabaseManager.TABLE_BASIC_WALKING_INFO, null)
            rawCursor!!.moveToFirst()
            walkingState.id = rawCursor.getInt(0).toLong()
        } finally {
            if (rawCursor != null && !rawCursor.isClosed) {
                rawCursor.close()
            }
        }

        return walkingState
    }

    /**
     * Update existing walk info: start, end (if set), distance, paused time and name.
     *
     * @param state The walk to store
     */
    fun updateWalking(state: WalkingState) {
        val database = manager!!.writableDatabase

        val values = ContentValues()
        values.put(DatabaseManager.BASIC_COLUMN_START, state.startMilliseconds)
        val end = state.end
        // When end is null the end column is left out of the update, so it keeps its stored value,
        // for example the 0 written by startWalking.
        if (null != end) {
            values.put(DatabaseManager.BASIC_COLUMN_END, end.time)
        }
        values.put(DatabaseManager.BASIC_COLUMN_DISTANCE, state.distance)
        values.put(DatabaseManager.BASIC_COLUMN_TIME_PAUSED, state.pausedTime)
        values.put(DatabaseManager.BASIC_COLUMN_NAME, state.nameOfWalk)
        // The row is chosen by the state's id; if no row has that id, nothing is changed.
        if (-1L == database.update(DatabaseManager.TABLE_BASIC_WALKING_INFO, values, DatabaseManager.BASIC_COLUMN_ID + "=" + state.id, null).toLong()) {
            Log.d("SQL", "startWalking SQL insert failed.")
        }
    }

    /**
     * Retrieves the most recent WalkingState
     *
     * @return The WalkingState has the info
     */
    fun getMostRecentWalkingState(): WalkingState {
        val walkingState = WalkingState()

        val database = manager!!.readableDatabase
        var rawCursor: Cursor? = null

        try {
            // Finds the newest id first, then reads that row's columns in a second query; the
            // first cursor is closed before the variable is reused so that the finally block only
            // has to close the second one.
            rawCursor = database.rawQuery("select MAX( " + DatabaseManager.BASIC_COLUMN_ID + ") from " + DatabaseManager.TABLE_BASIC_WALKING_INFO, null)

            if (null == rawCursor || 0 == rawCursor.count) {
                return walkingState
            }
            rawCursor.moveToFirst()
            val maxColumn = rawCursor.getInt(0)
            rawCursor.close()

            rawCursor = database.rawQuery("select " +
                    DatabaseManager.BASIC_COLUMN_START + ", " +
                    DatabaseManager.BASIC_COLUMN_END + ", " +
                    DatabaseManager.BASIC_COLUMN_DISTANCE + ", " +
                    DatabaseManager.BASIC_COLUMN_TIME_PAUSED + ", " +
                    DatabaseManager.BASIC_COLUMN_NAME +
                    " from " + DatabaseManager.TABLE_BASIC_WALKING_INFO +
                    " where " + DatabaseManager.BASIC_COLUMN_ID + " = " + maxColumn, null)
            if (null == rawCursor || 0 == rawCursor.count) {
                return walkingState
            }
            rawCursor.moveToFirst()

            // The id and fields are only filled once a matching row was found; otherwise the
            // caller gets a default WalkingState.
            walkingState.id = maxColumn.toLong()
            walkingState.start = Date(rawCursor.getLong(0))
            // A stored end of 0 is read back as a Date at the epoch, not as null.
            walkingState.end = Date(rawCursor.getLong(1))
            walkingState.distance = rawCursor.getFloat(2)
            walkingState.pausedTime = rawCursor.getLong(3)
            walkingState.nameOfWalk = rawCursor.getString(4)

        } finally {
            if (rawCursor != null && !rawCursor.isClosed) {
                rawCursor.close()
            }
        }
        return walkingState

    }

    /**
     * Return walks in ascending order
     * @return The walks, or null if there are none
     */
    fun getWalkingStates(): ArrayList<WalkingState>? {
        val selectAllWalkingInfoColumns = "select " +
                DatabaseManager.BASIC_COLUMN_ID + ", " +
                DatabaseManager.BASIC_COLUMN_START + ", " +
                DatabaseManager.BASIC_COLUMN_END + ", " +
                DatabaseManager.BASIC_COLUMN_DISTANCE + ", " +
                DatabaseManager.BASIC_COLUMN_TIME_PAUSED + ", " +
                DatabaseManager.BASIC_COLUMN_NAME +
                " from " + DatabaseManager.TABLE_BASIC_WALKING_INFO +
                " order by " + DatabaseManager.BASIC_COLUMN_ID + " ASC"

        val database = manager!!.readableDatabase
        var rawCursor: Cursor? = null

        try {
            rawCursor = database.rawQuery(selectAllWalkingInfoColumns, null)
            // An empty table gives null here, whereas getArrayOfWalkingIds gives an empty list.
            if (null == rawCursor || 0 == rawCursor.count) {
                return null
            }

            val results = ArrayList<WalkingState>(rawCursor.count)
            rawCursor.moveToFirst()

            // Reads one row per pass and advances the cursor at the end, so the results keep the
            // ascending id order of the query.
            for (i in 0..rawCursor.count - 1) {
                val walkingState = WalkingState()
                walkingState.id = rawCursor.getInt(0).toLong()
                walkingState.start = Date(rawCursor.getLong(1))
                walkingState.end = Date(rawCursor.getLong(2))
                walkingState.distance = rawCursor.getFloat(3)
                walkingState.pausedTime = rawCursor.getLong(4)
                walkingState.nameOfWalk = rawCursor.getString(5)
                results.add(walkingState)
                rawCursor.moveToNext()
            }

            return results

        } finally {
            if (rawCursor != null && !rawCursor.isClosed) {
                rawCursor.close()
            }
        }
    }

    /*
     ************************ COMMON ******************************************
     */

    fun getWalkingState(iWalkId: Long): WalkingState {

        val walkingState = WalkingState()
        val selectAllWalkingInfoColumns = "select " +
                DatabaseManager.BASIC_COLUMN_START + ", " +
                DatabaseManager.BASIC_COLUMN_END + ", " +
                DatabaseManager.BASIC_COLUMN_DISTANCE + ", " +
                DatabaseManager.BASIC_COLUMN_TIME_PAUSED + ", " +
                DatabaseManager.BASIC_COLUMN_NAME +
                " from " + DatabaseManager.TABLE_BASIC_WALKING_INFO +
                " where " + DatabaseManager.BASIC_COLUMN_ID + " = " + iWalkId

        val database = manager!!.readableDatabase
        var rawCursor: Cursor? = null

        try {
            rawCursor = database.rawQuery(selectAllWalkingInfoColumns, null)
            if (null == rawCursor || 0 == rawCursor.count) {
                return walkingState
            }

            rawCursor.moveToFirst()

            // The id is the one passed in, and it is set only when the row exists; for an unknown
            // id the returned state keeps its default values.
            walkingState.id = iWalkId
            walkingState.start = Date(rawCursor.getLong(0))
            walkingState.end = Date(rawCursor.getLong(1))
            walkingState.distance = rawCursor.getFloat(2)
            walkingState.pausedTime = rawCursor.getLong(3)
            walkingState.nameOfWalk = rawCursor.getString(4)

        } finally {
            if (rawCursor != null && !rawCursor.isClosed) {
                rawCursor.close()
            }
        }
        return walkingState
    }

    /**
     * Returns the ids newest first, because the query sorts them in descending order;
     * deleteOldHistory relies on this order when it picks the cut-off id.
     */
    fun getArrayOfWalkingIds(): ArrayList<Long> {
        val results = ArrayList<Long>()

        val idColumn = DatabaseManager.BASIC_COLUMN_ID
        val selectAllWalkingInfoColumns = "select " +
                idColumn +
                " from " + DatabaseManager.TABLE_BASIC_WALKING_INFO +
                " order by  " + idColumn + " DESC "

        val database = manager!!.readableDatabase
        var rawCursor: Cursor? = null

        try {
            rawCursor = database.rawQuery(selectAllWalkingInfoColumns, null)
            if (null == rawCursor || 0 == rawCursor.count) {
                return results
            }

            rawCursor.moveToFirst()

            for (i in 0..rawCursor.count - 1) {
                results.add(rawCursor.getLong(0))
                rawCursor.moveToNext()
            }

        } finally {
            if (rawCursor != null && !rawCursor.isClosed) {
                rawCursor.close()
            }
        }
        return results
    }

    fun deleteWalk(lWalkId: Long) {
        val database = manager!!.writableDatabase

        // Both tables are cleared by walk id, so the walk's summary row and all its location
        // points go together.
        database.delete(DatabaseManager.TABLE_BASIC_WALKING_INFO, DatabaseManager.BASIC_COLUMN_ID + " = " + lWalkId, null)
        database.delete(DatabaseManager.TABLE_LOCATION_INFO, DatabaseManager.LOCATION_COLUMN_ID + " = " + lWalkId, null)
    }

    /**
     * Walk data that has the highest id are the latest walks.  This method keeps the newest
     * iDeleteIfMoreThan walks and deletes all older ones.  For example if iDeleteIfMoreThan is 20,
     * and there are 25 walks with ids 1 to 25, the walks with id 1, 2, 3, 4 and 5 will be deleted.
     *
     * @param iDeleteIfMoreThan Number of newest walks to keep
     */
    fun deleteOldHistory(iDeleteIfMoreThan: Int) {

        val arrayOfWalkingIds = getArrayOfWalkingIds()
        if (arrayOfWalkingIds.size <= iDeleteIfMoreThan) {
            return
        }

        // The cut-off is chosen by position, not by value, so gaps in ids are handled: with ids
        // 10, 8, 5, 3 and a limit of 2, index 1 gives 8, and walks 5 and 3 are deleted.
        val oldestKeptId = arrayOfWalkingIds[iDeleteIfMoreThan - 1]

        val database = manager!!.writableDatabase
        // The comparison is strictly less than, so the walk with the cut-off id itself is kept;
        // location rows are removed with the same bound.
        database.delete(DatabaseManager.TABLE_BASIC_WALKING_INFO, DatabaseManager.BASIC_COLUMN_ID + " < " + oldestKeptId, null)
        database.delete(DatabaseManager.TABLE_LOCATION_INFO, DatabaseManager.LOCATION_COLUMN_ID + " < " + oldestKeptId, null)
    }

    /*
     ************************ Location only **************************************
     */

    /**
     * Select the max sequence for the walk column if exists, else return 0
     */

    fun selectMaxSequenceForLocation(state: WalkingState): Int {
        val database = manager!!.writableDatabase

        val selectMax = "select MAX(" +
                DatabaseManager.LOCATION_COLUMN_SEQ +
                ") from " +
                DatabaseManager.TABLE_LOCATION_INFO +
                " where " + DatabaseManager.LOCATION_COLUMN_ID + " = " + state.id


        var rawCursor: Cursor? = null
        try {
            rawCursor = database.rawQuery(selectMax, null)
            if (null == rawCursor || 0 == rawCursor.count) {
                return 0
            }
            rawCursor.moveToFirst()
            // The result is the highest sequence stored for this walk, and insertLocation numbers
            // the next point from it.
            val seq = rawCursor.getInt(0)

            return seq
        } finally {
            if (rawCursor != null && !rawCursor.isClosed) {
                rawCursor.close()
            }
        }
    }

    fun insertLocation(state: WalkingState, loc: Location) {
        // Sequence numbers go up by one per insert for each walk: if the stored maximum is 0, the
        // first point gets 1, and if the maximum is 4, the next point gets 5.
        val maxSeq = selectMaxSequenceForLocation(state) + 1

        val database = manager!!.writableDatabase

        val values = ContentValues()
        values.put(DatabaseManager.LOCATION_COLUMN_ID, state.id)
        values.put(DatabaseManager.LOCATION_COLUMN_SEQ, maxSeq)
        // The stored time is the wall-clock time of the insert, not the time carried by the
        // Location.
        values.put(DatabaseManager.LOCATION_COLUMN_TIME, Date().time)
        values.put(DatabaseManager.LOCATION_COLUMN_LATITUDE, loc.latitude)
        values.put(DatabaseManager.LOCATION_COLUMN_LONGITUDE, loc.longitude)
        values.put(DatabaseManager.LOCATION_COLUMN_ALTITUDE, loc.altitude)
        values.put(DatabaseManager.LOCATION_COLUMN_BEARING, loc.bearing)
        if (-1L == database.insert(DatabaseManager.TABLE_LOCATION_INFO, null, values)) {
            Log.d("SQL", "Location SQL insert failed.")
        }
    }

    /**
     * Retrieves all locations for a particular walk; the speed of each location after the first
     * is computed from the distance and time to the previous one.
     */
    fun getLocationsForWalk(lWalkId: Long): ArrayList<Location> {
        val database = manager!!.readableDatabase
        val results = ArrayList<Location>()

        var rawCursor: Cursor? = null
        // The order of this array sets the cursor indices read below: 0 time, 1 longitude, 2
        // latitude, 3 altitude, 4 bearing, 5 time.
        val selectColumns = arrayOf(DatabaseManager.LOCATION_COLUMN_TIME,
                DatabaseManager.LOCATION_COLUMN_LONGITUDE,
                DatabaseManager.LOCATION_COLUMN_LATITUDE,
                DatabaseManager.LOCATION_COLUMN_ALTITUDE,
                DatabaseManager.LOCATION_COLUMN_BEARING,
                DatabaseManager.LOCATION_COLUMN_TIME)
        try {
            // Points are returned in ascending sequence order, which is their insert order, so
            // each point's predecessor in the list is the point recorded before it.
            rawCursor = database.query(DatabaseManager.TABLE_LOCATION_INFO,
                    selectColumns,
                    DatabaseManager.LOCATION_COLUMN_ID + " = " + lWalkId,
                    null,
                    null,
                    null,
                    DatabaseManager.LOCATION_COLUMN_SEQ + " ASC ")
            if (null == rawCursor || 0 == rawCursor.count) {
                return results
            }

            rawCursor.moveToFirst()
            for (i in 0..rawCursor.count - 1) {
                val loc = Location("sqlite.simply.walking")
                loc.time = rawCursor.getLong(0)
                loc.longitude = rawCursor.getDouble(1)
                loc.latitude = rawCursor.getDouble(2)
                loc.altitude = rawCursor.getDouble(3)
                loc.bearing = rawCursor.getFloat(4)
                loc.time = rawCursor.getLong(5)
                results.add(loc)
                // Speed is the straight-line distance in meters from the previous point divided by
                // the elapsed seconds; for example, 14 m covered in 10000 ms gives 14 / 10 = 1.4
                // m/s. The first point keeps the default speed.
                if (i > 0) {
                    val previousLocation = results[results.size - 2]
                    val timeSeconds = (loc.time - previousLocation.time).toFloat() / 1000
                    val distance = FloatArray(1)
                    Location.distanceBetween(loc.latitude, loc.longitude, previousLocation.latitude, previousLocation.longitude, distance)
                    loc.speed = distance[0] / timeSeconds
                }

                rawCursor.moveToNext()
            }

        } finally {
            if (rawCursor != null && !rawCursor.isClosed) {
                rawCursor.close()
            }
        }
        return results
    }

    companion object {
        /**
         * Holds the single DatabaseManager shared by every DatabaseSQL instance; it stays null
         * until the first constructor call creates it.
         */
        private var manager: DatabaseManager? = null
    }

}
