/*
 * Lazily builds a holder whose construction creates the ServerAPI from ApiClient and publishes it
 * in a static field, so serverAPI stays null until getInstance first runs.
 */
package com.lanrilix.android.googlefit;

import com.lanrilix.android.googlefit.network.ApiClient;
import com.lanrilix.android.googlefit.network.ServerAPI;

import java.lang.ref.WeakReference;

public class Dependence {
    /**
     * Because the reference is weak, a collected holder is rebuilt on the next call, which re-runs
     * init and replaces serverAPI.
     */
    private static WeakReference<Dependence> instance;
    public static ServerAPI serverAPI;

    private Dependence() {
        init();
    }

    public static Dependence getInstance() {
        // the weak reference may have been cleared by the GC
        Dependence dependence = instance == null ? null : instance.get();
        if (dependence == null) {
            dependence = new Dependence();
            instance = new WeakReference<>(dependence);
        }
        return dependence;
    }

    public void init() {

        // setup api
        serverAPI = ApiClient.getClient().create(ServerAPI.class);

    }
}
