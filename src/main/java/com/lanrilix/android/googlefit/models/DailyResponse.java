/*
 * Server reply to a daily-total upload, mapped by Gson: a success flag, a background frequency and
 * the latest sync time.
 */
package com.lanrilix.android.googlefit.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DailyResponse implements Serializable {

    @SerializedName("success")
    public boolean success;

    @SerializedName("background_frequency")
    public int backgroundFrequency;

    @SerializedName("latest_sync_utc")
    public String lastSyncedTime;


}
