package com.lanrilix.android.googlefit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lanrilix.android.googlefit";
  public static final String BUILD_TYPE = "release";
  public static final String BASE_URL_API = "https://app.fitness-sync.example/appv2/";
  public static final String ApiVer = "2.0.6";
  public static final String AppVer = "MVMAPP; android; 6.0.0-and97-ios3";
}
