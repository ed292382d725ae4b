/*
 * Holds process-wide shared state: the "pairs" preferences, Settings, Endpoints and the build
 * date, all set up once by initialize. These static fields stay null until initialize runs, so it
 * must be called before anything reads them. A guard flag turns repeat calls into no-ops.
 */
package com.ralnomex.talk24;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralnomex.talk24.service.MyFirebaseInstanceIDService;
import com.ralnomex.talk24.service.MyFirebaseMessagingService;
import com.ralnomex.talk24.util.PrefHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Helper {
    private static boolean initialized = false;

    public static SharedPreferences pairs;
    public static Settings settings;
    public static Endpoints endpoints;
    public static String buildDateString;
    public static Date buildDate;

    /**
     * Expects year-month-day, a literal T, then hours:minutes:seconds. A parse failure is
     * swallowed, which leaves buildDate null while buildDateString keeps the raw resource text.
     */
    private static void initBuildDate(Context context) {
        buildDateString = context.getString(R.string.release_date);

        try {
            SimpleDateFormat releaseFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            Helper.buildDate = releaseFormat.parse(Helper.buildDateString);
        } catch (Exception e) {
        }
    }

    /**
     * Must run after pairs is assigned in initialize. If Settings construction throws, settings
     * stays null.
     */
    private static void initSetting(Context context) {
        try {
            settings = new Settings(pairs);
        } catch (Exception e) {
        }
    }

    public static void initialize(Context context) {
        if (Helper.initialized) {
            return;
        }

        Helper.pairs = context.getSharedPreferences("pairs", Context.MODE_PRIVATE);
        Helper.endpoints = new Endpoints(context);
        Helper.initBuildDate(context);
        Helper.initSetting(context);
        Helper.startServices(context);
        PrefHelper.getInstance().setContext(context);
        // Set last, so if any step above throws, the flag stays false and the next call repeats
        // the whole sequence.
        Helper.initialized = true;
    }

    private static void startServices(Context context) {
        context.startService(new Intent(context, MyFirebaseMessagingService.class));
        context.startService(new Intent(context, MyFirebaseInstanceIDService.class));
    }
}
