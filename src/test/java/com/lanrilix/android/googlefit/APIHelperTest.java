/*
 * Checks APIHelper.enqueueWithRetry against a Retrofit client whose interceptor fails every
 * request, counting attempts to show that the call is tried once and then retried MAX_RETRIES
 * times, and that only the last failure, with its own message, reaches the callback.
 */
package com.lanrilix.android.googlefit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrilix.android.googlefit.helpers.APIHelper;
import com.lanrilix.android.googlefit.models.StatusResponse;
import com.lanrilix.android.googlefit.network.ServerAPI;

import org.junit.Test;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class APIHelperTest {
    @Test
    public void failingCallIsTriedOncePlusMaxRetriesThenFails() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        // The interceptor throws before any request leaves, so each attempt, the first enqueue and
        // each retried clone alike, adds exactly one to the count.
        OkHttpClient down = new OkHttpClient.Builder().addInterceptor(chain -> {
            attempts.incrementAndGet();
            throw new IOException("server down");
        }).build();
        ServerAPI api = new Retrofit.Builder().baseUrl("http://127.0.0.1/").client(down)
                .addConverterFactory(GsonConverterFactory.create()).build().create(ServerAPI.class);
        CountDownLatch failed = new CountDownLatch(1);
        AtomicReference<String> error = new AtomicReference<>();
        APIHelper.enqueueWithRetry(api.getStatusFromServer(), new Callback<StatusResponse>() {
            @Override
            public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
            }

            @Override
            public void onFailure(Call<StatusResponse> call, Throwable t) {
                error.set(t.getMessage());
                failed.countDown();
            }
        });
        // A 5 s bound makes a retry chain that never ends fail the test instead of hanging it.
        assertTrue(failed.await(5, TimeUnit.SECONDS));
        assertEquals("server down", error.get());
        // With MAX_RETRIES at 3, for example, the count is 4: one original call plus three clones.
        assertEquals(1 + Constants.MAX_RETRIES, attempts.get());
    }
}
