package com.lanrilix.android.googlefit;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.lanrilix.android.googlefit.data_type.ConnectionStatus;
import com.lanrilix.android.googlefit.enum_data.DailyCallbackError;
import com.lanrilix.android.googlefit.helpers.GoogleFitHelper;
import com.lanrilix.android.googlefit.listeners.ConnectionStatusListener;
import com.lanrilix.android.googlefit.listeners.GetDataGGFitListener;
import com.lanrilix.android.googlefit.listeners.GoogleFitAPIListener;
import com.lanrilix.android.googlefit.listeners.PostDataToServerListener;
import com.lanrilix.android.googlefit.listeners.PostStatusToServerListener;
import com.lanrilix.android.googlefit.models.FitData;
import com.lanrilix.android.googlefit.models.FitDataDaily;

import java.util.List;

/**
 * Wraps the shared GoogleFitHelper instance for one activity. The googleFitAPIListener field is
 * overwritten by each connect or sync call, so later calls report to whichever listener was stored
 * last.
 */
public class GoogleFitManager {

    private final Activity activity;
    private final GoogleFitHelper googleFitHelper;
    private GoogleFitAPIListener googleFitAPIListener;
    private boolean toggleSyncData = false;

    public GoogleFitManager(Activity mActivity) {
        activity = mActivity;
        // Every manager shares one helper, and each constructor sets up the SDK on it again with
        // its own activity.
        googleFitHelper = GoogleFitHelper.getInstance();
        googleFitHelper.setupGoogleFitSDK(activity);
    }

    /**
     * Does nothing until a connect or sync method has stored a listener. It then reports to that
     * most recent listener.
     */
    public void checkConnectAndAccessGoogleFit(int reqCode) {
        if (activity != null && googleFitAPIListener != null)
            googleFitHelper.checkConnectAndAccessGoogleFit(reqCode, activity, googleFitAPIListener);
    }

    /**
     * Disconnect from Google Fit SDK
     * @param mActivity the activity as context
     * @param googleFitAPIListener for callback
     */
    public void disconnectGoogleFitSDK(Context mActivity, GoogleFitAPIListener googleFitAPIListener) {
        if (mActivity != null && googleFitHelper != null && googleFitAPIListener != null)
            googleFitHelper.disconnectGoogleFitSDK(mActivity, googleFitAPIListener);
    }

    /**
     * Disconnect from Google Fit SDK and Post connection status to server
     * @param mActivity the activity as context
     * @param listener callback to use when success and failure.
     */
    public void disconnectAndPostStatusGoogleFit(Context mActivity, PostStatusToServerListener listener) {
        // mActivity is checked but only used for the status post. The disconnect itself runs on
        // the stored activity.
        if (mActivity != null && activity != null && googleFitHelper != null && listener != null) {
            googleFitHelper.disconnectGoogleFitSDK(activity, new GoogleFitAPIListener() {
                @Override
                public void onGoogleFitConnected(boolean appHasPermission, String message) {

                }

                @Override
                public void onPermission(boolean appHasPermission, String message) {
                    // Any permission callback during disconnect counts as a failed status post.
                    listener.onFailedPostStatusToServer(message);
                }

                @Override
                public void onGoogleFitDisconnected(boolean success, String message) {
                    if (success) {
                        // The disabled status is posted only after the SDK reports a successful
                        // disconnect.
                        postStatusToServer(mActivity, ConnectionStatus.disabled, listener);
                    } else {
                        listener.onFailedPostStatusToServer(message);
                    }
                }
            });
        }
    }

    /**
     * Revoke all permissions has been granted & disconnect from Google Fit SDK
     */
    public void revokeGoogleFitSDK(Context mActivity, GoogleFitAPIListener googleFitAPIListener) {
        if (mActivity != null && googleFitHelper != null && googleFitAPIListener != null) {
            googleFitHelper.revokeGoogleFitSDK(mActivity, googleFitAPIListener);
        }
    }

