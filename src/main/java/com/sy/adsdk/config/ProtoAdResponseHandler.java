/*
 * Turns the HTTP response of a protobuf bid request into a list of ad items or an error.
 * onResponse checks the status and body, and either decrypts the body to bytes or takes its UTF-8
 * bytes. It parses a ProtoAdResponse and copies its code and ttl into a JsonAdResponse, so the
 * same result-code checks apply. It then maps each ProtoAd onto a new AdItem through ProtoAdMapper
 * and stamps it with request identifiers, timing and expiry. Failures call reportRespFail and
 * onError and return; success hands the items to onSuccess, and exceptions escaping these steps
 * are mapped to 4100xx codes in the outer catch.
 */
package com.sy.adsdk.config;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.sy.adsdk.api.ad.AdError;

import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import androidx.annotation.NonNull;
import kotlin.text.Charsets;

/**
 * Handles responses for a ProtoAdRequest; the listener type is the same one used by bid requests.
 */
public final class ProtoAdResponseHandler implements HttpRequest.Callback {
    public final ProtoAdRequest request;
    public final BidRequest.AdRequestCallback listener;

    public ProtoAdResponseHandler(ProtoAdRequest request, BidRequest.AdRequestCallback listener) {
        this.request = request;
        this.listener = listener;
    }

