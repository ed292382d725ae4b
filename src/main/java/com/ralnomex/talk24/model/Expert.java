/*
 * Holds an expert's profile and formats parts of it for display. The code number and working hours
 * are converted by Helper.getPersianDigits and joined behind a fixed label in getExpertDetails.
 * The image URL is an endpoint from the other Helper class followed by the id. The stored rate
 * code is turned into a star count.
 */
package com.ralnomex.talk24.model;

import android.net.Uri;

import com.ralnomex.talk24.util.Helper;

public final class Expert {
    private String codeNumber;
    private String description;
    private String id;
    private String name;
    private String pageUrl;
    private int rate;
    private String workingHours;

    /**
     * codeNumber and workingHours must both be set before getExpertDetails is called, because
     * getPersianDigits calls length() on its argument.
     */
    private String getCodeNumber() {
        return Helper.getPersianDigits(codeNumber);
    }

    private String getWorkingHours() {
        return Helper.getPersianDigits(workingHours);
    }

    public String getDescription() {
        return description;
    }

    public String getExpertDetails() {
        return "\u062f\u0627\u062e\u0644\u06cc: " + getCodeNumber() + " " + getWorkingHours();
    }

    public String getId() {
        return id;
    }

    /**
     * The id must be set first, because Uri.parse rejects null; the Uri is joined to the endpoint
     * string through its text form.
     */
    public String getImageUrl() {
        return com.ralnomex.talk24.Helper.endpoints.getImageURL() + Uri.parse(getId());
    }

    public String getName() {
        return name;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    /**
     * Same mapping as Call.getRate: codes 1 to 5 give 6 minus the code, so 1 gives 5 stars, and
     * any other code gives 0.
     */
    public int getRate() {
        int numberOfSelectedStars;
        switch (rate) {
            case 1:
                numberOfSelectedStars = 5;
                break;
            case 2:
                numberOfSelectedStars = 4;
                break;
            case 3:
                numberOfSelectedStars = 3;
                break;
            case 4:
                numberOfSelectedStars = 2;
                break;
            case 5:
                numberOfSelectedStars = 1;
                break;
            default:
                numberOfSelectedStars = 0;
                break;
        }
        return numberOfSelectedStars;
    }

    /**
     * Unlike the other setters this returns void, so it cannot be part of a setter chain.
     */
    public void setCodeNumber(String number) {
        this.codeNumber = number;
    }

    public Expert setDescription(String description) {
        this.description = description;
        return this;
    }

    public Expert setId(String id) {
        this.id = id;
        return this;
    }

    public Expert setName(String name) {
        this.name = name;
        return this;
    }

    public Expert setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
        return this;
    }

    public Expert setRate(int rate) {
        this.rate = rate;
        return this;
    }

    public Expert setWorkingHours(String workingHours) {
        this.workingHours = workingHours;
        return this;
    }

}
