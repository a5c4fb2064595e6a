/*
 * Reads and writes the Google Fit settings kept in one private SharedPreferences file named by
 * Constants.PREF_NAME: the auto-sync flag, the first local sync time, the last synced daily-total
 * time, the daily-total collection flag and the periodic time. Every accessor handles a null
 * context by returning a default (false, an empty string or Constants.DEFAULT_PERIODIC_TIME) or by
 * skipping the write. Writes use apply, which saves to disk asynchronously but updates the
 * in-memory values at once, so a read right after a write sees the new value.
 */
package com.lanrilix.android.googlefit;

import android.content.Context;
import android.content.SharedPreferences;

public class Pref {
    /**
     * Each call looks the file up again; Android caches the instance per name, so repeated lookups
     * return the same object.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isSyncGoogleFitData(Context applicationContext) {
        if (applicationContext == null) {
            return false;
        }
        SharedPreferences prefs = getSharedPreferences(applicationContext);
        // Defaults to false, so auto-sync stays off until updateSyncGoogleFitData stores true.
        return prefs.getBoolean(Constants.SYNC_GOOGLE_FIT_DATA, false);
    }

    public static void updateSyncGoogleFitData(Context applicationContext, boolean isEnable) {
        if (applicationContext == null) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences(applicationContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Constants.SYNC_GOOGLE_FIT_DATA, isEnable);
        editor.apply();
    }

    public static String getLocalLatestSyncTime(Context applicationContext) {
        if (applicationContext == null) {
            return "";
        }
        SharedPreferences prefs = getSharedPreferences(applicationContext);
        return prefs.getString(Constants.LOCAL_LAST_SYNC_TIME, "");
    }

    public static void saveLocalLatestSyncTime(Context applicationContext, String localSyncTime) {
        if (applicationContext == null || localSyncTime == null) {
            return;
        }
        // The value is written once: it is stored only while nothing is saved yet. For example,
        // with nothing stored, "  abc " is saved as "abc", and every later call returns here
        // without writing.
        String currentLocalLatestSyncTime = getLocalLatestSyncTime(applicationContext);
        if (!currentLocalLatestSyncTime.equals("")) {
            // don't need to update this time anymore
            return;
        }

        SharedPreferences prefs = getSharedPreferences(applicationContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Constants.LOCAL_LAST_SYNC_TIME, localSyncTime.trim());
        editor.apply();
    }

    public static String getLatestSyncDailyTotalTime(Context applicationContext) {
        if (applicationContext == null) {
            return "";
        }
        SharedPreferences prefs = getSharedPreferences(applicationContext);
        return prefs.getString(Constants.LAST_SYNCED_DAILY_TOTAL_UTC, "");
    }

    public static void saveLatestSyncDailyTotalTime(Context applicationContext, String syncedTime) {
        if (applicationContext == null || syncedTime == null) {
            return;
        }

        SharedPreferences prefs = getSharedPreferences(applicationContext);
        SharedPreferences.Editor editor = prefs.edit();
        // Every T is replaced with a space before trimming, so "10T20 " is stored as "10 20";
        // unlike the local sync time, this value is overwritten on each call.
        editor.putString(Constants.LAST_SYNCED_DAILY_TOTAL_UTC, syncedTime.replace("T", " ").trim());
        editor.apply();
    }

    public static boolean isEnableCollectDailyTotal(Context applicationContext) {
        if (applicationContext == null) {
            return false;
        }
        SharedPreferences prefs = getSharedPreferences(applicationContext);
        // Defaults to false until a value is stored; clearModule and enableDailyTotal store true.
        return prefs.getBoolean(Constants.DAILY_TOTAL_GOOGLE_FIT, false);
    }

    public static void setEnableCollectDailyTotal(Context applicationContext, boolean isDailyTotal) {
        if (applicationContext == null) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences(applicationContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Constants.DAILY_TOTAL_GOOGLE_FIT, isDailyTotal);
        editor.apply();
    }

    public static long getPeriodicTime(Context applicationContext) {
        if (applicationContext == null) {
            return Constants.DEFAULT_PERIODIC_TIME;
        }
        SharedPreferences prefs = getSharedPreferences(applicationContext);
        // Falls back to Constants.DEFAULT_PERIODIC_TIME both for a null context and when no value
        // has been saved.
        return prefs.getLong(Constants.PERIODIC_TIME_GOOGLE_FIT, Constants.DEFAULT_PERIODIC_TIME);
    }

    public static void savePeriodicTime(Context applicationContext, long periodicTime) {
        if (applicationContext == null) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences(applicationContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Constants.PERIODIC_TIME_GOOGLE_FIT, periodicTime);
        editor.apply();
    }
}
