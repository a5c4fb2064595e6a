/*
 * Connects the app to Google Fit, reads step, distance and calorie history for each day since the
 * last sync, and posts that data and a connection status to the app's server through ServerAPI.
 * setupGoogleFitSDK must be called on the singleton first, because it sets serverAPI,
 * fitnessOptions and account, and the server, read, connect and revoke methods depend on those
 * fields. A sync runs accessGoogleFit, then getLastSyncedTimeFromServer, then
 * requestDataGoogleFit(String). That last step splits the time from the start point to now into
 * day ranges held in requestList and starts one History API read per range. The listener gets the
 * merged result once every range is filled. The caller then posts it with postDataToServer or
 * postDailyTotalToServer, which share the static isSyncing flag; a daily post can also reschedule
 * the WorkManager job through checkPeriodicTime.
 */
package com.lanrilix.android.googlefit.helpers;

import android.Manifest;
import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.lanrilix.android.googlefit.Constants;
import com.lanrilix.android.googlefit.Dependence;
import com.lanrilix.android.googlefit.Pref;
import com.lanrilix.android.googlefit.R;
import com.lanrilix.android.googlefit.data_type.ConnectionStatus;
import com.lanrilix.android.googlefit.enum_data.DailyCallbackError;
import com.lanrilix.android.googlefit.listeners.ConnectionStatusListener;
import com.lanrilix.android.googlefit.listeners.GetDataGGFitListener;
import com.lanrilix.android.googlefit.listeners.GoogleFitAPIListener;
import com.lanrilix.android.googlefit.listeners.PostDataToServerListener;
import com.lanrilix.android.googlefit.listeners.PostStatusToServerListener;
import com.lanrilix.android.googlefit.models.DailyResponse;
import com.lanrilix.android.googlefit.models.FitData;
import com.lanrilix.android.googlefit.models.FitDataDaily;
import com.lanrilix.android.googlefit.models.GoogleFitDataRequest;
import com.lanrilix.android.googlefit.models.PostStatusBody;
import com.lanrilix.android.googlefit.models.StatusResponse;
import com.lanrilix.android.googlefit.network.ServerAPI;
import com.lanrilix.android.googlefit.permission.PermissionCallback;
import com.lanrilix.android.googlefit.permission.PermissionUtil;
import com.lanrilix.android.googlefit.utils.Utils;
import com.lanrilix.android.googlefit.worker.GoogleFitWorkerManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GoogleFitHelper {
    /**
     * Static guard shared by both post methods. It is set to true just before a post is enqueued
     * and set back to false in each callback. While it is true, a second post call returns at once
     * and its listener is never called.
     */
    public static Boolean isSyncing = false;
    private static final String TAG = "GoogleFitHelper";
    /**
     * Lazily created by getInstance. Every caller shares this one object's account,
     * fitnessOptions, serverAPI and requestList.
     */
    private static GoogleFitHelper instance;
    private ServerAPI serverAPI;
    /**
     * Day ranges of the sync in progress. Each read callback fills data or dataDaily on its own
     * entry, and the check methods scan the whole list. Starting a new sync replaces the list, so
     * a callback still pending from an earlier sync writes into an entry that is no longer in it.
     */
    private ArrayList<GoogleFitDataRequest> requestList = null;

    /**
     * Set from GoogleSignIn.getAccountForExtension. It is refreshed by initGoogleAccountAccess and
     * checkAccessGoogleFit, and is passed to every Fitness client call.
     */
    public GoogleSignInAccount account;
    /**
     * Read grants asked for at sign-in. It stays null until setupGoogleFitSDK runs;
     * connectGoogleFitSDK and revokeGoogleFitSDK return early while it is null.
     */
    public FitnessOptions fitnessOptions;
    public String accessToken;

    private GoogleFitHelper() {

    }

    /**
     * Init GoogleFit SDK with Context
     *
     * @param context
     */
    public void setupGoogleFitSDK(Context context) {
        // Dependence.getInstance() runs first so that the static Dependence.serverAPI is set
        // before it is read here. Every server method in this class dereferences serverAPI, so
        // this setup must come before any of them.
        Dependence.getInstance();
        serverAPI = Dependence.serverAPI;
        initGoogleAccountAccess(context);
    }

    private void initGoogleAccountAccess(Context context) {
        // Read-only grants for raw step deltas, aggregated step deltas and distance deltas.
        // hasPermissions and requestPermissions in this class check and ask for exactly this set.
        fitnessOptions = FitnessOptions.builder()
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
                .build();

        // The returned account is used for the Fitness clients. Whether the grant is actually held
        // is checked separately with GoogleSignIn.hasPermissions.
        account = GoogleSignIn.getAccountForExtension(context, fitnessOptions);
    }

    /**
     * No locking is used. The first call creates the instance, and every later call returns that
     * same object.
     */
    public static GoogleFitHelper getInstance() {
        if (instance == null) {
            instance = new GoogleFitHelper();
        }
        return instance;
    }


    /**
     * Post data to Server
     *
     * @param context
     * @param fitDataList
     * @param listener
     */
    public void postDataToServer(Context context, List<FitData> fitDataList, PostDataToServerListener listener) {
        // A null list or context returns without calling the listener.
        if (fitDataList == null || context == null) {
            return;
        }
        // An empty list has nothing to post, so the sync is done.
        if (fitDataList.size() == 0) {
            if (listener != null)
                listener.onSuccessPostDataToServer(fitDataList);
            return;
        }
        // When there is no network, the listener gets a localized message and nothing is sent.
        if (!Utils.isNetworkAvailable(context)) {
            if (listener != null)
                listener.onFailedPostDataToServer(context.getString(R.string.internet_connection_failed));
            return;
        }

        // A post is already in flight, so this call ends with no callback at all.
        if(isSyncing){
            return;
        }

        // The flag is set before enqueueing, so any post call made before the response arrives is
        // dropped.
        isSyncing = true;
        // Execute the call asynchronously with retry
        Call<ResponseBody> call = serverAPI.postDataToServer(fitDataList);
        // APIHelper.enqueueWithRetry drives the call. Each callback clears isSyncing before
        // notifying the listener, so the listener can start another post from inside its callback.
        APIHelper.enqueueWithRetry(call, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                isSyncing = false;
                if (response.isSuccessful()) {
                    if (listener != null) {
                        listener.onSuccessPostDataToServer(fitDataList);
                    }
                } else {
                    if (listener != null) {
                        // For a non-2xx response, the HTTP reason phrase is passed on as the
                        // error.
                        listener.onFailedPostDataToServer(response.message());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                isSyncing = false;
                if (listener != null) {
                    listener.onFailedPostDataToServer(t.getMessage());
                }
            }
        });
    }

    /**
     * Post daily total
     */

    public void postDailyTotalToServer(Context context, List<FitDataDaily> data, PostDataToServerListener listener, boolean isForcedSyncing) {
      // A null list or context returns without a callback. Unlike postDataToServer, an empty list
      // is still sent to the server.
      if (data == null || context == null) {
          return;
      }
        if (!Utils.isNetworkAvailable(context)) {
            if (listener != null) {
                // Daily errors are reported as the DailyCallbackError constant's toString text
                // rather than a localized string, so listeners can match on the enum.
                listener.onFailedPostDataToServer(DailyCallbackError.NO_INTERNET_CONNECTION.toString());
            }
            return;
        }

      // Shares the guard with postDataToServer: while either post is in flight, this call returns
      // with no callback.
      if(isSyncing){
          return;
      }
      isSyncing = true;

      // force sync
      if (isForcedSyncing) {
          // This changes the caller's own objects. Their isForcedSync stays true after the call
          // returns.
          for (FitDataDaily fitDataDaily : data) {
              fitDataDaily.isForcedSync = true;
          }
      }

        Call<DailyResponse> call = serverAPI.postDailyTotalToServer(data);

        APIHelper.enqueueWithRetry(call, new Callback<DailyResponse>() {
            @Override
            public void onResponse(Call<DailyResponse> call, Response<DailyResponse> response) {
                isSyncing = false;
                // A 2xx response with no body counts as a failure, just like an HTTP error.
                if(!response.isSuccessful() || response.body() == null){
                    if (listener != null) {
                        listener.onFailedPostDataToServer(DailyCallbackError.POST_DATA_FAILED.toString());
                    }
                    return;
                }
                DailyResponse res = response.body();

                // Retrieve `backgroundFrequency` (in minutes) from the response and update if changed
                // execute this first
                checkPeriodicTime(context,res.backgroundFrequency);

                // Retrieve `lastSyncedTime` from the response and save it if it's not null or empty
                if (!TextUtils.isEmpty(res.lastSyncedTime)) {
                    // The saved time is what accessGoogleFit reads back as the start of the next
                    // daily-total sync. An empty server value keeps the time already stored.
                    Pref.saveLatestSyncDailyTotalTime(context, res.lastSyncedTime);
                }

                if (listener != null) {
                    // The same list that was sent is handed back, including any isForcedSync flags
                    // set above.
                    listener.onSuccessPostDailyTotalToServer(data);
                }
            }

            @Override
            public void onFailure(Call<DailyResponse> call, Throwable t) {
                isSyncing = false;
                if (listener != null) {
                    // The throwable's message follows the enum text on a new line, so listeners
                    // that match the enum must compare only the first line.
                    listener.onFailedPostDataToServer(DailyCallbackError.POST_DATA_FAILED.toString() + "\n" + t.getMessage());
                }
            }
        });
    }

    /**
     * Post status to Server
     *
     * @param context
     * @param status
     * @param listener
     */
    public void postStatusToServer(Context context, ConnectionStatus status, PostStatusToServerListener listener) {
        // Here the listener is required. If the listener, context or status is null, the method
        // returns silently.
        if (context == null || listener == null || status == null) {
            return;
        }
        if (!Utils.isNetworkAvailable(context)) {
            listener.onFailedPostStatusToServer(context.getString(R.string.internet_connection_failed));
            return;
        }

        // The status is sent as its toString text inside PostStatusBody. This post uses a plain
        // enqueue with no retry and does not touch isSyncing.
        Call<StatusResponse> statusResponseCall = serverAPI.postStatusToServer(new PostStatusBody(status.toString()));
        statusResponseCall.enqueue(new Callback<StatusResponse>() {
            @Override
            public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    StatusResponse statusResponse = response.body();
                    // An HTTP success can still be a failure: the body's success flag decides, and
                    // the server's errMsg is passed to the listener.
                    if (statusResponse.success) {
                        listener.onSuccessPostStatusToServer(true, null);
                    } else {
                        listener.onFailedPostStatusToServer(statusResponse.errMsg);
                    }
                } else {
                    listener.onFailedPostStatusToServer(response.message());
                }
            }

            @Override
            public void onFailure(Call<StatusResponse> call, Throwable t) {
                listener.onFailedPostStatusToServer(t.getMessage());
            }
        });
    }

    /**
     * Get connection status from Server
     *
     * @param context
     * @param listener
     */
    public void getStatusFromServer(Context context, ConnectionStatusListener listener) {
        if (context == null || listener == null) return;
        if (!Utils.isNetworkAvailable(context)) {
            listener.onFailureConnectionStatus(context.getString(R.string.internet_connection_failed));
            return;
        }
        Log.d(TAG, "getStatusFromServer: https://app.fitsync.example/appv2/");
        Call<StatusResponse> statusResponseCall = serverAPI.getStatusFromServer();
        statusResponseCall.enqueue(new Callback<StatusResponse>() {
            @Override
            public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                // Failure is reported if any one of these holds: non-2xx, no body, empty
                // connectionStatus, or success false. In the last two cases the message is the
                // HTTP reason phrase, not a server error text.
                if (!response.isSuccessful() || response.body() == null || TextUtils.isEmpty(response.body().connectionStatus) || !response.body().success) {
                    listener.onFailureConnectionStatus(response.message());
                    return;
                }

                try {
                    // valueOf needs an exact constant name, so the lowercased server text must
                    // match a ConnectionStatus name. Any other value throws
                    // IllegalArgumentException, which is caught below and reported as a failure.
                    ConnectionStatus status = ConnectionStatus.valueOf(response.body().connectionStatus.toLowerCase());
                    listener.onSuccessGetConnectionStatus(status, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    listener.onFailureConnectionStatus(response.message());
                }
            }

            @Override
            public void onFailure(Call<StatusResponse> call, Throwable t) {
                Log.d(TAG, "onFailure: " + t.getMessage());
                listener.onFailureConnectionStatus(t.getMessage());
            }
        });
    }

    /**
     * @param context
     * @param fitnessLatestStatusResponseCallback
     */
    public void getLastSyncedTimeFromServer(Context context, Callback<StatusResponse> fitnessLatestStatusResponseCallback) {
        // A null context or callback returns with no callback.
        if (context == null || fitnessLatestStatusResponseCallback == null) return;
        if (!Utils.isNetworkAvailable(context)) {
            NetworkErrorException exception = new NetworkErrorException(context.getString(R.string.internet_connection_failed));
            // When offline, the failure is delivered at once on the calling thread. A fresh Call
            // that is never executed fills the Call parameter, and the exception is a
            // NetworkErrorException carrying the localized text.
            fitnessLatestStatusResponseCallback.onFailure(serverAPI.getStatusFromServer(), exception);
            return;
        }
        Call<StatusResponse> statusResponseCall = serverAPI.getStatusFromServer();
        // Same endpoint as getStatusFromServer, but the raw callback gets the whole
        // StatusResponse, so accessGoogleFit can read lastSyncedTime and lastSyncedDailyTotalTime
        // from it.
        statusResponseCall.enqueue(fitnessLatestStatusResponseCallback);

    }

    /**
     * Subscribe to Google Fit sensor data
     *
     * @param context
     */
    public void subscribeToFitnessData(Context context) {
        // Requires setupGoogleFitSDK to have set account; otherwise the method does nothing.
        if (context == null || account == null) {
            return;
        }
        // Subscribes the Recording API to activity segments. The outcome is only logged, and no
        // listener is told.
        Fitness.getRecordingClient(
                context,
                account)
                .subscribe(DataType.TYPE_ACTIVITY_SEGMENT)
                .addOnSuccessListener(
                        (Void aVoid) -> Log.i(TAG, "Successfully subscribed!"))
                .addOnFailureListener(
                        e -> Log.i(TAG, "There was a problem subscribing."));
    }

    /**
     * Cancel Getting data from Google Fit with worker
     *
     * @param context
     */
    public void cancelGetDataWorker(Context context) {
        if (context == null)
            return;
        // The tag matches the one startGetDataWorker adds, so this cancels the periodic sync job.
        WorkManager.getInstance(context).cancelAllWorkByTag("GoogleFitWorkerManager");
    }

    /**
     * Access GoogleFit SDK
     *
     * @param context
     */
    public boolean checkAccessGoogleFit(Context context) {
        if (context == null)
            return false;
        // The account is looked up again on every call. The result is true only when
        // fitnessOptions exists and its grants are held.
        account = GoogleSignIn.getAccountForExtension(context, fitnessOptions);
        if (fitnessOptions != null && GoogleSignIn.hasPermissions(account, fitnessOptions)) {
            return true;
        }
        return false;
    }

    /**
     * Start getting data from Google Fit with worker
     */
    public void startGetDataWorker(Context context) {
        // Nothing is scheduled unless the Google Fit sync preference is on.
        if (!Pref.isSyncGoogleFitData(context)) {
            return;
        }
        WorkManager workManager = WorkManager.getInstance(context);
        // WorkManager defers each run until a network connection is available.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
       
        // The default period is used unless daily-total collection is on. In that case the stored
        // period is used: a server backgroundFrequency of 30 minutes is saved by checkPeriodicTime
        // as 1,800,000 ms and used here.
        long backgroundFrequencyInMillis = Constants.DEFAULT_PERIODIC_TIME;

        if(Pref.isEnableCollectDailyTotal(context)) {
            // Fetch the latest background frequency (in milliseconds) from preferences
            backgroundFrequencyInMillis = Pref.getPeriodicTime(context);
        }
        
        // The first run is delayed by 15 minutes (900,000 ms). WorkManager also raises any repeat
        // interval below its 15-minute minimum up to that minimum.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(GoogleFitWorkerManager.class,
                backgroundFrequencyInMillis, TimeUnit.MILLISECONDS)
                .setInitialDelay(15 * 60 * 1000, TimeUnit.MILLISECONDS) // 15 minutes
                .setConstraints(constraints)
                .addTag("GoogleFitWorkerManager")
                .build();
        // Unique work with the REPLACE policy means a repeat call swaps the schedule rather than
        // adding a second job.
        workManager.enqueueUniquePeriodicWork("GoogleFitWorkerManager",
                ExistingPeriodicWorkPolicy.REPLACE,
                request);
    }

    /**
     * Request permissions for location, storage/media and activity recognition
     *
     * @param permissionCallback
     */
    private void requestPermission(Context context, PermissionCallback permissionCallback) {
        if (context == null) {
            return;
        }
        // Below Android 10 the request covers location plus write and read storage. The checks
        // below run from the newest version down, so each device matches exactly one branch.
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Android 13 and later ask for media images instead of storage, plus activity recognition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACTIVITY_RECOGNITION};
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACTIVITY_RECOGNITION};
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACTIVITY_RECOGNITION};
        }
        // The outcome arrives through permissionCallback as either granted or denied.
        PermissionUtil.checkGroup(context, permissionCallback, permissions);
    }

    /**
     * Request permission & access to Google Fit
     *
     * @param activity
     * @param listener
     */
    public void connectGoogleFitSDK(final Activity activity, GoogleFitAPIListener listener) {
        // The account and fitnessOptions must already exist from setupGoogleFitSDK; if not, the
        // call returns silently with no listener callback.
        if (activity == null || account == null || fitnessOptions == null || listener == null) {
            return;
        }
        // The connect time (UTC) is saved first. requestDataGoogleFit falls back to it when the
        // server has no valid sync time, so the first sync starts from the moment of connection.
        Pref.saveLocalLatestSyncTime(activity, Utils.getCurrentUTCTime());
        // The options and account are rebuilt against the activity before the grant check below.
        initGoogleAccountAccess(activity);

        requestPermission(activity, new PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                if (!GoogleSignIn.hasPermissions(account, fitnessOptions)) {
                    // The grant dialog's result returns to the activity under
                    // GOOGLE_FIT_PERMISSIONS_REQUEST_CODE. checkConnectAndAccessGoogleFit turns
                    // that result code into the listener call.
                    GoogleSignIn.requestPermissions(
                            activity,
                            Constants.GOOGLE_FIT_PERMISSIONS_REQUEST_CODE,
                            account,
                            fitnessOptions);
                } else {
                    // The grants are already held, so connection is reported at once with no
                    // dialog.
                    listener.onGoogleFitConnected(true, null);
                }
            }

            @Override
            public void onPermissionDenied() {
                Log.e(TAG, "Permission is denied!");
                // Runtime permission was refused; this goes to onPermission, not
                // onGoogleFitConnected.
                listener.onPermission(false, activity.getString(R.string.permission_denied));
            }
        });
    }

    /**
     * Read data from Google Fit with sync
     *
     * @param context
     * @param listener
     */
    public void accessGoogleFit(Context context, GetDataGGFitListener listener, boolean isForceSync) {
        if (listener == null || context == null) {
            return;
        }
        // When offline, the listener gets a NetworkErrorException and no read starts.
        if (!Utils.isNetworkAvailable(context)) {
            listener.onFailedGetGoogleFitData(new NetworkErrorException(context.getString(R.string.internet_connection_failed)));
            return;
        }
        getLastSyncedTimeFromServer(context, new Callback<StatusResponse>() {
            @Override
            public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // By default the sync starts from the server's lastSyncedTime.
                    String formattedTime = response.body().lastSyncedTime;
                    // Get GGFit data from daily total last synced time
                    if (Pref.isEnableCollectDailyTotal(context)) {

                        if (!TextUtils.isEmpty(response.body().lastSyncedDailyTotalTime)) {
                            Pref.saveLatestSyncDailyTotalTime(context, response.body().lastSyncedDailyTotalTime);
                        }
                        formattedTime = Pref.getLatestSyncDailyTotalTime(context);

                    }
                    requestDataGoogleFit(context, formattedTime, listener, isForceSync);
                } else {
                    // A failed status request ends the sync with the HTTP reason phrase as the
                    // error.
                    listener.onFailedGetGoogleFitData(new Exception(response.message()));
                }
            }

            @Override
            public void onFailure(Call<StatusResponse> call, Throwable t) {
                listener.onFailedGetGoogleFitData(new Exception(t.getMessage()));
            }
        });
    }

    /**
     * Request Google Fit data
     * @param context
     * @param currentSyncedTime
     * @param listener
     */

    public void requestDataGoogleFit(Context context, String currentSyncedTime, GetDataGGFitListener listener, boolean isForceSync) {
        try {
            // Fix wrong time from server
            if (currentSyncedTime == null || currentSyncedTime.equals("0000-00-00 00:00:00") || currentSyncedTime.contains("0000-00-00") || currentSyncedTime.equals("")) {

                // Missing or zero-dated server times fall back to the locally saved connect time.
                // If that is also empty, the current UTC time is used, which gives a single range
                // ending now.
                currentSyncedTime = Pref.getLocalLatestSyncTime(context);
                if (currentSyncedTime.equals("")) {
                    currentSyncedTime = Utils.getCurrentUTCTime();
                }
            }

            if (Pref.isEnableCollectDailyTotal(context)) {
                // The start time is reformatted by Utils.getFormattedTimeDate, which can throw
                // ParseException. That exception is caught below and only printed, so the listener
                // is never called.
                requestList = separateUnitTimeForDailyTotal(Utils.getFormattedTimeDate(currentSyncedTime));
            } else {
                requestList = separateUnitTime(Utils.getFormattedTimeDate(currentSyncedTime));
            }

            // A start later than now gives no ranges. Then no read is issued and the listener is
            // never called.
            if (requestList.isEmpty())
                return;

            boolean isDailyTotalEnabled = Pref.isEnableCollectDailyTotal(context);

            // Every read is started here before any of them finish. Their callbacks may complete
            // in any order, because the check methods wait until every entry in requestList has
            // its result.
            for (GoogleFitDataRequest request : requestList) {
                if (isDailyTotalEnabled) {
                    requestDailyTotalGoogleFit(context, request, listener);
                } else {
                    requestDataGoogleFit(context, request, listener);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Split time unit into days (1 time unit = 1 day)
     *
     * @param startDate
     * @return
     */
    private ArrayList<GoogleFitDataRequest> separateUnitTime(String startDate) {
        // Splits the time from startDate to now into ranges that end at each day's end. For
        // example, a start of yesterday 18:00 with the time now at 09:30 gives two ranges:
        // yesterday 18:00 to yesterday's end, and today 00:00 to 09:30.
        ArrayList<GoogleFitDataRequest> result = new ArrayList<>();
        Calendar currentTime = Calendar.getInstance();
        DateFormat dateFormat = new SimpleDateFormat(Constants.FORMAT_DATE_UTC, Locale.ENGLISH);
        Date currentDate = currentTime.getTime();
        boolean isBreakLoop = false;
        while (!isBreakLoop) {
            try {
                Date startSplitDate = dateFormat.parse(startDate);
                Date endSplitDate = Utils.atEndOfDay(dateFormat.parse(startDate));
                // Once the parsed start lies after now, the loop stops. A future startDate
                // therefore yields an empty list.
                if (startSplitDate != null && !startSplitDate.after(currentDate)) {
                    // The day containing now is cut off at the current time, and it is always the
                    // last range.
                    if (endSplitDate.after(currentDate)) {
                        // End day: Now
                        result.add(new GoogleFitDataRequest(startSplitDate.getTime(), currentDate.getTime()));
                        isBreakLoop = true;
                    } else {
                        result.add(new GoogleFitDataRequest(startSplitDate.getTime(), endSplitDate.getTime()));
                    }
                    // The next start is the start of the following day, formatted back to text so
                    // the next pass parses it in the same format.
                    startDate = dateFormat.format(Utils.atStartOfDay(Utils.getNextDay(endSplitDate)));
                } else {
                    break;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Split time unit into days (1 time unit = 1 day)
     *
     * @param startDate
     * @return
     */
    private ArrayList<GoogleFitDataRequest> separateUnitTimeForDailyTotal(String startDate) {
        // Works like separateUnitTime, but each range begins at the start of its day. So the first
        // day is whole even when the sync point is mid-day: a start of yesterday 18:00 gives
        // yesterday 00:00 to yesterday's end.
        ArrayList<GoogleFitDataRequest> result = new ArrayList<>();
        Calendar currentTime = Calendar.getInstance();
        DateFormat dateFormat = new SimpleDateFormat(Constants.FORMAT_DATE_UTC, Locale.ENGLISH);
        Date currentDate = currentTime.getTime();
        boolean isBreakLoop = false;
        while (!isBreakLoop) {
            try {
                Date startSplitDate = dateFormat.parse(startDate);

                Date endSplitDate = Utils.atEndOfDay(dateFormat.parse(startDate));
                if (startSplitDate != null && !startSplitDate.after(currentDate)) {
                    if (endSplitDate.after(currentDate)) {
                        // End day: Now
                        result.add(new GoogleFitDataRequest( Utils.atStartOfDay(startSplitDate).getTime(), currentDate.getTime()));
                        isBreakLoop = true;
                    } else {
                        result.add(new GoogleFitDataRequest( Utils.atStartOfDay(startSplitDate).getTime(), endSplitDate.getTime()));
                    }
                    startDate = dateFormat.format(Utils.atStartOfDay(Utils.getNextDay(endSplitDate)));
                } else {
                    break;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Check if all sub-tasks are complete
     *
     * @param listener
     */
    private void checkDataAlreadyToPost(GetDataGGFitListener listener) {

        // Every read callback calls this. Until all entries have data, each call returns early, so
        // only the callback that finishes last reaches the listener.
        if (requestList == null || requestList.size() <= 0)
            return;

        List<FitData> data = new ArrayList<>();
        boolean isDataAllowedToPost = true;
        for (GoogleFitDataRequest request : requestList) {
            if (request.data != null) {
                // Per-activity results from all days are merged into one list before sorting.
                data.addAll(request.data);
            } else {
                // Fetch not finished yet
                isDataAllowedToPost = false;
            }
        }
        if (!isDataAllowedToPost) {
            return;
        }

        // Sorted in ascending order of endTime, so the oldest records come first.
        Collections.sort(data, (a, b) -> Long.compare(a.endTime, b.endTime));

        listener.onSuccessGetGoogleFitData(data);
    }

    /**
     * Check if all sub-tasks are complete
     *
     * @param listener
     */
    private void checkDailyTotalAlreadyToPost(GetDataGGFitListener listener) {

        if (requestList == null || requestList.size() <= 0)
            return;

        List<FitDataDaily> data = new ArrayList<>();
        boolean isDataAllowedToPost = true;
        for (GoogleFitDataRequest request : requestList) {
            // A range whose reads failed after all retries never gets dataDaily, so this success
            // call can never fire for that sync.
            if (request.dataDaily != null) {
                // Don't add data if all values are 0
                if(!request.dataDaily.calories.equals("0") || !request.dataDaily.steps.equals("0") || !request.dataDaily.distance.equals("0")){
                    data.add(request.dataDaily);
                }
            } else {
                // Fetch not finished yet
                isDataAllowedToPost = false;
            }
        }
        if (!isDataAllowedToPost) {
            return;
        }

        // Days are sorted newest first, which is the opposite of the per-activity order.
        Collections.sort(data, (a, b) -> {
            long instant1 = 0;
            long instant2 = 0;
            try {
                instant1 = Utils.getMillisecond(a.date);
                instant2 = Utils.getMillisecond(b.date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return Long.compare(instant2, instant1);
        });

        listener.onSuccessGetDailyTotal(data);
    }

    /**
     * Sub-task request Google Fit data with retry mechanism
     *
     * @param context
     * @param googleFitData
     * @param listener
     */
    public void requestDataGoogleFit(Context context, GoogleFitDataRequest googleFitData, GetDataGGFitListener listener) {
        // Any null argument, or no account, returns with no callback, and the entry's data stays
        // null.
        if (listener == null || account == null || context == null || googleFitData == null) {
            return;
        }
        // Steps come from the derived estimated_steps stream of Google Play services, alongside
        // distance and calories. The range is split into buckets by activity type, each covering
        // at least one minute. enableServerQueries lets the read reach data held on the server.
        DataReadRequest readRequest =
                new DataReadRequest.Builder()
                .aggregate(
                        new DataSource.Builder()
                                .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                                .setType(DataSource.TYPE_DERIVED)
                                .setStreamName("estimated_steps")
                                .setAppPackageName("com.google.android.gms")
                                .build(),
                        DataType.AGGREGATE_STEP_COUNT_DELTA)
                .aggregate(DataType.TYPE_DISTANCE_DELTA, DataType.AGGREGATE_DISTANCE_DELTA)
                .aggregate(DataType.TYPE_CALORIES_EXPENDED, DataType.AGGREGATE_CALORIES_EXPENDED)
                .setTimeRange(googleFitData.startTime, googleFitData.endTime, TimeUnit.MILLISECONDS)
                .bucketByActivityType(1, TimeUnit.MINUTES)
                .enableServerQueries()
                .build();

        Fitness.getHistoryClient(context, account)
                .readData(readRequest)
                .addOnSuccessListener(response -> {
                    Log.d(TAG, "addOnSuccessListener: " + response);
                    // ParseHelper.parseData sets this entry's data, which counts the entry as
                    // finished for checkDataAlreadyToPost.
                    googleFitData.data = ParseHelper.parseData(response);
                    checkDataAlreadyToPost(listener);
                })
                .addOnFailureListener(e -> {
                    Log.d(TAG, "addOnFailureListener: " + e);
                    // Each entry keeps its own retry count and retries at once, with no delay.
                    // After MAX_RETRIES retries, that is MAX_RETRIES plus one attempts, the error
                    // goes to the listener. Each range that fails reports separately, so one sync
                    // can produce several failure calls.
                    if (googleFitData.limitRetry < Constants.MAX_RETRIES) {
                        googleFitData.limitRetry++;
                        requestDataGoogleFit(context, googleFitData, listener);
                    } else {
                        listener.onFailedGetGoogleFitData(e);
                    }
                });
    }


    /**
     * Handle the result of the Google Fit permission request
     * 
     * @param resultCode
     * @param context
     * @param listener
     */
    public void checkConnectAndAccessGoogleFit(int resultCode, Context context, GoogleFitAPIListener listener) {
        if (listener == null || context == null)
            return;

        // resultCode comes from the activity result of the grant dialog started in
        // connectGoogleFitSDK. Anything other than RESULT_OK, including a dismissed dialog, is
        // reported as permission denied.
        if (resultCode == Activity.RESULT_OK) {
            listener.onGoogleFitConnected(true, null);
        } else {
            listener.onPermission(false, context.getString(R.string.permission_denied));
        }

    }

    // Remove Google Fit integration

    /**
     * Remove the connection of Fitness API with your Fitness application
     *
     * @param context
     * @param listener
     */
    public void disconnectGoogleFitSDK(Context context, GoogleFitAPIListener listener) {
        if (listener == null)
            return;
        if (context == null || account == null) {
            listener.onGoogleFitDisconnected(false, context.getString(R.string.something_went_wrong));
            return;
        }
        // disableFit removes the app's connection to Google Fit. The result reaches the listener
        // through onGoogleFitDisconnected.
        Fitness.getConfigClient(context, account)
                .disableFit()
                .addOnSuccessListener(e -> {
                    Log.d(TAG, "disconnectGoogleFitSDK success: " + e);
                    listener.onGoogleFitDisconnected(true, null);
                })
                .addOnFailureListener(e -> {
                    if (e instanceof ApiException) {
                        // An ApiException with no message returns with no listener callback.
                        if (e.getMessage() == null)
                            return;
                        Log.d(TAG, "disconnectGoogleFitSDK failure: " + e.getMessage());
                        ApiException apiException = (ApiException) e;
                        switch (apiException.getStatusCode()) {
                            // SIGN_IN_REQUIRED is taken as already disconnected, so it is reported
                            // as a success.
                            case CommonStatusCodes.SIGN_IN_REQUIRED:
                                listener.onGoogleFitDisconnected(true, null);
                                return;
                            default:
                                break;
                        }
                    }
                    // Every other failure reports false with the exception text.
                    listener.onGoogleFitDisconnected(false, "Failed: " + e.getMessage());
                });
    }

    /**
     * Revoke access requested for fitnessOptions
     *
     * @param context
     * @param listener
     */
    public void revokeGoogleFitSDK(Context context, GoogleFitAPIListener listener) {
        if (listener == null)
            return;
        if (context == null || fitnessOptions == null) {
            listener.onGoogleFitDisconnected(false, context.getString(R.string.something_went_wrong));
            return;
        }
        // The sign-in client is built with fitnessOptions as an extension, so revokeAccess removes
        // exactly these Fitness grants.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder()
                        .addExtension(fitnessOptions)
                        .build();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(context, signInOptions);
        googleSignInClient.revokeAccess()
                .addOnSuccessListener(e -> {
                    Log.d(TAG, "revokeGoogleFitSDK: success " + e);
                    // Revoke results use the same onGoogleFitDisconnected callback as disableFit.
                    listener.onGoogleFitDisconnected(true, null);
                })
                .addOnFailureListener(e -> {
                    Log.d(TAG, "revokeGoogleFitSDK: failed " + e.getMessage());
                    listener.onGoogleFitDisconnected(false, "Failed: " + e.getMessage());
                });
    }

    /**********************************************/
    /****************DAILY*************************/
    /**********************************************/

    public void requestDailyTotalGoogleFit(Context context, GoogleFitDataRequest googleFitData, GetDataGGFitListener listener) {
        // Daily version of the range read. Any null argument, or no account, returns with no
        // callback, and the entry's dataDaily stays null.
        if (listener == null || account == null || context == null || googleFitData == null) {
            return;
        }
        DataReadRequest readRequest =
                new DataReadRequest.Builder()
                        .aggregate(
                                new DataSource.Builder()
                                        .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                                        .setType(DataSource.TYPE_DERIVED)
                                        .setStreamName("estimated_steps")
                                        .setAppPackageName("com.google.android.gms")
                                        .build(),
                                DataType.AGGREGATE_STEP_COUNT_DELTA)
                        .aggregate(DataType.TYPE_DISTANCE_DELTA, DataType.AGGREGATE_DISTANCE_DELTA)
                        .aggregate(DataType.TYPE_CALORIES_EXPENDED, DataType.AGGREGATE_CALORIES_EXPENDED)
                        .setTimeRange(googleFitData.startTime, googleFitData.endTime, TimeUnit.MILLISECONDS)
                        .bucketByTime(1, TimeUnit.DAYS)
                        .enableServerQueries()
                        .build();

        Fitness.getHistoryClient(context, account)
                .readData(readRequest)
                .addOnSuccessListener(response -> {
                    Log.d(TAG, "addOnSuccessListener - requestDailyTotalGoogleFit: " + response);
                    // The range's endTime is passed in together with the response. Setting
                    // dataDaily counts the entry as finished for checkDailyTotalAlreadyToPost.
                    googleFitData.dataDaily = ParseHelper.parseDataDaily(response, googleFitData.endTime);
                    checkDailyTotalAlreadyToPost(listener);
                })
                .addOnFailureListener(e -> {
                    Log.d(TAG, "addOnFailureListener: " + e);
                    // Same immediate retry rule as the per-activity read, counted on the entry's
                    // own limitRetry.
                    if (googleFitData.limitRetry < Constants.MAX_RETRIES) {
                        googleFitData.limitRetry++;
                        requestDailyTotalGoogleFit(context, googleFitData, listener);
                    } else {
                        listener.onFailedGetGoogleFitData(e);
                    }
                });
    }

    public void checkPeriodicTime(Context context, int backgroundFrequency) {
         // backgroundFrequency is in minutes. Zero leaves the stored period and the scheduled job
         // unchanged.
         if(backgroundFrequency == 0) return;

        // Ensure that the background frequency is different from the current one
        long newBackgroundFrequencyInMillis = backgroundFrequency * 60000; // Convert minutes to milliseconds
        // The job is rescheduled only when the value changes. The period is saved before the
        // restart, because startGetDataWorker reads it from preferences, and only when daily-total
        // collection is on; otherwise the default period is used.
        if (newBackgroundFrequencyInMillis != Pref.getPeriodicTime(context)) {
            // Update the stored background frequency
            Pref.savePeriodicTime(context, newBackgroundFrequencyInMillis);

            // Cancel and restart the worker with the new background frequency
            cancelGetDataWorker(context);
            // The restart again waits 15 minutes before the first run, and does nothing if the
            // sync preference is off.
            startGetDataWorker(context);
        }
    }
}
