package com.sy.adsdk.config;

import org.json.JSONObject;

import java.util.Iterator;

/** An ad read from the bid reply, each JSON key named after its member. */
public class AdItem extends AdItemBase {
    public String adId;
    public String title;
    public String description;
    public String imageUrl;
    public String landingUrl;
    public int openFlag;

    public AdItem() {
    }

    public AdItem(JSONObject json) {
        adId = json.optString("adId");
        adType = json.optInt("adType");
        title = json.optString("title");
        description = json.optString("description");
        imageUrl = json.optString("imageUrl");
        landingUrl = json.optString("landingUrl");
        packageName = json.optString("packageName");
        openFlag = json.optInt("openFlag");
        JSONObject extraJson = json.optJSONObject("extra");
        if (extraJson != null) {
            for (Iterator<String> keys = extraJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extra.put(key, extraJson.optString(key));
            }
        }
    }

    /** 1 allows the ad to open other apps, 2 forbids it, 0 says nothing. */
    public int getOpenFlag() {
        return openFlag;
    }
}
