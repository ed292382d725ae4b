/*
 * Holds server and SIP configuration backed by the shared "pairs" preferences. The constructor
 * reads the stored "properties" JSON, then each value from its own preference key with a fallback.
 * Every setter writes that key with apply and updates the field at once. update parses a JSON
 * document into several fields and, only if parsing succeeds, stores the raw text under
 * "properties"; update does not write the individual keys.
 */
package com.ralnomex.talk24;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings {
    /**
     * A JSON document with the six keys that init reads; init throws if any of them is missing. It
     * stands in for the stored "properties" text until a JSON update has been stored.
     */
    private static final String defValues = "{\"updateIntervalSeconds\":60,\"stun\":\"\",\"baseUrl\":\"https://api.talk24.app\",\"sipuri\":\"\",\"forceUpdateUrl\":\"\",\"updateUrl\":\"\"}";
    private static final String property = "properties";
    private SharedPreferences pairs;
    private String baseURL;
    private String siteURL;
    private String stun;
    private String sipToken;
    private String sipURI;
    private String updateURL;
    private String forceUpdateURL;
    /**
     * Assigned only by init, from the stored "properties" text (or defValues) and by update.
     */
    private int updateIntervalSeconds;
    private String supportURL;
    private String privacyPolicyURL;
    private String aboutURL;

    public Settings(SharedPreferences pairs) {
        this.pairs = pairs;
        initialize();
    }

    /**
     * getString and getInt throw JSONException when a key is missing or has the wrong type. Fields
     * assigned before the failing key keep their new values until update reloads the stored state.
     */
    private void init(String json) throws JSONException {
        JSONObject values = new JSONObject(json);
        stun = values.getString("stun");
        sipURI = values.getString("sipuri");
        baseURL = values.getString("baseUrl");
        updateURL = values.getString("updateUrl");
        forceUpdateURL = values.getString("forceUpdateUrl");
        updateIntervalSeconds = values.getInt("updateIntervalSeconds");
    }

    /**
     * The stored JSON (or defValues) comes first; a value stored under its own key by a setter
     * overrides it.
     */
    private void initialize() {
        try {
            init(pairs.getString(property, defValues));
        } catch (JSONException e) {
        }
        sipToken = pairs.getString("sip_token", "");
        aboutURL = pairs.getString("aboutUs", "https://www.talk24.app");
        supportURL = pairs.getString("support", "https://www.talk24.app");
        privacyPolicyURL = pairs.getString("terms", "https://www.talk24.app");
        stun = pairs.getString("stun", stun);
        sipURI = pairs.getString("sipURI", sipURI);
        baseURL = pairs.getString("baseURL", baseURL);
        updateURL = pairs.getString("updateURL", updateURL);
        forceUpdateURL = pairs.getString("forceUpdateURL", forceUpdateURL);
    }

    public String getAboutURL() {
        return aboutURL;
    }

    /**
     * The fallback applies only while baseURL is null; an empty string is returned as it is.
     */
    public String getBaseURL() {
        return baseURL != null ? baseURL : "https://api.talk24.app";
    }

    public String getForceUpdateURL() {
        return forceUpdateURL;
    }

    public String getPrivacyPolicyURL() {
        return privacyPolicyURL;
    }

    public String getSipToken() {
        return sipToken;
    }

    public String getSipURI() {
        return sipURI;
    }

    public String getSiteURL() {
        return siteURL != null ? siteURL : "https://www.talk24.app";
    }

    public String getStun() {
        return stun;
    }

    public String getSupportURL() {
        return supportURL;
    }

    public int getUpdateIntervalSeconds() {
        return updateIntervalSeconds;
    }

    public String getUpdateURL() {
        return updateURL;
    }

    public void setAboutURL(String value) {
        pairs.edit().putString("aboutUs", value).apply();
        aboutURL = value;
    }

    public void setBaseURL(String baseURL) {
        pairs.edit().putString("baseURL", baseURL).apply();
        this.baseURL = baseURL;
    }

    public void setForceUpdateURL(String forceUpdateURL) {
        pairs.edit().putString("forceUpdateURL", forceUpdateURL).apply();
        this.forceUpdateURL = forceUpdateURL;
    }

    public void setPrivacyPolicyURL(String privacyPolicyURL) {
        pairs.edit().putString("terms", privacyPolicyURL).apply();
        this.privacyPolicyURL = privacyPolicyURL;
    }

    public void setSipToken(String sipToken) {
        pairs.edit().putString("sip_token", sipToken).apply();
        this.sipToken = sipToken;
    }

    public void setSipURI(String sipURI) {
        pairs.edit().putString("sipURI", sipURI).apply();
        this.sipURI = sipURI;
    }

    public void setStun(String stun) {
        pairs.edit().putString("stun", stun).apply();
        this.stun = stun;
    }

    public void setSupportURL(String supportUrl) {
        pairs.edit().putString("support", supportUrl).apply();
        this.supportURL = supportUrl;
    }

    public void setUpdateURL(String updateURL) {
        pairs.edit().putString("updateURL", updateURL).apply();
        this.updateURL = updateURL;
    }

    /**
     * Any exception from parsing is caught and dropped: a malformed payload leaves the stored
     * "properties" text unchanged, and the fields are read back from what is stored.
     */
    public void update(String json) {
        try {
            init(json);
            pairs.edit().putString(Settings.property, json).apply();
        } catch (Exception e) {
            initialize();
        }
    }
}
