/*
 * Receives a status-post outcome: a flag with a message, or an error.
 */
package com.lanrilix.android.googlefit.listeners;

public interface PostStatusToServerListener {
    void onSuccessPostStatusToServer(boolean status, String errorMsg);

    void onFailedPostStatusToServer(String error);
}
