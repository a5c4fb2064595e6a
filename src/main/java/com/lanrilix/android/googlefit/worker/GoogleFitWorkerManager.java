/*
 * Background WorkManager job that sends Google Fit data to the server through a chain of
 * asynchronous callbacks. It reads the access token from the keychain, asks the server for the
 * connection status, reads Google Fit data when syncing is enabled, and posts that data. doWork
 * blocks on a latch with a count of one. Each step that ends the chain calls finishSync, which
 * stores the Result and releases the latch. The fields googleFitHelper and context are set in
 * syncData before any callback uses them.
 */
package com.lanrilix.android.googlefit.worker;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class GoogleFitWorkerManager extends Worker implements ConnectionStatusListener, GetDataGGFitListener,
        PostDataToServerListener {
    public static final String TAG = "GoogleFitWorkerManager";
    private GoogleFitHelper googleFitHelper;
    private Context context;
    /**
     * It has a single count, so the first finishSync releases doWork; later calls find the count
     * already at zero.
     */
    private final CountDownLatch syncDone = new CountDownLatch(1);
    /**
     * It is written on callback threads and read by the worker thread; it starts as retry, so a
     * timeout returns retry.
     */
    private volatile Result result = Result.retry();

    public GoogleFitWorkerManager(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Token, status and post results arrive through callbacks on other threads; the work waits for
     * the chain to end, up to WorkManager's 10-minute limit. A failed step, or no end in time,
     * returns retry, so WorkManager runs the sync again.
     */
    @Override
    public Result doWork() {
        Log.d(TAG, "doWork: " + getApplicationContext());
        syncData();
        try {
            // A timeout (await returning false) and an interrupt both fall through and return
            // whatever result holds at that moment.
            syncDone.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The result must be stored before countDown, so that doWork reads the final value once it
     * wakes.
     */
    private void finishSync(Result syncResult) {
        result = syncResult;
        syncDone.countDown();
    }

    @Override
    public void onStopped() {
        super.onStopped();
        Log.d(TAG, "onStopped: ");
    }

    private void syncData() {
        // The setup runs before the token request, so the shared helper is ready when the status
        // and data calls arrive on callback threads.
        context = getApplicationContext();
        googleFitHelper = GoogleFitHelper.getInstance();
        googleFitHelper.setupGoogleFitSDK(context);
        Utils.getAccessToken(getApplicationContext(), new GetAccessTokenListener() {
            @Override
            public void onSuccess(String accessToken) {
                // The token is stored on the shared helper instance before the status request,
                // which reports back through this worker's ConnectionStatusListener methods.
                googleFitHelper.accessToken = accessToken;
                googleFitHelper.getStatusFromServer(context, GoogleFitWorkerManager.this);
            }

            @Override
            public void onFailure(String message) {
                // Without a token the chain ends here, and the work is retried later.
                Log.d(TAG, "onFailure: " + message);
                finishSync(Result.retry());
            }
        });
    }


    @Override
    public void onSuccessGetGoogleFitData(List<FitData> fitDataList) {
        Log.d(TAG, "onSuccessGetFitData: " + fitDataList.size());
        // The raw records are posted next; success or failure then ends the chain through the
        // PostDataToServerListener methods below.
        GoogleFitHelper.getInstance().postDataToServer(getApplicationContext(), fitDataList, this);
    }

    @Override
    public void onSuccessGetDailyTotal(List<FitDataDaily> fitDataDailyList) {
        Log.d(TAG, "onSuccessGetDailyTotal: " + fitDataDailyList.size());
        GoogleFitHelper.getInstance().postDailyTotalToServer(getApplicationContext(), fitDataDailyList, this, false);
    }

    @Override
    public void onFailedGetGoogleFitData(Exception ex) {
        Log.d(TAG, "onFailedGetFitData: " + ex.getMessage());
        finishSync(Result.retry());
    }

    @Override
    public void onSuccessPostDataToServer(List<FitData> fitDataList) {
        Log.d(TAG, "onSuccessPostDataToServer: " + fitDataList);
        finishSync(Result.success());
    }

    @Override
    public void onSuccessPostDailyTotalToServer(List<FitDataDaily> fitDataDailyList) {
        Log.d(TAG, "onSuccessPostDailyTotalToServer: " + fitDataDailyList);
        finishSync(Result.success());
    }

    @Override
    public void onFailedPostDataToServer(String messErr) {
        Log.d(TAG, "onFailedPostDataToServer: " + messErr);
        finishSync(Result.retry());
    }

    @Override
    public void onSuccessGetConnectionStatus(ConnectionStatus connectionStatus, String message) {
        // Data is read only when the server reports enabled and the access check passes; otherwise
        // there is nothing to sync and the chain stops without a log entry.
        if (connectionStatus == ConnectionStatus.enabled && googleFitHelper.checkAccessGoogleFit(context)) {
            // The worker passes itself as the listener, so the data read comes back through its
            // GetDataGGFitListener methods.
            googleFitHelper.accessGoogleFit(context, this, false);
        } else {
            finishSync(Result.success());
        }
    }

    @Override
    public void onFailureConnectionStatus(String messErr) {
        Log.d(TAG, "onFailureConnectionStatus: " + messErr);
        finishSync(Result.retry());

    }

}