    /**
     * Revoke all permissions has been granted & disconnect from Google Fit SDK and Post connection status to server
     * @param listener callback to use when success and failure.
     */
    public void revokeAndPostStatusGoogleFit(Context mActivity, PostStatusToServerListener listener) {
        // As with disconnect, the revoke runs on the stored activity, and mActivity is only used
        // for the status post.
        if (mActivity != null && activity != null && googleFitHelper != null && listener != null) {
            googleFitHelper.revokeGoogleFitSDK(activity, new GoogleFitAPIListener() {

                @Override
                public void onGoogleFitConnected(boolean appHasPermission, String message) {

                }

                @Override
                public void onPermission(boolean appHasPermission, String message) {
                    listener.onFailedPostStatusToServer(message);
                }

                @Override
                public void onGoogleFitDisconnected(boolean success, String message) {
                    if (success) {
                        // The disabled status is posted only after the revoke succeeds.
                        postStatusToServer(mActivity, ConnectionStatus.disabled, listener);
                    } else {
                        listener.onFailedPostStatusToServer(message);
                    }
                }
            });
        }
    }

    /**
     * Effectively enable/turn on sync function
     * After calling this function, the background data sync worker is started
     */
    public void enableSyncGGFitData() {
        // The sync preference is written before the worker starts.
        if (activity != null && googleFitHelper != null) {
            Pref.updateSyncGoogleFitData(activity, true);
            googleFitHelper.startGetDataWorker(activity);
        }
    }

    /**
     * Effectively disable/turn off sync function
     * After calling this function, background data sync task will be cancelled
     */
    public void disableSyncGGFitData() {
        // The reverse of enableSyncGGFitData: the worker is cancelled first, then the preference
        // is cleared.
        if (activity != null && googleFitHelper != null) {
            googleFitHelper.cancelGetDataWorker(activity);
            Pref.updateSyncGoogleFitData(activity, false);
        }
    }

    /**
     * Connect to Google Fit SDK.
     * @param googleFitAPIListener callback to use when user has authenticated with Google Fit.
     */
    public void connectGoogleFit(GoogleFitAPIListener googleFitAPIListener) {
        if (activity != null && googleFitHelper != null && googleFitAPIListener != null)
            googleFitHelper.connectGoogleFitSDK(activity, googleFitAPIListener);
    }

    /**
     * Connect to Google Fit SDK, and then post connection status to the server.
     * @param mActivity the activity as context
     * @param listener for callback to use when user has authenticated with Google Fit.
     */
    public void connectAndPostStatusGoogleFit(Activity mActivity, PostStatusToServerListener listener) {
        if (mActivity != null && googleFitHelper != null && listener != null) {
            // Replaces the stored listener, so a later checkConnectAndAccessGoogleFit also reports
            // through this status-posting flow.
            googleFitAPIListener = new GoogleFitAPIListener() {

                @Override
                public void onGoogleFitConnected(boolean appHasPermission, String message) {
                    if (appHasPermission) {
                        // The enabled status is posted only when permission was granted. Unlike
                        // connectGoogleFitWithoutPostStatus, sync is not enabled here.
                        postStatusToServer(mActivity, ConnectionStatus.enabled, listener);
                    } else {
                        listener.onFailedPostStatusToServer(message);
                    }
                }

                @Override
                public void onPermission(boolean appHasPermission, String message) {
                    listener.onFailedPostStatusToServer(message);
                }

                @Override
                public void onGoogleFitDisconnected(boolean success, String message) {

                }
            };
            googleFitHelper.connectGoogleFitSDK(mActivity, googleFitAPIListener);
        }
    }

    /**
     * Connect to Google Fit SDK only, without posting the status to the server
     * @param mActivity the activity as context
     * @param listener callback to use when user has authenticated with Google Fit.
     */
    public void connectGoogleFitWithoutPostStatus(Activity mActivity, ConnectionStatusListener listener) {
        if (mActivity != null && googleFitHelper != null && listener != null) {
            // Replaces the stored listener, as connectAndPostStatusGoogleFit does.
            googleFitAPIListener = new GoogleFitAPIListener() {

                @Override
                public void onGoogleFitConnected(boolean appHasPermission, String message) {
                    if (appHasPermission) {
                        // Sync is switched on before the listener hears enabled, so the worker is
                        // already started when the caller reacts.
                        enableSyncGGFitData();
                        listener.onSuccessGetConnectionStatus(ConnectionStatus.enabled, message);
                    } else {
                        listener.onFailureConnectionStatus(message);
                    }
                }

                @Override
                public void onPermission(boolean appHasPermission, String message) {
                    listener.onFailureConnectionStatus(message);
                }

                @Override
                public void onGoogleFitDisconnected(boolean success, String message) {

                }
            };
            googleFitHelper.connectGoogleFitSDK(mActivity, googleFitAPIListener);
        }
    }

