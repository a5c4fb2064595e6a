/*
 * One named value inside a data point; both the name and the value are strings.
 */
package com.lanrilix.android.googlefit.models;

import com.google.gson.annotations.SerializedName;

public class FitDataField {

    @SerializedName("name")
    public String name;

    @SerializedName("value")
    public String value;
}
