package com.lanrilix.android.googlefit.helpers;

import com.lanrilix.android.googlefit.Constants;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class APIHelper {
    /**
     * Enqueues the call. A failed call is tried again, as a clone, up to MAX_RETRIES times before
     * its last failure reaches the callback; any response goes to the callback as it is.
     */
    public static <T> void enqueueWithRetry(Call<T> call, Callback<T> callback) {
        enqueueWithRetry(call, callback, 0);
    }

    private static <T> void enqueueWithRetry(Call<T> call, Callback<T> callback, int retries) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                callback.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                if (retries < Constants.MAX_RETRIES) {
                    enqueueWithRetry(call.clone(), callback, retries + 1);
                } else {
                    callback.onFailure(call, t);
                }
            }
        });
    }
}
