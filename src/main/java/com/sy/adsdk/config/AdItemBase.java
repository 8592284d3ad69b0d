package com.sy.adsdk.config;

import com.sy.adsdk.api.internal.AdCodeConfig;
import com.sy.adsdk.api.internal.AdLoadParams;

import java.util.HashMap;
import java.util.Map;

/** An ad and what its request left on it: ids, expiry, costs and the device id. */
public abstract class AdItemBase {
    public int adType;
    public String packageName;
    public Map<String, String> extra = new HashMap<>();

    public String clientRequestId;
    public String requestId;
    public String mediaRequestId;
    public AdCodeConfig adConfig;
    public AdLoadParams params;
    public long expireTime;
    public int requestCount;
    public long requestStartTime;
    public long totalCost;
    public long networkCost;
    public long responseCost;
    public long reuseExpireTime;
    public String deviceId;

    /** What AdFilter matches: the package that the ad promotes. */
    public String getFilterKey() {
        return packageName;
    }

    public String getExtra(String key, String defaultValue) {
        String value = extra.get(key);
        return value == null ? defaultValue : value;
    }
}
