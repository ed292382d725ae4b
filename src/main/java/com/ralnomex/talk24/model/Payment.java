/*
 * Holds a payment set through chained setters and formats it when read. The amount goes through
 * Helper.formatNumber and gets a fixed suffix; the date goes through Helper.gregorianToShamsi,
 * which returns the raw string if it cannot parse it.
 */
package com.ralnomex.talk24.model;

import com.ralnomex.talk24.util.Helper;

public final class Payment {
    private int amount;
    private String date;
    private String type;

    public String getAmount() {
        return Helper.formatNumber(amount) + " \u062a\u0648\u0645\u0627\u0646";
    }

    public String getDate() {
        return Helper.gregorianToShamsi(date);
    }

    public String getType() {
        return type;
    }

    public Payment setAmount(int amount) {
        this.amount = amount;
        return this;
    }

    public Payment setDate(String date) {
        this.date = date;
        return this;
    }

    public Payment setType(String type) {
        this.type = type;
        return this;
    }

}
