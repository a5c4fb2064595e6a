/*
 * A single reading with start and end times, its data source, the original source it came from,
 * and a list of named fields.
 */
package com.lanrilix.android.googlefit.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FitDataPoint {
    @SerializedName("end_time")
    public long endTime;

    @SerializedName("start_time")
    public long startTime;

    @SerializedName("data_source")
    public FitDataSource fitDataSource;

    @SerializedName("original_data_source")
    public FitDataSource originalFitDataSource;

    @SerializedName("fields")
    public List<FitDataField> fitDataFields;
}
