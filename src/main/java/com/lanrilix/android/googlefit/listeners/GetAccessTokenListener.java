/*
 * Receives an access token string on success, or an error string.
 */
package com.lanrilix.android.googlefit.listeners;

public interface GetAccessTokenListener {
    void onSuccess(String token);
    void onFailure(String error);
}