    public void syncGGFitDataToServer(PostDataToServerListener listener) {
        syncGGFitDataToServer(listener, false);
    }

    /**
     * Sync data from Google Fit SDK to the server
     * @param listener callback to use when success and failure
     * @param isForcedSync whether to force the sync
     */
    public void syncGGFitDataToServer(PostDataToServerListener listener, boolean isForcedSync) {
        if (activity != null && googleFitHelper != null) {
            GetDataGGFitListener ggFitListener = new GetDataGGFitListener() {
                @Override
                public void onSuccessGetGoogleFitData(List<FitData> fitData) {
                    // The raw-data path posts without isForcedSync; only the daily-total path
                    // passes it on.
                    googleFitHelper.postDataToServer(activity, fitData, listener);
                }

                @Override
                public void onSuccessGetDailyTotal(List<FitDataDaily> fitData) {
                    // A null or empty daily list is never posted. It is reported as DATA_EMPTY
                    // instead.
                    if (fitData != null && fitData.size() != 0) {
                        googleFitHelper.postDailyTotalToServer(activity, fitData, listener, isForcedSync);
                    } else {
                        if (listener != null) {
                            listener.onFailedPostDataToServer(DailyCallbackError.DATA_EMPTY.toString());
                        }
                    }
                }

                @Override
                public void onFailedGetGoogleFitData(Exception e) {
                    // An ApiException with status code SIGN_IN_REQUIRED is reported as
                    // NOT_ACCESS_GOOGLE_FIT. Any other exception is passed on with its message.
                    if (e instanceof ApiException) {
                        ApiException ex = (ApiException) e;
                        if (ex.getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED) {
                            if (listener != null) {
                                listener.onFailedPostDataToServer(DailyCallbackError.NOT_ACCESS_GOOGLE_FIT.toString());
                            }
                        } else if (listener != null) {
                            listener.onFailedPostDataToServer(e.getMessage());
                        }
                    } else if (listener != null) {
                        listener.onFailedPostDataToServer(e.getMessage());
                    }
                }
            };

            googleFitAPIListener = new GoogleFitAPIListener() {
                @Override
                public void onGoogleFitConnected(boolean appHasPermission, String message) {
                    if (appHasPermission) {
                        enableSyncGGFitData();
                        googleFitHelper.accessGoogleFit(activity, ggFitListener, isForcedSync);
                    } else {
                        if (listener != null) {
                            listener.onFailedPostDataToServer(DailyCallbackError.NOT_ACCESS_GOOGLE_FIT.toString());
                        }
                    }
                }

                // In this flow, a disconnect or permission callback means data could not be read,
                // so both report NOT_ACCESS_GOOGLE_FIT.
                @Override
                public void onGoogleFitDisconnected(boolean success, String message) {
                    if (listener != null) {
                        listener.onFailedPostDataToServer(DailyCallbackError.NOT_ACCESS_GOOGLE_FIT.toString());
                    }
                }

                @Override
                public void onPermission(boolean appHasPermission, String message) {
                    if (listener != null) {
                        listener.onFailedPostDataToServer(DailyCallbackError.NOT_ACCESS_GOOGLE_FIT.toString());
                    }
                }
            };

            // With access already granted, data is fetched directly. The listener built above is
            // still stored in the field even when it goes unused.
            boolean appHasPermission = googleFitHelper.checkAccessGoogleFit(activity);
            if (appHasPermission) {
                googleFitHelper.accessGoogleFit(activity, ggFitListener, isForcedSync);
            } else {
                // Access is missing, so connect first. The stored listener's onGoogleFitConnected
                // enables sync and then fetches with the same ggFitListener and isForcedSync.
                connectGoogleFit(googleFitAPIListener);
            }
        }
    }

