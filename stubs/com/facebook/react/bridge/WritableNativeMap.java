// Stand-in for React Native's WritableNativeMap, over a plain Java map; toString shows it as JSON.
package com.facebook.react.bridge;

import com.google.gson.GsonBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
    final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public String getString(String name) {
        // A missing key gives null here and other values give their text, whereas React Native's
        // map throws.
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public void putMap(String key, ReadableMap value) {
        values.put(key, value == null ? null : ((WritableNativeMap) value).values);
    }

    @Override
    public void putArray(String key, ReadableArray value) {
        values.put(key, value == null ? null : ((WritableNativeArray) value).values);
    }

    @Override
    public String toString() {
        return new GsonBuilder().serializeNulls().create().toJson(values);
    }
}
