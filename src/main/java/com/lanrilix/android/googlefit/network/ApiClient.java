package com.lanrilix.android.googlefit.network;

import com.lanrilix.android.googlefit.BuildConfig;
import com.lanrilix.android.googlefit.helpers.GoogleFitHelper;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    /** A system property that points the client at another server, e.g. one on this machine. */
    public static final String BASE_URL_PROPERTY = "googlefit.baseUrl";

    /**
     * The Retrofit for the fitness-sync server. Every call carries the access token that the
     * shared GoogleFitHelper holds at the time of the call.
     */
    public static Retrofit getClient() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    String token = GoogleFitHelper.getInstance().accessToken;
                    return chain.proceed(chain.request().newBuilder()
                            .header("Authorization", "Bearer " + (token == null ? "" : token))
                            .build());
                })
                .build();
        return new Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL_PROPERTY, BuildConfig.BASE_URL_API))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