    /**
     * Subscribes to fitness data recording through the helper
     */
    public void subscribeToFitnessData() {
        // Only if data sync is enabled
        if (Pref.isSyncGoogleFitData(activity)) {
            if (googleFitHelper != null) {
                googleFitHelper.subscribeToFitnessData(activity);
            }
        }
    }

    public boolean isEnableSyncData() {
        return Pref.isSyncGoogleFitData(activity);
    }

    /**
     * Get the connection status of Google Fit from the server
     *
     * @param des when empty and access is missing, a connection to Google Fit is requested
     */
    // 1. Get the connection status from the server
    // 2. If the connection is enabled, check whether the app has access to Google Fit
    // 2a. If YES, enable sync (when des is given) and report enabled
    // 2b. If NO and des is empty, connect to Google Fit; otherwise report enabled
    // 3. If the connection is disabled, report disabled and cancel the data worker
    public void getConnectionStatus(Context mActivity, String des, ConnectionStatusListener listener) {
        if (mActivity != null && googleFitHelper != null && listener != null) {
            googleFitHelper.getStatusFromServer(mActivity, new ConnectionStatusListener() {
                @Override
                public void onSuccessGetConnectionStatus(ConnectionStatus connectionStatus, String message) {
                    if (connectionStatus == ConnectionStatus.enabled) {
                        boolean isConnectGoogleFit = googleFitHelper.checkAccessGoogleFit(mActivity);
                        if (isConnectGoogleFit) {
                            // A non-empty des turns sync on when access already exists. An empty
                            // des only reports the status.
                            if (!TextUtils.isEmpty(des)) {
                                enableSyncGGFitData();
                            }
                            listener.onSuccessGetConnectionStatus(ConnectionStatus.enabled, message);
                        } else {
                            // With an empty des and no access, toggleSyncData is raised and the
                            // connect flow takes over the reply. The listener then gets enabled on
                            // granted permission and a failure otherwise.
                            if (TextUtils.isEmpty(des)) {
                                toggleSyncData = true;
                                // Connects through the stored activity rather than mActivity.
                                connectGoogleFitWithoutPostStatus(activity, listener);
                            } else {
                                // A non-empty des reports enabled even though the app lacks Google
                                // Fit access.
                                listener.onSuccessGetConnectionStatus(ConnectionStatus.enabled, message);
                            }
                        }
                    } else {
                        // A server status other than enabled is reported as disabled, and the
                        // background worker is cancelled.
                        listener.onSuccessGetConnectionStatus(ConnectionStatus.disabled, message);
                        googleFitHelper.cancelGetDataWorker(mActivity);
                    }
                }

                @Override
                public void onFailureConnectionStatus(String message) {
                    // Server errors are passed through unchanged.
                    listener.onFailureConnectionStatus(message);
                }
            });
        }
    }

    /**
     * Post Google Fit connection status to the server
     * You need to provide a listener callback for notification when data has been posted
     * @param mActivity the activity as context
     * @param connectionStatus connected status of Google Fit
     * @param listener for callback when status has been posted to the server
     */
    public void postStatusToServer(Context mActivity,
                                   ConnectionStatus connectionStatus,
                                   PostStatusToServerListener listener) {
        // The listener is not checked here; it goes to the helper as given, possibly null.
        if (mActivity != null && googleFitHelper != null && connectionStatus != null) {
            googleFitHelper.postStatusToServer(mActivity, connectionStatus, listener);
        }
    }

    public void setAccessToken(String accessToken) {
        if (googleFitHelper != null) {
            // The token is stored on the shared helper, so it applies to every manager using that
            // instance.
            googleFitHelper.accessToken = accessToken;
        }
    }

    public int getRequestGoogleSignInCode() {
        return Constants.GOOGLE_FIT_PERMISSIONS_REQUEST_CODE;
    }

    /**
     * Only getConnectionStatus sets this to true; it is cleared only through setToggleSyncData.
     */
    public boolean isToggleSyncData() {
        return toggleSyncData;
    }

    public void setToggleSyncData(boolean toggleSyncData) {
        this.toggleSyncData = toggleSyncData;
    }
}
