/*
 * Serializable result wrapper for daily totals, mapped by Gson to the success, error and data
 * keys; each constructor fills one side and leaves the other at its default.
 */
package com.lanrilix.android.googlefit.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DailyCallback implements Serializable {

    @SerializedName("success")
    public boolean success = false;

    @SerializedName("error")
    public String error = "";

    @SerializedName("data")
    public List<FitDataDaily> data = new ArrayList<>();

    /**
     * Failure form: data keeps its empty-list default, so readers need no null check.
     */
    public DailyCallback(boolean success, String error) {
        this.success = success;
        this.error = error;
    }

    /**
     * Success form: error keeps its default, and data is stored as passed, so a null list stays
     * null.
     */
    public DailyCallback(boolean success, List<FitDataDaily> data) {
        this.success = success;
        this.data = data;
    }
}
