// Stand-in for react-native-keychain's KeychainModule: generic passwords kept in the app's SharedPreferences.
package com.oblador.keychain;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

public class KeychainModule {
    private static final String STORAGE = "KeystoreAESCBC";
    private final SharedPreferences prefs;

    KeychainModule(ReactApplicationContext reactContext) {
        prefs = reactContext.getSharedPreferences("RN_KEYCHAIN", Context.MODE_PRIVATE);
    }

    private static String service(ReadableMap options) {
        String service = options == null ? null : options.getString("service");
        return service == null ? "" : service;
    }

    /** Resolves {service, username, password, storage}, or false when nothing is stored. */
    public void getGenericPasswordForOptions(ReadableMap options, Promise promise) {
        String service = service(options);
        String password = prefs.getString(service + ":p", null);
        if (password == null) {
            promise.resolve(false);
            return;
        }
        WritableMap credentials = new WritableNativeMap();
        credentials.putString("service", service);
        credentials.putString("username", prefs.getString(service + ":u", ""));
        credentials.putString("password", password);
        credentials.putString("storage", STORAGE);
        promise.resolve(credentials);
    }

    /** Stores one entry; the JS app calls it after sign-in. Resolves {service, storage}. */
    public void setGenericPasswordForOptions(ReadableMap options, String username, String password, Promise promise) {
        String service = service(options);
        // The username and password are kept as plain strings in SharedPreferences, though the
        // result names KeystoreAESCBC storage, whereas the real module encrypts them with an
        // Android Keystore key.
        prefs.edit().putString(service + ":u", username).putString(service + ":p", password).apply();
        WritableMap result = new WritableNativeMap();
        result.putString("service", service);
        result.putString("storage", STORAGE);
        promise.resolve(result);
    }
}
