// Stand-in for React Native's ViewManager (this library has no views).
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
