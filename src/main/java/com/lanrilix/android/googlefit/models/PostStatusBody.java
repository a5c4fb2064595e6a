/*
 * Request body for posting a connection status, sent under the connection_status key.
 */
package com.lanrilix.android.googlefit.models;

import com.google.gson.annotations.SerializedName;

public class PostStatusBody {

    @SerializedName("connection_status")
    public String status;

    public PostStatusBody(String status) {
        this.status = status;
    }
}
