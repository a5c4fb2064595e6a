/*
 * Serializable daily total for one date, with the data source and the original source it came
 * from, and a forced-sync flag.
 */
package com.lanrilix.android.googlefit.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FitDataDaily implements Serializable {

    /**
     * Steps, distance and calories are strings that default to "0", so an unset total serializes
     * as zero rather than null.
     */
    @SerializedName("steps")
    public String steps = "0";

    @SerializedName("distance")
    public String distance = "0";

    @SerializedName("calories")
    public String calories = "0";

    @SerializedName("date")
    public String date;

    @SerializedName("data_source")
    public FitDataSource fitDataSource;

    @SerializedName("original_data_source")
    public FitDataSource originalFitDataSource;

    @SerializedName("is_forced_sync")
    public boolean isForcedSync;
}
