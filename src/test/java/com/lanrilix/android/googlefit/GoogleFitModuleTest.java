/*
 * Runs each JS-facing job of GoogleFitModule, including init, connect, status, syncs, disconnect,
 * revoke, the auto-sync and daily-total switches, token updates, clearing and background work.
 * Each test checks the callback JSON, the server user's state, the Fit access held and the
 * periodic work left enqueued. Records are placed relative to one captured now, and utc renders
 * times the way the server stores them.
 */
package com.lanrilix.android.googlefit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lanrilix.android.googlefit.example.GoogleFitExample.HostActivity;
import com.lanrilix.android.googlefit.helpers.GoogleFitHelper;
import com.lanrilix.android.googlefit.models.DailyCallback;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/** One test per job of the module, as GoogleFitPackage creates it. */
public class GoogleFitModuleTest extends ModuleHost {
    /**
     * JSON that the status, connect, disconnect and revoke callbacks return, with a null error.
     */
    static final String ENABLED = "{\"google_fit\":{\"connection_status\":\"enabled\",\"error\":null}}";
    static final String DISABLED = "{\"google_fit\":{\"connection_status\":\"disabled\",\"error\":null}}";
    /**
     * One timestamp per test, so record times and the expected UTC strings come from the same
     * instant.
     */
    final long now = System.currentTimeMillis();

