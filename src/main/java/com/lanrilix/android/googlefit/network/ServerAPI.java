/*
 * Retrofit endpoints for the backend: status is read with GET and written with POST on the same
 * path, while daily totals and per-activity records are posted as JSON lists. The paths are
 * relative, so they resolve against the Retrofit base URL.
 */
package com.lanrilix.android.googlefit.network;

import com.lanrilix.android.googlefit.models.DailyResponse;
import com.lanrilix.android.googlefit.models.FitData;
import com.lanrilix.android.googlefit.models.FitDataDaily;
import com.lanrilix.android.googlefit.models.PostStatusBody;
import com.lanrilix.android.googlefit.models.StatusResponse;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface ServerAPI {

    String GOOGLE_FIT_STATUS = "googlefit/mvm-status";
    String GOOGLE_FIT_DISTANCE = "googlefit/distance";
    String GOOGLE_FIT_DAILY = "googlefit/mvm-daily-total";

    @GET(GOOGLE_FIT_STATUS)
    Call<StatusResponse> getStatusFromServer();

    @POST(GOOGLE_FIT_STATUS)
    Call<StatusResponse> postStatusToServer(@Body PostStatusBody status);

    @POST(GOOGLE_FIT_DAILY)
    Call<DailyResponse> postDailyTotalToServer(@Body List<FitDataDaily> totalSteps);

    /**
     * Returns the raw ResponseBody, so the caller must parse the reply itself.
     */
    @POST(GOOGLE_FIT_DISTANCE)
    Call<ResponseBody> postDataToServer(@Body List<FitData> listFitData);
}
