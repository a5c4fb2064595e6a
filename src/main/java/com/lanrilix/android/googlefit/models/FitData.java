/*
 * One activity's record for upload: its name, the collected data sets, and start and end times
 * held as longs.
 */
package com.lanrilix.android.googlefit.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FitData {
    @SerializedName("activity")
    public String activity;

    @SerializedName("data_set")
    public List<FitDataSet> fitDataSets;

    @SerializedName("end_time")
    public long endTime;

    @SerializedName("start_time")
    public long startTime;
}
