// Stand-in for Google Play services' DataReadRequest (the real library is not served here).
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DataReadRequest {
    // Stand-in only, read by HistoryClient: one entry per aggregate, in the order asked
    // (sources holds null for the DataType form).
    public final List<DataSource> sources = new ArrayList<>();
    public final List<DataType> inputTypes = new ArrayList<>();
    public final List<DataType> outputTypes = new ArrayList<>();
    public long startMillis;
    public long endMillis;
    public boolean bucketByActivity;
    // Bucket length, or the minimum activity duration when bucketing by activity.
    public long bucketMillis;

    public static class Builder {
        private final DataReadRequest request = new DataReadRequest();

        public Builder aggregate(DataSource dataSource, DataType outputType) {
            request.sources.add(dataSource);
            request.inputTypes.add(dataSource.getDataType());
            request.outputTypes.add(outputType);
            return this;
        }

        public Builder aggregate(DataType inputType, DataType outputType) {
            request.sources.add(null);
            request.inputTypes.add(inputType);
            request.outputTypes.add(outputType);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            request.startMillis = unit.toMillis(start);
            request.endMillis = unit.toMillis(end);
            return this;
        }

        public Builder bucketByActivityType(int minDuration, TimeUnit unit) {
            request.bucketByActivity = true;
            request.bucketMillis = unit.toMillis(minDuration);
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit unit) {
            request.bucketByActivity = false;
            request.bucketMillis = unit.toMillis(duration);
            return this;
        }

        public Builder enableServerQueries() {
            return this;
        }

        public DataReadRequest build() {
            return request;
        }
    }
}
