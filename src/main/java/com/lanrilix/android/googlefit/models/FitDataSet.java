/*
 * Groups data points; FitData holds a list of these sets.
 */
package com.lanrilix.android.googlefit.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FitDataSet {

    @SerializedName("data_point")
    public List<FitDataPoint> dataPoints;
}
