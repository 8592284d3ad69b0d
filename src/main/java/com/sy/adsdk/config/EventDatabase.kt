/*
 * Keeps events awaiting upload in one SQLite table named "event". insert and batchInsert add rows,
 * query reads the oldest rows first by their autoincrement id, and delete removes rows by id once
 * they are uploaded. Each method catches every Throwable and logs it. Instead of throwing, they
 * return -1, an empty list or 0.
 */
package com.sy.adsdk.config

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The events waiting to be uploaded. */
class EventDatabase(context: Context) : SQLiteOpenHelper(context, "syad_event.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE event (id INTEGER PRIMARY KEY AUTOINCREMENT, event_id TEXT NOT NULL, " +
                "payload TEXT, time INTEGER NOT NULL, status INTEGER NOT NULL, sdk_version TEXT, type INTEGER NOT NULL)"
        )
    }

    /**
     * The schema has one version, so an upgrade does nothing.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** The new row id, -1 when the insert failed. */
    fun insert(record: EventRecord): Long = try {
        // SQLiteDatabase.insert returns -1 itself when the row is not written. The catch covers
        // failures to open the database.
        writableDatabase.insert("event", null, values(record))
    } catch (e: Throwable) {
        Logger.error(e)
        -1
    }

    /** How many records were inserted, in one transaction; -1 when it failed. */
    fun batchInsert(list: List<EventRecord>): Int {
        try {
            val db = writableDatabase
            db.beginTransaction()
            try {
                for (record in list) {
                    // insertOrThrow stops the loop on the first bad row. The finally block then
                    // ends the transaction without success, so none of the rows are kept.
                    record.id = db.insertOrThrow("event", null, values(record))
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // Reached only after the commit. An empty list commits nothing and returns 0.
            return list.size
        } catch (e: Throwable) {
            Logger.error(e)
            return -1
        }
    }

    /** Up to [limit] records, oldest first. */
    fun query(limit: Int): MutableList<EventRecord> {
        val list = ArrayList<EventRecord>()
        try {
            // A null projection returns the columns in table order: id, event_id, payload, time,
            // status, sdk_version, type. The indexes 0 to 6 below depend on this order.
            readableDatabase.query(
                "event", null, null, null, null, null, "id ASC", limit.toString()
            ).use { c ->
                while (c.moveToNext()) {
                    list.add(
                        EventRecord(
                            c.getLong(0), c.getString(1), c.getString(2), c.getLong(3),
                            c.getInt(4), c.getString(5) ?: "", c.getInt(6)
                        )
                    )
                }
            }
        } catch (e: Throwable) {
            Logger.error(e)
        }
        return list
    }

    /** Deletes the uploaded records; how many rows went. */
    fun delete(list: List<EventRecord>): Int {
        try {
            val db = writableDatabase
            db.beginTransaction()
            try {
                var count = 0
                for (record in list) {
                    // Each delete by id removes 0 or 1 rows. Ids that are already gone add 0, so
                    // the count can be smaller than list.size.
                    count += db.delete("event", "id = ?", arrayOf(record.id.toString()))
                }
                db.setTransactionSuccessful()
                return count
            } finally {
                db.endTransaction()
            }
        } catch (e: Throwable) {
            Logger.error(e)
            // On failure the transaction rolls back, and 0 is returned just as when nothing was
            // deleted.
            return 0
        }
    }

    /**
     * The id is not put, so the AUTOINCREMENT column assigns it on insert.
     */
    private fun values(record: EventRecord) = ContentValues().apply {
        put("event_id", record.eventId)
        put("payload", record.payload)
        put("time", record.time)
        put("status", record.status)
        put("sdk_version", record.sdkVersion)
        put("type", record.type)
    }
}
