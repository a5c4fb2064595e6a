// Stand-in for Google Play services' DataPoint: one value over a time span (the real library is not served here).
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public class DataPoint {
    private final DataType dataType;
    private final long startMillis;
    private final long endMillis;
    private final DataSource dataSource;
    private final DataSource originalDataSource;
    private final Value value;

    public DataPoint(DataType dataType, long startMillis, long endMillis, DataSource dataSource,
                     DataSource originalDataSource, Value value) {
        this.dataType = dataType;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.dataSource = dataSource;
        this.originalDataSource = originalDataSource;
        this.value = value;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DataSource getOriginalDataSource() {
        return originalDataSource;
    }

    public DataType getDataType() {
        return dataType;
    }

    // Each data type has one field, so the point holds one value.
    public Value getValue(Field field) {
        return dataType.getFields().contains(field) ? value : null;
    }
}
