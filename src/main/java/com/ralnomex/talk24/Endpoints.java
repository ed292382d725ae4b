/*
 * Builds server URLs from one base address, which is read once from a private preference file and
 * can be changed at run time. The constructor loads the about, support, term and base values, and
 * each falls back to a built-in default when its key is absent. Every URL getter formats a path
 * onto the cached base, so a change made through setBaseApi affects all later calls. Setters write
 * the preference with apply and update the in-memory field at once, so later reads through the
 * same instance see the new value immediately.
 */
package com.ralnomex.talk24;

import android.content.Context;
import android.content.SharedPreferences;

public class Endpoints {
    private static final String defaultAbout = "https://www.talk24.app/about";
    private static final String defaultSupport = "https://www.talk24.app/support";
    private static final String defaultTerm = "https://www.talk24.app/term";
    private static final String defaultBaseApi = "https://api.talk24.app";
    private static final String aboutPropertyName = "about";
    private static final String supportPropertyName = "support";
    private static final String termPropertyName = "term";
    private static final String baseApiPropertyName = "base-api";

    /**
     * Backed by the "endpoints" preference file, which is separate from the "pairs" file that
     * Helper and Settings use.
     */
    private SharedPreferences store;
    private String about;
    private String support;
    private String term;
    private String baseApi;

    public Endpoints(Context context) {
        this.store = context.getSharedPreferences("endpoints", Context.MODE_PRIVATE);
        this.loadEndpointsFromStore();
    }

    /**
     * Only the constructor calls this, so values are read once per instance and not reloaded
     * afterwards.
     */
    private void loadEndpointsFromStore() {
        this.about = this.store.getString(Endpoints.aboutPropertyName, Endpoints.defaultAbout);
        this.support = this.store.getString(Endpoints.supportPropertyName, Endpoints.defaultSupport);
        this.term = this.store.getString(Endpoints.termPropertyName, Endpoints.defaultTerm);
        this.baseApi = this.store.getString(Endpoints.baseApiPropertyName, Endpoints.defaultBaseApi);
    }

    public String getAbout() {
        return about;
    }

    public String getAppSettingURL() {
        return String.format("%s/app/settings", getBaseApi());
    }

    /**
     * Also the prefix for getSetPassURL and getTempPassURL, so those two follow base changes as
     * well.
     */
    public String getAuthURL() {
        return String.format("%s/auth", getBaseApi());
    }

    public String getBaseApi() {
        return baseApi;
    }

    /**
     * The arguments go into the query exactly as String.format renders them; for example mobile
     * "m" and pid "p" give the base plus "/rk/gateway/smp?mobile=m&pid=p&type=callPackage".
     */
    public String getBuyPackage(String mobile, String pid) {
        return String.format("%s/rk/gateway/smp?mobile=%s&pid=%s&type=callPackage", getBaseApi(), mobile, pid);
    }

    /**
     * Always asks for the first page (offset 0) ordered by _id; count only sets the limit.
     */
    public String getCallHistory(String customerId, int count) {
        return String.format("%s/rk/call-service?customerId=%s&limit=%d&offset=0&orderBy=_id&orderDir=false&own=true", getBaseApi(), customerId, count);
    }

    public String getCallPackages() {
        return String.format("%s/rk/callpackage", getBaseApi());
    }

    public String getDevicesURL(String userId) {
        return String.format("%s/user/%s/devices", getBaseApi(), userId);
    }

    public String getExpertsURL() {
        return String.format("%s/uc/account/public", getBaseApi());
    }

    /**
     * Returned with a trailing slash, unlike every other URL built here.
     */
    public String getImageURL() {
        return String.format("%s/user/jpegPhoto/", getBaseApi());
    }

    public String getLogout() {
        return String.format("%s/auth/logout", getBaseApi());
    }

    public String getMessagesURL(String userId) {
        return String.format("%s/user/%s/messages", getBaseApi(), userId);
    }

    public String getPaymentHistory(String customerId) {
        return String.format("%s/crm/customer?byUser=true&userId=%s", getBaseApi(), customerId);
    }

    public String getPushCmidURL() {
        return String.format("%s/app/installs", getBaseApi());
    }

    public String getRateURL() {
        return String.format("%s/rk/rate", getBaseApi());
    }

    public String getSetPassURL() {
        return String.format("%s/set-password", getAuthURL());
    }

    public String getSupport() {
        return support;
    }

    public String getTempPassURL() {
        return String.format("%s/temp-pass", getAuthURL());
    }

    public String getTerm() {
        return term;
    }

    public void setAbout(String about) {
        this.store.edit().putString(Endpoints.aboutPropertyName, about).apply();
        this.about = about;
    }

    /**
     * Affects every URL getter immediately, because each one reads the base through getBaseApi.
     */
    public void setBaseApi(String baseApi) {
        this.store.edit().putString(Endpoints.baseApiPropertyName, baseApi).apply();
        this.baseApi = baseApi;
    }

    public void setSupport(String support) {
        this.store.edit().putString(Endpoints.supportPropertyName, support).apply();
        this.support = support;
    }

    public void setTerm(String term) {
        this.store.edit().putString(Endpoints.termPropertyName, term).apply();
        this.term = term;
    }
}
