// Stand-in for react-native-keychain's KeychainModuleBuilder (an npm package of React Native code, not served here).
package com.oblador.keychain;

import com.facebook.react.bridge.ReactApplicationContext;

public class KeychainModuleBuilder {
    private ReactApplicationContext reactContext;

    public KeychainModuleBuilder withReactContext(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
        return this;
    }

    public KeychainModule build() {
        return new KeychainModule(reactContext);
    }
}
