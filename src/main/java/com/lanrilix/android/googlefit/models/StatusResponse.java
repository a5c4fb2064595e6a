/*
 * Server reply to a status get or post: a success flag, two last-sync times as strings, the
 * connection status, and an error message plus an error list.
 */
package com.lanrilix.android.googlefit.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StatusResponse {
    @SerializedName("success")
    public boolean success;

    @SerializedName("last_synced_utc")
    public String lastSyncedTime;

    @SerializedName("last_synced_total_utc")
    public String lastSyncedDailyTotalTime;

    @SerializedName("connection_status")
    public String connectionStatus;

    @SerializedName("error_msg")
    public String errMsg;

    @SerializedName("errors")
    public List<String> errors;

}
