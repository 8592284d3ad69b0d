package com.sy.adsdk.api;

/**
 * What the app hands to SYAdSdk.init: its id and secret on the ad platform, an optional
 * controller for private data, and optional user facts.
 */
public class SYAdInitConfig {
    private final String appId;
    private final String appSecret;
    private SYCustomController controller;
    private Ext ext;

    public SYAdInitConfig(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public SYCustomController getController() {
        return controller;
    }

    public void setController(SYCustomController controller) {
        this.controller = controller;
    }

    public Ext getExt() {
        return ext;
    }

    public void setExt(Ext ext) {
        this.ext = ext;
    }

    /** User facts sent with an ad request. */
    public static class Ext {
        private final Integer ageGroup;
        private final Integer gender;

        public Ext(Integer ageGroup, Integer gender) {
            this.ageGroup = ageGroup;
            this.gender = gender;
        }

        public Integer getAgeGroup() {
            return ageGroup;
        }

        public Integer getGender() {
            return gender;
        }
    }
}
