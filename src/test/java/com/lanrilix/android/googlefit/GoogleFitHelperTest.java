/*
 * Drives the shared GoogleFitHelper directly to check how Fit reads are split into windows or
 * daily totals, how reads and posts fail and retry, how the status, schedule and disconnect jobs
 * react to server answers, and how posts behave while a sync runs or the device is offline.
 * Outcome collects whichever listener callback fires first, and useServer and networkOff change
 * the server and network under the singleton.
 */
package com.lanrilix.android.googlefit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import androidx.work.WorkInfo;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataType;
import com.lanrilix.android.googlefit.data_type.ConnectionStatus;
import com.lanrilix.android.googlefit.helpers.GoogleFitHelper;
import com.lanrilix.android.googlefit.listeners.ConnectionStatusListener;
import com.lanrilix.android.googlefit.listeners.GetDataGGFitListener;
import com.lanrilix.android.googlefit.listeners.PostDataToServerListener;
import com.lanrilix.android.googlefit.models.FitData;
import com.lanrilix.android.googlefit.models.FitDataDaily;
import com.lanrilix.android.googlefit.network.ServerAPI;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** The rules and error paths that the sync, status, schedule and disconnect jobs rest on. */
public class GoogleFitHelperTest extends ModuleHost {
    /**
     * The singleton the module uses too, so fields a test sets on it, such as fitnessOptions or
     * isSyncing, are seen by the module's calls.
     */
    final GoogleFitHelper helper = GoogleFitHelper.getInstance();

    /** What a read or a post reports. */
    static class Outcome implements GetDataGGFitListener, PostDataToServerListener {
        /**
         * A latch of one: the first report releases it, and a later report only overwrites the
         * stored fields.
         */
        final CountDownLatch done = new CountDownLatch(1);
        List<FitData> data;
        List<FitDataDaily> daily;
        String error;

        public void onSuccessGetGoogleFitData(List<FitData> list) { data = list; done.countDown(); }
        public void onSuccessGetDailyTotal(List<FitDataDaily> list) { daily = list; done.countDown(); }
        public void onFailedGetGoogleFitData(Exception e) { error = e.getMessage(); done.countDown(); }
        public void onSuccessPostDataToServer(List<FitData> list) { data = list; done.countDown(); }
        public void onSuccessPostDailyTotalToServer(List<FitDataDaily> list) { daily = list; done.countDown(); }
        public void onFailedPostDataToServer(String e) { error = e; done.countDown(); }

        /**
         * The await result is ignored; callers read the fields, or done.getCount() when they
         * expect no report at all.
         */
        Outcome await(long seconds) throws InterruptedException {
            done.await(seconds, TimeUnit.SECONDS);
            return this;
        }
    }

