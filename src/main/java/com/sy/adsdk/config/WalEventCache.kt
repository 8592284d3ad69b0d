package com.sy.adsdk.config

import android.content.Context
import java.io.File
import org.json.JSONObject

/** A file that keeps the events buffered in memory, one JSON line each, until they reach the database. */
class WalEventCache(context: Context) {
    private val file = File(File(context.filesDir, "syad"), "event_wal.log")

    @Synchronized
    fun add(record: EventRecord) {
        file.parentFile?.mkdirs()
        file.appendText(record.toJson().toString() + "\n")
    }

    @Synchronized
    fun loadAll(): List<EventRecord> {
        if (!file.exists()) return emptyList()
        return file.readLines().filter { it.isNotBlank() }.mapNotNull {
            try {
                EventRecord.fromJson(JSONObject(it))
            } catch (e: Throwable) {
                Logger.error(e)
                null
            }
        }
    }

    @Synchronized
    fun clear() {
        file.delete()
    }
}
