/*
 * Mirrors a device record kept as JSON. The constructor reads each key into a field, parsing the
 * nested "settings" object into the inner Setting class, and toJsonObject writes the same keys
 * back out. Setting follows the same read and write pattern for its own keys. Setters let callers
 * change fields between parsing and serializing, and none of them validate input.
 */
package com.ralnomex.talk24.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Devices {
    /**
     * Read from and written to the "__v" key.
     */
    private  int v;
    private  String _id;
    private  String buildDate;
    private  String cmid;
    private  String deviceStatus;
    private  String installDate;
    private  String installOrgin;
    private  String lastSeen;
    private  String os;
    private  String osVersion;
    private  Setting settings;
    private  String user;

    /**
     * A null object returns early and leaves every field at its Java default: null strings, 0 for
     * v and a null settings reference.
     */
    public Devices(JSONObject jsonObject) {
        if( jsonObject == null )
            return;
        // optInt and optString do not throw for absent keys; a missing key yields 0 or an empty
        // string instead of an exception.
        this.v = jsonObject.optInt("__v");
        this._id = jsonObject.optString("_id");
        this.buildDate = jsonObject.optString("buildDate");
        this.cmid = jsonObject.optString("cmid");
        this.deviceStatus = jsonObject.optString("deviceStatus");
        this.installDate= jsonObject.optString("installDate");
        this.installOrgin = jsonObject.optString("installOrgin");
        this.lastSeen = jsonObject.optString("lastSeen");
        this.os = jsonObject.optString("os");
        this.osVersion = jsonObject.optString("osVersion");
        // Setting is built here even when "settings" is absent. optJSONObject then returns null
        // and Setting's own null guard leaves its fields at their defaults, so getSettings is
        // non-null after any non-null parse.
        this.settings = new Setting( jsonObject.optJSONObject("settings") );
        this.user = jsonObject.optString("user");



    }

    public String getBuildDate() {
        return buildDate;
    }
    public String getCmid() {
        return cmid;
    }

    public String getDeviceStatus() {
        return deviceStatus;
    }

    public String getId() {
        return _id;
    }

    public String getInstallDate() {
        return installDate;
    }

    public String getInstallOrgin() {
        return installOrgin;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public String getOs() {
        return os;
    }
    public String getOsVersion() {
        return osVersion;
    }

    public Setting getSettings() {
        return settings;
    }

    public String getUser() {
        return user;
    }

    public int getV() { return v; }
    public void setBuildDate(String buildDate) {
        this.buildDate = buildDate;
    }
    public void setCmid(String cmid) {
        this.cmid = cmid;
    }

    public void setDeviceStatus(String deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public void setId(String _id) {
        this._id = _id;
    }

    public void setInstallDate(String installDate) {
        this.installDate = installDate;
    }

    public void setInstallOrgin(String installOrgin) {
        this.installOrgin = installOrgin;
    }

    public void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setSettings(Setting settings) {
        this.settings = settings;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setV(int v) {
        this.v = v;
    }
    /**
     * Builds a new object on each call. Passing a null value to put removes or omits that key in
     * org.json, so a Devices built from null serializes with only "__v", because v is an int and
     * is always written.
     */
    public JSONObject toJsonObject(){
        JSONObject jsonObject = new JSONObject();
        try {
                jsonObject.put("__v",this.v );
                jsonObject.put("_id",this._id );
                jsonObject.put("buildDate",this.buildDate );
                jsonObject.put("cmid",this.cmid );
                jsonObject.put("deviceStatus",this.deviceStatus );
                jsonObject.put("installDate",this.installDate );
                jsonObject.put("installOrgin",this.installOrgin );
                jsonObject.put("lastSeen",this.lastSeen );
                jsonObject.put("os",this.os );
                jsonObject.put("osVersion",this.osVersion );
                // This guard handles a null settings reference, which happens after a null parse
                // or setSettings(null); otherwise the nested object comes from Setting's own
                // toJsonObject.
                jsonObject.put("settings",this.settings != null ? this.settings.toJsonObject() : null );
                jsonObject.put("user",this.user );
        }catch (JSONException e ){
            e.printStackTrace();
        }
        return jsonObject;
    }
    /**
     * Setting is an inner, non-static class, so each instance needs an enclosing Devices, as the
     * constructor's new Setting(...) provides.
     */
    public class Setting{
        private  String baseUrl;
        private  String forceUpdateUrl;
        private  String sipuri;
        private  String stun;
        private  int updateIntervalSeconds;
        private  String updateUrl;

        /**
         * Same contract as the outer constructor: a null object leaves the strings null and the
         * interval at 0.
         */
        public Setting(JSONObject jsonObject) {
            if( jsonObject == null )
                return;
            this.baseUrl = jsonObject.optString("baseUrl");
            this.forceUpdateUrl =  jsonObject.optString("forceUpdateUrl");
            this.sipuri = jsonObject.optString("sipuri");
            this.stun = jsonObject.optString("stun");
            // A missing or non-numeric value yields 0 through optInt.
            this.updateIntervalSeconds = jsonObject.optInt("updateIntervalSeconds");
            this.updateUrl = jsonObject.optString("updateUrl");
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public String getForceUpdateUrl() {
            return forceUpdateUrl;
        }

        public String getSipuri() {
            return sipuri;
        }

        public String getStun() {
            return stun;
        }

        public int getUpdateIntervalSeconds() { return updateIntervalSeconds; }

        public String getUpdateUrl() { return updateUrl; }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public void setForceUpdateUrl(String forceUpdateUrl) {
            this.forceUpdateUrl = forceUpdateUrl;
        }

        public void setSipuri(String sipuri) {
            this.sipuri = sipuri;
        }

        public void setStun(String stun) {
            this.stun = stun;
        }

        public void setUpdateIntervalSeconds(int updateIntervalSeconds) {
            this.updateIntervalSeconds = updateIntervalSeconds;
        }

        public void setUpdateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
        }
        /**
         * Writes the same keys the constructor reads, so parsing this output into a new Setting
         * restores the values. Null strings are left out, and the int interval is always written.
         */
        public JSONObject toJsonObject(){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("baseUrl",this.baseUrl );
                jsonObject.put("forceUpdateUrl",this.forceUpdateUrl );
                jsonObject.put("sipuri",this.sipuri );
                jsonObject.put("stun",this.stun );
                jsonObject.put("updateIntervalSeconds",this.updateIntervalSeconds );
                jsonObject.put("updateUrl",this.updateUrl );

            }catch (JSONException e ){
                e.printStackTrace();
            }
            return jsonObject;
        }
    }

}
