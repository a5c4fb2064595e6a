package com.lanrilix.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanrilix.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 97;
  public static final String VERSION_NAME = "6.0.0";
  public static final String IntercomAppId = "YOUR_INTERCOM_APP_ID";
  public static final String IntercomKey = "YOUR_INTERCOM_ANDROID_SDK_KEY";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
