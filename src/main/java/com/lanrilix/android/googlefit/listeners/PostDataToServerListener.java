/*
 * Receives upload outcomes: the success callbacks carry a list of records or daily totals, and
 * failure carries an error string.
 */
package com.lanrilix.android.googlefit.listeners;

import com.lanrilix.android.googlefit.models.FitData;
import com.lanrilix.android.googlefit.models.FitDataDaily;

import java.util.List;

public interface PostDataToServerListener {
    void onSuccessPostDataToServer(List<FitData> fitDataList);

    void onSuccessPostDailyTotalToServer(List<FitDataDaily> dailyList);

    void onFailedPostDataToServer(String error);
}
