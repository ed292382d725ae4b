/*
 * Gregorian to Jalali (Persian solar) dates. Months are 0-based on both sides, as
 * java.util.Calendar gives them.
 */
package com.ralnomex.talk24.util;

public class JalaliCalendar {
    /**
     * Days before the first of each Gregorian month in a common year, indexed by 0-based month.
     * February's leap day is added through the leapYear terms below.
     */
    private static final int[] DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    public static YearMonthDate toJalali(YearMonthDate gregorian) {
        int gy = gregorian.getYear();
        int gm = gregorian.getMonth() + 1;
        // The leap-year terms count leap days in the years before leapYear. Using gy+1 after
        // February therefore counts the current year's leap day only once it has passed.
        int leapYear = gm > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (leapYear + 3) / 4 - (leapYear + 99) / 100 + (leapYear + 399) / 400
                + gregorian.getDate() + DAYS_BEFORE_MONTH[gm - 1];
        // Each whole block of 12053 days advances the year by 33, and each block of 1461 days by
        // 4. The remainder is then split into 365-day years.
        int jy = (int) (-1595 + 33 * (days / 12053));
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        // The remaining day 0..364 maps to six 31-day months and then 30-day months. Day 200 gives
        // month 6 + (200-186)/30 = 6 and date (14 % 30) + 1 = 15; day 40 gives month 1 and date
        // 10.
        int jm = days < 186 ? (int) (days / 31) : (int) (6 + (days - 186) / 30);
        int jd = days < 186 ? (int) (days % 31) + 1 : (int) ((days - 186) % 30) + 1;
        return new YearMonthDate(jy, jm, jd);
    }

    public static class YearMonthDate {
        private int year;
        private int month;
        private int date;

        public YearMonthDate(int year, int month, int date) {
            this.year = year;
            this.month = month;
            this.date = date;
        }

        public int getYear() {
            return year;
        }

        public int getMonth() {
            return month;
        }

        public int getDate() {
            return date;
        }
    }
}
