/*
 * AdError carries a numeric code and a message to the app. The companion's pairs feed the Pair
 * constructor, so AdError(AdError.ERROR_REQUEST_FC) has code 440002. Codes 420xxx are config
 * errors, 440xxx are request errors and 450xxx are plugin errors.
 */
package com.sy.adsdk.api.ad

/** An error handed to the app: a code and its message. */
class AdError @JvmOverloads constructor(val code: Int, val message: String = "") {

    constructor(error: Pair<Int, String>) : this(error.first, error.second)

    override fun toString() = "AdError(code=$code, message=$message)"

    companion object {
        @JvmField val ERROR_CONFIG_UNKNOWN = Pair(420000, "config unknown error")
        @JvmField val ERROR_CONFIG_EMPTY = Pair(420001, "config empty")
        @JvmField val ERROR_CONFIG_EXCEPTION = Pair(420002, "config exception")
        @JvmField val ERROR_CONFIG_JSON_EXCEPTION = Pair(420003, "config json exception")
        @JvmField val ERROR_CONFIG_DECRYPT = Pair(420004, "config decrypt error")
        @JvmField val ERROR_CONFIG_RETRY = Pair(420005, "config request failed after retries")
        @JvmField val ERROR_REQUEST_NO_NETWORK = Pair(440001, "no network")
        @JvmField val ERROR_REQUEST_FC = Pair(440002, "request frequency limit reached")
        @JvmField val ERROR_REQUEST_UNKNOWN = Pair(440000, "request unknown error")
        @JvmField val ERROR_REQUEST_AD_EMPTY = Pair(440003, "no ad")
        @JvmField val ERROR_REQUEST_AD_DECRYPT = Pair(440004, "ad decrypt error")
        @JvmField val ERROR_REQUEST_AD_JSON_EXCEPTION = Pair(440005, "ad json exception")
        @JvmField val ERROR_REQUEST_AD_HAP_BLOCK = Pair(440006, "all ads filtered")
        @JvmField val ERROR_PLUGIN_URL_EMPTY = Pair(450001, "plugin url empty")
    }
}
