/*
 * Static helpers for the Google Fit bridge. They name data source types, check connectivity, send
 * events and React Native callbacks built from nested maps, convert between date strings, epoch
 * milliseconds and local day bounds, and read the stored access token from the keychain on a
 * background thread. The class keeps no state: each call builds its own formatter, calendar or
 * map, so the methods can be called in any order. Every callback helper sends its result through
 * invokeCallBack, which prints an exception from the callback instead of passing it on.
 */
package com.lanrilix.android.googlefit.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.fitness.data.DataSource;
import com.google.gson.Gson;
import com.lanrilix.android.googlefit.Constants;
import com.lanrilix.android.googlefit.R;
import com.lanrilix.android.googlefit.data_type.ConnectionStatus;
import com.lanrilix.android.googlefit.data_type.DataSourceType;
import com.lanrilix.android.googlefit.listeners.GetAccessTokenListener;
import com.lanrilix.android.googlefit.models.DailyCallback;
import com.oblador.keychain.KeychainModule;
import com.oblador.keychain.KeychainModuleBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {
    /**
     * Maps DataSource.TYPE_RAW and TYPE_DERIVED to the matching DataSourceType name; any other
     * int, such as a negative value, gives UNKNOWN.
     */
    public static String getDataSourceTypeString(int type) {
        if (type != DataSource.TYPE_RAW) {
            if (type != DataSource.TYPE_DERIVED) {
                return DataSourceType.UNKNOWN.toString();
            }
            return DataSourceType.TYPE_DERIVED.toString();
        }
        return DataSourceType.TYPE_RAW.toString();
    }

    /**
     * Only the Wi-Fi and mobile network types are queried; any exception, such as a null context,
     * is printed and gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Returns false only when both types are null or disconnected; for example, Wi-Fi null
            // and mobile connected gives true.
            if ((wifiInfo == null || !wifiInfo.isConnected()) && (mobileInfo == null || !mobileInfo.isConnected())) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends writableMap to JavaScript listeners under the event name "RNGoogleFit"; a null context
     * does nothing, and an error while sending is printed rather than thrown.
     */
    public static void sendEvent(ReactContext reactContext, WritableMap writableMap) {
        if (reactContext == null) {
            return;
        }
        try {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("RNGoogleFit", writableMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends {google_fit: {connection_status, error}}; connectionStatus must not be null, but error
     * may be.
     */
    public static void callbackConnectionStatus(Callback callback, ConnectionStatus connectionStatus, String error) {
        if (callback == null) {
            return;
        }
        WritableMap result = new WritableNativeMap();
        WritableMap googleFit = new WritableNativeMap();
        googleFit.putString("connection_status", connectionStatus.toString());
        googleFit.putString("error", error);
        result.putMap("google_fit", googleFit);
        invokeCallBack(callback, result);
    }

    /**
     * dailyCallback is turned into a JSON string by Gson and put under "data", so JavaScript gets
     * a string to parse rather than a nested map.
     */
    public static void callbackSyncData(Callback callback, DailyCallback dailyCallback) {
        if (callback == null) {
            return;
        }
        WritableMap result = new WritableNativeMap();
        result.putString("data", new Gson().toJson(dailyCallback));
        invokeCallBack(callback, result);
    }

    /**
     * Sends {key: {success}} and, only when success is false, a top-level "error" beside it rather
     * than inside the nested map.
     */
    public static void callBackSyncData(Callback callback, boolean success, String key, String error) {
        if (callback == null) {
            return;
        }
        WritableMap result = new WritableNativeMap();
        WritableMap status = new WritableNativeMap();
        status.putBoolean("success", success);
        if (!success) {
            result.putString("error", error);
        }
        result.putMap(key, status);
        invokeCallBack(callback, result);
    }

    /**
     * The callback must be non-null here, because only the callers check for null; an exception
     * from invoke is printed and not rethrown.
     */
    public static void invokeCallBack(Callback callback, WritableMap writableMap) {
        try {
            callback.invoke(writableMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads utcTime as UTC and writes the same instant back in the same pattern in the device's
     * zone; an unparseable string throws ParseException.
     */
    public static String getFormattedTimeDate(String utcTime) throws ParseException {
        SimpleDateFormat utcFormat = new SimpleDateFormat(Constants.FORMAT_DATE_UTC, Locale.ENGLISH);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Parsing in the UTC zone makes the string's clock time count as UTC before the instant is
        // shifted to the device zone below.
        Date date = utcFormat.parse(utcTime);
        SimpleDateFormat localFormat = new SimpleDateFormat(Constants.FORMAT_DATE_UTC, Locale.ENGLISH);
        localFormat.setTimeZone(TimeZone.getDefault());
        return date != null ? localFormat.format(date) : utcTime;
    }

    /**
     * Gives epoch milliseconds for a FORMAT_DATE_UTC string read as UTC; -1 is returned only when
     * parse yields null, and a malformed string throws instead.
     */
    public static long getMillisecondUtc(String utcTime) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.FORMAT_DATE_UTC, Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = simpleDateFormat.parse(utcTime);
        return date != null ? date.getTime() : -1L;
    }

    /**
     * Like getMillisecondUtc but with the pattern that includes a zone; the UTC default applies
     * only to fields whose text carries no zone of its own.
     */
    public static long getMillisecond(String time) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.FORMAT_DATE_UTC_WITH_TIMEZONE, Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = simpleDateFormat.parse(time);
        return date != null ? date.getTime() : -1L;
    }

    /**
     * Formats an instant in the device zone with the zone-bearing pattern, so the text records
     * which offset it was written in.
     */
    public static String getFormattedTimeDate(long millis) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.FORMAT_DATE_UTC_WITH_TIMEZONE, Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        return simpleDateFormat.format(new Date(millis));
    }

    /**
     * Both instants are cut to local midnight and compared; for example, 23:30 and 00:10 of the
     * next day give different midnights and return false.
     */
    public static boolean isSameDay(long first, long second) {
        return atStartOfDay(new Date(first)).equals(atStartOfDay(new Date(second)));
    }

    /**
     * Adds one calendar day and keeps the time of day; Calendar carries into the next month or
     * year, so Jan 31 becomes Feb 1.
     */
    public static Date getNextDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * Returns the last millisecond, 23:59:59.999, of the date's day in the device's default zone.
     */
    public static Date atEndOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * Returns local midnight of the date's day; isSameDay relies on two times in one day giving
     * equal results.
     */
    public static Date atStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The current time is formatted in UTC and parsed back, so the result keeps only the precision
     * that FORMAT_DATE_UTC writes; if parsing fails the -1 start value is returned.
     */
    public static long getCurrentMiliUTCTime() {
        Date time = Calendar.getInstance().getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.FORMAT_DATE_UTC, Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String format = simpleDateFormat.format(time);
        long millisecondUtc = -1;
        try {
            millisecondUtc = getMillisecondUtc(format);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millisecondUtc;
    }

    /**
     * Returns the current instant as FORMAT_DATE_UTC text in UTC; this pairs with
     * getMillisecondUtc and getFormattedTimeDate(String).
     */
    public static String getCurrentUTCTime() {
        Date time = Calendar.getInstance().getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.FORMAT_DATE_UTC, Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(time);

    }

    /**
     * Returns at once. The token reaches the listener later, on a new thread, through the keychain
     * promise. A failure while setting up, before the thread starts, is reported on the caller's
     * thread by the catch block. A null context or listener ends the call without any callback.
     */
    public static void getAccessToken(Context context, GetAccessTokenListener listener) {
        if (context == null || listener == null) {
            return;
        }
        WritableNativeMap writableMap = new WritableNativeMap();
        writableMap.putString("service", "");
        writableMap.putString("storage", "KeystoreAESCBC");

        WritableNativeMap authenticationPromptParam = new WritableNativeMap();
        authenticationPromptParam.putString("title", "Key Chain");
        authenticationPromptParam.putString("subtitle", "Key Chain");
        authenticationPromptParam.putString("description", "Get access token");
        authenticationPromptParam.putString("cancel", "Cancel");

        writableMap.putMap("authenticationPrompt", authenticationPromptParam);
        try {
            // The plain Context is wrapped because the keychain module is built from a React
            // context; the wrapper is made here, outside the thread, so an error in making it
            // reaches the catch block.
            ReactApplicationContext sourceContext = new ReactApplicationContext(context);
            Thread thread = new Thread(() -> {
               final KeychainModuleBuilder keychainModuleBuilder = new KeychainModuleBuilder();
               final KeychainModule keychainModule = keychainModuleBuilder.withReactContext(sourceContext).build();
               // The options map picks the storage type and the prompt text; the first promise
               // function handles resolve and the second handles reject.
               keychainModule.getGenericPasswordForOptions(writableMap, new PromiseImpl(objects -> {
                   // Only that it resolved is logged; the values hold the stored token.
                   Log.d("getAccessToken", "resolve");
                   if (objects == null || objects.length == 0) {
                       listener.onFailure(context.getString(R.string.access_keychain_failed));
                       return;
                   }
                   Object o = objects[0];
                   if (o instanceof WritableMap) {
                       // A resolved map holds the token under "password"; a missing password is
                       // sent as an empty string rather than as a failure.
                       WritableMap w = (WritableMap) o;
                       String result = w.getString("password");
                       listener.onSuccess(result != null ? result : "");
                   } else {
                       // The keychain resolves false when no token is stored.
                       listener.onFailure(context.getString(R.string.access_keychain_failed));
                   }
               }, objects -> {
                   // The reject arguments are joined by Arrays.toString and used as the failure
                   // message as they are.
                   Log.d("getAccessToken", "reject: " + Arrays.toString(objects));
                   listener.onFailure(Arrays.toString(objects));
               }));
            });
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFailure(context.getString(R.string.access_keychain_failed));
        }
    }

}