    static String utc(long millis) {
        // Locale.ENGLISH keeps the digits ASCII whatever the default locale is, and the UTC zone
        // matches the server's stored times.
        SimpleDateFormat format = new SimpleDateFormat(Constants.FORMAT_DATE_UTC, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(millis);
    }

    boolean fitAccess() {
        GoogleFitHelper helper = GoogleFitHelper.getInstance();
        // True only when the account for the helper's current options has been granted all of
        // them, i.e. after consent.
        return GoogleSignIn.hasPermissions(GoogleSignIn.getAccountForExtension(activity, helper.fitnessOptions),
                helper.fitnessOptions);
    }

    @Test
    public void initModuleReadsTheTokenThatServerCallsCarry() throws Exception {
        assertEquals("{\"success\":true}", call(module::initModule));
        // The token may not appear in any getAccessToken log line.
        assertTrue(ShadowLog.getLogsForTag("getAccessToken").stream().noneMatch(l -> l.msg.contains(token)));
        user().connectionStatus = "enabled";
        assertEquals(ENABLED, call(cb -> module.getConnectionStatus("Settings", cb)));

        // Clearing the RN_KEYCHAIN preferences drops the stored token, so the next init answers
        // with the access_keychain_failed string as its error.
        activity.getSharedPreferences("RN_KEYCHAIN", 0).edit().clear().commit(); // signed out: no token stored
        assertEquals("{\"error\":\"" + activity.getString(R.string.access_keychain_failed) + "\"}", call(module::initModule));
    }

    @Test
    public void connectAsksConsentPostsEnabledAndStartsAutoSync() throws Exception {
        module.enableDailyTotal();
        // 300 steps from 3 to 1 minute ago; with daily totals on, connecting leads to one daily
        // total of 300 on the server.
        record("walking", now - 180000, now - 60000, 300);
        assertEquals(ENABLED, connect());
        assertEquals("enabled", user().connectionStatus);
        assertTrue(fitAccess());
        assertTrue(Pref.isSyncGoogleFitData(activity));
        waitFor(() -> !user().dailyTotals.isEmpty());
        assertEquals("300", user().dailyTotals.values().iterator().next().get("steps").getAsString());
    }

    @Test
    public void connectRefusedByTheUserStaysDisabled() throws Exception {
        // HostActivity now denies every permission request, so connecting ends with the
        // permission_denied error and the server stays disabled.
        HostActivity.userAnswersYes = false;
        call(module::initModule);
        String refused = call(module::connectToGoogleFit);
        assertEquals("{\"google_fit\":{\"connection_status\":\"disabled\",\"error\":\""
                + activity.getString(R.string.permission_denied) + "\"}}", refused);
        assertEquals("disabled", user().connectionStatus);
    }

    @Test
    public void statusWithoutFitAccessRunsTheConnectFlow() throws Exception {
        call(module::initModule);
        // With no Fit access and the server not enabled, the status is DISABLED; once the server
        // says enabled, the same call runs the connect flow, the consent is answered, and Fit
        // access and periodic work follow.
        assertEquals(DISABLED, call(cb -> module.getConnectionStatus("", cb)));
        user().connectionStatus = "enabled";
        assertEquals(ENABLED, call(cb -> {
            module.getConnectionStatus("", cb);
            waitFor(() -> GoogleSignIn.answerConsent(true));
        }));
        assertTrue(fitAccess());
        assertTrue(enqueuedWork() != null);
    }

    @Test
    public void syncPostsActivityBucketsSinceTheLastSync() throws Exception {
        connected();
        // 1000 steps 20 to 10 minutes ago and 50 steps 120 to 100 minutes ago; the last sync 30
        // minutes ago leaves only the first record, and the server's last sync then moves to its
        // end, now-600,000 ms.
        record("walking", now - 1200000, now - 600000, 1000);
        record("walking", now - 7200000, now - 6000000, 50);
        user().lastSyncedUtc = utc(now - 1800000);
        assertEquals("{\"google_fit\":{\"success\":true}}", call(module::syncGoogleFitDataToServer));
        assertEquals(1, user().fitData.size());
        JsonObject walking = user().fitData.get(0);
        assertEquals("walking", walking.get("activity").getAsString());
        assertTrue(walking.toString().contains("{\"name\":\"steps\",\"value\":\"1000\"}"));
        assertEquals(utc(now - 600000), user().lastSyncedUtc);
        // nothing new since: the sync ends with nothing to post
        assertEquals("{\"google_fit\":{\"success\":true}}", call(module::syncGoogleFitDataToServer));
        assertEquals(1, user().fitData.size());
    }

    @Test
    public void syncNowReturnsTheForcedDailyTotals() throws Exception {
        call(module::initModule);
        // Before connecting, sync-now returns GOOGLE_FIT_IS_DISABLED with an empty list; the
        // result is a JSON string inside JSON, so it is parsed twice below.
        assertEquals("{\"data\":\"{\\\"success\\\":false,\\\"error\\\":\\\"GOOGLE_FIT_IS_DISABLED\\\",\\\"data\\\":[]}\"}",
                call(module::asyncSyncAndReturnTotalDataNow));
        connected();
        module.enableDailyTotal();
        record("running", now - 240000, now - 60000, 700);
        String result = call(module::asyncSyncAndReturnTotalDataNow);
        DailyCallback daily = new Gson().fromJson(
                new Gson().fromJson(result, JsonObject.class).get("data").getAsString(), DailyCallback.class);
        assertTrue(daily.success);
        assertEquals("700", daily.data.get(0).steps);
        // The returned total is marked as a forced sync and is posted to the server too.
        assertTrue(daily.data.get(0).isForcedSync);
        assertEquals("700", user().dailyTotals.values().iterator().next().get("steps").getAsString());
    }

    @Test
    public void disconnectPostsDisabledAndStopsAutoSync() throws Exception {
        connect();
        assertEquals(DISABLED, call(module::disconnectGoogleFit));
        assertEquals("disabled", user().connectionStatus);
        // Fit access is gone at once, but the auto-sync flag clears later, so it is waited for
        // before checking that no work is left.
        assertFalse(fitAccess());
        waitFor(() -> !Pref.isSyncGoogleFitData(activity));
        assertEquals(null, enqueuedWork());
    }

    @Test
    public void revokeTakesConsentBackAndPostsDisabled() throws Exception {
        connect();
        assertEquals(DISABLED, call(module::revokeAccessGoogleFit));
        assertEquals("disabled", user().connectionStatus);
        assertFalse(fitAccess());
        waitFor(() -> !Pref.isSyncGoogleFitData(activity));
        assertEquals(null, enqueuedWork());
    }

    @Test
    public void autoSyncSwitchEnqueuesAndCancelsThePeriodicWork() throws Exception {
        call(module::initModule);
        assertEquals("{\"success\":true}", call(module::enableAutoSyncData));
        // The default periodic time is used as-is in milliseconds for the repeat interval.
        assertEquals(Constants.DEFAULT_PERIODIC_TIME.longValue(),
                enqueuedWork().getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals("{\"success\":true}", call(module::disableAutoSyncData));
        assertEquals(null, enqueuedWork());
    }

    @Test
    public void dailyTotalSwitchChoosesTheSyncPath() throws Exception {
        connected();
        record("walking", now - 240000, now - 60000, 40);
        module.enableDailyTotal();
        // With daily totals on, the result key is google_fit_daily_total and one day is posted;
        // after switching off, a last sync 10 minutes ago makes the 4 to 1 minute record new, so
        // google_fit posts it as one raw record.
        assertEquals("{\"google_fit_daily_total\":{\"success\":true}}", call(module::syncGoogleFitDataToServer));
        assertEquals(1, user().dailyTotals.size());
        module.disableDailyTotal();
        user().lastSyncedUtc = utc(now - 600000);
        assertEquals("{\"google_fit\":{\"success\":true}}", call(module::syncGoogleFitDataToServer));
        assertEquals(1, user().fitData.size());
    }

    @Test
    public void updatedTokenIsCarriedByLaterCalls() throws Exception {
        call(module::initModule);
        server.user("renewed-token").connectionStatus = "enabled";
        // A ReadableMap that answers only "password", as the bridge hands in the JS profile.
        ReadableMap profile = key -> key.equals("password") ? "renewed-token" : null; // a JS object, as the bridge hands it in
        module.updateAccessToken(profile);
        // An ENABLED answer for the renewed user shows later calls carry the new token.
        assertEquals(ENABLED, call(cb -> module.getConnectionStatus("Settings", cb)));
    }

    @Test
    public void clearModuleResetsTokenSyncAndFit() throws Exception {
        connect();
        module.disableDailyTotal();
        module.clearModule();
        // Clearing empties the token, stops auto-sync, removes the work and Fit access, yet the
        // daily-total preference reads true although it was disabled just before.
        assertEquals("", GoogleFitHelper.getInstance().accessToken);
        assertFalse(Pref.isSyncGoogleFitData(activity));
        assertEquals(null, enqueuedWork());
        assertTrue(Pref.isEnableCollectDailyTotal(activity));
        assertFalse(fitAccess());
    }

    @Test
    public void backgroundWorkSyncsAndTakesTheServersFrequency() throws Exception {
        connected();
        module.enableDailyTotal();
        record("walking", now - 240000, now - 60000, 400);
        call(module::enableAutoSyncData);
        // The server's frequency of 30 minutes is taken by the work, which afterwards repeats
        // every 1,800,000 ms.
        server.backgroundFrequency = 30;
        runEnqueuedWork(); // the work ends with the sync, so its results are there when it returns
        assertEquals("400", user().dailyTotals.values().iterator().next().get("steps").getAsString());
        assertEquals(30 * 60000, enqueuedWork().getPeriodicityInfo().getRepeatIntervalMillis());

        // With the server paused the sync fails, and the retried work shows one run attempt.
        user().connectionStatus = "paused"; // a failed sync is retried
        runEnqueuedWork();
        assertEquals(1, enqueuedWork().getRunAttemptCount());
    }

    void runEnqueuedWork() throws Exception {
        UUID id = enqueuedWork().getId();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(activity);
        // Marks constraints and the initial delay as met so the test driver runs the enqueued work
        // now.
        driver.setAllConstraintsMet(id);
        driver.setInitialDelayMet(id);
    }

    @Test
    public void activityRecordingIsSubscribedOnlyWithAutoSync() throws Exception {
        connected();
        GoogleFitModule.googleFitManager.subscribeToFitnessData();
        // Before auto-sync is on, subscribing logs no success; once it is enabled, "Successfully
        // subscribed!" is logged.
        assertTrue(ShadowLog.getLogsForTag("GoogleFitHelper").stream().noneMatch(l -> l.msg.equals("Successfully subscribed!")));
        call(module::enableAutoSyncData);
        GoogleFitModule.googleFitManager.subscribeToFitnessData();
        assertTrue(ShadowLog.getLogsForTag("GoogleFitHelper").stream().anyMatch(l -> l.msg.equals("Successfully subscribed!")));
    }
}
