/*
 * Plays a React Native app's part under Robolectric and replays JS calls against the module. It
 * builds HostActivity and a WorkManager on a SynchronousExecutor. It starts a FitnessSyncServer
 * and points ApiClient at it through the system property, records the CSV samples on the phone and
 * stores the token through the keychain module. It then creates the module through
 * GoogleFitPackage and runs each name in -Dexample.calls by reflection, prints every server user's
 * state for each token it saw, and stops the server. HostActivity.userAnswersYes is read both by
 * its permission answers and by the consent answers that invoke gives while it waits for
 * callbacks.
 */
package com.lanrilix.android.googlefit.example;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Device;
import com.lanrilix.android.googlefit.Constants;
import com.lanrilix.android.googlefit.GoogleFitModule;
import com.lanrilix.android.googlefit.GoogleFitPackage;
import com.lanrilix.android.googlefit.network.ApiClient;
import com.oblador.keychain.KeychainModuleBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import fitnesssync.server.FitnessSyncServer;

/**
 * Example host: does a React Native app's part (WorkManager, the host activity, the bridge) and
 * runs the JS calls given in -Dexample.calls against the module, with the fitness-sync server
 * stand-in on this machine. Input: -Dexample.token, -Dexample.samples (CSV), -Dexample.answer,
 * -Dexample.lastSynced.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitExample {
    /**
     * Call order used when -Dexample.calls is not set; any entry may carry an argument after a
     * colon, e.g. "updateAccessToken:new-token", and "runScheduledWork" is a host step rather than
     * a module method.
     */
    static final String DEFAULT_CALLS =
            "initModule,enableDailyTotal,connectToGoogleFit,asyncSyncAndReturnTotalDataNow,disconnectGoogleFit";

    /** The app's activity, as React Native's: asks the user for permissions, forwards Fit consent results. */
    public static class HostActivity extends Activity implements PermissionAwareActivity {
        /**
         * Static, so requestPermissions and the consent answers in invoke both see the one choice
         * that run sets from -Dexample.answer.
         */
        public static boolean userAnswersYes = true;

        @Override
        public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
            // Every requested permission gets the same result, and the listener is called at once
            // on this thread with no dialog in between.
            int[] results = new int[permissions.length];
            Arrays.fill(results, userAnswersYes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            listener.onRequestPermissionsResult(requestCode, permissions, results);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Only the Fit sign-in result is forwarded, matched by the manager's own request code;
            // the null check skips results that arrive while the static manager is still null.
            if (GoogleFitModule.googleFitManager != null
                    && requestCode == GoogleFitModule.googleFitManager.getRequestGoogleSignInCode()) {
                GoogleFitModule.googleFitManager.checkConnectAndAccessGoogleFit(resultCode);
            }
        }
    }

    @Test
    public void run() throws Exception {
        String token = System.getProperty("example.token", "example-token");
        // Only the exact value "no" makes the user refuse; "No", any other text or no property at
        // all counts as yes.
        HostActivity.userAnswersYes = !"no".equals(System.getProperty("example.answer", "yes"));
        Activity app = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Set up before the module is created, so any work the module enqueues goes to this
        // WorkManager, whose test driver runScheduledWork later uses.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        FitnessSyncServer server = new FitnessSyncServer(0, 30);
        server.start();
        // ApiClient.getClient reads this property each time it builds a client, so it has to be
        // set before the module makes any server call.
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.baseUrl());
        long now = System.currentTimeMillis();
        // A returning user: the server's last sync was this many minutes ago
        String lastSynced = System.getProperty("example.lastSynced");
        if (lastSynced != null) {
            // lastSynced "90" gives now minus 5,400,000 ms, formatted in UTC with the module's
            // date pattern.
            server.user(token).lastSyncedUtc = DateTimeFormatter.ofPattern(Constants.FORMAT_DATE_UTC).withZone(ZoneOffset.UTC)
                    .format(Instant.ofEpochMilli(now - Long.parseLong(lastSynced) * 60000));
        }

        // The phone's recorded samples: activity, start and end in minutes from now, steps, distance, calories
        List<String> rows = Files.readAllLines(Path.of(System.getProperty("example.samples", "example/samples.csv")));
        // subList(1, ...) skips the header row; a file with only a header records nothing, while
        // an empty file makes subList(1, 0) throw IllegalArgumentException.
        for (String row : rows.subList(1, rows.size())) {
            String[] c = row.split(",");
            // Columns 1 and 2 are minutes relative to now, so a row "walking,-30,-20,500,0.4,25"
            // records 500 steps from now-1,800,000 ms to now-1,200,000 ms; column 3 must parse as
            // an int and columns 4 and 5 as floats, or the run stops with NumberFormatException.
            Fitness.recordSample(app, c[0], now + Long.parseLong(c[1]) * 60000, now + Long.parseLong(c[2]) * 60000,
                    Integer.parseInt(c[3]), Float.parseFloat(c[4]), Float.parseFloat(c[5]),
                    new Device("Google", "Pixel", "example-phone", Device.TYPE_PHONE));
        }

        // The JS app stores the token in the keychain at sign-in
        ReactApplicationContext context = new ReactApplicationContext(app);
        // Both promise callbacks ignore their result, so a failed keychain write shows up only
        // later, when initModule finds no token.
        new KeychainModuleBuilder().withReactContext(context).build()
                .setGenericPasswordForOptions(new WritableNativeMap(), "user", token, new PromiseImpl(r -> { }, r -> { }));
        // onHostResume makes the HostActivity the context's current activity, which the module
        // needs for the permission request and the Fit sign-in.
        context.onHostResume(app);
        // The package builds a list holding one module, so index 0 is it.
        GoogleFitModule module = (GoogleFitModule) new GoogleFitPackage().createNativeModules(context).get(0);
        module.initialize();

        // Starts with the first token; each new, non-empty updateAccessToken argument is added
        // once, so the final report covers every user the calls may have touched.
        List<String> tokens = new ArrayList<>(List.of(token));
        for (String call : System.getProperty("example.calls", DEFAULT_CALLS).split(",")) {
            // The limit of 2 keeps later colons in the argument: "updateAccessToken:a:b" gives the
            // name "updateAccessToken" and the argument "a:b".
            String[] nameAndArg = call.trim().split(":", 2);
            if (nameAndArg[0].equals("updateAccessToken") && nameAndArg.length > 1 && !nameAndArg[1].isEmpty()
                    && !tokens.contains(nameAndArg[1])) {
                tokens.add(nameAndArg[1]);
            }
            if (nameAndArg[0].equals("runScheduledWork")) {
                runScheduledWork(app);
            } else {
                invoke(module, nameAndArg[0], nameAndArg.length > 1 ? nameAndArg[1] : "");
            }
            // A one-second pause after each call, so asynchronous posts started by one call can
            // finish before the next call runs.
            Thread.sleep(1000);
        }

        for (String t : tokens) {
            FitnessSyncServer.User user = server.user(t);
            // The token is shown in the prefix only when more than one token was collected.
            String who = tokens.size() > 1 ? "server [" + t + "]: " : "server: ";
            System.out.println(who + "connection_status=" + user.connectionStatus + ", last_synced_utc="
                    + user.lastSyncedUtc + ", last_synced_total_utc=" + user.lastSyncedTotalUtc);
            System.out.println(who + "daily totals " + user.dailyTotals.values());
            System.out.println(who + user.fitData.size() + " activity records " + user.fitData);
        }
        server.stop();
    }

    /** Calls the module's @ReactMethod by name, as the JS bridge does, and waits for its callback. */
    private static void invoke(GoogleFitModule module, String name, String arg) throws Exception {
        // getMethods lists public methods only, inherited ones included, and the first name match
        // that carries @ReactMethod is the one called.
        for (Method method : GoogleFitModule.class.getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(ReactMethod.class)) {
                continue;
            }
            CountDownLatch answered = new CountDownLatch(1);
            // One callback serves every Callback parameter; the first call releases the latch, and
            // later calls are only printed.
            Callback callback = args -> {
                System.out.println(name + " -> " + Arrays.toString(args));
                answered.countDown();
            };
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Arguments are chosen by type: a Callback gets the shared callback, a ReadableMap
                // gets a profile whose password is the argument, and every other parameter gets
                // the argument string, which method.invoke rejects when the type is not String.
                if (types[i] == Callback.class) {
                    args[i] = callback;
                } else if (types[i] == ReadableMap.class) { // the keychain profile, whose password is the token
                    WritableMap profile = new WritableNativeMap();
                    profile.putString("password", arg);
                    args[i] = profile;
                } else {
                    args[i] = arg;
                }
            }
            System.out.println("JS: " + name + (arg.isEmpty() ? "" : "(" + arg + ")"));
            method.invoke(module, args);
            // Waits only when the method takes a Callback: 100 passes of 50 ms give the 5 s in the
            // message, and each pass answers the consent screen again, so a screen that opens late
            // still gets an answer.
            for (int wait = 0; Arrays.asList(types).contains(Callback.class) && answered.getCount() > 0; wait++) {
                if (wait == 100) {
                    System.out.println(name + " -> no callback within 5 s");
                    break;
                }
                // The user taps the answer when the Google Fit consent screen shows
                GoogleSignIn.answerConsent(HostActivity.userAnswersYes);
                answered.await(50, TimeUnit.MILLISECONDS);
            }
            // Only the first matching method runs; falling out of the loop means no @ReactMethod
            // has that name.
            return;
        }
        System.out.println("JS: no method " + name);
    }

    /** The host step that lets WorkManager run the background sync that is due. */
    private static void runScheduledWork(Activity app) throws Exception {
        // Only work under the unique name "GoogleFitWorkerManager" is looked at; get() blocks
        // until WorkManager returns the list, and work in any state other than ENQUEUED is
        // skipped.
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork("GoogleFitWorkerManager").get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                System.out.println("WorkManager: running " + info.getTags());
                // Marking the constraints, the initial delay and the period delay as met lets the
                // test driver start the periodic work now instead of on its schedule.
                WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(info.getId());
                WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(info.getId());
                WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(info.getId());
            }
        }
        // Gives the started worker two seconds to finish its sync before the next call reads the
        // server.
        Thread.sleep(2000);
    }
}
