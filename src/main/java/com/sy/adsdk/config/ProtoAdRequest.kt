package com.sy.adsdk.config

import com.sy.adsdk.api.SYAdInitConfig
import com.sy.adsdk.api.internal.AdLoadParamsExt

/** The ad request whose reply is protobuf, read by ProtoAdResponseHandler. */
internal class ProtoAdRequest(config: SYAdInitConfig, loadParams: AdLoadParamsExt) : BidRequest(config, loadParams) {

    override fun responseHandler(callback: AdRequestCallback): HttpRequest.Callback =
        ProtoAdResponseHandler(this, callback)
}
