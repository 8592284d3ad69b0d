package com.sy.adsdk.config

import com.google.protobuf.CodedInputStream

/** The protobuf bid reply. Fields: 1 code (int32), 2 ttlSeconds (int64), 3 ads (repeated ProtoAd). */
class ProtoAdResponse {
    @JvmField var code: Int = 0
    @JvmField var ttlSeconds: Long = 0
    @JvmField val ads: MutableList<ProtoAd> = ArrayList()

    companion object {
        /** Throws InvalidProtocolBufferException for bytes that are not this message. */
        @JvmStatic
        fun parse(bytes: ByteArray): ProtoAdResponse {
            val input = CodedInputStream.newInstance(bytes)
            val response = ProtoAdResponse()
            while (true) {
                when (val tag = input.readTag()) {
                    0 -> return response
                    8 -> response.code = input.readInt32()
                    16 -> response.ttlSeconds = input.readInt64()
                    26 -> response.ads.add(ProtoAd.parse(input.readByteArray()))
                    else -> input.skipField(tag)
                }
            }
        }
    }

    override fun toString() = "ProtoAdResponse(code=$code, ttlSeconds=$ttlSeconds, ads=$ads)"
}
