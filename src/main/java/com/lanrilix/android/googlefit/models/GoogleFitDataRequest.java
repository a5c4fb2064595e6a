/*
 * Plain request holder with no JSON annotations: a time window, an optional record list or daily
 * total, and a retry limit.
 */
package com.lanrilix.android.googlefit.models;

import java.util.List;

public class GoogleFitDataRequest {
    public long startTime = 0;
    public long endTime = 0;
    public List<FitData> data = null;
    public FitDataDaily dataDaily = null;
    public int limitRetry = 0;

    public GoogleFitDataRequest() {

    }

    /**
     * Sets only the window; data and dataDaily stay null and limitRetry stays zero.
     */
    public GoogleFitDataRequest(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
