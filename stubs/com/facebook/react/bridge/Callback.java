// Stand-in for React Native's bridge Callback (React Native's Android library is not served here).
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
