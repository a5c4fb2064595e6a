// Stand-in for Google Play services' fitness Bucket (the real library is not served here).
package com.google.android.gms.fitness.data;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class Bucket {
    private final String activity;
    private final long startMillis;
    private final long endMillis;
    private final List<DataSet> dataSets;

    public Bucket(String activity, long startMillis, long endMillis, List<DataSet> dataSets) {
        this.activity = activity;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.dataSets = dataSets;
    }

    // The activity name for activity buckets, "unknown" for time buckets.
    public String getActivity() {
        return activity;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }
}
