/*
 * Gathers stateless static helpers, several used by the model classes: runtime-permission checks
 * and requests, number, duration and relative-time text, digit conversion, conversion to the
 * Jalali calendar through JalaliCalendar, and device checks. The two date helpers parse the same
 * yyyy-MM-dd'T'HH:mm:ss pattern as GMT, and the text helpers pair computed numbers with fixed
 * suffix strings.
 */
package com.ralnomex.talk24.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.inputmethod.InputMethodManager;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class Helper {
    /**
     * Equals the four permissions checked and requested below.
     */
    public static final int NECESSARY_PERMISSIONS_COUNT = 4;
    /**
     * Request code passed to requestPermissions, so the activity's result callback can recognize
     * the reply.
     */
    public static final int REQUEST_NECESSARY_PERMISSIONS = 10;

    public static boolean areNecessaryPermissionsAllowed(Activity activity) {
        // Below Android M this short-circuits to true; from M on, false is returned as soon as any
        // one of the four permissions is not granted.
        if (isAndroidMOrHigher() && (ContextCompat.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, "android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, "android.permission.USE_SIP") != PackageManager.PERMISSION_GRANTED)) {
            return false;
        }
        return true;
    }

    public static String formatNumber(int number) {
        // Uses the default locale's integer format, so 1234567 becomes 1,234,567 in an English
        // locale.
        return NumberFormat.getIntegerInstance().format(number);
    }

    public static String formatNumber(String number) {
        // Integer.valueOf throws NumberFormatException for non-integer text or text outside the
        // int range.
        return NumberFormat.getIntegerInstance().format(Integer.valueOf(number)).trim();
    }

    /**
     * An empty string or an unparseable date gives a placeholder. Otherwise one unit is chosen for
     * the time elapsed since dateString: days if at least one, else hours, else minutes, with
     * withoutAgo choosing between two suffix forms.
     */
    public static String getDateDifference(String dateString, boolean withoutAgo) {
        Date date;
        if (dateString.equals("")) {
            return "--";
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date now = new Date();
        try {
            date = simpleDateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            return "--";
        }
        // For example, 26 hours 30 minutes gives days 1, hours 2 and minutes 30, and only days is
        // used.
        long time = now.getTime() - date.getTime();
        long minutes = (time / 60000) % 60;
        long hours = (time / 3600000) % 24;
        long days = time / 86400000;
        StringBuilder sb;
        if (days >= 1) {
            // Exactly one day returns the same fixed string whatever withoutAgo is.
            if (days == 1) {
                return "\u062f\u06cc\u0631\u0648\u0632";
            }
            if (withoutAgo) {
                sb = new StringBuilder();
                sb.append(days);
                sb.append(" \u0631\u0648\u0632");
            } else {
                sb = new StringBuilder();
                sb.append(days);
                sb.append(" \u0631\u0648\u0632 \u0642\u0628\u0644");
            }
            return sb.toString();
        } else if (hours >= 1) {
            if (hours == 1) {
                if (withoutAgo) {
                    return "\u06cc\u06a9 \u0633\u0627\u0639\u062a";
                }
                return "\u06cc\u06a9 \u0633\u0627\u0639\u062a \u0642\u0628\u0644";
            } else if (withoutAgo) {
                sb = new StringBuilder();
                sb.append(hours);
                sb.append(" \u0633\u0627\u0639\u062a");
            } else {
                sb = new StringBuilder();
                sb.append(hours);
                sb.append(" \u0633\u0627\u0639\u062a \u0642\u0628\u0644");
            }
            return sb.toString();
        } else if (minutes <= 1) {
            return "\u0644\u062d\u0638\u0627\u062a\u06cc \u0642\u0628\u0644";
        } else {
            if (withoutAgo) {
                sb = new StringBuilder();
                sb.append(minutes);
                sb.append(" \u062f\u0642\u06cc\u0642\u0647");
            } else {
                sb = new StringBuilder();
                sb.append(minutes);
                sb.append("  \u062f\u0642\u06cc\u0642\u0647 \u0642\u0628\u0644");
            }
            return sb.toString();
        }
    }

    /**
     * Truncates to whole seconds, then splits into minutes and leftover seconds. It shows seconds
     * only under a minute, minutes only when the leftover seconds are zero, and both otherwise;
     * for example, 125000 gives 2 and 5.
     */
    public static String getDuration(long millis) {
        String suffix;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
        long minutes = TimeUnit.SECONDS.toMinutes(seconds);
        long remainingSeconds = seconds % 60;
        String minutesText = String.valueOf(minutes);
        String secondsText = String.valueOf(remainingSeconds);
        StringBuilder sb;
        if (minutes == 0) {
            sb = new StringBuilder();
            sb.append(secondsText);
            suffix = " \u062b\u0627\u0646\u06cc\u0647";
        } else if (remainingSeconds == 0) {
            sb = new StringBuilder();
            sb.append(minutesText);
            suffix = " \u062f\u0642\u06cc\u0642\u0647";
        } else {
            sb = new StringBuilder();
            sb.append(minutesText);
            sb.append("\u062f\u0642\u06cc\u0642\u0647 \u0648");
            sb.append(secondsText);
            suffix = "\u062b\u0627\u0646\u06cc\u0647";
        }
        sb.append(suffix);
        return sb.toString();
    }

    // Converts Arabic-Indic and extended Arabic-Indic (Persian) digits to ASCII digits
    public static String getEnglishDigits(String text) {
        // Each char maps to exactly one char, so the output length matches the input; for example,
        // 1633 minus 1584 gives 49, which is '1'.
        char[] chars = new char[text.length()];
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c >= 1632 && c <= 1641) {
                c = (char) (c - 1584);
            } else if (c >= 1776 && c <= 1785) {
                c = (char) (c - 1728);
            }
            chars[i] = c;
            i++;
        }
        return new String(chars);
    }

    public static String getPersianDigits(String text) {
        // Indexed by digit value: an ASCII digit c is replaced by entry c minus 48, so '3' (51)
        // picks index 3, and every other character is copied unchanged.
        char[] digits = {'\u0660', '\u0661', '\u0662', '\u0663', '\u06f4', '\u06f5', '\u06f6', '\u0667', '\u0668', '\u0669'};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            try {
                sb.append(text.charAt(i) >= '0' && text.charAt(i) <= '9' ? digits[text.charAt(i) - 48] : text.charAt(i));
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Parses as GMT but reads the fields from a Calendar in the default time zone, so the day can
     * shift near midnight. Unparseable input is returned unchanged.
     */
    public static String gregorianToShamsi(String date) {
        Date parsedDate;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            parsedDate = simpleDateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parsedDate);
        // Calendar.MONTH is zero-based and is passed through as it is; one is added to the
        // returned month for output.
        JalaliCalendar.YearMonthDate jalali = JalaliCalendar.toJalali(new JalaliCalendar.YearMonthDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)));
        int month = jalali.getMonth() + 1;
        int year = jalali.getYear();
        // a month value of 12 rolls over to the first month of the next year
        if (jalali.getMonth() == 12) {
            year = jalali.getYear() + 1;
            month = 1;
        }
        // Output is year/month/day with no zero padding.
        StringBuilder sb = new StringBuilder();
        sb.append(year);
        sb.append("/");
        sb.append(month);
        sb.append("/");
        sb.append(jalali.getDate());
        return sb.toString();
    }

    /**
     * Does nothing when no view has focus, because the window token comes from the focused view.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    private static boolean isAndroidMOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        assert connectivityManager != null;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static void requestNecessaryPermissions(Activity activity) {
        // Requests the four permissions that areNecessaryPermissionsAllowed checks, tagged with
        // REQUEST_NECESSARY_PERMISSIONS.
        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE", "android.permission.USE_SIP"}, REQUEST_NECESSARY_PERMISSIONS);
    }
}
