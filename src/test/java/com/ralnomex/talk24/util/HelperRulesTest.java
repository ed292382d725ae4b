package com.ralnomex.talk24.util;

import org.junit.Test;

import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/* The text rules of util.Helper: Jalali dates, digits, durations, numbers. */
public class HelperRulesTest {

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
