package com.lanrilix.android.googlefit.worker;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.lanrilix.android.googlefit.data_type.ConnectionStatus;
import com.lanrilix.android.googlefit.helpers.GoogleFitHelper;
import com.lanrilix.android.googlefit.listeners.ConnectionStatusListener;
import com.lanrilix.android.googlefit.listeners.GetAccessTokenListener;
import com.lanrilix.android.googlefit.listeners.GetDataGGFitListener;
import com.lanrilix.android.googlefit.listeners.PostDataToServerListener;
import com.lanrilix.android.googlefit.models.FitData;
import com.lanrilix.android.googlefit.models.FitDataDaily;
import com.lanrilix.android.googlefit.utils.Utils;

import java.util.List;

public class GoogleFitWorkerManager extends Worker implements ConnectionStatusListener, GetDataGGFitListener,
        PostDataToServerListener {
    public static final String TAG = "GoogleFitWorkerManager";
    private GoogleFitHelper googleFitHelper;
    private Context context;

    public GoogleFitWorkerManager(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Success is returned as soon as the sync chain starts; token, status and post results arrive
     * later through callbacks and are only logged, so WorkManager never retries this work.
     */
    @Override
    public Result doWork() {
        Log.d(TAG, "doWork: " + getApplicationContext());
        syncData();
        return Result.success();
    }

    @Override
    public void onStopped() {
        super.onStopped();
        Log.d(TAG, "onStopped: ");
    }

    /**
     * Sets context and googleFitHelper, which onSuccessGetConnectionStatus relies on, so it must
     * run before any callback arrives.
     */
    private void syncData() {
        context = getApplicationContext();
        googleFitHelper = GoogleFitHelper.getInstance();
        googleFitHelper.setupGoogleFitSDK(context);
        Utils.getAccessToken(getApplicationContext(), new GetAccessTokenListener() {
            @Override
            public void onSuccess(String accessToken) {
                // Set before getStatusFromServer so the request made through the shared helper
                // sees this token; it also replaces any token other callers placed on that
                // singleton.
                googleFitHelper.accessToken = accessToken;
                googleFitHelper.getStatusFromServer(context, GoogleFitWorkerManager.this);
            }

            @Override
            public void onFailure(String message) {
                // Without a token the chain ends here and nothing further is attempted.
                Log.d(TAG, "onFailure: " + message);
            }
        });
    }


    @Override
    public void onSuccessGetGoogleFitData(List<FitData> fitDataList) {
        Log.d(TAG, "onSuccessGetFitData: " + new Gson().toJson(fitDataList.size()));
        GoogleFitHelper.getInstance().postDataToServer(getApplicationContext(), fitDataList, this);
    }

    @Override
    public void onSuccessGetDailyTotal(List<FitDataDaily> fitDataDailyList) {
        Log.d(TAG, "onSuccessGetDailyTotal: " + new Gson().toJson(fitDataDailyList.size()));
        GoogleFitHelper.getInstance().postDailyTotalToServer(getApplicationContext(), fitDataDailyList, this, false);
    }

    @Override
    public void onFailedGetGoogleFitData(Exception ex) {
        Log.d(TAG, "onFailedGetFitData: " + ex.getMessage());
    }

    @Override
    public void onSuccessPostDataToServer(List<FitData> fitDataList) {
        Log.d(TAG, "onSuccessPostDataToServer: " + fitDataList);
    }

    @Override
    public void onSuccessPostDailyTotalToServer(List<FitDataDaily> fitDataDailyList) {
        Log.d(TAG, "onSuccessPostDailyTotalToServer: " + fitDataDailyList);
    }

    @Override
    public void onFailedPostDataToServer(String messErr) {
        Log.d(TAG, "onFailedPostDataToServer: " + messErr);
    }

    @Override
    public void onSuccessGetConnectionStatus(ConnectionStatus connectionStatus, String message) {
        // Data is read only when the server reports enabled and the access check passes; otherwise
        // the chain stops without a log entry.
        if (connectionStatus == ConnectionStatus.enabled && googleFitHelper.checkAccessGoogleFit(context)) {
            googleFitHelper.accessGoogleFit(context, this, false);
        }
    }

    @Override
    public void onFailureConnectionStatus(String messErr) {
        Log.d(TAG, "onFailureConnectionStatus: " + messErr);

    }

}
