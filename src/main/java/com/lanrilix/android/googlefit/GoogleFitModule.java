/*
 * Exposes Google Fit connection and data-sync actions to React Native JavaScript under the module
 * name RNGoogleFit. Each JS call becomes a call on one GoogleFitManager, and each listener result
 * is passed back to a JS callback. The manager lives in a static field, so every module instance
 * shares it. Only initModule and clearModule create it, from the current activity, and most other
 * entry points answer with the something_went_wrong string while it is still null. Status changes
 * go through the manager along with a status post to a server, and a confirmed connect or certain
 * status checks start a data sync.
 */
package com.lanrilix.android.googlefit;

import android.text.TextUtils;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.lanrilix.android.googlefit.data_type.ConnectionStatus;
import com.lanrilix.android.googlefit.enum_data.DailyCallbackError;
import com.lanrilix.android.googlefit.listeners.ConnectionStatusListener;
import com.lanrilix.android.googlefit.listeners.GetAccessTokenListener;
import com.lanrilix.android.googlefit.listeners.GoogleFitAPIListener;
import com.lanrilix.android.googlefit.listeners.PostDataToServerListener;
import com.lanrilix.android.googlefit.listeners.PostStatusToServerListener;
import com.lanrilix.android.googlefit.models.DailyCallback;
import com.lanrilix.android.googlefit.models.FitData;
import com.lanrilix.android.googlefit.models.FitDataDaily;
import com.lanrilix.android.googlefit.utils.Utils;

import java.util.List;

/**
 * Registers itself as a lifecycle listener in initialize, but all three host hooks at the end are
 * empty.
 */
