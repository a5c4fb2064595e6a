// Stand-in for Google Play services' Fitness: its clients, over samples kept in the app's SharedPreferences (the real library is not served here).
package com.google.android.gms.fitness;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.Device;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fitness {
    private static final String PREFS_NAME = "gms_fitness_history";
    private static final String KEY_SAMPLES = "samples";

    public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
        return new HistoryClient(context.getApplicationContext(), account);
    }

    public static ConfigClient getConfigClient(Context context, GoogleSignInAccount account) {
        return new ConfigClient(context.getApplicationContext(), account);
    }

    public static RecordingClient getRecordingClient(Context context, GoogleSignInAccount account) {
        // The context argument is ignored here and the client gets only the account, while the
        // real getRecordingClient builds its client with the context.
        return new RecordingClient(account);
    }

    // Host call: records a sample as the phone's sensors would.
    public static void recordSample(Context context, String activity, long startMillis, long endMillis, int steps,
                                    float distance, float calories, Device device) {
        Sample sample = new Sample();
        sample.activity = activity;
        sample.start = startMillis;
        sample.end = endMillis;
        sample.steps = steps;
        sample.distance = distance;
        sample.calories = calories;
        sample.device = device;
        List<Sample> samples = readSamples(context);
        samples.add(sample);
        prefs(context).edit().putString(KEY_SAMPLES, new Gson().toJson(samples)).apply();
    }

    static List<Sample> readSamples(Context context) {
        String json = prefs(context).getString(KEY_SAMPLES, null);
        if (json == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(new Gson().fromJson(json, Sample[].class)));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static class Sample {
        String activity;
        long start;
        long end;
        int steps;
        float distance;
        float calories;
        Device device;
    }
}
