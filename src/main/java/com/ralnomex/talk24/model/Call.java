/*
 * Holds one call record filled through chained setters and turns the raw values into display text
 * when read. The date goes through Helper.gregorianToShamsi, the duration goes through
 * Helper.getDuration unless it is zero, and the stored rate code is turned into a star count.
 */
package com.ralnomex.talk24.model;

import com.ralnomex.talk24.util.Helper;

public final class Call {
    private long duration;
    private int rate; //color star | 1 : actives stars = 5 , 2 : actives stars = 4 , 3 : actives stars = 3 , 4 : actives stars = 2 , 5 : actives star = 1 , or otherwise 0 active star
    private String expertName = null;
    private String date = null;
    private String id = null;

    public String getDate() {
        return Helper.gregorianToShamsi(date);
    }

    public String getDuration() {
        // Zero is also the default when setDuration is never called, so an unset duration shows a
        // placeholder.
        if (duration == 0) {
            return "--";
        } else {
            return Helper.getDuration(duration);
        }

    }

    public String getExpertName() {
        return expertName;
    }

    public String getId() {
        return id;
    }

    public int getRate() {
        int numberOfSelectedStars = 0; //Stars
        // This is 6 minus the code for codes 1 to 5, so a code of 2 gives 4 stars; when no case
        // matches, the initial 0 is kept.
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
        }
        return numberOfSelectedStars;
    }

    public Call setDate(String date) {
        this.date = date;
        return this;
    }

    public Call setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public Call setExpertName(String expertName) {
        this.expertName = expertName;
        return this;
    }

    public Call setId(String id) {
        this.id = id;
        return this;
    }

    public Call setRate(int rate) {
        this.rate = rate;
        return this;
    }
}
