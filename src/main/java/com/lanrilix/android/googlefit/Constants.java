/*
 * Holds the shared values used by the Google Fit code: a request code, a set of string keys, a
 * retry limit, a default period in milliseconds and three date-format patterns.
 */
package com.lanrilix.android.googlefit;

public class Constants {
    public static final int GOOGLE_FIT_PERMISSIONS_REQUEST_CODE = 1000;
    public static String PREF_NAME = "my_virtual";
    public static String SYNC_GOOGLE_FIT_DATA = "sync_google_fit_data";
    public static String STATUS_SERVER = "status_server";
    public static String STATUS_GOOGLE_FIT = "status_google_fit";
    public static String ACCESS_TOKEN = "access_token";
    public static String PERIODIC_TIME_GOOGLE_FIT = "periodic_time_google_fit";
    public static String DATA_FAILED_GOOGLE_FIT = "data_failed_google_fit";
    public static String DAILY_TOTAL_GOOGLE_FIT = "daily_total_google_fit";
    public static String LAST_REPORT_TIME = "last_report_time";
    public static String LOCAL_LAST_SYNC_TIME = "local_last_sync_time";
    public static String LAST_SYNCED_DAILY_TOTAL_UTC = "last_synced_daily_total_utc";
    /**
     * Upper bound on attempts, set to 3.
     */
    public static int MAX_RETRIES = 3;
    /**
     * Evaluates to 15 * 60 * 1000 = 900000 milliseconds, that is fifteen minutes; the L suffix
     * makes the product a long.
     */
    public static Long DEFAULT_PERIODIC_TIME = 15*60*1000L; // Phút * 60s * 1000ms --> milisecond = 15'
    public static String FORMAT_DATE_UTC = "yyyy-MM-dd HH:mm:ss";
    public static String FORMAT_DATE_UTC_WITHOUT_TIME = "yyyy-MM-dd";
    /**
     * In date-pattern syntax the quoted 'T' is a literal letter and Z is a numeric zone offset.
     */
    public static String FORMAT_DATE_UTC_WITH_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ss Z";


}