    /**
     * Local time, with the day moved back first: at(1, 14, 30) is yesterday at 14:30:00.000, and
     * Calendar carries the day back across month and year starts.
     */
    static long at(int daysAgo, int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_MONTH, -daysAgo);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }

    static String steps(FitData data) {
        // Reads the first field of the first point of the first data set, which the assertions
        // treat as the step count.
        return data.fitDataSets.get(0).dataPoints.get(0).fitDataFields.get(0).value;
    }

    Outcome read(String lastSynced) throws InterruptedException {
        Outcome outcome = new Outcome();
        helper.requestDataGoogleFit(activity, lastSynced, outcome, false);
        // A wait of 0 does not block, so the fields hold a result only if the read reported before
        // returning; otherwise they stay null and the latch stays at 1.
        return outcome.await(0);
    }

    void networkOff() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Clearing both the Wi-Fi and the mobile network info makes the device look offline to the
        // helper.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    }

    /** Points the helper at a server that answers every call with the given status and body. */
    void useServer(int status, String body) throws Exception {
        HttpServer fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fixed.createContext("/", exchange -> {
            byte[] bytes = body.getBytes();
            // A length of -1 tells HttpServer to send no body, which a 204 answer needs; other
            // answers send the body bytes with their length.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fixed.start();
        // Replaces the shared serverAPI, and setupGoogleFitSDK is run after the swap.
        Dependence.serverAPI = new Retrofit.Builder().baseUrl("http://127.0.0.1:" + fixed.getAddress().getPort() + "/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(ServerAPI.class);
        helper.setupGoogleFitSDK(activity);
    }

    @Test
    public void rawSyncReadsOneWindowPerDayFromTheLastSync() throws Exception {
        connected();
        String yesterday1430 = GoogleFitModuleTest.utc(at(1, 14, 30));
        record("walking", at(1, 14, 0), at(1, 14, 10), 10);
        record("walking", at(1, 15, 0), at(1, 15, 10), 20);
        record("walking", at(0, 0, 0), at(0, 0, 1), 30);
        // With the last sync at yesterday 14:30, the 14:00 to 14:10 record ends before it and is
        // left out; the 15:00 record falls in yesterday's window and the midnight one in today's,
        // giving two windows with 20 and 30 steps.
        Outcome windows = read(yesterday1430);
        assertEquals(2, windows.data.size());
        assertEquals("20", steps(windows.data.get(0)));
        assertEquals("30", steps(windows.data.get(1)));

        Pref.saveLocalLatestSyncTime(activity, yesterday1430);
        // Once the local sync time is saved, both a zeroed server time and a null one still give
        // the same two windows.
        assertEquals(2, read("0000-00-00 00:00:00").data.size());
        assertEquals(2, read(null).data.size()); // the server sent no last sync time

        Outcome future = read(GoogleFitModuleTest.utc(System.currentTimeMillis() + 3600000));
        // A last sync an hour ahead gives no report at all, so the latch is still at 1.
        assertEquals(1, future.done.getCount());
    }

    @Test
    public void dailyTotalsStartAtMidnightSkipEmptyDaysAndGoNewestFirst() throws Exception {
        connected();
        Pref.setEnableCollectDailyTotal(activity, true);
        record("walking", at(1, 14, 0), at(1, 14, 10), 10);
        record("walking", at(1, 15, 0), at(1, 15, 10), 20);
        record("walking", at(0, 0, 0), at(0, 0, 1), 5);
        // Starting two days ago at 14:30: that day has no records and is skipped, yesterday sums
        // 10 + 20 = 30, today has 5, and today comes first.
        List<FitDataDaily> days = read(GoogleFitModuleTest.utc(at(2, 14, 30))).daily;
        assertEquals(2, days.size());
        assertEquals("5", days.get(0).steps);
        assertEquals("30", days.get(1).steps);
    }

    @Test
    public void fitReadFailuresAreRetriedThenReported() throws Exception {
        call(module::initModule);
        user().connectionStatus = "enabled";
        module.enableDailyTotal();
        // The user granted steps (activity) but not distance (location), which a read also needs
        helper.fitnessOptions = FitnessOptions.builder().addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ).build();
        GoogleSignIn.requestPermissions(activity, 1000, helper.account, helper.fitnessOptions);
        GoogleSignIn.answerConsent(true);
        ShadowLog.clear();
        String result = call(module::asyncSyncAndReturnTotalDataNow);
        assertTrue(result, result.contains("NOT_ACCESS_GOOGLE_FIT"));
        // One failure log per attempt: the first read plus MAX_RETRIES retries before
        // NOT_ACCESS_GOOGLE_FIT is returned.
        assertEquals(1 + Constants.MAX_RETRIES, ShadowLog.getLogsForTag("GoogleFitHelper").stream()
                .filter(log -> log.msg.startsWith("addOnFailureListener")).count());

        networkOff();
        Outcome offline = new Outcome();
        GoogleFitModule.googleFitManager.syncGGFitDataToServer(offline);
        // Offline, the sync reports the internet_connection_failed string instead of reading.
        assertEquals(activity.getString(R.string.internet_connection_failed), offline.await(5).error);
    }

    @Test
    public void postsAreSingleNeedNetworkAndADailyTotalAnswer() throws Exception {
        connected();
        List<FitData> data = List.of(new FitData());
        List<FitDataDaily> daily = List.of(new FitDataDaily());
        GoogleFitHelper.isSyncing = true;
        Outcome busy = new Outcome();
        helper.postDataToServer(activity, data, busy);
        helper.postDailyTotalToServer(activity, daily, busy, false);
        // While isSyncing is true neither post calls back or sends anything, so the latch stays at
        // 1 and the server keeps no data.
        assertEquals(1, busy.await(1).done.getCount());
        assertTrue(user().fitData.isEmpty() && user().dailyTotals.isEmpty());
        GoogleFitHelper.isSyncing = false;

        // A 204 with no body makes the daily-total post report POST_DATA_FAILED.
        useServer(204, "");
        Outcome noBody = new Outcome();
        helper.postDailyTotalToServer(activity, daily, noBody, false);
        assertEquals("POST_DATA_FAILED", noBody.await(5).error);

        networkOff();
        Outcome raw = new Outcome();
        helper.postDataToServer(activity, data, raw);
        // Offline, the raw post reports the internet_connection_failed resource string before
        // returning, while the daily-total post reports the code NO_INTERNET_CONNECTION.
        assertEquals(activity.getString(R.string.internet_connection_failed), raw.error);
        Outcome total = new Outcome();
        helper.postDailyTotalToServer(activity, daily, total, false);
        assertEquals("NO_INTERNET_CONNECTION", total.error);
    }

    @Test
    public void statusFailuresPostDisabled() throws Exception {
        call(module::initModule);
        // The server's "paused" counts as not enabled: the status call returns DISABLED and the
        // server ends at "disabled".
        user().connectionStatus = "paused";
        assertEquals(GoogleFitModuleTest.DISABLED, call(cb -> module.getConnectionStatus("", cb)));
        assertEquals("disabled", user().connectionStatus);

        // HTTP 200 with success false still reaches onFailureConnectionStatus.
        useServer(200, "{\"success\":false,\"connection_status\":\"enabled\"}");
        Outcome status = new Outcome();
        helper.getStatusFromServer(activity, new ConnectionStatusListener() {
            public void onSuccessGetConnectionStatus(ConnectionStatus connectionStatus, String message) {
                status.done.countDown();
            }

            public void onFailureConnectionStatus(String error) {
                status.error = "failed";
                status.done.countDown();
            }
        });
        assertEquals("failed", status.await(5).error);
    }

    @Test
    public void checkPeriodicTimeReschedulesOnlyOnAChange() throws Exception {
        Pref.updateSyncGoogleFitData(activity, true);
        helper.startGetDataWorker(activity);
        WorkInfo first = enqueuedWork();
        // Passing 0 leaves the enqueued work as it was, with the same id.
        helper.checkPeriodicTime(activity, 0);
        assertEquals(first.getId(), enqueuedWork().getId());

        Pref.setEnableCollectDailyTotal(activity, true);
        // With daily totals on, 30 minutes reschedules the work at 1,800,000 ms.
        helper.checkPeriodicTime(activity, 30);
        assertEquals(30 * 60000, enqueuedWork().getPeriodicityInfo().getRepeatIntervalMillis());
        Pref.setEnableCollectDailyTotal(activity, false);
        // With daily totals off, 45 minutes is still saved as 2,700,000 ms, but the work keeps its
        // 900,000 ms interval.
        helper.checkPeriodicTime(activity, 45);
        assertEquals(45 * 60000, Pref.getPeriodicTime(activity));
        assertEquals(15 * 60000, enqueuedWork().getPeriodicityInfo().getRepeatIntervalMillis());
    }

    @Test
    public void disconnectWithoutSignInCountsAsDisconnected() throws Exception {
        call(module::initModule);
        user().connectionStatus = "enabled";
        // Disconnecting with no Fit sign-in still returns DISABLED and posts "disabled" to the
        // server.
        assertEquals(GoogleFitModuleTest.DISABLED, call(module::disconnectGoogleFit));
        assertEquals("disabled", user().connectionStatus);
    }
}
