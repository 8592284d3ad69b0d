/*
 * One stored event, with two JSON forms. toJson and fromJson round-trip the record with camelCase
 * keys for local files. toUploadJson builds the snake_case object sent for upload, with the
 * payload text parsed into a nested object.
 */
package com.sy.adsdk.config

import org.json.JSONObject

/** One stored event: [status] 0 is not yet uploaded, [type] the kind of record. */
class EventRecord(
    var id: Long,
    val eventId: String,
    var payload: String?,
    val time: Long,
    val status: Int,
    val sdkVersion: String,
    val type: Int
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("eventId", eventId)
        .put("payload", payload)
        .put("time", time)
        .put("status", status)
        .put("sdkVersion", sdkVersion)
        .put("type", type)

    /** What the tracking server gets, null when the payload is not JSON. */
    fun toUploadJson(): JSONObject? {
        // A record without a payload gives no upload object.
        val data = payload ?: return null
        return try {
            // JSONObject(data) throws when the payload is not a JSON object. The catch turns that
            // into null.
            JSONObject()
                .put("event_id", eventId)
                .put("time", time)
                .put("sdk_version", sdkVersion)
                .put("type", type)
                .put("data", JSONObject(data))
        } catch (e: Throwable) {
            Logger.error(e)
            null
        }
    }

    companion object {
        /**
         * toJson with a null payload leaves out the "payload" key, because JSONObject.put with
         * null removes the key. isNull is true for a missing key, so the payload comes back as
         * null rather than "".
         */
        fun fromJson(json: JSONObject) = EventRecord(
            json.optLong("id"),
            json.optString("eventId"),
            if (json.isNull("payload")) null else json.optString("payload"),
            json.optLong("time"),
            json.optInt("status"),
            json.optString("sdkVersion"),
            json.optInt("type")
        )
    }
}