public class GoogleFitModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    private final ReactContext reactNativeContext;
    /**
     * Static so it is shared by every module instance; it is assigned only in initModule and
     * clearModule and never set back to null here.
     */
    public static GoogleFitManager googleFitManager;
    public static final String REACT_MODULE = "RNGoogleFit";

    public GoogleFitModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactNativeContext = reactContext;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Listen on Activity Event
        getReactApplicationContext().addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return REACT_MODULE;
    }

    /**
     * A null callback makes this method and callbackError silent no-ops, which lets the async
     * listeners below call them without their own null check.
     */
    private void callbackDataSuccess(Callback callback, List<FitDataDaily> fitDataList) {
        if (callback == null) {
            return;
        }
        Utils.callbackSyncData(callback, new DailyCallback(true, fitDataList));
    }

    private void callbackError(Callback callback, String error) {
        if (callback == null) {
            return;
        }
        Utils.callbackSyncData(callback, new DailyCallback(false, error));
    }

    @ReactMethod
    public void getConnectionStatus(String des, final Callback callback) {
        if (reactNativeContext == null || callback == null) {
            return;
        }
        if (googleFitManager == null) {
            callback.invoke(reactNativeContext.getString(R.string.something_went_wrong));
            return;
        }
        // The status reaches JS only through Utils.callbackConnectionStatus; a failed status check
        // is not reported directly but first triggers a post of a disabled status to the server.
        googleFitManager.getConnectionStatus(reactNativeContext, des, new ConnectionStatusListener() {
                    @Override
                    public void onSuccessGetConnectionStatus(ConnectionStatus status, String message) {
                        Utils.callbackConnectionStatus(callback, status, message);
                        // A pending sync runs only when the status is enabled, des is null or
                        // empty, and the manager's toggle flag is set; the flag is cleared before
                        // the sync starts, so a repeat check under the same conditions does not
                        // sync again.
                        if (status == ConnectionStatus.enabled
                                && TextUtils.isEmpty(des)
                                && googleFitManager.isToggleSyncData()) {
                            googleFitManager.setToggleSyncData(false);
                            // Passing null means no JS callback receives the result of this sync.
                            syncGoogleFitDataToServer(null);
                        }
                    }

                    @Override
                    public void onFailureConnectionStatus(String message) {
                        googleFitManager.postStatusToServer(reactNativeContext,
                                ConnectionStatus.disabled,
                                new PostStatusToServerListener() {
                                    @Override
                                    public void onSuccessPostStatusToServer(boolean isDisabled, String message) {
                                        Utils.callbackConnectionStatus(callback,
                                                isDisabled ? ConnectionStatus.disabled : ConnectionStatus.enabled,
                                                message);
                                    }

                                    @Override
                                    public void onFailedPostStatusToServer(String error) {
                                        // If the disabled status cannot be posted, JS is told the
                                        // connection is still enabled, along with the error text.
                                        Utils.callbackConnectionStatus(callback,
                                                ConnectionStatus.enabled,
                                                error);
                                    }
                                });
                    }
                }
        );
    }

    @ReactMethod
    public void connectToGoogleFit(final Callback changeStatusCallback) {
        if (reactNativeContext == null || changeStatusCallback == null) {
            return;
        }
        if (googleFitManager == null) {
            changeStatusCallback.invoke(reactNativeContext.getString(R.string.something_went_wrong));
            return;
        }
        // Connecting is given the current activity, while disconnect and revoke are given a
        // context.
        googleFitManager.connectAndPostStatusGoogleFit(getCurrentActivity(), new PostStatusToServerListener() {
            @Override
            public void onSuccessPostStatusToServer(boolean isEnabled, String message) {
                ConnectionStatus status = isEnabled ? ConnectionStatus.enabled : ConnectionStatus.disabled;
                Utils.callbackConnectionStatus(changeStatusCallback, status, message);
                // Only after a confirmed enable is auto-sync switched on and an immediate sync
                // started with no listener.
                if (isEnabled) {
                    googleFitManager.enableSyncGGFitData();
                    googleFitManager.syncGGFitDataToServer(null);
                }
            }

            @Override
            public void onFailedPostStatusToServer(String error) {
                Utils.callbackConnectionStatus(changeStatusCallback, ConnectionStatus.disabled, error);
            }
        });
    }

    @ReactMethod
    public void disconnectGoogleFit(final Callback callback) {
        if (reactNativeContext == null || callback == null) {
            return;
        }
        if (googleFitManager == null) {
            callback.invoke(reactNativeContext.getString(R.string.something_went_wrong));
            return;
        }
        googleFitManager.disconnectAndPostStatusGoogleFit(getReactApplicationContext(), new PostStatusToServerListener() {
            @Override
            public void onSuccessPostStatusToServer(boolean isDisabled, String message) {
                ConnectionStatus status = isDisabled ? ConnectionStatus.disabled : ConnectionStatus.enabled;
                Utils.callbackConnectionStatus(callback, status, message);
                // A confirmed disconnect turns auto-sync off; a failed post leaves it as is and
                // reports enabled with the error text.
                if (isDisabled) {
                    googleFitManager.disableSyncGGFitData();
                }
            }

            @Override
            public void onFailedPostStatusToServer(String error) {
                Utils.callbackConnectionStatus(callback, ConnectionStatus.enabled, error);
            }
        });
    }

    @ReactMethod
    public void asyncSyncAndReturnTotalDataNow(final Callback callback) {
        if (reactNativeContext == null || callback == null) {
            return;
        }
        if (googleFitManager == null) {
            callbackError(callback, DailyCallbackError.INITIAL_FAILED.toString());
            return;
        }
        // The status check gets the fixed non-empty des "ConnectionScreen"; every failure reaches
        // JS as a failed DailyCallback carrying a DailyCallbackError name.
        googleFitManager.getConnectionStatus(reactNativeContext, "ConnectionScreen", new ConnectionStatusListener() {
            @Override
            public void onSuccessGetConnectionStatus(ConnectionStatus status, String message) {
                if (status == ConnectionStatus.enabled) {
                    // Only the daily-total result or a failure reaches the callback; per-record
                    // success is dropped, so JS hears back once daily totals are posted or the
                    // sync fails.
                    googleFitManager.syncGGFitDataToServer(new PostDataToServerListener() {
                        @Override
                        public void onSuccessPostDataToServer(List<FitData> fitDataList) {
                        }

                        @Override
                        public void onSuccessPostDailyTotalToServer(List<FitDataDaily> fitDataList) {
                            callbackDataSuccess(callback, fitDataList);
                        }

                        @Override
                        public void onFailedPostDataToServer(String error) {
                            callbackError(callback, error);
                        }
                    }, true);
                } else {
                    callbackError(callback, DailyCallbackError.GOOGLE_FIT_IS_DISABLED.toString());
                }
            }

            @Override
            public void onFailureConnectionStatus(String message) {
                callbackError(callback, DailyCallbackError.CHECK_STATUS_FAILED.toString());
            }
        });
    }


    @ReactMethod
    public void revokeAccessGoogleFit(final Callback callback) {
        if (reactNativeContext == null || callback == null) {
            return;
        }
        if (googleFitManager == null) {
            callback.invoke(reactNativeContext.getString(R.string.something_went_wrong));
            return;
        }
        // Revoke follows the same rules as disconnect: a confirmed result turns auto-sync off, and
        // a failed post reports enabled with the error text.
        googleFitManager.revokeAndPostStatusGoogleFit(reactNativeContext, new PostStatusToServerListener() {
            @Override
            public void onSuccessPostStatusToServer(boolean isDisabled, String message) {
                ConnectionStatus status = isDisabled ? ConnectionStatus.disabled : ConnectionStatus.enabled;
                Utils.callbackConnectionStatus(callback, status, message);
                if (isDisabled) {
                    googleFitManager.disableSyncGGFitData();
                }
            }

            @Override
            public void onFailedPostStatusToServer(String error) {
                Utils.callbackConnectionStatus(callback, ConnectionStatus.enabled, error);
            }
        });
    }

    @ReactMethod
    public void syncGoogleFitDataToServer(final Callback callback) {
        // Unlike most entry points, a null callback is allowed here, which is how
        // getConnectionStatus starts a background sync; a null manager is reported only when a
        // callback exists.
        if (reactNativeContext == null) {
            return;
        }
        if (googleFitManager == null) {
            if (callback != null) {
                callback.invoke(reactNativeContext.getString(R.string.something_went_wrong));
            }
            return;
        }
        googleFitManager.syncGGFitDataToServer(new PostDataToServerListener() {
            @Override
            public void onSuccessPostDataToServer(List<FitData> fitDataList) {
                // Each outcome is sent as a success flag plus a label: google_fit for per-record
                // data, google_fit_daily_total for daily totals, and error together with the error
                // text.
                Utils.callBackSyncData(callback, true, "google_fit", null);
            }

            @Override
            public void onSuccessPostDailyTotalToServer(List<FitDataDaily> fitDataList) {
                Utils.callBackSyncData(callback, true, "google_fit_daily_total", null);
            }

            @Override
            public void onFailedPostDataToServer(String error) {
                Utils.callBackSyncData(callback, false, "error", error);
            }
        });
    }

    @ReactMethod
    public void enableAutoSyncData(final Callback callback) {
        // This method and disableAutoSyncData answer {success: true} right after flipping the
        // manager's auto-sync flag, without waiting on any listener.
        if (googleFitManager == null) {
            callback.invoke(reactNativeContext.getString(R.string.something_went_wrong));
            return;
        }
        googleFitManager.enableSyncGGFitData();

        WritableMap res = new WritableNativeMap();
        res.putBoolean("success", true);
        callback.invoke(res);
    }

    @ReactMethod
    public void disableAutoSyncData(final Callback callback) {
        if (googleFitManager == null) {
            callback.invoke(reactNativeContext.getString(R.string.something_went_wrong));
            return;
        }
        googleFitManager.disableSyncGGFitData();

        WritableMap res = new WritableNativeMap();
        res.putBoolean("success", true);
        callback.invoke(res);
    }

    @ReactMethod
    public void updateAccessToken(ReadableMap profile) {
        if (profile == null || googleFitManager == null) {
            return;
        }
        // The token is taken from the profile's password entry; a null or empty value leaves the
        // current token unchanged.
        if (profile.getString("password") == null || TextUtils.isEmpty(profile.getString("password"))) {
            return;
        }
        googleFitManager.setAccessToken(profile.getString("password"));
    }

    @ReactMethod
    public void initModule(final Callback callback) {
        // Creates the shared manager once from the current activity; later calls reuse it even if
        // the activity has since changed.
        if (googleFitManager == null) {
            googleFitManager = new GoogleFitManager(getCurrentActivity());
        }

        // The callback gets {success: true} after the token is stored, or {error: message} if
        // fetching fails; either way the manager now exists, so other entry points stop reporting
        // something_went_wrong.
        Utils.getAccessToken(getReactApplicationContext(), new GetAccessTokenListener() {
            @Override
            public void onSuccess(String accessToken) {
                googleFitManager.setAccessToken(accessToken);
                WritableMap res = new WritableNativeMap();
                res.putBoolean("success", true);
                callback.invoke(res);
            }

            @Override
            public void onFailure(String error) {
                WritableMap res = new WritableNativeMap();
                res.putString("error", error);
                callback.invoke(res);
            }
        });
    }

    @ReactMethod
    public void clearModule() {
        // The manager is created here if needed, so a reset can run before initModule. The reset
        // blanks the token, turns auto-sync off, sets daily-total collection back to enabled and
        // disconnects the Fit SDK, ignoring every listener result.
        if (googleFitManager == null) {
            googleFitManager = new GoogleFitManager(getCurrentActivity());
        }

        googleFitManager.setAccessToken("");
        googleFitManager.disableSyncGGFitData();
        Pref.setEnableCollectDailyTotal(getReactApplicationContext(), true);

        googleFitManager.disconnectGoogleFitSDK(getReactApplicationContext(), new GoogleFitAPIListener() {
            @Override
            public void onGoogleFitConnected(boolean isConnected, String message) {

            }

            @Override
            public void onGoogleFitDisconnected(boolean success, String message) {

            }

            @Override
            public void onPermission(boolean success, String message) {

            }
        });
    }

    @ReactMethod
    public void enableDailyTotal() {
        // This method and disableDailyTotal only write the flag that
        // Pref.isEnableCollectDailyTotal reads back.
        Pref.setEnableCollectDailyTotal(getReactApplicationContext(), true);
    }

    @ReactMethod
    public void disableDailyTotal() {
        Pref.setEnableCollectDailyTotal(getReactApplicationContext(), false);
    }

    /**
     * Lifecycle events are received but not acted on.
     */
    @Override
    public void onHostResume() {

    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {

    }
}