    @Override
    public void onResponse(@NonNull HttpResponse response) {
        // Costs are taken once at entry, so every item and every failure report carries the same
        // values.
        final long end = SystemClock.elapsedRealtime();
        final long totalCost = end - request.requestStartTime;
        final long networkCost = response.endTime - response.startTime;
        final long responseCost = end - response.startTime;
        try {
            final byte[] responseBytes;
            // On a success status only a null body enters this branch; an empty but non-null body
            // skips it and goes on to decryption or parsing.
            if (!response.isSuccess() || response.body == null) {
                // Inside the branch isEmpty is used, so a failed status with an empty-string body
                // is reported as empty, the same as a null body.
                if (TextUtils.isEmpty(response.body)) {
                    final int code = response.toErrorCode(AdError.ERROR_REQUEST_AD_EMPTY.getFirst());
                    request.reportRespFail(code, response.message, totalCost);
                    listener.onError(new AdError(AdError.ERROR_REQUEST_AD_EMPTY));
                    if (!response.isSuccess()) {
                        AnalyticsParams event = new AnalyticsParams();
                        event.api = request.bidUrl;
                        event.code = code;
                        event.put("reporttype", 7);
                        EventReporter.Companion.getInstance().reportEvent("sdk_api_call_fail", event);
                    }
                    return;
                }
                // A failed status with a non-empty body is reported with the mapped fallback code,
                // and the listener receives that same code.
                final int code = response.toErrorCode(430000);
                request.reportRespFail(code, response.message, totalCost);
                listener.onError(new AdError(code));
                if (!response.isSuccess()) {
                    AnalyticsParams event = new AnalyticsParams();
                    event.api = request.bidUrl;
                    event.code = code;
                    event.put("reporttype", 7);
                    EventReporter.Companion.getInstance().reportEvent("sdk_api_call_fail", event);

                }
                return;
            }

            // Encrypted bodies are decrypted straight to bytes for the parser; plain bodies are
            // encoded as UTF-8.
            if (response.encrypted) {
                responseBytes = AdEncryptionUtils.INSTANCE.decryptToBytes(response.body, request.config.getAppSecret(), true);
            } else {
                responseBytes = response.body.getBytes(Charsets.UTF_8);
            }
            // Only a null array counts as a decrypt failure here; an empty array is passed on to
            // the parser.
            if (responseBytes == null) {
                final int code = AdError.ERROR_REQUEST_AD_DECRYPT.getFirst();
                request.reportRespFail(code, response.message, totalCost);
                listener.onError(new AdError(AdError.ERROR_REQUEST_AD_DECRYPT));
                return;
            }

            ProtoAdResponse pbResponse = null;
            JsonAdResponse result;
            try {
                pbResponse = ProtoAdResponse.parse(responseBytes);
                // JsonAdResponse serves only as a holder for code and ttl, so the checks below
                // match those of the JSON handler.
                result = new JsonAdResponse();
                try {
                    result.code = pbResponse.code;
                    // ttlSeconds is converted to ms, so 600 gives 600000; zero or negative becomes
                    // 7200000 ms, two hours. An exception in this inner block is only logged and
                    // leaves result with whatever fields were already set.
                    result.ttl = pbResponse.ttlSeconds * 1000L;
                    result.ttl = result.ttl > 0 ? result.ttl : 7200000L;
                } catch (Exception e) {
                    Logger.INSTANCE.error(e);
                }
            } catch (Throwable th) {
                // A response that cannot be parsed is reported as a JSON error below
                Logger.INSTANCE.error(th);
                result = null;
            }
            if (Logger.enabled) {
                // Logs the parsed message object rather than the raw bytes; it is null when
                // parsing failed.
                Logger.INSTANCE.debug("原始数据：" + pbResponse);
                Logger.INSTANCE.debug("response thread=" + Thread.currentThread().getName());
            }
            if (result == null) {
                final int code = AdError.ERROR_REQUEST_AD_JSON_EXCEPTION.getFirst();
                request.reportRespFail(code, response.message, totalCost);
                listener.onError(new AdError(AdError.ERROR_REQUEST_AD_JSON_EXCEPTION));
                return;
            }

            if (result.code != 0) {
                // The server's own code is the fallback for toErrorCode, and the mapped value goes
                // to both the report and the listener.
                final int code = response.toErrorCode(result.code);
                request.reportRespFail(code, response.message, totalCost);
                listener.onError(new AdError(code));
                return;
            }

            // If parse returns null, reading its code throws inside the inner try and result keeps
            // its defaults, so it can pass the code check above; this null test then reports
            // ERROR_REQUEST_AD_EMPTY instead of failing in the loop.
            if (pbResponse == null || pbResponse.ads == null || pbResponse.ads.size() == 0) {
                final int code = AdError.ERROR_REQUEST_AD_EMPTY.getFirst();
                request.reportRespFail(code, response.message, totalCost);
                listener.onError(new AdError(AdError.ERROR_REQUEST_AD_EMPTY));
                return;
            }

            final List<AdItemBase> ads = new ArrayList<>();
            final List<AdItemBase> filteredAds = new ArrayList<>();
            // Unlike the JSON entries, no entry is skipped before mapping; each ProtoAd is handed
            // to ProtoAdMapper.map as is.
            for (int i = 0, count = pbResponse.ads.size(); i < count; i++) {
                final ProtoAd protoAd = pbResponse.ads.get(i);
                final AdItemBase item = new AdItem();
                ProtoAdMapper.map(item, protoAd);

                // Ads matched by the filter are set aside and not delivered
                if (EventBlacklist.getInstance().filterEnabled
                        && item.adType == 1
                        && AdFilter.INSTANCE.matches(item.getFilterKey())) {
                    filteredAds.add(item);
                    continue;
                }

                item.clientRequestId = request.clientRequestId;
                item.requestId = request.getRequestId();
                item.mediaRequestId = request.mediaRequestId;
                item.adConfig = request.loadParams.getAdConfig();
                item.params = request.loadParams.getParams();
                // The parse step normally leaves ttl positive, so this two-hour fallback matters
                // when the inner block failed before setting ttl.
                if (result.ttl <= 0) {
                    result.ttl = 7200000L;
                }
                item.expireTime = System.currentTimeMillis() + result.ttl;
                item.requestCount = request.requestCount;
                item.requestStartTime = end;
                item.totalCost = totalCost;
                item.networkCost = networkCost;
                item.responseCost = responseCost;
                long reuse = 0;
                try {
                    // ad_reuse_valid counts seconds: "30" gives a reuseExpireTime 30000 ms from
                    // now, and a missing or unparsable value gives now.
                    reuse = Long.parseLong(item.getExtra("ad_reuse_valid", "0")) * 1000;
                } catch (Throwable ignored) {
                }
                item.reuseExpireTime = reuse + System.currentTimeMillis();
                String deviceId;
                // An absent or null saved ID is cached as an empty string, so preferences are read
                // again for every item and every response until a non-empty ID is saved.
                if (!TextUtils.isEmpty(DeviceIdCache.deviceId)) {
                    deviceId = DeviceIdCache.deviceId;
                } else {
                    Context context = AppContextHolder.INSTANCE.getContext();
                    deviceId = (String) PrefUtil.instance.get(context, "deviceId", "");
                    if (deviceId == null) {
                        deviceId = "";
                    }
                    DeviceIdCache.deviceId = deviceId;
                }
                item.deviceId = deviceId;
                // The event is posted after the item is fully populated. An exception from
                // post is not caught here and ends the whole response through the outer
                // catch.
                EventLoop.INSTANCE.post(new ProtoAdEvent(protoAd, item));
                ads.add(item);
            }

            // Reached only when the filter removed every ad, since no other path in the loop drops
            // an entry.
            if (ads.isEmpty()) {
                final int code = AdError.ERROR_REQUEST_AD_HAP_BLOCK.getFirst();
                request.reportRespFail(code, response.message, totalCost);
                listener.onError(new AdError(AdError.ERROR_REQUEST_AD_HAP_BLOCK));
                return;
            }

            // Measured after item building; only the first item is passed to the recorder.
            final long totalCost2 = SystemClock.elapsedRealtime() - request.requestStartTime;
            PerfMonitor.recorder.record((AdItem) ads.get(0), totalCost2);
            if (Logger.enabled) {
                Logger.INSTANCE.debug("requestpb end, totalcost=" + totalCost2 + ", process response cost=" + (SystemClock.elapsedRealtime() - end));
            }
            // A failure inside the app's onSuccess is logged here, so the request is not also
            // reported as failed.
            try {
                listener.onSuccess(ads);
            } catch (Throwable th) {
                Logger.INSTANCE.error(th);
            }
            try {
                // Open flag 1 stores true, any other nonzero value stores false, and 0 leaves the
                // saved value unchanged; this runs after onSuccess.
                final int openFlag = ((AdItem) ads.get(0)).getOpenFlag();
                if (openFlag != 0) {
                    Context context = AppContextHolder.INSTANCE.getContext();
                    PrefUtil.instance.put(context, "allow_call_remote_open", openFlag == 1);
                }
            } catch (Throwable th) {
                Logger.INSTANCE.error(th);
            }
        } catch (Throwable th) {
            Logger.INSTANCE.error(th);
            // Map the failure to a request error code by exception type
            int errorCode = 410000;
            // ConnectException and NoRouteToHostException are tested before their parent
            // SocketException, so they keep their own codes. An exception from ProtoAdMapper.map
            // or EventLoop.post that matches none of these gets 410000.
            if (th instanceof UnknownHostException) {
                errorCode = 410001;
            } else if (th instanceof ConnectException) {
                errorCode = 410002;
            } else if (th instanceof SocketTimeoutException) {
                errorCode = 410003;
            } else if (th instanceof SSLException) {
                errorCode = 410004;
            } else if (th instanceof MalformedURLException) {
                errorCode = 410005;
            } else if (th instanceof NoRouteToHostException) {
                errorCode = 410006;
            } else if (th instanceof ProtocolException) {
                errorCode = 410007;
            } else if (th instanceof HttpRetryException) {
                errorCode = 410008;
            } else if (th instanceof SocketException) {
                errorCode = 410009;
            } else if (th instanceof NetworkErrorException) {
                errorCode = 410010;
            }
            // The listener is notified before the report here, and the report carries an empty
            // message.
            listener.onError(new AdError(errorCode));
            request.reportRespFail(errorCode, "", totalCost);
        }
    }

    /**
     * Progress updates are ignored; only the final response is handled.
     */
    @Override
    public void onProgress(int current, long total) {

    }
}
