/*
 * Shared setup for Robolectric tests of GoogleFitModule. Before each test it starts a local
 * FitnessSyncServer once per run and points ApiClient at it. It also gives the test a fresh user
 * token in the keychain, resets static state, and builds the host activity with a synchronous
 * WorkManager. It then creates and initializes the module through GoogleFitPackage. Subclasses
 * drive the module through call, reach a signed-in state with connect or connected, add Fit
 * samples with record, and watch sync scheduling with enqueuedWork and waitFor.
 */
package com.lanrilix.android.googlefit;

import static org.junit.Assert.assertTrue;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Device;
import com.lanrilix.android.googlefit.example.GoogleFitExample.HostActivity;
import com.lanrilix.android.googlefit.helpers.GoogleFitHelper;
import com.lanrilix.android.googlefit.network.ApiClient;
import com.oblador.keychain.KeychainModuleBuilder;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import fitnesssync.server.FitnessSyncServer;

/** The React Native host's part for the tests: app, activity, server stand-in, the module as GoogleFitPackage creates it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleHost {
    /**
     * Shared by all tests in the run: it is created on the first startHost and not stopped here.
     */
    static FitnessSyncServer server;
    /**
     * Counts startHost runs so each test gets its own token, token-1 then token-2, and so its own
     * server user.
     */
    static int users;
    String token;
    Dependence dependence; // held, so the GC can't clear it and rerun init over a test's serverAPI
    HostActivity activity;
    ReactApplicationContext context;
    GoogleFitModule module;

    @Before
    public void startHost() throws Exception {
        if (server == null) {
            server = new FitnessSyncServer(0, 0);
            server.start();
            System.setProperty(ApiClient.BASE_URL_PROPERTY, server.baseUrl());
        }
        // Set on every run, because the server object outlives each test.
        server.backgroundFrequency = 0;
        token = "token-" + ++users;
        dependence = Dependence.getInstance();
        dependence.init();
        // Static fields outlive a test, so they are reset before the activity and module are
        // built.
        GoogleFitModule.googleFitManager = null;
        GoogleFitHelper.isSyncing = false;
        HostActivity.userAnswersYes = true;
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The synchronous executor runs enqueued work on the calling thread, so work states can be
        // read right after enqueueing.
        WorkManagerTestInitHelper.initializeTestWorkManager(activity,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        context = new ReactApplicationContext(activity);
        // Stores the token under "user" before the module exists; both promise callbacks ignore
        // the result.
        new KeychainModuleBuilder().withReactContext(context).build()
                .setGenericPasswordForOptions(new WritableNativeMap(), "user", token, new PromiseImpl(r -> { }, r -> { }));
        // Sets the current activity before the module is created, so the module's
        // getCurrentActivity gives the host activity.
        context.onHostResume(activity);
        module = (GoogleFitModule) new GoogleFitPackage().createNativeModules(context).get(0);
        module.initialize();
    }

    /** Runs a JS call and waits for its callback; returns what JS gets, as JSON text. */
    static String call(Consumer<Callback> js) throws InterruptedException {
        // Waits up to 5 seconds for the callback and returns its first argument as text. A
        // callback that never comes fails the test with "no callback".
        CountDownLatch answered = new CountDownLatch(1);
        AtomicReference<Object> result = new AtomicReference<>();
        js.accept(args -> {
            result.set(args[0]);
            answered.countDown();
        });
        assertTrue("no callback", answered.await(5, TimeUnit.SECONDS));
        return String.valueOf(result.get());
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 seconds), and fails with "condition not met" if
     * the condition never holds; an interrupt also fails the test.
     */
    static void waitFor(BooleanSupplier condition) {
        try {
            for (int i = 0; i < 100; i++) {
                if (condition.getAsBoolean()) {
                    return;
                }
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("condition not met");
    }

    FitnessSyncServer.User user() {
        return server.user(token);
    }

    /**
     * Derives the two float arguments from steps, e.g. 1000 steps give 800.0 and 50.0, and always
     * uses the same phone device.
     */
    void record(String activityName, long start, long end, int steps) {
        Fitness.recordSample(activity, activityName, start, end, steps, steps * 0.8f, steps * 0.05f,
                new Device("Google", "Pixel", "phone-1", Device.TYPE_PHONE));
    }

    /** The state after an earlier connect: token read, status enabled on the server, Fit consent given. */
    void connected() throws InterruptedException {
        // Unlike connect, this requests consent directly with the helper's account and options,
        // not through connectToGoogleFit, and sets the server status by hand.
        call(module::initModule);
        user().connectionStatus = "enabled";
        GoogleFitHelper helper = GoogleFitHelper.getInstance();
        GoogleSignIn.requestPermissions(activity, 1000, helper.account, helper.fitnessOptions);
        GoogleSignIn.answerConsent(true);
    }

    /** initModule, then connectToGoogleFit with the user granting permissions and consent; auto sync is then on. */
    String connect() throws InterruptedException {
        call(module::initModule);
        String connected = call(cb -> {
            module.connectToGoogleFit(cb);
            // The consent answer is given inside the call, after connectToGoogleFit has made its
            // request, so that the callback can fire.
            GoogleSignIn.answerConsent(true);
        });
        // Returns only once sync work is enqueued.
        waitFor(() -> enqueuedWork() != null);
        return connected;
    }

    WorkInfo enqueuedWork() {
        try {
            // Returns the first ENQUEUED work under the unique name "GoogleFitWorkerManager", or
            // null if there is none; a failing future fails the test.
            return WorkManager.getInstance(activity).getWorkInfosForUniqueWork("GoogleFitWorkerManager").get()
                    .stream().filter(w -> w.getState() == WorkInfo.State.ENQUEUED).findFirst().orElse(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
