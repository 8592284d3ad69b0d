package com.sy.adsdk.api.internal

/** What the app asked to load. */
class AdLoadParams(val slotId: String, val ext: Map<String, Any?>? = null)

/** A load request with the ad code chosen for it. */
class AdLoadParamsExt(val params: AdLoadParams, val adConfig: AdCodeConfig)
