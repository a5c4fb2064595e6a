// Stand-in for Google Play services' HistoryClient: aggregates the recorded samples into buckets (the real library is not served here).
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HistoryClient {
    private static final String GMS_PACKAGE = "com.google.android.gms";

    private final Context context;
    private final GoogleSignInAccount account;

    HistoryClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    public Task<DataReadResponse> readData(DataReadRequest request) {
        FitnessOptions.Builder needed = FitnessOptions.builder();
        for (int i = 0; i < request.outputTypes.size(); i++) {
            needed.addDataType(request.inputTypes.get(i), FitnessOptions.ACCESS_READ);
            needed.addDataType(request.outputTypes.get(i), FitnessOptions.ACCESS_READ);
        }
        if (!GoogleSignIn.hasPermissions(account, needed.build())) {
            return Task.failure(new ApiException(CommonStatusCodes.SIGN_IN_REQUIRED));
        }
        // The task is already complete and holds buckets built from the samples that
        // Fitness.recordSample stored in SharedPreferences, whereas the real client queries Google
        // Fit and completes later.
        return Task.success(new DataReadResponse(read(request, Fitness.readSamples(context))));
    }

    static List<Bucket> read(DataReadRequest request, List<Fitness.Sample> recorded) {
        // Only samples fully inside the time range count, taken in order of start time.
        List<Fitness.Sample> samples = new ArrayList<>();
        for (Fitness.Sample sample : recorded) {
            if (sample.start >= request.startMillis && sample.end <= request.endMillis) {
                samples.add(sample);
            }
        }
        samples.sort(Comparator.comparingLong(sample -> sample.start));

        List<Bucket> buckets = new ArrayList<>();
        if (request.bucketByActivity) {
            // Activities in order of first start, which orders their buckets by start.
            Map<String, List<Fitness.Sample>> byActivity = new LinkedHashMap<>();
            for (Fitness.Sample sample : samples) {
                byActivity.computeIfAbsent(sample.activity, key -> new ArrayList<>()).add(sample);
            }
            for (Map.Entry<String, List<Fitness.Sample>> entry : byActivity.entrySet()) {
                List<Fitness.Sample> activitySamples = entry.getValue();
                long total = 0;
                long end = Long.MIN_VALUE;
                for (Fitness.Sample sample : activitySamples) {
                    total += sample.end - sample.start;
                    end = Math.max(end, sample.end);
                }
                if (total >= request.bucketMillis) {
                    buckets.add(bucket(request, entry.getKey(), activitySamples.get(0).start, end, activitySamples));
                }
            }
        } else {
            // One bucket per period; a sample goes to the bucket holding its start.
            long period = request.bucketMillis > 0 ? request.bucketMillis : request.endMillis - request.startMillis;
            for (long start = request.startMillis; start < request.endMillis; start += period) {
                long end = Math.min(start + period, request.endMillis);
                boolean last = end == request.endMillis;
                List<Fitness.Sample> inBucket = new ArrayList<>();
                for (Fitness.Sample sample : samples) {
                    if (sample.start >= start && (sample.start < end || last)) {
                        inBucket.add(sample);
                    }
                }
                buckets.add(bucket(request, "unknown", start, end, inBucket));
            }
        }
        return buckets;
    }

    private static Bucket bucket(DataReadRequest request, String activity, long start, long end,
                                 List<Fitness.Sample> samples) {
        List<DataSet> dataSets = new ArrayList<>();
        for (int i = 0; i < request.outputTypes.size(); i++) {
            List<DataPoint> points = new ArrayList<>();
            if (!samples.isEmpty()) {
                DataType inputType = request.inputTypes.get(i);
                DataType outputType = request.outputTypes.get(i);
                DataSource source = request.sources.get(i);
                if (source == null) {
                    String shortName = inputType.getName().replace("com.google.", "").replace('.', '_');
                    source = new DataSource.Builder().setDataType(inputType).setType(DataSource.TYPE_DERIVED)
                            .setAppPackageName(GMS_PACKAGE).setStreamName("merge_" + shortName).build();
                }
                DataSource original = new DataSource.Builder().setDataType(inputType).setType(DataSource.TYPE_RAW)
                        .setAppPackageName(GMS_PACKAGE).setDevice(samples.get(0).device).build();
                points.add(new DataPoint(outputType, start, end, source, original, sum(outputType, samples)));
            }
            dataSets.add(new DataSet(points));
        }
        return new Bucket(activity, start, end, dataSets);
    }

    private static Value sum(DataType dataType, List<Fitness.Sample> samples) {
        int steps = 0;
        float distance = 0;
        float calories = 0;
        for (Fitness.Sample sample : samples) {
            steps += sample.steps;
            distance += sample.distance;
            calories += sample.calories;
        }
        String field = dataType.getFields().get(0).getName();
        if (field.equals("steps")) {
            return new Value(steps);
        }
        return new Value(field.equals("distance") ? distance : calories);
    }
}
