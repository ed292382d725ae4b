package com.ralnomex.talk24.util;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/* The text rules of util.Helper: Jalali dates, digits, durations, date differences, numbers. */
public class HelperRulesTest {
    private static final long MIN = 60000, HOUR = 60 * MIN, DAY = 24 * HOUR;

    @Test
    public void gregorianDatesBecomeJalali() {
        String[][] cases = {
                {"2024-03-20T12:00:00", "1403/1/1"},   // Nowruz, first year of the 4-year cycle
                {"2019-03-21T12:00:00", "1398/1/1"},   // Nowruz in a later year of the cycle
                {"2024-03-19T12:00:00", "1402/12/29"}, // the day before Nowruz: last of Esfand
                {"2024-09-21T12:00:00", "1403/6/31"},  // last day of the 31-day half
                {"2024-10-22T12:00:00", "1403/8/1"},   // second half: Mehr has 30 days
        };
        for (String[] c : cases) assertEquals(c[0], c[1], Helper.gregorianToShamsi(c[0]));
        // No input reaches the month-12 roll-over in gregorianToShamsi: toJalali's months are 0..11.
    }

    @Test
    public void gmtTimeIsShownInTheLocalDay() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
        try {
            // 21:00 GMT is 00:30 of the next day in Tehran.
            assertEquals("1403/1/1", Helper.gregorianToShamsi("2024-03-19T21:00:00"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void digitsConvertBothWays() {
        assertEquals("\u0660\u0661\u0662\u0663\u06f4\u06f5\u06f6\u0667\u0668\u0669 - :",
                Helper.getPersianDigits("0123456789 - :"));
        // Arabic-Indic and Persian digits at both ends of their ranges; their neighbours stay.
        assertEquals("0909x\u065f\u066a\u06ef\u06fa",
                Helper.getEnglishDigits("\u0660\u0669\u06f0\u06f9x\u065f\u066a\u06ef\u06fa"));
    }

    @Test
    public void durationsInMinutesAndSeconds() {
        assertEquals("45 \u062b\u0627\u0646\u06cc\u0647", Helper.getDuration(45000));
        assertEquals("2 \u062f\u0642\u06cc\u0642\u0647", Helper.getDuration(120000));
        assertEquals("2\u062f\u0642\u06cc\u0642\u0647 \u06485\u062b\u0627\u0646\u06cc\u0647", Helper.getDuration(125000));
    }

    @Test
    public void dateDifferenceTexts() {
        String ago = " \u0642\u0628\u0644", day = " \u0631\u0648\u0632", hour = " \u0633\u0627\u0639\u062a",
                minute = " \u062f\u0642\u06cc\u0642\u0647";
        Object[][] cases = {
                {DAY + 2 * HOUR, false, "\u062f\u06cc\u0631\u0648\u0632"},  // yesterday
                {3 * DAY + 2 * HOUR, false, "3" + day + ago},
                {3 * DAY + 2 * HOUR, true, "3" + day},
                {HOUR + 30 * MIN, false, "\u06cc\u06a9" + hour + ago},      // one hour
                {HOUR + 30 * MIN, true, "\u06cc\u06a9" + hour},
                {5 * HOUR + 10 * MIN, false, "5" + hour + ago},
                {5 * HOUR + 10 * MIN, true, "5" + hour},
                {30000L, true, "\u0644\u062d\u0638\u0627\u062a\u06cc" + ago}, // moments ago
                {20 * MIN + 30000, false, "20" + minute + ago},
                {20 * MIN + 30000, true, "20" + minute},
        };
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        for (Object[] c : cases) {
            String date = gmt.format(new Date(System.currentTimeMillis() - (Long) c[0]));
            // runs of spaces count as one (the minutes-ago text has two before its unit)
            assertEquals(c[0] + "/" + c[1], c[2], Helper.getDateDifference(date, (Boolean) c[1]).replaceAll(" +", " "));
        }
        assertEquals("--", Helper.getDateDifference("", false));
    }

    @Test
    public void numbersGetThousandSeparators() {
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            assertEquals("1,250,000", Helper.formatNumber(1250000));
            assertEquals("20,000", Helper.formatNumber("20000")); // a rial price less its last digit
        } finally {
            Locale.setDefault(saved);
        }
    }
}
