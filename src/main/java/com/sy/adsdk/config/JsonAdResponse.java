package com.sy.adsdk.config;

import org.json.JSONArray;
import org.json.JSONObject;

/** The bid server's reply: its code, the ads' time to live in ms, and the ads. */
public class JsonAdResponse {
    public int code;
    public long ttl;
    public JSONArray ads;

    public JsonAdResponse() {
    }

    public JsonAdResponse(JSONObject json) {
        code = json.optInt("code");
        ttl = json.optLong("ttl");
        ads = json.optJSONArray("ads");
    }
}
