package com.sy.adsdk.config

/** Copies a protobuf ad onto an ad item, the fields that AdItem reads from JSON. */
object ProtoAdMapper {
    @JvmStatic
    fun map(item: AdItemBase, protoAd: ProtoAd) {
        item.adType = protoAd.adType
        item.packageName = protoAd.packageName
        item.extra.putAll(protoAd.extra)
        if (item is AdItem) {
            item.adId = protoAd.adId
            item.title = protoAd.title
            item.description = protoAd.description
            item.imageUrl = protoAd.imageUrl
            item.landingUrl = protoAd.landingUrl
            item.openFlag = protoAd.openFlag
        }
    }
}
