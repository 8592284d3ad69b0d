/*
 * Turns the HTTP response of a bid request into a list of ad items or an error. onResponse checks
 * the status and body, decrypts the body when the response is flagged encrypted, and parses it as
 * JSON. It rejects a nonzero result code or an empty ad list, then builds one AdItem per ad object
 * and stamps each with identifiers, timing and expiry taken from the request. Each failure path
 * calls reportRespFail on the request and onError on the listener, then returns; success hands the
 * surviving items to onSuccess. Any exception escaping these steps is mapped to a 4100xx code in
 * the outer catch.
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

import org.json.JSONObject;

import androidx.annotation.NonNull;

/**
 * Holds the request whose timing, identifiers and load params are copied onto each item, and the
 * callback that receives the outcome.
 */
public final class JsonAdResponseHandler implements HttpRequest.Callback {
    public final BidRequest request;
    public final BidRequest.AdRequestCallback listener;

    public JsonAdResponseHandler(BidRequest request, BidRequest.AdRequestCallback listener) {
        this.request = request;
        this.listener = listener;
    }

    @Override
    public void onResponse(@NonNull HttpResponse response) {
        // All costs are in milliseconds and are computed once at entry, so every item and every
        // failure report carries the same values; e.g. request start 1000, response start 1200,
        // response end 1500 and end 1650 give totalCost 650, networkCost 300 and responseCost 450.
        final long end = SystemClock.elapsedRealtime();
        final long totalCost = end - request.requestStartTime;
        final long networkCost = response.endTime - response.startTime;
        final long responseCost = end - response.startTime;
        try {
            if (Logger.enabled) {
                Logger.INSTANCE.debug("response processResponse");
            }
            // An empty body is reported as ERROR_REQUEST_AD_EMPTY even when the status is a
            // success. Any other failure falls back to 430000 unless toErrorCode maps it. The
            // analytics event is sent only when the request itself failed.
            if (!response.isSuccess() || TextUtils.isEmpty(response.body)) {
                if (TextUtils.isEmpty(response.body)) {
                    // The mapped code goes to reportRespFail, but the listener always gets
                    // ERROR_REQUEST_AD_EMPTY itself, whatever toErrorCode returned.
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
                // Here the body is non-empty but the status failed, so the listener receives the
                // mapped code rather than a fixed error.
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
            // Decryption uses the app secret from the request config; an unencrypted body is used
            // as is.
            final String responseJson = response.encrypted ?
                    AdEncryptionUtils.INSTANCE.decrypt(response.body, request.config.getAppSecret(), true) : response.body;
            // An empty decrypt result is reported as a decrypt failure instead of being handed to
            // the JSON parser.
            if (TextUtils.isEmpty(responseJson)) {
                final int code = AdError.ERROR_REQUEST_AD_DECRYPT.getFirst();
                request.reportRespFail(code, response.message, totalCost);
                listener.onError(new AdError(AdError.ERROR_REQUEST_AD_DECRYPT));
                return;
            }
            if (Logger.enabled) {
                Logger.INSTANCE.debug("原始数据：" + responseJson);
                Logger.INSTANCE.debug("response thread=" + Thread.currentThread().getName());
            }
            JsonAdResponse result = null;
            try {
                result = new JsonAdResponse(new JSONObject(responseJson));
            } catch (Throwable ignored) {
            }
            // Any parse or construction error leaves result null, so it becomes
            // ERROR_REQUEST_AD_JSON_EXCEPTION instead of reaching the outer catch and its network
            // codes.
            if (result == null) {
                final int code = AdError.ERROR_REQUEST_AD_JSON_EXCEPTION.getFirst();
                request.reportRespFail(code, response.message, totalCost);
                listener.onError(new AdError(AdError.ERROR_REQUEST_AD_JSON_EXCEPTION));
                return;
            }
            if (result.code != 0) {
                // The server's own code is the fallback passed to toErrorCode, and the mapped
                // value goes to both the report and the listener.
                final int code = response.toErrorCode(result.code);
                request.reportRespFail(code, response.message, totalCost);
                listener.onError(new AdError(code));
                return;
            }
            if (result.ads == null || result.ads.length() == 0) {
                final int code = AdError.ERROR_REQUEST_AD_EMPTY.getFirst();
                request.reportRespFail(code, response.message, totalCost);
                listener.onError(new AdError(AdError.ERROR_REQUEST_AD_EMPTY));
                return;
            }
            final List<AdItemBase> ads = new ArrayList<>();
            final List<AdItemBase> filteredAds = new ArrayList<>();
            // Entries that are not JSON objects are skipped silently; if every entry is skipped or
            // filtered, ads stays empty and the HAP_BLOCK error below is sent.
            for (int i = 0, count = result.ads.length(); i < count; i++) {
                final JSONObject adJsonObject = result.ads.optJSONObject(i);
                if (adJsonObject == null) {
                    continue;
                }
                final AdItemBase item = new AdItem(adJsonObject);

                // Ads matched by the filter are set aside and not delivered
                if (EventBlacklist.getInstance().filterEnabled
                        && item.adType == 1
                        && AdFilter.INSTANCE.matches(item.getFilterKey())) {
                    filteredAds.add(item);
                    continue;
                }

                // Only ads that pass the filter are stamped with the request's IDs and load
                // params, which tie each item back to the request that produced it.
                item.clientRequestId = request.clientRequestId;
                item.requestId = request.getRequestId();
                item.mediaRequestId = request.mediaRequestId;
                item.adConfig = request.loadParams.getAdConfig();
                item.params = request.loadParams.getParams();
                // A non-positive ttl is replaced with 7200000 ms, two hours, so an item from a
                // response with ttl 0 expires two hours from now rather than at once.
                if (result.ttl <= 0) {
                    result.ttl = 7200000L;
                }
                // expireTime and reuseExpireTime use wall-clock time, while requestStartTime and
                // the cost fields come from elapsedRealtime, so the two groups cannot be compared
                // directly.
                item.expireTime = System.currentTimeMillis() + result.ttl;
                item.requestCount = request.requestCount;
                item.requestStartTime = end;
                item.totalCost = totalCost;
                item.networkCost = networkCost;
                item.responseCost = responseCost;
                try {
                    // The event carries both the item and its raw JSON; a failure to post is
                    // ignored, so one item cannot abort the loop.
                    EventLoop.INSTANCE.post(new AdCreatedEvent(item, adJsonObject));
                } catch (Throwable ignored) {
                }
                long reuse = 0;
                try {
                    // ad_reuse_valid is read as seconds and turned into ms: "30" gives 30000. A
                    // missing or non-numeric value leaves reuse at 0, so reuseExpireTime is simply
                    // now.
                    reuse = Long.parseLong(item.getExtra("ad_reuse_valid", "0")) * 1000;
                } catch (Throwable ignored) {
                }
                item.reuseExpireTime = reuse + System.currentTimeMillis();
                String deviceId;
                // The cached device ID is used when non-empty; otherwise it is loaded from
                // preferences. An absent or null preference is cached as an empty string, so
                // preferences are read again for every item until a non-empty ID is saved.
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
                ads.add(item);
            }
            // Reached when every entry was filtered out or was not a JSON object.
            if (ads.isEmpty()) {
                final int code = AdError.ERROR_REQUEST_AD_HAP_BLOCK.getFirst();
                request.reportRespFail(code, response.message, totalCost);
                listener.onError(new AdError(AdError.ERROR_REQUEST_AD_HAP_BLOCK));
                return;
            }
            // Measured again after the loop so the recorded cost includes item building; only the
            // first item is passed to the recorder.
            final long totalCost2 = SystemClock.elapsedRealtime() - request.requestStartTime;
            PerfMonitor.recorder.record((AdItem) ads.get(0), totalCost2);
            if (Logger.enabled) {
                Logger.INSTANCE.debug("request end, totalcost=" + totalCost2 + ", process response cost=" + (SystemClock.elapsedRealtime() - end));
            }
            // A failure inside the app's onSuccess is logged here, so the request is not also
            // reported as failed.
            try {
                listener.onSuccess(ads);
            } catch (Throwable th) {
                Logger.INSTANCE.error(th);
            }

            try {
                // The first item's open flag updates the stored allow_call_remote_open preference:
                // 1 stores true, any other nonzero value stores false, and 0 leaves it unchanged.
                // This runs after onSuccess, so anything read during onSuccess still sees the
                // previous value.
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
            // Checks run top to bottom; ConnectException and NoRouteToHostException are subclasses
            // of SocketException and are tested first so they keep their own codes instead of
            // 410009. Any other throwable, such as a runtime error while building items, keeps
            // 410000.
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
            // Unlike the other paths, the listener is notified before the report, and the report
            // carries an empty message.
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
