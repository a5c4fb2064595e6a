/*
 * Describes the device behind a data source: its type, model, unique id and manufacturer, all
 * strings under snake_case keys.
 */
package com.lanrilix.android.googlefit.models;

import com.google.gson.annotations.SerializedName;

public class FitDataDevice {
    @SerializedName("device_type")
    public String deviceType;

    @SerializedName("device_model")
    public String deviceModel;

    @SerializedName("device_uid")
    public String deviceUID;

    @SerializedName("device_manufacturer")
    public String deviceManufacturer;
}
