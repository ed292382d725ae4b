/*
 * Holds one message whose fields are filled only by parse, because every setter is private; parse
 * copies five string values from a JSON object.
 */
package com.ralnomex.talk24.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class Message {
    private String date;
    private String mData;
    private String subject;
    private String title;
    private String type;

    private void setDate(String date) {
        this.date = date;
    }

    private void setMData(String mData) {
        this.mData = mData;
    }

    private void setSubject(String subject) {
        this.subject = subject;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    private void setType(String type) {
        this.type = type;
    }

    public String getDate() {
        return this.date;
    }

    public String getMData() {
        return this.mData;
    }

    public String getSubject() {
        return this.subject;
    }

    public String getTitle() {
        return this.title;
    }

    public String getType() {
        return this.type;
    }

    /**
     * getString throws JSONException for a missing key partway through, which leaves the earlier
     * fields already changed. The JSON keys differ from the field names: "mtype" fills type and
     * "sendDate" fills date.
     */
    public Message parse(JSONObject object) throws JSONException {
        setType(object.getString("mtype"));
        setTitle(object.getString("title"));
        setSubject(object.getString("subject"));
        setMData(object.getString("mdata"));
        setDate(object.getString("sendDate"));
        return this;
    }
}
