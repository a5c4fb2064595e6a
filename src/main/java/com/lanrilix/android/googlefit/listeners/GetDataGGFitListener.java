/*
 * Receives fetched fitness data as a list of per-activity records or a list of daily totals, or
 * the exception on failure.
 */
package com.lanrilix.android.googlefit.listeners;

import com.lanrilix.android.googlefit.models.FitData;
import com.lanrilix.android.googlefit.models.FitDataDaily;

import java.util.List;

public interface GetDataGGFitListener {

    void onSuccessGetGoogleFitData(List<FitData> fitDataList);

    void onSuccessGetDailyTotal(List<FitDataDaily> dailyList);

    void onFailedGetGoogleFitData(Exception error);
}
