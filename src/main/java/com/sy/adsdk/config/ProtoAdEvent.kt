package com.sy.adsdk.config

/** AdCreatedEvent for an ad read from protobuf. */
class ProtoAdEvent(protoAd: ProtoAd, item: AdItemBase) : Runnable by AdCreatedEvent(item, protoAd.adId)
