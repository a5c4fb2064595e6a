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
     * Maps 0 to TYPE_RAW, 1 to TYPE_DERIVED and any other value, negatives included, to UNKNOWN.
     */
    public static String getDataSourceTypeString(int i) {
        String dataSourceTypeString;
        if (i != 0) {
            if (i != 1) {
                dataSourceTypeString = DataSourceType.UNKNOWN.toString();
                return dataSourceTypeString;
            }
            dataSourceTypeString = DataSourceType.TYPE_DERIVED.toString();
            return dataSourceTypeString;
        }
        dataSourceTypeString = DataSourceType.TYPE_RAW.toString();
        return dataSourceTypeString;
    }

    /**
     * Only the Wi-Fi and mobile transports are checked, and either one being connected is enough;
     * other transports are not considered.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo activeNetworkInfo2 = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if ((activeNetworkInfo == null || !activeNetworkInfo.isConnected()) && (activeNetworkInfo2 == null || !activeNetworkInfo2.isConnected())) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * With no React context the event is dropped silently; emit failures are only logged, so
     * callers never see an error.
     */
    public static void sendEvent(ReactContext reactContext, WritableMap writableMap) {
        if (reactContext == null) {
            return;
        }
        try {
            ((DeviceEventManagerModule.RCTDeviceEventEmitter) reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class))
                    .emit("RNGoogleFit", writableMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends {google_fit: {connection_status, error}}; connectionStatus must not be null, but str
     * may be.
     */
    public static void callbackConnectionStatus(Callback callback, ConnectionStatus connectionStatus, String str) {
        if (callback == null) {
            return;
        }
        WritableMap createMap = new WritableNativeMap();
        WritableMap createMap2 = new WritableNativeMap();
        createMap2.putString("connection_status", connectionStatus.toString());
        createMap2.putString("error", str);
        createMap.putMap("google_fit", createMap2);
        invokeCallBack(callback, createMap);
    }

    public static void callbackSyncData(Callback callback, DailyCallback dailyCallback) {
        if (callback == null) {
            return;
        }
        WritableMap createMap = new WritableNativeMap();
        // The payload is a JSON string under "data", not a nested map, so the JS side has to parse
        // it.
        createMap.putString("data", new Gson().toJson(dailyCallback));
        invokeCallBack(callback, createMap);
    }

    /**
     * Sends {str: {success: z}} and, only when z is false, a top-level "error" beside it rather
     * than inside the nested map.
     */
    public static void callBackSyncData(Callback callback, boolean z, String str, String str2) {
        if (callback == null) {
            return;
        }
        WritableMap createMap = new WritableNativeMap();
        WritableMap createMap2 = new WritableNativeMap();
        createMap2.putBoolean("success", z);
        if (!z) {
            createMap.putString("error", str2);
        }
        createMap.putMap(str, createMap2);
        invokeCallBack(callback, createMap);
    }

    /**
     * A React Native callback may be invoked only once; a second call, or any other invoke
     * failure, is caught and only logged.
     */
    public static void invokeCallBack(Callback callback, WritableMap writableMap) {
        try {
            callback.invoke(writableMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads str as UTC and writes the same instant back in the same pattern in the device's zone;
     * an unparseable string throws ParseException.
     */
    public static String getFormattedTimeDate(String str) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.FORMAT_DATE_UTC, Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date parse = simpleDateFormat.parse(str);
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(Constants.FORMAT_DATE_UTC, Locale.ENGLISH);
        simpleDateFormat2.setTimeZone(TimeZone.getDefault());
        return parse != null ? simpleDateFormat2.format(parse) : str;
    }

    public static long getMillisecondUtc(String str) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.FORMAT_DATE_UTC, Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date parse = simpleDateFormat.parse(str);
        return parse != null ? parse.getTime() : -1L;
    }

    public static long getMillisecond(String str) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.FORMAT_DATE_UTC_WITH_TIMEZONE, Locale.ENGLISH);
        // UTC applies to any field the pattern does not fix itself.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date parse = simpleDateFormat.parse(str);
        return parse != null ? parse.getTime() : -1L;
    }

    /**
     * Epoch milliseconds are rendered in the device's current zone, so the same value prints
     * differently on devices in different zones.
     */
    public static String getFormattedTimeDate(long j) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.FORMAT_DATE_UTC_WITH_TIMEZONE, Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        return simpleDateFormat.format(new Date(j));
    }

    /**
     * Days are compared in the device's default zone, so 23:30 and 00:30 local are different days
     * even though they are an hour apart.
     */
    public static boolean isSameDay(long j, long j2) {
        return atStartOfDay(new Date(j)).equals(atStartOfDay(new Date(j2)));
    }

    public static Date getNextDay(Date date) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        // Adds one calendar day and keeps the wall-clock time, so across a daylight-saving change
        // the gap is 23 or 25 hours rather than 24.
        instance.add(Calendar.DAY_OF_MONTH, 1);
        return instance.getTime();
    }

    /**
     * Last millisecond of the day in the device's default zone, giving an inclusive range together
     * with atStartOfDay.
     */
    public static Date atEndOfDay(Date date) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        instance.set(Calendar.HOUR_OF_DAY, 23);
        instance.set(Calendar.MINUTE, 59);
        instance.set(Calendar.SECOND, 59);
        instance.set(Calendar.MILLISECOND, 999);
        return instance.getTime();
    }

    public static Date atStartOfDay(Date date) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        return instance.getTime();
    }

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

    public static String getCurrentUTCTime() {
        Date time = Calendar.getInstance().getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.FORMAT_DATE_UTC, Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(time);

    }

    /**
     * With a null context or listener it returns without calling the listener, so the caller gets
     * no result at all.
     */
    public static void getAccessToken(Context context, GetAccessTokenListener listener) {
        if (context == null || listener == null) {
            return;
        }
        WritableNativeMap writableMap = new WritableNativeMap();
        writableMap.putString("service", "");
        writableMap.putString("storage", "KeystoreAESCBC");

        // Text for the prompt the keychain module may show when reading the entry.
        WritableNativeMap authenticationPromptParam = new WritableNativeMap();
        authenticationPromptParam.putString("title", "Key Chain");
        authenticationPromptParam.putString("subtitle", "Key Chain");
        authenticationPromptParam.putString("description", "Get access token");
        authenticationPromptParam.putString("cancel", "Cancel");

        writableMap.putMap("authenticationPrompt", authenticationPromptParam);
        try {
            ReactApplicationContext sourceContext = new ReactApplicationContext(context);
            // The keychain read runs on a new thread, so the listener is not called on the
            // caller's thread.
            Thread thread = new Thread(() -> {
               final KeychainModuleBuilder keychainModuleBuilder = new KeychainModuleBuilder();
               final KeychainModule keychainModule = keychainModuleBuilder.withReactContext(sourceContext).build();
               keychainModule.getGenericPasswordForOptions(writableMap, new PromiseImpl(objects -> {
                   // Only that it resolved is logged; the values hold the stored token.
                   Log.d("getAccessToken", "resolve");
                   if (objects == null || objects.length == 0) {
                       listener.onFailure(context.getString(R.string.access_keychain_failed));
                       return;
                   }
                   Object o = objects[0];
                   if (o instanceof WritableMap) {
                       WritableMap w = (WritableMap) o;
                       String result = w.getString("password");
                       // A stored entry with no password is reported as success with an empty
                       // token.
                       listener.onSuccess(result != null ? result : "");
                   } else {
                       // The keychain resolves false when no token is stored.
                       listener.onFailure(context.getString(R.string.access_keychain_failed));
                   }
               }, objects -> {
                   Log.d("getAccessToken", "reject: " + Arrays.toString(objects));
                   // The failure message is the rejection values joined as array text, not a
                   // localized string.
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
