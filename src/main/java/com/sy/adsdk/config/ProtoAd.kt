/*
 * Decodes one ad from protobuf wire bytes by hand with CodedInputStream. Each tag is the field
 * number shifted left by 3, ORed with the wire type. Unknown fields are skipped. A field that
 * appears twice keeps its last value, except extra, which collects every entry.
 */
package com.sy.adsdk.config

import com.google.protobuf.CodedInputStream

/**
 * An ad of the protobuf bid reply. Fields: 1 adId (string), 2 adType (int32), 3 title,
 * 4 description, 5 imageUrl, 6 landingUrl, 7 packageName (strings), 8 openFlag (int32),
 * 9 extra (map<string, string>: entries with 1 key, 2 value).
 */
class ProtoAd {
    @JvmField var adId: String = ""
    @JvmField var adType: Int = 0
    @JvmField var title: String = ""
    @JvmField var description: String = ""
    @JvmField var imageUrl: String = ""
    @JvmField var landingUrl: String = ""
    @JvmField var packageName: String = ""
    @JvmField var openFlag: Int = 0
    @JvmField val extra: MutableMap<String, String> = LinkedHashMap()

    companion object {
        fun parse(bytes: ByteArray): ProtoAd {
            val input = CodedInputStream.newInstance(bytes)
            val ad = ProtoAd()
            while (true) {
                // readTag returns 0 at the end of the input, which ends the loop.
                when (val tag = input.readTag()) {
                    0 -> return ad
                    // 10 is field 1 shifted left by 3, ORed with wire type 2 (length-delimited).
                    10 -> ad.adId = input.readString()
                    // 16 is field 2 with wire type 0 (varint).
                    16 -> ad.adType = input.readInt32()
                    26 -> ad.title = input.readString()
                    34 -> ad.description = input.readString()
                    42 -> ad.imageUrl = input.readString()
                    50 -> ad.landingUrl = input.readString()
                    58 -> ad.packageName = input.readString()
                    // 64 is field 8 with wire type 0.
                    64 -> ad.openFlag = input.readInt32()
                    // 74 is field 9 with wire type 2. Each map entry is its own length-delimited
                    // message and is parsed separately.
                    74 -> readEntry(input.readByteArray(), ad.extra)
                    else -> input.skipField(tag)
                }
            }
        }

        private fun readEntry(bytes: ByteArray, map: MutableMap<String, String>) {
            val input = CodedInputStream.newInstance(bytes)
            // An entry without key or value uses "" for the missing part, so a keyless entry is
            // stored under "".
            var key = ""
            var value = ""
            while (true) {
                when (val tag = input.readTag()) {
                    0 -> break
                    10 -> key = input.readString()
                    18 -> value = input.readString()
                    else -> input.skipField(tag)
                }
            }
            // A repeated key keeps the value of the later entry.
            map[key] = value
        }
    }

    override fun toString() = "ProtoAd(adId=$adId, adType=$adType, title=$title)"
}
