/*
 * Names where data came from: the device, app package, name, stream and type.
 */
package com.lanrilix.android.googlefit.models;

import com.google.gson.annotations.SerializedName;

public class FitDataSource {

    /**
     * Unlike the other keys, this one is camelCase and matches the field name.
     */
    @SerializedName("fitDataDevice")
    public FitDataDevice fitDataDevice;

    @SerializedName("app_pkg_name")
    public String appPKGName;

    @SerializedName("name")
    public String name;

    @SerializedName("stream_id")
    public String streamId;

    @SerializedName("stream_name")
    public String streamName;

    @SerializedName("type")
    public String type;


}
