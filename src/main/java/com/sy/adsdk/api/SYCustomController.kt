package com.sy.adsdk.api

/** Extended by the app to decide what private data the SDK may read. */
open class SYCustomController {
    /** When false the SDK does not read the location itself and sends [sYLocation] instead. */
    open val isCanUseLocation: Boolean
        get() = true

    open val sYLocation: SYLocation?
        get() = null
}
