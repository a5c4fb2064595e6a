// Stand-in for React Native's WritableNativeArray, over a plain Java list; toString shows it as JSON.
package com.facebook.react.bridge;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
    final List<Object> values = new ArrayList<>();

    @Override
    public void pushMap(ReadableMap map) {
        values.add(map == null ? null : ((WritableNativeMap) map).values);
    }

    @Override
    public String toString() {
        return new GsonBuilder().serializeNulls().create().toJson(values);
    }
}
